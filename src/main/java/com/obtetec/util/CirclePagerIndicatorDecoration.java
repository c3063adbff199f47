/*
 * Draws page dots after the RecyclerView's children are drawn. onDrawOver takes the item count
 * from the adapter, picks the active page from a LinearLayoutManager and centres a row of
 * fixed-size dots just above the bottom edge. Sizes are dp values scaled by the system display
 * density.
 */
package com.obtetec.util;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a row of dots over the bottom of a horizontal, page-like RecyclerView (or a ViewPager2),
 * one per item, with the dot of the page shown filled in. Nothing is drawn for fewer than two
 * items.
 */
public class CirclePagerIndicatorDecoration extends RecyclerView.ItemDecoration {
    private static final int COLOR_ACTIVE = 0xFFFFFFFF;
    private static final int COLOR_INACTIVE = 0x66FFFFFF;

    private final float density = Resources.getSystem().getDisplayMetrics().density;
    private final float radius = 3 * density;
    private final float spacing = 8 * density;
    private final float bottomMargin = 10 * density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        if (adapter == null || adapter.getItemCount() < 2) return;
        int count = adapter.getItemCount();

        int active = RecyclerView.NO_POSITION;
        // Without a LinearLayoutManager, active stays NO_POSITION and every dot is drawn inactive;
        // mid-scroll, when no item is fully visible, the first partly visible one is taken.
        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            active = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (active == RecyclerView.NO_POSITION) {
                active = layoutManager.findFirstVisibleItemPosition();
            }
        }

        // With 3 items at density 2, spacing is 16 px and totalWidth 32, so on a 1080 px wide view
        // the dots sit at 524, 540 and 556.
        float totalWidth = (count - 1) * spacing;
        float x = (parent.getWidth() - totalWidth) / 2f;
        float y = parent.getHeight() - bottomMargin;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == active ? COLOR_ACTIVE : COLOR_INACTIVE);
            c.drawCircle(x + i * spacing, y, radius, paint);
        }
    }
}
