/*
 * Lets a rider send feedback on one trip and, in the commend mode, pay a tip to the driver. The
 * trip record is loaded from HistoryDb using the "workId" argument. The "title" argument, compared
 * with localized strings, picks the mode: which sections show, the request type code, the rating
 * value and which async task submits the text. A tip goes through several steps in order: pick an
 * amount and a pay method (PaySelectActivity, request 1), confirm it, get a key from
 * PromptDriverFCC07, then pay in PayMpayConfirmV2 (request 2); on success the comment is
 * submitted. Payment state is shared through app.mTmpMpayBean and the "MPayIndex" entry of the
 * "BusSetting" preferences.
 */
package com.obtetec.gettaxi.menu;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.adapter.GiveTipsAdapter;
import com.obtetec.gettaxi.adapter.ListSelectCheckboxAdapter;
import com.obtetec.gettaxi.asynctask.DoComment2;
import com.obtetec.gettaxi.asynctask.NewComplaint;
import com.obtetec.gettaxi.asynctask.PromptDriverFCC07;
import com.obtetec.gettaxi.bean.PayCardBean;
import com.obtetec.gettaxi.bean.SelectItem;
import com.obtetec.gettaxi.bean.TmpMpayBean;
import com.obtetec.gettaxi.data.CustomButton;
import com.obtetec.gettaxi.data.History;
import com.obtetec.gettaxi.data.MPayMethodItem;
import com.obtetec.gettaxi.database.HistoryDb;
import com.obtetec.gettaxi.pay.select.PaySelectActivity;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.gettaxi.view.PayMethodView;
import com.obtetec.util.ClickableRecyclerView;
import com.obtetec.util.JDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executors;

/**
 * Fields are public, and most of them are filled once by findView, setListener and init during
 * onCreateView; the touch, text and click listeners then read and update them.
 */
public class TravelHelpFragment extends BaseFragment {

