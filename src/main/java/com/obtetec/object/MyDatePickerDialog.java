package com.obtetec.object;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * A DatePickerDialog for picking a year and month (callers hide the day column). Its listener type
 * is the inherited {@link DatePickerDialog.OnDateSetListener}. A day below 1 is taken as the 1st, so
 * the given month is the one shown.
 */
public class MyDatePickerDialog extends DatePickerDialog {

    public MyDatePickerDialog(Context context, int themeResId, OnDateSetListener listener,
                              int year, int monthOfYear, int dayOfMonth) {
        super(context, themeResId, listener, year, monthOfYear, Math.max(1, dayOfMonth));
    }

    /** Shows the dialog; its window and picker views exist afterwards. */
    public void myShow() {
        show();
    }
}
