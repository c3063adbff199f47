package com.obtetec.GetTaxi;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.obtetec.GetTaxi.adapter.ViewPagerAdapter;
import com.obtetec.GetTaxi.asynctask.GetCouponV6;
import com.obtetec.GetTaxi.asynctask.GetDirection;
import com.obtetec.GetTaxi.asynctask.GetEstimateFare;
import com.obtetec.GetTaxi.asynctask.GetMPointBalance;
import com.obtetec.GetTaxi.asynctask.GetPrepayPpeBalance;
import com.obtetec.GetTaxi.bean.DirectionBean;
import com.obtetec.GetTaxi.bean.PayCouponBean;
import com.obtetec.GetTaxi.data.Address;
import com.obtetec.GetTaxi.data.Condition;
import com.obtetec.GetTaxi.data.PreFare;
import com.obtetec.GetTaxi.data.ReverseGeocoding;
import com.obtetec.GetTaxi.view.MtaxiButton;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.FixViewPager;
import com.obtetec.util.JDialog;
import com.obtetec.util.MapApiType;
import com.obtetec.util.StrikeThroughSpanTextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

public class CallCarActivity extends DispatchActivity {

    /**
     * One shared single-thread pool for every instance, so reverse-geocoding requests run one at a
     * time, in submission order.
     */
    private static ExecutorService getCityExecutorService = Executors.newFixedThreadPool(1);

    private FixViewPager viewPager;
    private ViewPagerAdapter viewPagerAdapter;
    private TabLayout tabBusiness;
    private MtaxiButton btnCallTaxi, btnCoupon;
    private LinearLayout btnDestHint;

    private GetCouponV6 getCouponV6;
    private ArrayList<PayCouponBean> couponList;

    private HashMap<String, String> estimateFareList;
    private DirectionBean normalDirection;

    private TextView textEstimate, textDestHint;
    private StrikeThroughSpanTextView textEstimateFare;
    private View strokeCoupon;
    private SharedPreferences businessSetting, bankSetting;

    private GetDirection getDirection;
    private CountDownLatch countDownLatch;

    boolean isMemoryCondition = true;

