/*
 * Lets a logged-in user pick a business and one of its conditions, then request one, two or three
 * cars. On creation it binds views and listeners, then builds the business and condition lists
 * from the dispatch settings, filtered by pickup location, busy flags, an inhibit-area check and
 * recent scheme data. setBusiness feeds setBusinessTab and setCondition, which restore the last
 * choice saved in the BusSetting preferences. Tabs and the flat condition list stay in step
 * through the isTabChange flag and each tab's tag. A car request runs preDispatch, a chain of
 * checks that ends in doDispatch or a dialog, and a countdown timer closes the screen after a
 * period without touches.
 */
package com.obtetec.gettaxi;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.google.android.material.tabs.TabLayout;
import com.obtetec.gettaxi.adapter.ConditionAdapterForCallCar;
import com.obtetec.gettaxi.asynctask.ChkLatLngBusy;
import com.obtetec.gettaxi.asynctask.DoDispatch;
import com.obtetec.gettaxi.asynctask.GetDiscountRegion;
import com.obtetec.gettaxi.asynctask.GetEmail;
import com.obtetec.gettaxi.callcar.PlaceActivity;
import com.obtetec.gettaxi.data.Business;
import com.obtetec.gettaxi.data.BusySwitch;
import com.obtetec.gettaxi.data.Condition;
import com.obtetec.gettaxi.data.Page;
import com.obtetec.gettaxi.menu.MenuMember;
import com.obtetec.gettaxi.pay.PayDB;
import com.obtetec.gettaxi.pay.PayNewCreditCard;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.gettaxi.ws.StopMission;
import com.obtetec.util.ClickableRecyclerView;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.JDialog;
import com.obtetec.util.Triple;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * Fields such as app and dispatchInfo, and methods such as changePage, changeView and toPaySelect,
 * are not declared here and come from DispatchActivity.
 */
public class CallCarActivityForCallCar extends DispatchActivity {

    public MtaxiButton btnClose;
    public MtaxiButton btnHelp;
    public MtaxiButton btnMenu;
    /**
     * btnPay, btnOther and btnHelp are found in the layout but init hides all three.
     */
    public MtaxiButton btnPay;
    public MtaxiButton btnOther;
    public MtaxiButton btnCallCar;
    public MtaxiButton btnCallCarMultiple;

    /**
     * Holds one tab per filtered business; each tab's tag is the flat list position of that
     * business's first condition.
     */
    public TabLayout tabBusiness;
    /**
     * Shows the conditions of every filtered business in one flat list, in business order.
     */
    public ClickableRecyclerView listCondition;

    /**
     * Created lazily on the first startCallcarTimer call and reused afterwards, so the timeout
     * read at that first call stays in effect.
     */
    public CountDownTimer timerReturn;
    public ConditionAdapterForCallCar adapter;
    /**
     * Set just before a list click selects a tab in code, so onTabSelected skips jumping the list
     * to that business's first condition.
     */
    public boolean isTabChange = false;
    /**
     * Result of GetDiscountRegion; when true, setBusiness drops every condition whose inhibit
     * check is set.
     */
    public boolean isInhibitArea = false;
    /**
     * Busy flags from the last successful ChkLatLngBusy call; conditions shown only when busy or
     * only when not busy are kept or dropped by membership here, and preDispatch reads it too.
     */
    public ArrayList<String> busyBusiness = new ArrayList<>();
    /**
     * Time in milliseconds of the last successful busy fetch; it starts at 0, so the first
     * doCheckBusy always queries.
     */
    public long lastTimeGetBusyBusiness;
    /**
     * Set once the user picks "later" on the soon-expiring card warning, so that warning appears
     * at most once for this activity instance.
     */
    public boolean checkCardSoonExpired;
    /**
     * Time the edit-destination dialog was last shown, compared with the last_no_car time so the
     * dialog appears once per no-car event.
     */
    public long lastTimeShowEditDestAlert;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a successful login the method returns before the layout is set, so views,
        // listeners and adapter stay null.
        if (!app.isLoginSuccess()) {
            return;
        }
        // The order matters: listeners need the views from findView, and init fills the adapter
        // and tabs that setListener refers to.
        setContentView(R.layout.activity_call_car_for_callcar);
        findView();
        setListener();
        init();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                // A result code of 2 for request 0 reopens the busy switch dialog for the selected
                // condition and asks for fresh busy flags; doCheckBusy only queries if two minutes
                // have passed.
                if (resultCode == 2) {
                    showBusySwitchDialog();
                    doCheckBusy();
                }
                break;

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The timer runs only while the activity is visible; onStop cancels it so it cannot finish
        // the screen from the background.
        startCallcarTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopCallcarTimer();

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch cancels and restarts the countdown, so the timeout counts idle time from the
        // last touch; with a timeout of 60 the screen closes 60 seconds after the last touch.
        stopCallcarTimer();
        startCallcarTimer();
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Each cast assumes the layout declares that view type under that id.
     */
    private void findView() {
        btnClose = (MtaxiButton)findViewById(R.id.btn_close);
        btnHelp = (MtaxiButton)findViewById(R.id.btn_help);
        btnMenu = (MtaxiButton)findViewById(R.id.btn_personal);
        btnPay = (MtaxiButton)findViewById(R.id.btn_pay);
        btnOther = (MtaxiButton)findViewById(R.id.btn_other);
        btnCallCar = (MtaxiButton)findViewById(R.id.btn_call_car);
        btnCallCarMultiple = (MtaxiButton)findViewById(R.id.btn_call_car_multiple);
        tabBusiness = (TabLayout)findViewById(R.id.tab_business);
        listCondition = (ClickableRecyclerView)findViewById(R.id.list_condition);
    }

