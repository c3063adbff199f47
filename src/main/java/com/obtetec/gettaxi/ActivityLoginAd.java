/*
 * Shows a list of login advertisements passed in the Intent and turns a tap on an ad into
 * navigation. An ad of type "2" names an in-app page id, which is mapped either to changePage with
 * a Page constant or to a UiHelper helper; the booking page also gets a "type" string in a Bundle.
 * An ad of type "3" opens its link in MWebView. init closes the screen when the list is missing or
 * empty; otherwise it fills the adapter and records the current time under
 * "last_show_festival_picture" in the "PickTeam" preferences.
 */
package com.obtetec.gettaxi;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.obtetec.gettaxi.adapter.LoginAdAdapter;
import com.obtetec.gettaxi.data.LoginAd;
import com.obtetec.gettaxi.data.Page;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ClickableRecyclerView;

import java.util.ArrayList;

public class ActivityLoginAd extends ModuleActivity {

    private MtaxiButton btnClose;
    private ClickableRecyclerView listAd;

    /**
     * Created in init only when the list is non-empty; the click handler reads items back from it
     * by position.
     */
    private LoginAdAdapter adAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_login_ad);

        findView();
        setListener();
        init();
    }

    private void findView() {
        btnClose = findViewById(R.id.btn_close);
        listAd = findViewById(R.id.list_ad);
    }

    private void setListener() {
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listAd.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onClick(View v, int position, int type) {
                // The adapter holds the LoginAd list from the Intent, so each item is cast back to
                // LoginAd; ad types other than "2" and "3" fall through the switch with no effect.
                LoginAd ad = (LoginAd) adAdapter.getItem(position);
                switch (ad.getType()) {
                    case "2": // 連結系統頁面
                        // An empty page id skips both the navigation and the logging.
                        if (!"".equals(ad.getPageId())) {
                            // A page id with no matching case navigates nowhere but still reaches
                            // the log call below.
                            switch (ad.getPageId()) {
                                case "taxi_order_detail": // 目前叫車
                                    changePage(Page.PAGE_TRAVEL_DETAIL, null, null);
                                    break;
                                case "discount_add": // 新增優惠券
                                    changePage(Page.PAGE_DISCOUNTADD, null, null);
                                    break;
                                case "discount_record": // 優惠券存放區
                                    changePage(Page.PAGE_DISCOUNTRECORD, null, null);
                                    break;
                                case "mpoint_record": // 獎勵點數
                                    changePage(Page.PAGE_MPOINTRECORD, null, null);
                                    break;
                                case "bookinggeneral": // 線上叫車
                                {
                                    // The five booking entries all open PAGE_BOOKING and differ
                                    // only in the "type" string; for example, "bookinggeneral"
                                    // sends "General" and "bookingtour" sends "Tour".
                                    Bundle bundle = new Bundle();
                                    bundle.putString("type", "General");
                                    changePage(Page.PAGE_BOOKING, bundle, null);
                                }
                                break;
                                case "bookingdelivery": // 長途叫車
                                {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("type", "Delivery");
                                    changePage(Page.PAGE_BOOKING, bundle, null);
                                }
                                break;
                                case "bookingtour": // 照表叫車
                                {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("type", "Tour");
                                    changePage(Page.PAGE_BOOKING, bundle, null);
                                }
                                break;
                                case "bookingstatelist": // 預約記錄
                                {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("type", "bookingstatelist");
                                    changePage(Page.PAGE_BOOKING, bundle, null);
                                }
                                break;
                                case "bookingairportseeoff": // 預約接送機
                                {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("type", "AirportSeeOff");
                                    changePage(Page.PAGE_BOOKING, bundle, null);
                                }
                                break;
                                case "csr_entry": // 服務須知
                                    changePage(Page.PAGE_HELP, null, null);
                                    break;
                                case "chkcoupon": // 使用票券
                                    // The two coupon entries share one helper and differ only in
                                    // the numeric argument: 1 here and 0 for "opencoupon".
                                    UiHelper.toMenuEnterCoupon(app, ActivityLoginAd.this, 1, "");
                                    break;
                                case "opencoupon": // 兌換票券
                                    UiHelper.toMenuEnterCoupon(app, ActivityLoginAd.this, 0, "");
                                    break;
                                case "setemail": // 設定 Email
                                    UiHelper.toSetEmail(app, ActivityLoginAd.this);
                                    break;
                                case "setcredit": // 設定 Credit
                                    UiHelper.toSetCredit(app, ActivityLoginAd.this);
                                    break;
                                case "voucherCharge": // 預付卡代號綁定
                                    UiHelper.toPrePaySigning(app, ActivityLoginAd.this);
                                    break;
                                case "referpage": // 推薦碼分享
                                    UiHelper.toMenuShareCoupon(app, ActivityLoginAd.this);
                                    break;
                            }
                            // Runs for every non-empty page id, recognized or not, passing
                            // "login_ad", "07" and the page id.
                            UiHelper.FirebaseLog(app, "login_ad", "07", ad.getPageId());
                        }
                        break;
                    case "3": // 連結網頁
                        // An empty link leaves the tap without effect; the ad name is passed as
                        // the web view title.
                        if (ad.getLink().length() > 0) {
                            MWebView.open(ActivityLoginAd.this, ad.getName(), ad.getLink());
                        }

                        break;
                }

            }
        });
    }

    private void init() {
        // The extra must be an ArrayList of LoginAd; a missing or empty list closes the screen
        // before the adapter or the timestamp are touched.
        ArrayList<LoginAd> list = (ArrayList<LoginAd>) getIntent().getSerializableExtra("login_ad");
        if (list == null || list.size() == 0) {
            finish();
            return;
        }
        adAdapter = new LoginAdAdapter(this, list);
        listAd.setAdapter(adAdapter);

        SharedPreferences preferences = getSharedPreferences("PickTeam", 0);
        SharedPreferences.Editor editor = preferences.edit();
        // Stores the wall-clock time in milliseconds, and apply writes it asynchronously; it is
        // written only when the list is actually shown.
        editor.putLong("last_show_festival_picture", System.currentTimeMillis()).apply();
    }
}
