package com.obtetec.gettaxi.callcar;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.obtetec.gettaxi.AutocompleteAddress;
import com.obtetec.gettaxi.DispatchActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.OnTaskCompletedOld;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.Signing.EditSigningFragment;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.ZendeskManager;
import com.obtetec.gettaxi.adapter.AdViewPagerAdapter;
import com.obtetec.gettaxi.adapter.WorkAdapter;
import com.obtetec.gettaxi.asynctask.ChgMpayFCC07_2;
import com.obtetec.gettaxi.asynctask.GetAdvertisementData;
import com.obtetec.gettaxi.asynctask.GetOffCarAudio;
import com.obtetec.gettaxi.asynctask.GetPayFare;
import com.obtetec.gettaxi.asynctask.GetPreFare;
import com.obtetec.gettaxi.asynctask.GetPreFareDirection;
import com.obtetec.gettaxi.asynctask.GetRecomSuccessList;
import com.obtetec.gettaxi.asynctask.GetTMCRoute;
import com.obtetec.gettaxi.asynctask.GetWorkIdDetail;
import com.obtetec.gettaxi.asynctask.OnCarHelpSave;
import com.obtetec.gettaxi.asynctask.OnCarPressCheckFCC07_1;
import com.obtetec.gettaxi.asynctask.OnCarToDriver;
import com.obtetec.gettaxi.asynctask.QryOnCarCoupon;
import com.obtetec.gettaxi.asynctask.SigningCusEditAddr;
import com.obtetec.gettaxi.asynctask.UpdatePoint;
import com.obtetec.gettaxi.asynctask.WorkIdListRedoAck;
import com.obtetec.gettaxi.asynctask.WorkIdOnCarStateUp;
import com.obtetec.gettaxi.asynctask.ZendeskGetTicketIdByQuery;
import com.obtetec.gettaxi.asynctask.ZendeskUpdateFields;
import com.obtetec.gettaxi.asynctask._178Result;
import com.obtetec.gettaxi.bean.AdvertisementDatas;
import com.obtetec.gettaxi.bean.DirectionBean;
import com.obtetec.gettaxi.bean.OffCarAudio;
import com.obtetec.gettaxi.bean.Offset;
import com.obtetec.gettaxi.bean.OnCarPromptBean;
import com.obtetec.gettaxi.bean.PayCardBean;
import com.obtetec.gettaxi.bean.TmpMpayBean;
import com.obtetec.gettaxi.bean.Welfare;
import com.obtetec.gettaxi.chatting.activity.ChatActivity;
import com.obtetec.gettaxi.chatting.api.GetMqttInfo;
import com.obtetec.gettaxi.chatting.item.ChatItem;
import com.obtetec.gettaxi.chatting.item.ChatMsgButton;
import com.obtetec.gettaxi.chatting.item.MqttInfoItem;
import com.obtetec.gettaxi.chatting.utils.ChatManager;
import com.obtetec.gettaxi.chatting.utils.ChatPreferences;
import com.obtetec.gettaxi.chatting.utils.ChatUtils;
import com.obtetec.gettaxi.chatting.utils.MqttManager;
import com.obtetec.gettaxi.chatting.view.Message;
import com.obtetec.gettaxi.chatting.view.MessagesFixtures;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.CarInfo;
import com.obtetec.gettaxi.data.DispatchState;
import com.obtetec.gettaxi.data.Page;
import com.obtetec.gettaxi.data.PayMethod;
import com.obtetec.gettaxi.data.PayState;
import com.obtetec.gettaxi.data.PreFare;
import com.obtetec.gettaxi.data.Work;
import com.obtetec.gettaxi.database.HistoryDb;
import com.obtetec.gettaxi.database.WorkDb;
import com.obtetec.gettaxi.menu.MenuMember;
import com.obtetec.gettaxi.pay.PayDB;
import com.obtetec.gettaxi.pay.PayMpayDriverRefused;
import com.obtetec.gettaxi.pay.PayMpayPaperSigning;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.gettaxi.ws.GetOnCarHelperResp;
import com.obtetec.util.AdapterLinearLayout;
import com.obtetec.util.CirclePagerIndicatorDecoration;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.DrawableUtil;
import com.obtetec.util.JDialog;
import com.obtetec.util.LocationUtil;
import com.obtetec.util.MapApiType;
import com.obtetec.util.OnCircularPageChangeCallback;
import com.obtetec.util.StrikeThroughSpanTextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * As the camera-move listener it shrinks the ad carousel back from its original size once the user
 * or the code moves the map; onMapReady registers it through mapUiSettings.
 */
public class OnCar extends DispatchActivity implements GoogleMap.OnCameraMoveStartedListener {

    public GoogleMap mapView;
    public SupportMapFragment mapFragment;
    /**
     * The seven marker icons, including CAR_IMG, are built inside onMapReady, so they are null
     * until the map is ready; addMarker and the car-marker code use them, and they only run once
     * mapView is set.
     */
    public BitmapDescriptor ORIGNIN_POSITION_IMG;
    public BitmapDescriptor DESTINATION_POSITION_IMG;
    public BitmapDescriptor POINT_POSITION_IMG;
    public BitmapDescriptor ORIGNIN_POSITION_ARRIVED_IMG;
    public BitmapDescriptor DESTINATION_POSITION_ARRIVED_IMG;
    public BitmapDescriptor POINT_POSITION_ARRIVED_IMG;
    public BitmapDescriptor CAR_IMG;

    /**
     * Snapshot of the focused order. initCarInfo copies work, carInfo, dispatchState and payState
     * from app.getFocusWork(), so every later read sees the values from the last initCarInfo call,
     * not live server data.
     */
    public Work work;
    public CarInfo carInfo;
    public int dispatchPayIndex; //對應當下訂單付款方式
    public PayState payState;
    public DispatchState dispatchState;

    public Marker carMarker;
    public Polyline polyline;
    public ArrayList<PolylineOptions> polylineOptionList;
    public PolylineOptions polylineOptions;
    public PreFare preFare;
    public String arriveTime;
    /**
     * Redraw flags. addMarker clears and redraws the map only while isUpdateMarker is true and
     * then resets it. doDirection(ArrayList) refits the camera only while isUpdateCamera is true
     * and then resets it, so the camera jumps to the route once per initCarInfo call and not on
     * every route refresh.
     */
    public boolean isUpdateMarker, isUpdateCamera;
    /**
     * The extraMidUdt value the user last acknowledged in showUpdatePointAlert. doDirection shows
     * the changed-points alert while the work's current value differs from this, so an empty start
     * value makes any non-empty update time trigger it once.
     */
    public String showUpdatePointTime  = "";
    /**
     * Set in initCarInfo when the order's dispatch state reports readOnly "1". It hides the
     * editing buttons, the destination editing, the on-car prompt and the invite text.
     */
    public boolean readOnly;
    public SharedPreferences pickTeamSetting, businessSetting;
    /**
     * paySuccess is set by onPaySuccess and locks point editing. payFailure is set after a failure
     * dialog and stops onFocusWorkGetState from querying the result again.
     */
    public boolean paySuccess;
    public boolean payFailure;
    public Dialog changePointAlert;
    /**
     * Set by showNoneMeterAlert so the no-meter fare alert is raised at most once per activity
     * instance, even though both initCarInfo and onFocusWorkGetState check for it.
     */
    public boolean isShowNoneMeterAlert = false;
    public DirectionBean directionBean;
    public GradientDrawable drawable = new GradientDrawable();

    /**
     * The running payment-result query. getPayResult cancels it while it is still RUNNING before
     * starting a new one, so only the latest query shows a dialog.
     */
    public _178Result payResult;
    /**
     * The arrive point seen when the pre-fare route was last drawn. When dispatchState's arrive
     * point moves past it, doDirection empties the cached polylines and fetches the route again,
     * and doDirection(DirectionBean, true) draws the segmented route only while this index is not
     * above the segment count.
     */
    public int arrivePointIndex = 0;
    public Boolean isShowViewButton = Boolean.TRUE;

    public String hintMsg; //邀請碼文字
    public int inviteCount; //成功邀請次數

    public Dialog mHelpDialog;
    /**
     * Set to true by isLockDiscountPay() when the dynamic flag matches its list. Nothing in this
     * class sets it back to false, so once true it stays true for the activity's life.
     */
    public boolean isLockDiscountPay;

    /**
     * The last computed camera target, from onMapReady or setCameraUpdate. The retarget button
     * replays it before it falls back to the car or device location.
     */
    public CameraUpdate cameraUpdate;

