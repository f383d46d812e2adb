/*
 * Keeps the trainer's three colours in shared preferences and applies them to action bars, menu
 * icons, buttons, spinners and backgrounds. updateFromServer is the only writer. Every apply
 * method reads its colour fresh through getColor, so colours stored later take effect the next
 * time a screen calls these methods. A colour never stored falls back to a fixed default for its
 * role.
 */
package com.taldarel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.json.JSONObject;

/**
 * The trainer's colours from the server reply's "colors" object ({primary, accent, background}
 * as #RRGGBB), kept in the "com.taldarel" preferences. Primary colours the action bar, accent the
 * icons, buttons, progress rotator and timer button, background the screen backgrounds.
 */
public class CustomColors {

    Context mContext;

    public CustomColors(Context context) {
        mContext = context;
    }

    /**
     * Tints whatever it is set on with the colour.
     */
    public static ColorFilter colorToColorFilter(int color) {
        // SRC_ATOP keeps the drawable's own alpha and replaces its colour, so a shaped icon keeps
        // its outline but takes the tint.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Stores the colours of a "colors" JSON object; a colour missing from it keeps its old value.
     */
    public void updateFromServer(String colorString) {
        try {
            JSONObject colorsObject = new JSONObject(colorString);
            SharedPreferences.Editor edit = getPrefs().edit();
            for (String key : new String[]{"primary", "accent", "background"}) {
                String value = colorsObject.optString(key);
                // optString gives "" for a missing key, so a missing colour is skipped instead of
                // being stored as empty.
                if (!value.isEmpty()) {
                    edit.putString("color_" + key, value);
                }
            }
            // commit writes synchronously. On a JSON parse failure this line is never reached, so
            // all three old values stay.
            edit.commit();
        } catch (Exception e) {
            Log.e("Exception", "colors: " + e.toString());
        }
    }

    private int getPrimary() {
        // The defaults are the app's ptd_red resource for primary, dark grey for accent and white
        // for background.
        return getColor("primary", mContext.getResources().getColor(R.color.ptd_red));
    }

    private int getAccent() {
        return getColor("accent", Color.DKGRAY);
    }

    private int getBackground() {
        return getColor("background", Color.WHITE);
    }

    public void updateActionBar(ActionBar actBar) {
        if (actBar != null) {
            actBar.setBackgroundDrawable(new ColorDrawable(getPrimary()));
        }
    }

    public void menuItemColor(MenuItem item) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            // mutate gives this icon its own drawable state, so the tint does not spread to other
            // uses of the same resource.
            icon = icon.mutate();
            icon.setColorFilter(colorToColorFilter(getAccent()));
            item.setIcon(icon);
        }
    }

    /**
     * Tints the overflow (three dots) icon of the activity's action bar.
     */
    public void setOverflowButtonColor(Activity activity) {
        // Only a Toolbar-backed action bar has an overflow icon to tint; with anything else
        // nothing changes.
        View actionBarView = activity.findViewById(R.id.action_bar);
        if (actionBarView instanceof Toolbar) {
            Drawable overflow = ((Toolbar) actionBarView).getOverflowIcon();
            if (overflow != null) {
                overflow = overflow.mutate();
                overflow.setColorFilter(colorToColorFilter(getAccent()));
                ((Toolbar) actionBarView).setOverflowIcon(overflow);
            }
        }
    }

    public void updateButtonImage(ImageView imageView) {
        if (imageView != null) {
            imageView.setColorFilter(colorToColorFilter(getAccent()));
        }
    }

    /**
     * Colours the screen's action bar and its background_layout.
     */
    public void updateScreen(AppCompatActivity screen) {
        updateActionBar(screen.getSupportActionBar());
        updateBackgroundImage((ViewGroup) screen.findViewById(R.id.background_layout));
    }

    public void updateBackgroundImage(ViewGroup backgroundView) {
        if (backgroundView != null) {
            backgroundView.setBackgroundColor(getBackground());
        }
    }

    /**
     * Tints the spinning progress bars inside the rotator holder.
     */
    public void updateProgressRotator(View rotator) {
        // Walks the view tree depth first and tints every ProgressBar at any depth; other leaf
        // views are left alone.
        if (rotator instanceof ProgressBar) {
            Drawable drawable = ((ProgressBar) rotator).getIndeterminateDrawable();
            if (drawable != null) {
                drawable.mutate().setColorFilter(colorToColorFilter(getAccent()));
            }
        } else if (rotator instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) rotator;
            for (int i = 0; i < group.getChildCount(); i++) {
                updateProgressRotator(group.getChildAt(i));
            }
        }
    }

    public void updateFloatingActionButton(FloatingActionButton fab) {
        if (fab != null) {
            fab.setBackgroundTintList(ColorStateList.valueOf(getAccent()));
        }
    }

    private int getColor(String key, int defaultColor) {
        String stored = getPrefs().getString("color_" + key, "");
        // Color.parseColor throws IllegalArgumentException on a stored string it cannot read, such
        // as "#12G".
        return stored.isEmpty() ? defaultColor : Color.parseColor(stored);
    }

    private SharedPreferences getPrefs() {
        return mContext.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
    }
}
