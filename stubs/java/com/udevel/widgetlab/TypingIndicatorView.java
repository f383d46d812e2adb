// Stand-in for widgetlab's TypingIndicatorView (com.udevel.widgetlab), written from this app's callers.
package com.udevel.widgetlab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plain view: three grey dots, shown while someone else is typing.
 */
public class TypingIndicatorView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TypingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
    }

    /** Wraps to 48 x 24 dp. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (48 * density), widthMeasureSpec),
                resolveSize((int) (24 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = Math.min(getWidth() / 8f, getHeight() / 2f);
        float y = getHeight() / 2f;
        for (int i = 1; i <= 3; i++) {
            canvas.drawCircle(getWidth() * i / 4f, y, radius, paint);
        }
    }
}
