/*
 * Shows the passenger's screen while a dispatched taxi drives to the pickup point. It covers the
 * car and driver details, a map with the car, the pickup marker and a route, the payment method, a
 * pre-fare price, other open bookings and chat and lamp-colour tools. The app's focus work is
 * copied into the work, carInfo, dispatchState and payState fields by initCarInfo. Every map and
 * text method reads those fields, so initCarInfo must run before them and runs again whenever the
 * focus work changes. The base class feeds state changes in through onFocusWorkGetState,
 * onDetailUpdate and onWorkListChange, and these redraw the map through doDirection and refresh
 * the panels.
 */
package com.obtetec.gettaxi;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.obtetec.gettaxi.menu.MenuMember;
import com.obtetec.gettaxi.Signing.EditSigning;
import com.obtetec.gettaxi.adapter.WorkAdapter;
import com.obtetec.gettaxi.asynctask.DriverMsg;
import com.obtetec.gettaxi.asynctask.GetBanner;
import com.obtetec.gettaxi.asynctask.GetDirection;
import com.obtetec.gettaxi.asynctask.GetLampColor;
import com.obtetec.gettaxi.asynctask.GetWorkIdDetail;
import com.obtetec.gettaxi.asynctask.QryInvite;
import com.obtetec.gettaxi.asynctask.UpdatePoint;
import com.obtetec.gettaxi.asynctask.WorkIdCancel;
import com.obtetec.gettaxi.bean.DirectionBean;
import com.obtetec.gettaxi.bean.PayCardBean;
import com.obtetec.gettaxi.chatting.activity.ChatActivity;
import com.obtetec.gettaxi.chatting.item.ChatMsgButton;
import com.obtetec.gettaxi.chatting.utils.ChatGlobalVars;
import com.obtetec.gettaxi.chatting.utils.ChatManager;
import com.obtetec.gettaxi.chatting.utils.MqttManager;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.CarInfo;
import com.obtetec.gettaxi.data.DispatchSettings;
import com.obtetec.gettaxi.data.DispatchState;
import com.obtetec.gettaxi.data.Page;
import com.obtetec.gettaxi.data.PayMethod;
import com.obtetec.gettaxi.data.PayState;
import com.obtetec.gettaxi.data.PreFare;
import com.obtetec.gettaxi.data.Work;
import com.obtetec.gettaxi.callcar.ActivityLampColor;
import com.obtetec.gettaxi.callcar.ActivityShareWid;
import com.obtetec.gettaxi.callcar.PlaceActivity;
import com.obtetec.gettaxi.pay.PayDB;
import com.obtetec.gettaxi.view.MtaxiActivity;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.AdapterLinearLayout;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.DrawableUtil;
import com.obtetec.util.JDialog;
import com.obtetec.util.LocationUtil;
import com.youth.banner.Banner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class CarComing extends MtaxiActivity {
    public static final int MAX_POINTS = 2;
    /**
     * Request codes for the profile and share pages opened from the invite banner;
     * onActivityResult reloads the invite count when either returns.
     */
    private static final int REQUEST_MENU_PROFILE = 3;
    private static final int REQUEST_MENU_SHARE = 2;
    private TextView textOnAddr, textDriver, textRating, textCarNo, textCarBrand, textX1Notify;
    private TextView textPaymethod;
    private LinearLayout addView, viewButtons;
    private Banner banner;
    private NestedScrollView slideLayout;
    // 畫面用物件
    private MtaxiButton btnPay, btnPersonal, btnRetarget, btnDriverInfo, btnCallDriver, btnCallCS, btnShare, btnCancel, btnMoreWork, btnOpenCoupon, btnOther;
    private MtaxiButton btnEmailSetting;
    /**
     * Holds the last getExtraMidUdt value that has already raised the point-update alert, so
     * doDirection alerts once per new value rather than on every refresh.
     */
    private String showUpdatePointTime = "";
    private ConstraintLayout layoutMap;
    private HorizontalScrollView viewOtherWork;
    private static final int REQUEST_CHANGE_POINT = 1;
    private static final float DEFAULT_ZOOM_LEVEL = 17f;
    private ImageView imgEditDest, imgDriver, imgLight, imgInvite;
    /**
     * These codes let onRequestPermissionsResult tell which call button to click again once the
     * phone permission is granted.
     */
    private static final int REQUEST_PERMISSION_PHONE_DRIVER = 901; // call driver permission Id
    private static final int REQUEST_PERMISSION_PHONE_CS = 902; // call CS permission Id
    private BottomSheetBehavior slideBottomLayout;
    private AdapterLinearLayout viewOtherWorkMain;
    private SupportMapFragment mapFragment;
    private GoogleMap mapView;
    // 參數
    private Work work;
    private CarInfo carInfo;
    private DispatchState dispatchState;
    private PayState payState;

    /**
     * arriveTime is the value estimateTime counts down to. doDirection(PolylineOptions) sets it to
     * arriveTimeDriver, or to arriveTimeDirection once the promised time is less than a minute
     * away.
     */
    private long arriveTime;
    /**
     * The promised arrival: when the car was found plus the driver's stated delay in minutes, set
     * in initCarInfo.
     */
    private long arriveTimeDriver;
    /**
     * The route-based arrival: now plus the route duration from the last GetDirection result.
     */
    private long arriveTimeDirection;
    /**
     * The cached route line. It is redrawn on each state-2 refresh without a new request, and
     * initCarInfo resets it to null so a newly focused work fetches its own route.
     */
    private PolylineOptions polylineOptions;
    private LatLng origPosition;
    private LatLng currentLoc = null;
    private BitmapDescriptor CAR_IMG;
    private BitmapDescriptor ORIGNIN_POSITION_IMG;
    /**
     * Set after the single route refetch made when the driver's promised time has nearly passed,
     * so that refetch happens only once per activity.
     */
    private boolean isGetDirectionWhenDriverBeLate;
    /**
     * The last camera target computed by the map code; the retarget button reuses it.
     */
    private CameraUpdate cameraUpdate;
    /**
     * When false, the bottom sheet peeks down to viewButtons instead of the contact-driver row.
     */
    private boolean isUpdateCamera = true;
    private Boolean isShowViewButton = true;
    private LinearLayout layoutEstimate;
    private TextView textPreFarePrice;
    private TextView textPayHint;
    private ChatMsgButton mChatMsgButton = null;
    private TextView textAfltidName;
    private LinearLayout layoutInvite;
    private TextView textInvite;
    private boolean isLayoutInviteShow = false;
    private GradientDrawable drawable = new GradientDrawable();
    private Handler inviteHandler;
    private Runnable inviteRunnable;
    private LinearLayout viewWork;
    private LinearLayout viewContactDriver;
    private MtaxiButton btnContactDriverPhone;
    private String lampColor;
    private String lampColorStr;
    private MtaxiButton btnFuck2;
    /**
     * Filled from the QryInvite response; setRecommendViewAction reads both fields to choose
     * between the profile and share pages.
     */
    private int inviteCount ;
    private String hintMsg ;
    /**
     * True when the app's work list marks this work's dispatch state read-only ("1"). It
     * suppresses the arrival dialogs, destination editing, invite loading, cancel and more-car
     * buttons.
     */
    private boolean readOnly;
    /**
     * Ensures setMapPadding runs only on the first focus-work state update; later updates skip it.
     */
    private boolean isUpdateView = false ;
	private WorkAdapter adapter;

    /**
     * Every callback is empty. The listener only holds a registration, added in onResume and
     * removed in onStop, and phone position is taken from the map's own location listener.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {}

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a successful login the method returns before any layout, listener or state is
        // set up.
        if (!app.isLoginSuccess()) {
            return;
        }

        // 載入Layout
        setContentView(R.layout.activity_car_coming);

        findView();
        setListener();
        init();
    }

    @Override
    protected void onStart() {
        // If the base onStart throws, the screen falls back to the text arrival estimate panel
        // instead of failing.
        try {
            super.onStart();
        } catch (Exception e) {
            setBackup();
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
        // Hands this activity to the chat singleton so chat events update this screen's chat
        // button while it is in front.
        ChatManager.getInstance().setActivity(this);
        MqttManager.getInstance();

		registerLocationListener(locationListener);
		registerGpsListener();

        // The location error window is dismissed only when permission is held and at least one
        // location provider is on.
        if (checkLocationPermission() && UiHelper.isAnyProvider(this)) {
			dismissLocationErrorWindow();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		unregisterLocationListener(locationListener);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterGpsListener();

        // Stops the one-second invite blink loop started by showInviteActive so it does not keep
        // posting after the activity is gone.
        if (inviteHandler != null && inviteRunnable != null) {
            inviteHandler.removeCallbacks(inviteRunnable);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CHANGE_POINT:
                // 修改點
                if (resultCode == RESULT_OK) {
                    ArrayList<Address> points = (ArrayList<Address>) data
                            .getSerializableExtra("point");
                    final PreFare preFare = (PreFare) data.getSerializableExtra("pre_fare");
                    showEditDest(work.getDispatchState().getPoint());

                    // An update is sent only when points came back and either the booking has no
                    // pre-fare or a new pre-fare was returned. A pre-fare booking edited without a
                    // new fare goes to the failure dialog instead.
                    if (points != null && (work.getDispatchState().getPreFare() == null || preFare != null)) {
                        JDialog.showLoading(CarComing.this);
                        new UpdatePoint(app, new OnTaskCompleted<Boolean>() {
                            @Override
                            public void onTaskCompleted(Boolean result) {
                                JDialog.cancelLoading();
                                // A null result means no server response; false means the server
                                // refused. A true result shows nothing here, and the new points
                                // arrive through the normal work refresh.
                                if (result == null) {
                                    JDialog.showDialog(CarComing.this, null, getString(R.string.no_resp), -1, getString(R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                } else if (!result) {
                                    JDialog.showDialog(CarComing.this, null, getString(R.string.car_coming_update_point_fail), -1, getString(R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                }
                            }
                        }).executeOnExecutor(Executors.newSingleThreadExecutor(), new UpdatePoint.Request(work.getWorkId(), points, preFare));
                    } else {
                        JDialog.showDialog(CarComing.this, null, getString(R.string.car_coming_update_point_fail), -1, getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                    }
                }
                break;
            case REQUEST_MENU_SHARE :
                // The share page may have changed the work's points, so the edit icon is refreshed
                // before the invite count is reloaded.
                if (dispatchState != null) showEditDest(dispatchState.getPoint());
                getInviteCount();
                break;
            case REQUEST_MENU_PROFILE :
                getInviteCount();
                break;
        }
    }

    @Override
	protected void onBackgroundWorkGetState(Work leaveWork) {
		super.onBackgroundWorkGetState(leaveWork);

		// Redraws the other-works strip when a background work's state changes; the adapter's
		// notify override also resizes the strip.
		if (adapter != null) adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onFocusWorkGetState() {
		// State 2 only records the process state. States 3 and 4 open their dialogs once, because
		// each dialog method sets the process state to match and the guard skips it next time.
		switch (work.getState()) {
			case 2:
                if (work.getProcessState() != 2) work.setProcessState(2);
				break;
			case 3:
				if (work.getProcessState() != 3) {
					onCarArrive();
				}
				break;
			case 4:
				if (work.getProcessState() != 4) {
					onCarHurryUser();
				}
				break;
		}

		// The first state update arrives after layout, so the sheet and map sizes can be measured
		// here.
		if (!isUpdateView) {
			setMapPadding();
			isUpdateView = true;
		}

		// Driver text is refilled only when it is still empty, for example when car details
		// arrived after initCarInfo ran. Diversified cars also need the brand line.
		if (textCarNo.getText().length() == 0 || carInfo.isDiversified() && textCarBrand.getText().length() == 0)
			setDriverInfo();

		showContactDriver();

		// Redraws the map for the new car position and state on every update.
		doDirection();

		super.onFocusWorkGetState();
 	}
	
	private void findView() {
        btnPay = findViewById(R.id.btn_pay);
        btnPersonal = findViewById(R.id.btn_personal);
        btnRetarget = findViewById(R.id.btn_retarget);
        viewOtherWorkMain = findViewById(R.id.view_other_work_main);
        viewOtherWork = findViewById(R.id.view_other_work);
        btnDriverInfo = findViewById(R.id.btn_driver_info);
        btnCallDriver = findViewById(R.id.btn_call_driver);
        btnCallCS = findViewById(R.id.btn_call_cs);
        btnShare = findViewById(R.id.btn_share);
        btnCancel = findViewById(R.id.btn_cancel);
        btnMoreWork = findViewById(R.id.btn_more_work);
        textOnAddr = findViewById(R.id.text_on_address);
        textDriver = findViewById(R.id.text_driver);
        textRating = findViewById(R.id.text_driver_rating);
        textCarNo = findViewById(R.id.text_car_no);
        textCarBrand = findViewById(R.id.text_car_brand);
        textX1Notify = findViewById(R.id.text_x1_notify);
        imgDriver = findViewById(R.id.img_driver);
        textPaymethod = findViewById(R.id.text_pay_method);
        slideBottomLayout = BottomSheetBehavior.from(findViewById(R.id.view_slide_menu));
        viewButtons = findViewById(R.id.view_buttons);
		textPreFarePrice = findViewById(R.id.text_pre_fare_price);
		textPayHint = findViewById(R.id.text_pay_hint);
		layoutMap = findViewById(R.id.layout_map);
		textAfltidName = findViewById(R.id.text_afltid_name);
		banner = findViewById(R.id.banner);
		btnOpenCoupon = findViewById(R.id.btn_open_coupon);
		btnOther = findViewById(R.id.btn_other);
		addView = findViewById(R.id.layout_point);
		imgEditDest = findViewById(R.id.img_edit_dest);
		viewWork = findViewById(R.id.view_work);
		viewContactDriver = findViewById(R.id.view_contact_driver);
		btnContactDriverPhone = findViewById(R.id.btn_contact_driver_phone);
		imgLight = findViewById(R.id.btn_light);
        btnFuck2 = findViewById(R.id.fuck2);
        btnEmailSetting = findViewById(R.id.btn_email_setting);
        layoutInvite = findViewById(R.id.layout_invite);
        textInvite = findViewById(R.id.text_invite);
        imgInvite = findViewById(R.id.img_invite);
        slideLayout = findViewById(R.id.view_slide_menu);
        layoutEstimate = findViewById(R.id.layout_estimate);

	}
	
	private void setListener() {
        // 開通行動支付
        btnOpenCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("isToOpenCoupon", true);
                changePage(Page.PAGE_MENU, bundle, null);
            }
        });

        // 支付
        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A carpool signing cannot change payment here. The dialog sends the user to
                // EditSigning locked to the current work with carpool mode 0; otherwise the
                // mobile-pay page opens.
                if (payState.getSigning() != null &&
                        payState.getSigning().isCarpool()) {
                    JDialog.showDialog(CarComing.this,
                            null,
                            getString(R.string.mpay_car_driving_carpool_edit_msg),
                            -1,
                            getString(R.string.on_car_change_paymethod_alert_signing_carpool), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(CarComing.this, EditSigning.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("signing", payState.getSigning());
                                    bundle.putSerializable("nego", payState.getNego());
                                    bundle.putInt("carpool_mode", 0);
							bundle.putBoolean("lock", true);
                                    bundle.putSerializable("work", work);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            },
                            getString(R.string.back), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                } else {
                    changePage(Page.PAGE_MPAY, null, null);
                }
            }
        });

        // 個人
        btnPersonal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePage(Page.PAGE_MENU, null, null);
            }
        });

        // other work
        btnOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePage(Page.PAGE_OTHER, null, null);
            }
        });

        // target 按鈕
        btnRetarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refreshes the driver panel, then recentres using the first available of the last
                // computed camera, the pickup point, or the phone's current position at street
                // zoom.
                setDriverInfo();
                if (cameraUpdate != null) {
                    moveCamera(cameraUpdate);
                } else if (origPosition != null) {
                    moveCamera(CameraUpdateFactory.newLatLngZoom(origPosition,
                            DEFAULT_ZOOM_LEVEL));
                } else {
                    LatLng latLng = LocationUtil.getCurrentLatLng(CarComing.this);
                    moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,
                            DEFAULT_ZOOM_LEVEL));
                }
            }
        });

        viewOtherWorkMain.setOnItemClickListener(new AdapterLinearLayout.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterLinearLayout parent, View view, int position, long id) {
                // Tapping another booking makes it the focus work. Works in states 2 to 4 are
                // reloaded on this screen, and any other state hands off to changeView.
                app.setFocusWork((Work) parent.getAdapter().getItem(position));
                if (app.getFocusWork().getState() != 2 && app.getFocusWork().getState() != 3 &&
                        app.getFocusWork().getState() != 4) {
                    changeView();
                } else {
                    initCarInfo();
                }
            }
        });

        btnDriverInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Builds a title-less dialog and inserts the driver's licence image as the second
                // child of its content container, with 15 dp padding; at density 3 that is 45
                // pixels.
                float scale = getResources().getDisplayMetrics().density;
                final Dialog dialog = new Dialog(CarComing.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog);
                dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                LinearLayout container = (LinearLayout) dialog.findViewById(R.id.dialog_context);
                TextView title = (TextView) dialog.findViewById(R.id.title);
                ImageView licenseImage = new ImageView(CarComing.this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int padding = (int) (15 * scale);
                licenseImage.setPadding(padding, padding, padding, padding);
                licenseImage.setLayoutParams(layoutParams);
                licenseImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                title.setText("駕駛人執業登記證");
                container.addView(licenseImage, 1);
                dialog.show();
                // Glide is started only while the activity is alive, because loading into a
                // destroyed activity's context fails.
                if (!isDestroy() && !isFinishing()) {
                    Glide.with(CarComing.this).load(work.getCarInfo().getLicenseImage()).into(licenseImage);
                }

            }
        });

        // 電話和客服
        btnCallDriver.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both call buttons dial the work's service phone; the third argument differs ("1"
                // for the driver, "9" for customer service). Without the phone permission the
                // request code lets the result handler click the same button again.
                if (checkPhonePermission()) {
                    UiHelper.doDialAction(CarComing.this, dispatchState.getServicePhone(), "1");
                } else {
                    requestPhonePermission(REQUEST_PERMISSION_PHONE_DRIVER);
                }
            }
        });

        btnCallCS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkPhonePermission()) {
                    UiHelper.doDialAction(CarComing.this, dispatchState.getServicePhone(), "9");
                } else {
                    requestPhonePermission(REQUEST_PERMISSION_PHONE_CS);
                }
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CarComing.this, ActivityShareWid.class);
                Bundle bundle = new Bundle();
                bundle.putString("wid", work.getWorkId());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // 通知取消叫車
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String title = getString(R.string.slide_cancel_call);
                String msg = "";
                // Agent bookings get a fixed message. Other bookings compare the time since the
                // car was found with 180 seconds: 120 seconds in gives the normal cancel text, 200
                // seconds the late-cancel text.
                if (work.getDispatchState().isAgent()) {
                    msg = getString(R.string.call_car_agent_cancel_car);
                } else {
                    long curTs = System.currentTimeMillis();
                    long delay = curTs - dispatchState.getCarFoundTime();
                    DispatchSettings dispatchSettings = app.getDispatchSettings();
                    if (delay < 180 * 1000) {
                        msg = dispatchSettings.getCancelMsg();
                    } else {
                        msg = dispatchSettings.getLateCancelMsg();
                    }
                }

                JDialog.showDialog(CarComing.this, title, msg, -1, getString(R.string.call_car_call_taxi_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new WorkIdCancel(app, new OnTaskCompleted<Boolean>() {

                            @Override
                            public void onTaskCompleted(Boolean result) {
                                // On success the work is dropped from the app's list and
                                // changeView picks the next screen. On failure the dialog shows
                                // the service phone in place of @phone and offers to call customer
                                // service through the existing button.
                                if (result) {
                                    removeWorkByWorkId(work.getWorkId());
                                    changeView();
                                } else {
                                    JDialog.showDialog(CarComing.this,
                                            null,
                                            getString(R.string.car_coming_cancel_call_error).replace("@phone",
                                                    work.getDispatchState().getServicePhone()),
                                            -1,
                                            getString(R.string.slide_call_cs),
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    btnCallCS.performClick();
                                                }
                                            },
                                            getString(R.string.cancel),
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                }
                            }
                        }).executeOnExecutor(Executors.newSingleThreadExecutor(), work.getWorkId());

                    }
                }, getString(R.string.call_car_call_taxi_no_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        });

        btnMoreWork.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                callMoreCar();
            }
        });

		// Opens the point editor with the origin locked. disable_point is 1 when no point has been
		// reached yet, otherwise arrivePoint minus 1; arrivePoint 3 gives 2.
		imgEditDest.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                Intent intent = new Intent(CarComing.this, PlaceActivity.class);
                Bundle bundle = new Bundle();
				bundle.putSerializable("point", dispatchState.getPoint());
				bundle.putSerializable("pre_fare", dispatchState.getPreFare());
                bundle.putInt("disable_point", dispatchState.getArrivePoint() == 0 ? 1 : dispatchState.getArrivePoint() - 1);
				bundle.putBoolean("isOriginLock", true);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CHANGE_POINT);
				UiHelper.FirebaseLog(app, "edit_dest", "05", "edit_dest");
			}
		});

        btnContactDriverPhone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips between two sheet heights: the bottom of the contact-driver row or the
				// bottom of viewButtons. A zero bottom means the view is not laid out yet, so the
				// peek height is left alone, and nothing changes before the map is ready.
				if (!isShowViewButton) {
					isShowViewButton = true;
				} else {
					isShowViewButton = false;
				}

                int peekHeight = 0;
                if (isShowViewButton) {
                    peekHeight = viewContactDriver.getBottom();
                } else {
                    peekHeight = viewButtons.getBottom();
                }

				if (mapView != null) {
					if (peekHeight != 0) slideBottomLayout.setPeekHeight(peekHeight);
				}
			}
		});

		imgLight.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
                // Calls the MQTT singleton again when it is not connected but chat topics exist,
                // before the chat screen is opened.
                if (!MqttManager.getInstance().isConnected()
                        && ChatManager.getInstance().getMqttInfoItem().get_topic_list() != null) {
                    MqttManager.getInstance();
                }

			    // With a work id, a chat opens with an automatic message naming the lamp colour
			    // (@color becomes the colour label, or empty before one is known). The lamp-colour
			    // screen is started afterwards in every case, so it appears above the chat.
			    if (work.getWorkId() != null) {
    				Intent intentToChat = new Intent(CarComing.this, ChatActivity.class);
    				Bundle bundle = new Bundle();
    				bundle.putString("wid", work.getWorkId());
    				bundle.putBoolean("isAgent", false);
    				bundle.putString("autoMsg", getString(R.string.car_driving_lamp_chatting_msg).replace("@color", lampColorStr != null ? lampColorStr : ""));
    				intentToChat.putExtras(bundle);
    				startActivity(intentToChat);
                }

				Intent intentToActivityLampColor = new Intent(CarComing.this, ActivityLampColor.class);
                Bundle bundle = new Bundle();
                bundle.putString("color", lampColor);
                // Car number and car brand lines are passed as empty strings when carInfo is still
                // null.
                bundle.putString("carNo", carInfo != null ? getString(R.string.car_coming_car_no) + " " + carInfo.getCarId() : "");
                bundle.putString("carBrand", carInfo != null ? carInfo.getCarBrand() + " " + carInfo.getCarSubbrand() + " " + carInfo.getCarColor() : "");
                intentToActivityLampColor.putExtras(bundle);
				startActivity(intentToActivityLampColor);
			}
		});

        btnFuck2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                changePage(Page.PAGE_SHARE, null, null);
            }

        });

        btnEmailSetting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An unconfirmed email leads to the member page; a confirmed one only gets an
                // acknowledgement.
                if (!app.getMemberProfile().isMailConfirm()) {
                    JDialog.showDialog(CarComing.this,
                            null,
                            getString(R.string.car_coming_email_setting_msg),
                        -1,
                        "前往", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(CarComing.this, MenuMember.class);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        });
                } else {
                    JDialog.showDialog(CarComing.this, null, getString(R.string.car_coming_email_setting_confirm),-1,
                            getString(R.string.iknow),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                }
            }
        });

        // layoutInvite
        layoutInvite.setOnClickListener(view -> setRecommendViewAction());

	}

	private void init() {
        // initCarInfo must run before the invite count and lamp colour calls, because those read
        // readOnly, work and dispatchState.
        initBeepSound();
		initCarInfo(); // 先初始化必須資訊
		getInviteCount();
		showLightColor();

		// 位置初始化
		if (!checkLocationPermission()) {
            requestLocationPermission();
        }
		checkGPSPermission();
		addMapFragment();
		// Map setup waits for the asynchronous map. Until it arrives mapView stays null, and the
		// map-drawing methods return early or are skipped.
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			
			@Override
			public void onMapReady(GoogleMap googleMap) {
				// The marker icons are built inside onMapReady, once the map is available to
				// create bitmap descriptors.
				CAR_IMG = BitmapDescriptorFactory.fromResource(R.drawable.ic_car_state_unavailable);
				ORIGNIN_POSITION_IMG = DrawableUtil.bitmapDescriptorFromVector(CarComing.this, R.drawable.marker_origin);
				mapView = googleMap;

				mapView.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

					@Override
					public View getInfoWindow(Marker marker) {
						// Only markers with a title get the custom info window showing title and
						// snippet. Returning null from both adapter methods leaves untitled
						// markers with the default behaviour.
						if (marker.getTitle() != null) {
							View view = getLayoutInflater().inflate(R.layout.customwindow_car_driving, null);
							TextView textTitle = view.findViewById(R.id.text_infowindow_title);
							TextView textComment = view.findViewById(R.id.text_comment);
							textTitle.setText(marker.getTitle());
							textComment.setText(marker.getSnippet());
							return view;
						} else {
							return null;
						}
					}

					@Override
					public View getInfoContents(Marker marker) {
						return null;
					}
				});

				mapView.setMapStyle(MapStyleOptions.loadRawResourceStyle(CarComing.this, R.raw.mapstyle));
				mapUiSettings();
				// The camera starts on the phone's position, or LocationUtil's default when none
				// is known, until doDirection computes a better target.
				cameraUpdate = CameraUpdateFactory.newLatLngZoom(LocationUtil.getCurrentLatLngOrDefault(CarComing.this), DEFAULT_ZOOM_LEVEL);
				moveCamera(cameraUpdate);

                // The first route is drawn once map tiles finish loading, in case the state-driven
                // doDirection calls ran while mapView was still null.
                mapView.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
					
					@Override
					public void onMapLoaded() {
						doDirection();
					}
				});

				currentLoc = LocationUtil.getCurrentLatLng(CarComing.this);
				setCurrentLoc();
				mapView.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

					@Override
					public void onMyLocationChange(Location location) {
						// 手機位置
						currentLoc = new LatLng(location.getLatitude(), location.getLongitude());

					}
				});
			}
		});

		// Banners are fetched once per app when the list is missing; the banner view is filled
		// after the fetch whatever the result.
		if (app.getAdSettings().getBannerList() == null) {
			new GetBanner(app, new OnTaskCompleted<Boolean>() {

				@Override
				public void onTaskCompleted(Boolean result) {
					UiHelper.setBanner(CarComing.this, banner);
				}
			}).executeOnExecutor(Executors.newSingleThreadExecutor());
		} else {
			UiHelper.setBanner(this, banner);
		}
		setupChatMsgButton();
        setReadOnlySetting();

        // When Google Maps is disabled by the map API setting, the text estimate panel replaces
        // the map's info window; otherwise the panel is hidden.
        if (!app.getMapApiSetting().isGoogleMapEnable()) {
            setBackup();
        } else {
            layoutEstimate.setVisibility(View.GONE);
        }
    }

	private void addMapFragment() {
		// A fresh SupportMapFragment replaces whatever sits in map_container, so init must run
		// before getMapAsync is called on mapFragment.
		final FragmentManager fm = getSupportFragmentManager();
		mapFragment = SupportMapFragment.newInstance();
		fm.beginTransaction().replace(R.id.map_container, mapFragment).commit();
	}

	private void setBackup() {
	    // Fills the estimate panel with estimateTime minutes and the arrival label, using the same
	    // text as the pickup marker's info window.
	    layoutEstimate.setVisibility(View.VISIBLE);
        TextView title = layoutEstimate.findViewById(R.id.text_infowindow_title);
        TextView comment = layoutEstimate.findViewById(R.id.text_comment);
        title.setText(estimateTime());
        comment.setText(R.string.car_coming_arrive_time);
    }

	private void initCarInfo() {
		work = app.getFocusWork();

		// Without a focus work or with an empty work id, the screen cannot show a coming car and
		// changeView picks another page.
		if (work != null && work.getWorkId().length() != 0) {
		    setMoreCar();
			carInfo = work.getCarInfo();

			dispatchState = work.getDispatchState();
			payState = work.getPayState();

			// 修改點
			if (dispatchState != null) {
			    showEditDest(dispatchState.getPoint());
            }

			// readOnly comes from the app's work list entry for this id rather than the focus work
			// object, and defaults to false when the id is not in the list.
			readOnly = app.getWorkList().get(work.getWorkId()) != null ?
                    app.getWorkList().get(work.getWorkId()).getDispatchState().getReadOnly().equals("1") : false;

			// 預定抵達時間
			arriveTimeDriver = dispatchState.getCarFoundTime() + dispatchState.getCarDelay() * 60
					* 1000;

			// 乘客預計抵達位址
			origPosition = dispatchState.getOrigPosition();

			// An empty origin address leaves the line blank instead of showing the template with
			// @addr unreplaced.
			textOnAddr.setText("".equals(dispatchState.getOrigAddr()) ? "" : getString(R.string.car_coming_on_address).replace("@addr", dispatchState.getOrigAddr()));
			// 顯示路徑資訊
			addView.removeAllViews();
			// The point list is rebuilt from scratch. Its edit click, enabled only when not
			// read-only, opens the same locked point editor as imgEditDest.
			UiHelper.setLayoutPoint(addView, dispatchState.getPoint(), !readOnly, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CarComing.this, PlaceActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("point", dispatchState.getPoint());
                    bundle.putSerializable("pre_fare", dispatchState.getPreFare());
                    bundle.putInt("disable_point", dispatchState.getArrivePoint() == 0 ? 1 : dispatchState.getArrivePoint() - 1);
                    bundle.putBoolean("isOriginLock", true);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUEST_CHANGE_POINT);
                }
            });

			// 載入車號 , 資訊
			setDriverInfo();

			// 預付回傳訊息
			setPreFareInfo();

			// set pay hint
			setPayHint();

			// 車畫面上移
			showContactDriver();
			if (slideLayout != null) {
                // Sheet and map padding need measured heights, so setMapPadding runs after the
                // next layout pass and the listener removes itself to run only once.
                slideLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        setMapPadding();
                        slideLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }

			// 付款方式

			PayCardBean payCardBean = null;
			// Payment method 1 looks up the saved card for display. A non-empty paymethodV2 id
			// selects a third-party pay entry, otherwise the encoded card number is used. The
			// database is opened only for this lookup.
			if (payState.getPaymethod() == 1) {
				PayDB payDB = new PayDB(app);
				payDB.open();
				if (payState.getPaymethodV2().length() > 0) {
					payCardBean = payDB.getThirdPayByPayId(payState.getPaymethodV2());
				} else {
					payCardBean = payDB.getCreditCardByEncodeNum(payState.getEncodeCardNo());
				}
				payDB.close();
			}
			UiHelper.setPaymethodView(textPaymethod, new PayMethod(payState.getPaymethod()), payCardBean, false);
			// Appends the bonus label to the formatted payment text when the payment uses bonus;
			// otherwise a trailing space is added.
			textPaymethod.setText(String.format("%s %s", textPaymethod.getText(), work.getPayState().isBonus() ? getString(R.string.car_coming_paymethod_use_bonus) : ""));

			// Clears the previous work's route so doDirection requests a route for this work
			// rather than redrawing a stale one.
			polylineOptions = null;
			doDirection();

		} else {
			changeView();
		}
	}

	private void showContactDriver() {
		// The contact-driver row follows the car's chat flag; with no car info its visibility is
		// left unchanged.
		if (carInfo != null) viewContactDriver.setVisibility(carInfo.isChatFuncEnabled() ? View.VISIBLE : View.GONE);
	}

	private void mapUiSettings() {
		// The blue my-location layer is enabled only with location permission. Zoom is limited to
		// 5 to 20, and only zoom and scroll gestures stay on.
		if (checkLocationPermission()) {
			mapView.setMyLocationEnabled(true);
		} else {
			mapView.setMyLocationEnabled(false);
		}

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
        // Runs before the map check, so the point-update alert still shows before the map is
        // ready.
        if (work.getExtraMidUdt().length() > 0 && !showUpdatePointTime.equals(work.getExtraMidUdt())) {
            showUpdatePointAlert();
        }

        if (mapView == null) return;

		switch (work.getState()) {
			case 2:
				// In state 2, once the promised arrival is under a minute away (or already past)
				// the route is refetched once to get a fresh duration. Other refreshes redraw the
				// cached line or fetch one if none exists yet.
				if (arriveTimeDriver - System.currentTimeMillis() < 1 * 60 * 1000 && !isGetDirectionWhenDriverBeLate) {
					getDirection();
					isGetDirectionWhenDriverBeLate = true;
				} else {
					if (polylineOptions != null) {
						doDirection(polylineOptions);
					} else {
						getDirection();
					}
				}
				break;
			case 3:
				// Arrived (3) and waiting-for-passenger (4) show only the car with a titled info
				// window, centred at street zoom; no route or pickup marker is drawn.
				mapView.clear();
                if (carInfo.getLocation() != null) {
					mapView.addMarker(new MarkerOptions().icon(CAR_IMG).title(getString(R.string.car_coming_arrive)).position(carInfo.getLocation())).showInfoWindow();
					cameraUpdate = CameraUpdateFactory.newLatLngZoom(carInfo.getLocation(),
							DEFAULT_ZOOM_LEVEL);
					moveCamera(cameraUpdate);
				}
				break;
			case 4:
                mapView.clear();
                if (carInfo.getLocation() != null) {
					mapView.addMarker(new MarkerOptions().icon(CAR_IMG).title(getString(R.string.car_coming_hurry)).position(carInfo.getLocation())).showInfoWindow();
                    cameraUpdate = CameraUpdateFactory.newLatLngZoom(carInfo.getLocation(),
                            DEFAULT_ZOOM_LEVEL);
					moveCamera(cameraUpdate);
                }
				break;
		}
	}
	
	private void doDirection(DirectionBean db) {
		if (db != null) {
			// Duration is in seconds, so a 420-second route sets the route-based arrival 7 minutes
			// from now. A null result keeps the previous line and arrival.
			arriveTimeDirection = System.currentTimeMillis() + db.getDuration() * 1000;
			float scale = getResources().getDisplayMetrics().density;
			polylineOptions = new PolylineOptions().geodesic(true).color(Color.BLACK)
					.width(3 * scale);
			for (LatLng p : db.getRoute()) {
				polylineOptions.add(p);
			}
		}

		doDirection(polylineOptions);
	}
	
	private void doDirection(PolylineOptions polylineOptions) {

		// Each redraw clears every marker and line, so the phone, car and pickup markers are all
		// added again below.
		mapView.clear();

		// The route line is drawn only while the car is more than 200 (as LocationUtil.getDistance
		// measures) from the pickup point.
		if (polylineOptions != null && LocationUtil.getDistance(dispatchState.getOrigPosition(), carInfo.getLocation()) > 200) {
			mapView.addPolyline(polylineOptions);
		}

		// Example: promised arrival 30 seconds away, so the route-based time is shown; 5 minutes
		// away, so the promised time is shown.
		if (arriveTimeDriver - System.currentTimeMillis() < 1 * 60 * 1000) {
			arriveTime = arriveTimeDirection;
		} else {
			arriveTime = arriveTimeDriver;
		}

		setCurrentLoc();

		if (carInfo.getLocation() != null) {
			mapView.addMarker(new MarkerOptions().position(carInfo.getLocation()).icon(CAR_IMG));
		}

		if (dispatchState.getOrigPosition() != null) {
		    // When far, the pickup marker's info window shows estimateTime minutes; when close, it
		    // shows the arrive-soon text instead.
		    if (LocationUtil.getDistance(dispatchState.getOrigPosition(), carInfo.getLocation()) > 200) {
                mapView.addMarker(new MarkerOptions().position(dispatchState.getOrigPosition())
                        .icon(ORIGNIN_POSITION_IMG)
                        .title(estimateTime())
                        .snippet(getString(R.string.car_coming_arrive_time))).showInfoWindow();
            } else {
                mapView.addMarker(new MarkerOptions().position(dispatchState.getOrigPosition())
                        .icon(ORIGNIN_POSITION_IMG)
                        .title(getString(R.string.car_coming_arrive_soon))).showInfoWindow();
            }
		}

		// The camera fits both car and pickup when both are known. The density is cast to int
		// before multiplying, so at density 2.625 the padding is 60 times 2, or 120 pixels. With
		// one point it centres on that point, and with neither on the phone position.
		if (carInfo.getLocation() != null && dispatchState.getOrigPosition() != null) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			builder.include(carInfo.getLocation());
			builder.include(dispatchState.getOrigPosition());
			int padding = 60 * (int) getResources().getDisplayMetrics().density;
			cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(),
					padding);
		} else if (carInfo.getLocation() == null && dispatchState.getOrigPosition() == null) {
			LatLng currentLL = LocationUtil.getCurrentLatLng(this);
			if (currentLL != null)
				cameraUpdate = CameraUpdateFactory.newLatLngZoom(currentLL,
						DEFAULT_ZOOM_LEVEL);
		} else {
			cameraUpdate = CameraUpdateFactory.newLatLngZoom(carInfo.getLocation() == null ? dispatchState.getOrigPosition() : carInfo.getLocation(), DEFAULT_ZOOM_LEVEL);
		}

		moveCamera(cameraUpdate);
	}
	
	private void getDirection() {
		// Without both positions there is nothing to route, so the map is redrawn with whatever
		// line is cached.
		if (carInfo.getLocation() == null || dispatchState.getOrigPosition() == null) {
            doDirection(polylineOptions);
            return ;
        } else {
            // Far cars get a route request from the configured map API type, drawn when
            // doDirection(DirectionBean) receives it. Near cars are drawn with no line at all.
            if (LocationUtil.getDistance(dispatchState.getOrigPosition(), carInfo.getLocation()) > 200) {
                OnTaskCompleted<DirectionBean> handler = new OnTaskCompleted<DirectionBean>() {

                    @Override
                    public void onTaskCompleted(DirectionBean result) {
                        doDirection(result);
                    }
                };
                GetDirection getDirection = new GetDirection(app, handler, app.getMapApiSetting().getType());
                getDirection.executeOnExecutor(Executors.newSingleThreadExecutor(), carInfo.getLocation(), dispatchState.getOrigPosition());
            } else {
                doDirection( (PolylineOptions) null);
            }
        }
	}

	private void setMapPadding() {
		try {
			ViewGroup.LayoutParams lp;
			// viewButtons' top edge is used as the sheet peek height. A zero value means layout
			// has not happened, so nothing is changed.
			int buttonHeight = viewButtons.getTop();

			if (mapView != null) {
				if (buttonHeight != 0) {
					// 車子上移看到全部車地址
					slideBottomLayout.setPeekHeight(buttonHeight);
					slideBottomLayout.setState(BottomSheetBehavior.STATE_COLLAPSED);
					// The map's top padding equals the bottom of the address line so map controls
					// and centring avoid it.
					mapView.setPadding(0, textOnAddr.getBottom(), 0, 0);
					// 車子上移 , 推右邊列上移
					lp = mapFragment.getView().getLayoutParams();
					// The map fragment is shrunk to the layout's height minus the banner and the
					// peek height. The other-works strip sits 35 pixels above the peek edge.
					lp.height = layoutMap.getHeight() - banner.getHeight() - buttonHeight;
					mapFragment.getView().setLayoutParams(lp);

					ConstraintLayout.LayoutParams lp2 = (ConstraintLayout.LayoutParams) viewWork.getLayoutParams();
					int shiftViewWorkHeight = 35;
					lp2.setMargins(0, 0, 0, buttonHeight + shiftViewWorkHeight);
					viewWork.setLayoutParams(lp2);
				}
			}
		} catch (Exception e) {
			// Layout failures are only logged so the screen keeps working with its default sizes.
			CrashUtil.logException(e);
		}
	}

    private void setMoreCar() {
        ArrayList<Work> workArrayList = new ArrayList<>();
        if (app.getWorkList() != null) {
            // The strip lists every open work except the focused one; the copy lets entries be
            // removed without touching the app's list in the first loop.
            workArrayList = new ArrayList<>(app.getWorkList().values());
            for (Iterator<Work> it = workArrayList.iterator(); it.hasNext();) {
                if (it.next().getWorkId().equals(app.getFocusWork().getWorkId())) it.remove();
            }

			if ("com.obtetec.callcar".equals(getPackageName())
					&& app.getDispatchSettings().getCallCarInfo() != null
					&& app.getDispatchSettings().getCallCarInfo().isOnCarExpire()) {
				// Only in the com.obtetec.callcar package with on-car expiry set: works in state 5 or
				// 6 are dropped from the app's work list and from workArrayList.
				for (Iterator<Map.Entry<String, Work>> it = app.getWorkList().entrySet().iterator(); it.hasNext();) {
					Work work = it.next().getValue();
					if (work.getState() == 5 || work.getState() == 6) {
						it.remove();
						workArrayList.remove(work);
						// Each state-5 or state-6 work is removed from the app's list through the
						// iterator, from the strip's copy, and then by id through the base class.
						removeWorkByWorkId(work.getWorkId());
					}
				}
			}

            // A positive max-car setting hides the more-car button once the focused work plus the
            // others reach it: with max 3 and two other works, 2 + 1 >= 3 hides it.
            if (app.getDispatchSettings().getMaxCar() > 0
                    && workArrayList.size() + 1 >= app.getDispatchSettings().getMaxCar()) {
                btnMoreWork.setVisibility(View.GONE);
            }
        }

		// Resizing the strip inside notifyDataSetChanged keeps its width matched whenever the data
		// changes, including updates from onBackgroundWorkGetState.
		adapter = new WorkAdapter(this, workArrayList) {

            @Override
            public void notifyDataSetChanged() {
                super.notifyDataSetChanged();
                setMoreCarWidth();
            }
        };

		viewOtherWorkMain.setAdapter(adapter);
        setMoreCarWidth();
    }

    private void setMoreCarWidth() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewOtherWork.getLayoutParams();
        // The scroll view is sized to its content's current width, which is 0 before layout.
        layoutParams.width = viewOtherWorkMain.getWidth();
        viewOtherWork.setLayoutParams(layoutParams);
    }
	
	private void onCarArrive() {
        if (!readOnly) {
            // Offers four quick replies, with @mvpn replaced by the car's short number; each sends
            // the tapped button text to the driver through DriverMsg. Setting process state 3
            // stops onFocusWorkGetState from showing the dialog again.
            JDialog.showDialog(this, getString(R.string.note), getString(R.string.car_coming_arrive_msg).replace("@mvpn", carInfo.getCarNo5()), -1,
                        getString(R.string.car_coming_arrive_msg_arrived),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new DriverMsg(app).executeOnExecutor(Executors.newSingleThreadExecutor(), work.getWorkId(), getString(R.string.car_coming_arrive_msg_arrived));
                            }
                        },
                        getString(R.string.car_coming_arrive_msg_one_minute),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new DriverMsg(app).executeOnExecutor(Executors.newSingleThreadExecutor(), work.getWorkId(), getString(R.string.car_coming_arrive_msg_one_minute));
                            }
                        },
                        getString(R.string.car_coming_arrive_msg_three_minute),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new DriverMsg(app).executeOnExecutor(Executors.newSingleThreadExecutor(), work.getWorkId(), getString(R.string.car_coming_arrive_msg_three_minute));
                            }
                        },
                        getString(R.string.car_coming_arrive_msg_ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new DriverMsg(app).executeOnExecutor(Executors.newSingleThreadExecutor(), work.getWorkId(), getString(R.string.car_coming_arrive_msg_ok));
                            }
                        });

            work.setProcessState(3);
        }
	}
	
	private void onCarHurryUser() {
        if (!readOnly) {
            JDialog.showDialog(this, getString(R.string.note), getString(R.string.car_coming_wait3m_hint), -1,
                    getString(R.string.ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });

            // Marks state 4 as handled so the wait notice appears only once.
            work.setProcessState(4);
        }
	}

    @Override
    public void onWorkListChange() {
        super.onWorkListChange();

        setMoreCar();
    }

	@Override
	protected void onDetailUpdate(GetWorkIdDetail.Response response) {
		super.onDetailUpdate(response);

		// Detail updates for other works are ignored; only the focused work reloads its panels.
		if (work.getWorkId().equals(response.getWork().getWorkId())) initCarInfo();
	}
	
	private void setDriverInfo() {
		setDriverImage();
		setTextRating();

		// The "plate" display shows the driver's name, licence button, plate with colour in
		// parentheses, and a year/doors/brand line. A year of "2018-05" becomes "2018年", and empty
		// year or door values leave blanks. Any other display value shows a generic taxi label and
		// the short car number.
		if ("plate".equals(carInfo.getDrvDisplay())) {
			// 駕駛姓名
			textDriver.setText(carInfo.getApplicant());
			btnDriverInfo.setVisibility(carInfo.getLicenseImage().length() > 0 ? View.VISIBLE : View.GONE);
			textCarNo.setText(carInfo.getCarId().length() > 0 ? String.format("%s %s %s", getString(R.string.car_coming_car_no), carInfo.getCarId(), "".equals(carInfo.getCarColor()) ? "" : String.format("(%s)", carInfo.getCarColor())) : "");
			textCarBrand.setText(String.format("%s %s %s %s",
					"".equals(carInfo.getCarYear()) ? "" : String.format("%s年", carInfo.getCarYear().split("-")[0]),
					"".equals(carInfo.getDoor()) ? "" : String.format("%s門", carInfo.getDoor()),
					carInfo.getCarBrand(),
					carInfo.getCarSubbrand()));
			textCarBrand.setVisibility(View.VISIBLE);
			textX1Notify.setText(carInfo.getX1Notify());
			textX1Notify.setVisibility(View.VISIBLE);
		} else {
			textDriver.setText(getString(R.string.slide_taxi));
			btnDriverInfo.setVisibility(View.GONE);
			textCarNo.setText(carInfo.getCarNo5().length() > 0 ? String.format("%s %s", getString(R.string.car_coming_driver_mvpn), carInfo.getCarNo5()) : "");
			textCarBrand.setVisibility(View.GONE);
			textX1Notify.setVisibility(View.GONE);
		}

		// 顯示車隊
		if (app.getDispatchSettings().getShowDrvFleetName().equals("Y")) {
			textAfltidName.setText(carInfo.getAfltidName());
			textAfltidName.setVisibility(View.VISIBLE);
		} else {
			textAfltidName.setVisibility(View.GONE);
		}
	}

	private void setTextRating() {
		if (!"".equals(carInfo.getRating())) {
			textRating.setVisibility(View.VISIBLE);
			// "%.3s" keeps the first three characters of the rating string, so "4.875" shows as
			// "4.8".
			textRating.setText(String.format("%.3s", carInfo.getRating()));
		} else {
			textRating.setVisibility(View.GONE);
		}
	}

	private void setDriverImage() {
		// Diversified cars show the driver's photo, or a diversified placeholder when no URL is
		// given; other cars always use the default driver image. Each is cropped to a circle.
		if (carInfo.isDiversified()) {
			if (carInfo.getDriverImage().length() == 0) {
				if (!isDestroy()) Glide.with(this).load(R.drawable.driver_image_diversification).apply(RequestOptions.circleCropTransform()).into(imgDriver);
			} else {
				if (!isDestroy()) Glide.with(this).load(carInfo.getDriverImage()).apply(RequestOptions.circleCropTransform()).into(imgDriver);
			}
		} else {
			if (!isDestroy()) Glide.with(this).load(R.drawable.driver_image).apply(RequestOptions.circleCropTransform()).into(imgDriver);
		}
	}
	
	private void setCurrentLoc() {
		// Called after each map clear, so the phone marker is re-added whenever a position is
		// known.
		if (currentLoc != null) {
			mapView.addMarker(new MarkerOptions().position(currentLoc).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_current_location)));
		}

	}

	// 移動鏡頭
	private void moveCamera(CameraUpdate update) {
		// Calls made before the map is ready are dropped. Errors are logged rather than thrown,
		// since a bounds update fails when the map has not been laid out yet.
		if (mapView == null) return;
		try {
			mapView.moveCamera(update);
		} catch (Exception e) {
			CrashUtil.logException(e);
		}
	}

	private void setPreFareInfo() {
		// The pre-fare price line and the email-setting button appear together, only when the
		// booking has a pre-fare.
		if (dispatchState.getPreFare() == null) {
			textPreFarePrice.setVisibility(View.GONE);
            btnEmailSetting.setVisibility(View.GONE);
		} else {
            textPreFarePrice.setVisibility(View.VISIBLE);
            textPreFarePrice.setText(getString(R.string.car_coming_pre_fare_price).replace("@price", String.valueOf(dispatchState.getPreFare().getFare())));
            btnEmailSetting.setVisibility(View.VISIBLE);
		}
	}

	private void setPayHint() {
        if (carInfo == null) return;
        // Without an old-terminal value, or with the new mid flag "Y", the hint's visibility is
        // left as it is.
        if (carInfo.getOldTerminal() == null || carInfo.getNewMidFlag().equals("Y")) return;

		// The old-terminal hint is shown only for payment methods other than 0, 2 and 3.
		if (carInfo.getOldTerminal().length() > 0 && payState.getPaymethod() != 0
				&& payState.getPaymethod() != 2 && payState.getPaymethod() != 3) {
			textPayHint.setVisibility(View.VISIBLE);
			textPayHint.setText(carInfo.getOldTerminal());
		} else {
			textPayHint.setVisibility(View.GONE);
		}
	}

	private String estimateTime() {
		// Minutes remaining rounded up and never below 1: 90 seconds left gives 2, and an arrival
		// already past gives 1.
		int minute = (int) Math.ceil((arriveTime - System.currentTimeMillis()) / 60000.0f);
		if (minute <= 0) minute =1;
		return String.valueOf(minute);
	}

	private void showLightColor() {
	    try {
            // A lamp colour is requested only when the dispatch origin has a location; the
            // response goes to getLampColorHandler.
            if (dispatchState != null &&
                    dispatchState.getOrigin() != null && dispatchState.getOrigin().getLocation() != null) {
                GetLampColor getLampColor = new GetLampColor(app, getLampColorHandler);
                getLampColor.executeOnExecutor(Executors.newSingleThreadExecutor(), getLampColor.new Request(work.getWorkId(), dispatchState.getOrigin().getLocation()));
            }
        } catch (Exception e) {

        }
    }

	private void showUpdatePointAlert() {
	    // The value is recorded before the dialog so the next doDirection call does not alert
	    // again for the same update.
	    showUpdatePointTime = work.getExtraMidUdt();
        JDialog.showDialog(this, getString(R.string.note), getString(R.string.car_coming_update_point), -1,
                getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dialog.dismiss();
                    }
                });
    }

    private void showEditDest(ArrayList<Address> points) {
        // Read-only works never show the edit icon. Otherwise the icon animation is chosen by
        // locale and shown only when the work has exactly one point: one point shows it, two hide
        // it.
        if (readOnly) return ;
        if (!isDestroy()) Glide.with(CarComing.this).load(app.getLocaleStr().equals("zh-TW") ? R.raw.edit_dest : R.raw.edit_dest_en).into(imgEditDest);
        imgEditDest.setVisibility(points != null && points.size() == 1 ? View.VISIBLE : View.GONE);
    }

    private void showGetLightErrorAlert() {
        JDialog.showDialog(CarComing.this, getString(R.string.note),
                getString(R.string.car_coming_get_lamp_color_error), -1,
                getString(R.string.ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

	private final OnTaskCompleted<GetLampColor.LampColor> getLampColorHandler = new OnTaskCompleted<GetLampColor.LampColor>() {

		@Override
		public void onTaskCompleted(GetLampColor.LampColor response) {
		    // A null response shows the error alert, and an empty colour leaves the lamp button
		    // hidden. The four known colours set their background and label; any other non-empty
		    // value shows the button with its current background and label.
		    if (response != null) {
				lampColor = response.getColor();
				if (lampColor.length() > 0) {
					switch (lampColor) {
						case "red":
							imgLight.setBackground(getResources().getDrawable(R.drawable.car_driving_btn_lamp_color_red));
							lampColorStr = getString(R.string.car_driving_lamp_red);
							break;
						case "blue":
							imgLight.setBackground(getResources().getDrawable(R.drawable.car_driving_btn_lamp_color_blue));
							lampColorStr = getString(R.string.car_driving_lamp_blue);
							break;
						case "yellow":
							imgLight.setBackground(getResources().getDrawable(R.drawable.car_driving_btn_lamp_color_yellow));
							lampColorStr = getString(R.string.car_driving_lamp_yellow);
							break;
						case "green":
							imgLight.setBackground(getResources().getDrawable(R.drawable.car_driving_btn_lamp_color_green));
							lampColorStr = getString(R.string.car_driving_lamp_green);
							break;
					}

					imgLight.setVisibility(View.VISIBLE);
				}
            } else {
		        showGetLightErrorAlert();
            }
        }

	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQUEST_PERMISSION_PHONE_DRIVER : 
				// The button is clicked again once for each granted entry, which repeats the dial
				// now that permission is held.
				for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						btnCallDriver.performClick();
					}
				}
				break;
			case REQUEST_PERMISSION_PHONE_CS :
				for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						btnCallCS.performClick();
					}
				}
				break;
		}
	}

    private void setupChatMsgButton() {
        // The chat button singleton is bound to this activity's button and the work id from the
        // chat globals. The click reads wid and isAgent at tap time, so later updates from
        // updateChatMsgButton are used.
        mChatMsgButton = ChatMsgButton.getInstance();
        mChatMsgButton.setWid(ChatGlobalVars.getWorkId());

        Button btnChatMsg = (Button) findViewById(R.id.btn_chatting);
        mChatMsgButton.button = btnChatMsg;
        btnChatMsg.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                String wid = mChatMsgButton.getWid();
                boolean isAgent = mChatMsgButton.isAgent;

                Intent intentToChat = new Intent(CarComing.this, ChatActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("isAgent", isAgent);
                bundle.putString("wid", wid);
                intentToChat.putExtras(bundle);
                startActivity(intentToChat);
            }
        });
    }

    @Override
    public void updateChatMsgButton(String wid, String msgType, boolean isAgent) {
        // Both overrides forward chat events to the singleton and ignore them if
        // setupChatMsgButton has not run yet.
        if (mChatMsgButton != null) mChatMsgButton.updateChatMsgButton(wid, msgType, isAgent);
    }

    @Override
    public void updateChatMsgBtnText () {
        if (mChatMsgButton != null) mChatMsgButton.updateChatMsgBtnText();
    }

    // 撥放提示音
    private void initBeepSound() {
        // Plays the arrival sound once on the notification stream. The player releases itself when
        // playback completes, and is released at once if the file cannot be opened or prepared.
        MediaPlayer player = new MediaPlayer();
        AssetFileDescriptor sound = null;
        try {
            sound = app.getResources().openRawResourceFd(R.raw.car_driving);
        } catch (Exception e) {

        }

        if (sound != null) {
            try {
                player.setDataSource(sound.getFileDescriptor(), sound.getStartOffset(), sound.getLength());
                player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                player.setOnCompletionListener(mp -> mp.release());
                player.prepare();
                player.start();
            } catch (IOException e) {
                e.printStackTrace();
                player.release();
            } finally {
                try {
                    // The descriptor is closed whether playback started or failed; the player
                    // keeps its own reference after setDataSource.
                    sound.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            player.release();
        }
    }

    // setRecommendViewAction
    private void setRecommendViewAction() {
        // The profile page opens only when there is no hint message, the invite count is not
        // negative and the email is unconfirmed; the share page opens otherwise. Both return
        // through onActivityResult.
        if (hintMsg.length() == 0 && inviteCount >= 0 && !app.getMemberProfile().isMailConfirm()) {
            changePage(Page.PAGE_PROFILE, null, REQUEST_MENU_PROFILE);
        } else {
            changePage(Page.PAGE_SHARE, null, REQUEST_MENU_SHARE);
        }
    }

    // get invite count
    private void getInviteCount() {
        if (readOnly) return;

        new QryInvite(this, new OnTaskCompleted<JSONObject>() {
            @Override
            public void onTaskCompleted(JSONObject result) {
                if (result != null && !isDestroy()) {
                    // With no rec_num the count defaults to 0.
                    inviteCount = result.optInt("rec_num");
                    hintMsg = result.optString("hint_msg", "");
                    String txtMsg = result.optString("email_msg", "");
                    String inviteFinishStr = getString(R.string.menu_share_invite_finish);
                    // Zero invites shows the finish text if the email is confirmed, or the
                    // server's email message if not. Otherwise zh-TW shows the server hint and
                    // other locales fill @number with the count.
                    textInvite.setText(inviteCount == 0 ? (app.getMemberProfile().isMailConfirm() ? inviteFinishStr : txtMsg) : app.getLocaleStr().equals("zh-TW") ? hintMsg : getString(R.string.menu_share_invite_hint).replace("@number", String.valueOf(inviteCount)));
                    layoutInvite.setVisibility(View.VISIBLE);
                    showInviteActive();
                }
            }
        }).executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    private void showInviteActive() {
        // Starts the blink loop only once and only if the invite layout is on screen; later calls
        // find the handler already set.
        if (inviteHandler == null && layoutInvite.isShown()) {
            inviteHandler = new android.os.Handler();
            inviteRunnable = new Runnable() {

                @Override
                public void run() {
                    // Each tick switches border, text colour and arrow between two styles, with
                    // app type "173" getting its own pair of colours, then reposts itself one
                    // second later until onDestroy removes it.
                    if (!isLayoutInviteShow) {
                        isLayoutInviteShow = true;
                        drawable.setStroke(5, "173".equals(getString(R.string.appTypeNew)) ? getResources().getColor(R.color.btn_invite_light_blue) : getResources().getColor(R.color.btn_invite_blue)); // it's for border width and color
                        textInvite.setTextColor("173".equals(getString(R.string.appTypeNew)) ? getResources().getColor(R.color.btn_invite_light_blue) : getResources().getColor(R.color.btn_invite_blue));
                        imgInvite.setImageResource(R.drawable.ic_arrow_right_invite_type_2);
                    } else {
                        isLayoutInviteShow = false;
                        textInvite.setTextColor("173".equals(getString(R.string.appTypeNew)) ? getResources().getColor(R.color.btn_invite_green) : getResources().getColor(R.color.btn_invite_red));
                        drawable.setStroke(5, "173".equals(getString(R.string.appTypeNew)) ? getResources().getColor(R.color.btn_invite_green) : getResources().getColor(R.color.btn_invite_red)); // it's for border width and color
                        imgInvite.setImageResource(R.drawable.ic_arrow_right_invite_type_1);

                    }

                    drawable.setColor(getResources().getColor(R.color.White_transparent)); // it's for background color
                    layoutInvite.setBackgroundDrawable(drawable);
                    inviteHandler.postDelayed(inviteRunnable, 1000);
                }
            };

            inviteHandler.post(inviteRunnable);
        }
    }

    private void setReadOnlySetting() {
        // Runs at the end of init, after readOnly is known, and hides the actions a read-only work
        // may not use.
        if (work == null || !readOnly) return;

        btnCancel.setVisibility(View.GONE);
        btnMoreWork.setVisibility(View.GONE);
        layoutInvite.setVisibility(View.GONE);
        imgEditDest.setVisibility(View.GONE);
    }

}
