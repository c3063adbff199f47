/*
 * Decides which screen of the taxi flow to open each time it resumes, then opens it for a result.
 * On creation it loads the work list from the local database into the app object, but only if the
 * app holds none. onResume first handles a pending deep-link page from the app's scheme data, then
 * a pending TmpPageBean target. Otherwise it picks a focus work and routes by that work's state
 * through toCurrentView. The to* methods reuse this activity's own Intent with a different target
 * class, and onActivityResult reads their request codes to decide whether to drop the rated work
 * or close the task.
 */
package com.obtetec.gettaxi;

import android.content.Intent;
import android.os.Bundle;

import com.obtetec.gettaxi.bean.TmpPageBean;
import com.obtetec.gettaxi.CarComing;
import com.obtetec.gettaxi.callcar.MainActivity;
import com.obtetec.gettaxi.callcar.OnCar;
import com.obtetec.gettaxi.callcar.Rating;
import com.obtetec.gettaxi.chatting.item.ChatMsgButton;
import com.obtetec.gettaxi.data.Page;
import com.obtetec.gettaxi.data.Work;
import com.obtetec.gettaxi.database.WorkDb;
import com.obtetec.gettaxi.view.MtaxiActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Declares no fields: all the state it reads and writes lives on the inherited app object.
 */
