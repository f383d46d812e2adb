/*
 * A stopwatch shown in a toolbar, with play/pause and reset menu items. Elapsed time is always
 * computed as now minus startTime. A self-reposting Runnable on a Handler refreshes the HH:MM:SS
 * text about every half second. Pausing saves the elapsed milliseconds, and resuming moves
 * startTime back by that amount so counting continues from where it stopped. stop, opened and
 * closed all clear the state and show zero.
 */
package com.taldarel.views;

import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldarel.R;

public class TimerView extends LinearLayout {

    Context mContext;

    /**
     * When resuming, this is the moment the timer would have started had it never paused, not the
     * actual first press.
     */
    long startTime = 0; //in millis
    Boolean isPaused = false;
    Boolean isRunning = false;
    long runningMillis = 0; // to pause and continue in place

    Toolbar timerToolbar;
    TextView time;

    Menu buttonsMenu;
    MenuItem playPauseButton;

    /**
     * A Handler with no Looper argument binds to the thread that creates the view, so the ticks
     * and text updates run on that thread.
     */
    Handler timerHandler = new Handler();

    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            // For example, startTime 10000 and now 75500 give 65500 ms, which shows as 00:01:05.
            long millis = System.currentTimeMillis() - startTime;

            runningMillis = millis; //save the elapsed time in millis
            int seconds =  (int) (millis / 1000); //since start time

            makeTimeTextFromSeconds(seconds);
            // A 500 ms period keeps the shown second within about half a second of the true
            // boundary.
            timerHandler.postDelayed(this, 500);
        }
    };

    public TimerView(Context context) {

        this(context, null);
    }

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.START);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.timer_view_layout, this, true);

        timerToolbar = (Toolbar) findViewById(R.id.timerToolbar);

        time = (TextView) findViewById(R.id.time);

        setUpToolbar();

    }

    public void setUpToolbar() {

        timerToolbar.inflateMenu(R.menu.timer_buttons);

        buttonsMenu = timerToolbar.getMenu();

        // Assumes the play/pause item is the first item in the timer_buttons menu; its icon is
        // swapped on start and pause.
        playPauseButton = buttonsMenu.getItem(0);

        timerToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                if (menuItem.getItemId() == R.id.play_pause_button) {
                    if (isRunning) {
                        pause();
                    } else {
                        start();
                    }
                }

                if (menuItem.getItemId() == R.id.resetTimerButton) {
                    resetTimer();
                }

                // Returns false, so the click is reported as not consumed even when it was
                // handled.
                return false;
            }
        });
    }


    /**
     * For example, 3725 seconds gives 1 h, 2 min and 5 s, shown as "01:02:05". %02d is only a
     * minimum width, so 100 or more hours shows three digits.
     */
    private void makeTimeTextFromSeconds(Integer totalSecs) {
        Integer hours = totalSecs / 3600;
        Integer minutes = (totalSecs % 3600) / 60;
        Integer seconds = totalSecs % 60;

        String timeStr = String.format("%02d:%02d:%02d", hours, minutes, seconds);

        time.setText(timeStr);
    }


    public void playPauseButtonIconPlay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            playPauseButton.setIcon(getResources().getDrawable(R.drawable.ic_media_play, mContext.getTheme()));
        } else {
            playPauseButton.setIcon(getResources().getDrawable(R.drawable.ic_media_play));
        }
    }

    private void playPauseButtonIconPause() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            playPauseButton.setIcon(getResources().getDrawable(R.drawable.ic_media_pause, mContext.getTheme()));
        } else {
            playPauseButton.setIcon(getResources().getDrawable(R.drawable.ic_media_pause));
        }
    }

    /**
     * While running, moving startTime to now restarts the count from zero without stopping the
     * ticks. While stopped, clearing isPaused makes the next start begin fresh.
     */
    public void resetTimer() {
        makeTimeTextFromSeconds(0);
        runningMillis = 0;
        if (isRunning) {
            startTime = System.currentTimeMillis();
        } else {
            isPaused = false;
        }

    }


    public void start() {
        //start the timer

        if (isPaused) {
            // For example, a pause at 65000 ms puts startTime 65000 ms before now, so the first
            // tick shows 00:01:05.
            startTime = System.currentTimeMillis() - runningMillis; // if paused before
        } else {
            startTime = System.currentTimeMillis();
        }
        isPaused = false;


        // A zero delay queues the first tick right away instead of waiting half a second for the
        // display to update.
        timerHandler.postDelayed(timerRunnable, 0);

        isRunning = true;


        playPauseButtonIconPause();

    }

    public void pause() {
        //pause timer
        isPaused = true;
        isRunning = false;
        // Cancels the pending tick; runningMillis keeps the time elapsed up to now.
        timerHandler.removeCallbacks(timerRunnable);
        // Measured from now rather than taken from the last tick, so time since the last tick, up
        // to 500 ms, is not lost.
        runningMillis = System.currentTimeMillis() - startTime;

        playPauseButtonIconPlay();
    }

    /**
     * Unlike pause, this discards the elapsed time, so the next start counts from zero.
     */
    public void stop() {
        isPaused = false;
        isRunning = false;
        timerHandler.removeCallbacks(timerRunnable);
        runningMillis = 0;
        makeTimeTextFromSeconds(0);
        playPauseButtonIconPlay();
    }


    /**
     * Both show and hide end in stop, so the timer always reads 00:00:00 when the view becomes
     * visible.
     */
    public void opened() {
        stop();
    }

    public void closed() {
        stop();
    }
}
