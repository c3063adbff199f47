/*
 * Dialog pinned to the bottom of the screen that shows a list of strings on one wheel picker
 * inflated with confirm and cancel buttons. The constructor stores the items and resizes the
 * window to full width and content height. onCreate inflates the layout, builds the wheel adapter
 * from the items and selects the starting index.
 */
package com.obtetec.gettaxi.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.obtetec.gettaxi.R;

import java.util.ArrayList;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * 選單
 *
 */
public class ItemChooser extends AlertDialog {

    private ItemChooser.OnDismissListener listener;
    protected ItemChooser(Context context, ArrayList<String> itemName) {
        super(context);
        mContext = context;
        items=itemName;
        Window window = getWindow();//取得視窗物件
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Copying the current attributes first means only width, height and gravity change, and
        // every other window setting is kept.
        layoutParams.copyFrom(window.getAttributes());  //設定對話框的大小
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity=Gravity.BOTTOM;
        window.setAttributes(layoutParams);
    }

    public interface OnDismissListener {
        void onDismissListener(Object values, int which, boolean isConfirm);
    }

    private Context mContext;
    private ArrayList<String> items;
    /**
     * Wheel position selected when the dialog opens; 0 is the first item.
     */
    private int index=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View  root = LayoutInflater.from(mContext).inflate(R.layout.chooser_one_wheel,null);
        setContentView(root);
        MtaxiButton btnConfirm = root.findViewById(R.id.btn_confirm);
        MtaxiButton btnCancel= root.findViewById(R.id.btn_cancel);
        WheelView kwItem= root.findViewById(R.id.kwItem);
        // Shows five rows of the wheel at once.
        kwItem.setVisibleItems(5);
        //創建ArrayWheelAdapter
        ArrayWheelAdapter<String> adapter =new ArrayWheelAdapter<String>(getContext(), items.toArray(new String[0]));
        kwItem.setViewAdapter(adapter);
        kwItem.setCurrentItem(index);
    }
}
