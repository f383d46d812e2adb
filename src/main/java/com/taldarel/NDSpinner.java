package com.taldarel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that tells its listener about a pick even when the picked item is the one already
 * selected, so choosing the same entry again still acts.
 */
public class NDSpinner extends Spinner {

    public NDSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        // Spinner only calls the listener when the selection changes.
        OnItemSelectedListener listener = getOnItemSelectedListener();
        if (sameSelected && listener != null) {
            listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
