/*
 * Builds the vertical header for one workout section by inflating section_header_view_program into
 * itself and filling its text views from the Section in the constructor; the title is set as
 * given, and rounds and note get their own checks.
 */
package com.taldarel.views;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldarel.R;
import com.taldarel.Section;

/**
 * The header above one section of a workout: its letter, title, rounds and note. Empty values are
 * hidden.
 */
public class SectioHeaderView extends LinearLayout {

    public SectioHeaderView(Context context, Section section) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.section_header_view_program, this, true);

        char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
        TextView letterView = (TextView) findViewById(R.id.section_letter);
        // Section numbers count from 1, so number 3 picks index 2, "C"; a number outside 1 to 26
        // throws ArrayIndexOutOfBoundsException.
        letterView.setText(Character.toString(alphabet[section.getSectionNum() - 1]));

        TextView titleView = (TextView) findViewById(R.id.section_title);
        titleView.setText(section.getTitle());

        TextView roundsView = (TextView) findViewById(R.id.section_rounds);
        if (section.getRounds().equals("")) {
            roundsView.setVisibility(View.GONE);
        } else {
            // The rounds value is the format argument of the rounds_program string.
            roundsView.setText(getResources().getString(R.string.rounds_program, section.getRounds()));
        }

        TextView noteView = (TextView) findViewById(R.id.section_note);
        if (section.getNote().equals("")) {
            noteView.setVisibility(View.GONE);
        } else {
            // The note is parsed as HTML, so its markup styles the shown text.
            noteView.setText(Html.fromHtml(section.getNote()));
        }
    }
}