public class Controller extends MtaxiActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list is loaded only when the app holds none, so recreating this activity keeps the
        // in-memory list instead of rereading the database. The map is wrapped with
        // Collections.synchronizedMap so that single calls on it are synchronized.
        if (this.app.getWorkList() == null) {
            WorkDb workDb = new WorkDb(this);
            // The database is opened just before getAll and closed right after, so the connection
            // is held only for that one read.
            workDb.open();
            this.app.setWorkList(Collections.synchronizedMap(workDb.getAll()));
            workDb.close();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle data;
        // Scheme data is checked first, so a deep-link page wins over both a pending TmpPageBean
        // and the state-based routing below.
        if (this.app.getSchemeData() != null) {
            data = this.app.getSchemeData();
            // The page key defaults to an empty string, which matches no case and falls through to
            // the later steps. The key is removed before the bundle is forwarded, so target pages
            // receive only the remaining extras.
            String page = data.getString("page", "");
            data.remove("page");
            // Every matched case returns, so exactly one navigation happens. Some cases add a
            // page, type, toPage or tabPosition key for the target; e.g. "bookingdelivery"
            // forwards the bundle to the booking page with type "Delivery".
            switch (page) {
                case "PayMpayMainPage":
                case "payconfirm":
                    changePage(Page.PAGE_MPAY, data, null);
                    return;
                case "open_signing":
                    data.putString("page", "open_signing");
                    changePage(Page.PAGE_MPAYVOUCHER, data, null);
                    return;
                case "mpayvoucher":
                    changePage(Page.PAGE_MPAYVOUCHER, data, null);
                    return;
                case "blacklist_drv":
                    // Pages opened with a null bundle, like this one, get none of the scheme-data
                    // extras.
                    changePage(Page.PAGE_BLACKLIST_DRV, null, null);
                    return;
                case "discount_bill_open":
                case "discount_record":
                    changePage(Page.PAGE_DISCOUNTRECORD, data, null);
                    return;
                case "mpayqr":
                    changePage(Page.PAGE_MPAY_QR, null, null);
                    return;
                case "remind":
                    toDispatch(data);
                    return;
                case "bookingairportpickup":
                    data.putString("type", "AirportPickUp");
                    changePage(Page.PAGE_BOOKING, data, null);
                    return;
                case "bookingairportseeoff":
                    data.putString("type", "AirportSeeOff");
                    changePage(Page.PAGE_BOOKING, data, null);
                    return;
                case "share_coupon":
                    changePage(Page.PAGE_SHARE, null, null);
                    return;
                case "bookingdelivery":
                    data.putString("type", "Delivery");
                    changePage(Page.PAGE_BOOKING, data, null);
                    return;
                case "mpoint_record":
                    changePage(Page.PAGE_MPOINTRECORD, data, null);
                    return;
                case "bookingstatelist":
                    data.putString("type", "bookingstatelist");
                    changePage(Page.PAGE_BOOKING, data, null);
                    return;
                case "prepay_signing":
                    changePage(Page.PAGE_PREPAY_SIGNING_CHARGE, null, null);
                    return;
                case "zendesk":
                    changePage(Page.PAGE_ZENDESK, data, null);
                    return;
                case "profile":
                case "setemail":
                    changePage(Page.PAGE_PROFILE, null, null);
                    return;
                case "webcallcar":
                    changePage(Page.PAGE_WEB_CAR_CAR, data, null);
                    return;
                case "paymethod":
                    toDispatch(data);
                    return;
                case "web":
                    // The title falls back to an empty string when the key is absent, while the
                    // url is passed as read.
                    MWebView.open(this, data.containsKey("title") ? data.getString("title") : "", data.getString("url"));
                    return;
                case "booking":
                    changePage(Page.PAGE_BOOKING, null, null);
                    return;
                case "favoriteaddress":
                    changePage(Page.PAGE_FAVORITE_ADDRESS, data, null);
                    return;
                case "dispatch":
                    // Dispatch is given a focus work, so an empty Work is set when none is
                    // focused.
                    if (this.app.getFocusWork() == null) {
                        this.app.setFocusWork(new Work());
                    }
                    toDispatch(data);
                    return;
                case "bookingtour":
                    data.putString("type", "Tour");
                    changePage(Page.PAGE_BOOKING, data, null);
                    return;
                case "dpurse_buy":
                    changePage(Page.PAGE_POINT_PARTNER_ADD, data, null);
                    return;
                case "discount_add":
                    changePage(Page.PAGE_DISCOUNTADD, data, null);
                    return;
                case "bookinggeneral":
                    data.putString("type", "General");
                    changePage(Page.PAGE_BOOKING, data, null);
                    return;
                case "traveltour":
                    data.putString("type", "TourList");
                    changePage(Page.PAGE_BOOKING, data, null);
                    return;
                case "opencoupon":
                    data.putInt("tabPosition", 0);
                    changePage(Page.PAGE_COUPON, data, null);
                    return;
                case "bookingestimate":
                    data.putString("type", "bookingestimate");
                    changePage(Page.PAGE_BOOKING, data, null);
                    return;
                case "csr_entry":
                    changePage(Page.PAGE_HELP, null, null);
                    return;
                case "setcredit":
                    data.putString("toPage", "toSetCredit");
                    changePage(Page.PAGE_CREDIT, data, null);
                    return;
                case "mgm_diplomat":
                    changePage(Page.PAGE_MGM_DIPLOMAT, data, null);
                    return;
                case "mpointpaycomfirm":
                    changePage(Page.PAGE_MPOINTADD, data, null);
                    return;
                case "discount_usable":
                    changePage(Page.PAGE_DISCOUNTUSABLEPOINT, data, null);
                    return;
                case "chkcoupon":
                    data.putInt("tabPosition", 1);
                    changePage(Page.PAGE_COUPON, data, null);
                    return;
                case "chatroom":
                    // Uses the same refocus test that runs before toCurrentView below, so the chat
                    // room opens on the newest work whenever the current focus is missing, stale,
                    // over the car limit, or in state 5 or 6 under the matching package name.
                    if (this.app.getFocusWork() == null || !this.app.getWorkList().containsKey(this.app.getFocusWork().getWorkId()) && !"".equals(this.app.getFocusWork().getWorkId()) || this.app.getDispatchSettings().getMaxCar() > 0 && this.app.getWorkList().size() >= this.app.getDispatchSettings().getMaxCar() || "com.obtetec.callcar".equals(getPackageName()) && (this.app.getFocusWork().getState() == 5 || this.app.getFocusWork().getState() == 6)) {
                        focusNewestWork();
                    }
                    changePage(Page.PAGE_CHATROOM, data, null);
                    return;
                case "ebqr_redeem":
                    data.putString("page", "ebqr_redeem");
                    toDispatch(data);
                    return;
                case "mpoint_add":
                    changePage(Page.PAGE_MPOINT_ADD, data, null);
                    return;
                case "taxi_order_detail":
                    changePage(Page.PAGE_TRAVEL_DETAIL, data, null);
                    return;
                case "bookingnocar":
                    data.putString("page", "bookingnocar");
                    toDispatch(data);
                    return;
                default:
                    break;
            }
        }

        // A TmpPageBean target is consumed only when it matches one of the two cases. It is then
        // set to null so the same jump does not repeat on the next resume; an unmatched target
        // stays stored and routing continues below.
        if (this.app.getTmpPageBean() != null) {
            TmpPageBean tmpPageBean = this.app.getTmpPageBean();
            switch (tmpPageBean.getTarget()) {
                case "PayMpayMainPage":
                    // Bean fields are copied into the keys qrid, encode, amt and old that the
                    // payment page receives.
                    data = new Bundle();
                    data.putString("qrid", tmpPageBean.getQrid());
                    data.putString("encode", tmpPageBean.getEncode());
                    data.putString("amt", tmpPageBean.getAmount());
                    data.putString("old", tmpPageBean.getOldFare());
                    changePage(Page.PAGE_MPAY, data, null);
                    this.app.setTmpPageBean(null);
                    return;
                case "PayCouponMgrEnable":
                    data = new Bundle();
                    data.putString("coupon", tmpPageBean.getCouponNum());
                    data.putBoolean("auto_open", tmpPageBean.isAutoOpenCoupon());
                    changePage(Page.PAGE_COUPON, data, null);
                    this.app.setTmpPageBean(null);
                    return;
            }
        }

        // && binds tighter than ||. Refocus happens when there is no focus work; when its id is
        // non-empty but absent from the work list; when a positive car limit is already reached by
        // the list size; or when the package name matches and the focus work is in state 5 or 6.
        // With getMaxCar 3 and three works listed, the third clause holds; with getMaxCar 0 it
        // never does.
        if (this.app.getFocusWork() == null || !this.app.getWorkList().containsKey(this.app.getFocusWork().getWorkId()) && !"".equals(this.app.getFocusWork().getWorkId()) || this.app.getDispatchSettings().getMaxCar() > 0 && this.app.getWorkList().size() >= this.app.getDispatchSettings().getMaxCar() || "com.obtetec.callcar".equals(getPackageName()) && (this.app.getFocusWork().getState() == 5 || this.app.getFocusWork().getState() == 6)) {
            focusNewestWork();
        }
        // Every path to here leaves a non-null focus work, since focusNewestWork always ends with
        // one, and toCurrentView relies on that.
        toCurrentView();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Makes the work with the largest create time the focus work, or an empty Work when none
     * remain. The shared list is copied into a HashMap first, so entries can be dropped from the
     * copy while iterating.
     */
    public final void focusNewestWork() {
        this.app.setFocusWork(null);
        HashMap<String, Work> workList = new HashMap<>(this.app.getWorkList());

        // In call-car mode with on-car expiry set, works in state 5 or 6 are dropped from the copy
        // and passed to removeWorkByWorkId before choosing, so they can never become the focus.
        if (TaxiApp.isCallCar() && this.app.getDispatchSettings().getCallCarInfo() != null && this.app.getDispatchSettings().getCallCarInfo().isOnCarExpire()) {
            Iterator keys = workList.entrySet().iterator();
            while (keys.hasNext()) {
                Work work = (Work) ((Map.Entry<String, Work>) keys.next()).getValue();
                if (work.getState() == 5 || work.getState() == 6) {
                    keys.remove();
                    this.removeWorkByWorkId(work.getWorkId());
                }
            }
        }
        // The first entry seeds the focus, and later entries replace it only on a strictly larger
        // create time. With times 100, 250 and 250, whichever 250 comes first in HashMap iteration
        // order is kept, and that order is unspecified.
        for (Map.Entry<String, Work> w : workList.entrySet()) {
            if (this.app.getFocusWork() == null) {
                this.app.setFocusWork(w.getValue());
                continue;
            }
            if (w.getValue().getCreateTime() > this.app.getFocusWork().getCreateTime()) {
                this.app.setFocusWork(w.getValue());
            }
        }
        // An empty Work gives callers a non-null focus even when the list is empty.
        if (this.app.getFocusWork() == null) {
            this.app.setFocusWork(new Work());
        }
    }

    /**
     * Expects a non-null focus work. A work with no dispatch state or an empty id has nothing to
     * follow, so it goes to dispatch.
     */
    public final void toCurrentView() {
        if (this.app.getFocusWork().getDispatchState() == null || this.app.getFocusWork().getWorkId().length() == 0) {
            toDispatch(null);
            return;
        }
        // States 9, 100, 1 and 7 go to dispatch, 5 goes to OnCar, and 2 to 4 go to CarComing.
        // States -1 and 6 open Rating unless the dispatch state's read-only flag is "1". Any other
        // value opens nothing.
        switch (this.app.getFocusWork().getState()) {
            case 9:
            case 100:
                this.toDispatch(null);
                return;
            case -1:
                // A read-only work is passed to removeWorkByWorkId and unfocused before dispatch,
                // so it is never offered for rating; otherwise toRating sends its id.
                if (this.app.getFocusWork() == null || this.app.getFocusWork().getDispatchState().getReadOnly().equals("1")) {
                    if (this.app.getFocusWork() != null) {
                        this.removeWorkByWorkId(this.app.getFocusWork().getWorkId());
                        this.app.setFocusWork(null);
                    }
                    this.toDispatch(null);
                } else {
                    this.toRating(null);
                }
                return;
            case 1:
                this.toDispatch(null);
                return;
            case 0:
                // A state-0 work whose process state is 6 is removed and unfocused before
                // dispatch; other state-0 works keep the focus.
                if (this.app.getFocusWork().getDispatchState().getProcessState() == 6) {
                    this.removeWorkByWorkId(this.app.getFocusWork().getWorkId());
                    this.app.setFocusWork(null);
                }
                this.toDispatch(null);
                return;
            case 5:
                this.toOnCar(null);
                return;
            case 2:
            case 3:
            case 4:
                this.toCarDriving(null);
                return;
            case 6:
                if (this.app.getFocusWork() == null || this.app.getFocusWork().getDispatchState().getReadOnly().equals("1")) {
                    if (this.app.getFocusWork() != null) {
                        this.removeWorkByWorkId(this.app.getFocusWork().getWorkId());
                        this.app.setFocusWork(null);
                    }
                    this.toDispatch(null);
                } else {
                    this.toRating(null);
                }
                return;
            case 7:
                this.toDispatch(null);
                return;
            default:
                return;
        }
    }

    /**
     * Request code 6 comes only from toRating; codes 0, 2 and 5 come from toDispatch, toCarDriving
     * and toOnCar.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the rating page drops the rated work; any other return closes the task
        if (requestCode == 6) {
            if (this.app.getFocusWork() != null) {
                this.removeWorkByWorkId(this.app.getFocusWork().getWorkId());
                this.app.setFocusWork(null);
            }
        } else {
            this.finishAndRemoveTask();
        }
    }

    public final void toDispatch(Bundle bundle) {
        // setClass changes and returns this activity's own Intent, so its extras, including any
        // added by earlier calls, travel to the target too.
        Intent intent = this.getIntent().setClass(this, MainActivity.class);

        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // Request code 0 marks a dispatch launch; its result finishes the task.
        startActivityForResult(intent, 0);
    }

    public final void toCarDriving(Bundle bundle) {
        Intent intent = this.getIntent().setClass(this, CarComing.class);

        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivityForResult(intent, 2);
        // The shared ChatMsgButton instance has all its status reset each time the car-coming page
        // is started.
        ChatMsgButton.getInstance().resetAllStatus();
    }

    public final void toOnCar(Bundle bundle) {
        Intent intent = this.getIntent().setClass(this, OnCar.class);

        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // Request code 5 marks OnCar; its result also finishes the task, since only code 6 is
        // handled differently.
        startActivityForResult(intent, 5);
    }

    public final void toRating(Bundle bundle) {
        Intent intent = this.getIntent().setClass(this, Rating.class);
        // A fresh bundle takes the caller's extras first and then work_id, so work_id overrides
        // any key of the same name passed in.
        Bundle rat = new Bundle();

        if (bundle != null) {
            rat.putAll(bundle);
        }
        // Needs a non-null focus work. This is the work that onActivityResult later removes when
        // code 6 returns.
        rat.putString("work_id", this.app.getFocusWork().getWorkId());
        intent.putExtras(rat);
        startActivityForResult(intent, 6);
    }

    /**
     * These three overrides have empty bodies, so this routing activity starts no polling and
     * restores no state of its own.
     */
    @Override
    public void startPollingAllWorkState() {

    }

    @Override
    public void resumeFromBackground() {

    }

    @Override
    public void resumeState() {

    }
}
