/*
 * Runs the screen where a rider rates a finished trip, picks one canned comment, can add a tip,
 * and can reach complaint pages. onCreate calls findView, then setListener, then init; init loads
 * the order from the app's focus work and from the local HistoryDb row, and finishes the activity
 * if neither exists. The fields rating, tips, commentMap, history and work are shared by all
 * handlers, and calculatorDays limits rating and tipping to a seven-day window. A tip goes through
 * showTipsAlert, getAkey, the FCC07_OK callback and giveTips to the pay confirm page. Its result
 * returns in onActivityResult, which may then call doComment to submit the rating and update the
 * local history before finishing.
 */
package com.obtetec.gettaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.obtetec.gettaxi.adapter.GiveTipsAdapter;
import com.obtetec.gettaxi.asynctask.DoComment2;
import com.obtetec.gettaxi.asynctask.GetDriverImg;
import com.obtetec.gettaxi.asynctask.GetWorkIdDetail;
import com.obtetec.gettaxi.asynctask.PromptDriverFCC07;
import com.obtetec.gettaxi.bean.CommentCannedMsg;
import com.obtetec.gettaxi.bean.PayCardBean;
import com.obtetec.gettaxi.bean.TmpMpayBean;
import com.obtetec.gettaxi.data.History;
import com.obtetec.gettaxi.data.MPayMethodItem;
import com.obtetec.gettaxi.data.Page;
import com.obtetec.gettaxi.data.RatingCannedMsg;
import com.obtetec.gettaxi.data.Work;
import com.obtetec.gettaxi.database.HistoryDb;
import com.obtetec.gettaxi.pay.PaySelectPaymethod;
import com.obtetec.gettaxi.view.MtaxiActivity;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.gettaxi.view.PayMethodView;
import com.obtetec.util.ClickableRecyclerView;
import com.obtetec.util.JDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class Rating extends MtaxiActivity {
    /**
     * Request codes that tell onActivityResult whether the result came from the payment method
     * picker or from the tip payment confirm page.
     */
    private static final int REQUEST_PAYMETHOD = 1;
    private final static int REQUEST_PAY_CONFIRM = 2;

    private LinearLayout txtall;
    private ClickableRecyclerView tipsRecyclerView;
    private SharedPreferences businessSetting;
    private MtaxiButton btnBack, btnOtherComplaint, btnComment, btnGiveTipsCustom;
    private ScrollView scrollViewRating;
    private LinearLayout layoutComment, layoutPayMethod;
    /**
     * rating holds the integer star value, where 0 means unrated; tips holds the chosen tip
     * amount, where 0 means no tip is selected.
     */
    private int rating, tips;
    private TextView tvHistoryShow, textNoScoreMsg;
    private RatingBar ratingBar;
    private ImageView setup_pic;
    /**
     * workId comes from the launching intent; csid falls back to an empty string when the extra is
     * absent.
     */
    private String workId, csid;

    private ArrayList<RatingCannedMsg> cannedMsgsList;
    /**
     * Selected canned comments keyed by canned id; the checkbox listeners keep at most one entry,
     * and the rating listener clears it on every change.
     */
    private HashMap<String, CommentCannedMsg> commentMap = new HashMap<>();
    /**
     * work is set only when the app's focus work is this order in a finished state; history is the
     * local database row, and init finishes the activity unless at least one of the two is
     * non-null.
     */
    private Work work;
    private History history;
    /**
     * Passed unchanged to both HistoryDb update calls in doComment.
     */
    private boolean ischeck = false;
    private GiveTipsAdapter giveTipsAdapter;
    private PayMethodView viewPaymethod;
    private ArrayList<MPayMethodItem> mMPayMethods = new ArrayList<>();
    private MPayMethodItem selectedMpaymethod;
    /**
     * Set through the PayMethodView card callback; getAkey reads it, and the picker uses it to
     * preselect the current card.
     */
    private PayCardBean selectedPayCardBean;
    /**
     * Kept as a field so the custom tip dialog's OK button, created before the dialog exists, can
     * dismiss it.
     */
    private AlertDialog alertDialog;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_PAYMETHOD:
                if (resultCode == RESULT_OK && data != null) {
                    setPaymethod();
                }
                break;

            case REQUEST_PAY_CONFIRM:
                if (resultCode == RESULT_OK) {
                    // A trip already rated, say with 4 stars, only needs the tip, so the screen
                    // closes without sending the rating again.
                    if ((history == null || history.getRating() == 0) && calculatorDays() < 7) {
                        doComment();
                    } else {
                        finish();
                    }
                }
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When not logged in, no layout is set and no view or field is initialised.
        if (!app.isLoginSuccess()) {
            return;
        }
        setContentView(R.layout.activity_rating);

        // setListener must run before init, because setText fetches the rating bar listener
        // through getOnRatingBarChangeListener and calls it directly.
        findView();
        setListener();
        init();
    }

    private void findView() {
        btnBack = findViewById(R.id.btn_back);
        scrollViewRating = findViewById(R.id.scroll_view_rating);
        tvHistoryShow = findViewById(R.id.tvHistoryShow);
        ratingBar = findViewById(R.id.ratingBar);
        setup_pic = findViewById(R.id.setup_pic);
        layoutComment = findViewById(R.id.comment_layout);
        txtall = findViewById(R.id.txtall);
        btnOtherComplaint = findViewById(R.id.btn_other_complaint);
        btnComment = findViewById(R.id.btnComment);
        textNoScoreMsg = findViewById(R.id.text_no_score_msg);
        tipsRecyclerView = findViewById(R.id.recyclerView_tip);
        btnGiveTipsCustom = findViewById(R.id.btn_give_tips_custom);
        layoutPayMethod = findViewById(R.id.layout_paymethod);
        viewPaymethod = findViewById(R.id.view_paymethod);
        // The card chosen inside the payment view is stored here for the tip payment.
        viewPaymethod.setCreditCardAction(bean -> selectedPayCardBean = bean);
    }

    private void setListener() {
        // Back just closes the screen without setting a result.
        btnBack.setOnClickListener(v -> finish());

        btnOtherComplaint.setOnClickListener(v -> {
            // Acts only when the dispatch settings carry a non-empty csd address; the query adds
            // app id, phone, the family name joined to the given name with no separator, mail only
            // when confirmed, csid, and the work id taken from history first.
            if (app.getDispatchSettings().getCsd() != null && app.getDispatchSettings().getCsd().length() > 0) {
                Uri getCsdUri = Uri.parse(app.getDispatchSettings().getCsd());
                Uri u = getCsdUri.buildUpon()
                        .appendQueryParameter("AppId", getString(R.string.appTypeNew))
                        .appendQueryParameter("Phone", app.getPhone())
                        .appendQueryParameter("Name", app.getMemberProfile().getFamilyName() + app.getMemberProfile().getName())
                        .appendQueryParameter("Mail", app.getMemberProfile().isMailConfirm() ? app.getMemberProfile().getMail() : "")
                        .appendQueryParameter("CsId", (csid != null && csid.length() > 0) ? csid : "")
                        .appendQueryParameter("WorkorderId", history != null ? history.getWorkId() : work.getWorkId())
                        .build();
                MWebView.open(Rating.this, getString(R.string.rating_complaint), u.toString());
            }
        });


        // Runs for user drags and also from setText, with fromUser false. The float is truncated
        // to an int, so 3.5 becomes 3. Ratings 1 to 3 also hide the payment row, while 4 and 5
        // leave its visibility alone. A rating of 0 hides the comment area, disables the button
        // and returns before any canned comments are built.
        ratingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            this.rating = (int) rating;
            commentMap.clear();
            switch (this.rating) {
                case 1:
                case 2:
                case 3:
                    txtall.setVisibility(View.VISIBLE);
                    textNoScoreMsg.setVisibility(View.GONE);
                    layoutPayMethod.setVisibility(View.GONE);
                    btnOtherComplaint.setVisibility(View.VISIBLE);
                    btnComment.setText(getString(R.string.rating_do_comment));
                    btnComment.setEnabled(true);
                    btnComment.setAlpha(1f);
                    break;

                case 4:
                case 5:
                    txtall.setVisibility(View.VISIBLE);
                    textNoScoreMsg.setVisibility(View.GONE);
                    btnOtherComplaint.setVisibility(View.VISIBLE);
                    btnComment.setText(getString(R.string.rating_do_comment));
                    btnComment.setEnabled(true);
                    btnComment.setAlpha(1f);
                    break;

                case 0:
                    txtall.setVisibility(View.GONE);
                    textNoScoreMsg.setVisibility(View.VISIBLE);
                    btnOtherComplaint.setVisibility(View.GONE);
                    layoutPayMethod.setVisibility(View.GONE);
                    btnComment.setText(getString(R.string.rating_do_comment));
                    btnComment.setEnabled(false);
                    btnComment.setAlpha(0.6f);

                    // The window check: 6.9 days elapsed gives toDays 6, and 6 + 1 > 7 is false;
                    // 7.1 days gives 7, and 8 > 7 is true, so the button becomes the complaint
                    // link. Without history, calculatorDays returns 0, so this never triggers.
                    if ((calculatorDays() + 1) > 7) {
                        btnComment.setText(getString(R.string.rating_complain_url_title));
                        btnComment.setEnabled(true);
                        btnComment.setAlpha(1f);
                    }
                    return;
            }

            addComment(this.rating);
        });

        btnComment.setOnClickListener(v -> {
            // The complaint page opens when the window has passed, when history shows both a
            // rating and a tip, or when no stars are set. Otherwise a chosen tip asks for
            // confirmation first, an unrated trip submits the rating directly, and a rated trip
            // with no tip picked shows a hint.
            if ((calculatorDays() + 1) > 7
                    || (history != null && !(history.getTips() == 0 || history.getRating() == 0))
                    || rating == 0) {//跳轉服務網址
                String url = app.getMemberProfile().getComplainUrl();
                // An empty complaint address from the member profile is replaced by a default
                // picked by the appTypeNew string resource.
                if (url.length() == 0) {
                    switch (TaxiApp.getAppContext().getString(R.string.appTypeNew)) {
                        case "173":
                            url = "https://service2.example/email/";
                            break;

                        case "123":
                            url = "https://service3.example/contact-us/";
                            break;

                        default:
                            url = "https://service1.example/contact/";
                            break;
                    }
                }
                MWebView.open(Rating.this, getString(R.string.rating_complain_url_title), url);

            } else {
                if (tips > 0) {
                    showTipsAlert();
                } else if (history == null || history.getRating() == 0) {
                    doComment();
                } else {
                    showErrorAlert(getString(R.string.rating_give_tips_cost_hint));
                }
            }
        });

        // Tip presets are handled by intercepting touches instead of item click listeners. Only
        // ACTION_UP is examined, and false is always returned so the list keeps scrolling
        // normally. Taps are ignored once a tip is stored in history or the window has passed.
        tipsRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    //已給過小費或超過期限不給點擊
                    if (!((history != null && history.getTips() != 0) || (calculatorDays() + 1) > 7)) {
                        View v = recyclerView.findChildViewUnder(e.getX(), e.getY());
                        // A tap that misses every item gives a null child and a negative position,
                        // which the index check skips.
                        int index = recyclerView.getChildLayoutPosition(v);

                        if (index >= 0) {
                            // Tapping the selected preset again clears it: tips goes back to 0 and
                            // the payment row hides. Tapping another preset selects it, sets tips
                            // to its amount and shows the payment row.
                            if (giveTipsAdapter.selectIndex == index) {
                                layoutPayMethod.setVisibility(View.GONE);

                                giveTipsAdapter.selectIndex = -1;
                                tips = 0;
                                btnGiveTipsCustom.setText(getString(R.string.rating_give_tips_custom));
                            } else {
                                layoutPayMethod.setVisibility(View.VISIBLE);

                                giveTipsAdapter.selectIndex = index;
                                tips = (int) giveTipsAdapter.getItem(index);
                                btnGiveTipsCustom.setText(getString(R.string.rating_give_tips_dialog_msg).replace("@price", String.valueOf(tips)));
                            }

                            // A full refresh redraws both the old and the new highlighted item.
                            giveTipsAdapter.notifyDataSetChanged();
                        }
                    }
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });

        // Builds a custom tip dialog around a numeric EditText limited to four characters, so
        // amounts run from 0 to 9999.
        btnGiveTipsCustom.setOnClickListener(view -> {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Rating.this, R.style.picker_dialog);
            View dialogView = getLayoutInflater().inflate(R.layout.item_booking_dialog, null);
            dialogBuilder.setView(dialogView);

            final TextView dialogTitle = dialogView.findViewById(R.id.dialog_title);
            LinearLayout layoutDialog = dialogView.findViewById(R.id.layout_dialog);
            MtaxiButton btnDialogOK = dialogView.findViewById(R.id.btn_dialog_ok);

            dialogTitle.setText(getResources().getText(R.string.rating_give_tips_dialog_title));

            final EditText editTip = new EditText(Rating.this);
            editTip.setInputType(InputType.TYPE_CLASS_NUMBER);
            editTip.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
            // The width is given in raw pixels, not dp.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(250, //大小
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            editTip.setLayoutParams(layoutParams);

            layoutDialog.addView(editTip);

            btnDialogOK.setOnClickListener(v -> {
                // A custom amount replaces any preset, so the preset highlight is cleared first.
                giveTipsAdapter.selectIndex = -1;
                giveTipsAdapter.notifyDataSetChanged();

                // An empty field counts as 0; four digits at most cannot overflow Integer.valueOf.
                // An amount of 0 resets the button text and hides the payment row.
                int tempPrice = editTip.getText().length() > 0 ? Integer.valueOf(editTip.getText().toString()) : 0;
                if (tempPrice > 0) {
                    layoutPayMethod.setVisibility(View.VISIBLE);
                    btnGiveTipsCustom.setText(getString(R.string.rating_give_tips_dialog_msg).replace("@price", String.valueOf(tempPrice)));
                    tips = tempPrice;
                } else {
                    layoutPayMethod.setVisibility(View.GONE);
                    btnGiveTipsCustom.setText(getString(R.string.rating_give_tips_custom));
                    tips = 0;
                }

                alertDialog.dismiss();
            });

            // Assigned before show so the OK handler, which runs later, can dismiss it.
            alertDialog = dialogBuilder.create();
            alertDialog.show();
            alertDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        });

        // Opens the payment method picker with the filtered method list, the stored MPayIndex as
        // the preselection, and the current card id when the selected method has mType 1 and a
        // card with an id is set; the result comes back under REQUEST_PAYMETHOD.
        viewPaymethod.setOnClickListener(view -> {
            Intent i = new Intent(Rating.this, PaySelectPaymethod.class);
            Bundle b = new Bundle();
            b.putBoolean("isLockOther", true);
            b.putSerializable("mpaymethod", mMPayMethods);
            b.putBoolean("islockOther", true);
            b.putBoolean("isLockThirdPay", false);
            b.putBoolean("isLockGLuck", true);
            b.putInt("selected_paymethod", businessSetting.getInt("MPayIndex", 0));
            if (selectedMpaymethod != null && selectedMpaymethod.getmType() == 1 && selectedPayCardBean != null && selectedPayCardBean.getId() != null) {
                b.putString("selected_card_id", selectedPayCardBean.getId());
            }
            i.putExtras(b);
            startActivityForResult(i, REQUEST_PAYMETHOD);
        });
    }

    private void init() {
        // Reads the order identifiers from the intent; workId must be present for the equals call
        // below.
        workId = getIntent().getStringExtra("work_id");
        csid = getIntent().hasExtra("csid") ? getIntent().getStringExtra("csid") : "";

        businessSetting = getSharedPreferences("BusSetting", MODE_PRIVATE);

        Work focusWork = app.getFocusWork();
        // The focus work is adopted only when it is this order and its state is 6 or -1; its
        // process state is then set to 6.
        if (workId.equals(app.getFocusWork().getWorkId()) && (app.getFocusWork().getState() == 6 || app.getFocusWork().getState() == -1)) {
            focusWork.setProcessState(6);
            work = focusWork;
        }

        // The database is opened and closed around the single lookup by work id.
        HistoryDb db = new HistoryDb(this);
        db.open();
        history = db.getByWorkId(workId);
        db.close();

        if (work == null && history == null) {
            finish();
            return;
        }

        //依services改變按鈕文字顏色
        if (getString(R.string.appTypeNew).equals("173")) {
            btnGiveTipsCustom.setTextColor(getResources().getColor(R.color.teal));
            btnOtherComplaint.setTextColor(getResources().getColor(R.color.teal));
        } else {
            btnGiveTipsCustom.setTextColor(getResources().getColor(R.color.red));
            btnOtherComplaint.setTextColor(getResources().getColor(R.color.red));
        }

        // The order of these calls is required: setText needs work or history, which the check
        // above guarantees, and setPaymethod fills the method list used by the picker.
        setText();
        setDriverImage();
        initGiveTipsAdapter();
        setPaymethod();
    }

    private void initGiveTipsAdapter() {
        // Fixed preset tip amounts; the adapter is locked when history already records a tip.
        ArrayList<Integer> tipsList = new ArrayList<>(Arrays.asList(20, 40, 60, 80));

        //已給過小費則鎖定
        boolean lock = (history != null && history.getTips() != 0);
        giveTipsAdapter = new GiveTipsAdapter(this, tipsList, lock);
        tipsRecyclerView.setAdapter(giveTipsAdapter);
    }

    private void setPaymethod() {
        // If the app's method list has not been loaded, UiHelper.getMPayMethod is asked for it
        // before the loop reads app.mMpayMethod.
        if (app.mMpayMethod == null) {
            UiHelper.getMPayMethod(this);
        }

        mMPayMethods.clear();
        for (MPayMethodItem item : app.mMpayMethod.mMPayMethodItem) {
            // Methods with mType 3 are left out of the tip payment list.
            if (item.getmType() != 3)//不允許GLuckPay
                mMPayMethods.add(item);
        }

        // The stored MPayIndex is used only when it fits the filtered list; with a stored 4 and
        // three methods, index 0 is chosen. The list must hold at least one method for get to
        // succeed.
        int selectPaymethodIndex = mMPayMethods.size() > businessSetting.getInt("MPayIndex", 0) ? businessSetting.getInt("MPayIndex", 0) : 0;
        selectedMpaymethod = mMPayMethods.get(selectPaymethodIndex);

        //設置付款方式的值
        viewPaymethod.setPaymethod(selectedMpaymethod);
    }

    private void setText() {
        // The stored rating, or 0 when there is no history, is pushed through the listener so the
        // layout matches it at startup.
        rating = history == null ? 0 : history.getRating();
        ratingBar.getOnRatingBarChangeListener().onRatingChanged(ratingBar, rating, false);



        // Header text: the creation time, taken from history first, formatted as year/month/day
        // hour:minute in the Taiwan locale, followed by the destination message when a destination
        // address exists.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.TAIWAN);
        StringBuilder showMsg = new StringBuilder(sf.format(new Date(history == null ? work.getCreateTime() : history.getCreateTime())));
        String destAddr = history == null ? work.getDispatchState().getDestAddr() : history.getDestAddr();
        if (destAddr != null && destAddr.length() > 0) {
            // The "@dest" placeholder in the resource string is replaced by the destination
            // address.
            String dest = getString(R.string.rating_dispatch_msg).replace("@dest", history == null ? work.getDispatchState().getDestAddr() : history.getDestAddr());
            showMsg.append(" ").append(dest);
        }
        tvHistoryShow.setText(showMsg);

        //未評價，且未評論過不給反灰
        if ((calculatorDays() + 1) > 7 || (history != null && (!(history.getRating() == 0 || history.getTips() == 0)))) {
            setLockRating();
            setLockGiveTips();

            btnComment.setText(getString(R.string.rating_complain_url_title));
        } else {
            if (history != null && history.getRating() != 0)
                setLockRating();

            if (history != null && history.getTips() != 0)
                setLockGiveTips();
        }
    }

    /**
     * Shows the stored rating read-only and relabels the main button as the tip action.
     */
    private void setLockRating() {
        ratingBar.setRating(history.getRating());
        ratingBar.setIsIndicator(true);
        ratingBar.setEnabled(false);

        btnComment.setText(getString(R.string.rating_give_tips));
    }

    /**
     * Dims and disables the tip controls and shows the tip already recorded in history; history
     * must be non-null here.
     */
    private void setLockGiveTips() {
        tipsRecyclerView.setAlpha(0.6f);
        tipsRecyclerView.setEnabled(false);
        viewPaymethod.setEnabled(false);
        btnGiveTipsCustom.setAlpha(0.6f);
        btnGiveTipsCustom.setEnabled(false);
        btnGiveTipsCustom.setText(getString(R.string.rating_give_tips_dialog_msg).replace("@price", String.valueOf(history.getTips())));

        btnComment.setText(getString(R.string.rating_do_comment));
    }

    /**
     * Whole days since the history creation time; toDays truncates, so 36 hours gives 1. It
     * returns 0 when there is no history.
     */
    private long calculatorDays() {
        long days = 0;
        if (history != null) {
            Date last = new Date(history.getCreateTime());
            Calendar c = Calendar.getInstance();
            c.setTime(last);

            Calendar now = Calendar.getInstance();
            long diff = now.getTimeInMillis() - c.getTimeInMillis();

            days = TimeUnit.MILLISECONDS.toDays(diff);
        }
        return days;
    }

    /**
     * Rebuilds the canned comment checkboxes for a rating from 1 to 5, using entry rating - 1 of
     * the app's canned list; nothing is built unless the list is long enough. A trip already rated
     * shows only its saved message, disabled; otherwise each canned message gets a checkbox that
     * allows a single choice.
     */
    private void addComment(int rating) {
        float density = getResources().getDisplayMetrics().density;
        // Density is truncated to an int, so a density of 2.75 gives 2 and each margin becomes 6
        // px.
        int density_int = (int) density;
        final ArrayList<CheckBox> checkBoxList = new ArrayList<>();
        final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

        buttonParams.setMargins(3 * density_int, 3 * density_int, 3 * density_int, 3 * density_int);

        // Clears earlier rows so a new rating does not stack a second set of checkboxes.
        layoutComment.removeAllViews();

        if (app.mTmp.ratingCannedList != null && app.mTmp.ratingCannedList.size() > rating - 1) {
            cannedMsgsList = app.mTmp.ratingCannedList;

            final RatingCannedMsg ratingCannedMsg = cannedMsgsList.get(rating - 1);

            if (history != null && history.getRating() > 0) {
                setCannedMsgRecord(checkBoxList);
            } else {
                final ArrayList<CommentCannedMsg> cannedMsgList = ratingCannedMsg.getCannedMsgList();

                for (int i = 0; i < cannedMsgList.size(); i++) {
                    final CommentCannedMsg msg = cannedMsgList.get(i);
                    final CheckBox checkBox = (CheckBox) LayoutInflater.from(this).inflate(R.layout.msg, null, false);

                    checkBox.setLayoutParams(buttonParams);
                    checkBox.setText(cannedMsgList.get(i).getCannedTwoName());
                    checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.m_text_size));
                    checkBox.setTextColor(getResources().getColor(R.color.mesg_word));
                    // Checking a box unchecks every other box, whose own listeners then remove
                    // their ids, and stores this message. Unchecking removes it, so commentMap
                    // never holds more than one entry.
                    checkBox.setOnCheckedChangeListener((compoundButton, b) -> {
                        if (b) {
                            for (CheckBox box : checkBoxList) {
                                if (box == compoundButton) {
                                    compoundButton.setTextColor(getResources().getColor(R.color.White));
                                    commentMap.put(msg.getCannedId(), msg);
                                } else {
                                    box.setChecked(false);
                                    box.setTextColor(getResources().getColor(R.color.mesg_word));
                                }
                            }
                        } else {
                            compoundButton.setTextColor(getResources().getColor(R.color.mesg_word));
                            commentMap.remove(msg.getCannedId());
                        }
                    });
                    checkBoxList.add(checkBox);
                }
            }

            // Also lays out the single saved-message checkbox when there is one.
            calculatorLayoutParams(checkBoxList, buttonParams);
        }
    }

    /**
     * Places checkboxes in rows of three. The loop runs i from 1 to size: at each multiple of 3 it
     * adds the three preceding boxes as a row, and at the last index of a size that is not a
     * multiple of 3 it adds the leftover boxes padded with invisible buttons so the weights keep
     * equal widths. For 5 boxes: i = 3 adds boxes 0 to 2, and i = 5 gives j = 2, adding boxes 3
     * and 4 plus one spacer. An empty list adds no rows.
     */
    private void calculatorLayoutParams(ArrayList<CheckBox> checkBoxList, LinearLayout.LayoutParams buttonParams) {
        for (int i = 1; i < checkBoxList.size() + 1; i++) {
            if (i % 3 == 0) {
                LinearLayout linearLayout = new LinearLayout(this);
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                linearLayout.addView(checkBoxList.get(i - 3));
                linearLayout.addView(checkBoxList.get(i - 2));
                linearLayout.addView(checkBoxList.get(i - 1));
                layoutComment.addView(linearLayout);
            } else if (i == checkBoxList.size() && (checkBoxList.size() % 3) != 0) {
                int j = checkBoxList.size() % 3;

                Button btn1 = new Button(this);
                btn1.setLayoutParams(buttonParams);
                btn1.setText(" ");
                btn1.setVisibility(View.INVISIBLE);
                btn1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.smaller_text_size));

                Button btn2 = new Button(this);
                btn2.setLayoutParams(buttonParams);
                btn2.setText(" ");
                btn2.setVisibility(View.INVISIBLE);
                btn2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.smaller_text_size));

                LinearLayout linearLayout2 = new LinearLayout(this);
                linearLayout2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                if (j == 1) {
                    linearLayout2.addView(checkBoxList.get(checkBoxList.size() - 1));
                    linearLayout2.addView(btn1);
                    linearLayout2.addView(btn2);
                } else if (j == 2) {
                    linearLayout2.addView(checkBoxList.get(checkBoxList.size() - 2));
                    linearLayout2.addView(checkBoxList.get(checkBoxList.size() - 1));
                    linearLayout2.addView(btn1);
                }
                layoutComment.addView(linearLayout2);
            }
        }

    }

    /**
     * Sends the rating and the chosen canned comment through DoComment2, and only when rating is
     * non-zero; with 0 nothing is sent and no callback runs. On success the local row is updated
     * and a confirmation dialog sets RESULT_OK and closes the screen; on failure an error alert is
     * shown.
     */
    private void doComment() {
        StringBuilder sb = new StringBuilder();
        if (commentMap != null && commentMap.size() > 0) {
            // The comment text starts with "##", and every "@" in the text from
            // UiHelper.Map2StrRatting is replaced by "##".
            sb.append("##").append(UiHelper.Map2StrRatting(commentMap).replace("@", "##"));
        }

        DoComment2 doComment = new DoComment2(app, new OnTaskCompleted<Boolean>() {
            @Override
            public void onTaskCompleted(Boolean result) {
                JDialog.cancelLoading();

                if (!Boolean.TRUE.equals(result)) {
                    showErrorAlert(getString(R.string.no_resp));
                    return;
                }

                HistoryDb db = new HistoryDb(Rating.this);
                db.open();

                // A row with no rating gets the rating and the name of the selected canned
                // message; since commentMap has at most one entry, its first key is the selected
                // one. Any other case only updates the comment.
                if (history != null && history.getRating() == 0) {
                    db.updateRating(workId, rating, commentMap.size() > 0 ? commentMap.get(commentMap.keySet().toArray()[0]).getCannedTwoName() : "", "", ischeck);
                } else {
                    db.updateComment(workId, "", ischeck);
                }

                // A live work is also written to the history database.
                if (work != null) {
                    db.update(work);
                }

                db.close();

                JDialog.showDialog(Rating.this, getString(R.string.note), getString(R.string.rating_send_already),
                        -1, new Object[]{getString(R.string.ok),
                        (DialogInterface.OnClickListener) (dialog, which) -> {
                            dialog.dismiss();
                            setResult(Activity.RESULT_OK);
                            finish();
                        }});
            }
        });
        if (rating != 0) {
            // Arguments in order: work id, the rating twice, the comment text, an empty string,
            // and the selected canned id, or null when none is selected.
            doComment.executeOnExecutor(Executors.newSingleThreadExecutor(),
                    workId,
                    String.valueOf(rating),
                    String.valueOf(rating),
                    sb.toString(),
                    "",
                    commentMap.size() > 0 ? (String) commentMap.keySet().toArray()[0] : null);
        }
    }

    /**
     * Fills the app-wide temporary pay bean with the tip: sid and mid from the work's car info or
     * else from history, encode "3", the work id as QR id, and tips as the amount. The request
     * goes out only when both a method and a card with a type are set; otherwise nothing happens.
     */
    private void getAkey() {
        if (app.mTmpMpayBean == null) {
            app.mTmpMpayBean = new TmpMpayBean();
        }
        app.mTmpMpayBean.setSid(work != null ? work.getCarInfo().getCarNo5() : history.getMvpn());
        app.mTmpMpayBean.setEncode("3");
        app.mTmpMpayBean.setQrId(workId);
        app.mTmpMpayBean.setAmt(String.valueOf(tips));
        app.mTmpMpayBean.setMid(work != null ? work.getCarInfo().getMid() : history.getMid());
        app.mTmpMpayBean.setMpayMethod(selectedMpaymethod);
        app.mTmpMpayBean.setCardBean(selectedPayCardBean);

        MPayMethodItem item = app.mTmpMpayBean.getMpayMethod();
        PayCardBean cardBean = app.mTmpMpayBean.getCardBean();
        if (item != null && cardBean != null) {
            if (cardBean.getCardType() != null) {
                // For mType 1, a card type of "ANDROIDPAY" gives "androidpay" and "ThirdPay" sends
                // the card number; every other combination gives "credit".
                final String payKind = item.getmType() == 1 && "ANDROIDPAY".equals(app.mTmpMpayBean.getCardBean().getCardType()) ? "androidpay"
                        : item.getmType() == 1 && "ThirdPay".equals(app.mTmpMpayBean.getCardBean().getCardType()) ? cardBean.getCardNum() : "credit";

                // The response goes to FCC07_OK, which closes the loading dialog opened here.
                PromptDriverFCC07 promptDriver = new PromptDriverFCC07(app, FCC07_OK);
                JDialog.showLoading(Rating.this, getString(R.string.mpay_confirm_transact));
                promptDriver.executeOnExecutor(Executors.newSingleThreadExecutor(), promptDriver.new Request(app.mTmpMpayBean.getQrId(),
                        app.mTmpMpayBean.getEncode(),
                        String.valueOf(item.getmNoDiscount()),
                        payKind,
                        (app.mTmpMpayBean.getNegoBean() != null) ? app.mTmpMpayBean.getNegoBean().getDrv_memo() : "",
                        (app.mTmpMpayBean.getNegoBean() != null) ? app.mTmpMpayBean.getNegoBean().getPrice() : "",
                        app.mTmpMpayBean.isUseBonus() ? "1" : "0",
                        app.mTmpMpayBean.getNegoBean() != null ? "Y" : "N",
                        app.mTmpMpayBean.getaKey(),
                        tips > 0 ? "no" : "",
                        (app.mTmpMpayBean.getSigningBean() != null) ? app.mTmpMpayBean.getSigningBean().getSigningNo() : "",
                        "",
                        null,
                        "",
                        "小費",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        ""
                ));
            }
        }
    }

    /**
     * Passes the pay bean's amount, method, card, QR id, aKey, sid and encode to the pay confirm
     * page, flagged as a tip. It does nothing when aKey or mid is empty. The result returns under
     * REQUEST_PAY_CONFIRM.
     */
    private void giveTips() {
        if (app.mTmpMpayBean.getaKey().length() > 0 && app.mTmpMpayBean.getMid().length() > 0) {
            Bundle b = new Bundle();

            b.putString("amt", app.mTmpMpayBean.getAmt());
            b.putSerializable("mpaymethod", app.mTmpMpayBean.getMpayMethod());
            b.putSerializable("card", app.mTmpMpayBean.getCardBean());
            b.putString("qrid", app.mTmpMpayBean.getQrId());
            b.putString("akey", app.mTmpMpayBean.getaKey());
            b.putString("sid", app.mTmpMpayBean.getSid());
            b.putString("encode", app.mTmpMpayBean.getEncode());
            b.putBoolean("isTips", true);

            changePage(Page.PAGE_MPAY_CONFIRM, b, REQUEST_PAY_CONFIRM);
        }
    }

    /**
     * Handles the FCC07 response: a non-null result stores its first element as the bean's aKey
     * and moves on to the confirm page. A null result shows a no-response dialog whose button
     * closes the screen.
     */
    private OnTaskCompleted<String[]> FCC07_OK = new OnTaskCompleted<String[]>() {
        @Override
        public void onTaskCompleted(String[] result) {
            JDialog.cancelLoading();
            if (result != null) {
                app.mTmpMpayBean.setaKey(result[0]);
                giveTips();
            } else {
                JDialog.showDialog(Rating.this, null, getString(R.string.no_resp), -1, new Object[]{getString(R.string.ok),
                        (DialogInterface.OnClickListener) (dialog, which) -> {
                            finish();
                            dialog.dismiss();
                        }});
            }
        }
    };

    /**
     * Asks the rider to confirm the tip amount; only OK starts the payment through getAkey.
     */
    private void showTipsAlert() {
        JDialog.showDialog(Rating.this, getString(R.string.note), getString(R.string.rating_give_tips_dialog_confirm_msg).replace("@price", String.valueOf(tips)),
                getString(R.string.cancel), getString(R.string.ok),
                (dialog, which) -> dialog.dismiss(),
                true,
                (dialog, which) -> {
                    dialog.dismiss();
                    getAkey();
                }, -1);
    }

    @Override
    protected void onDetailUpdate(GetWorkIdDetail.Response response) {
        super.onDetailUpdate(response);
        if (response.getWork().getWorkId().equals(workId) && work != null) {
            SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.TAIWAN);
            StringBuilder showMsg = new StringBuilder(sf.format(new Date(work.getCreateTime())));

            String destAddr = work.getDispatchState().getDestAddr();
            if (destAddr != null && destAddr.length() > 0) {
                String dest = getString(R.string.rating_dispatch_msg).replace("@dest", history == null ? work.getDispatchState().getDestAddr() : history.getDestAddr());
                showMsg.append(" ").append(dest);
            }

            tvHistoryShow.setText(showMsg);
        }
    }

    private void setDriverImage() {
        // A drvDisplay of "plate" fetches the driver's image by mid in the background and falls
        // back to a default drawable on a null or empty result; any other value shows a fixed
        // drawable. The isDestroy checks prevent Glide loads into a destroyed activity, which
        // Glide rejects.
        if ("plate".equals(history == null ? work.getCarInfo().getDrvDisplay() : history.getDrvDisplay())) {
            GetDriverImg img = new GetDriverImg(app, new OnTaskCompleted<String>() {
                @Override
                public void onTaskCompleted(String result) {
                    if (result == null || "".equals(result)) {
                        if (!isDestroy()) {
                            Glide.with(Rating.this)
                                    .load(R.drawable.driver_image_diversification)
                                    .apply(RequestOptions.circleCropTransform())
                                    .into(setup_pic);
                        }
                    } else {
                        if (!isDestroy()) {
                            Glide.with(Rating.this).load(result).apply(RequestOptions.circleCropTransform()).into(setup_pic);
                        }
                    }
                }
            });

            img.executeOnExecutor(Executors.newSingleThreadExecutor(),
                    history == null ? work.getCarInfo().getMid() : history.getMid(),
                    "drv");
        } else {
            if (!isDestroy()) {
                Glide.with(Rating.this).load(R.drawable.driver_image).apply(RequestOptions.circleCropTransform()).into(setup_pic);
            }
        }
    }

    /**
     * Adds one disabled, checked checkbox with the saved canned message, or nothing when the
     * message is empty. The caller makes sure history is non-null.
     */
    private void setCannedMsgRecord(ArrayList<CheckBox> checkBoxList) {
        if (history.getCannedMsg().length() > 0) {
            CheckBox checkBox = (CheckBox) LayoutInflater.from(this).inflate(R.layout.msg, null, false);
            checkBox.setEnabled(false);
            checkBox.setText(history.getCannedMsg());
            checkBox.setChecked(true);
            checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.m_text_size));
            checkBox.setTextColor(getResources().getColor(R.color.White));
            checkBox.setAlpha(0.6f);
            checkBoxList.add(checkBox);
        }
    }

    /**
     * Shows a note dialog whose single button only dismisses it.
     */
    private void showErrorAlert(String showMsg) {
        JDialog.showDialog(Rating.this, getString(R.string.note), showMsg, -1, new Object[]{getString(R.string.iknow),
                (DialogInterface.OnClickListener) (dialog, which) -> dialog.dismiss()});
    }
}
