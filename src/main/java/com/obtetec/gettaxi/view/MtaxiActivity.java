/*
 * Base activity for screens that track a user's taxi requests (works). On resume it replays cached
 * work states, resyncs the work list after a return from the stopped state, and polls each work's
 * state through one main-thread Handler per work id. Poll results come back through
 * getWorkStateHandler and getWorkDetailHandler into onGetState and onDetailUpdate. These compare
 * the focused work's server state with its processed state and either stay on the current screen
 * or restart Controller through changeView. The polling handlers sit in a static pool shared by
 * every instance, so onPause clears all polls and onResume starts them again.
 */
package com.obtetec.gettaxi.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.Controller;
import com.obtetec.gettaxi.MWebView;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.asynctask.GetWorkIdDetail;
import com.obtetec.gettaxi.asynctask.GetWorkIdList;
import com.obtetec.gettaxi.asynctask.GetWorkIdState;
import com.obtetec.gettaxi.bean.PayCardBean;
import com.obtetec.gettaxi.bean.TmpMpayBean;
import com.obtetec.gettaxi.chatting.item.ChatRxRingItem;
import com.obtetec.gettaxi.chatting.utils.ChatManager;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.CarInfo;
import com.obtetec.gettaxi.data.MPayMethodItem;
import com.obtetec.gettaxi.data.Page;
import com.obtetec.gettaxi.data.PayState;
import com.obtetec.gettaxi.data.Work;
import com.obtetec.gettaxi.database.WorkDb;
import com.obtetec.gettaxi.login.PickTeam;
import com.obtetec.gettaxi.pay.PayDB;
import com.obtetec.gettaxi.pay.PayMpayConfirmV2;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.JDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class MtaxiActivity extends BaseActivity {

    /**
     * Sizes both the polling map and the thread pool that runs GetWorkIdState tasks; more works
     * than this can still be polled, their requests then queue on the pool.
     */
    private static final int DEFAULT_MAX_WORK = 3;
    /**
     * Maps a work id to the Handler that reposts its poll; keyed by id so a work is not polled
     * twice at once, and static so stopPollingAllWorkState clears polls started by any instance.
     */
    private static HashMap<String, Handler> pollingPool = new HashMap<>(DEFAULT_MAX_WORK);
    /**
     * Shared by all instances and not shut down in this class, so state requests from every screen
     * share these three threads.
     */
    private static ExecutorService executorService = Executors.newFixedThreadPool(DEFAULT_MAX_WORK);

    /**
     * Set true by onStop and false by onPause; being static, the order in which two activities
     * pause and stop decides what the next onResume and the network callbacks read here.
     */
    public static boolean isFromBackground = true;
    /**
     * Blocks repeated navigation when several poll results arrive in a row; onResume clears it so
     * the screen can navigate again once back in front.
     */
    private boolean isChangingView = false;

    /**
     * Per-instance log tag taken from toString, so log lines from different instances can be told
     * apart.
     */
    protected final String TAG = this.toString();

    /**
     * Request codes for subclasses' permission and settings requests; keep them distinct so
     * results can be told apart.
     */
    protected final static int PERMISSION_SETTING = 900;
    protected final static int REQUEST_PERMISSION_PHONE = 910;
    protected final static int REQUEST_PERMISSION_LOCATION = 911;
    protected final static int REQUEST_PERMISSION_STORAGE = 912;
    protected final static int REQUEST_PERMISSION_CONTACTS = 913;
    protected final static int REQUEST_PERMISSION_CAMERA = 914;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the login has been lost, returns to PickTeam and closes the whole task with
        // finishAffinity rather than only this screen; a subclass's code after super.onCreate
        // still runs.
        if (!app.isLoginSuccess()) {
            Log.e(TAG, "app logout login again.");
            Intent i = new Intent(MtaxiActivity.this, PickTeam.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finishAffinity();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset first so navigation works again once this screen is back in front.
        isChangingView = false;
        // Order matters: cached states are handled first, then a return from background triggers a
        // resync, then polling starts for whatever the work list holds, skipping ids that already
        // have a poll.
        resumeState();
        resumeFromBackground();
        startPollingAllWorkState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops every poll in the shared pool so that only the resumed screen polls; onResume
        // restarts them.
        stopPollingAllWorkState();
        isFromBackground = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isFromBackground = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Refreshes the work list on a one-off single-thread executor; calling shutdown right after
     * submission still lets the task run and lets the thread end afterwards. Without location
     * permission it asks for it and syncs nothing. On success subclasses are told through
     * onWorkListChange, and polling starts for any newly listed works.
     */
    protected void syncWorkList() {
        if (checkLocationPermission()) {
            ExecutorService syncExecutor = Executors.newSingleThreadExecutor();
            new GetWorkIdList(app, new OnTaskCompleted<Boolean>() {
                @Override
                public void onTaskCompleted(Boolean getListSuccess) {
                    if (getListSuccess) {
                        onWorkListChange();
                        startPollingAllWorkState();
                    }
                }
            }).executeOnExecutor(syncExecutor, new Void[]{});
            syncExecutor.shutdown();
        } else {
            requestLocationPermission();
        }
    }

    protected void changeView() {
        changeView(null);
    }

    /**
     * Restarts Controller with the focused work in the extras; FLAG_ACTIVITY_CLEAR_TOP drops
     * screens above an existing Controller. A null bundle is replaced by a new one, and a call
     * made while a change is already under way is ignored.
     */
    protected void changeView(Bundle bundle) {
        if (isChangingView) {
            return;
        }
        Intent i = new Intent(MtaxiActivity.this, Controller.class);
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putSerializable("work", app.getFocusWork());
        i.putExtras(bundle);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        isChangingView = true;
    }

    public void changePage(Page page, Bundle bundle, Integer abortKey) {
        if (isChangingView) {
            return;
        }
        // The Page's return value decides the flag, so a refused move leaves later navigation
        // possible.
        isChangingView = page.goTo(this, bundle, abortKey);
    }

    /**
     * Runs the action of an ad or a server-defined button: 2 opens the in-app page with that page
     * id (routed by Controller like a deep link), 3 opens the url in the app's web view, 4 in the
     * browser. Any other type does nothing.
     */
    public void setPageIdAction(BaseActivity activity, int actionType, String target, String name) {
        // A null or empty target does nothing, whatever the action type.
        if (target == null || target.length() == 0) {
            return;
        }
        switch (actionType) {
            case 2:
                Bundle bundle = new Bundle();
                bundle.putString("page", target);
                // The page id is stored as scheme data on the app before dispatch rather than
                // passed in the intent.
                app.setSchemeData(bundle);
                Page.PAGE_DISPATCH.goTo(activity, null, null);
                break;
            case 3:
                MWebView.open(activity, name, target);
                break;
            case 4:
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
                break;
        }
    }

    /**
     * Logs an ad event ("Click", ...) of the named ad shown at the given place.
     */
    public void sendAdEvent(String name, String show, String action) {
        // The event name is ad_ plus the lower-cased action, using Locale.US so case mapping does
        // not vary with the device locale, e.g. "Click" gives ad_click.
        UiHelper.FirebaseLog(app, "ad_" + action.toLowerCase(Locale.US), show, name);
    }

    /**
     * No-op here; subclasses may override it.
     */
    public void updateChatMsgBtnText() {
    }

    /**
     * No-op here; subclasses may override it.
     */
    public void updateChatMsgButton(String btnText, String msg, boolean replyBtnVisible) {
    }

    protected void callMoreCar() {
        // Phone verification is skipped once it has passed in this app session, or for the package
        // "com.obtetec.callcar".
        if (app.isCallMoreCarVerify || "com.obtetec.callcar".equals(getPackageName())) {
            // Resets the focus to an empty Work before restarting Controller.
            app.setFocusWork(new Work());
            changeView();
        } else {
            JDialog.showEditPhoneDialog(this, null, getString(R.string.call_more_car_msg), -1, getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Reads the dialog's input field by id 1001; the typed text must equal the
                    // stored phone exactly.
                    EditText et = (EditText) ((Dialog) dialog).findViewById(1001);
                    if (et.getText().toString().equals(app.getPhone())) {
                        app.isCallMoreCarVerify = true;
                        app.setFocusWork(new Work());
                        changeView();
                    } else {
                        JDialog.showDialog(MtaxiActivity.this, null, getString(R.string.call_more_car_verify_fail_msg), -1, getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Hook called after a successful work list sync; empty here.
     */
    protected void onWorkListChange() {
    }

    /**
     * Starts one poll per work in the list, sending "0" when a work has no readOnly flag; works
     * that already have a poll keep it.
     */
    protected void startPollingAllWorkState() {
        if (app.getWorkList() == null || app.getWorkList().entrySet() == null) {
            return;
        }
        for (Map.Entry<String, Work> work : app.getWorkList().entrySet()) {
            String readOnly = (work.getValue().getDispatchState().getReadOnly() != null) ? work.getValue().getDispatchState().getReadOnly() : "0";
            startPollingWorkState(work.getValue().getWorkId(), readOnly);
        }
    }

    public static void stopPollingAllWorkState() {
        // Cancels every pending post on each Handler, including its self-reposting poll, then
        // empties the pool so the next start creates fresh handlers.
        for (Map.Entry<String, Handler> handler : pollingPool.entrySet()) {
            handler.getValue().removeCallbacksAndMessages(null);
        }
        pollingPool.clear();
    }

    /**
     * Polls once at once, then reposts itself every getRideCepDuration seconds (e.g. 5 gives a
     * 5000 ms delay) until its Handler is removed from the pool. new Handler() binds to the
     * calling thread's Looper, so this must be called on a thread that has one, such as the main
     * thread.
     */
    public void startPollingWorkState(final String workId, final String readOnly) {
        if (!pollingPool.containsKey(workId)) {
            final Handler h = new Handler();
            h.post(new Runnable() {
                @Override
                public void run() {
                    getWorkState(workId, readOnly);
                    // The delay is read on every run, so a changed setting applies from the next
                    // poll.
                    h.postDelayed(this, app.getDispatchSettings().getRideCepDuration() * 1000);
                }
            });
            pollingPool.put(workId, h);
        }
    }

    /**
     * An id that is not in the pool does nothing.
     */
    public static void stopPollingWorkState(String workId) {
        Handler h = pollingPool.remove(workId);
        if (h != null) {
            h.removeCallbacksAndMessages(null);
        }
    }

    protected void removeWorkByWorkId(String workId) {
        // Stops the poll first so no new request is posted for this work, then drops it from
        // memory and from the local database.
        stopPollingWorkState(workId);
        app.getWorkList().remove(workId);
        WorkDb db = new WorkDb(this);
        db.open();
        db.deleteByWorkId(workId);
        db.close();
    }

    /**
     * Handles each polled Work: state handling runs first, then only the first ring message, if
     * any, goes to ChatManager; a null result is ignored.
     */
    protected OnTaskCompleted<Work> getWorkStateHandler = new OnTaskCompleted<Work>() {
        @Override
        public void onTaskCompleted(Work w) {
            if (w != null) {
                onGetState(w);
                ArrayList<ChatRxRingItem> rings = w.getRingList();
                if (rings != null && rings.size() > 0) {
                    ChatRxRingItem ring = rings.get(0);
                    ChatManager.getInstance().parseRingMessage(ring);
                }
            }
        }
    };

    /**
     * Receives detail responses produced by the same state task; null responses are dropped.
     */
    protected OnTaskCompleted<GetWorkIdDetail.Response> getWorkDetailHandler = new OnTaskCompleted<GetWorkIdDetail.Response>() {
        @Override
        public void onTaskCompleted(GetWorkIdDetail.Response detailResponse) {
            if (detailResponse != null) {
                onDetailUpdate(detailResponse);
            }
        }
    };

    protected void getWorkState(String workId, String readOnly) {
        // Each call creates a new task on the shared pool, passing workId and readOnly as its two
        // string parameters.
        new GetWorkIdState(app, getWorkStateHandler, getWorkDetailHandler).executeOnExecutor(executorService, new String[]{workId, readOnly});
    }

    protected void onDetailUpdate(GetWorkIdDetail.Response detailResponse) {
        if (detailResponse == null) return;

        Work work = detailResponse.getWork();
        if (work == null) {
            return;
        }

        // Shows a trip summary only when the detail is for the focused work and flags a prefare
        // update: the fixed fare first, then each visible point labelled start, via or end by its
        // position in the full list. Hidden points are skipped but still count, e.g. four points
        // with the last one hidden give start, via, via and no end label.
        if (app.getFocusWork() != null) {
            if (work.getWorkId().equals(app.getFocusWork().getWorkId())) {
                if (detailResponse.isPrefareUpdate()) {
                    StringBuilder sb = new StringBuilder();
                    // Locale.TAIWAN fixes the digit formatting of the fare.
                    sb.append(String.format(Locale.TAIWAN, "免裝車表固定價%d元", work.getDispatchState().getPreFare().getFare()));
                    sb.append("\n\n");
                    ArrayList<Address> ads = work.getDispatchState().getPoint();
                    for (int i = 0; i < ads.size(); i++) {
                        if (ads.get(i).isVisible()) {
                            if (i == 0) {
                                sb.append("起: ");
                            } else if (i == ads.size() - 1) {
                                sb.append("迄: ");
                            } else {
                                sb.append("中: ");
                            }
                            sb.append(ads.get(i).getDisplay());
                            sb.append("\n");
                        }
                    }
                    Dialog ad = JDialog.showDialog(MtaxiActivity.this, "本次行程", sb.toString(), -1, getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // Left-aligns the dialog message so the multi-line address list reads as a
                    // list.
                    TextView prompt = (TextView) ad.findViewById(R.id.msg);
                    prompt.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                }
            }
        }
    }

    protected void onPayProcess(Work w) {
        // setProcessPayState records the state time that onGetState compares against, so later
        // polls carrying the same state time do not start payment again.
        w.setProcessPayState(w.getPayState().getStateTime());

        PayCardBean pcb;
        PayDB payDb = new PayDB(this);
        payDb.open();
        try {
            // A lookup failure is logged and the confirm page gets a null card.
            pcb = payDb.getThirdPayByPayId(w.getPayState().getPaymethodV2());
        } catch (Exception e) {
            pcb = null;
            CrashUtil.logException(e);
        }
        payDb.close();

        // Starts a fresh temporary payment record on the app for the confirm flow.
        app.mTmpMpayBean = new TmpMpayBean();
        Bundle b = new Bundle();
        b.putSerializable("mpaymethod", MPayMethodItem.tmpThirdPayMPayMethodItem());
        b.putString("encode", "3");
        // The work id serves as both qrid and akey.
        b.putString("qrid", w.getWorkId());
        b.putString("akey", w.getWorkId());
        b.putSerializable("card", pcb);
        changePage(Page.PAGE_MPAY_CONFIRM, b, null);
    }

    protected void onGetState(Work w) {
        // Payment state 9 with a state time other than the processed one starts payment, at most
        // once per state time. Then routing: with no focus work Controller is restarted, the
        // focused work goes to onFocusWorkGetState, and any other work to
        // onBackgroundWorkGetState. Exceptions from these handlers are ignored so the callback
        // returns normally.
        if (w.getPayState().getState() == 9 && !w.getPayState().getStateTime().equals(w.getPayState().getProcessState())) {
            onPayProcess(w);
        }

        try {
            if (app.getFocusWork() == null) {
                changeView();
            } else if (w.getWorkId().equals(app.getFocusWork().getWorkId())) {
                onFocusWorkGetState();
            } else {
                onBackgroundWorkGetState(w);
            }
        } catch (Exception e) {
            /* 例外在此忽略 */
        }
    }

    protected void onFocusWorkGetState() {
        // Reads the app's focus work and compares its server state with its processed state: when
        // both fall in the same group (-1 or 6; 0; 2 to 4; 5) the screen already matches and
        // nothing changes, otherwise Controller is restarted. For example state 3 with processed
        // state 2 stays, while state 3 with processed state 0 restarts. States 1, 7, 9 and 100 end
        // the work through their own handlers; other values are ignored.
        switch (app.getFocusWork().getState()) {
            case -1:
            case 6:
                switch (app.getFocusWork().getProcessState()) {
                    case -1:
                    case 6:
                        /* do nothing
                         */
                        break;
                    default:
                        changeView();
                        break;
                }
                break;
            case 0:
                if (app.getFocusWork().getProcessState() != 0) {
                    changeView();
                }
                break;
            case 1:
                onFocusWorkSearchFail();
                break;
            case 2:
            case 3:
            case 4:
                switch (app.getFocusWork().getProcessState()) {
                    case 2:
                    case 3:
                    case 4:
                        /* do nothing
                         */
                        break;
                    default:
                        changeView();
                        break;
                }
                break;
            case 5:
                if (app.getFocusWork().getProcessState() != 5) {
                    changeView();
                } else {
                    // Only when the screen already matches state 5 does it check whether to open
                    // mobile payment.
                    changePageToMPay();
                }
                break;
            case 7:
                onFocusWorkCarAbort();
                break;
            case 9:
                onFocusWorkAbort();
                break;
            case 100:
                onFocusWorkCancel();
                break;
            default:
                break;
        }
    }

    protected void onBackgroundWorkGetState(Work w) {
        // Background works are removed only on state 1; other states leave the work and its poll
        // unchanged.
        if (w.getState() == 1) {
            removeWorkByWorkId(w.getWorkId());
        }
    }

    public void onFocusWorkSearchFail() {
        // The dialog appears only while isDestroy() reports false, but removal and the return to
        // an empty focus work run either way.
        if (!isDestroy()) {
            JDialog.showDialog(this, null, "叫車失敗", -1);
        }
        removeWorkByWorkId(app.getFocusWork().getWorkId());
        app.setFocusWork(new Work());
        changeView();
    }

    protected void onFocusWorkCarAbort() {
        // Unlike the other end states, cleanup waits for the user to tap the button, so this work
        // keeps being polled until then.
        JDialog.showDialog(this, null, getString(R.string.dispatch_driver_waiting_too_long), -1, getString(R.string.iknow), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                removeWorkByWorkId(app.getFocusWork().getWorkId());
                app.setFocusWork(new Work());
                changeView();
                dialog.dismiss();
            }
        });
    }

    protected void onFocusWorkAbort() {
        // Shows the dialog, then removes the work and restarts Controller without waiting for the
        // user.
        JDialog.showDialog(this, null, "叫車失敗", -1);
        removeWorkByWorkId(app.getFocusWork().getWorkId());
        app.setFocusWork(new Work());
        changeView();
    }

    protected void onFocusWorkCancel() {
        // Shows the dialog, then removes the work and restarts Controller without waiting for the
        // user.
        JDialog.showDialog(this, null, "取消叫車", -1);
        removeWorkByWorkId(app.getFocusWork().getWorkId());
        app.setFocusWork(new Work());
        changeView();
    }

    protected void resumePayState() {
        // Resumes an interrupted payment saved in the PickTeam preferences, where transProcess
        // names the key that holds the saved instance. Both entries are removed before use, so a
        // saved payment is resumed at most once; an empty instance starts nothing.
        SharedPreferences settings = getSharedPreferences("PickTeam", Activity.MODE_PRIVATE);
        String processKey = settings.getString("transProcess", "");
        String instance = settings.getString(processKey, "");
        settings.edit().remove("transProcess").remove(processKey).apply();
        if (!"".equals(instance)) {
            Intent intent = new Intent(MtaxiActivity.this, PayMpayConfirmV2.class);
            Bundle bundle = new Bundle();
            bundle.putString("instance", instance);
            bundle.putBoolean("isResumePayState", true);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    protected void resumeState() {
        try {
            // Iterates a copy because the handlers may remove works from the map; an exception is
            // logged and stops the remaining works.
            for (Work work : new ArrayList<>(app.getWorkList().values())) {
                ((OnTaskCompleted<Work>) getWorkStateHandler).onTaskCompleted(work);
            }
        } catch (Exception e) {
            CrashUtil.logException(e);
        }
    }

    @Override
    protected void resumeFromBackground() {
        // Runs only after a return from the stopped state: resync, resume any saved payment, and
        // show the offline banner when there is no active network or it is not connected.
        if (isFromBackground) {
            syncWorkList();
            resumePayState();
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni != null) {
                    if (!ni.isConnected()) {
                        onNetWorkConcretionChange(false);
                    }
                } else {
                    onNetWorkConcretionChange(false);
                }
            }
        }
    }

    private void changePageToMPay() {
        Work focusWork = app.getFocusWork();
        PayState ps = focusWork.getPayState();
        CarInfo ci = focusWork.getCarInfo();
        // Opens mobile payment only for a car that supports it, a pay page of "mpay", and a
        // non-empty push time, amount and car number.
        if (ci.isWidPay() && ps.getPage() != null && "mpay".equals(ps.getPage()) && !"".equals(ps.getPayPushTimeStamp()) && !"".equals(ps.getAmt()) && !"".equals(ci.getCarNo5())) {
            SharedPreferences settings = getSharedPreferences("BusSetting", Context.MODE_PRIVATE);
            String oldTimestamp = settings.getString("PayPushTimeStamp", "");
            //避免收到重複的Push,            Push過來的timestamp與舊值一樣(即為重複訊息)，則不用發MPay
            if (!oldTimestamp.equals(ps.getPayPushTimeStamp())) {
                //更新timestamp
                settings.edit().putString("PayPushTimeStamp", ps.getPayPushTimeStamp()).apply();
                Bundle b = new Bundle();
                b.putString("mvpn", ci.getCarNo5());
                b.putString("encode", ps.getEncode());
                b.putString("qrid", ci.getMid());
                b.putString("amt", ps.getAmt());
                b.putString("dphwid", focusWork.getWorkId());
                b.putSerializable("dynamicParamMap", ps.getDynamicParamMap());
                changePage(Page.PAGE_MPAY, b, null);
            }
        }
    }

    protected void registerLocationListener(LocationListener listener) {
        if (checkLocationPermission()) {
            LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                Criteria criteria = new Criteria();
                criteria.setBearingRequired(true);
                // Takes the best enabled provider for criteria that ask for bearing; updates come
                // every 3000 ms with no minimum distance. Without permission nothing is
                // registered, and without a provider a toast is shown.
                String provider = lm.getBestProvider(criteria, true);
                if (provider != null) {
                    lm.requestLocationUpdates(provider, 3000, 0, listener);
                } else {
                    Toast.makeText(this, getString(R.string.gps_provider_fail), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    protected void unregisterLocationListener(LocationListener listener) {
        LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            lm.removeUpdates(listener);
        }
    }

    protected void registerNetWorkListener() {
        // Listens for the connectivity broadcast; pair it with unregisterNetWorkListener.
        registerReceiver(netWorkStateChangedReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    protected void unregisterNetWorkListener() {
        try {
            // Unregistering a receiver that is not registered throws; the exception is logged and
            // ignored.
            unregisterReceiver(netWorkStateChangedReceiver);
        } catch (Exception e) {
            CrashUtil.logException(e);
        }
    }

    protected BroadcastReceiver netWorkStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rechecks the active network on each broadcast: a connection is always reported, a
            // loss only while isFromBackground is set.
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean isConnected = false;
            if (cm != null) {
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni != null && ni.isConnected()) {
                    isConnected = true;
                }
            }
            if (isConnected) {
                onNetWorkConcretionChange(true);
            } else {
                if (isFromBackground) {
                    onNetWorkConcretionChange(false);
                }
            }
        }
    };

    @Override
    protected void onNetWorkConcretionChange(boolean connected) {
        // On reconnect it resyncs when isFromBackground is set and removes the banner. When
        // offline it adds a banner to the content frame, returning early when networkErrorBanner
        // already finds one so at most one is added.
        if (connected) {
            if (isFromBackground) {
                syncWorkList();
            }

            FrameLayout content = (FrameLayout) findViewById(android.R.id.content);
            if (content != null) {
                content.removeView(networkErrorBanner(content));
            }
        } else {
            FrameLayout content = (FrameLayout) findViewById(android.R.id.content);
            if (networkErrorBanner(content) != null) {
                return;
            }
            TextView btn = (TextView) LayoutInflater.from(this).inflate(R.layout.item_network_error_alert, null);
            SpannableStringBuilder ssb = new SpannableStringBuilder(getString(R.string.net_work_is_not_connected_msg)).append(" ");
            int pos = ssb.length();
            ssb.append(getString(R.string.help));
            // The help word is appended after a space and coloured from pos to the end, e.g. a
            // 20-character message gives pos 21.
            ssb.setSpan(new ForegroundColorSpan(MtaxiActivity.this.getResources().getColor(R.color.text_link)), pos, ssb.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            btn.setText(ssb);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JDialog.showDialog(MtaxiActivity.this, null, getString(R.string.login_first_no_binding_prompt_help), -1, getString(R.string.to_setting), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the system wireless settings so the user can restore the
                            // connection.
                            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                            startActivity(intent);
                        }
                    }, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
            });
            btn.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            content.addView(btn);
        }
    }

    public boolean isDestroy(Activity act) {
        // True when the activity is null or finishing, or on API 17 and later, where isDestroyed
        // exists, when it is destroyed.
        if (act == null || act.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && act.isDestroyed())) {
            return true;
        }
        return false;
    }
}
