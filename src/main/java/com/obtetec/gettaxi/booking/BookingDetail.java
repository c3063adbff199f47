/*
 * Shows one booking order's detail screen, built from the first BookingOrderDetail and the
 * BookingState passed in the arguments, and keeps it current by refetching the detail every 5000
 * ms while BookingStateList.icStateActive holds. Each refetch goes through
 * getBookingOrderDetailHandler, which swaps in the new detail, refreshes the list adapter,
 * rebuilds the dispatch countdown and may start chat topic setup. User actions (cancel, extend
 * dispatch wait, confirm a pickup reminder, pay, call, change tip or car type, chat) each start a
 * one-off async task on a fresh single-thread executor and react in a completion handler. The
 * reminder flow depends on call order: setBookingRemind creates bookingRemind, setRemindTime fills
 * calendar and the notify time, and checkNotifyTimeValid and the calendar-event builder then read
 * calendar. Have-car ads come from app-wide ad settings and feed a circular ViewPager2.
 */
package com.obtetec.gettaxi.booking;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager2.widget.ViewPager2;

import com.github.gzuliyujiang.wheelpicker.contract.OnOptionSelectedListener;
import com.github.gzuliyujiang.wheelpicker.widget.OptionWheelLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.adapter.AdViewPagerAdapter;
import com.obtetec.gettaxi.adapter.BookingDetailAdapter;
import com.obtetec.gettaxi.asynctask.BookingCancelOrder;
import com.obtetec.gettaxi.asynctask.BookingDelayWaitTime;
import com.obtetec.gettaxi.asynctask.DoBookingOrderReaded;
import com.obtetec.gettaxi.asynctask.DoBookingRemind;
import com.obtetec.gettaxi.asynctask.DoBookingWithTip;
import com.obtetec.gettaxi.asynctask.GetAdvertisementData;
import com.obtetec.gettaxi.asynctask.GetBookingOrderDetail;
import com.obtetec.gettaxi.asynctask.GetDriverPhone;
import com.obtetec.gettaxi.asynctask.WidMqttChatTopicGet;
import com.obtetec.gettaxi.bean.AdvertisementDatas;
import com.obtetec.gettaxi.bean.TmpMpayBean;
import com.obtetec.gettaxi.chatting.activity.ChatActivity;
import com.obtetec.gettaxi.chatting.api.DoChatAnswer;
import com.obtetec.gettaxi.chatting.api.GetMqttInfo;
import com.obtetec.gettaxi.chatting.item.ChatAnsResult;
import com.obtetec.gettaxi.chatting.item.ChatAnswerItem;
import com.obtetec.gettaxi.chatting.item.ChatItem;
import com.obtetec.gettaxi.chatting.item.ChatMsgButton;
import com.obtetec.gettaxi.chatting.item.MqttInfoItem;
import com.obtetec.gettaxi.chatting.utils.ChatManager;
import com.obtetec.gettaxi.chatting.utils.ChatPreferences;
import com.obtetec.gettaxi.chatting.utils.MqttManager;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.BookingOrderDetail;
import com.obtetec.gettaxi.data.BookingRemind;
import com.obtetec.gettaxi.data.BookingState;
import com.obtetec.gettaxi.data.CustomButton;
import com.obtetec.gettaxi.data.Page;
import com.obtetec.gettaxi.menu.MenuHistory;
import com.obtetec.gettaxi.pay.PayMpaySelectPaymethod;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.CirclePagerIndicatorDecoration;
import com.obtetec.util.ClickableRecyclerView;
import com.obtetec.util.JDialog;
import com.obtetec.util.LocationUtil;
import com.obtetec.util.OnCircularPageChangeCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * Most state lives in public fields that the setup methods fill in a fixed order and the
 * completion handlers later overwrite.
 */
public class BookingDetail extends BaseFragment {
    /**
     * Current order detail; starts as the first list element from the arguments and is replaced by
     * each successful refetch.
     */
    public BookingOrderDetail bookingOrderDetail;
    /**
     * Identifies the booking (type, booking id, mvpn, contact) for every server request made here;
     * it is only assigned in init and never refreshed.
     */
    public BookingState bookingState;
    public BookingDetailAdapter bookingDetailAdapter;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the fragment; pollingState clears every callback and message on it, not only runnable.
     */
    public Handler handler = new Handler();
    public ArrayList<Address> point;
    public AdViewPagerAdapter adViewPagerAdapter;
    public OnCircularPageChangeCallback onCircularPageChangeCallback;
    public View root;

    //UI
    public MtaxiButton btnBack, btnDispatchTime,btnCancel,btnRemindConfirm,btnRemindChangeTime;
    public ClickableRecyclerView clickableRecyclerView;
    /**
     * Poll loop: it re-posts itself only while BookingStateList.icStateActive is true, so once
     * that flag turns false the loop ends until pollingState posts it again.
     */
    public Runnable runnable = new Runnable() {
        public void run() {
            if(BookingStateList.icStateActive) {
                getBookingOrderDetail();
                handler.postDelayed(this, 5000);
            }
        }
    };
    /**
     * Counts lastDispatchTime down; rebuilt by setLastDispatchTimeCountDown and cancelled in
     * onDestroy so it cannot keep writing to views after the fragment is gone.
     */
    public CountDownTimer dispatchCountDownTimer;

    //DispatchTime
    public ArrayList<BookingOrderDetail.LastDispatchTime> lastDispatchTimeArrayList;
    public OptionWheelLayout optionWheelLayout;
    //listBottomSheetDialog for list
    public BottomSheetDialog listBottomSheetDialog;
    /**
     * Wheel position of the chosen extension; it survives between openings of the sheet and
     * defaults to 0, the 30-minute row.
     */
    public int dispatchTimeIndex;
    /**
     * Minutes sent in the last extend request, taken from lastDispatchTimeArrayList at
     * dispatchTimeIndex.
     */
    public int minute;
    public TextView textDispatchTime,textRemindTime;
    /**
     * Seconds left until dispatching ends; copied from the detail on each rebuild and lowered by
     * one on every tick for display.
     */
    public long lastDispatchTime;
    public ViewPager2 viewPager2;
    public LinearLayout layoutLastDispatchTime,layoutRemind;
    /**
     * From the arguments; the cancel button and the chat button are only set up when it is true.
     */
    public boolean isProcessing;
    /**
     * Reminder notify time (use time minus 15 minutes), written by setRemindTime and read by
     * checkNotifyTimeValid and getCalendarEventValue; null until setRemindTime runs.
     */
    public Calendar calendar;
    /**
     * Built from the order by setBookingRemind; setRemindTime must run after it because it writes
     * the notify time into this object.
     */
    public BookingRemind bookingRemind;

    //公用按鈕
    public static ChatMsgButton mChatMsgButton;

    /**
     * Set through setCallback and invoked when the user dismisses the cancel-success dialog, just
     * before finish, so it must be set before a cancel can succeed.
     */
    public Callback callback;

    /**
     * Lets the host learn that this order was cancelled.
     */
    public interface Callback{
        void callback();
    }


