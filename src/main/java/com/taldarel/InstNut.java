package com.taldarel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Shows a title and an HTML text (instructions, notes, text attachments) in a scrolling view.
 * The up arrow returns to the screen that "backTo" names: home, prog or sched.
 */
public class InstNut extends AppCompatActivity {

    String backTo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inst_nut_program);

        Intent intent = getIntent();
        backTo = intent.getStringExtra("backTo");

        setTitle(intent.getStringExtra("title"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        new CustomColors(this).updateScreen(this);

        TextView textView = (TextView) findViewById(R.id.inst_nut_text);
        textView.setText(Html.fromHtml(intent.getStringExtra("data")));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            goBack(this, backTo);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Returns to the screen that backTo names (home, prog, sched) and closes this one. */
    public static void goBack(Activity screen, String backTo) {
        Class<?> target = MainActivity.class;
        if ("prog".equals(backTo)) {
            target = ShowProgram.class;
        } else if ("sched".equals(backTo)) {
            target = ScheduleActivity.class;
        }
        screen.startActivity(new Intent(screen, target));
        screen.finish();
    }
}