    //畫面元件
    public MtaxiButton btnOpenCoupon, btnPay, btnPersonal, btnRetarget, btnPaymethodChange,
            btnDriverInfo, btnCallCS, btnMoreWork, btnShare, btnGetCoupon, btnOther, btnPaySupport,
            btnEmailSetting, btnFuck2, btnOffset, btnDispatchInfo;
    public TextView textDriver, textRating, textCarNo, textDriverNo, textPaymethod, textFare,
            textPreFarePrice, textPayHint, textUserName, textUserPhone, textInvite,
            textCoupon, textWid, textMidPointAddress, textMidPointHint, textTitle, textTip;
    public StrikeThroughSpanTextView textOriginalFare;
    public ImageView imgDriver, imgEditDest;
    public LinearLayout viewButtons, viewWork, viewContactDriver, addView,
            layoutFare, layoutMidPoint;
    public HorizontalScrollView viewOtherWork;
    public AdapterLinearLayout viewOtherWorkMain;
    public WorkAdapter adapter;
    public BottomSheetBehavior slideBottomLayout;
    public ChatMsgButton mChatMsgButton;
    public ConstraintLayout layoutMap;
    public View viewOffset;
    public Dialog meterEditAddressDialog;
    public ViewPager2 viewPager2;
    public OnCircularPageChangeCallback onCircularPageChangeCallback;
    public AdViewPagerAdapter adViewPagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a successful login the method stops after the base class setup: no layout is set
        // and the view fields stay null. The order findView, setListener, init matters, because
        // setListener needs the bound views and init already refreshes them through
        // onFocusWorkGetState.
        if(!app.isLoginSuccess())
            return;
        setContentView(R.layout.activity_on_car);
        findView();
        setListener();
        init();
    }

    @Override
    public void onStart() {
        // Any exception from the base onStart is dropped, so the start continues without it.
        try {
            super.onStart();
        } catch (java.lang.Exception ex) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The chat singleton is pointed at this instance on each resume, because another screen
        // may have taken it over while this one was in the background.
        ChatManager.getInstance().setActivity(this);

        // When no MQTT connection info is cached yet, it is fetched in the background, and on
        // completion the chat room is started for the booking work id if one exists, otherwise for
        // the order's own work id.
        if (ChatManager.getInstance().getMqttInfoItem() == null) {
            new GetMqttInfo(new OnTaskCompleted<MqttInfoItem>() {
                @Override
                public void onTaskCompleted(MqttInfoItem result) {
                    ChatManager.getInstance().startChattingRoom(OnCar.this, ((dispatchState.getBookWid() != null) && (dispatchState.getBookWid().length() > 0)) ? dispatchState.getBookWid() : work.getWorkId());
                }
            }).executeOnExecutor(Executors.newSingleThreadExecutor());
        }
        // The registered listener has empty handlers, so location updates reach it but are not
        // used here.
        registerLocationListener(locationListener);
        setPreFareInfo();
        // Everything below reads the payment state, so the rest of the resume work is skipped when
        // no order or no pay state is loaded.
        if(work == null || (work != null && work.getPayState() == null)){
            return;
        }
        //判斷付款提示訊息是否不正常
        if (work.getPayState().getState() == 1) {
            // Pay state 1 counts as paid. onPaySuccess(true) may also query and show the result,
            // unless the success or failure dialog was already acknowledged.
            onPaySuccess(true);
        }
        if(dispatchPayIndex == 4 || dispatchPayIndex == 7 || dispatchPayIndex == 3){ //若付款方式為簽單，可使用領現
            btnPaySupport.setVisibility(View.VISIBLE);
        }
        // onActivityResult case 4 sets this flag after a successful switch to cash, so the paid
        // look is restored on later resumes without a new query.
        if(businessSetting.getBoolean("isPaySupportSuccess", false)){
            onPaySuccess(false);
        }

        // Card lookup for the method label. Code 1 uses the third-party pay id when paymethodV2 is
        // non-empty, otherwise the encoded card number. Code 8 uses the reimbursed card number
        // saved in preferences when one is stored. With any other code cardBean stays null and the
        // label is shown without card details.
        PayCardBean cardBean = null;
        if (payState.getPaymethod() == 1) {
            PayDB payDb = new PayDB(app);
            payDb.open();
            if(payState.getPaymethodV2().length() > 0){
                cardBean = payDb.getThirdPayByPayId(payState.getPaymethodV2());
            }else{
                cardBean = payDb.getCreditCardByEncodeNum(payState.getEncodeCardNo());
            }
            payDb.close();
        }else if(payState.getPaymethod() == 8 && businessSetting.contains("reimbursedCardNum") && businessSetting.getString("reimbursedCardNum", "").length() > 0){
            PayDB payDb = new PayDB(app);
            payDb.open();
            cardBean = payDb.getCreditCardByNum(businessSetting.getString("reimbursedCardNum", ""));
            payDb.close();
        }
        UiHelper.setPaymethodView(app, textPaymethod, new PayMethod(payState.getPaymethod(), ""), cardBean, false, new Welfare(payState.getWelfare(), payState.getWelfareUrl()));

        // The order was re-dispatched to another work id and the sync flag is still set, so the
        // screen reloads it and acknowledges the redo.
        if((work != null && work.getDispatchState() != null) && (work.getDispatchState().getRedoWid().length() > 0) && app.isSyncRedoWid()){
            changeRedoWid();
        }

        //啟動輪播
        if(adViewPagerAdapter != null && adViewPagerAdapter.getItemCount() > 0){
            if(onCircularPageChangeCallback != null){
                onCircularPageChangeCallback.setCountDownTimer(viewPager2.getCurrentItem());
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(onCircularPageChangeCallback != null){
            onCircularPageChangeCallback.setPause();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(onCircularPageChangeCallback != null){
            onCircularPageChangeCallback.setPause();
        }
    }

    /**
     * All four handlers are empty, so the listener only keeps location updates registered while
     * this screen is resumed.
     */
    public LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
        }
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
        public void onProviderEnabled(String provider) {
        }
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public void onBackgroundWorkGetState(Work work) {
        super.onBackgroundWorkGetState(work);

        // The adapter's overridden notifyDataSetChanged, from setMoreCar, also resizes the
        // other-works strip to the new content width.
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onWorkListChange() {
        // A pending redo reloads the order through changeRedoWid and skips both the list rebuild
        // and the base handler. Otherwise the list of other orders is rebuilt before the base
        // class handles the change. This reads work.getDispatchState() without a null check.
        if((work.getDispatchState().getRedoWid().length() > 0) && app.isSyncRedoWid()){
            changeRedoWid();
        }else{
            setMoreCar();
            super.onWorkListChange();
        }
    }

    @Override
    public void onFocusWorkGetState() {
        if(work != null){
            //判斷訂單是否到達
            if(work.getDispatchState() != null && work.getProcessState() != 5){
                // Process state 5 is written before the dialog, so the on-car question is raised
                // once per work object even though this callback runs again on each state update.
                work.setProcessState(5);
                showOnCarDialog();
            }
            // A non-empty mid-point update time refreshes the destination-edit hint for the
            // current points.
            if(work.getExtraMidUdt().length() > 0)
                showEditDest(work.getDispatchState().getPoint());
            // A redo reloads the order and returns, which skips the refresh steps below and also
            // the super.onFocusWorkGetState() call at the end.
            if((work.getDispatchState() != null) && (work.getDispatchState().getRedoWid() != null) && (work.getDispatchState().getRedoWid().length() > 0 && app.isSyncRedoWid())){
                changeRedoWid();
                return;
            }else{
                // Normal refresh: the bottom-sheet padding, then the route and markers, then the
                // payment state (state 1 paid, state -1 queried once while payFailure and the
                // failure-alert flag are both unset), then the driver details, fare alerts and
                // hint views.
                setMapPadding();
                //重新取方向圖
                doDirection();

                //判斷是否付款成功
                if((work.getPayState() != null) && (work.getPayState().getState() == 1) && (!paySuccess) ){
                    onPaySuccess(true);
                }

                // A car-number text shorter than 5 characters means the driver details have not
                // been filled in yet; diversified cars are refreshed on every update.
                if((textCarNo.getText().length() < 5) || (carInfo != null && carInfo.isDiversified())){ //如果沒有車牌資訊時
                    setDriverInfo();
                }

                //例外或是超時
                if((work.getPayState() != null) && (work.getPayState().getState() == -1) && (!payFailure) && (!businessSetting.getBoolean("isShowPayFailureAlert", false)))
                    getPayResult();

                //判斷訂單價格或地址是否有改變
                if((meterEditAddressDialog != null && meterEditAddressDialog.isShowing()) && (work.getFixfareUdt().length() > 0)){
                    // A fixed-fare update closes the open no-meter dialog. showNoneMeterAlert
                    // creates a new dialog only while meterEditAddressDialog is null, and only
                    // that dialog's button handler sets it back to null.
                    meterEditAddressDialog.dismiss();
                }
                // The same no-meter check as in initCarInfo. It runs only for cars whose meter is
                // METER_NONE, while the user has not agreed to no-meter fares and the alert has
                // not been shown yet.
                if((dispatchState != null) && (carInfo.getMeter() != null) && (carInfo.getMeter().equals(CarInfo.METER_NONE)) && (!isShowNoneMeterAlert) && (!app.isAgreeNoMeterFare())){
                    if(dispatchState.getPreFare() != null){
                        preFare = dispatchState.getPreFare();
                        // The alert names the last point, preferring its localized display text
                        // over the default one.
                        showNoneMeterAlert(dispatchState.getPoint().get(dispatchState.getPoint().size() - 1).getLocaleDisplay().length() > 0 ? dispatchState.getPoint().get(dispatchState.getPoint().size() - 1).getLocaleDisplay() : dispatchState.getPoint().get(dispatchState.getPoint().size() - 1).getDisplay());
                    }else if(dispatchState.getPreFare() == null){ //等待中
                        if(dispatchState.getPoint().size() == 1){ //指定搬運的訂單，目的地是空的
                            showNoneMeterAlert("");
                        }else{
                            getPreFare();
                        }
                    }
                }

                // These three views depend on fields that may have changed in this update, so they
                // are refreshed on every pass.
                showContactDriver();
                showCouponAndTip();
                showArriveMidwayHint();
            }
        }
        super.onFocusWorkGetState();
    }

    @Override
    public void onDetailUpdate(GetWorkIdDetail.Response response) {
        super.onDetailUpdate(response);
        // Detail updates for other orders are ignored. For the focused order the markers are
        // flagged for redraw and all order views are rebuilt.
        if (work.getWorkId().equals(response.getWork().getWorkId())) {
            isUpdateMarker = true;
            initCarInfo();
        }
    }

    private void findView(){
        btnOpenCoupon = (MtaxiButton) findViewById(R.id.btn_open_coupon);
        btnPay = (MtaxiButton) findViewById(R.id.btn_pay);
        btnPersonal = (MtaxiButton) findViewById(R.id.btn_personal);
        btnRetarget = (MtaxiButton) findViewById(R.id.btn_retarget);
        btnPaymethodChange = (MtaxiButton) findViewById(R.id.btn_pay_change);
        btnDriverInfo = (MtaxiButton) findViewById(R.id.btn_driver_info);
        viewButtons = (LinearLayout) findViewById(R.id.view_buttons);
        btnCallCS = (MtaxiButton) findViewById(R.id.btn_call_cs);
        textDriver = (TextView) findViewById(R.id.text_driver);
        textRating = (TextView) findViewById(R.id.text_driver_rating);
        textCarNo = (TextView) findViewById(R.id.text_car_no);
        textDriverNo = (TextView) findViewById(R.id.text_driver_no);
        viewWork = (LinearLayout) findViewById(R.id.view_work);
        viewOtherWorkMain = (AdapterLinearLayout) findViewById(R.id.view_other_work_main);
        viewOtherWork = (HorizontalScrollView) findViewById(R.id.view_other_work);
        btnMoreWork = (MtaxiButton) findViewById(R.id.btn_more_work);
        imgDriver = (ImageView) findViewById(R.id.img_driver);
        textPaymethod = (TextView) findViewById(R.id.text_pay_method);
        // The bottom-sheet behaviour is taken from view_slide_menu; initCarInfo later looks up the
        // same id as a NestedScrollView to measure it once laid out.
        slideBottomLayout = BottomSheetBehavior.from(findViewById(R.id.view_slide_menu));
        btnShare = (MtaxiButton) findViewById(R.id.btn_share);
        btnGetCoupon = (MtaxiButton) findViewById(R.id.btn_get_coupon);
        textFare = (TextView) findViewById(R.id.text_fare);
        textPreFarePrice = (TextView) findViewById(R.id.text_pre_fare_price);
        textPayHint = (TextView) findViewById(R.id.text_pay_hint);
        imgEditDest = (ImageView) findViewById(R.id.img_edit_dest);
        textUserName = (TextView) findViewById(R.id.text_user_name);
        textUserPhone = (TextView) findViewById(R.id.text_user_phone);
        btnOther = (MtaxiButton) findViewById(R.id.btn_other);
        addView = (LinearLayout) findViewById(R.id.addView);
        btnFuck2 = (MtaxiButton) findViewById(R.id.fuck2);
        btnPaySupport = (MtaxiButton) findViewById(R.id.btn_pay_support);
        viewContactDriver = (LinearLayout) findViewById(R.id.view_contact_driver);
        btnEmailSetting = (MtaxiButton) findViewById(R.id.btn_email_setting);
        textInvite = (TextView) findViewById(R.id.text_invite);
        layoutMap = (ConstraintLayout) findViewById(R.id.layout_map);
        textCoupon = (TextView) findViewById(R.id.text_coupon);
        layoutFare = (LinearLayout) findViewById(R.id.layout_fare);
        textOriginalFare = (StrikeThroughSpanTextView) findViewById(R.id.text_original_fare);
        textTip = (TextView) findViewById(R.id.text_tip);
        btnOffset = (MtaxiButton) findViewById(R.id.btn_offset);
        viewPager2 = findViewById(R.id.viewpager_ad);
        viewOffset = findViewById(R.id.view_offset);
        btnDispatchInfo = (MtaxiButton) findViewById(R.id.btn_dispatch_info);
        textWid = (TextView) findViewById(R.id.text_work_id);
        layoutMidPoint = (LinearLayout) findViewById(R.id.layout_mid_point);
        textMidPointAddress = (TextView) findViewById(R.id.text_mid_point_address);
        textMidPointHint = (TextView) findViewById(R.id.text_mid_point_hint);
        textTitle = (TextView) findViewById(R.id.text_title);
    }

    /**
     * Click handlers only. It needs findView to have run, and most handlers read work, carInfo,
     * dispatchState or payState, so initCarInfo must have loaded them before the first click.
     */
    private void setListener(){
        btnOpenCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("isToOpenCoupon", true);
                changePage(Page.PAGE_MENU, bundle, null);
            }
        });

        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An unpaid carpool signing order cannot go to the mobile-pay page directly: the
                // dialog offers to edit the signing in a locked EditSigningFragment in carpool
                // mode 0. Every other case opens the mobile-pay page.
                if(((payState.getSigning() != null) && (payState.getSigning().isCarpool())) && (payState.getState() != 1)){
                    JDialog.showDialog(OnCar.this, getString(R.string.note), app.getString(R.string.on_car_carpool_edit_msg), -1, new Object[]{app.getString(R.string.on_car_change_paymethod_alert_signing_carpool), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Fragment signingFragment = new EditSigningFragment();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("signing", payState.getSigning());
                            bundle.putSerializable("nego", payState.getNego());
                            bundle.putInt("carpool_mode", 0); //修改付款方式
                            bundle.putBoolean("lock", true);
                            bundle.putSerializable("work", work);
                            bundle.putBoolean("isShowTitleBar", true);
                            signingFragment.setArguments(bundle);
                            startFragment(signingFragment, "editSigningFragment", true);
                        }
                    }, app.getString(R.string.back), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }});
                }else{
                    changePage(Page.PAGE_MPAY, null, null);
                }
            }
        });
        btnPersonal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePage(Page.PAGE_MENU, null, null);
            }
        });
        btnOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                changePage(Page.PAGE_OTHER, null, null);
            }
        });
        btnRetarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // Retarget prefers the last fitted camera. Without one it centers on the car at
                // zoom 17, and without a car position on the device's current or default location
                // at the same zoom.
                if(cameraUpdate != null){
                    moveCamera(cameraUpdate);
                }else{
                    if(carInfo.getLocation() != null){
                        moveCamera(CameraUpdateFactory.newLatLngZoom(carInfo.getLocation(), 17));
                    }else{
                        LatLng location = LocationUtil.getCurrentLatLngOrDefault(OnCar.this);
                        moveCamera(CameraUpdateFactory.newLatLngZoom(location, 17));
                    }
                }
            }
        });
        viewOtherWorkMain.setOnItemClickListener(new AdapterLinearLayout.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterLinearLayout parent, View view, int position, long id) {
                // The tapped order becomes the focused work. A state 5 order stays on this screen
                // and is reloaded in place; any other state lets changeView pick the page for it.
                Work w = (Work) parent.getAdapter().getItem(position);
                app.setFocusWork(w);
                if(app.getFocusWork().getState() == 5){ //如果是走在等待車來的頁面時
                    initCarInfo();
                }else{
                    changeView();
                }
            }

        });

        btnDriverInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A one-off license dialog: an image view with 15 dp padding on each side (for
                // example 41 px at density 2.75, after the int cast) is inserted at index 1 of the
                // dialog's content layout.
                float dp = getResources().getDisplayMetrics().density;
                final Dialog mDialog = new Dialog(OnCar.this);
                mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mDialog.setContentView(R.layout.dialog);
                mDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                LinearLayout myDialogContext = (LinearLayout) mDialog.findViewById(R.id.dialog_context);
                TextView title = mDialog.findViewById(R.id.title);
                ImageView imageView = new ImageView(OnCar.this);
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                imageView.setPadding((int) (15 * dp), (int) (15 * dp), (int) (15 * dp), (int) (15 * dp));
                imageView.setLayoutParams(iconParams);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                title.setText(app.getString(R.string.on_car_driver_license));
                // The dialog is shown first and the license image loads into it afterwards, so it
                // can appear empty until Glide has finished loading.
                myDialogContext.addView(imageView, 1);

                mDialog.show();
                if(!isDestroy() || !isFinishing()){
                    Glide.with(OnCar.this).load(work.getCarInfo().getLicenseImage()).into(imageView);
                }
            }
        });
        btnCallCS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With Zendesk on, the user picks between a phone call, online messaging or
                // cancel. With it off the button dials at once, asking for the phone permission
                // first when it is missing.
                if(app.getDispatchSettings().isZendeskEnable()){
                    JDialog.showDialog(OnCar.this, app.getString(R.string.note), "", -1, new Object[]{app.getString(R.string.menu_help_call), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // When the permission is missing it is requested.
                            // onRequestPermissionsResult clicks this button again for each granted
                            // entry under request code 910.
                            if(checkPhonePermission()){
                                UiHelper.doDialAction(OnCar.this, dispatchState.getServicePhone(), "9");
                            }else{
                                requestPhonePermission();
                            }
                        }
                    },app.getString(R.string.menu_help_online), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Messaging opens at once. The ticket lookup runs afterwards, and only
                            // a positive ticket id leads to updating that ticket's fields with the
                            // work id and origin address.
                            ZendeskManager.Companion.showMessaging(OnCar.this, app, work.getWorkId(), dispatchState.getOrigin().getDisplay());
                            new ZendeskGetTicketIdByQuery(app, new OnTaskCompleted<Integer>() {
                                @Override
                                public void onTaskCompleted(Integer results) {
                                    if (results != null && results > 0) {
                                        ZendeskUpdateFields updateFields = new ZendeskUpdateFields(app);
                                        updateFields.executeOnExecutor(Executors.newSingleThreadExecutor(), updateFields.new Request(work.getWorkId(), results, dispatchState.getOrigAddr()));
                                    }
                                }
                            }).executeOnExecutor(Executors.newSingleThreadExecutor());
                        }
                    }, app.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }});
                }else{
                    if(checkPhonePermission()){
                        UiHelper.doDialAction(OnCar.this, dispatchState.getServicePhone(), "9");
                    }else{
                        requestPhonePermission();
                    }
                }

            }
        });

        btnPaymethodChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePaymethod();
                UiHelper.FirebaseLog(app, "change_paymethod", "06", "change_paymethod");
            }
        });

        btnPaySupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //先詢問如果要轉領現，則列出警告訊息
                JDialog.showDialog(OnCar.this, app.getString(R.string.note), app.getString(R.string.mpay_driver_refused_discount_alert), -1, new Object[]{app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dispatch payment index from preferences picks the path: 4 or 7
                        // cancels the current non-cash payment and, once the server answers OK,
                        // opens the driver-refused page; method 3 opens the paper-signing page.
                        // Any other combination does nothing after confirmation.
                        if((dispatchPayIndex == 4) || (dispatchPayIndex == 7) ){
                            if(payState.getPaymethod() != 0)
                                cancelPay(false);
                        }else if(payState.getPaymethod() == 3){
                            Intent intent = new Intent(OnCar.this, PayMpayPaperSigning.class);
                            startActivity(intent);
                        }
                    }
                }, app.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }});
            }
        });
        btnMoreWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callMoreCar();
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share page gets the work id and the car's mid, copied at click time from the
                // fields loaded by initCarInfo.
                Intent intent = new Intent(OnCar.this, ActivityShareWid.class);
                Bundle bundle = new Bundle();
                bundle.putString("wid", work.getWorkId());
                bundle.putString("mid", carInfo.getMid());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        btnGetCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePage(Page.PAGE_SHARE, null, null);
            }
        });

        // btnFuck2 opens the same share page as btnGetCoupon.
        btnFuck2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePage(Page.PAGE_SHARE, null, null);
            }
        });

        imgEditDest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OnCar.this, PlaceActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("point", dispatchState.getPoint());
                bundle.putSerializable("pre_fare", dispatchState.getPreFare());
                // Points already reached are locked in the editor. Arrive point 0 locks index 1,
                // otherwise index arrivePoint - 1: an arrive point of 3 locks up to index 2. The
                // result comes back in onActivityResult request 1.
                bundle.putInt("disable_point", dispatchState.getArrivePoint() == 0 ? 1 : dispatchState.getArrivePoint() - 1);
                bundle.putBoolean("isOriginLock", true);
                intent.putExtras(bundle);
                startActivityForResult(intent, 1);
                UiHelper.FirebaseLog(app, "edit_dest", "05", "edit_dest");
            }
        });
        btnEmailSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!app.getMemberProfile().isMailConfirm()){ //如果尚未驗證
                    JDialog.showDialog(OnCar.this, app.getString(R.string.note), app.getString(R.string.car_coming_email_setting_msg), -1, "前往", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(OnCar.this, MenuMember.class);
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    });
                }else{
                    JDialog.showDialog(OnCar.this, app.getString(R.string.note), app.getString(R.string.car_coming_email_setting_confirm), -1, app.getString(R.string.iknow), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
            }
        });

        textInvite.setOnClickListener(view -> setRecommendViewAction());

        btnOffset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The offset picker gets the origin, the current offset id when one is set, and
                // the work id.
                final OffsetFragment offsetFragment = new OffsetFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("origin", dispatchState.getOrigin());
                if(work.getPayState().getOffset() != null)
                    bundle.putSerializable("offset", work.getPayState().getOffset().getId());
                bundle.putSerializable("workId", work.getWorkId());
                offsetFragment.setArguments(bundle);
                startFragment(offsetFragment, "offsetFragment", true);

                // The callback writes the choice straight into the work's pay state. A null choice
                // or one with an empty name returns the button to its default "select" text.
                offsetFragment.setCallBackData((Offset data) -> {
                    work.getPayState().setOffset(data);
                    if ((data != null) && (data.getName().length() > 0)) {
                        btnOffset.setText(data.getName());
                    } else {
                        btnOffset.setText(app.getString(R.string.slide_call_offset_select));
                    }
                });
            }
        });
        textWid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the work id as plain text under the clip label "text label" and confirms
                // with a short toast.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text label",work.getWorkId());
                clipboard.setPrimaryClip(clip);
                android.widget.Toast.makeText(getApplicationContext(), getString(R.string.car_coming_copy_work_id),
                        android.widget.Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Runs once from onCreate. It sets up preferences and ads, loads the order, adds the map and
     * waits for it asynchronously, then sets up chat, read-only mode and the work-id label.
     */
    private void init(){

        pickTeamSetting = getSharedPreferences("PickTeam", 0);
        businessSetting = getSharedPreferences("BusSetting", 0);
        // Both result-dialog flags are cleared for each new screen instance, so a payment result
        // acknowledged on an earlier visit can be shown again here.
        businessSetting.edit().putBoolean("isShowPaySuccessAlert", false).apply();
        businessSetting.edit().putBoolean("isShowPayFailureAlert", false).apply();
        // The dispatch payment index is read from preferences with a default of 0. It decides
        // whether the cash-support button appears and which path that button takes.
        dispatchPayIndex = businessSetting.getInt("dispatchPayIndex", 0);
        //新廣告
        setAdMediaHaveCar();
        initCarInfo();
        getInviteCount();

        // The map fragment is added before getMapAsync further down, because mapFragment must
        // exist when that call is made; until the callback runs, mapView stays null and the
        // drawing in initCarInfo and onFocusWorkGetState is skipped.
        addMapFragment();

        //進到是否叫車中的流程判斷
        onFocusWorkGetState();

        ChatManager.getInstance().setActivity(this);
        if(!MqttManager.getInstance().isConnected() && ChatManager.getInstance().getMqttInfoItem() != null && ChatManager.getInstance().getMqttInfoItem().get_topic_list() != null){
            MqttManager.getInstance();
        }

        //判斷回程
        showInDispatchInfo();

        // The callback sets mapView and the marker icons before it calls mapUiSettings and
        // doDirection, since addMarker and the car marker use both.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                CAR_IMG = UiHelper.bitmapDescriptorFromVector(OnCar.this, R.drawable.ic_car);
                mapView = googleMap;
                ORIGNIN_POSITION_IMG = DrawableUtil.bitmapDescriptorFromVector(OnCar.this, R.drawable.marker_origin);
                DESTINATION_POSITION_IMG = DrawableUtil.bitmapDescriptorFromVector(OnCar.this, R.drawable.marker_destination);
                POINT_POSITION_IMG = DrawableUtil.bitmapDescriptorFromVector(OnCar.this, R.drawable.marker_point);
                ORIGNIN_POSITION_ARRIVED_IMG = DrawableUtil.bitmapDescriptorFromVector(OnCar.this, R.drawable.marker_origin_arrived);
                DESTINATION_POSITION_ARRIVED_IMG = DrawableUtil.bitmapDescriptorFromVector(OnCar.this, R.drawable.marker_destination_arrived);
                POINT_POSITION_ARRIVED_IMG = DrawableUtil.bitmapDescriptorFromVector(OnCar.this, R.drawable.marker_point_arrived);
                mapUiSettings();
                mapView.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        // Tapping the map shrinks the ad carousel when it is at its original size
                        // and resizing is enabled.
                        if(mapView != null && adViewPagerAdapter != null && adViewPagerAdapter.isEnableHaveCarChangeSize() && adViewPagerAdapter.isHaveCarOriginalSize()){
                            adViewPagerAdapter.setHaveCarOriginalSize(false);
                        }
                    }
                });

                mapView.setMapStyle(MapStyleOptions.loadRawResourceStyle(OnCar.this, R.raw.mapstyle));
                // First camera position: the device location when any location provider is on,
                // otherwise the car, both at zoom 17. With neither, cameraUpdate stays null until
                // setCameraUpdate runs.
                if(UiHelper.isAnyProvider(OnCar.this)){
                    cameraUpdate = CameraUpdateFactory.newLatLngZoom(LocationUtil.getCurrentLatLngOrDefault(OnCar.this), 17);
                    moveCamera(cameraUpdate);
                }else if(carInfo != null && carInfo.getLocation() != null){
                    cameraUpdate = CameraUpdateFactory.newLatLngZoom(carInfo.getLocation(), 17);
                    moveCamera(cameraUpdate);
                }
                // isUpdateMarker is set so the doDirection call that follows draws the stop
                // markers and the route now that the map exists.
                isUpdateMarker = true;
                doDirection();

                // Only titled markers get the custom window, and addMarker titles only the
                // destination marker, with the arrival time. A null return falls through to
                // getInfoContents, which also returns null, so the map shows its default window.
                googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoWindow(Marker marker) {
                        if((marker.getTitle() != null) && (marker.getTitle().length() > 0)){
                            View v = getLayoutInflater().inflate(R.layout.customwindow_oncar, null);
                            TextView tvLocality = (TextView) v.findViewById(R.id.text_minute);
                            TextView tvLat = (TextView) v.findViewById(R.id.text_address);
                            tvLocality.setText(marker.getTitle() + "\n" + getString(R.string.on_car_arrive_time));
                            tvLat.setText(dispatchState.getDestination().getLocaleDisplay().length() > 0 ? dispatchState.getDestination().getLocaleDisplay() : dispatchState.getDestination().getDisplay());
                            return v;
                        }else{
                            return null;
                        }
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        return null;
                    }
                });
            }
        });


        //聊天室
        setupChatMsgButton();
        // Read-only mode is applied after the listeners and views are set, so it can hide buttons
        // that earlier steps may have shown.
        setReadOnlySetting();
        setChatIsBookWithWid();

        // The check is on app.getFocusWork(), but the label shows work's id; both hold the same
        // order right after initCarInfo.
        if(app.getFocusWork() != null && app.getFocusWork().getWorkId() != null){
            textWid.setVisibility(View.VISIBLE);
            textWid.setText(work.getWorkId());
        }

        // The help button's label follows the Zendesk setting. The colours of three buttons depend
        // on the appTypeNew resource string.
        btnCallCS.setText(getString(app.getDispatchSettings().isZendeskEnable() ? R.string.travel_help_call_title : R.string.slide_call_cs));
        btnShare.setTextColor(app.getString(R.string.appTypeNew).equals("173") ? app.getResources().getColor(R.color.text_btn) : app.getResources().getColor(R.color.Light_Red));
        btnCallCS.setTextColor(app.getString(R.string.appTypeNew).equals("173") ? app.getResources().getColor(R.color.text_btn) : app.getResources().getColor(R.color.Light_Red));
        btnGetCoupon.setTextColor(app.getString(R.string.appTypeNew).equals("173") ? app.getResources().getColor(R.color.text_btn) : app.getResources().getColor(R.color.Light_Red));
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // The reason argument is ignored, so camera moves made by code shrink the ad carousel as
        // well as user gestures do.
        if(adViewPagerAdapter != null && adViewPagerAdapter.getItemCount() > 0){
            if(adViewPagerAdapter.isEnableHaveCarChangeSize() && adViewPagerAdapter.isHaveCarOriginalSize()){
                adViewPagerAdapter.setHaveCarOriginalSize(false);
            }
        }
    }

    /**
     *  增加Map Fragment
     */
    private void addMapFragment() {
        // replace() puts a new map fragment into map_container. The commit is asynchronous, but
        // getMapAsync can be called on the new instance right away.
        FragmentManager fm = getSupportFragmentManager();
        mapFragment = SupportMapFragment.newInstance();
        fm.beginTransaction().replace(R.id.map_container, mapFragment).commit();
    }

    /**
     * Reloads every order field from app.getFocusWork() and rebuilds the order views. A missing
     * order, or one with an empty work id, hands off to changeView and stops here.
     */
    private void initCarInfo() {
        work = (Work) app.getFocusWork();
        if((work == null ) || (work.getWorkId().length() == 0)){
            changeView();
            return;
        }
        // The other-orders strip is rebuilt first, because the focused order is excluded from it
        // by work id.
        setMoreCar();
        carInfo = work.getCarInfo();
        dispatchState = work.getDispatchState();
        payState = work.getPayState();

        if(dispatchState != null)
            showEditDest(dispatchState.getPoint());
        // readOnly is read from the copy in app.getWorkList() under this work id, not from the
        // focused work object, so the order must be present in that list.
        readOnly = app.getWorkList().get(work.getWorkId()).getDispatchState().getReadOnly().equals("1");
        btnOffset.setVisibility(payState.isOffsetEnable() ? View.VISIBLE : View.GONE);

        float dp = this.getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (0.5 * dp));
        lp.setMargins((int) (35 * dp), 0, (int) (15 * dp), 0);

        addView.removeAllViews();
        // The point rows are editable only while the order is neither read-only nor paid. A tap on
        // a booked order (non-empty book value) only explains that the points cannot change;
        // otherwise it opens the same place editor as imgEditDest.
        UiHelper.setLayoutPoint(addView, dispatchState.getPoint(), !readOnly && !paySuccess, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if((dispatchState != null) && (dispatchState.getBook() != null) && (dispatchState.getBook().length() > 0)){
                    JDialog.showDialog(OnCar.this, app.getString(R.string.note), app.getString(R.string.car_coming_change_point_disable), -1, app.getString(R.string.understand), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }else{
                    Intent intent = new Intent(OnCar.this, PlaceActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("point", dispatchState.getPoint());
                    bundle.putSerializable("pre_fare", dispatchState.getPreFare());
                    bundle.putInt("disable_point", dispatchState.getArrivePoint() == 0 ? 1 : dispatchState.getArrivePoint() - 1);
                    bundle.putBoolean("isOriginLock", true);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 1);
                }

            }
        });

        // These refresh steps read the fields just loaded above, so they must come after the
        // assignments.
        getOffCarAudio();
        setDriverInfo();
        setPreFareInfo();
        setPayHint();
        showContactDriver();

        final NestedScrollView slideLayout = findViewById(R.id.view_slide_menu);
        if(slideLayout != null){
            // A one-shot layout listener: once the bottom sheet has real heights it sets the map
            // padding and camera, removes itself, and shrinks the ad carousel.
            slideLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    setMapPadding();
                    setCameraUpdate();
                    slideLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if(adViewPagerAdapter != null)
                        adViewPagerAdapter.setHaveCarOriginalSize(false);
                }
            });
        }

        // Same card lookup as in onResume: code 1 by third-party id or encoded number, code 8 by
        // the reimbursed card from preferences, and no card for any other code.
        PayCardBean cardBean = null;
        if (payState.getPaymethod() == 1) {
            PayDB payDb = new PayDB(app);
            payDb.open();
            if(payState.getPaymethodV2().length() > 0){
                cardBean = payDb.getThirdPayByPayId(payState.getPaymethodV2());
            }else{
                cardBean = payDb.getCreditCardByEncodeNum(payState.getEncodeCardNo());
            }
            payDb.close();
        }else if(payState.getPaymethod() == 8 &&businessSetting.contains("reimbursedCardNum") && businessSetting.getString("reimbursedCardNum", "").length() > 0){
            PayDB payDb = new PayDB(app);
            payDb.open();
            cardBean = payDb.getCreditCardByNum(businessSetting.getString("reimbursedCardNum", ""));
            payDb.close();
        }
        UiHelper.setPaymethodView(app, textPaymethod, new PayMethod(payState.getPaymethod(), ""), cardBean, false, new Welfare(payState.getWelfare(), payState.getWelfareUrl()));
        // The bonus text is appended after a space; without a bonus the label keeps its text plus
        // a trailing space.
        textPaymethod.setText(String.format("%s %s", textPaymethod.getText(), (work.getPayState().isBonus() ? app.getString(R.string.car_coming_paymethod_use_bonus) : "")));

        // The pay-support label uses the method name before any "(": for "Card (1234)" the @pay
        // placeholder becomes "Card ".
        if(textPaymethod.getText().toString().contains("(")){
            String[] payHint = textPaymethod.getText().toString().split("\\(");
            btnPaySupport.setText(app.getString(R.string.on_car_pay_help).replace("@pay", payHint[0]));
        }else{
            btnPaySupport.setText(app.getString(R.string.on_car_pay_help).replace("@pay", textPaymethod.getText()));
        }
        textUserName.setText(app.getMemberProfile().getName());
        textUserPhone.setText(app.getPhone());
        // Setting isUpdateCamera and dropping the cached polylines makes the next doDirection
        // fetch a fresh route and refit the camera to it once.
        isUpdateCamera = true;
        polylineOptionList = null;
        doDirection();

        //判斷預估費用提示訊息是否不正常
        if((dispatchState != null) && (carInfo.getMeter() != null) && (carInfo.getMeter().equals(CarInfo.METER_NONE)) && (!isShowNoneMeterAlert) && (!app.isAgreeNoMeterFare())){
            if(dispatchState.getPreFare() != null){
                preFare = dispatchState.getPreFare();
                showNoneMeterAlert(dispatchState.getPoint().get(dispatchState.getPoint().size() - 1).getLocaleDisplay().length() > 0 ? dispatchState.getPoint().get(dispatchState.getPoint().size() - 1).getLocaleDisplay() : dispatchState.getPoint().get(dispatchState.getPoint().size() - 1).getDisplay());
            }else if(dispatchState.getPreFare() == null){ //等待中
                if(dispatchState.getPoint().size() == 1){ //指定搬運的訂單，目的地是空的
                    showNoneMeterAlert("");
                }else{
                    getPreFare();
                }
            }
        }

        // The car marker is replaced rather than added again, so only one car icon stays on the
        // map; nothing is drawn while the map or the car position is missing.
        if(mapView != null && carInfo != null && carInfo.getLocation() != null){
            if(carMarker != null)
                carMarker.remove();
            carMarker = mapView.addMarker(new MarkerOptions().icon(CAR_IMG).position(carInfo.getLocation()));
        }

        showCouponAndTip();

        if(work.getPayState().getOffset() != null && work.getPayState().getOffset().getName().length() > 0){
            btnOffset.setText(work.getPayState().getOffset().getName());
        }else{
            btnOffset.setText(app.getString(R.string.slide_call_offset_select));
        }

        // When both the fixed fare and the offset button are visible, the fare texts drop to size
        // 14 so the row fits.
        if(textPreFarePrice.isShown() && btnOffset.isShown()){
            textFare.setTextSize(14);
            textOriginalFare.setTextSize(14);
            textPreFarePrice.setTextSize(14);
        }

        //乘車金額
        if((carInfo != null) && (carInfo.getGroupId() != null) && (carInfo.getGroupId().equals("B330"))){
            // For the one car group id checked here, a non-zero preFare switches the fare label to
            // the confirm-fare title. preFare is the field kept from the last no-meter check or
            // pre-fare request, not a value read from dispatchState.
            if((preFare != null) && (preFare.getFare() != 0))
                textFare.setText(app.getString(R.string.mpay_confirm_fare_title));
        }

        if(mapView != null && carInfo != null && carInfo.getLocation() != null){
            if(carMarker != null)
                carMarker.remove();
            carMarker = mapView.addMarker(new MarkerOptions().icon(CAR_IMG).position(carInfo.getLocation()));
        }
    }

    private void showContactDriver() {
        if(carInfo != null)
            viewContactDriver.setVisibility(carInfo.isChatFuncEnabled() ? View.VISIBLE : View.GONE);
    }

    /**
     * Map limits: zoom 5 to 20, only zoom and scroll gestures, no built-in buttons or toolbar. The
     * my-location layer is on only when location permission is granted.
     */
    private void mapUiSettings() {
        if (checkLocationPermission()) {
            mapView.setMyLocationEnabled(true);
        } else {
            mapView.setMyLocationEnabled(false);
        }
        mapView.setOnCameraMoveStartedListener(this);
        mapView.setMaxZoomPreference(20);
        mapView.setMinZoomPreference(5);

        UiSettings settings = mapView.getUiSettings();
        settings.setZoomGesturesEnabled(true);
        settings.setScrollGesturesEnabled(true);
        settings.setTiltGesturesEnabled(false);
        settings.setRotateGesturesEnabled(false);
        settings.setCompassEnabled(false);
        settings.setMyLocationButtonEnabled(false);
        settings.setZoomControlsEnabled(false);
        settings.setMapToolbarEnabled(false);
    }

    private void doDirection() {
        // Shows the changed-points alert once per new extraMidUdt value; showUpdatePointAlert
        // records the value when the user confirms.
        if((work != null) && (work.getExtraMidUdt() != null) && (work.getExtraMidUdt().length() > 0) && (!showUpdatePointTime.equals(work.getExtraMidUdt())))
            showUpdatePointAlert();
        if(dispatchState == null)
            return;

        if (mapView != null && dispatchState.getPoint() != null) {
            // For a pre-fare route the cached polylines are dropped when the car has reached a new
            // point, so the route is fetched again and segments already driven drop off.
            if((dispatchState.getPreFare() != null) && (polylineOptionList != null)){
                if(arrivePointIndex != dispatchState.getArrivePoint()){
                    arrivePointIndex = dispatchState.getArrivePoint();
                    polylineOptionList.clear();
                }
            }
            // Cached polylines are redrawn at once; otherwise getDirection starts a background
            // fetch whose result draws through doDirection(DirectionBean, boolean).
            if (polylineOptionList != null && polylineOptionList.size() > 0) {
                doDirection(polylineOptionList);
            } else {
                getDirection();
            }
            // addMarker does nothing unless isUpdateMarker is set. After the cached path,
            // doDirection(ArrayList) has already reset it.
            addMarker();
        }
    }

    public final void doDirection(DirectionBean direction, boolean isTmp) {
        if(direction == null)
            return;

        // The arrival time is now plus the route duration in seconds: a duration of 900 at 10:05
        // gives "10:20".
        arriveTime = new SimpleDateFormat("HH:mm", Locale.TAIWAN).format(new Date(System.currentTimeMillis() + (direction.getDuration()) * 1000));
        isUpdateMarker = true;

        // The segmented path draws one polyline per route leg. Otherwise, or without legs, a
        // single black line is built from getRoute().
        if(isTmp && (direction.getRouteList() != null) && (direction.getRouteList().size() > 0) && (arrivePointIndex <= direction.getRouteList().size())){
            polylineOptionList = new ArrayList<>(direction.getRouteList().size());
            for (int i = 0; i < direction.getRouteList().size(); i++) {
                polylineOptions = new PolylineOptions();
                // One leg is drawn orange and the rest black: with 2 legs the second, with 3 the
                // last, with 4 the third (index 2). With 3 legs, indices 0 and 1 are black and
                // index 2 is orange; any other count is all black.
                if(((direction.getRouteList().size() == 2) && (i != 0)) || ((direction.getRouteList().size() == 3) && (i == direction.getRouteList().size() - 1)) || ((direction.getRouteList().size() == 4) && (i == direction.getRouteList().size() - 2))){

                        polylineOptions.geodesic(true).color(getResources().getColor(R.color.Orange)).width(3 * getResources().getDisplayMetrics().density);
                }else{
                    polylineOptions.geodesic(true).color(Color.BLACK).width(3 * getResources().getDisplayMetrics().density);
                }

                for (LatLng latlng : direction.getRouteList().get(i)) {
                    polylineOptions.add(latlng);
                }
                polylineOptionList.add(polylineOptions);
            }
            doDirection(polylineOptionList);
        }else{
            polylineOptionList = new ArrayList<>();
            polylineOptions = new PolylineOptions().geodesic(true).color(Color.BLACK).width(3 * getResources().getDisplayMetrics().density);
            for (LatLng latlng : direction.getRoute()) {
                polylineOptions.add(latlng);
            }
            polylineOptionList.add(polylineOptions);
            doDirection(polylineOptionList);
        }
    }
    /**
     * addMarker runs before the lines are added, because its mapView.clear() would otherwise
     * remove lines drawn in this call.
     */
    public final void doDirection(ArrayList<PolylineOptions> lines){
        addMarker();
        // Only the last polyline added is kept in the field, so only that one is removed here
        // before the new lines are drawn.
        if(polyline != null)
            polyline.remove();
        if(lines != null && lines.size() > 0){
            if(lines.size() == 1){
                polyline = mapView.addPolyline(lines.get(0));
            }else{
                for(PolylineOptions options : lines){
                    polyline = mapView.addPolyline(options);
                }
            }
        }

        // The camera is fitted once after each initCarInfo; later route refreshes keep the user's
        // view.
        if (isUpdateCamera) {
            setCameraUpdate();
        }
        isUpdateCamera = false;
        if (mapView != null && carInfo != null && carInfo.getLocation() != null) {
            if (carMarker != null)
                carMarker.remove();
            carMarker = mapView.addMarker(new MarkerOptions().icon(CAR_IMG).position(carInfo.getLocation()));
        }
    }

    /**
     * Without a pre-fare, the route runs from the car through the points not yet reached, fetched
     * by GetTMCRoute and drawn as one line. With a pre-fare that has a uuid, the stored pre-fare
     * route is fetched by uuid and drawn in segments. In any other case nothing is fetched.
     */
    private void getDirection() {
        if(dispatchState.getPreFare() == null && dispatchState.getArrivePoint() <= dispatchState.getPoint().size()){
            // Points from the arrive index to the end: with points A, B, C and arrive point 1 this
            // gives B, C, and the car location is then put at the front.
            ArrayList<LatLng> latLngs = new ArrayList<>(Address.toLatLngArrayList(dispatchState.getPoint()).subList(dispatchState.getArrivePoint(), dispatchState.getPoint().size()));
            latLngs.add(0, carInfo.getLocation());
            // At least two positions are needed. When every point has been reached, the list holds
            // only the car, and no request is sent.
            if(latLngs.size() >= 2){
                GetTMCRoute gtmc = new GetTMCRoute(app, new OnTaskCompleted<DirectionBean>() {
                    @Override
                    public void onTaskCompleted(DirectionBean results) {
                        if(results != null){
                            directionBean = results;
                            doDirection(results, false);
                        }
                    }
                });
                gtmc.executeOnExecutor(Executors.newSingleThreadExecutor(), latLngs.toArray(new LatLng[latLngs.size()]));
            }
        }else if(dispatchState.getPreFare() != null && dispatchState.getPreFare().getUuid() != null && dispatchState.getPreFare().getUuid().length() > 0){
            // This callback stores a null result as well, and doDirection then returns early on
            // it.
            GetPreFareDirection gpfd = new GetPreFareDirection(app, new OnTaskCompleted<DirectionBean>() {
                @Override
                public void onTaskCompleted(DirectionBean results) {
                    directionBean = results;
                    doDirection(results, true);
                }
            });
            gpfd.executeOnExecutor(Executors.newSingleThreadExecutor(), dispatchState.getPreFare().getUuid());
        }
    }

    /**
     * The bottom sheet's collapsed height is the button row's top plus the chat button height. The
     * map is shrunk by that amount so markers are not hidden under the sheet. Any exception, such
     * as a null view before layout, leaves the layout unchanged.
     */
    private void setMapPadding() {
        try{
            int padding = viewButtons.getTop() + mChatMsgButton.button.getHeight();
            if(padding != 0){
                slideBottomLayout.setPeekHeight(padding);
                slideBottomLayout.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
            if (mapView != null) {
                // Map height is the container height minus the sheet: a 1800 px container with 720
                // px of padding gives a 1080 px map.
                int height = findViewById(R.id.layout_map).getHeight() - padding;
                ViewGroup.LayoutParams params = mapFragment.getView().getLayoutParams();
                params.height = height;
                mapFragment.getView().setLayoutParams(params);


                ConstraintLayout.LayoutParams workParams = (ConstraintLayout.LayoutParams) viewWork.getLayoutParams();
                // The other-orders list and the mid-point card sit 35 px above the sheet: 720
                // becomes 755.
                padding += 35;
                workParams.setMargins(0, 0, 0, padding);
                viewWork.setLayoutParams(workParams);

                ConstraintLayout.LayoutParams midPointView = (ConstraintLayout.LayoutParams) layoutMidPoint.getLayoutParams();
                // The density is cast to int before the multiplication, so at density 2.75 the
                // left margin is 2 × 15 = 30 px.
                midPointView.setMargins((int) Resources.getSystem().getDisplayMetrics().density * 15, 0, 0, padding);
                layoutMidPoint.setLayoutParams(midPointView);
            }
        }catch (Exception ex){

        }
    }

    /**
     * Builds the other-orders strip from app.getWorkList() without the focused order, and hides
     * the add-car button when the car limit is reached.
     */
    private void setMoreCar() {
        ArrayList<Work> workArrayList = new ArrayList<>();
        if(app.getWorkList() != null){
            workArrayList = new ArrayList<>(app.getWorkList().values());
            Iterator<Work> it = workArrayList.iterator();
            while(it.hasNext()){
                Work w = it.next();
                if((app.getFocusWork() != null) && (w.getWorkId().equals(app.getFocusWork().getWorkId())))
                    it.remove();
            }
            // When on-car orders expire under the call-car setting, works in state 5 or 6 are
            // removed from the app's work list and through removeWorkByWorkId. workArrayList was
            // copied before this loop.
            if(TaxiApp.isCallCar() && ((app.getDispatchSettings().getCallCarInfo() != null))){
                if(app.getDispatchSettings().getCallCarInfo().isOnCarExpire()){
                    // drop works in state 5 or 6
                    Iterator<Map.Entry<String, Work>> itx = app.getWorkList().entrySet().iterator();
                    while (itx.hasNext()) {
                        Work item = itx.next().getValue();
                        switch (item.getState()){
                            case 5:
                            case 6:
                            {
                                itx.remove();
                                removeWorkByWorkId(item.getWorkId());
                                break;
                            }
                        }
                    }
                }
            }
            // The focused order counts toward the limit: with a maximum of 3 and 2 other orders, 2
            // + 1 ≥ 3 hides the button. A maximum of 0 skips the check.
            if(app.getDispatchSettings().getMaxCar() > 0 && (workArrayList.size() + 1) >= app.getDispatchSettings().getMaxCar()) {
                btnMoreWork.setVisibility(View.GONE);
            }
        }
        // The anonymous subclass resizes the strip each time the data changes, for example from
        // onBackgroundWorkGetState.
        adapter = new WorkAdapter(this, workArrayList){
            @Override
            public void notifyDataSetChanged() {
                super.notifyDataSetChanged();
                setMoreCarWidth();
            }
        };
        viewOtherWorkMain.setAdapter(adapter);
        setMoreCarWidth();
    }

    /**
     * The scroll view's width is set to its content's width, so it is 0 until the content has been
     * laid out.
     */
    private void setMoreCarWidth() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewOtherWork.getLayoutParams();
        layoutParams.width = viewOtherWorkMain.getWidth();
        viewOtherWork.setLayoutParams(layoutParams);
    }

    private void setDriverInfo() {
        setDriverImage();
        setCarRating();
        if(carInfo != null){
            // Car number line in the form "ID (colour)".
            textCarNo.setText(String.format("%s %s", carInfo.getCarId(), String.format("(%s)", carInfo.getCarColor())));
            StringBuilder builder = new StringBuilder();
            // The "plate" display shows the applicant's name, a license button when an image
            // exists, and a brand line. Any other value shows the generic taxi label and the fleet
            // number from getCarNo5.
            if("plate".equals(carInfo.getDrvDisplay())){
                textDriver.setText(carInfo.getApplicant());
                btnDriverInfo.setVisibility(carInfo.getLicenseImage().length() > 0 ? View.VISIBLE : View.GONE);

                // A year range with exactly one dash keeps the first year: "2015-2016" becomes
                // "2015". Other values are used unchanged.
                String year = carInfo.getCarYear();
                if(carInfo.getCarYear().contains("-")){
                    String[] ro = carInfo.getCarYear().split("-");
                    if(ro.length == 2)
                        year = ro[0];
                }

                // For example "Brand Sub 4" plus the door text plus "(2015)". The parentheses are
                // left out when the year is empty.
                builder.append(carInfo.getCarBrand()).append(" ")
                        .append(carInfo.getCarSubbrand()).append(" ")
                        .append(carInfo.getDoor()).append(app.getString(R.string.car_coming_door))
                        .append(year.length() > 0 ? "(" : "").append(year).append(year.length() > 0 ? ")" : "");
            }else{
                textDriver.setText(app.getString(R.string.slide_taxi));
                btnDriverInfo.setVisibility(View.GONE);
                builder.append(app.getString(R.string.car_coming_driver_mvpn)).append(carInfo.getCarNo5());
            }
            // The fleet name is appended only when the dispatch setting says "Y".
            if(app.getDispatchSettings().getShowDrvFleetName().equals("Y"))
                builder.append(" ").append(carInfo.getAfltidName());
            textDriverNo.setText(builder.toString());
            setMapPadding();
        }
    }

    public final void setCarRating() {
        // The rating shows for cars without a meter or with the "plate" display, or when the
        // inherited dispatchInfo has a pre-fare.
        if((carInfo != null) && (((carInfo.getMeter() != null) && (carInfo.getMeter().equals(CarInfo.METER_NONE))) || ("plate".equals(carInfo.getDrvDisplay()))) || ((dispatchInfo != null) && (dispatchInfo.getPreFare()) != null)){
            textRating.setVisibility(View.VISIBLE);
            // "%.3s" keeps the first three characters of the rating's text: "4.87" becomes "4.8",
            // and "5" stays "5".
            textRating.setText(String.format("%.3s",carInfo.getRating()));
        }else{
            textRating.setVisibility(View.GONE);
        }
    }

    private void setDriverImage() {
        // Glide throws for a load on a destroyed activity, so the placeholder is only set while
        // the activity is alive.
        if(!isDestroy() && !isFinishing()) {
            if((carInfo != null) && (carInfo.isNotNormalYellowTaxi())){
                Glide.with(this).load(R.drawable.driver_image_diversification).apply(RequestOptions.circleCropTransform()).into(imgDriver);
            }else{
                Glide.with(this).load(R.drawable.driver_image).apply(RequestOptions.circleCropTransform()).into(imgDriver);
            }
        }
    }

    private void showUpdatePointAlert(){
        // Only one changed-points alert is open at a time. Confirming it stores the current update
        // time so doDirection stops raising it.
        if(changePointAlert != null && changePointAlert.isShowing()){
            return;
        }
        changePointAlert = JDialog.showDialog(this, app.getString(R.string.note), app.getString(R.string.car_coming_update_point), -1, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showUpdatePointTime = work.getExtraMidUdt();
                dialog.dismiss();
            }
        });
    }

    private void showEditDest(ArrayList<Address> point){
        // In read-only mode the hint is left as it is. Otherwise the animated hint (Chinese or
        // English by locale) shows only while the order has a single point, meaning no destination
        // yet, and is not paid.
        if(!readOnly){
            if(!isDestroy())
                Glide.with(this).load(app.getLocaleStr().equals("zh_TW") ? R.raw.edit_dest : R.raw.edit_dest_en).into(imgEditDest);
            imgEditDest.setVisibility(((point != null) && (point.size() == 1) && (!paySuccess)) ? View.VISIBLE : View.GONE);
        }

    }

    public final void showOnCarCouponDialog(String workId){
        // The coupon task gets this activity along with the app; it is started at the end of the
        // on-car help dialogs.
        QryOnCarCoupon qryOnCarCoupon = new QryOnCarCoupon(app, this);
        qryOnCarCoupon.executeOnExecutor(Executors.newSingleThreadExecutor(), workId);
    }

    public final void changePaymethod(){
        GetPayFare getPayFare = new GetPayFare(app, new OnTaskCompleted<String>() {
            @Override
            public void onTaskCompleted(String fare) {
                // The fare text counts only when it is purely numeric and is cut to whole units:
                // "123.5" gives 123, while null or "abc" gives 0.
                int results = fare != null && fare.matches("\\d+(\\.\\d+)?") ? (int) Double.parseDouble(fare) : 0;
                JDialog.cancelLoading();
                // A cash order (code 0) cancels the mobile payment and opens the mobile-pay page
                // with the car, order and amount. Any other method opens ChangePayMethodFragment.
                if((work.getPayState() != null &&work.getPayState().getPaymethod() == 0)){
                    cancelPay(true);
                    Bundle bundle = new Bundle();
                    bundle.putString("mvpn", work.getCarInfo().getCarNo5());
                    bundle.putString("encode", "3");
                    bundle.putString("qrid", work.getWorkId());
                    if(dispatchState.getPreFare() != null){
                        bundle.putString("amt", String.valueOf(dispatchState.getPreFare().getFare()));
                        bundle.putString("old", String.valueOf(dispatchState.getPreFare().getOldFare()));
                        bundle.putSerializable("prefare", dispatchState.getPreFare());
                    }else if(results > 0){
                        // Without a pre-fare the fetched fare is used, along with the
                        // discount-lock flag; with neither, no amount is passed.
                        bundle.putString("amt", String.valueOf(results));
                        bundle.putBoolean("isLockDiscountPay", isLockDiscountPay());
                    }
                    if((work.getPayState() != null) && (work.getPayState().getTip() > 0))
                        bundle.putString("tip", String.valueOf(work.getPayState().getTip()));
                    bundle.putSerializable("point", dispatchState.getPoint());
                    bundle.putString("dphwid", work.getWorkId());
                    bundle.putBoolean("showChangeCashMsg", true);
                    changePage(Page.PAGE_MPAY, bundle, null);
                }else{
                    Fragment fragment = new ChangePayMethodFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("work", work);

                    // The fragment prefers the fetched fare and falls back to the pre-fare
                    // amounts, but always gets the pre-fare object when one exists.
                    if(results > 0){
                        bundle.putString("amt", String.valueOf(results));
                    }else{
                        if(dispatchState.getPreFare() != null){
                            bundle.putString("amt", String.valueOf(dispatchState.getPreFare().getFare()));
                            bundle.putString("old", String.valueOf(dispatchState.getPreFare().getOldFare()));
                        }
                    }
                    if(dispatchState.getPreFare() != null)
                        bundle.putSerializable("prefare", dispatchState.getPreFare());
                    if((work.getPayState() != null) && (work.getPayState().getTip() > 0))
                        bundle.putString("tip", String.valueOf(work.getPayState().getTip()));
                    bundle.putString("dphwid", work.getWorkId());
                    fragment.setArguments(bundle);
                    startFragment(fragment, "changePayMethodFragment", true);
                }

            }
        });
        getPayFare.executeOnExecutor(Executors.newSingleThreadExecutor(), work.getWorkId());
    }

    public void cancelPay(final boolean paymethodChange) {
        // The loading dialog stays up until the server answers; the local changes below run at
        // once without waiting for it.
        JDialog.showLoading(this, app.getString(R.string.waiting));
        ChgMpayFCC07_2 cancel = new ChgMpayFCC07_2(app, new OnTaskCompleted<String>() {
            @Override
            public void onTaskCompleted(String results) {
                JDialog.cancelLoading();
                // Only an "OK" answer, and only when no method change is under way, opens the
                // driver-refused page. Its result arrives as request 4.
                if((results != null) && (results.equals("OK"))){
                    if(!paymethodChange){
                        // The shared temporary mobile-pay bean carries the pre-fare amount, and
                        // the signing for payment index 4, to the next page.
                        app.mTmpMpayBean = new TmpMpayBean();

                        if (dispatchState.getPreFare() != null) {
                            app.mTmpMpayBean.setAmt(String.valueOf(dispatchState.getPreFare().getFare()));
                        }
                        if(dispatchPayIndex == 4){
                            app.mTmpMpayBean.setSigningBean(payState.getSigning());
                        }

                        Intent intent = new Intent(OnCar.this, PayMpayDriverRefused.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("paySupportIndex", dispatchPayIndex);
                        bundle.putString("workId", work.getWorkId());
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 4);
                    }
                }
            }
        });
        cancel.executeOnExecutor(Executors.newSingleThreadExecutor(), work.getWorkId());

        // A method change switches the order to cash (code 0) in memory, in the work database and
        // in the history database before the server confirms.
        if(paymethodChange){
            work.getPayState().setPaymethod(0, "");
            WorkDb workDb = new WorkDb(OnCar.this);
            workDb.open();
            workDb.updatePaymethod(work.getWorkId(), work.getPayState().getPaymethod(), work.getPayState().getPaymethodV2(), work.getPayState().getEncodeCardNo(), work.getPayState().isBonus());
            workDb.close();

            HistoryDb historyDb = new HistoryDb(this);
            historyDb.open();
            historyDb.updatePay(work.getWorkId(), 0, app.getString(R.string.cash));
            historyDb.close();

            // When payState is the same object as work.getPayState(), as initCarInfo sets it, the
            // method is now 0, neither card branch runs, and the label shows plain cash.
            PayCardBean cardBean = null;
            if (payState.getPaymethod() == 1) {
                PayDB payDb = new PayDB(app);
                payDb.open();
                if(payState.getPaymethodV2().length() > 0){
                    cardBean = payDb.getThirdPayByPayId(payState.getPaymethodV2());
                }else{
                    cardBean = payDb.getCreditCardByEncodeNum(payState.getEncodeCardNo());
                }
                payDb.close();
            }else if(payState.getPaymethod() == 8 && businessSetting.contains("reimbursedCardNum") && businessSetting.getString("reimbursedCardNum", "").length() > 0){
                PayDB payDb = new PayDB(app);
                payDb.open();
                cardBean = payDb.getCreditCardByNum(businessSetting.getString("reimbursedCardNum", ""));
                payDb.close();
            }
            UiHelper.setPaymethodView(app, textPaymethod, new PayMethod(payState.getPaymethod(), ""), cardBean, false, new Welfare(payState.getWelfare(), payState.getWelfareUrl()));
        }
    }

    /**
     * Marks the order paid: the change-method button becomes a disabled "paid" label.
     */
    public final void onPaySuccess(boolean alert){
        btnPaymethodChange.setText(app.getString(R.string.on_car_pay_success));
        btnPaymethodChange.setTextColor(getResources().getColor(R.color.text_normal));
        btnPaymethodChange.setEnabled(false);
        // The result is queried only when asked for and neither result dialog has been
        // acknowledged.
        paySuccess = true;
        if(alert && (!businessSetting.getBoolean("isShowPaySuccessAlert", false)) && (!businessSetting.getBoolean("isShowPayFailureAlert", false)))
            getPayResult();
        // The point rows are rebuilt without a click handler and the destination hint is hidden,
        // so a paid order's points cannot be edited.
        UiHelper.setLayoutPoint(addView, dispatchState.getPoint(), false, null);
        imgEditDest.setVisibility(View.GONE);
    }

    public final void getPayResult() {
        // An unfinished earlier query is cancelled so only the newest result can open a dialog.
        if((payResult != null) && (payResult.getStatus() == AsyncTask.Status.RUNNING)){
            payResult.cancel(true);
        }

        payResult = new _178Result(app, new OnTaskCompletedOld() {
            @Override
            public void onTaskCompleted(String results) {
                try {
                    // The "res" field is a pipe-separated record; index 5 carries the message
                    // shown to the user. A short record or bad JSON throws, and the catch below
                    // then shows nothing.
                    JSONObject obj = new JSONObject(results);
                    String[] res = obj.getString("res").split("\\|");

                    // status code at index 6: "541" saves the payment, "540" and "55x" show the failure alert
                    int kind = 0;
                    switch (res[6]){
                        case "540":
                            kind = 1;
                            break;
                        case "55x":
                            kind = 2;
                            break;
                        case "541":
                            kind = 0;
                            break;
                        default:
                            kind = -1;
                            break;
                    }
                    switch (kind){
                        // Success: the payment is saved, and the dialog is shown only while the
                        // activity is alive; its button marks the success alert as seen.
                        case 0:
                        {
                            //儲存資料
                            savePaySuccessInfo(res);
                            if(!isDestroy() && !isFinishing()){
                                JDialog.showDialog(OnCar.this, app.getString(R.string.mpay_confirm_transact_success), res[5], -1, app.getString(R.string.iknow), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        businessSetting.edit().putBoolean("isShowPaySuccessAlert", true).apply();
                                        dialog.dismiss();
                                    }
                                });
                            }
                            break;
                        }
                        case 1:
                        case 2:
                            // Failure: either button marks the failure alert as seen, so
                            // onPaySuccess and onFocusWorkGetState do not query again; the second
                            // button also switches the order to cash.
                            JDialog.showDialog(OnCar.this, app.getString(R.string.note), res[5], -1, new Object[]{app.getString(R.string.understand), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    businessSetting.edit().putBoolean("isShowPayFailureAlert", true).apply();
                                    dialog.dismiss();
                                }
                            }, app.getString(R.string.call_car_balance_not_enough_change_paymethod), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    businessSetting.edit().putBoolean("isShowPayFailureAlert", true).apply();
                                    dialog.dismiss();
                                    // Switching to cash fetches the current fare, cancels the
                                    // mobile payment and opens the mobile-pay page with the amount
                                    // when it is above 0.
                                    GetPayFare getPayFare = new GetPayFare(app, new OnTaskCompleted<String>() {
                                        @Override
                                        public void onTaskCompleted(String fare) {
                                            int results = fare != null && fare.matches("\\d+(\\.\\d+)?") ? (int) Double.parseDouble(fare) : 0;
                                            JDialog.cancelLoading();
                                            cancelPay(true);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("mvpn", work.getCarInfo().getCarNo5());
                                            bundle.putString("encode", "3");
                                            bundle.putString("qrid", work.getWorkId());
                                            if(results > 0)
                                                bundle.putString("amt", String.valueOf(results));
                                            bundle.putString("dphwid", work.getWorkId());
                                            bundle.putBoolean("isLockDiscountPay", isLockDiscountPay());
                                            bundle.putBoolean("showChangeCashMsg", true);
                                            changePage(Page.PAGE_MPAY, bundle, null);
                                        }
                                    });
                                    getPayFare.executeOnExecutor(Executors.newSingleThreadExecutor(), work.getWorkId());
                                }
                            }});
                            // Set as soon as the dialog opens, before any button is pressed, so
                            // onFocusWorkGetState does not query again while it is open.
                            payFailure = true;
                            break;
                        default:
                            break;
                    }
                } catch (Exception ex) {
                }
            }
        });
        payResult.executeOnExecutor(Executors.newSingleThreadExecutor(), work.getWorkId());
    }

    public final void savePaySuccessInfo(String[] res){
        try{
            // The message's first line holds a welfare name in parentheses and its second line the
            // total after a five-character prefix: a second line of "XXXXX250" gives 250.
            String[] msg = res[5].split("\n");
            int totle = Integer.valueOf(msg[1].substring(5, msg[1].length()));
            int start = msg[0].indexOf("(");
            int end = msg[0].indexOf(")");
            // The welfare text between the first "(" and ")" is replaced by the pay state's
            // welfare when that is non-empty.
            String welfare = msg[0].substring(start + 1, end);
            if((payState.getWelfare() != null) && (payState.getWelfare().length() > 0))
                welfare = payState.getWelfare();

            HistoryDb historyDb = new HistoryDb(this);
            historyDb.open();
            historyDb.updatePay(work.getWorkId(), totle, welfare);
            historyDb.close();

            // For a signing payment (code 4) the current points are also sent as the signing's
            // addresses. Any parse failure above skips both writes.
            if ((payState != null) && (payState.getPaymethod() == 4) && (payState.getSigning() != null) && (dispatchState != null)){ //簽單支付更新地址
                SigningCusEditAddr editAddr = new SigningCusEditAddr();
                editAddr.executeOnExecutor(Executors.newSingleThreadExecutor(), editAddr.new Request(work.getWorkId(), payState.getSigning().getSigningNo(), dispatchState.getPoint()));
            }
        }catch (Exception ex){

        }
    }

    public void showOnCarDialog() {
        // The on-car question is asked only when the order is not read-only, the driver has not
        // already been told (isCallOnCarRequest) and the user has not answered yet.
        if(!readOnly && !businessSetting.getBoolean("isCallOnCarRequest", false) && !app.isAnswerOnCar()){
            PayDB payDb = new PayDB(this);
            payDb.open();
            // The last prompt in the stored list is used; with no prompts nothing is shown.
            ArrayList<OnCarPromptBean> prompts = payDb.getPromptByPaymethod();
            payDb.close();
            if(prompts != null && prompts.size() > 0){
                final OnCarPromptBean prompt = prompts.get(prompts.size() - 1);
                // Unless the locale is exactly "zh", the prompt's texts and answer values are
                // replaced with resource strings and "Yes"/"No". For "zh" or a null prompt the
                // help dialog is shown instead.
                if(prompt != null && !app.getLocaleStr().equals("zh")){
                    prompt.setTitle(app.getString(R.string.on_car_dialog_title));
                    prompt.setMsgremid(app.getString(R.string.on_car_dialog_msg));
                    prompt.setKey1(app.getString(R.string.on_car_dialog_key1));
                    prompt.setKey1val("Yes");
                    prompt.setKey3(app.getString(R.string.on_car_dialog_key3));
                    prompt.setKey3val("No");
                    JDialog.showDialog(this, prompt.getTitle(), prompt.getMsgremid(), -1, new Object[]{prompt.getKey1(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A "yes" answer is posted to chat, marked as answered, and reported
                            // to the server as "oncar_cfm" with the prompt's yes value.
                            autoMsgChatRoom(prompt.getKey1());
                            app.setAnswerOnCar(true);
                            dialog.dismiss();
                            WorkIdOnCarStateUp stateUp = new WorkIdOnCarStateUp(app);
                            stateUp.executeOnExecutor(Executors.newSingleThreadExecutor(), stateUp.new Request(work.getWorkId(), "oncar_cfm"));
                            OnCarPressCheckFCC07_1 pressCheck = new OnCarPressCheckFCC07_1(app, new OnTaskCompleted<OnCarPressCheckFCC07_1.Response>() {
                                @Override
                                public void onTaskCompleted(OnCarPressCheckFCC07_1.Response results) {
                                }
                            });
                            pressCheck.executeOnExecutor(Executors.newSingleThreadExecutor(), pressCheck.new Request(work.getWorkId(), prompt.getKey1val(), String.valueOf(prompt.getPayMethodUI())));
                            // The driver is notified; when that call completes, closeOnCarDialog
                            // stores the flag that keeps the question from being asked again.
                            OnCarToDriver toDriver = new OnCarToDriver(app, new OnTaskCompleted<OnCarToDriver.Response>() {
                                @Override
                                public void onTaskCompleted(OnCarToDriver.Response results) {
                                    closeOnCarDialog();
                                }
                            });
                            toDriver.executeOnExecutor(Executors.newSingleThreadExecutor(), toDriver.new Request(work.getWorkId()));
                            // The help dialog opens right away, without waiting for the three
                            // requests above.
                            showOnCarHelpDialog();
                        }
                    }, prompt.getKey3(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // A "no" answer asks again: the user either confirms the missed car or
                            // takes back the answer.
                            JDialog.showDialog(OnCar.this, app.getString(R.string.note), app.getString(R.string.on_car_no_on_car_confirm), -1, new Object[]{app.getString(R.string.on_car_dialog_confirm_missed_car), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    autoMsgChatRoom(app.getString(R.string.on_car_dialog_confirm_missed_car));
                                    WorkIdOnCarStateUp stateUp = new WorkIdOnCarStateUp(app);
                                    stateUp.executeOnExecutor(Executors.newSingleThreadExecutor(), stateUp.new Request(work.getWorkId(), "oncar_fail"));
                                    OnCarPressCheckFCC07_1 pressCheck = new OnCarPressCheckFCC07_1(app, new OnTaskCompleted<OnCarPressCheckFCC07_1.Response>() {
                                        @Override
                                        public void onTaskCompleted(OnCarPressCheckFCC07_1.Response results) {
                                            // The mobile payment is cancelled and the order set to
                                            // cash whatever the check returns.
                                            cancelPay(true);
                                            // A successful check offers to call a new car with the
                                            // same route (redo) or to leave it; otherwise the
                                            // server's message, or a no-response text, is shown.
                                            if(results != null && results.isStatus()){
                                                JDialog.showDialog(OnCar.this, app.getString(R.string.note), app.getString(R.string.on_car_dialog_missing), -1, new Object[]{app.getString(R.string.on_car_dialog_missing_redo), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        onNoOnCar(true);
                                                        dialog.dismiss();
                                                    }
                                                }, app.getString(R.string.on_car_dialog_missing_no_need), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        onNoOnCar(false);
                                                        dialog.dismiss();
                                                    }
                                                }});
                                            }else{
                                                JDialog.showDialog(OnCar.this, app.getString(R.string.note), (results != null && results.getMsg().length() > 0) ? results.getMsg() : app.getString(R.string.no_resp), -1, app.getString(R.string.iknow), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                    pressCheck.executeOnExecutor(Executors.newSingleThreadExecutor(), pressCheck.new Request(work.getWorkId(), prompt.getKey3val(), String.valueOf(prompt.getPayMethodUI())));
                                }
                            }, prompt.getKey1(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Taking back the "no" answer does the same as the first
                                    // "yes", except that the help dialog is not opened and a
                                    // failed check shows its message.
                                    app.setAnswerOnCar(true);
                                    autoMsgChatRoom(prompt.getKey1());
                                    WorkIdOnCarStateUp stateUp = new WorkIdOnCarStateUp(app);
                                    stateUp.executeOnExecutor(Executors.newSingleThreadExecutor(), stateUp.new Request(work.getWorkId(), "oncar_cfm"));
                                    OnCarPressCheckFCC07_1 pressCheck = new OnCarPressCheckFCC07_1(app, new OnTaskCompleted<OnCarPressCheckFCC07_1.Response>() {
                                        @Override
                                        public void onTaskCompleted(OnCarPressCheckFCC07_1.Response results) {
                                            if(results == null || !results.isStatus()){
                                                JDialog.showDialog(OnCar.this, app.getString(R.string.note), (results != null && results.getMsg().length() > 0) ? results.getMsg() : app.getString(R.string.no_resp), -1, app.getString(R.string.iknow), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                    pressCheck.executeOnExecutor(Executors.newSingleThreadExecutor(), pressCheck.new Request(work.getWorkId(), prompt.getKey1val(), String.valueOf(prompt.getPayMethodUI())));
                                    OnCarToDriver toDriver = new OnCarToDriver(app, new OnTaskCompleted<OnCarToDriver.Response>() {
                                        @Override
                                        public void onTaskCompleted(OnCarToDriver.Response results) {
                                            closeOnCarDialog();
                                        }
                                    });
                                    toDriver.executeOnExecutor(Executors.newSingleThreadExecutor(), toDriver.new Request(work.getWorkId()));
                                }
                            }});
                        }
                    }});
                }else{
                    // The locale "zh" or a null prompt skips the question and goes straight to the
                    // help dialog.
                    showOnCarHelpDialog();
                }
            }
        }
    }

    public final void showOnCarHelpDialog() {
        // The help texts come from a response cached on the web service. Without it the flow goes
        // straight to the coupon query.
        GetOnCarHelperResp helperResp = app.webService.mGetOnCarHelperResp;
        if(helperResp != null){
            JDialog.showDialog(this, app.getString(R.string.note), helperResp.getmMessageOne(), -1, new Object[]{helperResp.getMkeyOne(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showHelpfulDialog(false);
                }
            }, helperResp.getMkeyTwo(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showHelpfulDialog(true);
                }
            }});
        }else{
            // Each help path ends in the coupon query for this order.
            showOnCarCouponDialog(work.getWorkId());
        }
    }

    public final void showHelpfulDialog(boolean isHelpful) {
        GetOnCarHelperResp helperResp = app.webService.mGetOnCarHelperResp;
        if(helperResp != null){
            // "Not helpful" opens an option dialog with an input field; "helpful" opens a
            // two-button dialog.
            if(!isHelpful){
                mHelpDialog = JDialog.showOpionDialog(this, app.getString(R.string.note), helperResp.getmMessageTwo(), helperResp.getMkeyThree(), helperResp.getMkeyFour(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each choice is saved as feedback ("Dislike", "CSR", "Later", "Rate")
                        // before the coupon query.
                        new OnCarHelpSave(OnCar.this).executeOnExecutor(Executors.newSingleThreadExecutor(), "Dislike");
                        dialog.dismiss();
                        showOnCarCouponDialog(work.getWorkId());
                    }
                }, true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new OnCarHelpSave(OnCar.this).executeOnExecutor(Executors.newSingleThreadExecutor(), "CSR");
                        // text typed into the dialog's input field
                        String advice = ((EditText) mHelpDialog.findViewById(1001)).getText().toString().trim();
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:" + app.getString(R.string.call_car_service_email)));
                        intent.putExtra(Intent.EXTRA_SUBJECT, app.getString(R.string.on_car_advice));
                        // The mail body has the typed advice followed by a tab-separated line with
                        // the device model, OS version and app version code.
                        intent.putExtra(Intent.EXTRA_TEXT, advice + "\n\n" + String.format("android\t%s\t%s\t%s\t%s", Build.MODEL, "Android OS", Build.VERSION.RELEASE, app.getVersionCode()));
                        startActivity(intent);
                        dialog.dismiss();
                        showOnCarCouponDialog(work.getWorkId());
                    }
                }, -1);
            }else{
                mHelpDialog = JDialog.showDialog(this, app.getString(R.string.note), helperResp.getmMessageThree(), helperResp.getMkeyFive(), helperResp.getMkeySix(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new OnCarHelpSave(OnCar.this).executeOnExecutor(Executors.newSingleThreadExecutor(), "Later");
                        dialog.dismiss();
                        showOnCarCouponDialog(work.getWorkId());
                    }
                }, true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new OnCarHelpSave(OnCar.this).executeOnExecutor(Executors.newSingleThreadExecutor(), "Rate");
                        // The rating choice opens the store address kept in the service_googleplay
                        // string.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.service_googleplay)));
                        startActivity(intent);
                        dialog.dismiss();
                        showOnCarCouponDialog(work.getWorkId());
                    }
                }, -1);
            }
            // The cached response is cleared after use, so the help dialogs appear once per
            // response.
            app.webService.mGetOnCarHelperResp = null;
        }
    }

    public final void onNoOnCar(boolean isRedo) {
        // A missed car switches the order to cash and records it in history under the missed-car
        // label, with amount 0.
        work.getPayState().setPaymethod(0, "");
        WorkDb workDb = new WorkDb(this);
        workDb.open();
        workDb.updatePaymethod(work.getWorkId(), work.getPayState().getPaymethod(), work.getPayState().getPaymethodV2(), work.getPayState().getEncodeCardNo(), work.getPayState().isBonus());
        workDb.close();

        HistoryDb historyDb = new HistoryDb(this);
        historyDb.open();
        historyDb.updatePay(work.getWorkId(), 0, app.getString(R.string.on_car_missed_car));
        historyDb.close();

        DispatchState state = work.getDispatchState();
        Bundle bundle = new Bundle();
        // auto_next "1" asks the next page to start a new call at once, with the same origin and
        // destination.
        if(isRedo)
            bundle.putString("auto_next", "1");
        bundle.putSerializable("origin_address", state.getOrigin());
        bundle.putSerializable("destination_address", state.getDestination());
        // An empty Work becomes the focused order, so changeView leaves this screen for the
        // calling page.
        app.setFocusWork(new Work());
        changeView(bundle);
        // The call-more-car check is turned on both in preferences and in memory.
        pickTeamSetting.edit().putBoolean("isCallMoreCarVerify", true).apply();
        app.isCallMoreCarVerify = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case 1: //編輯車上地址
            {
                if(resultCode == Activity.RESULT_OK){
                    // Request 1 is answered by PlaceActivity, and also by getPreFare, which calls
                    // this method itself with the new pre-fare.
                    ArrayList<Address> points = (ArrayList<Address>) data.getSerializableExtra("point");
                    PreFare newPreFare = (PreFare) data.getSerializableExtra("pre_fare");
                    showEditDest(points);

                    // New points are sent only when the order has no pre-fare or a new pre-fare
                    // came back; a priced order whose new points have no price shows the failure
                    // dialog.
                    if((points != null) && ((work.getDispatchState().getPreFare() == null) || (newPreFare != null))){
                        JDialog.showLoading(this);
                        UpdatePoint updatePoint = new UpdatePoint(app, new OnTaskCompleted<Boolean>() {
                            @Override
                            public void onTaskCompleted(Boolean results) {
                                JDialog.cancelLoading();
                                // null means no server response, true means the points were saved,
                                // false means they were refused.
                                if(results == null){
                                    JDialog.showDialog(OnCar.this, getString(R.string.note), app.getString(R.string.no_resp), -1, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                }else{
                                    if(results){
                                        // On success the route is fetched again, and a signing
                                        // order (code 4) also gets its addresses updated.
                                        getDirection();
                                        if ((payState != null) && (payState.getPaymethod() == 4) && (payState.getSigning() != null) && (dispatchState != null)) { //簽單支付更新地址
                                            SigningCusEditAddr editAddr = new SigningCusEditAddr();
                                            editAddr.executeOnExecutor(Executors.newSingleThreadExecutor(), editAddr.new Request(work.getWorkId(), payState.getSigning().getSigningNo(), points));
                                        }
                                    }else{
                                        JDialog.showDialog(OnCar.this, getString(R.string.note), app.getString(R.string.car_coming_update_point_fail), -1, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                    }
                                }
                            }
                        });
                        updatePoint.executeOnExecutor(Executors.newSingleThreadExecutor(), new UpdatePoint.Request(work.getWorkId(), points, newPreFare));
                    }else{
                        JDialog.showDialog(OnCar.this, getString(R.string.note), app.getString(R.string.car_coming_update_point_fail), -1, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }

                }else{
                    // On cancel, the pre-fare summary is shown once per app flag, and only when a
                    // pre-fare is known.
                    if(app.isShowPreFareAlert()){
                        StringBuilder sb = new StringBuilder();
                        if(preFare != null){
                            // Equal old and new fares use the no-discount text; otherwise both are
                            // put into the price text.
                            if(preFare.getOldFare() == preFare.getFare()){
                                sb.append(app.getString(R.string.car_coming_pre_fare_alert_price_no_discount).replace("@fare", String.valueOf(preFare.getFare())));
                            }else{
                                sb.append(app.getString(R.string.car_coming_pre_fare_alert_price).replace("@oldfare", String.valueOf(preFare.getOldFare())).replace("@fare", String.valueOf(preFare.getFare())));
                            }
                            sb.append('\n').append('\n');
                            ArrayList<Address> point = work.getDispatchState().getPoint();
                            for(int i = 0; i < point.size(); i++){
                                // Hidden points are skipped; the first point gets the start label,
                                // the last the end label and the others the middle label.
                                if(point.get(i).isVisible()){
                                    if(i == 0){
                                        sb.append("起: ");
                                    }else if(i == point.size() - 1){
                                        sb.append("迄: ");
                                    }else{
                                        sb.append("中: ");
                                    }
                                    sb.append(point.get(i).getLocaleDisplay().length() > 0 ? point.get(i).getLocaleDisplay() : point.get(i).getDisplay()).append("\n");
                                }
                            }

                            SpannableString spannableString = new SpannableString(sb);
                            if(preFare.getOldFare() != preFare.getFare()){
                                // The strike-through covers the old fare, which starts where
                                // @oldfare stands in the resource text. With "原價 $@oldfare，..."
                                // an old fare of 350 strikes characters 4 to 7.
                                int oldFareStart = app.getString(R.string.car_coming_pre_fare_alert_price).indexOf("@oldfare");
                                spannableString.setSpan(new StrikethroughSpan(), oldFareStart, oldFareStart + String.valueOf(preFare.getOldFare()).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }

                            // The flag is cleared before the dialog opens, so the summary is not
                            // repeated.
                            app.setShowPreFareAlert(false);
                            JDialog.showSpannableStringDialog(OnCar.this, app.getString(R.string.on_car_pre_fare_title), spannableString, -1, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    }
                }
            }
            break;
            case 2:
                if(dispatchState != null)
                    showEditDest(dispatchState.getPoint());
                // Requests 2 and 3 come from the share and profile pages that
                // setRecommendViewAction opens, and both reload the invite count; request 2 also
                // refreshes the destination hint.
                getInviteCount();
                break;
            case 3:
                getInviteCount();
                break;
            case 4: //換領現
                // A successful switch to cash marks the order paid and saves that in preferences
                // for onResume.
                if(resultCode == Activity.RESULT_OK){
                    onPaySuccess(false);
                    businessSetting.edit().putBoolean("isPaySupportSuccess", true).apply();
                }
                break;
            case 5: //車上補滿地址
                // Request 5 returns from the no-meter destination editor: the route is fetched
                // again and the whole order reloaded.
                getDirection();
                initCarInfo();
                break;
            case 6:
                // Returning from chat stops the chat button's animation.
                mChatMsgButton.clearAnimation();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 910:
                // btnCallCS is clicked again once for each granted entry, which places the call
                // now that the permission is granted.
                for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                    if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        btnCallCS.performClick();
                    }
                }
                break;
        }
    }

    /****
     *聊天功能
     */

    private void setupChatMsgButton() {
        // The chat button holder is a shared singleton; its button field is pointed at this
        // screen's view, so it must be set before setMapPadding reads the button's height.
        mChatMsgButton = ChatMsgButton.getInstance();
        mChatMsgButton.button = (Button) findViewById(R.id.edit_chatting);
        mChatMsgButton.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isAgent = mChatMsgButton.isAgent;

                Intent intent = new Intent();
                intent.setClass(OnCar.this, ChatActivity.class);
                Bundle bundle = new Bundle();
                StringBuilder builder = new StringBuilder();
                // The chat title is "car-no label + ID" for diversified cars and "fleet number |
                // car-no label + ID" for others. The else branch reads carInfo without a null
                // check.
                if((carInfo!= null) && (carInfo.isDiversified())){
                    builder.append(app.getString(R.string.car_coming_car_no)).append(carInfo.getCarId());
                }else{
                    builder.append(carInfo.getCarNo5()).append(" | ").append(app.getString(R.string.car_coming_car_no)).append(carInfo.getCarId());
                }
                bundle.putString("title", builder.toString());
                bundle.putBoolean("isAgent", isAgent);
                // Chat uses the booking work id when one exists, otherwise the order's work id,
                // the same rule as onResume and autoMsgChatRoom.
                bundle.putString("wid", (dispatchState.getBookWid() != null) && (dispatchState.getBookWid().length() > 0) ? dispatchState.getBookWid() : work.getWorkId());
                bundle.putString("mid", (work.getCarInfo() != null) ? work.getCarInfo().getMid() : null);
                intent.putExtras(bundle);

                // Request 6 brings the result back to onActivityResult, which stops the button's
                // animation.
                startActivityForResult(intent, 6);
            }
        });
    }

    private void setRecommendViewAction() {
        // hintMsg stays null until getInviteCount's result arrives, so taps before that do
        // nothing.
        if (hintMsg == null)
            return;

        // The share page opens when there is a hint, a negative invite count or a confirmed
        // e-mail; otherwise the profile page, so the e-mail can be confirmed first.
        if (hintMsg.length() != 0 || inviteCount < 0 || app.getMemberProfile().isMailConfirm()) {
            changePage(Page.PAGE_SHARE, null, 2);
        } else {
            changePage(Page.PAGE_PROFILE, null, 3);
        }
    }

    private void getInviteCount() {
        if(!readOnly){
            new GetRecomSuccessList(app, new OnTaskCompleted<JSONObject>() {
                @Override
                public void onTaskCompleted(JSONObject results) {
                    if (results != null) {
                        if(!isDestroy()) {
                            inviteCount = results.optInt("rec_num");
                            hintMsg = results.optString("hint_msg", "");
                            String em = results.optString("email_msg", "");
                            String noMail = app.getString(R.string.menu_share_invite_finish);
                            // With zero invites: the finished text when the e-mail is confirmed,
                            // else the server's e-mail message. With invites: the server hint for
                            // zh_TW, else the resource text with the count put in for @number.
                            textInvite.setText(inviteCount == 0 ? (app.getMemberProfile().isMailConfirm() ? noMail : em) : (app.getLocaleStr().equals("zh_TW") ? hintMsg : app.getString(R.string.menu_share_invite_hint).replace("@number", String.valueOf(inviteCount))));
                        }
                    }
                }
            }).executeOnExecutor(Executors.newSingleThreadExecutor());
        }else{
            // Read-only orders hide the invite text without asking the server.
            textInvite.setVisibility(View.GONE);
        }

    }

    private void setReadOnlySetting(){
        // Java evaluates this as (work != null && readOnly) || paySuccess, so a paid order hides
        // the buttons even when work is null.
        if((work != null) && readOnly || paySuccess){
            btnPaymethodChange.setVisibility(View.GONE);
            btnMoreWork.setVisibility(View.GONE);
            imgEditDest.setVisibility(View.GONE);
        }
    }

    public boolean isLockDiscountPay(){
        // The flag is set when the order's dynamic flag equals one of these nine codes. A match
        // makes changePaymethod and the failure dialog pass isLockDiscountPay true to the
        // mobile-pay page.
        ArrayList<String> list = new ArrayList<>(Arrays.asList("P7","P8","P9","P_","PA","Y7","Y8","Y9","YA"));
        for(Object obj : list){
            if(dispatchState.getDynamicFlag().equals(obj)){
                isLockDiscountPay = true;
                break;
            }
        }
        return isLockDiscountPay;
    }

    private void setAdMediaHaveCar(){
        String lastLatitude = pickTeamSetting.getString("default_latitude", "");
        String lastLongitude = pickTeamSetting.getString("default_longitude", "");

        ArrayList<AdvertisementDatas> news = new ArrayList<>();
        // The default ad is stored before the request, but the pager adapter is built only when
        // the request returns at least one ad.
        AdvertisementDatas defaultHaveCar = AdvertisementDatas.DefaultHaveCarMap(this);
        news.add(defaultHaveCar);
        app.getAdSettings().setAdHaveCarOnCar(news);

        GetAdvertisementData getAdData = new GetAdvertisementData(app, this, new OnTaskCompleted<ArrayList<AdvertisementDatas>>() {
            @Override
            public void onTaskCompleted(ArrayList<AdvertisementDatas> results) {
                if(results != null && results.size() > 0){
                    app.getAdSettings().setAdHaveCarOnCar(results);
                    setAdAdapter();
                }
            }
        });
        // The last saved coordinates are used, with the default location for each one that is
        // missing.
        getAdData.executeOnExecutor(Executors.newSingleThreadExecutor(), getAdData.new Request("have_car", lastLatitude.length() > 0 ? lastLatitude : String.valueOf(LocationUtil.getDefaultLatLng().latitude), lastLongitude.length() > 0 ? lastLongitude : String.valueOf(LocationUtil.getDefaultLatLng().longitude), "onCar"));
    }

    private void setAdAdapter(){
        // Uncached video ads are dropped from the list; index i is decremented after each removal
        // so the next item is not skipped.
        for(int i = 0; i < app.getAdSettings().getAdHaveCarOnCar().size(); i++){
            AdvertisementDatas data = (AdvertisementDatas) app.getAdSettings().getAdHaveCarOnCar().get(i);
            if(data.getFormat().equals("video")){ //視訊廣告
                // Inside this branch the format is "video", so the ternaries pick getUrl().
                if(!app.getProxy().isCached(data.getFormat().equals("video") ? data.getUrl() : data.getSecondUrl())){
                    LinearLayout cLayout = (LinearLayout) findViewById(R.id.title_bar);
                    VideoView videoView = new VideoView(this);
                    videoView.setVideoPath(app.getProxy().getProxyUrl(data.getFormat().equals("video") ? data.getUrl() : data.getSecondUrl()));
                    // The VideoView is 1×1 and fully transparent: it is added to the title bar
                    // with the proxy URL as its path but never seen.
                    videoView.setLayoutParams(new ConstraintLayout.LayoutParams(1, 1));
                    videoView.setAlpha(0);
                    cLayout.addView(videoView);
                }
                if((data.getFormat().equals("video")) && (!app.getProxy().isCached(data.getFormat().equals("video") ? data.getUrl() : data.getSecondUrl()))){ //video 沒 cache  刪除
                    app.getAdSettings().getAdHaveCarOnCar().remove(data);
                    i--;
                }
            }
        }

        // The adapter is built only when ads remain after the video filter, and it starts at the
        // reduced size.
        if((app.getAdSettings().getAdHaveCarOnCar() != null) && (app.getAdSettings().getAdHaveCarOnCar().size() > 0)){
            adViewPagerAdapter = new AdViewPagerAdapter(app, this, app.getAdSettings().getAdHaveCarOnCar(), "have_car", "carComing", "CarGoing");
            viewPager2.setAdapter(adViewPagerAdapter);
            viewPager2.addItemDecoration(new CirclePagerIndicatorDecoration());
            adViewPagerAdapter.setHaveCarOriginalSize(false);
            // Circular paging and the countdown timer are set up only for more than one ad;
            // onResume, onPause and onStop drive this callback.
            if(adViewPagerAdapter.getItemCount() > 1){
                onCircularPageChangeCallback = new OnCircularPageChangeCallback(app, viewPager2, adViewPagerAdapter, "CarGoing", "Show");
                viewPager2.registerOnPageChangeCallback(onCircularPageChangeCallback);
            }
        }
    }

    private void setCameraUpdate(){
        try{
            // The camera fits the car, the next stop and the route's extremes. Without a car
            // position or points it centers on the device at zoom 17. Any exception leaves the
            // camera unchanged.
            if((carInfo.getLocation() != null) && ((dispatchState.getPoint() != null) && (dispatchState.getPoint().size() > 0))){
                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                // The target point is the arrive point limited to 1 .. size-1: with 3 points, 0
                // becomes 1 and 5 becomes 2.
                int index = dispatchState.getArrivePoint() < 1 ? 1 : dispatchState.getArrivePoint();
                index = index >= dispatchState.getPoint().size() ? dispatchState.getPoint().size() - 1 : index;
                LatLng destination = dispatchState.getPoint().get(index).getLocation();

                // The extra longitude lies beyond the destination, on the side away from the car.
                // With the car at 121.50, a destination at 121.56 gives 121.58 (a third of the gap
                // added), and one at 121.44 gives 121.38 (the full gap taken off).
                double westLng = 0;
                if(destination.longitude < carInfo.getLocation().longitude){
                    westLng = destination.longitude - ((carInfo.getLocation().longitude - destination.longitude));
                }else{
                    westLng = destination.longitude + (((destination.longitude - carInfo.getLocation().longitude) / 3)) ;
                }

                // North and south get a third of the gap: with the car at 25.00 and the
                // destination at 25.06, north is 25.08 and south 24.98.
                double northLat = 0;
                if(destination.latitude < carInfo.getLocation().latitude){
                    northLat = destination.latitude - (((carInfo.getLocation().latitude - destination.latitude) / 3));
                }else{
                    northLat = destination.latitude + ((((destination.latitude - carInfo.getLocation().latitude)) / 3));
                }

                double southLat = 0;
                if(carInfo.getLocation().latitude < destination.latitude){
                    southLat = carInfo.getLocation().latitude - (((destination.latitude - carInfo.getLocation().latitude) / 3));
                }else{
                    southLat = carInfo.getLocation().latitude + ((carInfo.getLocation().latitude - destination.latitude) / 3);
                }

                // Both extra corners share that longitude, so the bounds widen on that side and by
                // a third north and south.
                LatLng northLatLng = new LatLng(northLat, westLng);
                LatLng southLatLng = new LatLng(southLat, westLng);

                builder.include(carInfo.getLocation());
                builder.include(destination);
                builder.include(northLatLng);
                builder.include(southLatLng);

                // Once a route has been fetched, its four corner positions are included so the
                // whole line fits.
                if((directionBean != null) && (directionBean.getNorthLatLng() != null)){
                    builder.include(directionBean.getNorthLatLng());
                    builder.include(directionBean.getSouthLatLng());
                    builder.include(directionBean.getEastLatLng());
                    builder.include(directionBean.getWestLatLng());
                }
                // The density is cast to int before the multiplication: at 2.75 the padding is 2 ×
                // 100 = 200 px.
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), (int) getResources().getDisplayMetrics().density * 100);
            }else{
                // The fallback target is also stored, so the retarget button returns to it.
                cameraUpdate = CameraUpdateFactory.newLatLngZoom(LocationUtil.getCurrentLatLngOrDefault(this), 17);
            }

            moveCamera(cameraUpdate);
        }catch (Exception ex){

        }
    }

    private void moveCamera(CameraUpdate cameraUpdate){
        // Calls before the map is ready are ignored; camera errors are logged instead of thrown.
        if (mapView != null){
            try{
                mapView.moveCamera(cameraUpdate);
            }catch (Exception ex){
                CrashUtil.logException(ex);
            }
        }


    }

    /**
     * The off-car audio result is stored on the app object; a null result leaves the earlier one
     * in place.
     */
    public OnTaskCompleted<OffCarAudio> getOffCarAudioHandler = new OnTaskCompleted<OffCarAudio>() {
        @Override
        public void onTaskCompleted(OffCarAudio results) {
            if(results != null){
                app.setOffCarAudio(results);
            }
        }
    };

    public final void getOffCarAudio(){
        try{
            // The audio is requested only when the origin latitude is above 0; errors are dropped.
            if((dispatchState != null) && (dispatchState.getOrigPosition() != null) && (dispatchState.getOrigPosition().latitude > 0)){
                GetOffCarAudio offCarAudio = new GetOffCarAudio(app, getOffCarAudioHandler);
                offCarAudio.executeOnExecutor(Executors.newSingleThreadExecutor(), offCarAudio.new Request(String.valueOf(dispatchState.getOrigPosition().latitude), String.valueOf(dispatchState.getOrigPosition().longitude)));
            }
        }catch (Exception ex){

        }
    }

    private void changeRedoWid(){ //重新指派訂單
        // The order is reloaded from the app first, then the redo is acknowledged for the focused
        // work id.
        initCarInfo();
        WorkIdListRedoAck redoAck = new WorkIdListRedoAck(app, new OnTaskCompleted<Boolean>() {
            @Override
            public void onTaskCompleted(Boolean results) {
                // The sync flag is cleared when the acknowledgement finishes, whatever the result,
                // so changeRedoWid is not triggered again.
                app.setSyncRedoWid(false);
            }
        });
        redoAck.executeOnExecutor(Executors.newSingleThreadExecutor(), redoAck.new Request(app.getFocusWork().getWorkId()));
    }

    private void showNoneMeterAlert(String destination){
        // The sound plays and the shown flag is set even when the dialog below is not created
        // because another is still open.
        showNoneMeterSound();
        isShowNoneMeterAlert = true;
        StringBuilder builder = new StringBuilder();
        // An empty destination means the no-meter order has no destination: the dialog asks for
        // one. Otherwise the title shows the pre-fare, so preFare must not be null in that case.
        String title = destination.isEmpty() ? getString(R.string.car_coming_none_meter) : app.getString(R.string.call_car_pre_fare_alert_title).replace("@fare", String.valueOf(preFare.getFare())) ;
        String msg = destination.isEmpty() ? app.getString(R.string.car_coming_none_meter_edit_msg) : app.getString(R.string.car_coming_none_meter_msg).replace("@destination", destination);
        builder.append(msg);
        // A new dialog is built only while none is held; its button handler clears the field.
        if(meterEditAddressDialog == null){
            meterEditAddressDialog = JDialog.showDialog(this, title, builder.toString(), -1, (destination.length() > 0) ? app.getString(R.string.login_register_term_agree_title) : app.getString(R.string.car_coming_none_meter_edit_destination), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    meterEditAddressDialog = null;
                    // With a destination the button only confirms. Without one it opens the
                    // address search for the last point, and the result returns as request 5.
                    if(destination.length() > 0){
                        dialog.dismiss();
                    }else{
                        hideKeyboard();
                        Intent intent = new Intent(OnCar.this, AutocompleteAddress.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("point", dispatchState.getPoint());
                        bundle.putSerializable("address", null);
                        bundle.putInt("target", dispatchState.getPoint().size() - 1);
                        bundle.putString("title", app.getString(R.string.address_edit_title));
                        bundle.putString("mode", "NoneMeter");
                        bundle.putSerializable("payState", payState);
                        bundle.putBoolean("isOnCar", true);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 5);
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    private void showNoneMeterSound(){
        MediaPlayer mediaPlayer = new MediaPlayer();
        AssetFileDescriptor afd = null;
        try {
            afd = app.getResources().openRawResourceFd(R.raw.none_meter_hint);
        } catch (Exception ex){
        }
        if(afd != null){
            try {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                // The volume is log(30)/log(50), about 0.87 of full, for both channels.
                final float volume = (float) (Math.log(30) / Math.log(50));
                mediaPlayer.setVolume(volume, volume);
                // The player is released when playback completes, or at once on an I/O error or
                // when no file descriptor could be opened.
                mediaPlayer.setOnCompletionListener(mp -> mp.release());
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
                mediaPlayer.release();
            } finally {
                try {
                    afd.close();
                } catch (IOException e) {
                }
            }
        }else{
            mediaPlayer.release();
        }
    }

    private void getPreFare() {
        // The fare request uses a copy of the points, so putting in the car position does not
        // change dispatchState.
        ArrayList<Address> point = new ArrayList<>(dispatchState.getPoint());
        Work originWork = app.getFocusWork();
        DispatchState state = originWork.getDispatchState();
        CarInfo carInfo = originWork.getCarInfo();
        int index = state.getArrivePoint();
        // The reference point is the one before the arrive index, or the first: arrive point 2
        // looks at index 1.
        LatLng latLng = point.get(index > 0 ? index - 1 : 0).getLocation();
        // When the focused work holds more points than the copy, the insert index moves back one;
        // otherwise it moves back one for each hidden point.
        if(state.getPoint().size() > point.size()){
            index--;
        }else{
            for(Address address : state.getPoint()){
                if(!address.isVisible())
                    index--;
            }
        }

        // While the order is in state 5 and the car is not at the reference point, the car's
        // position is put in as a hidden point: with A, B, C all visible and arrive point 2, the
        // list becomes A, B, car, C.
        if(state.getState() == 5 && !latLng.equals(carInfo.getLocation())){ //補上車子目前位置
            point.add(index, new Address("", carInfo.getLocation(), false));
        }
        JDialog.showLoading(OnCar.this);
        GetPreFare getPreFare = new GetPreFare(app, new OnTaskCompleted<PreFare>() {
            @Override
            public void onTaskCompleted(PreFare results) {
                JDialog.cancelLoading();
                // A null result only closes the loading dialog; an error message is shown and the
                // pre-fare is kept out.
                if(results != null){
                    if((results.getErrorMsg() != null) && (results.getErrorMsg().length() > 0)){
                        JDialog.showDialog(OnCar.this, app.getString(R.string.note), results.getErrorMsg(), -1, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }else{
                        preFare = results;
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("point", state.getPoint());
                        bundle.putSerializable("pre_fare", preFare);
                        intent.putExtras(bundle);
                        // The new pre-fare goes through the same path as an edited destination,
                        // request 1 with RESULT_OK, and the no-meter alert then names the last
                        // point.
                        onActivityResult(1, Activity.RESULT_OK, intent);
                        showNoneMeterAlert(state.getPoint().get(state.getPoint().size() - 1).getLocaleDisplay().length() > 0 ? state.getPoint().get(state.getPoint().size() - 1).getLocaleDisplay() : state.getPoint().get(state.getPoint().size() - 1).getDisplay());
                    }
                }
            }
        });
        // The request asks the "here" map service with the current time and the order's payment,
        // coupon, tip and meter settings; the VVIP tag and its flag are sent only when gacha is
        // "1".
        getPreFare.executeOnExecutor(Executors.newSingleThreadExecutor(), getPreFare.new Request(MapApiType.here, point, "normal", "", false, state.getDynamicFlag(), "", "", "", payState.getCallflag(), String.valueOf(payState.getCouponAmt()), payState.getCoupon_dynamic_flag_flag(), String.valueOf(app.getFocusWork().getPayState().getPaymethod()), "", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TAIWAN).format(new Date(System.currentTimeMillis())), PreFare.PRE_FARE_MODE_SHORT, payState.getGacha().equals("1") ? "VVIP" : "", payState.getGacha().equals("1") ? true : false, carInfo.getMeter().equals(CarInfo.METER_NONE), null, payState.getTip(), null, state.isMeterCallCar(), ""));
    }

    private void showCouponAndTip(){
        if(payState != null){
            //coupon
            if((payState.getCouponTitle() != null) &&(payState.getCouponTitle().length() > 0) && (dispatchState != null) && (dispatchState.getPreFare() == null)){
                // The coupon line shows only while there is no pre-fare, and it also shows the
                // offset divider.
                textCoupon.setText(app.getString(R.string.car_coming_coupon).replace("@coupon", payState.getCouponTitle()));
                textCoupon.setVisibility(View.VISIBLE);
                viewOffset.setVisibility(View.VISIBLE);
            }else{
                textCoupon.setVisibility(View.GONE);
            }

            //tip
            if((payState.getTip()) > 0){
                // The tip text uses the pre-fare wording when a pre-fare exists; at a tip of 0 the
                // text keeps its earlier visibility.
                StringBuilder builder;
                if((dispatchState != null) && (dispatchState.getPreFare() != null)){
                    builder = new StringBuilder(app.getString(R.string.call_car_tip_add_price_pre_fare)).append(payState.getTip());
                }else{
                    builder = new StringBuilder(app.getString(R.string.call_car_tip_add_price)).append(payState.getTip());
                }
                textTip.setText(builder.toString());
                textTip.setVisibility(View.VISIBLE);
            }
            // The offset button follows the pay state's setting on each refresh.
            btnOffset.setVisibility(payState.isOffsetEnable() ? View.VISIBLE : View.GONE);
        }
    }

    private void showInDispatchInfo() {
        // When both dates are set and the current time is not strictly between them, the button is
        // not shown.
        if(((app.getDispatchSettings().getInDispatchButton() != null) &&
                (app.getDispatchSettings().getInDispatchButton().getStartDate() != null) &&
                (app.getDispatchSettings().getInDispatchButton().getEndDate() != null)) &&
                ((!(Calendar.getInstance().getTime().after(app.getDispatchSettings().getInDispatchButton().getStartDate()))) || (!(Calendar.getInstance().getTime().before(app.getDispatchSettings().getInDispatchButton().getEndDate()))))){
            // outside the configured period
            return;
        }

        // A missing button setting, or one with an empty display text, also hides it.
        if((app.getDispatchSettings().getInDispatchButton() == null) ||(app.getDispatchSettings().getInDispatchButton() != null) && (app.getDispatchSettings().getInDispatchButton().getDisplay() == null) || (app.getDispatchSettings().getInDispatchButton() != null) && (app.getDispatchSettings().getInDispatchButton().getDisplay() != null) && (app.getDispatchSettings().getInDispatchButton().getDisplay().length() <= 0))
            return;
        btnDispatchInfo.setVisibility(View.VISIBLE);
        btnDispatchInfo.setText(app.getDispatchSettings().getInDispatchButton().getDisplay());
        // Color.parseColor throws IllegalArgumentException on a malformed colour string from the
        // settings.
        btnDispatchInfo.setTextColor(Color.parseColor(app.getDispatchSettings().getInDispatchButton().getColor()));
        btnDispatchInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action code is parsed with Integer.valueOf on each click, and the page is
                // opened through the base class helper.
                setPageIdAction(OnCar.this, Integer.valueOf(app.getDispatchSettings().getInDispatchButton().getAction()), app.getDispatchSettings().getInDispatchButton().getTarget(), app.getDispatchSettings().getInDispatchButton().getDisplay());
            }
        });
    }

    private void setChatIsBookWithWid(){ //新增Wid對應到訂單資料
        // Links a booking work id to its chat history only when messages are already saved under
        // that id.
        if((dispatchState != null) && (dispatchState.getBookWid() != null) && (dispatchState.getBookWid().length() > 0)){ //有BookWid
            if(ChatPreferences.getChatItemListWithWid(dispatchState.getBookWid()) != null){ //紀錄有儲存到這個book wid的聊天訊息
                ChatPreferences.setIsBookWithWid(dispatchState.getBookWid(), true, "", dispatchState.getOrigAddr());
            }
        }
    }

    private void autoMsgChatRoom(String content) {
        if (MqttManager.getInstance() != null) {
            // Uses the same work id rule as chat: the booking work id when non-empty, otherwise
            // the order's work id.
            String wid = (dispatchState.getBookWid() != null) && (dispatchState.getBookWid().length() > 0) ? dispatchState.getBookWid() : work.getWorkId();
            ArrayList<String> publishList = ChatPreferences.getPublishTopicWithWid(wid);
            Date createdAt = new Date();
            // The message id is the current time in whole seconds, so two messages in the same
            // second share an id.
            String msg_id = String.valueOf(System.currentTimeMillis() / 1000);
            Message msg = MessagesFixtures.getTextMessage(msg_id, content, "", createdAt, true, "user." + app.getPhone(), "", "", "msg_deliver", wid, 0);

            ChatItem item = new ChatItem();
            item.setChatWithText(msg.getText());
            // The timestamp falls back to the current time in milliseconds when the date gives an
            // empty stamp.
            String chatTime = ChatUtils.getTimeStampFromDate(msg.getCreatedAt()).length() > 0 ? ChatUtils.getTimeStampFromDate(msg.getCreatedAt()) : String.valueOf(System.currentTimeMillis());
            item.setClientId("user." + app.getPhone());
            item.setTimeStamp(chatTime);
            item.setMsgId(msg_id);
            item.setMine(true);
            // The chat screen's static work id is set here, so it points at this order even when
            // the chat screen is not open.
            ChatActivity.workId = wid;

            // Without publish topics nothing is sent or stored; with them the item is published,
            // added to the list and saved once per topic.
            if(publishList != null){
                for(String topic : publishList){
                    MqttManager.getInstance().publishChatItem(topic, item, null);
                    ChatPreferences.addChatItemToList(wid, item);
                    ChatPreferences.saveMessageToChatInfo(wid, msg.getText());
                }
            }
        }
    }

    public final void showArriveMidwayHint(){
        if(dispatchState != null){
            int arrivePoint = dispatchState.getArrivePoint();
            // The hint applies only after at least one stop has been reached and before the last
            // point: arrive points 2 to size-1.
            if((arrivePoint > 1) && (arrivePoint < dispatchState.getPoint().size())){
                ArrayList<Address> points = new ArrayList<>();
                points.addAll(dispatchState.getPoint());
                Iterator<Address> iterator = points.iterator();
                // Hidden points are dropped while the arrive point is above 1, moving it back each
                // time. For A, hidden H, B, C with arrive point 3, the list becomes A, B, C and
                // the arrive point 2, so the hint names stop 1, which is B.
                while(iterator.hasNext()){
                    if(!iterator.next().isVisible() && (arrivePoint > 1)){
                        iterator.remove();
                        arrivePoint--;
                    }
                }

                // The mid-point card shows only when more than two visible points remain;
                // otherwise the normal title is used.
                if(points.size() > 2){
                    layoutMidPoint.setVisibility(View.VISIBLE);
                    textMidPointHint.setText(getString(R.string.on_car_arrived_midway).replace("@index", String.valueOf(arrivePoint - 1)));
                    textMidPointAddress.setText(points.get(arrivePoint - 1).getLocaleDisplay().length() > 0 ? points.get(arrivePoint - 1).getLocaleDisplay() : points.get(arrivePoint - 1).getDisplay());
                    textTitle.setText(getString(R.string.main_midway_title) + (arrivePoint - 1));
                }else{
                    textTitle.setText(getString(R.string.on_car_title));
                }

            }else{
                textTitle.setText(getString(R.string.on_car_title));
            }
        }
    }

    public final void addMarker(){
        if(isUpdateMarker){
            // clear() removes every map object, lines and car marker included, so the route must
            // be drawn after this and the car marker added again below.
            mapView.clear();
            //地圖下錨點
            Address address;
            for (int i = 0; i < dispatchState.getPoint().size(); i++) {
                address = dispatchState.getPoint().get(i);
                if((address == null) || !address.isVisible())
                    continue;

                // Index 0 is the origin and the last index the destination, which shows the
                // arrival time in its info window; reached middle points get the arrived icon.
                if (i == 0) {
                    mapView.addMarker(new MarkerOptions().position(address.getLocation()).icon(ORIGNIN_POSITION_IMG));
                } else if (i == dispatchState.getPoint().size() - 1) {
                    if (arriveTime != null)
                        mapView.addMarker(new MarkerOptions().position(address.getLocation()).icon(DESTINATION_POSITION_IMG).title(arriveTime).snippet(app.getString(R.string.on_car_arrive_time))).showInfoWindow();
                    else
                        mapView.addMarker(new MarkerOptions().position(address.getLocation()).icon(DESTINATION_POSITION_IMG).title(arriveTime).snippet(app.getString(R.string.on_car_arrive_time))).showInfoWindow();
                } else {
                    // A middle point counts as reached while its index is below the arrive point:
                    // with arrive point 2, index 1 is reached and index 2 is not.
                    mapView.addMarker(new MarkerOptions().position(address.getLocation()).icon((i < dispatchState.getArrivePoint()) ? POINT_POSITION_ARRIVED_IMG : POINT_POSITION_IMG));
                }
            }

            if (mapView != null && carInfo != null && carInfo.getLocation() != null) {
                if (carMarker != null)
                    carMarker.remove();
                carMarker = mapView.addMarker(new MarkerOptions().icon(CAR_IMG).position(carInfo.getLocation()));
            }
            // The flag is reset only after a full redraw, so later calls skip until someone sets
            // it again.
            isUpdateMarker = false;
        }
    }

    /**
     * Shows the fixed fare and the e-mail setting button when the ride has a fixed fare.
     */
    public void setPreFareInfo() {
        if (dispatchState == null || dispatchState.getPreFare() == null) {
            textPreFarePrice.setVisibility(View.GONE);
            btnEmailSetting.setVisibility(View.GONE);
        } else {
            textPreFarePrice.setVisibility(View.VISIBLE);
            // The fare is put in for @price as a plain number.
            textPreFarePrice.setText(getString(R.string.car_coming_pre_fare_price).replace("@price", String.valueOf(dispatchState.getPreFare().getFare())));
            btnEmailSetting.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pay hint for old car terminals; not for cash (0) or signing (2, 3).
     */
    public void setPayHint() {
        // Nothing changes for cars with the new terminal flag "Y" or without old-terminal text, so
        // the hint keeps its last state.
        if (carInfo == null || carInfo.getOldTerminal() == null || "Y".equals(carInfo.getNewMidFlag())) {
            return;
        }
        // Payment codes 0, 2 and 3 hide the hint; other codes show the terminal text when it is
        // not empty.
        if (carInfo.getOldTerminal().length() > 0 && payState.getPaymethod() != 0
                && payState.getPaymethod() != 2 && payState.getPaymethod() != 3) {
            textPayHint.setVisibility(View.VISIBLE);
            textPayHint.setText(carInfo.getOldTerminal());
        } else {
            textPayHint.setVisibility(View.GONE);
        }
    }

    /**
     * The driver has been told the passenger is on the car: the on-car question is not asked
     * again this ride (MainActivity clears the flag).
     */
    public void closeOnCarDialog() {
        // Saved with apply(), so the write happens in the background, while the in-memory
        // preference changes at once.
        businessSetting.edit().putBoolean("isCallOnCarRequest", true).apply();
    }

    public void updateChatMsgButton(String carNo5, String wid) {
        mChatMsgButton.updateChatMsgButton(carNo5, wid);
        // After updating the shared button, the booking work id is linked to its saved chat
        // history, as in setChatIsBookWithWid.
        if((dispatchState != null) && (dispatchState.getBookWid() != null) && (dispatchState.getBookWid().length() > 0)){ //有BookWid
            if(ChatPreferences.getChatItemListWithWid(dispatchState.getBookWid()) != null){ //紀錄有儲存到這個book wid的聊天訊息
                ChatPreferences.setIsBookWithWid(dispatchState.getBookWid(), true, "", dispatchState.getOrigAddr());
            }
        }
    }

}
