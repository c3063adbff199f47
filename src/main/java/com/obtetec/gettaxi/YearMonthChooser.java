/*
 * Shows a full-width dialog at the bottom of the screen with two wheels, for years from 1900 to
 * the current year and for months 1 to 12. It reports the chosen pair when the dialog closes. The
 * constructor builds the labels, onCreate binds them to the wheels, and every close runs through
 * dismiss(), which passes the strings, indices and confirm flag to the listener.
 */
package com.obtetec.gettaxi;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import java.util.Date;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class YearMonthChooser extends AlertDialog {

    public static final int YEAR_START = 1900;
    /**
     * Evaluated once when the class loads, so the last year offered is the year at that moment,
     * not when each dialog opens.
     */
    public static Date mNow = new Date(System.currentTimeMillis());
    /**
     * Date.getYear() returns the year minus 1900. The year wheel has this value plus one entries,
     * so it reaches the current year.
     */
    public static int mCurYear = mNow.getYear();    // 基本從 1900 算起

    private Context mContext;
    private boolean mConfirm = false;
    private View mViewDialog;
    private WheelView mLeft, mRight;

    private String[] mLeftStr, mRightStr;
    private OnDismissListener mOnDismiss;

    public interface OnDismissListener {
        public void onDismissListener(String year, String month,
                                      int yearIndex, int monthIndex, boolean isConfirm);
    }

    public YearMonthChooser(Context context, int theme) {
        super(context, theme);

        mContext = context;
        // This is the number of months: indices 0 to 11 map to the labels "1" to "12".
        int limit = 12;

        // 左右數字化
        mLeftStr = new String[mCurYear + 1];
        // Index i holds the label i + 1900, so with mCurYear = 100 the array has 101 entries, from
        // "1900" to "2000".
        for (int i=0; i<=mCurYear; i++)
            mLeftStr[i] = String.valueOf(i + YEAR_START);
        mRightStr = new String[limit];
        for (int i=0; i<limit; i++)
            mRightStr[i] = String.valueOf(i + 1);

        // set layout
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Starts from the window's current attributes so that only width, height and gravity
        // change.
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mViewDialog = View.inflate(mContext, R.layout.chooser_two_wheel, null));

        Button btnCancel = (Button)mViewDialog.findViewById(R.id.btn_cancel);
        Button btnConfirm = (Button)mViewDialog.findViewById(R.id.btn_confirm);
        mLeft = (WheelView)mViewDialog.findViewById(R.id.kwLeft);
        mRight = (WheelView)mViewDialog.findViewById(R.id.kwRight);

        mLeft.setVisibleItems(5);
        mLeft.setViewAdapter(new ArrayWheelAdapter(getContext(), mLeftStr));
        mRight.setVisibleItems(5);
        mRight.setViewAdapter(new ArrayWheelAdapter(getContext(), mRightStr));

        // Both wheels start on year 1900 and month 1 until setCurrentItem moves them.
        mLeft.setCurrentItem(0);
        mRight.setCurrentItem(0);

        // Runs on a completed click. mConfirm has to be
        // set before dismiss(), because dismiss() passes it on.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mConfirm = true;
                dismiss();
            }
        });

        // Both buttons end in dismiss(); this path clears mConfirm, so the listener receives
        // false.
        btnCancel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mConfirm = false;
                dismiss();
                return false;
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // mLeft and mRight are assigned only in onCreate, so dismiss() and setCurrentItem need the
        // dialog to have been created first.
        int indLeft = mLeft.getCurrentItem();
        int indRight = mRight.getCurrentItem();
        String strLeft = mLeftStr[indLeft];
        String strRight = mRightStr[indRight];

        if (mOnDismiss != null)
            mOnDismiss.onDismissListener(strLeft, strRight, indLeft, indRight, mConfirm);
    }

    public void setCurrentItem(String pYear, String pMonth) {
        setCurrentItem(Integer.parseInt(pYear), Integer.parseInt(pMonth));
    }
    public void setCurrentItem(int pYear, int pMonth) {
        // Reverses the label mapping: year 2000 and month 3 become indices 100 and 2, which hold
        // "2000" and "3".
        int dYear = pYear - 1900, dMonth = pMonth - 1;
        mLeft.setCurrentItem(dYear);
        mRight.setCurrentItem(dMonth);
    }

    /**
     * Only one listener is kept, and a later call replaces the earlier one; with none set,
     * dismiss() reports nothing.
     */
    public void setOnDismissListener(OnDismissListener pOnDismiss) {
        mOnDismiss = pOnDismiss;
    }
}
