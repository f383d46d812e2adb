/*
 * A labelled dropdown row that keeps a short code in step with the spinner's visible choice. The
 * label text comes from the view's XML attribute, and the label and spinner come from an inflated
 * layout. A selection listener turns the chosen label into "X", "O", "*", "N/A" or "". setData
 * does the reverse, moving the spinner to the label for a given code, and getData returns the
 * current code.
 */
package com.taldarel.views;

import android.app.Service;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldarel.R;

public class AdherenceChartEntryView extends LinearLayout {

    /**
     * Short code for the current choice; it stays null until setData runs or the spinner reports a
     * selection.
     */
    String spinnerValue;
    TextView entryLabel;
    Spinner spinner;

    public AdherenceChartEntryView(Context context) {
        this(context, null);
    }

    public AdherenceChartEntryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Index 0 of this styleable holds the entry name; getString gives null when the attribute
        // is not set in XML.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AdherenceChartEntryAttributes, 0, 0);

        String entryName = typedArray.getString(0);

        // The array is recycled once the name has been read and must not be touched after this.
        typedArray.recycle();

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setBackgroundColor(getResources().getColor(R.color.ptd_black_trans1));

        setPadding(15, 15, 15, 15);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view as root makes the layout's widgets direct children, which is what
        // the index lookups below depend on.
        inflater.inflate(R.layout.adherence_chart_entry_layout, this, true);

        // 0 is entry name
        // 1 is spinner
        entryLabel = (TextView) getChildAt(0);
        entryLabel.setText(entryName);

        spinner = (Spinner) getChildAt(1);
        // The listener is installed only after the spinner field is assigned, because the listener
        // reads that field.
        addListenerOnSpinnerItemSelection();


    }



    /**
     * Any label other than the four known ones, such as the "Select" placeholder, gives an empty
     * code.
     */
    public void addListenerOnSpinnerItemSelection() {

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                String spinnerText = spinner.getSelectedItem().toString();

                if (spinnerText.equals("Compliant (X)")) {
                    spinnerValue = "X";
                } else if (spinnerText.equals("Missed (O)")) {
                    spinnerValue= "O";
                } else if (spinnerText.equals("Non Compliant (*)")) {
                    spinnerValue = "*";
                } else if (spinnerText.equals("N/A")) {
                    spinnerValue = "N/A";
                } else {
                    spinnerValue = "";
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }


    public void setName(String name) {
        entryLabel.setText(name);
    }

    /**
     * A null value counts as "" and so selects "Select". Any unknown code, for example "Y", is
     * also reset to "" and shows "Select". The casts require the spinner's adapter to be an
     * ArrayAdapter of strings.
     */
    public void setData(String val) {
        if (val == null) {
            val = "";
        }
        spinnerValue = val;

        if (spinnerValue.equals("X")) {

            spinner.setSelection(((ArrayAdapter<String>)spinner.getAdapter()).getPosition("Compliant (X)"));
        } else if (spinnerValue.equals("O")) {
            spinner.setSelection(((ArrayAdapter<String>)spinner.getAdapter()).getPosition("Missed (O)"));
        } else if (spinnerValue.equals("*")) {
            spinner.setSelection(((ArrayAdapter<String>)spinner.getAdapter()).getPosition("Non Compliant (*)"));
        } else if (spinnerValue.equals("N/A")) {
            spinner.setSelection(((ArrayAdapter<String>)spinner.getAdapter()).getPosition("N/A"));
        } else {
            spinnerValue = "";
            spinner.setSelection(((ArrayAdapter<String>)spinner.getAdapter()).getPosition("Select"));
        }

    }

    /**
     * May return null if neither setData nor a spinner selection has happened yet.
     */
    public String getData() {
        return spinnerValue;
    }
}
