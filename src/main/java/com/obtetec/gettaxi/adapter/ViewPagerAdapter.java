/*
 * Supplies a ViewPager with pages taken from a list of views that callers fill through addView, so
 * the page count, order and identity all come from that list. Each page is shown by attaching its
 * stored view to the container and hidden by detaching it again. The view itself serves as the
 * page key, which isViewFromObject compares by reference and getItemPosition looks up in the list.
 * The first and last pages take a fraction of the pager's width while the others fill it, and a
 * click on any page is reported to the listener with that page's index.
 */
package com.obtetec.gettaxi.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.obtetec.gettaxi.OnViewClickListener;
import com.obtetec.gettaxi.data.Condition;

import java.util.ArrayList;

public class ViewPagerAdapter extends PagerAdapter {
    //界面列表
    private ArrayList<View> views = new ArrayList<View>();
    private OnViewClickListener listener;
    private ArrayList<Condition> list = new ArrayList<Condition>();
    private Activity activity;

    public ViewPagerAdapter(Activity activity, ArrayList<Condition> nlist) {
        list = nlist;
        this.activity = activity;
        for (int i = 0; i < nlist.size(); i++) {
        }
    }

    public void setItemClickListener(OnViewClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemPosition(Object object) {
        // ArrayList.indexOf uses equals, which for a View is reference identity; a view not in the
        // list yields POSITION_NONE, which tells ViewPager to drop that page on
        // notifyDataSetChanged, while an index tells it where the page now sits.
        int index = views.indexOf(object);
        if (index == -1)
            return POSITION_NONE;
        else
            return index;
    }

    //? instantiateItem就是每一頁
    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        View view = views.get(position);
        // The listener receives the index the page had when it was instantiated.
        final int pagePosition = position;

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClickListener(v, pagePosition);
            }
        });
        // The returned view is the key that isViewFromObject later matches against the shown view.
        container.addView(view);
        return view;
    }

    //? 刪除某一頁
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(views.get(position));
    }

    //? 取得元素總數
    @Override
    public int getCount() {
        return views.size();
    }

    public int addView(View view) {
        return addView(view, views.size());
    }

    /**
     * Position must be between 0 and the current size or ArrayList.add throws
     * IndexOutOfBoundsException; with 3 pages, addView(v) inserts at 3 and returns 3, and
     * ViewPager only sees the change after notifyDataSetChanged.
     */
    public int addView(View view, int position) {
        views.add(position, view);
        return position;
    }

    public View getView(int i) {
        return views.get(i);
    }

    //? 取得每一頁之間的分配大小
    @Override
    public float getPageWidth(int position) {
        //? 第一頁或是最後一頁 => 0.375f
        int position2 = position;
        // With 5 views, positions 0 and 4 each take 0.375 of the pager width and positions 1 to 3
        // take all of it; with a single view, position 0 is both first and last and gets 0.375.
        if (position2 == 0 || position2 == (views.size() - 1)) {
            return 0.375f;
        }
        return 1.0f;
    }

    //? 判斷是否由物件產生界面 ViewPager會呼叫此方法來判斷顯示的是否為同一頁
    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }
}
