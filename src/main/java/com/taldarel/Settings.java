/*
 * Shows a settings screen with two alert controls: a toggle for schedule alerts and a spinner that
 * sets how many minutes ahead they fire. Both are read from and saved to the shared "com.taldarel"
 * preferences under the keys ScheduleNotificationService reads. Each saved change goes through
 * onSaved, which has ScheduleNotificationAlarmSetter set all alarms again. The options menu adds a
 * home item beside logout; logout clears the stored login through PTDUser and opens the
 * authentication screen.
 */
package com.taldarel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.taldarel.support.FileHelper;
import com.taldarel.support.ScheduleNotificationAlarmSetter;

public class Settings extends AppCompatActivity
{
    CustomColors colors;
    FileHelper fileHelper;

    ToggleButton alertsOnOffButton;
    Spinner schedNotifTimeBeforeSpinner;

    ViewGroup settingsHolder;

    Context mContext;
    PTDUser user;

    //setup alert- on off, alert before times

    Boolean alertsOnOff;

    /**
     * Labels from the alerts_before_sched_times array. The code matches them against text of the
     * form "15 Mins" and parses the digits back out, so each label needs its number.
     */
    String[] minsBeforeSpinnerValues;
    int minsAlertBeforeSched;
    /**
     * Lets the spinner ignore the selection event it raises when it is first laid out with the
     * stored value.
     */
    Boolean spinnerFiredOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            mContext = this;
            user = new PTDUser(mContext);
            colors = new CustomColors(mContext);
            fileHelper = new FileHelper(mContext);

            // Loaded before the spinner is set up, because the spinner uses it as adapter data.
            minsBeforeSpinnerValues = getResources() .getStringArray(R.array.alerts_before_sched_times);

            setContentView(R.layout.settings_layout);
            setTitle(R.string.settings);

            settingsHolder = (ViewGroup) findViewById(R.id.settingsHolder);

            alertsOnOffButton = (ToggleButton) findViewById(R.id.alertsOnOff);
            schedNotifTimeBeforeSpinner = (Spinner) findViewById(R.id.schedNotifTimeBeforeSpinner);

            // Called after setContentView, so the view lookups inside it find the inflated layout.
            setColors();

            setUpAlertsOnOffToggleButton();
            setUpSchedNotifTimeBeforeSpinner();

        } catch (Exception e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.just_logout, menu);
        // Order 1 and SHOW_AS_ACTION_ALWAYS keep the home icon on the action bar, and
        // menuItemColor then tints it.
        menu.add(Menu.NONE, R.id.action_home, 1, R.string.home)
                .setIcon(R.drawable.ic_menu_home)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem item = menu.findItem(R.id.action_home);
        colors.menuItemColor(item);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean rtnValue = true;

        switch (item.getItemId()) {
            case R.id.action_logout:
                //logout:
                startActivity(user.resetAndReauth());
                // Finishing removes settings from the back stack, so pressing back on the login
                // screen does not return here.
                this.finish();
                break;
            case R.id.action_home:
                goHome();
                break;
            default:
                // Unhandled items go to the superclass, and its result becomes the return value.
                rtnValue = super.onOptionsItemSelected(item);
                break;
        }
        return rtnValue;
    }

    private SharedPreferences getPrefs(Context context)
    {
        return context.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
    }


    private void setUpAlertsOnOffToggleButton()
    {
        // The default of true matches the notification service when the key was never saved.
        alertsOnOff = getPrefs(mContext).getBoolean("alertsOnOff", true);

        alertsOnOffButton.setChecked(alertsOnOff);
    }

    public void onToggleClicked(View view) {

        // Is the toggle on?
        boolean alertsOnOff = ((ToggleButton) view).isChecked();

        // Saves the toggle's new state at once; the local variable shadows the field, which keeps
        // the value read at load time.
        SharedPreferences.Editor editor = getPrefs(mContext).edit();
        editor.putBoolean("alertsOnOff", alertsOnOff);
        editor.apply();

        onSaved();
    }

    private void setUpSchedNotifTimeBeforeSpinner()
    {
        minsAlertBeforeSched = getPrefs(mContext).getInt("minsAlertBeforeSched", 15);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, minsBeforeSpinnerValues);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        schedNotifTimeBeforeSpinner.setAdapter(spinnerArrayAdapter);

        // Rebuilds the spinner label from the stored minutes, so 15 becomes "15 Mins", and selects
        // the entry with that exact text.
        String compareValue = (Integer.toString(minsAlertBeforeSched) + " Mins");

        if (compareValue != null) {
            int spinnerPosition = spinnerArrayAdapter.getPosition(compareValue);
            schedNotifTimeBeforeSpinner.setSelection(spinnerPosition);
        }

        schedNotifTimeBeforeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                if (spinnerFiredOnce) { //so its not fired on load
                    // Strips non-digits to get the minutes: "30 Mins" becomes "30" and then 30. A
                    // label with no digits would make parseInt throw.
                    String selected = minsBeforeSpinnerValues[position];
                    minsAlertBeforeSched = Integer.parseInt(selected.replaceAll("\\D+", ""));

                    SharedPreferences.Editor editor = getPrefs(mContext).edit();
                    editor.putInt("minsAlertBeforeSched", minsAlertBeforeSched);
                    editor.apply();

                    onSaved();
                }
                // Set after the check, so only the first call is skipped and every later pick is
                // saved.
                spinnerFiredOnce = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                // Also counts as the first event, so the next real selection is saved.
                spinnerFiredOnce = true;
            }
        });
    }

    private void onSaved() {
        //for updating alarms
        ScheduleNotificationAlarmSetter alarmSetter = new ScheduleNotificationAlarmSetter(mContext);
        // Called after each preference write, so alarms follow the new on/off state or lead time.
        alarmSetter.setAllAlarms();
    }

    public void goHome()
    {
        // Starts MainActivity without finishing this screen, so it stays on the back stack.
        Intent byIntent = new Intent(Settings.this, MainActivity.class);
        startActivity(byIntent);
    }

    public void setColors() {
        ActionBar actBar = getSupportActionBar();
        colors.updateActionBar(actBar); //changes action bar color, etc
        colors.setOverflowButtonColor(this);

        ViewGroup backgroundView = (ViewGroup) findViewById(R.id.background_layout);
        colors.updateBackgroundImage(backgroundView);
    }
}
