/*
 * Maps each named screen of the taxi app to the code that opens it. Callers pick a Page constant
 * and call goTo with the current BaseActivity, an optional Bundle of extras and an optional
 * request code. Most constants build an explicit Intent for one activity, copy the bundle into it
 * and start it; many first read the member profile from TaxiApp and send guests to the login
 * prompt instead. PAGE_BOOKING is asynchronous: it gathers pickup points from the bundle or by
 * reverse-geocoding a saved default position, then getBookingSetting loads the booking settings
 * (fetched when TaxiApp has none yet, then cached there) and toBooking packs a fresh bundle for
 * BookingMainActivity. The settings fetch and the geocoding share one thread pool held by the
 * enum.
 */
package com.obtetec.gettaxi.data;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.Controller;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.ZendeskManager;
import com.obtetec.gettaxi.asynctask.GetBookingSetting;
import com.obtetec.gettaxi.booking.BookingMainActivity;
import com.obtetec.gettaxi.callcar.MainActivity;
import com.obtetec.gettaxi.callcar.WebCallCarActivity;
import com.obtetec.gettaxi.chatting.activity.ChatRoomListActivity;
import com.obtetec.gettaxi.discount.ActivityPointPartnerAdd;
import com.obtetec.gettaxi.discount.DiscountMainRecordActivity;
import com.obtetec.gettaxi.favorite.FavoritePlace;
import com.obtetec.gettaxi.mPoint.ActivityPointAdd;
import com.obtetec.gettaxi.mPoint.ActivityPointRecord;
import com.obtetec.gettaxi.menu.MenuBlackListActivity;
import com.obtetec.gettaxi.menu.MenuEnterCoupon;
import com.obtetec.gettaxi.menu.MenuHelp;
import com.obtetec.gettaxi.menu.MenuHistory;
import com.obtetec.gettaxi.menu.MenuMainPage;
import com.obtetec.gettaxi.menu.MenuMember;
import com.obtetec.gettaxi.menu.MenuOnSale;
import com.obtetec.gettaxi.menu.MenuOther;
import com.obtetec.gettaxi.menu.MenuPaySetting;
import com.obtetec.gettaxi.menu.MenuShareCoupon;
import com.obtetec.gettaxi.menu.MenuSigning;
import com.obtetec.gettaxi.pay.PayMpayConfirmV2;
import com.obtetec.gettaxi.pay.PayMpayMainPage;
import com.obtetec.gettaxi.pay.PayMpaySigning;
import com.obtetec.util.JDialog;
import com.obtetec.util.LocationUtil;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * goTo returns false when a guest is turned away, and from PAGE_BOOKING on every path because its
 * screen opens later from callbacks; every other path returns true.
 */
public enum Page {

