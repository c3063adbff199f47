/*
 * Builds the app's dialogs: a shared loading spinner, a custom-layout dialog assembled by
 * createDialog, and plain AlertDialog prompts with a text field. The many show* methods only fill
 * in createDialog's parameters: a type code, an optional close icon and link button, and a varargs
 * button list. createDialog fills one layout, hides empty text views, applies styling for the
 * type, adds and arranges buttons, then shows the dialog and returns it. The spinner lives in one
 * static field shared by showLoading, createLoadingDialog and cancelLoading, so only one is
 * tracked at a time, and cancelLoading must run before a new one can bind to another screen. Every
 * method touches views, so each must run on the UI thread.
 */
package com.obtetec.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.obtetec.gettaxi.data.CustomButton;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.gettaxi.R;

import java.util.regex.Matcher;

public class JDialog {
    /**
     * Single spinner shared by the loading methods; it stays bound to the context it was first
     * built with until cancelLoading sets it back to null.
     */
    public static ProgressDialog loading;

    /**
     * Shows the spinner with the default waiting text; the back key cannot cancel it.
     */
    public static boolean showLoading(Context context) {
        return showLoading(context, context.getString(R.string.waiting), false);
    }

    public static boolean showLoading(Context context, String msg) {
        return showLoading(context, msg, false);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean showLoading(Context context, String msg, boolean cancelable) {

        // Created lazily; once it exists, later calls reuse it even when they pass another
        // context.
        if (loading == null) loading = new ProgressDialog(context);
        // When the spinner is already on screen, only the hint text is swapped, and any exception
        // from the lookup is swallowed. The method then returns false because the next check
        // fails: showLoading(ctx, "A") followed by showLoading(ctx, "B") shows B and returns
        // false.
        if (loading.isShowing())
            try {
                ((TextView) loading.findViewById(R.id.progressing_hit)).setText(msg);
            } catch (Exception e) {
            }

        // Only when the spinner is not yet showing is the context cast to Activity, so any other
        // Context throws ClassCastException here. A finishing or destroyed activity skips showing
        // and returns false.
        if (!loading.isShowing() && !((Activity) context).isFinishing() && !((Activity) context).isDestroyed())
            try {
                // show() comes first, so the dialog's own creation has already installed its
                // default progress layout. The custom layout set two lines later replaces it, and
                // only after that can the hint TextView be found.
                loading.show();
                loading.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                loading.setContentView(R.layout.progress_dialog);
                // Set on every fresh show, so the flag from the latest call that actually shows
                // the spinner applies.
                loading.setCancelable(cancelable);
                ((TextView) loading.findViewById(R.id.progressing_hit)).setText(msg);
                // True only when this call put the spinner on screen; any failure inside the block
                // falls through to false.
                return true;
            } catch (Exception e) {

            }
        return false;
    }

    /**
     * Returns true whenever a spinner existed, even if it was no longer showing, and false when
     * none was created. Clearing the field lets the next showLoading build a new dialog for the
     * current screen.
     */
    public static boolean cancelLoading() {
        if (loading != null) {
            try {
                if (loading.isShowing()) {
                    loading.dismiss();
                }
            } catch (Exception e) {
                // A failed dismiss is logged, but the reference is still cleared below.
                e.printStackTrace();
            }
            loading = null;
            return true;
        } else
            return false;
    }

    /**
     * Uses the pair form (label, listener): one OK button whose listener dismisses. The wrapper's
     * isShowing check then skips a second dismiss.
     */
    public static Dialog showNoResponseDialog(Context context) {
        return createDialog(context, context.getString(R.string.note), context.getString(R.string.no_resp), null, "","","", false, Dialog_Msg_Type, -1, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * The number type gives the field a phone keypad and caps it at 15 characters; the field keeps
     * id 1001.
     */
    public static Dialog showEditPhoneDialog(Context context, String title, String msg, int gravity, Object... btn) {
        return createDialog(context, title, msg, null, "", "",  "", false, Dialog_Edittext_NumberType, gravity, btn);
    }

    public static Dialog showDialog(Context context, String title, String msg, int gravity, Object... btn) {
        return createDialog(context, title, msg, null, "","", "", false, Dialog_Msg_Type, Gravity.BOTTOM, btn);
    }

    /**
     * checked alone decides whether the corner close icon is shown.
     */
    public static Dialog showDialog(Context context, String title, String msg, boolean checked, Object... btn) {
        return createDialog(context, title, msg, null, "","", "", checked, Dialog_Msg_Type, Gravity.BOTTOM, btn);
    }

    /**
     * checked is passed as true, so the close icon is visible, and a non-empty url makes the link
     * button appear; tapping it opens the url.
     */
    public static Dialog showTermAgreeDialog(Context context, String title, String msg, String url, int top, Object... btn) {
        return createDialog(context, title, msg, null, "","", url, true, Dialog_Msg_Type, top, btn);
    }

    /**
     * The text is set as given, so setLinkMethod adds no email links to it.
     */
    public static Dialog showSpannableStringDialog(Context context, String title, SpannableString msg, int gravity, Object... btn) {
        return createDialog(context, title, null, msg, "","","", false, Dialog_Msg_Type, gravity, btn);
    }

    /**
     * Left-aligned title, 16sp message and a visible close icon. Even one or two buttons stack
     * vertically, because this type is excluded from the side-by-side arrangement.
     */
    public static Dialog showMsgGravityLeftDialog(Context context, String title, String msg, int gravity, Object... btn) {
        return createDialog(context, title, msg, null, "","", "", false, Dialog_msgGravityLeft_Type, gravity, btn);
    }

    /**
     * Also fills the second-title and tips views. This type has no styling case in createDialog,
     * and -1 leaves the window gravity at its default.
     */
    public static Dialog showActivityDialog(Context context, String title, String msg, String msg2, String msg3, Object... btn) {
        return createDialog(context, title, msg, null, msg2,msg3, "", false, Dialog_Activity_Type, -1, btn);
    }

    public static Dialog showRedRoundCornerDialog(Context context, String title, String msg, Object... btn) {
        return createDialog(context, title, msg, null, "","" ,"", false, Dialog_RedRoundCorner_Type, Gravity.BOTTOM, btn);
    }

    /**
     * Like the activity dialog, this type keeps the layout's styling and the default window
     * gravity.
     */
    public static Dialog showUpdateDialog(Context context, String title, String msg, Object... btn) {
        return createDialog(context, title, msg, null, "","" ,"", false, Dialog_Update_Type, -1, btn);
    }

    /**
     * Type codes for jdialogType. Only the message type gets the full-width bottom window,
     * vertically stacked buttons and forced bottom gravity. Other codes pick a case in the styling
     * switch or none at all.
     */
    private static final int Dialog_Msg_Type = 0;
    private static final int Dialog_Activity_Type = 1;
    private static final int Dialog_Update_Type = 2;
    private static final int Dialog_Edittext_PhoneType = 10;
    private static final int Dialog_Edittext_NumberType = 11;
    private static final int Dialog_Edittext_DigitsType = 12;
    private static final int Dialog_msgGravityLeft_Type = 13;
    private static final int Dialog_RedRoundCorner_Type = 14;


    /**
     * Empty or null title, message, msg2 and msg3 hide their views. checked shows the close icon
     * for the message and red types, url enables the link button, and a gravity of -1 keeps the
     * window default. setCancelable(false) blocks the back key and outside touches, so the dialog
     * closes only through its buttons or close icon.
     */
    public static Dialog createDialog(Context context, String title, String msg, SpannableString spannableStringMsg, String msg2, String msg3, String url, boolean checked, int jdialogType, int gravity, Object... btn) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog);
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.setCancelable(false);
        LinearLayout dialogAll = dialog.findViewById(R.id.layout_dialog);
        LinearLayout dialogCotext = dialog.findViewById(R.id.dialog_context);
        TextView titleTV = dialog.findViewById(androidx.core.R.id.title);
        TextView msgTV = dialog.findViewById(R.id.msg);
        titleTV.setGravity(Gravity.CENTER);
        msgTV.setGravity(Gravity.LEFT);
        msgTV.setTextColor(context.getResources().getColor(R.color.text_comment));

        TextView msg2TV = dialog.findViewById(R.id.secondTitle);
        TextView msg3TV = dialog.findViewById(R.id.tips);

        LinearLayout btnAera = dialog.findViewById(R.id.dialog_buttons);

        // Dismisses by default; a cancel-labelled pair further down replaces this listener, so the
        // icon then also runs that pair's listener.
        MtaxiButton close = dialog.findViewById(R.id.btn_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // url is captured here but only read on tap. NEW_TASK lets a non-activity context start
        // the intent. The intent is limited to the single package named below, so it resolves only
        // when that app is installed.
        MtaxiButton btnUrl = dialog.findViewById(R.id.btn_url);
        btnUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent urlIntent = new Intent(Intent.ACTION_VIEW);
                urlIntent.setData(Uri.parse(url));
                urlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                urlIntent.setPackage("com.android.chrome");
                context.startActivity(urlIntent);
            }
        });