    public View root;
    public TextView textTitle;
    public EditText editAdvice;
    public ClickableRecyclerView recyclerType, recyclerRecall, recyclerViewTip;
    public MtaxiButton btnEmailSetting, btnCancel, btnComplete;
    public LinearLayout layoutType, layoutRecall, layoutPaymethod, layoutTip;
    public TextView textTip;
    public String title;
    /**
     * Trip record for the "workId" argument; setDetail reads it with no null check, so the
     * argument must match a stored record.
     */
    public History history;
    public ListSelectCheckboxAdapter typeAdapter, recallAdapter;
    public GiveTipsAdapter giveTipsAdapter;
    public ArrayList<SelectItem> selectTypeList, responseMethodList;
    /**
     * Request type code sent with NewComplaint; setDetail chooses it from the title.
     */
    public String type;
    public CallBackData callBackData;
    /**
     * Tip amount picked in the tip list, or 0 when none is picked; a value above 0 sends the
     * commend flow through the payment steps.
     */
    public int tips = 0;
    /**
     * Set in setDetail when the trip already has a stored comment and the mode is not lost-item
     * contact; it keeps the complete button from being enabled by typing.
     */
    public boolean isHistoryRecord;
    public PayMethodView viewPaymethod;
    public MPayMethodItem selectedMpaymethod;
    public ArrayList<MPayMethodItem> mMPayMethods = new ArrayList<>();
    public PayCardBean selectedPayCardBean;
    /**
     * Tab handed to PaySelectActivity; setSelectedPayTabPosition derives it from the code of the
     * chosen pay method.
     */
    public int selectedPayTabPosition;
    /**
     * "BusSetting" preferences; "MPayIndex" holds the index of the chosen pay method in the
     * filtered list.
     */
    public SharedPreferences businessSetting;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // findView must run first because setListener and init both use the view fields.
        // setListener runs before init, so setDetail's final button state overrides anything the
        // text watcher sets while fields are being prefilled.
        root = inflater.inflate(R.layout.fragment_travel_help, container, false);
        findView();
        setListener();
        init();

        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 returns from PaySelectActivity with the chosen method. Request 2 returns from
        // PayMpayConfirmV2 after the tip payment.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // The returned index (0 if the extra is missing) is saved to preferences
                        // first, because setPaymethod reads the selection back from there.
                        activity.getSharedPreferences("BusSetting", Context.MODE_PRIVATE).edit().putInt("MPayIndex", data.getIntExtra("paymethod", 0)).apply();
                        setPaymethod();
                    }
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK){
                    // Once the tip is paid, a trip with no stored comment still gets its comment
                    // submitted. A trip that already had one is simply closed.
                    if (history != null && !isHistoryRecord) {
                        doComment();
                    }else{
                        finish();
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the label reflects a change to mail confirmation made in
        // MenuMember.
        btnEmailSetting.setText(app.getMemberProfile().isMailConfirm() ? app.getString(R.string.rating_email_setting) : app.getString(R.string.rating_none_email_setting));
    }

    private void findView() {
        textTitle = root.findViewById(R.id.text_title);
        editAdvice = root.findViewById(R.id.edit_advice);
        recyclerType = root.findViewById(R.id.recycler_question_type);
        recyclerRecall = root.findViewById(R.id.recycler_recall);
        recyclerViewTip = root.findViewById(R.id.recyclerView_tip);
        btnEmailSetting = root.findViewById(R.id.btn_email_setting);
        btnCancel = root.findViewById(R.id.btn_cancel);
        btnComplete = root.findViewById(R.id.btn_complete);
        layoutTip = root.findViewById(R.id.layout_tip);
        textTip = root.findViewById(R.id.text_tip);
        layoutType = root.findViewById(R.id.layout_type);
        layoutRecall = root.findViewById(R.id.layout_recall);
        layoutPaymethod = root.findViewById(R.id.layout_paymethod);
    }

    private void setListener() {
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes the fragment, clears the type and recall ids held by
                // TravelHelpActivity, and then tells the registered callback.
                finish();
                if (activity instanceof TravelHelpActivity) {
                    ((TravelHelpActivity) activity).setSelectTypeId("");
                    ((TravelHelpActivity) activity).setSelectRecallId("");
                }
                if (callBackData != null) {
                    callBackData.callBackData();
                }
            }
        });

        btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A commend with a tip first asks for confirmation and pays, and the comment is
                // only sent after request 2 succeeds. Every other case submits at once.
                if (title.equals(app.getString(R.string.travel_help_rating_commend)) && tips > 0) {
                    showTipsAlert();
                } else {
                    doComment();
                }
            }
        });

        btnEmailSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, MenuMember.class);
                startActivity(intent);
            }
        });

        // Tip selection is done in the intercept hook on ACTION_UP. It returns false so the list
        // still gets its normal touch handling.
        recyclerViewTip.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                int action = e.getAction();
                switch (action) {
                    case MotionEvent.ACTION_UP:
                        View child = rv.findChildViewUnder(e.getX(), e.getY());
                        if (child != null) {
                            int position = rv.getChildLayoutPosition(child);
                            if (position >= 0) {
                                // Tapping the selected amount again clears it. Example: tap
                                // position 1, and tips becomes 40 and the pay method row appears;
                                // tap position 1 again, and selectIndex becomes -1, tips becomes 0
                                // and the row hides.
                                if (giveTipsAdapter.selectIndex == position) {
                                    giveTipsAdapter.selectIndex = -1;
                                    layoutPaymethod.setVisibility(View.GONE);
                                    tips = 0;
                                } else {
                                    giveTipsAdapter.selectIndex = position;
                                    tips = giveTipsAdapter.getItem(position);
                                    layoutPaymethod.setVisibility(View.VISIBLE);
                                }
                                giveTipsAdapter.notifyDataSetChanged();
                                // For a commend that was already recorded, tipping is the only
                                // action left, so the button follows whether a tip is chosen.
                                if (isHistoryRecord && title.equals(app.getString(R.string.travel_help_rating_commend))) {
                                    btnComplete.setEnabled(tips > 0);
                                    btnComplete.setAlpha(tips > 0 ? 1.0f : 0.6f);
                                }
                            }
                        }
                        break;
                }
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });

        editAdvice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The button is enabled only when text is entered, there is no stored comment and
                // a recall option is chosen. Changing the recall choice alone does not run this
                // check.
                if (charSequence.length() == 0 || isHistoryRecord || recallAdapter.getSelectId().length() == 0) {
                    btnComplete.setAlpha(0.6f);
                    btnComplete.setEnabled(false);
                } else {
                    btnComplete.setAlpha(1.0f);
                    btnComplete.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        viewPaymethod = (PayMethodView) root.findViewById(R.id.view_paymethod);
        // The card picked inside the pay method view is kept for the PaySelectActivity bundle and
        // for getAkey.
        viewPaymethod.setCreditCardAction(new PayMethodView.CreditCardAction() {
            @Override
            public void setCreditCard(PayCardBean cardBean) {
                selectedPayCardBean = cardBean;
            }

        });
        viewPaymethod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, PaySelectActivity.class);
                Bundle bundle = new Bundle();
                // Passes the filtered method list, the saved index and the tab. The card id is
                // added only for a type 1 method with a card id, and the signing and nego beans
                // only when the "signing" method is chosen. The answer comes back as request 1.
                bundle.putSerializable("mpaymethod", mMPayMethods);
                bundle.putInt("selected_paymethod", businessSetting.getInt("MPayIndex", 0));
                bundle.putInt("selectedPayTabPosition", selectedPayTabPosition);
                bundle.putBoolean("islockOther", true);
                bundle.putBoolean("isLockThirdPay", false);
                if (selectedMpaymethod != null && selectedMpaymethod.getmType() == 1 && selectedPayCardBean != null && selectedPayCardBean.getId() != null) {
                    bundle.putString("selected_card_id", selectedPayCardBean.getId());
                }
                if (selectedMpaymethod != null && selectedMpaymethod.getmCode().equals("signing") && app.mTmpMpayBean.getSigningBean() != null)
                    bundle.putSerializable("signing", app.mTmpMpayBean.getSigningBean());
                if (selectedMpaymethod != null && selectedMpaymethod.getmCode().equals("signing") && app.mTmpMpayBean.getNegoBean() != null)
                    bundle.putSerializable("nego", app.mTmpMpayBean.getNegoBean());
                bundle.putBoolean("isPreFare", true);
                intent.putExtras(bundle);
                startActivityForResult(intent, 1);
            }
        });
    }

    private void init() {
        // The preferences must be set before setDetail, because setPaymethod reads "MPayIndex"
        // from them.
        businessSetting = activity.getSharedPreferences("BusSetting", Context.MODE_PRIVATE);
        setDetail();
    }

    private void setDetail() {
        // The arguments must carry "workId" and "title". The title is matched against localized
        // strings, so a title that matches none of them falls through to the commend defaults.
        Bundle bundle = getArguments();
        String id = bundle.getString("workId");
        HistoryDb historyDb = new HistoryDb(activity);
        historyDb.open();
        history = historyDb.getByWorkId(id);
        historyDb.close();
        title = bundle.getString("title");
        textTitle.setText(title);
        // The question type section appears only for complaints, and the tip section only for
        // commends.
        layoutType.setVisibility(title.equals(app.getString(R.string.travel_help_rating_complain)) ? View.VISIBLE : View.GONE);
        layoutTip.setVisibility(title.equals(app.getString(R.string.travel_help_rating_commend)) ? View.VISIBLE : View.GONE);
        // The lost-item mode never counts as recorded, even when the trip has a stored comment.
        if (!title.equals(app.getString(R.string.travel_help_find_lost_contact_cs))&& history.getNewComplaintDriverComment().length() > 0) {
            isHistoryRecord = true;
        }
        btnComplete.setAlpha(0.6f);
        btnComplete.setEnabled(false);
        // A recorded commend with no tip yet shows the give-tips label, because tipping is all
        // that is left to do. Every other case shows the complete label.
        btnComplete.setText(isHistoryRecord && title.equals(app.getString(R.string.travel_help_rating_commend)) && history.getTips() == 0 ? app.getString(R.string.rating_give_tips) : app.getString(R.string.call_case_open_complete));
        // A trip that was already tipped shows the amount instead of the chooser. Example: tips 40
        // replaces "@price" with "40".
        if (history.getTips() > 0) {
            textTip.setText(app.getString(R.string.rating_give_tips_cost_record).replace("@price", String.valueOf(history.getTips())));
            textTip.setVisibility(View.VISIBLE);
            recyclerViewTip.setVisibility(View.GONE);
        }
        // The commend title and any unmatched title both take the last code.
        if (title.equals(app.getString(R.string.travel_help_find_lost_contact_cs))) {
            type = "65";
        } else if (title.equals(app.getString(R.string.travel_help_rating_complain))) {
            type = "48";
        } else if (title.equals(app.getString(R.string.travel_help_other_advice))) {
            type = "69";
        } else {
            type = "59";
        }
        // setLockComment puts text into editAdvice, which fires the text watcher while
        // recallAdapter is still null. The watcher stops early because the text is empty or
        // isHistoryRecord is already true, so initAdapter can safely run afterwards.
        setLockComment();
        initGiveTipsAdapter();
        initAdapter();
        setPaymethod();
    }

    public final void setLockComment() {
        // Outside the lost-item mode, values already stored on the trip are shown dimmed to 0.6
        // and disabled. Empty or null values leave the field editable at full opacity.
        if (!title.equals(app.getString(R.string.travel_help_find_lost_contact_cs))) {
            editAdvice.setText((history.getNewComplaintDriverComment() != null && history.getNewComplaintDriverComment().length() > 0) ? history.getNewComplaintDriverComment() : "");
            editAdvice.setAlpha((history.getNewComplaintDriverComment() != null && history.getNewComplaintDriverComment().length() > 0) ? 0.6f : 1.0f);
            editAdvice.setEnabled(history.getNewComplaintDriverComment() == null || history.getNewComplaintDriverComment().length() <= 0);
            recyclerType.setAlpha((history.getNewComplaintDriverTypeId() != null && history.getNewComplaintDriverTypeId().length() > 0) ? 0.6f : 1.0f);
            recyclerType.setEnabled(history.getNewComplaintDriverTypeId() == null || history.getNewComplaintDriverTypeId().length() <= 0);
            recyclerRecall.setAlpha((history.getNewComplaintDriverRecallId() != null && history.getNewComplaintDriverRecallId().length() > 0) ? 0.6f : 1.0f);
            recyclerRecall.setEnabled(history.getNewComplaintDriverRecallId() == null || history.getNewComplaintDriverRecallId().length() <= 0);
        }
    }

    private void initGiveTipsAdapter() {
        // Fixed tip amounts. The adapter's flag is true when the trip was already tipped.
        ArrayList<Integer> tips = new ArrayList<>(Arrays.asList(20, 40, 60, 80));
        giveTipsAdapter = new GiveTipsAdapter(activity, tips, history != null && history.getTips() != 0);
        recyclerViewTip.setAdapter(giveTipsAdapter);
    }

    public void setPaymethod() {
        // The method list is requested only if it is missing. The list below is built only when
        // app.mMpayMethod and its items are present at this point.
        if (app.mMpayMethod == null) {
            UiHelper.getMPayMethod(activity);
        }
        mMPayMethods.clear();
        if (app.mMpayMethod != null && app.mMpayMethod.mMPayMethodItem != null) {
            for (MPayMethodItem pay : app.mMpayMethod.mMPayMethodItem) {
                // Methods of type 3 are left out of this list.
                if (pay.getmType() != 3)
                    mMPayMethods.add(pay);
            }
            // The saved index is used only if it is within the filtered list. Example: with 2
            // methods and a saved index of 3, index 0 is chosen.
            int paymethod_index = mMPayMethods.size() > businessSetting.getInt("MPayIndex", 0) ? businessSetting.getInt("MPayIndex", 0) : 0;
            selectedMpaymethod = mMPayMethods.get(paymethod_index);
            if (selectedMpaymethod.getmCode().equals("mpoint")){//如果目前選擇的是M-Point，不預選任何卡片
                selectedPayCardBean = null;
            }
            viewPaymethod.setPaymethod(selectedMpaymethod, app);
            setSelectedPayTabPosition();
        }
    }

    private void initAdapter() {
        // The type option ids are fixed. The preselected id comes from the trip's stored rating
        // type, otherwise from an earlier adapter if one exists, and only when hosted by
        // TravelHelpActivity.
        selectTypeList = new ArrayList<>();
        selectTypeList.add(new SelectItem("44", app.getString(R.string.rating_type_question_fare)));
        selectTypeList.add(new SelectItem("48", app.getString(R.string.rating_type_question_driver)));
        selectTypeList.add(new SelectItem("69", app.getString(R.string.rating_type_question_advice)));
        String typeId = "";
        if (activity instanceof TravelHelpActivity) {
            if (history != null && history.getRatingTypeId() != null && history.getRatingTypeId().length() > 0) {
                typeId = history.getRatingTypeId();
            } else if (typeAdapter != null) {
                typeId = typeAdapter.getSelectId();
            }
        }
        // The last argument locks the choice when the trip already has a rating type.
        typeAdapter = new ListSelectCheckboxAdapter(activity, "type", selectTypeList, typeId, (history != null && history.getRatingTypeId() != null && history.getRatingTypeId().length() > 0));
        recyclerType.setAdapter(typeAdapter);

        responseMethodList = new ArrayList<>();
        responseMethodList.add(new SelectItem("0", app.getString(R.string.rating_response_method_none)));
        responseMethodList.add(new SelectItem("1", app.getString(R.string.rating_response_method_phone)));
        // The extra flag on the email option follows whether the member's mail is confirmed.
        responseMethodList.add(new SelectItem("2", app.getString(R.string.rating_response_method_email), app.getMemberProfile().isMailConfirm()));
        String recallId = "";
        // In the lost-item mode under TravelHelpActivity, or for trips in state 7 or 100, a stored
        // lost-item recall id is reused and the recall section is hidden. Otherwise, outside
        // lost-item mode, the stored rating recall id or the earlier choice is used.
        if (((activity instanceof TravelHelpActivity && title.equals(app.getString(R.string.travel_help_find_lost_contact_cs))) || history.getState() == 7 || history.getState() == 100)
                && history.getNewComplaintLostRecallId() != null && history.getNewComplaintLostRecallId().length() > 0) {
            recallId = history.getNewComplaintLostRecallId();
            layoutRecall.setVisibility(View.GONE);
        } else if (activity instanceof TravelHelpActivity && !title.equals(app.getString(R.string.travel_help_find_lost_contact_cs))) {
            if (history.getRatingRecallId() != null && history.getRatingRecallId().length() > 0) {
                recallId = history.getRatingRecallId();
            } else if (recallAdapter != null) {
                recallId = recallAdapter.getSelectId();
            }
        }
        // The recall choice is locked only outside the lost-item mode, and only when the trip has
        // a stored rating recall id.
        recallAdapter = new ListSelectCheckboxAdapter(activity, "recall", responseMethodList, recallId, (!title.equals(app.getString(R.string.travel_help_find_lost_contact_cs))) && (history.getRatingRecallId() != null && history.getRatingRecallId().length() > 0));
        recyclerRecall.setAdapter(recallAdapter);
    }

    private void showTipsAlert() {
        JDialog.showDialog(activity,
                app.getString(R.string.note),
                app.getString(R.string.rating_give_tips_dialog_confirm_msg).replace("@price", String.valueOf(tips)),
                app.getString(R.string.cancel),
                app.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                },
                true,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                        getAkey();
                    }
                },
                -1);
    }

    /**
     * Fills the shared app.mTmpMpayBean with the trip's ids, the amount and the chosen method and
     * card. It then runs PromptDriverFCC07, whose result arrives in FCC07_OK.
     */
    private void getAkey(){
        if (app.mTmpMpayBean == null) app.mTmpMpayBean = new TmpMpayBean();
        app.mTmpMpayBean.setSid(history.getMvpn());
        app.mTmpMpayBean.setEncode("3");
        app.mTmpMpayBean.setQrId(history.getWorkId());
        app.mTmpMpayBean.setAmt(String.valueOf(tips));
        app.mTmpMpayBean.setMid(history.getMid());
        app.mTmpMpayBean.setMpayMethod(selectedMpaymethod);
        app.mTmpMpayBean.setCardBean(selectedPayCardBean);
        // The second part of the test alone decides it, so the request is sent whenever a pay
        // method is set.
        if ((app.mTmpMpayBean.getMpayMethod() != null && app.mTmpMpayBean.getCardBean() != null && app.mTmpMpayBean.getCardBean().getCardType() != null)
                || (app.mTmpMpayBean.getMpayMethod() != null)) {
            // Card code: a type 1 method with an ANDROIDPAY card gives "androidpay"; a type 1
            // method with a ThirdPay card gives the card number; the "mpoint" method gives
            // "point"; everything else gives "credit".
            String cardCode = app.mTmpMpayBean.getMpayMethod().getmType() == 1 && app.mTmpMpayBean.getCardBean() != null && "ANDROIDPAY".equals(app.mTmpMpayBean.getCardBean().getCardType()) ? "androidpay" :
                    app.mTmpMpayBean.getMpayMethod().getmType() == 1 && app.mTmpMpayBean.getCardBean() != null && "ThirdPay".equals(app.mTmpMpayBean.getCardBean().getCardType()) ? app.mTmpMpayBean.getCardBean().getCardNum() :
                            selectedMpaymethod.getmCode().equals("mpoint") ? "point" : "credit";
            // A new-version signing bean for "signing" or "reimburse" that has no task chosen gets
            // its first task, so the task id field below is not left empty.
            if ((app.mTmpMpayBean.getMpayMethod().getmCode().equals("signing") || app.mTmpMpayBean.getMpayMethod().getmCode().equals("reimburse")) && app.mTmpMpayBean.getSigningBean() != null && app.mTmpMpayBean.getSigningBean().isNewVersion()) {
                if (app.mTmpMpayBean.getSigningBean().getSigningTask() == null && app.mTmpMpayBean.getSigningBean().getTask() != null && app.mTmpMpayBean.getSigningBean().getTask().size() > 0)
                    app.mTmpMpayBean.getSigningBean().setSigningTask(app.mTmpMpayBean.getSigningBean().getTask(0));
            }

            PromptDriverFCC07 fcc07 = new PromptDriverFCC07(app, FCC07_OK);
            // The loading dialog shown here is dismissed in FCC07_OK, on both success and failure.
            JDialog.showLoading(activity, app.getString(R.string.mpay_confirm_transact));
            // The arguments are positional: the work id goes in two places, and the tip marker is
            // "no" whenever tips is above 0.
            fcc07.executeOnExecutor(Executors.newSingleThreadExecutor(),
                    fcc07.new Request(app.mTmpMpayBean.getQrId(),
                            app.mTmpMpayBean.getEncode(),
                            String.valueOf(app.mTmpMpayBean.getMpayMethod().getmNoDiscount()),
                            cardCode,
                            app.mTmpMpayBean.getNegoBean() != null ? app.mTmpMpayBean.getNegoBean().getDrv_memo() : "",
                            app.mTmpMpayBean.getNegoBean() != null ? app.mTmpMpayBean.getNegoBean().getPrice() : "",
                            app.mTmpMpayBean.isUseBonus() ? "1" : "0",
                            app.mTmpMpayBean.getNegoBean() != null ? "Y" : "N",
                            app.mTmpMpayBean.getaKey(),
                            tips > 0 ? "no" : "",
                            app.mTmpMpayBean.getSigningBean() != null ? app.mTmpMpayBean.getSigningBean().getSigningNo() : "",
                            "",
                            null,
                            "",
                            "小費",
                            history.getWorkId(),
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            app.mTmpMpayBean.getMpayMethod().getmType() == 3 && app.mTmpMpayBean.getSigningBean() != null && app.mTmpMpayBean.getSigningBean().getSigningTask() != null ? String.valueOf(app.mTmpMpayBean.getSigningBean().getSigningTask().getTaskId()) : "",
                            app.mTmpMpayBean.getMpayMethod().getmType() == 3 && app.mTmpMpayBean.getSigningBean() != null ? app.mTmpMpayBean.getSigningBean().getCompanyId() : "",
                            "discount".equals(app.mTmpMpayBean.getMpayMethod().getmCode()) && app.getSelectedTicketId().length() > 0 ? app.getSelectedTicketId() : "",
                            history.getWorkId()
                    ));
        }
    }

    /*
        FCC07核對認證
         */
    public OnTaskCompleted<String[]> FCC07_OK = new OnTaskCompleted<String[]>() {
        @Override
        public void onTaskCompleted(String[] index) {
            // A non-null result carries the key in its first element, which is stored and used by
            // giveTip. A null result shows a no-response dialog, and its button closes the
            // fragment.
            JDialog.cancelLoading();
            if (index != null) {
                app.mTmpMpayBean.setaKey(index[0]);
                giveTip();
            } else {
                JDialog.showDialog(activity, null, app.getString(R.string.no_resp), -1, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        finish();
                        dialog.dismiss();
                    }
                });
            }
        }
    };

    public final void giveTip() {
        // Payment starts only when both the key and the mid are non-empty. Otherwise the method
        // does nothing and shows nothing.
        if (app.mTmpMpayBean != null && app.mTmpMpayBean.getaKey().length() > 0 && app.mTmpMpayBean.getMid().length() > 0) {
            Intent intent = new Intent(activity, com.obtetec.gettaxi.pay.PayMpayConfirmV2.class);
            Bundle bundle = new Bundle();
            bundle.putString("amt", app.mTmpMpayBean.getAmt());
            bundle.putSerializable("mpaymethod", app.mTmpMpayBean.getMpayMethod());
            bundle.putSerializable("card", app.mTmpMpayBean.getCardBean());
            bundle.putString("qrid", app.mTmpMpayBean.getQrId());
            bundle.putString("akey", app.mTmpMpayBean.getaKey());
            bundle.putString("sid", app.mTmpMpayBean.getSid());
            bundle.putString("encode", app.mTmpMpayBean.getEncode());
            bundle.putBoolean("isTips", true);
            intent.putExtras(bundle);
            // Request 2 brings the result back to onActivityResult, which then submits or closes.
            startActivityForResult(intent, 2);
        }
    }

    private void setSelectedPayTabPosition() {
        // Any method code not listed here goes to the personal tab.
        switch (selectedMpaymethod.getmCode()) {
            case "reimburse":
                selectedPayTabPosition = PaySelectActivity.PAY_SELECT_REIMBURSE;
                break;
            case "signing":
                selectedPayTabPosition = PaySelectActivity.PAY_SELECT_COMPANY;
                break;
            case "discount":
                selectedPayTabPosition = PaySelectActivity.PAY_SELECT_DISCOUNT;
                break;
            default:
                selectedPayTabPosition = PaySelectActivity.PAY_SELECT_PERSON;
                break;
        }
    }

    public void doComment() {
        // A complaint is rated 1. The lost-item mode, commend and other advice are all rated 5.
        int rating;
        if (title.equals(app.getString(R.string.travel_help_find_lost_contact_cs))) {
            rating = 5;
        } else if (title.equals(app.getString(R.string.travel_help_rating_complain))) {
            rating = 1;
        } else {
            rating = 5;
        }

        // If the recall section is visible and nothing is chosen, only a hint dialog is shown and
        // nothing is submitted.
        if (recyclerRecall.isShown() && recallAdapter.getSelectId().equals("")){
            JDialog.showDialog(activity, app.getString(R.string.note), app.getString(R.string.travel_help_recall_hint), -1, app.getString(R.string.understand),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        } else    if (title.equals(app.getString(R.string.travel_help_find_lost_contact_cs))
                || title.equals(app.getString(R.string.travel_help_other_advice)) ) {
            // Lost-item contact and other advice go through NewComplaint with the member name, the
            // text, the work id, the type code and the recall id.
            StringBuilder name = new StringBuilder(app.getMemberProfile().getName().length() > 0 ? app.getMemberProfile().getName() : "");
            JDialog.showLoading(activity, app.getString(R.string.waiting));
            NewComplaint newComplaint = new NewComplaint(app, new OnTaskCompleted<Boolean>() {
                @Override
                public void onTaskCompleted(Boolean obj) {
                    JDialog.cancelLoading();
                    if (obj) {
                        HistoryDb historyDb = new HistoryDb(activity);
                        historyDb.open();
                        // On success, the lost-item mode and trips in state 7 or 100 store the
                        // text and recall id as the lost-item comment. Other advice only raises
                        // the stored complaint count by one.
                        if (title.equals(app.getString(R.string.travel_help_find_lost_contact_cs)) || history.getState() == 7|| history.getState() == 100){
                            historyDb.updateNewComplaintLostComment(history.getWorkId(), editAdvice.getText().toString(),recallAdapter.getSelectId());
                        }else if (title.equals(app.getString(R.string.travel_help_other_advice))) {
                            historyDb.updateNewComplaintCount(history.getWorkId(), history.getNewComplaintCount() + 1);
                        }
                        historyDb.close();

                        // Both success paths end in showCommentAlert, whose OK button closes the
                        // fragment. A failure leaves the form open so it can be sent again.
                        showCommentAlert();
                    } else {
                        JDialog.showDialog(activity,
                                app.getString(R.string.note),
                                app.getString(R.string.no_resp),
                                -1,
                                app.getString(R.string.understand),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        dialog.dismiss();
                                    }
                                }
                        );
                    }
                }
            });
            newComplaint.executeOnExecutor(Executors.newSingleThreadExecutor(),
                    newComplaint.new Request(name.toString(),
                            editAdvice.getText().toString(),
                            history.getWorkId(),
                            type, recallAdapter.getSelectId()
                    )
            );
        } else {
            // Complaint and commend go through DoComment2. It sends the rating twice, plus the
            // text, the member mail, and the type and recall ids. On success the rating and
            // choices are stored on the local trip record.
            JDialog.showLoading(activity, app.getString(R.string.waiting));
            new DoComment2(app, new OnTaskCompleted<Boolean>() {
                @Override
                public void onTaskCompleted(Boolean rs) {
                    JDialog.cancelLoading();
                    if (rs) {
                        HistoryDb historyDb = new HistoryDb(activity);
                        historyDb.open();
                        historyDb.updateRating(history.getWorkId(), rating, editAdvice.getText().toString(), app.getMemberProfile().isMailConfirm(), typeAdapter.getSelectId(), recallAdapter.getSelectId());
                        historyDb.close();

                        showCommentAlert();
                    } else {
                        JDialog.showDialog(activity,
                                app.getString(R.string.note),
                                app.getString(R.string.no_resp),
                                -1,
                                app.getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        dialog.dismiss();
                                    }
                                }
                        );
                    }
                }
            }).executeOnExecutor(Executors.newSingleThreadExecutor(),
                    new String[]{
                            history.getWorkId(),
                            String.valueOf(rating),
                            String.valueOf(rating),
                            editAdvice.getText().toString(),
                            app.getMemberProfile().getMail(),
                            typeAdapter.getSelectId(),
                            recallAdapter.getSelectId()
                    }
            );
        }
    }

    /**
     * The confirmation has a single OK button, which closes the fragment.
     */
    private void showCommentAlert() {
        ArrayList<CustomButton> customButtonList = new ArrayList<>();
        customButtonList.add(new CustomButton(app.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                finish();
                dialog.dismiss();
            }
        }));
        Object[] customButtonArr = customButtonList.toArray();
        JDialog.showUpdateDialog(
                activity,
                app.getString(R.string.note),
                app.getString(R.string.travel_help_send_msg),
                customButtonArr);
    }

    /**
     * Passing true always locks the button. Passing false unlocks it only when there is text;
     * otherwise the state is left as it was.
     */
    public void setLockComplete(boolean enable) {
        if (enable) {
            btnComplete.setEnabled(false);
            btnComplete.setAlpha(0.6f);
        } else if (editAdvice.getText().length() > 0){
            btnComplete.setEnabled(true);
            btnComplete.setAlpha(1.0f);
        }
    }

    /**
     * The registered callback runs only when Cancel is pressed.
     */
    public void setCallBackData(CallBackData callBackData) {
        this.callBackData = callBackData;
    }

    public interface CallBackData{
        void callBackData();
    }
}