    /**
     * Opens MainActivity with FLAG_ACTIVITY_CLEAR_TOP, so if MainActivity is already in the task
     * the activities above it are finished and it comes back to the top instead of stacking a
     * second copy. There is no guest check.
     */
    PAGE_HOME {
        @Override
        public boolean goTo(BaseActivity activity, Bundle bundle, Integer request) {
            TaxiApp app = (TaxiApp)activity.getApplicationContext();
            Intent intent = new Intent(activity, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            // A non-null request code goes through startActivityForResult so the caller's
            // onActivityResult receives it; null means no result is expected. Most constants below
            // repeat this choice.
            if (request != null) {
                activity.startActivityForResult(intent, request);
            } else {
                activity.startActivity(intent);
            }
            return true;
        }
    },

    /**
     * Opens Controller the same way as PAGE_HOME, including CLEAR_TOP and no guest check.
     */
    PAGE_DISPATCH {
        @Override
        public boolean goTo(BaseActivity activity, Bundle bundle, Integer request) {
            Intent intent = new Intent(activity, Controller.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            if (request != null) {
                activity.startActivityForResult(intent, request);
            } else {
                activity.startActivity(intent);
            }
            return true;
        }
    },

    PAGE_MENU {
        @Override
        public boolean goTo(BaseActivity activity, Bundle bundle, Integer request) {
            TaxiApp app = (TaxiApp)activity.getApplicationContext();
            MemberProfile profile = app.getMemberProfile();
            // Guest gate: when the TaxiApp profile is a guest, UiHelper.loginLaterAct is called
            // and false is returned before any Intent is built. The constants that repeat this
            // block behave the same way.
            if (profile.isGuest()) {
                UiHelper.loginLaterAct(activity, false);
                return false;
            }
            Intent intent = new Intent(activity, MenuMainPage.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            if (request != null) {
                activity.startActivityForResult(intent, request);
            } else {
                activity.startActivity(intent);
            }
            return true;
        }
    },

    /**
     * Guest-gated entry to PayMpayMainPage with the caller's extras passed through unchanged.
     */
    PAGE_MPAY {
        @Override
        public boolean goTo(BaseActivity activity, Bundle bundle, Integer request) {
            TaxiApp app = (TaxiApp)activity.getApplicationContext();
            MemberProfile profile = app.getMemberProfile();
            if (profile.isGuest()) {
                UiHelper.loginLaterAct(activity, false);
                return false;
            }
            Intent intent = new Intent(activity, PayMpayMainPage.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            if (request != null) {
                activity.startActivityForResult(intent, request);
            } else {
                activity.startActivity(intent);
            }
            return true;
        }
    },

    /**
     * Same screen as PAGE_MPAY, but the extras always carry "action" = "qr", overwriting any
     * action the caller set.
     */
    PAGE_MPAY_QR {
        @Override
        public boolean goTo(BaseActivity activity, Bundle bundle, Integer request) {
            TaxiApp app = (TaxiApp)activity.getApplicationContext();
            MemberProfile profile = app.getMemberProfile();
            if (profile.isGuest()) {
                UiHelper.loginLaterAct(activity, false);
                return false;
            }

            Intent intent = new Intent(activity, PayMpayMainPage.class);
            // A null bundle is replaced so the action can be stored; a non-null bundle is the
            // caller's own object, and it still holds the added key after goTo returns.
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putString("action", "qr");
            intent.putExtras(bundle);
            if (request != null) {
                activity.startActivityForResult(intent, request);
            } else {
                activity.startActivity(intent);
            }
            return true;
        }
    },

    PAGE_MPAY_CONFIRM {
        @Override
        public boolean goTo(BaseActivity activity, Bundle bundle, Integer request) {
            TaxiApp app = (TaxiApp)activity.getApplicationContext();
            MemberProfile profile = app.getMemberProfile();
            if (profile.isGuest()) {
                UiHelper.loginLaterAct(activity, false);
                return false;
            }

            Intent intent;
            // && binds tighter than ||, so the V2 screen is chosen when either a non-null "card"
            // is present or "isTips" is true. Example: {isTips=true} with no card goes to
            // PayMpayConfirmV2, while {card=null} or a null bundle falls back to PayMpayMainPage.
            if (bundle != null && bundle.containsKey("card") && bundle.getSerializable("card") != null
                    || bundle != null && bundle.containsKey("isTips") && bundle.getBoolean("isTips")) {
                intent = new Intent(activity, PayMpayConfirmV2.class);
            } else {
                intent = new Intent(activity, PayMpayMainPage.class);
            }
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            if (request != null) {
                activity.startActivityForResult(intent, request);
            } else {
                activity.startActivity(intent);
            }
            return true;
        }
    },

    /**
     * Guest-gated; opens MenuEnterCoupon with the caller's extras.
     */
    PAGE_COUPON {
        @Override
        public boolean goTo(BaseActivity activity, Bundle bundle, Integer request) {
            TaxiApp app = (TaxiApp)activity.getApplicationContext();
            MemberProfile profile = app.getMemberProfile();
            if (profile.isGuest()) {
                UiHelper.loginLaterAct(activity, false);
                return false;
            }
            Intent intent = new Intent(activity, MenuEnterCoupon.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            if (request != null) {
                activity.startActivityForResult(intent, request);
            } else {
                activity.startActivity(intent);
            }
            return true;
        }
    },

    PAGE_SIGNING {
        @Override
        public boolean goTo(BaseActivity activity, Bundle bundle, Integer request) {
            return true;
        }
    },

    PAGE_SHARE {
        @Override
        public boolean goTo(BaseActivity activity, Bundle bundle, Integer request) {
            TaxiApp app = (TaxiApp)activity.getApplicationContext();
            MemberProfile profile = app.getMemberProfile();
            if (profile.isGuest()) {
                UiHelper.loginLaterAct(activity, false);
                return false;
            }
            Intent intent = new Intent(activity, MenuShareCoupon.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            if (request != null) {
                activity.startActivityForResult(intent, request);
            } else {
                activity.startActivity(intent);
            }
            // The "refer_page" event is logged only after the screen has been started, so guests
            // turned away above are never counted.
            UiHelper.FirebaseLog((TaxiApp) activity.getApplicationContext(), "refer_page", "01", "refer_page");
            return true;
        }
    },

    /**
     * Opens MenuOther with no guest check.
     */
    PAGE_OTHER {
        @Override
        public boolean goTo(BaseActivity activity, Bundle bundle, Integer request) {
            Intent intent = new Intent(activity, MenuOther.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            if (request != null) {
                activity.startActivityForResult(intent, request);
            } else {
                activity.startActivity(intent);
            }
            return true;
        }
    },

    /**
     * Guest-gated; opens MenuMember.
     */
    PAGE_PROFILE {
        @Override
        public boolean goTo(BaseActivity activity, Bundle bundle, Integer request) {
            TaxiApp app = (TaxiApp)activity.getApplicationContext();
            MemberProfile profile = app.getMemberProfile();
            if (profile.isGuest()) {
                UiHelper.loginLaterAct(activity, false);
                return false;
            }

            Intent intent = new Intent(activity, MenuMember.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            if (request != null) {
                activity.startActivityForResult(intent, request);
            } else {
                activity.startActivity(intent);
            }
            return true;
        }
    },

    /**
     * Guest-gated ActivityPointAdd entry that differs from PAGE_MPOINTADD only in passing mode "2"
     * instead of "0".
     */
    PAGE_PREPAY_SIGNING_CHARGE {
        @Override
        public boolean goTo(BaseActivity activity, Bundle bundle, Integer request) {
            TaxiApp app = (TaxiApp)activity.getApplicationContext();
            MemberProfile profile = app.getMemberProfile();
            if (profile.isGuest()) {
                UiHelper.loginLaterAct(activity, false);
                return false;
            }
            Intent intent = new Intent(activity, ActivityPointAdd.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            } else {
                bundle = new Bundle();
            }
            bundle.putString("mode", "2");
            // The first putExtras copied the caller's keys; "mode" was put into the bundle
            // afterwards, and this second putExtras is what carries it into the intent. Removing
            // it would drop "mode" whenever a bundle was passed. The caller's bundle also keeps
            // the added "mode".
            intent.putExtras(bundle);
            if (request != null) {
                activity.startActivityForResult(intent, request);
            } else {
                activity.startActivity(intent);
            }
            return true;
        }
    },

    /**
     * Every path returns false: guests are redirected, and members reach BookingMainActivity
     * through getBookingSetting, either later from callbacks or, with cached settings,
     * synchronously inside this call.
     */
    PAGE_BOOKING {
        @Override
        public boolean goTo(BaseActivity activity, Bundle bundle, Integer request) {
            TaxiApp app = (TaxiApp)activity.getApplicationContext();
            if (app.getMemberProfile().isGuest()) {
                // Guests with a "type" are sent to a web booking page through ACTION_VIEW, unless
                // the appTypeNew string resource is "123" or "168"; in those builds, or without a
                // type, they get the login prompt.
                if (bundle != null && bundle.containsKey("type") &&
                        !"123".equals(activity.getString(R.string.appTypeNew)) && !"168".equals(activity.getString(R.string.appTypeNew))) {
                    // Unknown type values fall through to the login prompt. Example: type
                    // "traveltour" opens the booking_airport_tour_list_web string as a Uri, while
                    // type "General" shows the login prompt.
                    switch (bundle.getString("type")) {
                          case "AirportPickUp":
                              String airport_pick_up = activity.getString(R.string.booking_airport_pickup_web);
                              activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(airport_pick_up).buildUpon().build()));
                              break;
                        case "bookingairportseeoff":
                            String send_off = activity.getString(R.string.booking_airport_seeoff_web);
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(send_off).buildUpon().build()));
                            break;
                        case "traveltour":
                            String tour_web = activity.getString(R.string.booking_airport_tour_list_web);
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tour_web).buildUpon().build()));
                            break;
                        case "bookingtour":
                            String tour = activity.getString(R.string.booking_airport_tour_web);
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tour).buildUpon().build()));
                            break;
                        case "bookinggeneral":
                            String general = activity.getString(R.string.booking_airport_general_web);
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(general).buildUpon().build()));
                            break;
                        default:
                            UiHelper.loginLaterAct(activity, false);
                            break;
                    }
                } else {
                    UiHelper.loginLaterAct(activity, false);
                }
                // Returns false whether a web page or the login prompt was shown.
                return false;
            }

            // The saved default position comes from the "PickTeam" preferences opened with mode 0,
            // falling back to LocationUtil.getDefaultLatLng(); the values are kept as strings and
            // parsed with Double.valueOf inside the listener, which throws if a stored value is
            // not numeric. Both are final so the anonymous listener can capture them.
            final String dLat = app.getSharedPreferences("PickTeam", 0).getString("default_latitude", String.valueOf(LocationUtil.getDefaultLatLng().latitude));
            final String dLng = app.getSharedPreferences("PickTeam", 0).getString("default_longitude", String.valueOf(LocationUtil.getDefaultLatLng().longitude));
            // A "fareId" skips point resolution entirely: points stay null, and toBooking then
            // stores a null "point" extra.
            if (bundle != null && bundle.containsKey("fareId")) {
                getBookingSetting(app, activity, null, bundle, request);
            } else {
                ArrayList<Address> points = new ArrayList<>();

                if (bundle != null && bundle.containsKey("point")) {
                    // Unchecked cast: the "point" entry must hold an ArrayList of Address, or a
                    // ClassCastException follows here.
                    points = (ArrayList<Address>) bundle.getSerializable("point");

                    getBookingSetting(app, activity, points, bundle, request);
                } else {
                    FusedLocationProviderClient fusedLocationClient;
                    fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
                    // Without location permission this call only asks for it and stops; booking is
                    // reached only by calling goTo again once permission is granted.
                    if (!activity.checkLocationPermission()) {
                        activity.requestLocationPermission();
                    } else {
                        // The listener is registered with the activity, so the Tasks API drops it
                        // when the activity stops. The Location passed to onSuccess is not read,
                        // so even a null last location still proceeds to geocoding.
                        fusedLocationClient.getLastLocation()
                                .addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                                    @Override
                                    public void onSuccess(Location location) {
                                        // Resolves the saved default position, not the device location
                                        LatLng[] latLngs = {new LatLng(Double.valueOf(dLat), Double.valueOf(dLng))};
                                        // Each lookup runs on the shared booking executor.
                                        new ReverseGeocoding(app, new OnTaskCompleted<ReverseGeocoding.Response>() {
                                            @Override
                                            public void onTaskCompleted(ReverseGeocoding.Response response) {
                                                // A null response ends the flow quietly: no booking
                                                // screen opens and nothing is shown.
                                                if (response != null) {
                                                    // This list is a new local inside the listener,
                                                    // separate from the outer points, holding only the
                                                    // single resolved address.
                                                    ArrayList<Address> points = new ArrayList<>();
                                                    points.add(response.getAddress());

                                                    getBookingSetting(app, activity, points, bundle, request);
                                                }
                                            }
                                        }, app.getMapApiSetting().getType()).executeOnExecutor(BOOKING_EXECUTOR, latLngs);
                                    }
                                });
                    }
                }
            }
            // Also reached on the permission-request path, where nothing else happened.
            return false;
        }
    },

    /**
     * Guest-gated ActivityPointAdd with mode "0"; it behaves the same as PAGE_MPOINT_ADD further
     * down.
     */
    PAGE_MPOINTADD {
        @Override
        public boolean goTo(BaseActivity activity, Bundle bundle, Integer request) {
            TaxiApp app = (TaxiApp)activity.getApplicationContext();
            MemberProfile profile = app.getMemberProfile();
            if (profile.isGuest()) {
                UiHelper.loginLaterAct(activity, false);
                return false;
            }
            Intent intent = new Intent(activity, ActivityPointAdd.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            } else {
                bundle = new Bundle();
            }
            bundle.putString("mode", "0");
            intent.putExtras(bundle);
            if (request != null) {
                activity.startActivityForResult(intent, request);
            } else {
                activity.startActivity(intent);
            }
            return true;
        }
    },

    /**
     * Guest-gated; opens MenuPaySetting.
     */
    PAGE_CREDIT {
        @Override
        public boolean goTo(BaseActivity activity, Bundle bundle, Integer request) {
            TaxiApp app = (TaxiApp)activity.getApplicationContext();
            MemberProfile profile = app.getMemberProfile();
            if (profile.isGuest()) {
                UiHelper.loginLaterAct(activity, false);
                return false;
            }
            Intent intent = new Intent(activity, MenuPaySetting.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            if (request != null) {
                activity.startActivityForResult(intent, request);
            } else {
                activity.startActivity(intent);
            }
            return true;
        }
    },

    /**
     * Guest-gated; opens MenuHelp.
     */
    PAGE_HELP {
        @Override
        public boolean goTo(BaseActivity activity, Bundle bundle, Integer request) {
            TaxiApp app = (TaxiApp)activity.getApplicationContext();
            MemberProfile profile = app.getMemberProfile();
            if (profile.isGuest()) {
                UiHelper.loginLaterAct(activity, false);
                return false;
            }
            Intent intent = new Intent(activity, MenuHelp.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            if (request != null) {
                activity.startActivityForResult(intent, request);
            } else {
                activity.startActivity(intent);
            }
            return true;
        }
    },

    /**
     * Unlike the other ActivityPointAdd entries this one has no guest check, and it passes mode
     * "5", added through the same two-step putExtras as PAGE_PREPAY_SIGNING_CHARGE.
     */
    PAGE_DISCOUNTADD {
        @Override
        public boolean goTo(BaseActivity activity, Bundle bundle, Integer request) {
            TaxiApp app = (TaxiApp)activity.getApplicationContext();
            Intent intent = new Intent(activity, ActivityPointAdd.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            } else {
                bundle = new Bundle();
            }
            bundle.putString("mode", "5");
            intent.putExtras(bundle);
            if (request != null) {
                activity.startActivityForResult(intent, request);
            } else {
                activity.startActivity(intent);
            }
            return true;
        }
    },

    PAGE_DISCOUNTRECORD {
        @Override
        public boolean goTo(BaseActivity activity, Bundle bundle, Integer request) {
            TaxiApp app = (TaxiApp)activity.getApplicationContext();
            MemberProfile profile = app.getMemberProfile();
            if (profile.isGuest()) {
                UiHelper.loginLaterAct(activity, false);
                return false;
            }

            Intent intent = new Intent(activity, DiscountMainRecordActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            } else {
                bundle = new Bundle();
            }
            // The int "type" selects the tab constant handed to DiscountMainRecordActivity and
            // replaces any "type" the caller supplied; PAGE_DISCOUNTUSABLEPOINT below differs only
            // in the constant.
            bundle.putInt("type", DiscountMainRecordActivity.DISCOUNT_RECORD_TAB_RECORD);
            intent.putExtras(bundle);
            if (request != null) {
                activity.startActivityForResult(intent, request);
            } else {
                activity.startActivity(intent);
            }
            return true;
        }
    },

    /**
     * Guest-gated; same activity as PAGE_DISCOUNTRECORD, passing DISCOUNT_RECORD_TAB_USABLE_POINT.
     */
    PAGE_DISCOUNTUSABLEPOINT {
        @Override
        public boolean goTo(BaseActivity activity, Bundle bundle, Integer request) {
            TaxiApp app = (TaxiApp)activity.getApplicationContext();
            MemberProfile profile = app.getMemberProfile();
            if (profile.isGuest()) {
                UiHelper.loginLaterAct(activity, false);
                return false;
            }

            Intent intent = new Intent(activity, DiscountMainRecordActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            } else {
                bundle = new Bundle();
            }
            bundle.putInt("type", DiscountMainRecordActivity.DISCOUNT_RECORD_TAB_USABLE_POINT);
            intent.putExtras(bundle);
            if (request != null) {
                activity.startActivityForResult(intent, request);
            } else {
                activity.startActivity(intent);
            }
            return true;
        }
    },

    /**
     * Guest-gated; opens ActivityPointRecord with mode "0", stored the same way as in the
     * ActivityPointAdd entries.
     */
    PAGE_MPOINTRECORD {
        @Override
        public boolean goTo(BaseActivity activity, Bundle bundle, Integer request) {
            TaxiApp app = (TaxiApp)activity.getApplicationContext();
            MemberProfile profile = app.getMemberProfile();
            if (profile.isGuest()) {
                UiHelper.loginLaterAct(activity, false);
                return false;
            }
            Intent intent = new Intent(activity, ActivityPointRecord.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            } else {
                bundle = new Bundle();
            }
            bundle.putString("mode", "0");
            intent.putExtras(bundle);
            if (request != null) {
                activity.startActivityForResult(intent, request);
            } else {
                activity.startActivity(intent);
            }
            return true;
        }
    },

    /**
     * Opens MenuHistory with no guest check.
     */
    PAGE_TRAVEL_DETAIL {
        @Override
        public boolean goTo(BaseActivity activity, Bundle bundle, Integer request) {
            Intent intent = new Intent(activity, MenuHistory.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            if (request != null) {
                activity.startActivityForResult(intent, request);
            } else {
                activity.startActivity(intent);
            }
            return true;
        }
    },

    /**
     * Opens ActivityPointPartnerAdd with no guest check.
     */
    PAGE_POINT_PARTNER_ADD {
        @Override
        public boolean goTo(BaseActivity activity, Bundle bundle, Integer request) {
            Intent intent = new Intent(activity, ActivityPointPartnerAdd.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            if (request != null) {
                activity.startActivityForResult(intent, request);
            } else {
                activity.startActivity(intent);
            }
            return true;
        }
    },

    /**
     * Opens MenuOnSale with no guest check.
     */
    PAGE_MGM_DIPLOMAT {
        @Override
        public boolean goTo(BaseActivity activity, Bundle bundle, Integer request) {
            Intent intent = new Intent(activity, MenuOnSale.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            if (request != null) {
                activity.startActivityForResult(intent, request);
            } else {
                activity.startActivity(intent);
            }
            return true;
        }
    },

    /**
     * Opens MenuBlackListActivity with no guest check.
     */
    PAGE_BLACKLIST_DRV {
        @Override
        public boolean goTo(BaseActivity activity, Bundle bundle, Integer request) {
            Intent intent = new Intent(activity, MenuBlackListActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            if (request != null) {
                activity.startActivityForResult(intent, request);
            } else {
                activity.startActivity(intent);
            }
            return true;
        }
    },

    /**
     * Identical in behaviour to PAGE_WEB_CALL_CAR: both are guest-gated and open
     * WebCallCarActivity with the caller's extras.
     */
    PAGE_WEB_CAR_CAR {
        @Override
        public boolean goTo(BaseActivity activity, Bundle bundle, Integer request) {
            TaxiApp app = (TaxiApp)activity.getApplicationContext();
            MemberProfile profile = app.getMemberProfile();
            if (profile.isGuest()) {
                UiHelper.loginLaterAct(activity, false);
                return false;
            }

            Intent intent = new Intent(activity, WebCallCarActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            } else {
                bundle = new Bundle();
            }
            // When bundle was null the new empty bundle adds no extras; for a caller bundle this
            // call repeats the copy made just above.
            intent.putExtras(bundle);
            if (request != null) {
                activity.startActivityForResult(intent, request);
            } else {
                activity.startActivity(intent);
            }
            return true;
        }
    },

    PAGE_WEB_CALL_CAR {
        @Override
        public boolean goTo(BaseActivity activity, Bundle bundle, Integer request) {
            TaxiApp app = (TaxiApp)activity.getApplicationContext();
            MemberProfile profile = app.getMemberProfile();
            if (profile.isGuest()) {
                UiHelper.loginLaterAct(activity, false);
                return false;
            }

            Intent intent = new Intent(activity, WebCallCarActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            } else {
                bundle = new Bundle();
            }
            intent.putExtras(bundle);
            if (request != null) {
                activity.startActivityForResult(intent, request);
            } else {
                activity.startActivity(intent);
            }
            return true;
        }
    },

    /**
     * Guest-gated ActivityPointAdd with mode "0", the same as PAGE_MPOINTADD.
     */
    PAGE_MPOINT_ADD {
        @Override
        public boolean goTo(BaseActivity activity, Bundle bundle, Integer request) {
            TaxiApp app = (TaxiApp)activity.getApplicationContext();
            MemberProfile profile = app.getMemberProfile();
            if (profile.isGuest()) {
                UiHelper.loginLaterAct(activity, false);
                return false;
            }

            Intent intent = new Intent(activity, ActivityPointAdd.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            } else {
                bundle = new Bundle();
            }
            bundle.putString("mode", "0");
            intent.putExtras(bundle);
            if (request != null) {
                activity.startActivityForResult(intent, request);
            } else {
                activity.startActivity(intent);
            }
            return true;
        }
    },

    /**
     * Guest-gated; opens FavoritePlace with the caller's extras.
     */
    PAGE_FAVORITE_ADDRESS {
        @Override
        public boolean goTo(BaseActivity activity, Bundle bundle, Integer request) {
            TaxiApp app = (TaxiApp)activity.getApplicationContext();
            MemberProfile profile = app.getMemberProfile();
            if (profile.isGuest()) {
                UiHelper.loginLaterAct(activity, false);
                return false;
            }

            Intent intent = new Intent(activity, FavoritePlace.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            } else {
                bundle = new Bundle();
            }
            intent.putExtras(bundle);
            if (request != null) {
                activity.startActivityForResult(intent, request);
            } else {
                activity.startActivity(intent);
            }
            return true;
        }
    },

    /**
     * Guest-gated; opens PayMpaySigning with the caller's extras.
     */
    PAGE_MPAYVOUCHER {
        @Override
        public boolean goTo(BaseActivity activity, Bundle bundle, Integer request) {
            TaxiApp app = (TaxiApp)activity.getApplicationContext();
            MemberProfile profile = app.getMemberProfile();
            if (profile.isGuest()) {
                UiHelper.loginLaterAct(activity, false);
                return false;
            }
            Intent intent = new Intent(activity, PayMpaySigning.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            } else {
                bundle = new Bundle();
            }
            intent.putExtras(bundle);
            if (request != null) {
                activity.startActivityForResult(intent, request);
            } else {
                activity.startActivity(intent);
            }
            return true;
        }
    },
    /**
     * No guest check, and the request code is ignored: it always uses startActivity, so no result
     * comes back even when a code is passed.
     */
    PAGE_CHATROOM {
        @Override
        public boolean goTo(BaseActivity activity, Bundle bundle, Integer request) {
            TaxiApp app = (TaxiApp)activity.getApplicationContext();
            Intent intent = new Intent(activity, ChatRoomListActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            } else {
                bundle = new Bundle();
            }
            intent.putExtras(bundle);
            activity.startActivity(intent);
            return true;
        }
    },
    /**
     * Ignores both bundle and request; shows messaging through the Kotlin companion of
     * ZendeskManager with the activity and app, passing null for the last two arguments.
     */
    PAGE_ZENDESK {
        @Override
        public boolean goTo(BaseActivity activity, Bundle bundle, Integer request) {
            TaxiApp app = (TaxiApp)activity.getApplicationContext();
            ZendeskManager.Companion.showMessaging(activity, app, null, null);
            return true;
        }
    },
    /**
     * Opens MenuSigning with the caller's extras; like PAGE_EBQR_REDEEM it has no guest check and
     * always uses startActivity, ignoring the request code.
     */
    PAGE_SIGNING_USABLE {
        @Override
        public boolean goTo(BaseActivity activity, Bundle bundle, Integer request) {
            TaxiApp app = (TaxiApp)activity.getApplicationContext();
            Intent intent = new Intent(activity, MenuSigning.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            } else {
                bundle = new Bundle();
            }

            intent.putExtras(bundle);
            activity.startActivity(intent);
            return true;
        }
    },
    /**
     * Same behaviour as PAGE_SIGNING_USABLE: MenuSigning, caller extras, no request code.
     */
    PAGE_EBQR_REDEEM {
        @Override
        public boolean goTo(BaseActivity activity, Bundle bundle, Integer request) {
            TaxiApp app = (TaxiApp)activity.getApplicationContext();
            Intent intent = new Intent(activity, MenuSigning.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            } else {
                bundle = new Bundle();
            }

            intent.putExtras(bundle);
            activity.startActivity(intent);
            return true;
        }
    },

    /**
     * Also opens MenuSigning, but with FLAG_ACTIVITY_CLEAR_TOP and honouring the request code,
     * unlike the two entries above.
     */
    PAGE_OPEN_SIGNING {
        @Override
        public boolean goTo(BaseActivity activity, Bundle bundle, Integer request) {
            TaxiApp app = (TaxiApp)activity.getApplicationContext();
            Intent intent = new Intent(activity, MenuSigning.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            if (request != null) {
                activity.startActivityForResult(intent, request);
            } else {
                activity.startActivity(intent);
            }
            return true;
        }
    };

    /**
     * Shared by the settings fetch in getBookingSetting and the reverse geocoding in PAGE_BOOKING.
     * A cached pool starts threads on demand and reuses idle ones, so concurrent lookups do not
     * queue behind each other. The constants read it only when goTo runs, after enum
     * initialisation has set it.
     */
    private static final ExecutorService BOOKING_EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Contract for every constant: activity is both the Intent source and the starter, bundle may
     * be null, and a non-null request asks for startActivityForResult where the constant honours
     * it.
     */
    public abstract boolean goTo(BaseActivity activity, Bundle bundle, Integer request);


    /**
     * Opens booking using the settings list held on TaxiApp, fetching it first when none is
     * cached. With a cached list toBooking runs at once on the calling thread; otherwise it runs
     * from the fetch callback, and only for a non-null result.
     */
    public static void getBookingSetting(final TaxiApp app, final BaseActivity activity, final ArrayList<Address> points, final Bundle bundle, final Integer request){
        if (app.getBookingSettingList() == null) {
            GetBookingSetting getBookingSetting = new GetBookingSetting(app, new OnTaskCompleted<ArrayList<BookingSetting>>() {
                @Override
                public void onTaskCompleted(ArrayList<BookingSetting> arrayList) {
                    // Called before the null check, so it runs after a failed fetch as well as a
                    // successful one.
                    JDialog.cancelLoading();
                    // On a null result nothing is cached and booking is not opened; the next call
                    // finds the list still null and fetches again.
                    if (arrayList != null) {
                        app.setBookingSettingList(arrayList);
                        // Reads the list back from app after storing it, so toBooking gets the
                        // cached instance.
                        toBooking(app.getBookingSettingList(), activity, points, bundle, request);
                    }
                }
            });

            // The request is an inner-class instance of this task, built from the appTypeNew
            // resource, the platform name "Android" and the phone value held by the app.
            GetBookingSetting.Request[] requests = {getBookingSetting.new Request(app.getString(R.string.appTypeNew), "Android", app.getPhone())};
            getBookingSetting.executeOnExecutor(BOOKING_EXECUTOR, requests);
        } else {
            toBooking(app.getBookingSettingList(), activity, points, bundle, request);
        }
    }

    /**
     * Builds the extras for BookingMainActivity in a fresh Bundle, so only the keys copied below
     * reach it; list must be non-null. The caller's bundle is modified: "type", "airportTerminal",
     * "selectedPaymethod" and "promoCode" are removed once read, while "fareId", "back", "route"
     * and "booingRemind" stay in it.
     */
    public static void toBooking(ArrayList<BookingSetting> list, BaseActivity activity, ArrayList<Address> points, Bundle bundle, Integer request){
        // Defaults used when the bundle lacks a key: type "General", empty terminal and promo
        // code, and no payment method.
        String type = "General";
        String airportTerminal = "";
        String promoCode = "";
        PayMethod selectedPaymethod = null;

        if (bundle != null) {
            if (bundle.containsKey("type")) {
                type = bundle.getString("type");
                bundle.remove("type");
            }
            if (bundle.containsKey("airportTerminal")) {
                airportTerminal = bundle.getString("airportTerminal");
                bundle.remove("airportTerminal");
            }

            if (bundle.containsKey("selectedPaymethod")) {
                selectedPaymethod = (PayMethod) bundle.getSerializable("selectedPaymethod");
                bundle.remove("selectedPaymethod");
            }

            if (bundle.containsKey("promoCode")) {
                promoCode = bundle.getString("promoCode");
                bundle.remove("promoCode");
            }
        }

        String fareId = "";
        boolean isBack = false;
        int mTourSN = 0;

        if (bundle != null && bundle.containsKey("fareId")) {
            // The "" default applies both when the key is absent and when its value is null.
            fareId = bundle.getString("fareId", "");
        }

        if (bundle != null && bundle.containsKey("back")) {
            isBack = bundle.getBoolean("back");
        }

        if (bundle != null) {
            // "route" is read as a string and parsed; an absent key gives 0, while a non-numeric
            // string throws NumberFormatException here.
            mTourSN = Integer.valueOf(bundle.getString("route", "0"));
        }
        // The remind is read under the key "booingRemind" but is written to the extras as
        // "bookingRemind" below.
        BookingRemind booingRemind = bundle != null ? (BookingRemind)bundle.getSerializable("booingRemind") : null;
        // A positive tour serial on the remind overrides the parsed route. Example: route "5" with
        // remind serial 7 gives 7.
        if (booingRemind != null && booingRemind.getTourSn() > 0) {
            mTourSN = booingRemind.getTourSn();
        }

        // Falls back to the second tab when the type is not in the settings
        int tabPosition = 1;
        // Linear search over each setting's getTypes(); the first match wins. Example: types
        // [Airport, General] with type "General" gives 1, and a type not in the list also gives 1.
        for (int i = 0; i < list.size(); i++) {
            if (type.equals(list.get(i).getTypes())) {
                tabPosition = i;
                break;
            }
        }

        Intent intent = new Intent(activity, BookingMainActivity.class);
        Bundle extras = new Bundle();
        extras.putInt("tabPosition", tabPosition);
        // The whole settings list travels with the intent as a Serializable, along with points,
        // which are null on the fareId path.
        extras.putSerializable("bookingSettings", list);
        extras.putString("airportTerminal", airportTerminal);
        extras.putString("type", type);
        extras.putString("fareId", fareId);
        extras.putInt("route", mTourSN);
        extras.putSerializable("point", points);
        extras.putSerializable("selectedPaymethod", selectedPaymethod);
        extras.putBoolean("back", isBack);
        // With a remind present, "route" keeps the serial chosen above. Example: route "5" with a
        // remind serial of 0 puts 5.
        if (booingRemind != null) {
            extras.putSerializable("bookingRemind", booingRemind);
            extras.putInt("route", mTourSN);
            // "isTourCustom" is set only for a remind with no tour serial but a positive tour
            // hour; otherwise the key is absent rather than false.
            if (booingRemind.getTourSn() == 0 && booingRemind.getTourHour() > 0) {
                extras.putBoolean("isTourCustom", true);
            }
        }

        // An empty promo code is left out, so BookingMainActivity sees no key rather than an empty
        // string.
        if (promoCode != null && promoCode.length() > 0) {
            extras.putString("promoCode", promoCode);
        }

        intent.putExtras(extras);

        // Same request-code choice as the constants: a non-null request returns a result to the
        // caller, null just starts the screen.
        if(request != null) {
            activity.startActivityForResult(intent, request);
        }else {
            activity.startActivity(intent);
        }
    }
}
