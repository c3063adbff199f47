// Stand-in for AndroidPicker's OptionWheelLayout: keeps its options and the selected position,
// draws five rows around the selection and selects a row when tapped (no scrolling).
package com.github.gzuliyujiang.wheelpicker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.github.gzuliyujiang.wheelpicker.contract.OnOptionSelectedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of options. Only a selection made by the user is reported to the listener.
 */
public class OptionWheelLayout extends View {

    private static final int VISIBLE_ROWS = 5;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<?> data = new ArrayList<>();
    private int position;
    private int selectedTextColor = Color.BLACK;
    private OnOptionSelectedListener listener;

    public OptionWheelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                getResources().getDisplayMetrics()));
    }

    /** Replaces the options (null means none) and selects the first. */
    public void setData(List<?> data) {
        this.data = data == null ? new ArrayList<>() : data;
        position = 0;
        invalidate();
    }

    /** Selects the option at position without telling the listener; a position out of range is ignored. */
    public void setDefaultPosition(int position) {
        if (position >= 0 && position < data.size()) {
            this.position = position;
            invalidate();
        }
    }

    public void setOnOptionSelectedListener(OnOptionSelectedListener listener) {
        this.listener = listener;
    }

    public void setSelectedTextColor(int color) {
        selectedTextColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float rowHeight = (float) getHeight() / VISIBLE_ROWS;
        for (int row = 0; row < VISIBLE_ROWS; row++) {
            int index = position + row - VISIBLE_ROWS / 2;
            if (index >= 0 && index < data.size()) {
                paint.setColor(row == VISIBLE_ROWS / 2 ? selectedTextColor : Color.GRAY);
                float y = rowHeight * row + (rowHeight - paint.ascent() - paint.descent()) / 2;
                canvas.drawText(String.valueOf(data.get(index)), getWidth() / 2f, y, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getHeight() > 0) {
            int index = position + (int) (event.getY() * VISIBLE_ROWS / getHeight()) - VISIBLE_ROWS / 2;
            if (index >= 0 && index < data.size() && index != position) {
                position = index;
                invalidate();
                if (listener != null) {
                    listener.onOptionSelected(index, data.get(index));
                }
            }
        }
        return true;
    }
}
