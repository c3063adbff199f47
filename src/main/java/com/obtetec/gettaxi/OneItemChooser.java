/*
 * Shows a full-width dialog pinned to the bottom of the screen, holding one wheel over a list of
 * strings, and reports the pick through a listener. The constructors fix the item array and the
 * window placement. show() then leads to onCreate, which inflates the layout and wires the wheel
 * and both buttons, so setCurrentItem works only after that. A changing listener keeps currentItem
 * in step with the wheel. Each button dismisses the dialog before calling the listener with the
 * item, its index and whether it was confirmed.
 */
package com.obtetec.gettaxi;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.obtetec.gettaxi.view.MtaxiButton;

import java.util.ArrayList;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class OneItemChooser extends AlertDialog {

    private Context mContext;
    private WheelView mItemView;
    private String[] mItems;
    private View mViewDialog;
    private boolean mConfirm = false;
    private OnDismissListener mOnDismiss;
    /**
     * Index the wheel last reported through its changing listener; it starts at 0, the first item.
     */
    private int currentItem;

    public OneItemChooser(Context context, int theme, String[] items) {
        super(context, theme);
        this.mContext = context;
        mItems = items;
        currentItem = 0;

        Window window = getWindow();
        WindowManager.LayoutParams wl = new WindowManager.LayoutParams();
        // Starts from the window's current attributes, so only width, height and gravity are
        // overridden.
        wl.copyFrom(window.getAttributes());
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wl.gravity = Gravity.BOTTOM;
        window.setAttributes(wl);
    }

    public OneItemChooser(Context context, int theme, ArrayList<String> items) {
        super(context, theme);
        this.mContext = context;
        // Converted once to an array, so later changes to the list do not reach the wheel.
        mItems = items.toArray(new String[0]);
        currentItem = 0;

        Window window = getWindow();
        WindowManager.LayoutParams wl = new WindowManager.LayoutParams();
        wl.copyFrom(window.getAttributes());
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wl.gravity = Gravity.BOTTOM;
        window.setAttributes(wl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mViewDialog = View.inflate(mContext, R.layout.chooser_one_wheel, null);
        setContentView(mViewDialog);

        MtaxiButton cancel = (MtaxiButton)mViewDialog.findViewById(R.id.btn_cancel);
        MtaxiButton confirm = (MtaxiButton)mViewDialog.findViewById(R.id.btn_confirm);

        mItemView = (WheelView)mViewDialog.findViewById(R.id.kwItem);
        // Tracks every move of the wheel, so getCurrentIndex, getCurrentItem and the cancel path
        // see the latest position.
        mItemView.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                currentItem = newValue;
            }
        });

        mItemView.setVisibleItems(5);

        ArrayWheelAdapter<String> aa = new ArrayWheelAdapter<String>(getContext(), mItems);
        mItemView.setViewAdapter(aa);
        // currentItem is still 0 here, so the wheel opens on the first item.
        mItemView.setCurrentItem(currentItem);

        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();

                if (mOnDismiss != null) {
                    // Reads the position straight from the wheel; for items {"A","B","C"} with the
                    // wheel on row 2, the listener gets ("C", 2, true).
                    int currentItem = mItemView.getCurrentItem();
                    String item = mItems[currentItem];
                    mOnDismiss.onDismissListener(item, currentItem, true);
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();

                // Reports the tracked index with confirm false, so the caller still learns where
                // the wheel stood.
                if(mOnDismiss != null)
                    mOnDismiss.onDismissListener(mItems[currentItem], currentItem, false);
            }
        });
    }

    /**
     * Selects the first entry equal to item by a linear scan, e.g. "B" in {"A","B","C"} moves the
     * wheel to index 1. With no match it throws NotFoundException, whose message holds item's hash
     * code in hex. A null item throws NullPointerException from equals.
     */
    public void setCurrentItem(String item) {
        for (int i=0;i<mItems.length;i++)
            if (item.equals(mItems[i])) {
                setCurrentItem(i);
                return;
            }

        throw new NotFoundException("String resource ID #0x" + Integer.toHexString(item.hashCode()));
    }

    /**
     * Moves the wheel only; onCreate must have run first, since mItemView is set there.
     */
    public void setCurrentItem(int index) {
        mItemView.setCurrentItem(index);
    }

    public void setOnDismissListener(OnDismissListener onDismiss) {
        this.mOnDismiss = onDismiss;
    }

    public int getCurrentIndex() {
        return currentItem;
    }

    public String getCurrentItem() {
        return mItems[currentItem];
    }

    /**
     * Unchecked exception thrown by setCurrentItem(String) when no item matches.
     */
    public static class NotFoundException extends RuntimeException {
        public NotFoundException() {
        }
        public NotFoundException(String name) {
            super(name);
        }
        public NotFoundException(String name, Exception cause) {
            super(name, cause);
        }
    }

    public interface OnDismissListener {
        void onDismissListener(String item, int position, boolean confirm);
    }
}