    /**
     * Order matters: findView must fill the view fields before setListener attaches to them and
     * before init reads the arguments and writes into those views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_booking_detail, container, false);
        findView();
        setListener();
        init();
        return root;
    }

    /**
     * Restarts polling and also fetches once right away, so the screen refreshes on every return
     * instead of waiting 5000 ms for the first poll.
     */
    @Override
    public void onResume() {
        super.onResume();
        ChatManager.getInstance().setActivity(activity);
        if (adViewPagerAdapter != null){
            adViewPagerAdapter.setHaveCarOriginalSize(true);
        }
        pollingState();
        getBookingOrderDetail();
    }


    /**
     * Stops the poll loop and the countdown; without this the runnable would keep fetching and the
     * timer would keep writing to views of a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
        if (dispatchCountDownTimer != null){
            dispatchCountDownTimer.cancel();
        }
    }

    /**
     * Request code 2 comes only from the chat button in setupChatMsgButton, so mChatMsgButton has
     * been assigned by then; returning from chat stops the button's animation.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case 2:
                mChatMsgButton.clearAnimation();
                break;
        }
    }

    /**
     * Every id must exist in fragment_booking_detail, because later code uses these fields without
     * null checks.
     */
    private void findView(){
        btnBack = root.findViewById(R.id.btn_back);
        clickableRecyclerView = root.findViewById(R.id.recyclerView);
        layoutLastDispatchTime = root.findViewById(R.id.layout_last_dispatch_time);
        layoutRemind = root.findViewById(R.id.layout_remind);
        textRemindTime = root.findViewById(R.id.text_remind_time);
        btnDispatchTime = root.findViewById(R.id.btn_dispatch_time);
        textDispatchTime = root.findViewById(R.id.text_dispatch_time);
        btnRemindChangeTime = root.findViewById(R.id.btn_remind_change_time);
        btnRemindConfirm = root.findViewById(R.id.btn_remind_confirm);
        btnCancel = root.findViewById(R.id.btn_cancel);
        viewPager2 = root.findViewById(R.id.viewpager_ad);
    }