    private void setListener() {
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing simply finishes this activity; no selection is saved here beyond what
                // selectCondition already wrote.
                CallCarActivityForCallCar.this.finish();
            }
        });

        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePage(Page.PAGE_MENU, null, null);
            }
        });

        btnCallCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One more car must fit under the limit: with a maximum of 3 and 2 active works, 2
                // + 1 = 3 is not over, so preDispatch(1) runs; with 3 active works, 4 > 3 and a
                // message shows the maximum and the current count instead.
                if(app.getWorkList().size() + 1 > app.getDispatchSettings().getMaxCar()){
                    JDialog.showDialog(CallCarActivityForCallCar.this, null, String.format("最多能叫 %d 台車，您已經叫 %d 台車", app.getDispatchSettings().getMaxCar(), app.getWorkList().size()), -1, new Object[]{
                            app.getString(R.string.ok), (DialogInterface.OnClickListener) (dialog, which) -> {
                            }
                    });
                } else {
                    preDispatch(1);
                }
            }
        });

        btnCallCarMultiple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain Dialog offers two or three cars; each button checks the limit with its
                // own count and dismisses only when the request goes ahead, so a refused choice
                // leaves the dialog open.
                final Dialog dialog = new Dialog(CallCarActivityForCallCar.this);
                dialog.setContentView(R.layout.dialog_call_car_multiple_for_call_car);

                MtaxiButton btnClose = (MtaxiButton) dialog.findViewById(R.id.btn_close);
                MtaxiButton btnCallCar2 = (MtaxiButton) dialog.findViewById(R.id.btn_call_car_2);
                MtaxiButton btnCallCar3 = (MtaxiButton) dialog.findViewById(R.id.btn_call_car_3);

                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                btnCallCar2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With a maximum of 3 and 2 active works, 2 + 2 = 4 > 3, so two cars are
                        // refused while one would still be allowed from the main button.
                        if(app.getWorkList().size() + 2 > app.getDispatchSettings().getMaxCar()){
                            JDialog.showDialog(CallCarActivityForCallCar.this, null, String.format("最多能叫 %d 台車，您已經叫 %d 台車", app.getDispatchSettings().getMaxCar(), app.getWorkList().size()), -1, new Object[]{
                                    app.getString(R.string.ok), (DialogInterface.OnClickListener) (d, which) -> {
                                    }
                            });
                        } else {
                            preDispatch(2);
                            dialog.dismiss();
                        }
                    }
                });

                btnCallCar3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same limit check as above with three cars; any count of active works
                        // above maxCar minus 3 blocks it.
                        if(app.getWorkList().size() + 3 > app.getDispatchSettings().getMaxCar()){
                            JDialog.showDialog(CallCarActivityForCallCar.this, null, String.format("最多能叫 %d 台車，您已經叫 %d 台車", app.getDispatchSettings().getMaxCar(), app.getWorkList().size()), -1, new Object[]{
                                    app.getString(R.string.ok), (DialogInterface.OnClickListener) (d, which) -> {
                                    }
                            });
                        } else {
                            preDispatch(3);
                            dialog.dismiss();
                        }
                    }
                });

                dialog.show();
            }
        });

        tabBusiness.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A tab selected by a list click must not move the list, so the flag is consumed
                // and the handler returns.
                if (isTabChange) {
                    isTabChange = false;
                    return;
                }
                // The tag is the flat position of the business's first condition, so a tab tap
                // selects that condition and scrolls it into view.
                int tabIndex = (Integer) tab.getTag();
                selectCondition(tabIndex, true);

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Selecting a tab that is already selected fires onTabReselected instead of
                // onTabSelected, so the flag is cleared here too; left set, it would swallow the
                // next real tab tap.
                if (isTabChange)
                    isTabChange = false;
            }
        });
        listCondition.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onClick(View view, int index, int itemId) {
                // The flag goes up before selecting the tab of the tapped item's business, then
                // the tapped condition is selected without scrolling because it is already on
                // screen.
                isTabChange = true;
                tabBusiness.getTabAt(adapter.getItem(index).getSecond()).select();

                selectCondition(index, false);
            }
        });
    }

    private void init() {
        btnPay.setVisibility(View.GONE);
        btnOther.setVisibility(View.GONE);
        btnHelp.setVisibility(View.GONE);

        // The adapter must exist before setBusiness, because setCondition fills it and selects an
        // item.
        adapter = new ConditionAdapterForCallCar(this);
        listCondition.setAdapter(adapter);
        setBusiness();
        // Checks on a background thread whether the pickup point lies in an inhibited region; only
        // a true result rebuilds the list, while false or null keeps the list from the first
        // setBusiness call.
        GetDiscountRegion checkInhibit = new GetDiscountRegion(app, new OnTaskCompleted<Boolean>() {
            @Override
            public void onTaskCompleted(Boolean value) {
                if (value != null) {
                    isInhibitArea = value;
                    if (isInhibitArea) {
                        setBusiness();
                    }
                }
            }
        });
        // Each task gets its own new single-thread executor, run with the pickup location.
        checkInhibit.executeOnExecutor(Executors.newSingleThreadExecutor(), dispatchInfo.getOrigin().getLocation());

        // When the caller reports a failed search, the busy switch dialog opens at once for the
        // restored condition.
        if (getIntent().getBooleanExtra("search_fail", false)) {
            showBusySwitchDialog();
        }
    }

    /**
     * Rebuilds dispatchInfo's business list from the dispatch settings, then rebuilds tabs and
     * conditions; it runs at start, after the inhibit check and after each busy fetch.
     */
    public final void setBusiness() {
        // get business and condition
        ArrayList<Business> businessFilter = new ArrayList<>(app.getDispatchSettings().getBusiness().size());
        for (Business business : app.getDispatchSettings().getBusiness()) {
            // A business limited to a GPS range is skipped entirely when the pickup point is
            // outside it.
            if (business.isGps() && !business.getRange().isInArea(dispatchInfo.getOrigin().getLocation()))
                // 此區域沒有商圈
                continue;

            // Conditions are filtered on the copy's condition list, and only copies are added to
            // the result.
            final Business copy = new Business(business);
            ArrayList<Condition> condition = copy.getCondition();
            for (Iterator<Condition> iterator = condition.iterator(); iterator.hasNext();) {
                // A condition is dropped for any of four reasons; for example with busy flags
                // ["A"], a "busy" condition flagged "B" and a "notbusy" condition flagged "A" are
                // both removed.
                Condition current = iterator.next();
                // 有設定商圈的條件，但此區域不在GPS範圍內
                // 有壅塞的商圈但此區域沒有
                // 沒壅塞的商圈但此區域有
                // 有禁止勾選GPS的DIS條件，但此區域在被禁止的範圍內
                if (   (current.isGps() && !current.getRange().isInArea(dispatchInfo.getOrigin().getLocation()))
                        || (current.getShow().equals("busy") && !busyBusiness.contains(current.getBusyFlag()))
                        || (current.getShow().equals("notbusy") && busyBusiness.contains(current.getBusyFlag()))
                        || (isInhibitArea && current.isInhibitCheck())) {
                    // Removing through the iterator keeps the loop valid while the list shrinks.
                    iterator.remove();
                }
            }
            // A business left with no conditions gets no tab.
            if (condition.size() > 0)
                businessFilter.add(copy);
        }

        // find if there's a scheme between
        if (app.getSchemeData() != null
            && System.currentTimeMillis() - app.getSchemeData().getLong("time", 0) <= DateUtils.MINUTE_IN_MILLIS * 10) {
            // Scheme data counts only if its "time" is within ten minutes (600,000 ms); a missing
            // time reads as 0 and is always too old.
            BaseBundle data = app.getSchemeData();
            String businessOnly = data.getString("business_only", "");
            String conditionOnly = data.getString("condition_only", "");
            // A business_only value narrows the list to the business with that fleet id; if no
            // business matches, the filtered list stays as it was.
            if (businessOnly.length() > 0) {
                for (Business business : businessFilter) {
                    if (business.getBfleetId().equals(businessOnly)) {
                        boolean selectCondition = false;
                        if (conditionOnly.length() > 0) {
                            for (Condition condition : business.getCondition()) {
                                // A matching condition_only code leaves one business copy holding
                                // just that condition, so the user can pick nothing else.
                                if (condition.getCode().equals(conditionOnly)) {
                                    selectCondition = true;
                                    businessFilter = new ArrayList<>(1);
                                    Business businessCopy = Business.copyWithoutCondition(business);
                                    businessCopy.getCondition().add(condition);
                                    businessFilter.add(businessCopy);
                                    break;
                                }
                            }
                        }
                        // When condition_only is empty or matches nothing, the list keeps only
                        // that business with all its remaining conditions.
                        if (!selectCondition) {
                            businessFilter = new ArrayList<>(1);
                            businessFilter.add(business);
                        }
                        break;
                    }
                }
            }
        }

        // 就算空的也要加上去站位
        if (businessFilter.size() == 0)
            businessFilter.add(new Business());

        // dispatchInfo must hold the new list first, because the tab and condition builders read
        // it from there.
        dispatchInfo.setBusiness(businessFilter);
        setBusinessTab();
        setCondition();
    }

    /**
     * Rebuilds the tabs without selecting any; setCondition chooses which one to select.
     */
    public final void setBusinessTab() {
        tabBusiness.removeAllTabs();

        int conditionPosition = 0;
        for (int bIndex = 0; bIndex < dispatchInfo.getBusiness().size(); bIndex++) {
            Business business = dispatchInfo.getBusiness(bIndex);
            // With business A holding 3 conditions and B holding 2, the tags are 0 and 3, matching
            // list positions 0 to 2 for A and 3 to 4 for B.
            tabBusiness.addTab(tabBusiness.newTab().setText(business.getTitle()).setTag(conditionPosition), false);
            conditionPosition += business.getCondition().size();
        }
    }

    /**
     * Restores the last choice: last_business holds a fleet id, and the value stored under that
     * fleet id is the last condition code for that business.
     */
    public final void setCondition() {
        SharedPreferences settings = getSharedPreferences("BusSetting", MODE_PRIVATE);
        String lastBusinessId = settings.getString("last_business", "");
        int bIndex = dispatchInfo.findBusinessIndex(lastBusinessId);
        int cIndex = 0;
        // If the saved business is no longer in the list, the first business and its first
        // condition are used.
        if (bIndex >= 0) {
            String lastConditionId = settings.getString(lastBusinessId, "");
            cIndex = dispatchInfo.findConditionIndex(dispatchInfo.getBusiness(bIndex), lastConditionId);
        } else {
            bIndex = 0;
        }

        int totalCondition = 0;
        for (Business business : dispatchInfo.getBusiness())
            totalCondition += business.getCondition().size();
        // Each entry carries the condition with its business index and its index within that
        // business, which selectCondition copies into dispatchInfo.
        ArrayList<Triple<Condition, Integer, Integer>> conditionList = new ArrayList<>(totalCondition);
        int selectedItem = 0;
        for (int bId = 0; bId < dispatchInfo.getBusiness().size(); bId++) {
            Business business = dispatchInfo.getBusiness(bId);
            for (int cId = 0; cId < business.getCondition().size(); cId++) {
                // Continuing the example, a saved second condition of B gives bIndex 1 and cIndex
                // 1, so selectedItem is 3 + 1 = 4; if cIndex matches no position, selectedItem
                // stays 0.
                if (bId == bIndex && cId == cIndex)
                    selectedItem = conditionList.size();
                Condition condition = business.getCondition(cId);
                conditionList.add(new Triple<Condition, Integer, Integer>(condition, bId, cId));
            }
        }

        adapter.setList(conditionList);
        // Selecting the tab can fire onTabSelected, which selects the business's first condition;
        // the next call runs after it, so the restored condition is the one that stays selected.
        tabBusiness.getTabAt(bIndex).select();
        selectCondition(selectedItem, true);
    }

    /**
     * Highlights the item, copies its business and condition indexes into dispatchInfo, saves them
     * as the last choice, optionally scrolls, then refreshes busy flags.
     */
    public final void selectCondition(Integer cIndex, boolean scroll) {
        adapter.setSelected(cIndex);
        dispatchInfo.setBusinessIndex(adapter.getItem(cIndex).getSecond());
        dispatchInfo.setConditionIndex(adapter.getItem(cIndex).getThird());

        SharedPreferences settings = getSharedPreferences("BusSetting", MODE_PRIVATE);
        // The same keys are read back by setCondition, so the choice survives the next visit to
        // this screen.
        settings.edit().putString("last_business", dispatchInfo.getSelectedBusiness().getBfleetId())
                .putString(dispatchInfo.getSelectedBusiness().getBfleetId(), dispatchInfo.getSelectedCondition().getCode())
                .apply();

        if (scroll) {
            listCondition.scrollToPosition(cIndex);
        }
        // A completed busy fetch calls setBusiness, which leads back here; the two-minute throttle
        // stops that from looping.
        doCheckBusy();
    }

    public final void doCheckBusy() {
        // Queries only when more than two minutes (120,000 ms) have passed since the last
        // successful fetch; a null result leaves the time unchanged, so the next call tries again.
        if (System.currentTimeMillis() - lastTimeGetBusyBusiness > DateUtils.MINUTE_IN_MILLIS * 2) {
            ChkLatLngBusy task = new ChkLatLngBusy(app, new OnTaskCompleted<ArrayList<String>>() {
                @Override
                public void onTaskCompleted(ArrayList<String> result) {
                    if (result != null) {
                        // New flags can add or remove busy-dependent conditions, so the whole list
                        // is rebuilt with them.
                        busyBusiness = result;
                        lastTimeGetBusyBusiness = System.currentTimeMillis();
                        setBusiness();
                    }
                }
            });
            task.executeOnExecutor(Executors.newSingleThreadExecutor(), dispatchInfo.getOrigin().getLocation());
        }
    }

    /**  叫車回首頁計時器 **/
    public final void startCallcarTimer(){
        if(timerReturn == null) {
            // The timeout setting is in seconds and becomes milliseconds here; ticks every second
            // do nothing, and only the finish matters.
            timerReturn = new CountDownTimer(app.getDispatchSettings().getCallCarInfo().getTimeout() * 1000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // The full countdown passing without a touch or a dispatch closes this screen.
                    finish();
                }
            };
        }
        // start() runs the countdown from its full length again, which is what lets
        // dispatchTouchEvent reset it.
        timerReturn.start();
    }
    /**
     * Safe to call before any timer exists; cancel only stops the countdown, and the same timer is
     * kept for the next start.
     */
    public final void stopCallcarTimer(){
        if(timerReturn != null) {
            timerReturn.cancel();
        }
    }

    // Checks login, condition, payment and stop rules before dispatching the given number of cars
    public final void preDispatch(int count){
        // The checks run in order and the first that matches shows a dialog or opens another
        // screen and stops; only a request that passes every check reaches doDispatch. A condition
        // marked noRegister, or a guest member, is sent to the login screen.
        if ("noRegister".equals(dispatchInfo.getSelectedCondition().getCallCarButton())
                || app.getMemberProfile().isGuest()) {
            UiHelper.loginLaterAct(CallCarActivityForCallCar.this, false);
        } else if ("noShow".equals(dispatchInfo.getSelectedCondition().getCallCarButton())) {
            JDialog.showDialog(CallCarActivityForCallCar.this, null, dispatchInfo.getSelectedCondition().getNoCarMsg(), -1
                    , app.getString(R.string.iknow), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        } else if (app.getMemberProfile().isGuest()) {
            UiHelper.loginLaterAct(CallCarActivityForCallCar.this, false);
        } else if (dispatchInfo.getSelectedCondition().isMailCheck() && !app.getMemberProfile().isMailConfirm()) {
            JDialog.showLoading(CallCarActivityForCallCar.this);
            GetEmail task = new GetEmail(app, new OnTaskCompleted<Boolean>() {
                @Override
                public void onTaskCompleted(Boolean result) {
                    if (result != null && result) {
                        preDispatch(count);
                    } else {
                        JDialog.showDialog(CallCarActivityForCallCar.this, null
                                , app.getString(R.string.call_car_email_check_msg)
                                , -1, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(CallCarActivityForCallCar.this, MenuMember.class);
                                        startActivity(intent);
                                    }
                                });
                    }
                    // The loading indicator is removed on both outcomes, after the retry or the
                    // dialog has been started.
                    JDialog.cancelLoading();
                }
            });
            task.executeOnExecutor(Executors.newSingleThreadExecutor());
        } else if (dispatchInfo.getSelectedCondition().isPreFare() && dispatchInfo.getPoint().size() < 2) {
            JDialog.showDialog(CallCarActivityForCallCar.this, null, app.getString(R.string.call_car_no_destination)
                    , -1, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }else if (dispatchInfo.getSelectedCondition().isPreFare() && dispatchInfo.getPreFare() == null) {
            JDialog.showDialog(CallCarActivityForCallCar.this, null, app.getString(R.string.call_car_no_destination)
                    , -1, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        } else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 1
                && dispatchInfo.getCreditCard() == null) {
            JDialog.showMessage(CallCarActivityForCallCar.this, app.getString(R.string.note)
                    , app.getString(R.string.call_car_credit_card_not_selected));
        } else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 1
                && dispatchInfo.getCreditCard() != null && dispatchInfo.getCreditCard().isExpired() > 0) {
            JDialog.showDialog(CallCarActivityForCallCar.this, app.getString(R.string.note)
                                , app.getString(R.string.call_car_card_expired)
                                , -1, app.getString(R.string.call_car_card_date_change)
                                , new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        PayDB dba = new PayDB(CallCarActivityForCallCar.this);
                                        dba.open();
                                        dba.deleteCreditCardWhere(dispatchInfo.getCreditCard().getId());
                                        dba.close();
                                        dispatchInfo.setCreditCard(null);
                                        Intent intent = new Intent(CallCarActivityForCallCar.this, PayNewCreditCard.class);
                                        startActivity(intent);
                                    }
                                });
        } else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 1
                && dispatchInfo.getCreditCard() != null && dispatchInfo.getCreditCard().isExpired() == 0
                && !checkCardSoonExpired) {
            JDialog.showDialog(CallCarActivityForCallCar.this, app.getString(R.string.note)
                    , app.getString(R.string.call_car_card_will_expired)
                    , -1, new Object[]{
                            app.getString(R.string.later), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    checkCardSoonExpired = true;
                                    preDispatch(count);
                                }
                            }
                            , app.getString(R.string.call_car_card_date_change)
                            , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    PayDB dba = new PayDB(CallCarActivityForCallCar.this);
                                    dba.open();
                                    dba.deleteCreditCardWhere(dispatchInfo.getCreditCard().getId());
                                    dba.close();
                                    dispatchInfo.setCreditCard(null);
                                    Intent intent = new Intent(CallCarActivityForCallCar.this, PayNewCreditCard.class);
                                    startActivity(intent);
                                }
                            }});
        } else if(dispatchInfo.getSelectedPayMethod().getPayUi() == 4
                && dispatchInfo.getSigning() == null) {
            JDialog.showMessage(CallCarActivityForCallCar.this, app.getString(R.string.note), app.getString(R.string.esigning_not_selected));
        } else if(dispatchInfo.getSelectedPayMethod().getPayUi() == 4
                && !dispatchInfo.getSigning().isRideTime()) {
            JDialog.showDialog(CallCarActivityForCallCar.this, app.getString(R.string.note),
                    dispatchInfo.getSigning().getRideTimeMsg(), -1, app.getString(R.string.ok));
        } else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 4
                && dispatchInfo.getSigning().getMode().equals("3") && dispatchInfo.getCreditCard() == null) {
            showCreditSigningNoCreditCardDialog();
        } else if (dispatchInfo.getPoint().size() < 2
                && System.currentTimeMillis() - DateUtils.MINUTE_IN_MILLIS * 3 < getSharedPreferences("PickTeam", MODE_PRIVATE).getLong("last_no_car", 0)
                && lastTimeShowEditDestAlert < getSharedPreferences("PickTeam", MODE_PRIVATE).getLong("last_no_car", 0)) {
            showEditDestDialog();
        } else if (busyBusiness.contains(dispatchInfo.getSelectedCondition().getBusyFlag())
                && dispatchInfo.getSelectedCondition().getStopCallCar() == 1
                && app.getDispatchSettings().getBusySwitch().get(dispatchInfo.getSelectedCondition().getBusyJump()) != null) {
            showBusySwitchDialog();
        } else if(dispatchInfo.getNoshowStopTime() > System.currentTimeMillis()){
            JDialog.showDialog(CallCarActivityForCallCar.this, null, String.format("%s %s",
                    app.getDispatchSettings().getNoshowStopMsg(),
                    new SimpleDateFormat("yyyy年M月d日HH時mm分", Locale.TAIWAN).format(new Date(dispatchInfo.getNoshowStopTime())))
                    , -1, app.getString(R.string.iknow));
        } else if(dispatchInfo.getCancelStopTime() > System.currentTimeMillis()){
            JDialog.showDialog(CallCarActivityForCallCar.this, null, String.format("%s %s",
                    app.getDispatchSettings().getCancelStopMsg(),
                    new SimpleDateFormat("yyyy年M月d日HH時mm分", Locale.TAIWAN).format(new Date(dispatchInfo.getCancelStopTime())))
                    , -1, app.getString(R.string.iknow));
        } else if(dispatchInfo.getLatecancelStopTime() > System.currentTimeMillis()){
            JDialog.showDialog(CallCarActivityForCallCar.this, null, String.format("%s %s",
                    app.getDispatchSettings().getLatecancelStopMsg(),
                    new SimpleDateFormat("yyyy年M月d日HH時mm分", Locale.TAIWAN).format(new Date(dispatchInfo.getLatecancelStopTime())))
                    , -1, app.getString(R.string.iknow));
        }   else if(dispatchInfo.getStopMissions() != null){
            // Stop missions are looked up by the condition's dynamic flag; a condition without one
            // dispatches at once.
            String businessFlag = dispatchInfo.getSelectedCondition().getDynamicFlag();
            StopMission stopMission = dispatchInfo.getStopMissions(businessFlag);
            if(stopMission == null){
                doDispatch(count);
            } else {
                try {
                    String time = stopMission.getStartTime();
                    String msg = stopMission.getMsg();
                    //當前時間與禁止停始
                    if(!UiHelper.compareToDate(stopMission.getStartTime())) {
                        String afterkey = stopMission.getAfterkey();
                        JDialog.showDialog(CallCarActivityForCallCar.this, app.getString(R.string.note),
                                time + msg, afterkey, null, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }, false, null, -1);
                    }
                    else {
                        String btn = stopMission.getBeforekey();
                        JDialog.showDialog(CallCarActivityForCallCar.this, app.getString(R.string.note),
                                time + msg, btn, null, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        doDispatch(count);
                                    }
                                }, false, null, -1);
                    }
                } catch (Exception e) {
                    // Any error while reading or showing the stop mission is logged, and the
                    // request goes ahead.
                    CrashUtil.logException(e);
                    doDispatch(count);
                }
            }
        } else {
            doDispatch(count);
        }
    }

    /**
     * Stops the idle timer so the screen cannot close mid-request, shows loading and runs
     * DoDispatch with the count. The result arrives in doDispatchHandler.
     */
    public final void doDispatch(int count) {
        stopCallcarTimer();
        JDialog.showLoading(CallCarActivityForCallCar.this);
        DoDispatch task = new DoDispatch(app, doDispatchHandler, count);
        task.executeOnExecutor(Executors.newSingleThreadExecutor(), dispatchInfo);
        // The dispatch info is saved as text right after the task starts, before any result is
        // known.
        getSharedPreferences("PickTeam", MODE_PRIVATE).edit()
                .putString("last_dispatch_info", dispatchInfo.toString()).apply();
    }

    /**
     * Shown when credit signing mode needs a card and none is chosen: one button dismisses, the
     * other opens pay selection with the current points, the condition's pay methods and the
     * current pay choice.
     */
    public final void showCreditSigningNoCreditCardDialog() {
        JDialog.showDialog(CallCarActivityForCallCar.this, app.getString(R.string.note),
                app.getString(R.string.esigning_creditpay_not_selected), -1, new Object[]{
                        app.getString(R.string.iknow), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, app.getString(R.string.esigning_creditpay_selected_title),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        toPaySelect(CallCarActivityForCallCar.this, dispatchInfo.getPoint()
                                , dispatchInfo.getSelectedCondition().getPayMethod(), dispatchInfo.getSelectedPayMethod()
                                , dispatchInfo.getSelectedPayTabPosition(), true, dispatchInfo.getSelectedCondition().isPreFare(), false, true, false, false, true);
                        dialog.dismiss();
                    }
                }
                });
    }

    public final void showEditDestDialog() {
        // The time is recorded before the dialog opens, so preDispatch's last_no_car comparison
        // will not show it again for the same event.
        lastTimeShowEditDestAlert = System.currentTimeMillis();
        JDialog.showDialog(CallCarActivityForCallCar.this, app.getString(R.string.note),
                app.getString(R.string.call_car_edit_destination_msg),
                app.getString(R.string.iknow), app.getString(R.string.to_edit),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The edit button appends a null point at the end as the destination slot,
                        // then opens PlaceActivity with the point list, target 1 and the driver
                        // text under request 7; onActivityResult here handles only request 0.
                        dispatchInfo.getPoint().add(dispatchInfo.getPoint().size(), null);
                        Intent intent = new Intent(CallCarActivityForCallCar.this, PlaceActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("point", dispatchInfo.getPoint());
                        bundle.putInt("target", 1);
                        bundle.putSerializable("disp_msg", dispatchInfo.getDriverText());
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 7);
                    }
                }, -1);
    }

    /**
     * Looks up the busy switch configured for the selected condition's busyJump; with none, the
     * condition's no-car message is shown instead.
     */
    public final void showBusySwitchDialog() {
        final BusySwitch busySwitch = app.getDispatchSettings().getBusySwitch()
                .get(dispatchInfo.getSelectedCondition().getBusyJump());
        if (busySwitch != null) {
            try {
                JDialog.showDialog(CallCarActivityForCallCar.this, app.getString(R.string.note),
                        busySwitch.getMessage(), app.getString(R.string.iknow),
                        app.getString(R.string.call_car_busy_switch_switch), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, true, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    String msg;
                                    // The target business and condition are looked up by id, and
                                    // each index is range-checked before use, so a missing target
                                    // falls through to a failure message.
                                    int businessIndex = dispatchInfo.findBusinessIndex(busySwitch.getSwitchBusiness());
                                    if (businessIndex >= 0 && businessIndex < dispatchInfo.getBusiness().size()) {
                                        Business business = dispatchInfo.getBusiness(businessIndex);
                                        int conditionIndex = dispatchInfo.findConditionIndex(business, busySwitch.getSwitchCondition());
                                        if (conditionIndex >= 0 && conditionIndex < dispatchInfo.getBusiness(businessIndex).getCondition().size()) {
                                            Condition condition = business.getCondition(conditionIndex);
                                            // The pay method comes from the switch config; failing
                                            // that, from the preference keyed by fleet id and
                                            // condition code joined with "_" (for example
                                            // "F1_C2"); failing that, index 0.
                                            int payMethodIndex = dispatchInfo.findPaymethodIndex(condition, busySwitch.getSwitchPaymethod());
                                            if (payMethodIndex < 0 || payMethodIndex >= condition.getPayMethod().size()) {
                                                SharedPreferences settings = getSharedPreferences("BusSetting", MODE_PRIVATE);
                                                String businessFleetId = business.getBfleetId();
                                                String conditionCode = condition.getCode();
                                                payMethodIndex = settings.getInt(String.format("%s_%s", businessFleetId, conditionCode), -1);
                                            }
                                            if (payMethodIndex < 0 || payMethodIndex >= condition.getPayMethod().size())
                                                // not selected before
                                                payMethodIndex = 0;
                                            // The new indexes are set and the condition code is
                                            // saved under the business's fleet id; selecting the
                                            // tab then runs the tab listener, which drives the
                                            // list from the tab's tag.
                                            dispatchInfo.setBusinessIndex(businessIndex);
                                            dispatchInfo.setConditionIndex(conditionIndex);
                                            dispatchInfo.setPayMethodIndex(payMethodIndex);
                                            writeSelection();
                                            tabBusiness.getTabAt(businessIndex).select();
                                            return;
                                        } else {
                                            // Test users see the switch target ids appended to the
                                            // failure text, while others see only the message.
                                            msg = app.getString(R.string.call_car_switch_condition_fail)
                                                    + (app.getMemberProfile().isTestUser() ? busySwitch.getSwitchBusiness() + " > " + busySwitch.getSwitchCondition() : "");
                                        }
                                    } else {
                                        msg = app.getString(R.string.call_car_switch_business_fail)
                                                + (app.getMemberProfile().isTestUser() ? busySwitch.getSwitchBusiness() : "");
                                    }
                                    JDialog.showDialog(CallCarActivityForCallCar.this, app.getString(R.string.note),
                                            msg, -1, app.getString(R.string.iknow), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                } catch (Exception e) {
                                    // Any error during the switch shows the busy switch's own
                                    // failure message.
                                    JDialog.showDialog(CallCarActivityForCallCar.this, app.getString(R.string.note),
                                            busySwitch.getFailMessage(), app.getString(R.string.iknow), null, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }, false, null, -1);
                                }
                            }
                        }, -1);
            } catch (Exception e) {
            }
        } else {
            JDialog.showDialog(CallCarActivityForCallCar.this, app.getString(R.string.note),
                    dispatchInfo.getSelectedCondition().getNoCarMsg(), -1, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }
    }

    /**
     * Writes only the condition code under the business fleet id; the last_business key is left as
     * it was.
     */
    public final void writeSelection() {
        Business business = dispatchInfo.getSelectedBusiness();
        Condition condition = dispatchInfo.getSelectedCondition();
        getSharedPreferences("BusSetting", MODE_PRIVATE).edit()
                .putString(business.getBfleetId(), condition.getCode())
                .apply();
    }

    public final OnTaskCompleted<DoDispatch.Result> doDispatchHandler = new OnTaskCompleted<DoDispatch.Result>() {
        @Override
        public void onTaskCompleted(DoDispatch.Result result) {
            // Success needs a non-empty work list, and only then does the view change.
            if (result != null && result.isSuccess() && result.getWorkList() != null && result.getWorkList().size() > 0) {
                changeView();
            } else if (result != null && !result.isSuccess() && result.getMsg().length() > 0) {
                JDialog.showDialog(CallCarActivityForCallCar.this, app.getString(R.string.note), result.getMsg(), -1
                        , app.getString(R.string.iknow), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                startCallcarTimer();
            } else {
                // Any other outcome, including a null result, shows the generic dispatch failure
                // and restarts the idle timer.
                JDialog.showDialog(CallCarActivityForCallCar.this, app.getString(R.string.note)
                        , app.getString(R.string.call_car_dispatch_api_fail)
                        , -1, app.getString(R.string.iknow), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                startCallcarTimer();
            }
            // Loading is cancelled after every outcome.
            JDialog.cancelLoading();
        }
    };

    /**
     * No action is taken here when a work search fails.
     */
    @Override
    public void onFocusWorkSearchFail() {

    }
}
