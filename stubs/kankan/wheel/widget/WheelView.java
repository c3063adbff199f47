// Stand-in for android-wheel's WheelView: keeps the adapter, the number of visible items and the
// current item, draws the visible items as rows and selects a row when tapped (no scrolling).
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical list of items with the current one in the middle row.
 */
public class WheelView extends View {

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ArrayWheelAdapter<?> adapter;
    private int visibleItems = 5;
    private int currentItem;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                getResources().getDisplayMetrics()));
    }

    public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
        this.adapter = adapter;
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Selects the item at index and tells the changing listeners; an index out of range is ignored. */
    public void setCurrentItem(int index) {
        if (adapter == null || index < 0 || index >= adapter.getItemsCount() || index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
            listener.onChanged(this, old, index);
        }
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (adapter == null || visibleItems <= 0) {
            return;
        }
        float rowHeight = (float) getHeight() / visibleItems;
        for (int row = 0; row < visibleItems; row++) {
            CharSequence text = adapter.getItemText(currentItem + row - visibleItems / 2);
            if (text != null) {
                paint.setColor(row == visibleItems / 2 ? Color.BLACK : Color.GRAY);
                float y = rowHeight * row + (rowHeight - paint.ascent() - paint.descent()) / 2;
                canvas.drawText(text, 0, text.length(), getWidth() / 2f, y, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getHeight() > 0 && visibleItems > 0) {
            int row = (int) (event.getY() * visibleItems / getHeight());
            setCurrentItem(currentItem + row - visibleItems / 2);
        }
        return true;
    }
}