    /**
     * Only wires buttons; the click handlers read state such as bookingState, bookingRemind and
     * calendar that init fills afterwards, which works because clicks arrive after onCreateView
     * returns.
     */
    private void setListener(){
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //新增延長時間
        btnDispatchTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLastDispatchTimeAlert(app.getString(R.string.booking_detail_last_dispatch_time_add));
            }
        });

        // Opens MenuHistory on tab index 2, the same destination used after a reminder is saved.
        btnRemindChangeTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, MenuHistory.class);
                Bundle bundle = new Bundle();
                bundle.putInt("tabIndex",2);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        btnRemindConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reminder is sent only when its notify time is still ahead of now; otherwise
                // the dialog's button reopens the booking page with the current bookingRemind and
                // its type.
                if(checkNotifyTimeValid()){
                    JDialog.showLoading(activity);
                    DoBookingRemind doBookingRemind = new DoBookingRemind(app, doBookingRemindHandler);
                    // DoBookingRemind reports to doBookingRemindHandler, which cancels the loading
                    // dialog shown just above.
                    doBookingRemind.executeOnExecutor(Executors.newSingleThreadExecutor(), doBookingRemind.new Request(bookingRemind));
                }else{
                    //日期無效
                    JDialog.showDialog(activity, app.getString(R.string.note), app.getString(R.string.menu_history_booking_remind_notify_date_invalid), -1, app.getString(R.string.understand), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Bundle bundle = new Bundle();
                            // The key is spelled booingRemind; the receiving page must read that
                            // exact key.
                            bundle.putSerializable("booingRemind",getBookingRemind());
                            bundle.putString("type",getBookingRemind().getType());
                            activity.changePage(Page.PAGE_BOOKING, bundle, null);
                            dialog.dismiss();
                        }
                    });
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelOrder();
            }
        });
    }


    /**
     * Reads the arguments (a list under bookingOrderDetailList, plus bookingState and
     * isProcessing) and runs the setup steps; each later step assumes bookingOrderDetail and
     * bookingState are already set.
     */
    private void init(){
        Bundle bundle = getArguments();
        // Only the first element is used, so the caller must pass a bundle whose list holds at
        // least one detail; a missing bundle or empty list throws here.
        bookingOrderDetail = ((ArrayList<BookingOrderDetail>) bundle.getSerializable("bookingOrderDetailList")).get(0);
        bookingState = (BookingState) bundle.getSerializable("bookingState");
        isProcessing = bundle.getBoolean("isProcessing");
        point = new ArrayList<>();

        if (isProcessing){
            // Shown for a processing order that allows cancelling or is a virtual dispatch; the
            // text color follows the appTypeNew string resource. Nothing in this method hides the
            // button.
            if (bookingOrderDetail.isCancelEnable() || bookingOrderDetail.isVirtualDispatch()) {
                btnCancel.setVisibility(View.VISIBLE);
                btnCancel.setTextColor(getResources().getColor(app.getString(R.string.appTypeNew).equals("173") ? R.color.text_btn : R.color.Light_Red));
            }
        }

        initBookingDetailAdapter();

        getBookingReaded();

        // setBookingRemind must precede setRemindTime, which writes the notify time into
        // bookingRemind and fills calendar.
        setBookingRemind();

        setLastDispatchTimeList();
        setLastDispatchTimeCountDown();

        //設定提醒時間
        setRemindTime();
        setAdMediaHaveCar();
        setAdAdapter();
        // Runs on every view creation, so the found-car dialog appears each time this screen is
        // opened for an accepted order.
        showFindDriverAlert();
        setupChatMsgButton();
        ChatManager.getInstance().setActivity(activity);
        // Chat topics are fetched only when the order has a non-empty mvpn.
        if (bookingOrderDetail.getOrderData() != null && !bookingOrderDetail.getOrderData().getMvpn().isEmpty()){
            getMqttInfo();
        }
    }

    /**
     * 在駕廣告
     */
    private void setAdMediaHaveCar() {
        // Stored coordinates as strings; an empty string makes the request below fall back to
        // LocationUtil's default position.
        String latitude = activity.getSharedPreferences("PickTeam",Activity.MODE_PRIVATE).getString("default_latitude", "");
        String longitude = activity.getSharedPreferences("PickTeam",Activity.MODE_PRIVATE).getString("default_longitude", "");
        // Only when no have-car booking ads are cached: a default have-car map entry is stored and
        // a fetch starts. Its callback keeps a non-empty result and rebuilds the pager; a null or
        // empty result leaves the cache as it was and rebuilds anyway.
        if (app.getAdSettings().getAdHaveCarBooking() == null){
            ArrayList<AdvertisementDatas> advertisementDatas = new ArrayList<>();
            advertisementDatas.add(AdvertisementDatas.DefaultHaveCarMap(activity));
            app.getAdSettings().setAdHaveCarMap(advertisementDatas);
            GetAdvertisementData adData = new GetAdvertisementData(app, activity, new OnTaskCompleted<ArrayList<AdvertisementDatas>>() {
                @Override
                public void onTaskCompleted(ArrayList<AdvertisementDatas> result) {
                    if (result != null && result.size() > 0){
                        app.getAdSettings().setAdHaveCarBooking(result);
                    }
                    setAdAdapter();
                }
            });

            // Asks for have_car ads in the booking context at the stored or default coordinates.
            GetAdvertisementData.Request request = adData.new Request("have_car"
                    , (latitude.length() <= 0) ? String.valueOf(LocationUtil.getDefaultLatLng().latitude) : latitude
                    ,(longitude.length() <= 0) ? String.valueOf(LocationUtil.getDefaultLatLng().longitude) : longitude
                    ,"booking");
            adData.executeOnExecutor(Executors.newSingleThreadExecutor(), request);
        }
        // Builds the pager from whatever is cached now, so the screen does not wait for the fetch.
        setAdAdapter();
    }

    /**
     * Drops uncached video ads from the shared app-wide list, then attaches a new pager adapter,
     * indicator and page callback when any ad remains; with an empty list the pager is left
     * untouched.
     */
    private void setAdAdapter() {
        if (app.getAdSettings().getAdHaveCarBooking() != null) {
            //先檢查影片快取
            for (int index = 0 ; index < app.getAdSettings().getAdHaveCarBooking().size() ; index++){
                AdvertisementDatas data = app.getAdSettings().getAdHaveCarBooking().get(index);
                if (data.getFormat().equals("video")) {
                    //檢查影片是否有下載
                    if (!app.getProxy().isCached((data.getFormat().equals("video")) ? data.getUrl() : data.getSecondUrl())){
                        // For a video the proxy has not cached, a 1x1, fully transparent VideoView
                        // pointed at the proxy URL is added to the title bar, so it takes no
                        // visible space.
                        ViewGroup layout = (ConstraintLayout) root.findViewById(R.id.title_bar);
                        VideoView videoView = new VideoView(activity);
                        videoView.setVideoPath(app.getProxy().getProxyUrl((data.getFormat().equals("video")) ? data.getUrl() : data.getSecondUrl()));
                        ConstraintLayout.LayoutParams videoViewParams = new ConstraintLayout.LayoutParams(1, 1);
                        videoView.setLayoutParams(videoViewParams);
                        videoView.setAlpha(0);
                        layout.addView(videoView);
                    }

                    //若影片沒下載下來就移除
                    if (data.getFormat().equals("video") && !app.getProxy().isCached((data.getFormat().equals("video")) ? data.getUrl() : data.getSecondUrl())){
                        app.getAdSettings().getAdHaveCarBooking().remove(data);
                        // The loop edits the list it walks, so stepping back keeps the element
                        // that slid into this slot from being skipped. For [videoA, image],
                        // removing videoA at index 0 sets index to -1, the loop increment brings
                        // it back to 0 and image is visited.
                        index--;
                    }
                }
            }
        }

        if (app.getAdSettings().getAdHaveCarBooking() != null && app.getAdSettings().getAdHaveCarBooking().size() > 0){
            adViewPagerAdapter = new AdViewPagerAdapter(app,activity,app.getAdSettings().getAdHaveCarBooking(),"have_car", "booking","Booking");
            viewPager2.setAdapter(adViewPagerAdapter);
            // Removes every existing decoration before adding the indicator, so repeated calls
            // leave exactly one indicator instead of stacking them.
            while (viewPager2.getItemDecorationCount() > 0) {
                viewPager2.removeItemDecorationAt(0);
            }
            viewPager2.addItemDecoration(new CirclePagerIndicatorDecoration());
            // The previous page callback is unregistered first for the same reason; otherwise each
            // rebuild would add another listener.
            if (onCircularPageChangeCallback != null) {
                viewPager2.unregisterOnPageChangeCallback(onCircularPageChangeCallback);
            }
            onCircularPageChangeCallback = new OnCircularPageChangeCallback(app,viewPager2, adViewPagerAdapter, "Booking", "Show");
            viewPager2.registerOnPageChangeCallback(onCircularPageChangeCallback);
        }
    }

    /**
     * Sends the booking type and id with no completion handler, so nothing here depends on its
     * outcome.
     */
    public final void getBookingReaded(){
        DoBookingOrderReaded doBookingOrderReaded = new DoBookingOrderReaded(app);
        doBookingOrderReaded.executeOnExecutor(Executors.newSingleThreadExecutor(),
            doBookingOrderReaded.new Request(bookingState.getType(),bookingState.getBookingId()));
    }


    /**
     * With no text list the adapter stays null, and getBookingOrderDetailHandler creates it once a
     * refetch brings one. The adapter also receives this fragment.
     */
    public final void initBookingDetailAdapter(){
        if(bookingOrderDetail.getTextArrayList()!= null) {
            bookingDetailAdapter = new BookingDetailAdapter(activity, bookingOrderDetail.getTextArrayList(),this);
            clickableRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
            clickableRecyclerView.setAdapter(bookingDetailAdapter);
        }
    }

    /**
     * Asks for confirmation first; only the OK button starts BookingCancelOrder, whose result goes
     * to bookingCancelOrderHandler. An exception while starting the task is swallowed, and then no
     * dialog follows.
     */
    public void cancelOrder() {
        JDialog.showDialog(activity, app.getString(R.string.note), app.getString(R.string.booking_cancel_mag), -1,
                app.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },
                app.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            BookingCancelOrder bookingCancelOrder = new BookingCancelOrder(bookingCancelOrderHandler);
                            bookingCancelOrder.executeOnExecutor(Executors.newSingleThreadExecutor(), bookingCancelOrder.new Request(bookingState.getType(), bookingState.getBookingId()));
                        } catch (Exception ex) {

                        }
                    }
                });
    }


    /**
     * Stages the payment in the app-wide app.mTmpMpayBean before starting PayMpaySelectPaymethod;
     * sid and qrId both take the booking's mvpn, and payMode is the booking type string followed
     * by the discount-cost label.
     */
    public void payOrder(String fare) {
        StringBuilder payMode = new StringBuilder();
        payMode.append(bookingState.getTypeString());
        payMode.append(app.getString(R.string.booking_delivery_detail_discount_cost));
        app.mTmpMpayBean = new TmpMpayBean();
        app.mTmpMpayBean.setSid(bookingState.getMvpn());
        app.mTmpMpayBean.setEncode("2");
        app.mTmpMpayBean.setQrId(bookingState.getMvpn());
        app.mTmpMpayBean.setAmt(fare);
        app.mTmpMpayBean.setDphwid("");
        app.mTmpMpayBean.setPayMode(payMode.toString());
        app.mTmpMpayBean.setBookingType(bookingState.getType());
        app.mTmpMpayBean.setBookingOrderId(bookingState.getBookingId());
        Intent intent = new Intent(activity, PayMpaySelectPaymethod.class);
        // Started through the activity with request code 1, so the result arrives at the host
        // activity's onActivityResult, not at this fragment's, which only handles code 2.
        activity.startActivityForResult(intent, 1);
    }

    /**
     * Same staging as payOrder with the discount as the amount; the only difference is
     * setPreFare(true).
     */
    public void payOrderDiscount(String discount) {
        StringBuilder payMode = new StringBuilder();
        payMode.append(bookingState.getTypeString());
        payMode.append(app.getString(R.string.booking_delivery_detail_discount_cost));
        app.mTmpMpayBean = new TmpMpayBean();
        app.mTmpMpayBean.setSid(bookingState.getMvpn());
        app.mTmpMpayBean.setEncode("2");
        app.mTmpMpayBean.setQrId(bookingState.getMvpn());
        app.mTmpMpayBean.setAmt(discount);
        app.mTmpMpayBean.setDphwid("");
        app.mTmpMpayBean.setPayMode(payMode.toString());
        app.mTmpMpayBean.setBookingType(bookingState.getType());
        app.mTmpMpayBean.setBookingOrderId(bookingState.getBookingId());
        app.mTmpMpayBean.setPreFare(true);
        Intent intent = new Intent(activity, PayMpaySelectPaymethod.class);
        activity.startActivityForResult(intent, 1);
    }

    /**
     * Dials only when the phone permission is granted and the booking has a contact; a null
     * contact also leads to the permission request, even when the permission is already held.
     */
    public void callCS(String phone) {
        if (checkPhonePermission() && bookingState.getContact() != null) {
            UiHelper.doDialAction(activity, phone, "");
        } else {
            requestPhonePermission();
        }
    }

    /**
     * Looks up the driver's numbers for this order's workId. Each entry with a title and a phone
     * becomes a button that opens the dialer, a cancel button is appended and the response hint is
     * the message. A null or empty lookup dials the pay telephone from the dispatch settings
     * instead.
     */
    public void callDriver() {
        if (checkPhonePermission() && isAdded()) {
            GetDriverPhone getDriverPhone = new GetDriverPhone(app, new OnTaskCompleted<GetDriverPhone.Response>() {
                @Override
                public void onTaskCompleted(GetDriverPhone.Response response) {
                    // isAdded is checked again because the lookup finishes later and the fragment
                    // may have been detached in the meantime.
                    if (response != null && response.getDialList() != null && response.getDialList().size() > 0 && isAdded()) {
                        ArrayList<CustomButton> customButtons = new ArrayList<>();
                        for (GetDriverPhone.Dial dial : response.getDialList()) {
                            if (dial != null && dial.getBtnTitle() != null && dial.getPhone() != null) {
                                customButtons.add(new CustomButton(dial.getBtnTitle(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // ACTION_DIAL only fills the number into the dialer; the
                                        // user still places the call.
                                        final Intent intent = new Intent(Intent.ACTION_DIAL);
                                        intent.setData(Uri.parse("tel:" + dial.getPhone()));
                                        startActivity(intent);
                                        dialog.dismiss();
                                    }
                                }));
                            }
                        }
                        customButtons.add(new CustomButton(app.getString(R.string.phone_state_call_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }));
                        JDialog.showDialog(activity, app.getString(R.string.note), response.getHint(), -1, customButtons.toArray());
                    } else {
                        UiHelper.doDialAction(activity, app.getDispatchSettings().getPayTelephone(), "1");
                    }
                }
            });
            getDriverPhone.executeOnExecutor(Executors.newSingleThreadExecutor(), getDriverPhone.new Request(bookingOrderDetail.getOrderData().getWorkId(), GetDriverPhone.MODE_BOOKING));
        } else {
            requestPhonePermission();
        }
    }


    /**
     * Hands the first element of the result list, or null when the list is null, to
     * getBookingOrderDetailHandler. Each call gets its own single-thread executor, so overlapping
     * fetches run side by side and can finish in any order.
     */
    public void getBookingOrderDetail() {
        GetBookingOrderDetail getBookingOrderDetail = new GetBookingOrderDetail(app, list -> getBookingOrderDetailHandler.onTaskCompleted(list == null ? null : list.get(0)));
        getBookingOrderDetail.executeOnExecutor(Executors.newSingleThreadExecutor(),getBookingOrderDetail.new Request(bookingState.getType(),String.valueOf(bookingState.getBookingId())));
    }

    /**
     * Clears every pending callback and message on handler, then schedules the first poll 5000 ms
     * out; calling it twice still leaves only one loop running.
     */
    public final void pollingState() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(runnable, 5000);
        }
    }

    /**
     * The labels are what the wheel shows; the minute values are what the extend request sends.
     */
    public final void setLastDispatchTimeList(){
        lastDispatchTimeArrayList = new ArrayList<>();
        lastDispatchTimeArrayList.add(new BookingOrderDetail.LastDispatchTime("30分鐘", 30));
        lastDispatchTimeArrayList.add(new BookingOrderDetail.LastDispatchTime("60分鐘", 60));
        lastDispatchTimeArrayList.add(new BookingOrderDetail.LastDispatchTime("90分鐘", 90));
    }

    /**
     * Builds a new bottom sheet on every call. The wheel starts at dispatchTimeIndex, the
     * selection listener updates it and OK reads it: picking the second row sets index 1 and sends
     * 60 minutes for this booking.
     */
    public final void showLastDispatchTimeAlert(String title) {
        listBottomSheetDialog = new BottomSheetDialog(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.slide_select_list, null);
        MtaxiButton btnCancel = (MtaxiButton) view.findViewById(R.id.btn_cancel);
        TextView textTitle = (TextView) view.findViewById(R.id.text_title);
        textTitle.setText(title);
        MtaxiButton btnOK = (MtaxiButton) view.findViewById(R.id.btn_ok);

        listBottomSheetDialog.setContentView(view);
        listBottomSheetDialog.dismiss();

        optionWheelLayout = view.findViewById(R.id.wheel_layout);
        ArrayList listOption = new ArrayList<String>();
        if (lastDispatchTimeArrayList != null) {
            for (BookingOrderDetail.LastDispatchTime lastDispatchTime : lastDispatchTimeArrayList) {
                listOption.add(lastDispatchTime.getDisplay());
            }
        }
        optionWheelLayout.setData(listOption);
        optionWheelLayout.setDefaultPosition(dispatchTimeIndex);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listBottomSheetDialog.dismiss();
            }
        });

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                minute = lastDispatchTimeArrayList.get(dispatchTimeIndex).getMinute();
                listBottomSheetDialog.dismiss();

                // bookingDelayWaitTimeHandler refetches the detail on success, which rebuilds the
                // countdown from the server's new value.
                BookingDelayWaitTime bookingDelayWaitTime = new BookingDelayWaitTime(bookingDelayWaitTimeHandler);
                bookingDelayWaitTime.executeOnExecutor(Executors.newSingleThreadExecutor(),bookingDelayWaitTime.new Request(bookingState.getBookingId(),bookingState.getType(),minute));
            }
        });


        optionWheelLayout.setOnOptionSelectedListener(new OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int position, Object item) {
                dispatchTimeIndex = position;
            }
        });

        listBottomSheetDialog.show();
    }

    /**
     * Shows the row and restarts the countdown when the detail allows increasing dispatch time,
     * otherwise hides the row and stops any timer. It runs in init and after every refetch, so the
     * timer always restarts from the latest server value.
     */
    public final void setLastDispatchTimeCountDown() {
        lastDispatchTime = bookingOrderDetail.getLastDispatchTime();
        if (bookingOrderDetail.isIncreaseDispatch()) {
            layoutLastDispatchTime.setVisibility(View.VISIBLE);
            // Cancelling and nulling first makes the following null check always pass, so a fresh
            // timer replaces any running one.
            if (dispatchCountDownTimer != null) {
                dispatchCountDownTimer.cancel();
                dispatchCountDownTimer = null;
            }
            if (dispatchCountDownTimer == null) {
                // lastDispatchTime is in seconds, so it is multiplied by 1000 for the timer's
                // millisecond duration. Each refresh rebuilds the timer from the server value, so
                // both the display and the finish time follow it.
                dispatchCountDownTimer = new CountDownTimer((lastDispatchTime * 1000), 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // The field, not millisUntilFinished, drives the display. With 3725
                        // seconds a tick lowers it to 3724, then 3724/3600 gives 1 hour, 3724%3600
                        // = 124 gives 124/60 = 2 minutes and 124%60 = 4 seconds, shown as 01:02:04
                        // in place of @Time.
                        lastDispatchTime--;
                        String strTime = String.format("%02d:%02d:%02d", lastDispatchTime / (60 * 60), (lastDispatchTime % (60 * 60)) / 60, (lastDispatchTime % (60 * 60)) % 60);
                        textDispatchTime.setText(app.getString(R.string.booking_detail_last_dispatch_time_title).replace("@Time", strTime));
                    }

                    @Override
                    public void onFinish() {
                        if (dispatchCountDownTimer != null) {
                            dispatchCountDownTimer.cancel();
                        }
                        // At zero the whole row is hidden; a later refetch that still allows
                        // increasing shows it again.
                        layoutLastDispatchTime.setVisibility(View.GONE);
                    }
                };

                dispatchCountDownTimer.start();
            }
        } else {
            layoutLastDispatchTime.setVisibility(View.GONE);
            if (dispatchCountDownTimer != null) {
                dispatchCountDownTimer.cancel();
            }
        }
    }

    /**
     * Parses the order's use time as yyyy/MM/dd HH:mm, moves it back 15 minutes and stores the
     * result in calendar, in bookingRemind's notify time and in the reminder text; a use time of
     * 10:00 gives 09:45. An unparseable use time is rethrown as a RuntimeException.
     */
    public final void setRemindTime(){
        layoutRemind.setVisibility(bookingOrderDetail.isRemind()?View.VISIBLE:View.GONE);
        calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        try {
            calendar.setTime(sdf.parse(bookingOrderDetail.getOrderData().getUseTime()));
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        calendar.add(Calendar.MINUTE,-15);
        bookingRemind.setNotifyTime(sdf.format(calendar.getTime()));
        textRemindTime.setText(app.getString(R.string.booking_detail_remind_title).replace("@Time",sdf.format(calendar.getTime())));
    }

    /**
     * The event is written only when the activity reports read-calendar permission; eventID is the
     * order id.
     */
    public final void insertCalendarEvent(String eventID) {

        if (activity.checkReadCalendarPermission())
            activity.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, getCalendarEventValue(eventID));
    }

    /**
     * The event runs from the notify time in calendar to 60 minutes later in the default time
     * zone. The title holds the reminder label, the call-car time, origin, any midway stops and
     * destination, each on its own line.
     */
    public final ContentValues getCalendarEventValue(String eventID){
        Calendar startTime = Calendar.getInstance();
        Calendar endTime = Calendar.getInstance();
        startTime.setTime(calendar.getTime());
        endTime.setTime(calendar.getTime());
        endTime.add(Calendar.MINUTE,60);

        StringBuilder description = new StringBuilder();
        // Midway lines are added only when getMidwayAddress is non-empty, and are then built from
        // getMidwayLocation, one line per stop, joined by newlines.
        if (bookingRemind.getMidwayAddress() != null && bookingRemind.getMidwayAddress().size() > 0) {
            for (Address address: bookingRemind.getMidwayLocation()) {
                if (description.length() > 0) description.append('\n');
                description.append(app.getString(R.string.booking_title_midway)).append("：").append(address.getDisplay());
            }
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        StringBuilder title = new StringBuilder();
        title.append(app.getString(R.string.menu_history_tab_booking_remind)).append('\n');
        title.append(app.getString(R.string.menu_history_tab_booking_remind_call_car)).append("：").append(sdf.format(startTime.getTime())).append('\n');
        title.append(app.getString(R.string.booking_title_origin)).append("：").append(bookingRemind.getOnLocation().getDisplay()).append('\n');

        title.append(description);
        // Adds a separator after the midway block only when it has content, so no empty line
        // appears before the destination.
        title.append((description.length() > 0) ? '\n' : "");
        title.append(app.getString(R.string.booking_title_destination)).append("：").append(bookingRemind.getOffLocation().getDisplay());

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.DTSTART, calendar.getTimeInMillis());
        values.put(CalendarContract.Events.DTEND, endTime.getTimeInMillis()); //一小時
        values.put(CalendarContract.Events.TITLE, title.toString());

        values.put(CalendarContract.Events.CALENDAR_ID, getCalendar());
        // The id is the order id repeated as a string: an order id of 123 gives 123123.
        values.put(CalendarContract.Events._ID, eventID + eventID);
        values.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

        return values;
    }

    /**
     * Returns the _ID of the first calendar that is visible and primary, or 0 when the query
     * returns nothing; the cursor is closed either way and the long id is narrowed to int.
     */
    public int getCalendar() {
        Uri calendars = CalendarContract.Calendars.CONTENT_URI;
        //查询条件
        String selection = "visible = 1 AND isPrimary = 1";
        Cursor managedCursor = activity.getContentResolver().query(calendars, null, selection, null, null);
        //只是简单的查询第一个账户
        long id = 0;
        if (managedCursor != null && managedCursor.moveToFirst()) {
            int idColumn = managedCursor.getColumnIndex(CalendarContract.Calendars._ID);
            id = managedCursor.getLong(idColumn);
        }
        if (managedCursor != null) {
            managedCursor.close();
        }
        return (int) id;
    }

    /**
     * Rebuilds bookingRemind from the current order data: order id as sn, order type, the reminder
     * label as name, on and off addresses and promo code. The notify time is not set here;
     * setRemindTime supplies it.
     */
    public final void setBookingRemind() {
        bookingRemind = new BookingRemind();
        // Integer.valueOf throws NumberFormatException when the order id is not a decimal integer.
        bookingRemind.setSn(Integer.valueOf(bookingOrderDetail.getOrderData().getId()));
        bookingRemind.setType(bookingOrderDetail.getOrderData().getOrderType());
        bookingRemind.setName(app.getString(R.string.menu_history_tab_booking_remind));
        bookingRemind.setOnLocation(bookingOrderDetail.getOrderData().getOnAddress());
        bookingRemind.setOffLocation(bookingOrderDetail.getOrderData().getOffAddress());
        bookingRemind.setPromoCode(bookingOrderDetail.getOrderData().getPromoCode());
    }

    public BookingRemind getBookingRemind(){
        return bookingRemind;
    }

    /**
     * True only when the notify time in calendar is strictly later than now; any exception, such
     * as calendar still being null, gives false.
     */
    public final boolean checkNotifyTimeValid() {
        try {
            Calendar startTime = Calendar.getInstance();
            startTime.setTime(calendar.getTime());

            long startTimeInMs = startTime.getTimeInMillis();
            long currentTimeInMs = System.currentTimeMillis();
            long diffTimeMs = startTimeInMs - currentTimeInMs;

            if (diffTimeMs > 0) {
                return true;
            }
        } catch (Exception ignored) {
        }

        return false;
    }


    /**
     * Shows the found-car dialog only when the order state text contains 接單 and the dispatch
     * settings carry a found-car message.
     */
    public final void showFindDriverAlert(){
        if(bookingOrderDetail.getOrderData() != null && bookingOrderDetail.getOrderData().getState().contains("接單")){
            if (app.getDispatchSettings() != null && app.getDispatchSettings().getBookingCarFoundMsg() != null){
                if (app.getDispatchSettings() != null){
                    JDialog.showDialog(activity, app.getString(R.string.booking_detail_find_car), app.getDispatchSettings().getBookingCarFoundMsg(), -1, app.getString(R.string.understand), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
            }
        }
    }

    /**
     * Opens the ID card editor with the order id, the current ID number and the alert; the
     * callback is registered after starting and refetches the detail once the editor reports back.
     */
    public void showEditIdCardNumber(BookingOrderDetail.BookingOrderDetailButton.Alert alert){
        EditPassengerIdCardFragment editPassengerIdCardFragment = new EditPassengerIdCardFragment();
        Bundle bundle = new Bundle();
        bundle.putString("orderId",bookingOrderDetail.getOrderData().getId());
        bundle.putString("idCardNumber",bookingOrderDetail.getOrderData().getIdCardNumber());
        bundle.putSerializable("alert", alert);
        editPassengerIdCardFragment.setArguments(bundle);
        startFragment(editPassengerIdCardFragment,"editPassengerIdCardFragment");
        editPassengerIdCardFragment.setCallBackData(new EditPassengerIdCardFragment.CallBackData() {
            @Override
            public void callBackData() {
                getBookingOrderDetail();
            }
        });
    }


    public void showTipAlert() {
        if (bookingOrderDetail.getOrderData().getTipShow() != null && bookingOrderDetail.getOrderData().getTipShow().getTipList() != null && bookingOrderDetail.getOrderData().getTipShow().getTipTitle().length() > 0){
            BookingSelectedAlertFragment bookingSelectedAlertFragment = new BookingSelectedAlertFragment();
            ArrayList<String> tipList = new ArrayList<>();
            for(int tip : bookingOrderDetail.getOrderData().getTipShow().getTipList()){
                String button = app.getString(R.string.booking_estimate_add_tip_title).replace("@tip",String.valueOf(tip));
                tipList.add(button);
            }

            // The "none" label is appended once, so the list has one more row than there are tip
            // amounts.
            tipList.add(app.getString(R.string.booking_estimate_none_tip_title));

            Bundle bundle = new Bundle();
            // The mode tells the shared selection fragment to show tips; showCarTypeAlert passes
            // the car-type mode instead.
            bundle.putInt("mode",bookingSelectedAlertFragment.getSelectedTip());
            bundle.putSerializable("title",bookingOrderDetail.getOrderData().getTipShow().getTipTitle());
            bundle.putSerializable("msg",bookingOrderDetail.getOrderData().getTipShow().getTipDesc());
            // selectedIndex ends at the last position whose amount matches the order's current
            // tip, or 0 if none matches; tips [50, 100] with a current tip of 100 give 1.
            int selectedIndex = 0;
            for (int i = 0 ;i < bookingOrderDetail.getOrderData().getTipShow().getTipList().size() ; i++){
                if (bookingOrderDetail.getOrderData().getTipShow().getTipList().get(i) == bookingOrderDetail.getOrderData().getTip()){
                    selectedIndex = i;
                }
            }
            bundle.putSerializable("selectedIndex",selectedIndex);
            bundle.putSerializable("tipList",tipList);
            bookingSelectedAlertFragment.setArguments(bundle);
            startFragment(bookingSelectedAlertFragment,"bookingDetail");
            bookingSelectedAlertFragment.setCallBackData(new BookingSelectedAlertFragment.CallBackData() {
                @Override
                public void callBackData(int position) {
                    int tip;
                    // Positions past the last tip amount are the appended "none" row and map to a
                    // tip of 0. With tips [50, 100] the labels are [50, 100, none], and
                    // position 2 sends 0.
                    tip = (position >= bookingOrderDetail.getOrderData().getTipShow().getTipList().size()) ? 0 : bookingOrderDetail.getOrderData().getTipShow().getTipList().get(position) ;
                    // Only a result carrying an alert shows a dialog; nothing here refetches the
                    // detail after the change.
                    OnTaskCompleted<DoBookingWithTip.BookingResult> Handler = new OnTaskCompleted<DoBookingWithTip.BookingResult>() {
                        @Override
                        public void onTaskCompleted(DoBookingWithTip.BookingResult result) {
                            if (result != null && result.getAlert() != null) {
                                JDialog.showDialog(activity, result.getAlert().getTitle(), result.getAlert().getMessage(), -1, result.getAlert().getButtonText(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                            }
                        }
                    };
                    DoBookingWithTip doBookingWithTip = new DoBookingWithTip(app,Handler);
                    // A tip change sends an empty car type together with the tip.
                    doBookingWithTip.executeOnExecutor(Executors.newSingleThreadExecutor(),doBookingWithTip.new Request(bookingOrderDetail.getOrderData().getOrderType(),bookingOrderDetail.getOrderData().getId(),"",tip));
                }
            });
        }
    }

    /**
     * Same selection fragment in car-type mode; it still requires a non-empty tip title, which is
     * also used as the dialog title.
     */
    public void showCarTypeAlert(){
        if (bookingOrderDetail.getOrderData().getTipShow() != null && bookingOrderDetail.getOrderData().getTipShow().getCarTypeList() != null && bookingOrderDetail.getOrderData().getTipShow().getTipTitle().length() > 0){
            BookingSelectedAlertFragment bookingSelectedAlertFragment = new BookingSelectedAlertFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("mode",bookingSelectedAlertFragment.getSelectedModeCarType());
            bundle.putSerializable("title",bookingOrderDetail.getOrderData().getTipShow().getTipTitle());
            bundle.putSerializable("msg",bookingOrderDetail.getOrderData().getTipShow().getTipDesc());
            bundle.putSerializable("bookingCarTypeList",bookingOrderDetail.getOrderData().getTipShow().getCarTypeList());
            bookingSelectedAlertFragment.setArguments(bundle);
            startFragment(bookingSelectedAlertFragment,"BookingSelectedAlertFragment");
            bookingSelectedAlertFragment.setCallBackData(new BookingSelectedAlertFragment.CallBackData() {
                @Override
                public void callBackData(int selectedIndex) {
                    // The index picked in the dialog points into the same car type list that was
                    // passed in.
                    String carType = bookingOrderDetail.getOrderData().getTipShow().getCarTypeList().get(selectedIndex);
                    OnTaskCompleted<DoBookingWithTip.BookingResult> Handler = new OnTaskCompleted<DoBookingWithTip.BookingResult>() {
                        @Override
                        public void onTaskCompleted(DoBookingWithTip.BookingResult result) {
                            if (result != null){
                                if (result.getAlert() != null) {
                                    JDialog.showDialog(activity, result.getAlert().getTitle(), result.getAlert().getMessage(), -1, result.getAlert().getButtonText(), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                }
                            }
                        }
                    };
                    DoBookingWithTip doBookingWithTip = new DoBookingWithTip(app,Handler);
                    // A car-type change sends the chosen type with a tip of 0.
                    doBookingWithTip.executeOnExecutor(Executors.newSingleThreadExecutor(),doBookingWithTip.new Request(bookingOrderDetail.getOrderData().getOrderType(),bookingOrderDetail.getOrderData().getId(),carType,0));
                }
            });
        }
    }


    /**
     * Sets up the static chat button only for a processing order with a non-empty mvpn; its
     * visibility follows isDrvChatRoom. Since the field is static, the most recently set-up screen
     * owns it, and the static updateChatMsgButton reaches it.
     */
    private void setupChatMsgButton() {
        if (isProcessing && bookingOrderDetail.getOrderData() != null && bookingOrderDetail.getOrderData().getMvpn() != null && !bookingOrderDetail.getOrderData().getMvpn().isEmpty()) {
            mChatMsgButton = ChatMsgButton.getInstance();
            mChatMsgButton.button = root.findViewById(R.id.btn_chatting);
            mChatMsgButton.button.setVisibility(bookingOrderDetail.getOrderData().isDrvChatRoom() ? View.VISIBLE : View.GONE);
            mChatMsgButton.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Before opening chat, stores the chat end time for the book wid as the use
                    // time plus one day, in epoch seconds; a 10:00 use time ends the chat at 10:00
                    // the next day. A parse failure is rethrown.
                    if (bookingOrderDetail.getOrderData().getBookWid() != null && !bookingOrderDetail.getOrderData().getBookWid().isEmpty()) {
                        try {
                            //進入聊天室後結束訂單24小時後再結束聊天室
                            String useTime = bookingOrderDetail.getOrderData().getUseTime();
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.TAIWAN);
                            Date date = sdf.parse(useTime);
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(date);
                            calendar.add(Calendar.DAY_OF_MONTH, 1);
                            ChatPreferences.setWorkEndTimeWithWid(bookingOrderDetail.getOrderData().getBookWid(), calendar.getTimeInMillis() / 1000);
                        } catch (ParseException e) {
                            throw new RuntimeException(e);
                        }
                    }

                    boolean needServerChat = mChatMsgButton.isAgent;
                    Intent intent = new Intent(activity, ChatActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("title", bookingOrderDetail.getOrderData().getMvpn() + " | " + app.getString(R.string.car_coming_car_no) + bookingOrderDetail.getOrderData().getCarId());
                    bundle.putString("wid", bookingOrderDetail.getOrderData().getBookWid());
                    bundle.putString("mid", bookingOrderDetail.getOrderData().getMid());
                    intent.putExtras(bundle);
                    // Request code 2 brings the result back to onActivityResult, which stops the
                    // button animation.
                    startActivityForResult(intent, 2);
                }
            });
            // Walks the saved chat for this wid from the newest item back and previews the first
            // one not sent by the user, then stops the animation; null items are skipped, and if
            // every item is the user's own the button stays as it is.
            if (bookingOrderDetail.getOrderData().getBookWid() != null && ChatPreferences.getChatItemListWithWid(bookingOrderDetail.getOrderData().getBookWid()) != null) {
                ArrayList<ChatItem> itemList = ChatPreferences.getChatItemListWithWid(bookingOrderDetail.getOrderData().getBookWid());
                for (int i = itemList.size() - 1; i >= 0; i--) {
                    ChatItem item = itemList.get(i);
                    if (item == null) {
                        continue;
                    }
                    if (!item.getMine()) {
                        mChatMsgButton.updateChatMsgButton(item.getTextMsg(), bookingOrderDetail.getOrderData().getBookWid());
                        mChatMsgButton.clearAnimation();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Entry point for code outside this fragment; does nothing until a chat button has been set
     * up.
     */
    public static void updateChatMsgButton(String textMsg, String wid) {
        if (mChatMsgButton != null) {
            mChatMsgButton.updateChatMsgButton(textMsg, wid);
        }
    }

    /**
     * When ChatManager has no MQTT info yet, it is fetched first and the topic lookup follows in
     * the callback whatever item comes back; otherwise the lookup runs at once.
     */
    public void getMqttInfo() {
        if (!MqttManager.getInstance().isConnected() && ChatManager.getInstance().getMqttInfoItem() != null && ChatManager.getInstance().getMqttInfoItem().get_topic_list() != null) {
            MqttManager.getInstance();
        }
        if (ChatManager.getInstance().getMqttInfoItem() == null) {
            new GetMqttInfo(new OnTaskCompleted<MqttInfoItem>() {
                @Override
                public void onTaskCompleted(MqttInfoItem mqttInfoItem) {
                    getMqttChatTopic();
                }
            }).executeOnExecutor(Executors.newSingleThreadExecutor());
        } else {
            getMqttChatTopic();
        }
    }

    /**
     * Uses the order's workId as the wid for topic lookup and storage.
     */
    private void getMqttChatTopic() {
        if (bookingOrderDetail.getOrderData() != null) {
            String wid = bookingOrderDetail.getOrderData().getWorkId();
            // && binds tighter than ||, so a lookup starts when a non-null wid has no stored
            // publish topics, or when stored topics exist and the first is non-null but shorter
            // than 5 characters; a stored first topic of abc, length 3, triggers a new lookup.
            if (wid != null && ChatPreferences.getPublishTopicWithWid(wid) == null || ChatPreferences.getPublishTopicWithWid(wid) != null && ChatPreferences.getPublishTopicWithWid(wid).size() > 0 && ChatPreferences.getPublishTopicWithWid(wid).get(0) != null && ChatPreferences.getPublishTopicWithWid(wid).get(0).length() < 5) {
                WidMqttChatTopicGet widMqttChatTopicGet = new WidMqttChatTopicGet(app, new OnTaskCompleted<WidMqttChatTopicGet.Result>() {
                    @Override
                    public void onTaskCompleted(WidMqttChatTopicGet.Result result) {
                        // On result, stores the publish and subscribe topics under wid with the
                        // value 3, marks the wid as a booking with its use time and pickup
                        // display, and subscribes to each returned topic.
                        ChatManager.getInstance().subscribeFromAnswer();
                        ChatPreferences.setChatInfoWithWid(wid, 3, result.getPublish(), result.getSubscribe());
                        ChatPreferences.setIsBookWithWid(wid, true, bookingOrderDetail.getOrderData().getUseTime(), bookingOrderDetail.getOrderData().getOnAddress().getDisplay());
                        if (result.getSubscribe() != null && result.getSubscribe().size() > 0) {
                            for (String subscribe : result.getSubscribe()) {
                                MqttManager.getInstance().subscribe(subscribe);
                            }
                        }
                        try {
                            // Then requests the chat answer with mid. plus the order mid; its
                            // callback closes the loading dialog and, when the JSON response
                            // parses to an item with a sub name, saves that name for the wid the
                            // result reports.
                            new DoChatAnswer(wid, "mid." + bookingOrderDetail.getOrderData().getMid(), new OnTaskCompleted<ChatAnsResult>() {
                                @Override
                                public void onTaskCompleted(ChatAnsResult result) {
                                    JDialog.cancelLoading();
                                    String response = result.get_response();
                                    String wid = result.get_wid();
                                    ChatAnswerItem item = new Gson().fromJson(response, ChatAnswerItem.class);
                                    if (item != null) {
                                        String subName = item.getSubName();
                                        if (subName != null) {
                                            ChatPreferences.setUserNameWithWid(wid, subName);
                                        }
                                    }
                                }
                            }).executeOnExecutor(Executors.newSingleThreadExecutor());
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
                widMqttChatTopicGet.executeOnExecutor(Executors.newSingleThreadExecutor(), widMqttChatTopicGet.new Request(wid));
            }
        }
    }

    public void setCallback(Callback callback){
        this.callback = callback;
    }

    /**
     * A non-null sn replaces the order-id sn in bookingRemind, adds the calendar event keyed by
     * order id and opens MenuHistory on tabIndex 2. bookingRemind is rebuilt from the order after
     * any non-null sn. A null sn shows the no-response dialog.
     */
    public final OnTaskCompleted<Integer> doBookingRemindHandler = new OnTaskCompleted<Integer>() {
        @Override
        public void onTaskCompleted(Integer sn) {
            JDialog.cancelLoading();
            if (sn != null) {
                if (bookingRemind != null) {
                    bookingRemind.setSn(sn);
                    insertCalendarEvent(bookingOrderDetail.getOrderData().getId());

                    Intent intent = new Intent(activity, MenuHistory.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("tabIndex",2);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }

                // setRemindTime must follow setBookingRemind, because the rebuilt object has no
                // notify time until setRemindTime recomputes calendar and writes it.
                setBookingRemind();
                setRemindTime();
            } else {
                JDialog.showDialog(activity, app.getString(R.string.note), app.getString(R.string.no_resp), -1, app.getString(R.string.understand), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        }
    };

    /**
     * Only a true result refetches, and the refetch restarts the countdown with the extended time.
     */
    public OnTaskCompleted<Boolean> bookingDelayWaitTimeHandler = new OnTaskCompleted<Boolean>() {
        @Override
        public void onTaskCompleted(Boolean result) {
            if (result) {
                getBookingOrderDetail();
            }
        }
    };
    /**
     * Exactly OK means success: that dialog runs callback and closes the screen when dismissed.
     * Any other non-null text is shown as the error message, and null shows the generic failure
     * text. Exceptions while showing the dialogs are swallowed.
     */
    public OnTaskCompleted<String> bookingCancelOrderHandler = new OnTaskCompleted<String>() {
        @Override
        public void onTaskCompleted(String result) {
            try {
                if (result != null) {
                    if (result.equals("OK")) {
                        JDialog.showDialog(activity,app.getString(R.string.note),app.getString(R.string.booking_delivery_cancel_order_success),-1,app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                callback.callback();
                                finish();

                            }
                        });
                    } else {
                        JDialog.showDialog(activity,app.getString(R.string.note),result,-1,app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                } else {
                    JDialog.showDialog(activity,app.getString(R.string.note),app.getString(R.string.booking_delivery_cancel_order_failure),-1,app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
            } catch (Exception ignored) {
            }
        }
    };
    /**
     * Ignores null results and details without a text list, so a failed poll leaves the screen
     * unchanged.
     */
    public OnTaskCompleted<BookingOrderDetail> getBookingOrderDetailHandler = new OnTaskCompleted<BookingOrderDetail>() {
        @Override
        public void onTaskCompleted(BookingOrderDetail bookingOrderDetail) {
            if (bookingOrderDetail != null && bookingOrderDetail.getTextArrayList() != null) {
                // The parameter shadows the field, so the assignment and the later reads go
                // through BookingDetail.this explicitly.
                BookingDetail.this.bookingOrderDetail = bookingOrderDetail;
                if (bookingDetailAdapter == null) {
                    initBookingDetailAdapter();
                } else {
                    // Clears and refills the existing adapter instead of replacing it, keeping the
                    // same adapter instance on the RecyclerView.
                    bookingDetailAdapter.clear();
                    bookingDetailAdapter.setList(BookingDetail.this.bookingOrderDetail.getTextArrayList());
                }
                // Keeps the countdown aligned with the server after every poll; if increasing
                // dispatch is no longer allowed, the row is hidden and the timer stopped.
                setLastDispatchTimeCountDown();
                // Same visibility rule as in init; a refetch can show the cancel button but never
                // hides it.
                if (isProcessing && (BookingDetail.this.bookingOrderDetail.isCancelEnable() || BookingDetail.this.bookingOrderDetail.isVirtualDispatch())) {
                    btnCancel.setVisibility(View.VISIBLE);
                    btnCancel.setTextColor(activity.getResources().getColor(app.getString(R.string.appTypeNew).equals("173") ? R.color.text_btn : R.color.Light_Red));
                }

                // Chat setup is retried when the book wid has no stored publish topics or its
                // first stored topic is empty; getMqttInfo then checks topics stored under workId.
                if (bookingOrderDetail.getOrderData() != null && bookingOrderDetail.getOrderData().getMvpn().length() > 0){
                    if(ChatPreferences.getPublishTopicWithWid(bookingOrderDetail.getOrderData().getBookWid()) == null
                        || (ChatPreferences.getPublishTopicWithWid(bookingOrderDetail.getOrderData().getBookWid()) != null
                        && ChatPreferences.getPublishTopicWithWid(bookingOrderDetail.getOrderData().getBookWid()).size() > 0
                        && ChatPreferences.getPublishTopicWithWid(bookingOrderDetail.getOrderData().getBookWid()).get(0).length() == 0)){
                        getMqttInfo();
                    }
                }
            }
        }
    };

}