    /**
     * Page layout: page 0 is a header showing the previous business, then one page per condition,
     * then a footer showing the next business. The condition index is therefore the page position
     * minus one.
     */
    private void setCondition(){
        if (dispatchInfo.getBusiness() == null) {
            return;
        }
        final ArrayList<Condition> datas = dispatchInfo.getSelectedBusiness().getCondition();

        View topView;
        View bottomView;
        if (dispatchInfo.getBusiness().size() > 1) {
            topView = getLayoutInflater().inflate(R.layout.view_header, null);
            bottomView = getLayoutInflater().inflate(R.layout.view_footer, null);

            TextView topText = topView.findViewById(R.id.header);
            TextView bottomText = bottomView.findViewById(R.id.footer);

            // The size is added before the modulo so the index never goes negative. With index 0
            // and 3 businesses, (0 - 1 + 3) % 3 = 2, which wraps to the last one.
            topText.setText(dispatchInfo.getBusiness((dispatchInfo.getBusinessIndex() - 1 + dispatchInfo.getBusiness().size()) % dispatchInfo.getBusiness().size()).getTitle());
            bottomText.setText(dispatchInfo.getBusiness((dispatchInfo.getBusinessIndex() + 1) % dispatchInfo.getBusiness().size()).getTitle());
        }else{
            // With a single business these empty views still fill the header and footer slots, so
            // conditions keep starting at page 1.
            topView = new View(this);
            bottomView = new View(this);
        }

        viewPagerAdapter = new ViewPagerAdapter(this, datas);
        viewPager.setAdapter(viewPagerAdapter);

        viewPagerAdapter.addView(topView);

        for(int i = 0; i < datas.size(); i++) {
            final Condition data = datas.get(i);
            // Names are replaced from string resources only for the "en" locale. Other locales
            // keep the names that came with the data.
            if(app.getLocaleStr().equals("en")){
                if(!"173".equals(getString(R.string.appTypeNew))) {
                    switch (data.getCode()) {
                        case "coupon_AG_drvPay_vip":
                            data.setName(getString(R.string.call_car_condition_coupon_AG_drvPay_vip));
                            break;
                        case "coupon_B_compPay_Mtaxi":
                            data.setName(getString(R.string.call_car_condition_coupon_B_compPay_Mtaxi));
                            break;
                        case "coupon_F70_drvPay_Super":
                            data.setName(getString(R.string.call_car_condition_coupon_F70_drvPay_Super));
                            break;
                        case "coupon_I80_drvPay_Diamond":
                        case "coupon_I80_drvPay_Diamond_taichung":
                            data.setName(getString(R.string.call_car_condition_coupon_I80_drvPay_Diamond));
                            break;
                        case "voucher_mtaxi":
                            data.setName(getString(R.string.call_car_condition_voucher_mtaxi));
                            break;
                    }
                }else{
                    // This app type uses its own strings for three codes and leaves voucher_mtaxi
                    // with its original name.
                    switch(data.getCode()){
                        case "coupon_AG_drvPay_vip":
                            data.setName(getString(R.string.call_car_condition_coupon_AG_drvPay_vip_173));
                            break;
                        case "coupon_B_compPay_Mtaxi":
                            data.setName(getString(R.string.call_car_condition_coupon_B_compPay_Mtaxi));
                            break;
                        case "coupon_F70_drvPay_Super":
                            data.setName(getString(R.string.call_car_condition_coupon_F70_drvPay_Super_173));
                            break;
                        case "coupon_I80_drvPay_Diamond":
                        case "coupon_I80_drvPay_Diamond_taichung":
                            data.setName(getString(R.string.call_car_condition_coupon_I80_drvPay_Diamond_173));
                            break;
                    }
                }
            }
            View view1 = getLayoutInflater().inflate(R.layout.item_condition, null);

            TextView text1 = (TextView) view1.findViewById(R.id.text_condition);
            text1.setText(data.getName());

            ImageView img1 = (ImageView) view1.findViewById(R.id.img_condition);
            MtaxiButton btn1 = (MtaxiButton) view1.findViewById(R.id.btn_condition);

            // The image load is skipped once the activity is destroyed, because Glide refuses to
            // start a load for a destroyed activity.
            if (!isDestroy()) {
                Glide.with(this).load(data.getIconUrl()).into(img1);
            }

            // The info button shows only when the condition has a non-empty description.
            if (data.getDescription().length() > 0) {
                btn1.setVisibility(View.VISIBLE);
                btn1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MWebView.open(CallCarActivity.this, getString(R.string.call_car_condition_info), data.getDescription());
                    }
                });
            }else{
                btn1.setVisibility(View.GONE);
            }

            viewPagerAdapter.addView(view1);
        }

        viewPagerAdapter.addView(bottomView);

        viewPagerAdapter.notifyDataSetChanged();
        viewPagerAdapter.setItemClickListener(new OnViewClickListener() {
            @Override
            public void onItemClickListener(View view, int position) {
                if (dispatchInfo.getBusiness() == null || dispatchInfo.getBusiness().size() == 0) {
                    return;
                }
                // Tapping the header selects the previous business tab and tapping the footer
                // selects the next one. Any other page just scrolls into view.
                if (position == 0) {
                    tabBusiness.getTabAt((dispatchInfo.getBusinessIndex() - 1 + dispatchInfo.getBusiness().size()) % dispatchInfo.getBusiness().size()).select();
                } else {
                    if (position == viewPagerAdapter.getCount() - 1 && tabBusiness != null) {
                        tabBusiness.getTabAt((dispatchInfo.getBusinessIndex() + 1) % dispatchInfo.getBusiness().size()).select();
                    }else {
                        viewPager.setCurrentItem(position);
                    }

                }
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float v, int i2) {}

            @Override
            public void onPageSelected(int position){
                try {
                    // This is reset on every page selection and set to false only when the footer
                    // page is reached.
                    isMemoryCondition = true;
                    if (dispatchInfo.getBusiness() == null || dispatchInfo.getBusiness().size() <= 0) {
                        return;
                    }

                    // Landing on the header or footer switches the business tab, wrapping from
                    // first to last and from last to first.
                    if (position == 0) {
                        if (dispatchInfo.getBusinessIndex() == 0) {
                            tabBusiness.getTabAt(dispatchInfo.getBusiness().size() - 1).select();
                        }else{
                            tabBusiness.getTabAt(dispatchInfo.getBusinessIndex() - 1).select();
                        }
                    } else if (position == viewPagerAdapter.getCount() - 1) {
                        isMemoryCondition = false;
                        if (dispatchInfo.getBusinessIndex() == dispatchInfo.getBusiness().size() - 1) {
                            tabBusiness.getTabAt(0).select();
                        }else{
                            tabBusiness.getTabAt(dispatchInfo.getBusinessIndex() + 1).select();
                        }
                    } else {
                        // Neighbouring condition pages are dimmed, but the header and footer are
                        // never touched.
                        if (position - 1 > 0) {
                            viewPagerAdapter.getView(position - 1).setAlpha(0.5f);
                        }
                        if (position + 1 < viewPagerAdapter.getCount() - 1) {
                            viewPagerAdapter.getView(position + 1).setAlpha(0.5f);
                        }
                        viewPagerAdapter.getView(position).setAlpha(1f);
                    }
                    // This uses the same page-minus-one mapping as the adapter.
                    dispatchInfo.setConditionIndex(viewPager.getCurrentItem() - 1);
                    Condition condition = dispatchInfo.getSelectedCondition();
                    // The chosen condition is stored twice: as the global last choice and per
                    // fleet id.
                    businessSetting.edit().putString("last_condition", condition.getCode()).apply();
                    businessSetting.edit().putString(dispatchInfo.getSelectedBusiness().getBfleetId(), condition.getCode()).apply();
                    // The saved pay method is keyed as "<fleetId>_<conditionCode>", for example
                    // "F1_C2". It defaults to -1 when nothing is stored.
                    int index = businessSetting.getInt(String.format("%s_%s", dispatchInfo.getSelectedBusiness().getBfleetId(), condition.getCode()), -1);
                    int paymethodIndex = dispatchInfo.findPaymethodIndex(condition, index);

                    // An unknown or out-of-range saved pay method falls back to the first one.
                    if (paymethodIndex < 0 || paymethodIndex >= condition.getPayMethod().size()) {
                        paymethodIndex = 0;
                    }
                    // A "pay" extra in the intent overrides the saved choice, but only when it is
                    // above 0. It is removed after the first use.
                    Bundle bundle = getIntent().getExtras();
                    index = bundle.getInt("pay", -1);
                    if (index > 0) {
                        bundle.remove("pay");
                        int payIndex = dispatchInfo.findPaymethodIndex(condition, index);
                        if (payIndex >= 0 && payIndex < dispatchInfo.getSelectedCondition().getPayMethod().size()) {
                            paymethodIndex = payIndex;
                        }
                    }
                    dispatchInfo.setPayMethodIndex(paymethodIndex);

                    // These steps run only after the pay method index is stored.
                    setPaymethod();

                    doDirection();
                    setTip();
                    setCallCarButton();
                    setCallCarAgent();
                }catch (Exception ignored) {}
            }

            @Override
            public void onPageScrollStateChanged(int i){}
        });
    }

    private void setCallCarButton(){
        btnCallTaxi.setText(String.format("(%s) %s", dispatchInfo.getSelectedCondition().getName(), getString(R.string.call_car_call_taxi)));
    }

    private void setCoupon(){

        //自動帶入
        ArrayList<String> autoCoupon = null;
        if(app.getSchemeData() !=null && app.getSchemeData().containsKey("autocoupon")){
            autoCoupon = new ArrayList<String>();
            String couponString = app.getSchemeData().getString("autocoupon");
            String couponSubString = app.getSchemeData().getString("autocoupon_sub");
            if(couponString != null && couponString.length() > 0) try {
                autoCoupon.add(couponString.split("@")[1]);
                if(couponSubString != null) {
                    JSONArray jsonArray = new JSONArray(couponSubString);
                    for(int i = 0; i < jsonArray.length(); i++){
                        autoCoupon.add(jsonArray.get(i).toString());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // Pay UI types 4, 7 and 8 never allow a coupon.
        if (dispatchInfo.getSelectedCondition().isCouponAllow() && dispatchInfo.getSelectedPayMethod().getPayUi() != 4
                && dispatchInfo.getSelectedPayMethod().getPayUi() != 7
                && dispatchInfo.getSelectedPayMethod().getPayUi() != 8) {

            btnCoupon.setVisibility(View.VISIBLE);
            strokeCoupon.setVisibility(View.VISIBLE);

            if (dispatchInfo.getCoupon() != null) {
                // A held coupon is dropped if it is already used or its call flag is not allowed
                // for the selected condition.
                if (dispatchInfo.getCoupon().isUsed() || !dispatchInfo.getSelectedCondition().getCouponType().contains(dispatchInfo.getCoupon().getCallflag())) {
                    dispatchInfo.setCoupon(null);
                }
            }
            String text = getString(R.string.esigning_bill_select_coupon);
            if (dispatchInfo.getCoupon() == null) {

                // The stored value "noUse" means the user chose no coupon, so nothing is picked
                // automatically.
                String couponNum = bankSetting.getString("coupon", "");

                if (couponList != null) {
                    if (couponList.size() > 0) {
                        if (!"noUse".equals(couponNum)) {
                            // Only unused coupons whose call flag fits the condition are
                            // considered. The inner break below exits just the autocoupon loop, so
                            // later steps and later coupons can still replace the pick.
                            for (PayCouponBean bean : couponList) {
                                if (!bean.isUsed() && dispatchInfo.getSelectedCondition().getCouponType().contains(bean.getCallflag())) {

                                    //自動帶入
                                    if(autoCoupon != null && autoCoupon.size() > 0) {
                                        for (String coupon : autoCoupon)
                                            if (coupon.equals(bean.getActId())) {
                                                dispatchInfo.setCoupon(bean);
                                                text = dispatchInfo.getCoupon().getS_txt();
                                                break;
                                            }
                                    }

                                    if(dispatchInfo.getCoupon() == null) {
                                        // Auto-coupon conditions take the first eligible coupon
                                        // when nothing else matched.
                                        if(dispatchInfo.getSelectedCondition().isAutoCoupon()){
                                            dispatchInfo.setCoupon(bean);
                                            text = dispatchInfo.getCoupon().getS_txt();
                                        }
                                    }

                                    // A coupon number handed over through tmpPageBean is applied
                                    // once, then cleared.
                                    if (app.tmpPageBean != null && app.tmpPageBean.getCouponNum() != null && bean.getCoupon().equals(app.tmpPageBean.getCouponNum())) {
                                        dispatchInfo.setCoupon(bean);
                                        app.tmpPageBean.setCouponNum(null);
                                        break;
                                    }
                                    if (couponNum.equals(bean.getCoupon())) {
                                        dispatchInfo.setCoupon(bean);
                                        text = dispatchInfo.getCoupon().getS_txt();
                                        break;
                                    }
                                }
                            }
                        }else{
                            dispatchInfo.setCoupon(null);
                            text = getString(R.string.esigning_bill_select_coupon_no_use);
                        }
                    } else {
                        btnCoupon.setText(getString(R.string.menu_coupon_nocoupon));
                        btnCoupon.setClickable(false);

                    }
                }else{
                    // A null list means coupons have not been fetched yet.
                    getCouponV6();
                }
            } else {
                text = dispatchInfo.getCoupon().getS_txt();
            }
            btnCoupon.setText(text);
            btnCoupon.setClickable(true);
        } else {
            // Pay UI 4, 7 and 8 collapse the button with GONE. Other disallowed cases use
            // INVISIBLE so the button keeps its space.
            int visible = View.INVISIBLE;
            if (dispatchInfo.getSelectedPayMethod().getPayUi() == 4
                    || dispatchInfo.getSelectedPayMethod().getPayUi() == 7
                    || dispatchInfo.getSelectedPayMethod().getPayUi() == 8) {
                visible = View.GONE;
            }

            btnCoupon.setVisibility(visible);
            strokeCoupon.setVisibility(View.INVISIBLE);

            dispatchInfo.setCoupon(null);

        }
        doDirection();
    }

    private void getMPointBalance() {
        JDialog.showLoading(this);
        GetMPointBalance task = new GetMPointBalance(app, getMPointBalanceHandler);
        // Each call creates its own single-thread executor.
        task.executeOnExecutor(Executors.newSingleThreadExecutor(), task.new Request(app.getPhone(), "android", getString(R.string.appTypeNew), app.getVersionName()));
    }

    private void getDiscountBalance() {
        GetPrepayPpeBalance task = new GetPrepayPpeBalance(app, getDiscountBalanceHandler);
        // The balance is looked up by the discount signing company id when one exists, otherwise
        // by the phone number.
        task.executeOnExecutor(Executors.newSingleThreadExecutor(), new String[] {
                dispatchInfo.getDiscountSigning() != null ? dispatchInfo.getDiscountSigning().getCompanyId() : app.getPhone()
        });
    }

    private void getEstimateFare() {

        // A cached fare list is reused. Only the first call does the geocoding and fare request.
        if (estimateFareList != null) {
            setEstimateFare();
            doDirection(normalDirection);
        } else {
            new Thread () {
                @Override
                public void run() {
                    // The latch has one count per point. Every point counts down exactly once:
                    // immediately if it already has a country, or when its geocode returns, even
                    // with a null response. With no points, await returns at once.
                    CountDownLatch countDownLatch = new CountDownLatch(dispatchInfo.getPoint().size());

                    //更新auto poi的city
                    for(Address address : dispatchInfo.getPoint()) {
                        if(address.getCountry().length() == 0) {
                            ReverseGeocoding task = new ReverseGeocoding(app, new OnTaskCompleted<ReverseGeocoding.Response>() {
                                @Override
                                public void onTaskCompleted(ReverseGeocoding.Response response) {
                                    if (response != null && response.getAddress() != null && response.getAddress().getLocation() != null) {
                                        // The address is replaced only when the response carries a
                                        // location.
                                        address.setAddress(response.getAddress());
                                    }
                                    countDownLatch.countDown();
                                }
                            }, app.getMapApiSetting().getType());
                            task.executeOnExecutor(getCityExecutorService, address.getLocation());
                        }else{
                            countDownLatch.countDown();
                        }
                    }

                    try{
                        // The fare request waits until every point has a country filled in, or was
                        // at least attempted.
                        countDownLatch.await();
                    }catch (Exception e) {
                        CrashUtil.logException(e);
                    }
                    GetEstimateFare task = new GetEstimateFare(app, new OnTaskCompleted<GetEstimateFare.Response>() {
                        @Override
                        public void onTaskCompleted(GetEstimateFare.Response response) {
                            if (response != null) {
                                estimateFareList = response.getFareList();
                                normalDirection = response.getDirection();
                                doDirection(normalDirection);
                                setEstimateFare();
                            }
                        }
                    });
                    // The fare is always requested with MapApiType.here, whatever the configured
                    // map API is.
                    task.executeOnExecutor(Executors.newSingleThreadExecutor(), task.new Request(MapApiType.here, dispatchInfo.getPoint()));
                }
            }.start();
        }
    }

    private void setEstimateFare() {
        textDestHint.setText(R.string.slide_map_main_estimate_fare_default);
        // The fare is looked up by the selected condition's dynamic flag. An empty string hides
        // the estimate.
        if (estimateFareList != null && dispatchInfo.getBusiness() != null && !"".equals(estimateFareList.get(dispatchInfo.getSelectedCondition().getDynamicFlag()))) {
            textEstimate.setText(estimateFareList.get(dispatchInfo.getSelectedCondition().getDynamicFlag()));
            textEstimate.setSelected(true);
            textEstimate.setVisibility(View.VISIBLE);
            textEstimateFare.setVisibility(View.GONE);
        } else {
            textEstimate.setVisibility(View.GONE);
            textEstimateFare.setVisibility(View.GONE);
        }
        // The destination hint is hidden once there are at least two points.
        btnDestHint.setVisibility(dispatchInfo.getPoint().size() >= 2 ? View.GONE : View.VISIBLE);
    }

    private void setEstimateFare(PreFare preFare) {
        if (preFare != null) {
            // A fareMsg containing '&' is split so that part 1 is shown struck through and part 2
            // is the shown fare. For "x&300&250", 300 is struck and 250 is shown. Part 0 is
            // ignored, so at least three parts are needed.
            if (preFare.getFareMsg().contains("&")) {
                String[] regexStr = preFare.getFareMsg().split("&");
                textEstimateFare.setText(regexStr[1]);
                textEstimate.setText(regexStr[2]);
            } else {
                textEstimate.setText(String.valueOf(preFare.getFareMsg()));
            }
            textEstimate.setVisibility(View.VISIBLE);
            textEstimateFare.setVisibility(preFare.getFareMsg().contains("&") ? View.VISIBLE : View.GONE);
        } else {
            // With no pre-fare, the destination hint text is shown instead.
            textDestHint.setText(R.string.call_car_destination_hint);
            textEstimate.setVisibility(View.GONE);
            textEstimateFare.setVisibility(View.GONE);
        }
        btnDestHint.setVisibility(dispatchInfo.getPoint().size() >= 2 ? View.GONE : View.VISIBLE);
    }
}
