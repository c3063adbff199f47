package com.obtetec.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView that draws a line through its text (e.g. an original price next to a discounted one)
 * in a colour of its own, set with setPaintColor; a transparent colour hides the line. The line
 * spans only the text of each line, not the whole view.
 */
public class StrikeThroughSpanTextView extends AppCompatTextView {
    private final Paint strikePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StrikeThroughSpanTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strikePaint.setColor(getCurrentTextColor());
        strikePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public void setPaintColor(int color) {
        strikePaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Layout layout = getLayout();
        if (layout == null) return;
        int left = getCompoundPaddingLeft();
        int top = getExtendedPaddingTop();
        for (int i = 0; i < layout.getLineCount(); i++) {
            // Roughly the middle of the glyphs: a third of the text size above the baseline.
            float y = top + layout.getLineBaseline(i) - getTextSize() / 3f;
            canvas.drawLine(left + layout.getLineLeft(i), y, left + layout.getLineRight(i), y, strikePaint);
        }
    }
}