        if (title == null || "".equals(title)) {
            titleTV.setVisibility(View.GONE);
        } else {
            titleTV.setText(title);
        }
        // A non-empty String message wins; spannableStringMsg is used only when msg is null or
        // empty.
        if (msg == null || "".equals(msg)) {
            if (spannableStringMsg != null) {
                msgTV.setText(spannableStringMsg);
            } else {
                msgTV.setVisibility(View.GONE);
            }
        } else {
            // setLinkMethod then installs LinkMovementMethod. That class extends
            // ScrollingMovementMethod, so long text still scrolls and email spans become tappable.
            msgTV.setMovementMethod(new ScrollingMovementMethod());
            setLinkMethod(context, msgTV, msg);
        }
        if (msg2 == null || "".equals(msg2)) {
            msg2TV.setVisibility(View.GONE);
        } else {
            msg2TV.setText(msg2);
        }

        if (msg3 == null || "".equals(msg3)) {
            msg3TV.setVisibility(View.GONE);
        } else {
            msg3TV.setText(msg3);
        }

        final int density;

        // Truncated to an int: a density of 2.75 becomes 2 and 1.5 becomes 1, so density * 15
        // padding is 30px and 15px. Below a density of 1, every density-based margin and padding
        // is 0.
        density = (int) context.getResources().getDisplayMetrics().density;

        // The activity and update types match no case in this switch and keep the layout's
        // defaults.
        if (jdialogType != Dialog_Msg_Type) {
            switch (jdialogType) {
                case Dialog_Edittext_PhoneType:
                case Dialog_Edittext_NumberType:
                case Dialog_Edittext_DigitsType:
                    EditText editText = new EditText(context);
                    // The field is built in code and never returned, so id 1001 is the way to find
                    // it in the dialog afterwards.
                    editText.setId(1001);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, density * 5, 0, 0);
                    editText.setLayoutParams(params);
                    editText.setPadding(density * 15, density * 15, density * 15, density * 15);
                    editText.setGravity(Gravity.CENTER_VERTICAL);
                    // The phone type accepts free text, the number type gets the phone keypad with
                    // a 15-character cap, and the digits type gets the numeric keypad.
                    switch (jdialogType) {
                        case Dialog_Edittext_PhoneType:
                            editText.setInputType(InputType.TYPE_CLASS_TEXT);
                            break;
                        case Dialog_Edittext_NumberType:
                            editText.setInputType(InputType.TYPE_CLASS_PHONE);
                            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
                            break;
                        case Dialog_Edittext_DigitsType:
                            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                            break;
                    }
                    dialogCotext.addView(editText);
                    break;
                case Dialog_msgGravityLeft_Type:
                    titleTV.setGravity(Gravity.LEFT);
                    msgTV.setTextSize(16f);

                    close.setVisibility(View.VISIBLE);
                    break;
                case Dialog_RedRoundCorner_Type:
                    close.setVisibility(checked ? View.VISIBLE : View.GONE);
                    btnUrl.setTextColor("173".equals(context.getString(R.string.appTypeNew)) ? context.getColor(R.color.green) : context.getColor(R.color.Light_Red));
                    // Shown only for a non-empty url; its label always comes from the terms-agree
                    // string.
                    btnUrl.setVisibility(url == null || url.isEmpty() ? View.GONE : View.VISIBLE);
                    btnUrl.setText(context.getString(R.string.map_main_term_agree_url_title));

                    // Same full-width, animated window with the tab background as the message
                    // type.
                    dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                    dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    dialogAll.setBackground(context.getDrawable(R.drawable.background_tab));

                    ((LinearLayout.LayoutParams) msgTV.getLayoutParams()).setMargins(0, density * 45, 0, density * 35);
                    msgTV.setGravity(Gravity.CENTER);
                    msgTV.setBackground(context.getResources().getDrawable(R.drawable.background_white_stroke_red_round_corner_50));
                    // Raw pixels, unlike the density-scaled margins just above.
                    msgTV.setPadding(60, 40, 30, 40);
                    msgTV.setTextSize(18);
                    msgTV.setTextColor(context.getResources().getColor(R.color.Light_Red));
                    close.setVisibility(View.VISIBLE);
                    break;
            }
        } else {

            // Short messages are centred, longer ones left-aligned
            msgTV.post(new Runnable() {
                // Posted so it runs after layout, because getLineCount() returns 0 until the text
                // is laid out, which would centre every message. A two-line message ends centred
                // and a five-line one left-aligned. It also runs after the button code below, so
                // it overrides the left alignment set there for CustomButton lists.
                @Override
                public void run() {
                    msgTV.setGravity(msgTV.getLineCount() <= 3 ? Gravity.CENTER : Gravity.LEFT);
                }
            });

            // Set before the posted check runs, so lines are counted at this size.
            msgTV.setTextSize(16);

            // Later, a cancel-labelled pair can still make the icon visible.
            close.setVisibility(checked ? View.VISIBLE : View.GONE);
            btnUrl.setTextColor("173".equals(context.getString(R.string.appTypeNew)) ? context.getColor(R.color.green) : context.getColor(R.color.Light_Red));
            btnUrl.setVisibility(url == null || url.isEmpty() ? View.GONE : View.VISIBLE);
            btnUrl.setText(context.getString(R.string.map_main_term_agree_url_title));

            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            dialogAll.setBackground(context.getDrawable(R.drawable.background_tab));
        }

        // A null btn adds no buttons and skips the arrangement pass. An empty array gets one OK
        // button that only dismisses.
        if (btn != null) {
            if (btn.length == 0) {
                MtaxiButton button = (MtaxiButton) LayoutInflater.from(context).inflate(R.layout.dialog_button_type2, null);
                button.setText(context.getString(R.string.ok));

                final Dialog d = dialog;
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (d.isShowing())
                            d.dismiss();
                    }
                });
                btnAera.addView(button);
            } else if (btn.length == 1) {
                // A single element must be a CustomButton or a String; any other type fails the
                // String cast below with ClassCastException.
                if (btn[0] instanceof CustomButton) {
                    // For the message type, the posted line-count check runs later and sets the
                    // final alignment.
                    msgTV.setGravity(Gravity.LEFT);
                    MtaxiButton button = (MtaxiButton) LayoutInflater.from(context).inflate(R.layout.dialog_button_type2, null);
                    final CustomButton cBtn = (CustomButton) btn[0];
                    button.setText(cBtn.getTitle());
                    final Dialog d = dialog;
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The instanceof test also filters out a null listener. The listener
                            // gets which = 0, then the dialog is dismissed unless the listener
                            // already did so.
                            if (cBtn.getListener() instanceof DialogInterface.OnClickListener) {
                                cBtn.getListener().onClick(d, 0);
                            }
                            if (d.isShowing())
                                d.dismiss();
                        }
                    });
                    btnAera.addView(button);
                } else {
                    MtaxiButton button = (MtaxiButton) LayoutInflater.from(context).inflate(R.layout.dialog_button_type2, null);

                    button.setText((String) btn[0]);
                    final Dialog d = dialog;
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (d.isShowing())
                                d.dismiss();
                        }
                    });
                    btnAera.addView(button);
                }
            } else {
                // When the first element is a CustomButton, every element is cast to CustomButton,
                // so mixing in Strings or listeners throws ClassCastException. Two buttons use the
                // type2 layout; three or more all use type1.
                if (btn[0] instanceof CustomButton) {
                    msgTV.setGravity(Gravity.LEFT);
                    for (int i = 0; i < btn.length; i++) {
                        MtaxiButton button = (MtaxiButton) LayoutInflater.from(context).inflate(btn.length < 3 ? R.layout.dialog_button_type2 : R.layout.dialog_button_type1, null);
                        final CustomButton cBtn = (CustomButton) btn[i];
                        button.setText(cBtn.getTitle());
                        final Dialog d = dialog;
                        button.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (cBtn.getListener() instanceof DialogInterface.OnClickListener) {
                                    cBtn.getListener().onClick(d, 0);
                                }
                                if (d.isShowing())
                                    d.dismiss();
                            }
                        });
                        btnAera.addView(button);
                    }
                } else {
                    // Buttons come as (label, listener) pairs
                    for (int i = 0; i < btn.length / 2; i++) {
                        // length / 2 pairs are read, so an odd trailing element is ignored: five
                        // elements give two pairs. A pair whose first element is not a String adds
                        // nothing.
                        if (btn[i * 2] instanceof String) {
                            final String btnName = (String) btn[i * 2];
                            final Object btnClickListener = btn[(i * 2) + 1];

                            // A cancel label is bound to the close button instead of adding a new one
                            if (btnName.equals(context.getString(R.string.cancel))) {
                                // The close icon holds only one listener, so if several pairs
                                // carry the cancel label, the last one wins. Matching is exact
                                // against the localized cancel string. For example,
                                // showDialog(context, title, message, ok, true, no) puts OK in the
                                // button area and the negative listener on the close icon.
                                close.setVisibility(View.VISIBLE);
                                final Dialog d = dialog;
                                close.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (btnClickListener instanceof DialogInterface.OnClickListener) {
                                            ((DialogInterface.OnClickListener) btnClickListener).onClick(d, 0);
                                        }
                                        if (d.isShowing()) {
                                            d.dismiss();
                                        }
                                    }
                                });
                            } else {
                                MtaxiButton button;
                                // The test counts elements, not pairs: six elements (three pairs)
                                // switch every button to the type4 layout. Below that, i is the
                                // pair index and includes any cancel pair. So (Cancel, l1, Yes,
                                // l2) gives Yes, at i = 1, the type1 layout, while (Yes, l1,
                                // Cancel, l2) gives it type2.
                                if (btn.length >= 6) {
                                    button = (MtaxiButton) LayoutInflater.from(context).inflate(R.layout.dialog_button_type4, null);
                                } else {
                                    button = (MtaxiButton) LayoutInflater.from(context).inflate(i % 2 == 0 ? R.layout.dialog_button_type2 : R.layout.dialog_button_type1, null);
                                }
                                button.setText(btnName);
                                final Dialog d = dialog;
                                button.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // Listener first, then dismiss. Every button passes which
                                        // = 0, so one listener shared by several buttons cannot
                                        // tell them apart by which.
                                        if (btnClickListener instanceof DialogInterface.OnClickListener) {
                                            ((DialogInterface.OnClickListener) btnClickListener).onClick(d, 0);
                                        }
                                        if (d.isShowing())
                                            d.dismiss();
                                    }
                                });
                                btnAera.addView(button);
                            }
                        }
                    }
                }
            }

            // Buttons were inflated with a null parent, so addView gave them
            // LinearLayout.LayoutParams from the container, which keeps these casts valid. Margins
            // here are raw pixels.
            if (jdialogType == Dialog_Msg_Type) {
                btnAera.setOrientation(LinearLayout.VERTICAL);
                for (int i = 0; i < btnAera.getChildCount(); i++) {
                    MtaxiButton button = (MtaxiButton) btnAera.getChildAt(i);
                    LayoutParams rs = (LayoutParams) button.getLayoutParams();
                    rs.topMargin = 30;
                    rs.bottomMargin = 16;
                    button.setLayoutParams(rs);
                }
            } else if (btnAera.getChildCount() <= 2 && jdialogType != Dialog_msgGravityLeft_Type) {
                // Side by side only for non-message types with at most two buttons, and not for
                // the left-aligned type. Width 0 with weight 1 splits the row equally.
                btnAera.setOrientation(LinearLayout.HORIZONTAL);
                for (int i = 0; i < btnAera.getChildCount(); i++) {
                    MtaxiButton button = (MtaxiButton) btnAera.getChildAt(i);
                    LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) button.getLayoutParams();
                    param.width = 0;
                    param.weight = 1f;
                    param.topMargin = 10;
                    param.leftMargin = 10;
                    param.rightMargin = 10;
                    button.setLayoutParams(param);
                }
            } else {
                btnAera.setOrientation(LinearLayout.VERTICAL);
                for (int i = 0; i < btnAera.getChildCount(); i++) {
                    MtaxiButton button = (MtaxiButton) btnAera.getChildAt(i);
                    LayoutParams rs = (LayoutParams) button.getLayoutParams();
                    rs.topMargin = 30;
                    rs.bottomMargin = 12;
                    button.setLayoutParams(rs);
                }
            }
        }
        // The message type always opens at the bottom, whatever gravity the caller passed; for
        // other types, -1 leaves the window default.
        gravity = jdialogType == Dialog_Msg_Type ? Gravity.BOTTOM : gravity;
        if (gravity != -1) dialog.getWindow().setGravity(gravity);

        try {
            // An exception from show() is swallowed, and the dialog is still returned, possibly
            // not on screen.
            dialog.show();
        } catch (Exception e) {

        }

        return dialog;
    }


    public static Dialog showMessage(Context context, String title, String message) {
        // Two elements, the OK label and null, take the pair path: one button that only dismisses,
        // since null fails the listener instanceof check.
        return createDialog(context, title, message, null, "", "","", false, Dialog_Msg_Type, -1, context.getString(R.string.ok), null);

    }

    /**
     * With hasCancel, the negative pair is appended, and when its label equals the cancel string
     * it goes to the close icon instead of the button area. Without hasCancel, negativeButtonMsg
     * and negativeListener are not passed on.
     */
    public static Dialog showDialog(Context context, String title, String message, String positiveButtonMsg, String negativeButtonMsg, DialogInterface.OnClickListener positiveListener, boolean hasCancel, DialogInterface.OnClickListener negativeListener, int gravity) {
        if (hasCancel) {
            return createDialog(context, title, message, null, "","", "", false, Dialog_Msg_Type, gravity, positiveButtonMsg, positiveListener, negativeButtonMsg, negativeListener);
        } else {
            return createDialog(context, title, message, null, "","", "", false, Dialog_Msg_Type, gravity, positiveButtonMsg, positiveListener);
        }
    }

    /**
     * Either optional pair is appended after the positive one. With both, the six elements switch
     * all buttons to the type4 layout.
     */
    public static Dialog showDialog(Context context, String title, String message, String positiveButtonMsg, String negativeButtonMsg, String chartmentButtonMsg, DialogInterface.OnClickListener positiveListener, boolean hasCancel, DialogInterface.OnClickListener negativeListener, boolean hasCharment, DialogInterface.OnClickListener chartmentListener, int gravity) {
        if (hasCancel && hasCharment) {
            return createDialog(context, title, message, null, "","", "", false, Dialog_Msg_Type, gravity, positiveButtonMsg, positiveListener, negativeButtonMsg, negativeListener, chartmentButtonMsg, chartmentListener);

        } else {
            if (hasCancel) {
                return createDialog(context, title, message, null, "","", "", false, Dialog_Msg_Type, gravity, positiveButtonMsg, positiveListener, negativeButtonMsg, negativeListener);
            } else if (hasCharment) {
                return createDialog(context, title, message, null, "","", "", false, Dialog_Msg_Type, gravity, positiveButtonMsg, positiveListener, chartmentButtonMsg, chartmentListener);
            } else {
                return createDialog(context, title, message, null, "","", "", false, Dialog_Msg_Type, gravity, positiveButtonMsg, positiveListener);
            }
        }
    }

    public static Dialog showDialog(Context context, String title, String message, String positiveButtonMsg, String negativeButtonMsg, DialogInterface.OnClickListener positiveListener, boolean hasCancel, DialogInterface.OnClickListener negativeListener) {

        // Passes -1, but the message type is bottom-anchored by createDialog anyway.
        return showDialog(context, title, message, positiveButtonMsg, negativeButtonMsg, positiveListener, hasCancel, negativeListener, -1);

    }

    /**
     * As above with the OK label for the positive button and the cancel label for the negative one.
     */
    public static Dialog showDialog(Context context, String title, String message, DialogInterface.OnClickListener positiveListener, boolean hasCancel, DialogInterface.OnClickListener negativeListener) {
        return showDialog(context, title, message, context.getString(R.string.ok), context.getString(R.string.cancel), positiveListener, hasCancel, negativeListener);
    }

    public static Dialog showOpionDialog(Context context, String title, String message, String positiveButtonMsg, String negativeButtonMsg, DialogInterface.OnClickListener positiveListener, boolean hasCancel, DialogInterface.OnClickListener negativeListener, int gravity) {
        return createOpionDialog(context, title, message, positiveButtonMsg, negativeButtonMsg, positiveListener, negativeListener, gravity);
    }

    public static Dialog showSearchDialog(Context context, String title, String message, String positiveButtonMsg, String negativeButtonMsg, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        return createSearchDialog(context, title, message, positiveButtonMsg, negativeButtonMsg, positiveListener, negativeListener);
    }

    /**
     * A plain AlertDialog with a multi-line field of id 1001, at least four lines tall and capped
     * at 200 characters. AlertDialog's own buttons dismiss it after calling their listener, and
     * avoidDismiss blocks the back key. Only Gravity.BOTTOM moves the window; any other value
     * keeps the default.
     */
    public static Dialog createOpionDialog(Context context, String title, String message, String positiveButtonMsg, String negativeButtonMsg, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener, int gravity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);

        EditText editText = new EditText(context);
        editText.setId(1001);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setSingleLine(false);
        editText.setHorizontalScrollBarEnabled(true);
        editText.setVerticalScrollBarEnabled(true);
        editText.setMinEms(50);
        editText.setMinLines(4);
        editText.setGravity(Gravity.LEFT | Gravity.TOP);
        int spanMargin = 20;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.setMargins(spanMargin, 0, spanMargin, 0);
        editText.setLayoutParams(params);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        LinearLayout inputArea = new LinearLayout(context);
        inputArea.setGravity(Gravity.CENTER);
        inputArea.addView(editText);
        builder.setView(inputArea);

        builder.setPositiveButton(positiveButtonMsg, positiveListener);
        builder.setNegativeButton(negativeButtonMsg, negativeListener);

        Dialog dialog = avoidDismiss(builder.create());
        if (gravity == Gravity.BOTTOM) {
            dialog.getWindow().setGravity(Gravity.BOTTOM);
        }
        dialog.show();
        return dialog;
    }

    public static Dialog createSearchDialog(Context context, String title, String message, String positiveButtonMsg, String negativeButtonMsg, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);

        EditText editText = new EditText(context);
        editText.setId(1001);
        // The password variation masks typed characters; the field keeps id 1001 and is capped at
        // 30 characters.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setEms(15);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
        LinearLayout inputArea = new LinearLayout(context);
        inputArea.setGravity(Gravity.CENTER);
        inputArea.addView(editText);
        builder.setView(inputArea);

        builder.setPositiveButton(positiveButtonMsg, positiveListener);
        builder.setNegativeButton(negativeButtonMsg, negativeListener);

        Dialog dialog = avoidDismiss(builder.create());
        dialog.show();
        return dialog;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Dialog createLoadingDialog(Context context, String title, String message) {

        // Shares the spinner field with showLoading, so a spinner already showing makes this
        // return null instead of a second dialog. As in showLoading, the context must be an
        // Activity.
        if (loading == null) loading = new ProgressDialog(context);
        if (!loading.isShowing() && !((Activity) context).isFinishing() && !((Activity) context).isDestroyed())
            try {

                loading.show();
                // As in showLoading, the content view is set after show() so it replaces the
                // default progress layout; here the general dialog layout is used and its progress
                // bar revealed.
                loading.setContentView(R.layout.dialog);
                loading.getWindow().setBackgroundDrawableResource(R.color.transparent);
                TextView titleText = loading.findViewById(androidx.core.R.id.title);
                titleText.setText(title);
                ((TextView) loading.findViewById(R.id.msg)).setText(message);
                loading.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                loading.setCustomTitle(titleText);
                loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                loading.setMessage(message);
                loading.setIndeterminate(true);
                loading.setCanceledOnTouchOutside(false);
                loading.setCancelable(false);
                // Any exception during setup returns null.
                return loading;
            } catch (Exception e) {
                return null;
            }

        return null;
    }

    /**
     * setCancelable(false) blocks the back key and outside touches. The key listener returns true
     * to consume a key and false to let normal handling continue. The generic return keeps the
     * caller's subtype, so an AlertDialog stays an AlertDialog.
     */
    public static <T extends Dialog> T avoidDismiss(T dialog) {
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Swallow the first press of the search key (84)
                if (keyCode == 84 && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });
        return dialog;
    }

    public static void setLinkMethod(Context context, TextView textview, String message) {
        SpannableString spannableString = new SpannableString(message);

        // Each email match gets three spans over the same range: a clickable span, the link colour
        // and an underline. Text with no match is set unchanged, but the link movement method is
        // still installed.
        Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(spannableString);
        while (matcher.find()) {
            final String matchText = matcher.group();
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    // matchText is captured per match, so each link opens a compose intent for its
                    // own address through a chooser.
                    intent.setData(Uri.parse("mailto:" + matchText));
                    context.startActivity(Intent.createChooser(intent, ""));

                }
            }, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text_link)), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new UnderlineSpan(), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textview.setText(spannableString);
        // Without a link movement method, taps would never reach a ClickableSpan's onClick.
        textview.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * 建立一個包含自定義View的Dialog
     *
     * @param context   上下文
     * @param title     Dialog標題
     * @param customView 要插入的View（例如EditText、ListView等）
     * @return AlertDialog 實例
     */
    public static Dialog createCustomViewDialog(Context context, String title, View customView) {
        // 1. 建立對話框構建器 (Builder)
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // 2. 設定基本的標題
        builder.setTitle(title);

        // 3. 將自定義的 View 設定給 Dialog
        builder.setView(customView);

        // 4. 建立並返回 AlertDialog 實例
        return builder.create();
    }
}
