package com.obtetec.GetTaxi;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.material.tabs.TabLayout;
import com.obtetec.GetTaxi.bean.PayCardBean;
import com.obtetec.GetTaxi.bean.PaySigningBean;
import com.obtetec.GetTaxi.bean.PpeNegoMsgBean;
import com.obtetec.GetTaxi.data.Business;
import com.obtetec.GetTaxi.data.Condition;
import com.obtetec.GetTaxi.data.MPointBalance;
import com.obtetec.GetTaxi.data.PayMethod;
import com.obtetec.GetTaxi.pay.PayDB;
import com.obtetec.GetTaxi.view.MtaxiButton;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;

public class CallCarActivity extends DispatchActivity {

    /**
     * These timestamps are static, so fetch throttling is shared by every instance of this
     * activity.
     */
    public static long lastTimeGetMPointBalance = 0l;
    public static MPointBalance mPointBalance = new MPointBalance();
    public static long lastTimeGetDiscountBalance = 0l;

    private View strokeSigning;
    private LinearLayout viewSigning;
    private TextView textSigning;
    private SharedPreferences businessSetting;
    private SharedPreferences bankSetting;
    private ArrayList<PaySigningBean> signingList;
    private static boolean checkedSigning = false;
    private MtaxiButton btnPayMethod;
    private View strokeCouponBalance;
    private TextView textCouponBalance;
    private boolean checkCardSoonExpired;
    private LinearLayout btnSigning;
    private TextView textSigningBalance;
    private CheckBox cbBonus;
    private boolean isPayLink;
    private TabLayout tabBusiness;
    private ArrayList<String> busyBusiness = new ArrayList<>();
    private Boolean isInhibitArea;


    private SupportMapFragment mapFragment;

    private long lastTimeGetBusyBusiness;
    private GoogleMap mapView;
    private MtaxiButton btnDriverMessage;
    private LinearLayout btnOrigin;
    private TextView textOriginAddr;
    private TextView titleSigning;

    private void init() {
        addMapFragment();
        // The fragment must be created by addMapFragment before getMapAsync is called on it.
        mapFragment.getMapAsync(onMapReadyHandler);
    }

    private void setBackup() {
        btnOrigin.setVisibility(View.VISIBLE);
        textOriginAddr.setText(dispatchInfo.getOrigin().getDisplay());
    }

    private void mapUiSettings() {

        // The Maps SDK throws a SecurityException if the my-location layer is enabled without
        // location permission.
        if (checkLocationPermission())
            //noinspection MissingPermission
            mapView.setMyLocationEnabled(true);
        else
            mapView.setMyLocationEnabled(false);

        mapView.setMaxZoomPreference(20.0F);
        mapView.setMinZoomPreference(5.0F);

        UiSettings uiSettings = mapView.getUiSettings();
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setCompassEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setMapToolbarEnabled(false);
    }


    private void addMapFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        mapFragment = SupportMapFragment.newInstance();
        // replace keeps a single map fragment in the container if init runs again.
        fragmentManager.beginTransaction().replace(R.id.map_container, mapFragment).commit();
    }

    private void setDriverMessage() {
        StringBuilder sb = new StringBuilder();
        if (dispatchInfo.getDriverText() != null && dispatchInfo.getDriverText().size() > 0) {
            sb.append(UiHelper.Map2Str(dispatchInfo.getDriverText()));
        }
        if (dispatchInfo.getExtraMessage() != null && dispatchInfo.getExtraMessage().length() > 0) {
            // Parts are joined with a full-width comma, e.g. "A" and "B" give "A，B".
            if (sb.length() > 0)
                sb.append("，");
            sb.append(dispatchInfo.getExtraMessage());
        }
        long schemeHailTime = app.getSharedPreferences("PickTeam", MODE_PRIVATE).getLong("scheme_hail_time", 0L);
        // The hail message is used only within 10 minutes (600,000 ms) of scheme_hail_time; a
        // missing pref reads as 0, so it is skipped.
        if (dispatchInfo.getExtraMessageHail() != null && dispatchInfo.getExtraMessageHail().length() > 0 &&
                System.currentTimeMillis() - schemeHailTime <= (10 * 60 * 1000)) {        // Hail time in the latest 10 minutes.
            if (sb.length() > 0)
                sb.append("，");
            sb.append(dispatchInfo.getExtraMessageHail());
        }

        if ("com.obtetec.callcar".equals(getPackageName())) {
            if (sb.length() > 0)
                sb.append("，");
            sb.append(dispatchInfo.getExtraMessageCallcar());
        }

        // With no message parts, the placeholder prompt is shown in the main style color.
        btnDriverMessage.setText(sb.length() == 0 ? getString(R.string.address_driver_message) : sb);
        btnDriverMessage.setTextColor(sb.length() == 0 ? getResources().getColor(R.color.main_style) : getResources().getColor(R.color.text_comment));
    }

    private void setBusiness() {
        ArrayList<Business> availableBusinessList = new ArrayList<>(app.getDispatchSettings().getBusiness().size());

        for (Business bs : app.getDispatchSettings().getBusiness()) {
            if(app.getLocaleStr().equals("en")){
                switch (bs.getBfleetId()) {
                    case "pack-black":
                        bs.setTitle(getString(R.string.call_car_business_limo));
                        break;
                    case "pack-fix":
                        bs.setTitle(getString(R.string.call_car_business_fix));
                        break;
                    case "pack-fix0":
                        bs.setTitle(getString(R.string.call_car_business_fix));
                        break;
                    case "pack-special":
                        bs.setTitle(getString(R.string.call_car_business_special));
                        break;
                    case "pack-taxi":
                        bs.setTitle(getString(R.string.call_car_business_taxi));
                        break;
                }
            }

            if (bs.isGps()) {
                // A GPS-restricted business is dropped only when the origin is known and lies
                // outside its range; with no dispatchInfo or origin it is kept.
                if (dispatchInfo == null || dispatchInfo.getOrigin() == null || bs.getRange().isInArea(dispatchInfo.getOrigin().getLocation()))
                    ;
                else
                    continue;
            }
            // Conditions are pruned on the copy nb; a business whose conditions are all pruned is
            // dropped at 189.
            Business nb = new Business(bs);
            ArrayList<Condition> al = nb.getCondition();
            for (Iterator<Condition> iterator = al.iterator() ; iterator.hasNext();) {
                Condition c = iterator.next();
                if (c.isGps() && dispatchInfo != null && dispatchInfo.getOrigin() != null
                        && !c.getRange().isInArea(dispatchInfo.getOrigin().getLocation())) {
                    iterator.remove();
                    continue;
                }

                // "busy" conditions show only while their flag is in busyBusiness, and "notbusy"
                // ones only while it is absent.
                if(c.getShow().equals("busy")){
                    if(!busyBusiness.contains(c.getBusyFlag())){
                        iterator.remove();
                        continue;
                    }
                }
                if(c.getShow().equals("notbusy")){
                    if(busyBusiness.contains(c.getBusyFlag())){
                        iterator.remove();
                        continue;
                    }
                }
                if(isInhibitArea )
                    if(c.isInhibitCheck()){
                        iterator.remove();
                    }
            }

            if(al.size()>0)
                availableBusinessList.add(nb);
        }

        // scheme data may restrict the list to one business and condition
        if(app.getSchemeData()!=null && (System.currentTimeMillis() - app.getSchemeData().getLong("time", 0) <= (10 * 60 * 1000))){        // Scheme time in the latest 10 minutes.
            Bundle schemeData=app.getSchemeData();
            String businessOnly=schemeData.getString("business_only","");
            String conditionOnly=schemeData.getString("condition_only","");
            boolean done=false;
            for(Business bs:availableBusinessList){
                if (businessOnly.length() > 0 && bs.getBfleetId().equals(businessOnly)) {
                    boolean conditionDone=false;
                    if (conditionOnly.length() > 0) {
                        for(Condition c: bs.getCondition()){
                            if(c.getCode().equals(conditionOnly)){
                                // Reassigning the list leaves the for-each iterating the old list;
                                // the break at 210 and then 217 ends the loop as soon as a list
                                // changes, so iteration never continues over a modified list.
                                availableBusinessList=new ArrayList<>(1);
                                Business b=Business.copyWithoutCondition(bs);
                                b.getCondition().add(c);
                                availableBusinessList.add(b);
                                conditionDone=true;
                                break;
                            }
                        }
                    }
                    // If no condition matched conditionOnly, the business stays in the list as
                    // built above.
                    done=conditionDone;
                    if(!done)                       // set for businessOnly only if conditionOnly failed
                        availableBusinessList.add(bs);
                    break;
                }
            }
        }


        // Disabled businesses are removed after the scheme restriction, so a scheme link cannot
        // bring back a disabled business.
        removeDisableBusinessList(availableBusinessList);


        // A placeholder Business keeps the list non-empty, so at least one tab exists and tab 0
        // can always be selected.
        if (availableBusinessList.size() == 0)
            availableBusinessList.add(new Business());

        dispatchInfo.setBusiness(availableBusinessList);
        // Tabs must exist before setDefaultBusiness, which selects one through getTabAt.
        setBusinessTab();
        setDefaultBusiness();
    }

    private void setDefaultBusiness() {
        String lastBusiness = businessSetting != null ? businessSetting.getString("last_business", "") : "";
        int selectedIndex = dispatchInfo.findBusinessIndex(lastBusiness);

        if (selectedIndex < 0 || selectedIndex >= dispatchInfo.getBusiness().size())
            selectedIndex = 0;

        // Scheme data takes precedence over intent extras. The "business" key is removed after it
        // is read, so it overrides last_business only once.
        Bundle schemeData = app.getSchemeData() != null ? app.getSchemeData() : getIntent().getExtras();
        if (schemeData != null) {
            String business = schemeData.getString("business");
            if (business != null) {
                int index = dispatchInfo.findBusinessIndex(business);
                schemeData.remove("business");
                if (index >= 0 && index < dispatchInfo.getBusiness().size()) {
                    selectedIndex = index;
                }
            }
        }

        // The index was range-checked above and the list is never empty, so getTabAt returns a tab
        // here.
        tabBusiness.getTabAt(selectedIndex).select();
    }

    /***
     * 取消在DispatchSettings DisableBusinessList中的業種
     * @param availableBusinessList
     */
    private void removeDisableBusinessList(ArrayList<Business> availableBusinessList) {
        if (app.getDispatchSettings().getDisableBusinessList() != null &&
                app.getDispatchSettings().getDisableBusinessList().size() > 0) {
            for (String disableBfleetId : app.getDispatchSettings().getDisableBusinessList()) {

                // The ListIterator allows businesses to be removed in place while walking the
                // list.
                ListIterator<Business> businessListIterator = availableBusinessList.listIterator();
                while (businessListIterator.hasNext()) {
                    Business business = businessListIterator.next();
                    if (business.getBfleetId().equals(disableBfleetId)) {
                        businessListIterator.remove();
                    }
                }

            }
        }
    }

    private void setBusinessTab() {
        tabBusiness.removeAllTabs();
        for (Business bs : dispatchInfo.getBusiness()) {
            // Tabs are added unselected; the selection is made afterwards by setDefaultBusiness.
            tabBusiness.addTab(tabBusiness.newTab().setText(bs.getTitle()).setTag(bs), false);
        }
    }

    /***
     * 設定支付方式
     */
    private void setPaymethod() {
        checkCardSoonExpired = false;
        PayMethod paymethod = setDefaultPayMethod();
        // In call-car-agent mode the forced cash choice is not saved. Otherwise the pay UI is
        // remembered per "bfleetId_code", e.g. "pack-taxi_01" -> 1.
        if (!(dispatchInfo.getSelectedCondition().isShowCallCarAgent() && dispatchInfo.getIsCarCallAgent().equals("1"))) {
            businessSetting.edit().putInt(String.format("%s_%s", dispatchInfo.getSelectedBusiness().getBfleetId(), dispatchInfo.getSelectedCondition().getCode()), paymethod.getPayUi()).apply();
        }

        // Every optional row is hidden and the bonus box is cleared first, so each case below only
        // turns on what it needs.
        textCouponBalance.setVisibility(View.GONE);
        strokeCouponBalance.setVisibility(View.GONE);
        viewSigning.setVisibility(View.GONE);
        strokeSigning.setVisibility(View.GONE);
        cbBonus.setVisibility(View.GONE);
        cbBonus.setChecked(false);
        switch (paymethod.getPayUi()) {
            case 0: //cash
                break;
            case 1: //creditCard
                String bfleetID = dispatchInfo.getSelectedBusiness().getBfleetId();
                String conditionCode = dispatchInfo.getSelectedCondition().getCode();
                // The card key adds the pay UI, e.g. "pack-taxi_01_1". Locale.TAIWAN fixes how %d
                // is formatted, so the key does not depend on the device locale.
                String selectedStr = businessSetting.getString(String.format(Locale.TAIWAN, "%s_%s_%d", bfleetID, conditionCode, paymethod.getPayUi()), "");
                PayDB payDB = new PayDB(this);
                payDB.open();
                // Only the remembered card within the method's credit lock is accepted; otherwise
                // any "creditcard" card is used.
                PayCardBean card = payDB.getCreditCardByIdInTypes(selectedStr, dispatchInfo.getSelectedPayMethod().getCreditLock());
                if (card == null) {
                    ArrayList<String> types = new ArrayList<String>();
                    types.add("creditcard");
                    card = UiHelper.getSelectedCreditCard(this, types);
                }

                payDB.close();
                dispatchInfo.setCreditCard(card);
                SharedPreferences thirdPaySetting = getSharedPreferences("ThirdPaySetting", MODE_PRIVATE);
                if (card != null && "ThirdPay".equals(card.getCardType())) {
                    boolean hasThirdPayConsent = thirdPaySetting.getBoolean(card.getCardNum(), false);
                    // Outside a pay link, a ThirdPay card that is disabled or has no consent
                    // stored under its card number falls back to pay method index 0 with no card.
                    if ((!isPayLink && !card.isEnabled()) || (!isPayLink && !hasThirdPayConsent)) {
                        dispatchInfo.setPayMethodIndex(0);
                        dispatchInfo.setCreditCard(null);
                        paymethod = dispatchInfo.getSelectedPayMethod();
                    } else
                        businessSetting.edit().putString(String.format(Locale.TAIWAN, "%s_%s_%d",
                                dispatchInfo.getSelectedBusiness().getBfleetId(),
                                dispatchInfo.getSelectedCondition().getCode(),
                                dispatchInfo.getSelectedPayMethod().getPayUi()), card.getId()).apply();
                }

                // The bonus box appears only for ordinary cards (not ThirdPay or ANDROIDPAY) on a
                // bonus-enabled method, and is ticked when the card's bonus is 1.
                if (dispatchInfo.getCreditCard() != null && !("ThirdPay".equals(dispatchInfo.getCreditCard().getCardType())) && !"ANDROIDPAY".equals(dispatchInfo.getCreditCard().getCardType()) && dispatchInfo.getSelectedPayMethod().isBonus()) {
                    cbBonus.setVisibility(View.VISIBLE);
                    cbBonus.setChecked(dispatchInfo.getCreditCard().getBonus() == 1);
                }
                break;
            case 4: //esigning
                setSigning();
                break;
            case 5: //mpoint
                // The MPoint balance is refetched at most every 3 minutes (180,000 ms). The static
                // timestamp starts at 0, so the first call always fetches.
                if (System.currentTimeMillis() - lastTimeGetMPointBalance > 3 * 60 * 1000)
                    getMPointBalance();
                break;
            case 7: //discountSigning
                if(dispatchInfo.getDiscountSigning()!=null){
                    setSigning();
                    // Without a stored signing, mode "5" signings are fetched; case 8 fetches mode
                    // "4". These match the modes checked in setSigning.
                    break;
                }
                viewSigning.setVisibility(View.VISIBLE);
                strokeSigning.setVisibility(View.VISIBLE);
                textSigning.setText("");
                showDiscountView();
                getSigningListV2("5");
                break;
            case 8: //reimburseSigningCar
                if(dispatchInfo.getReimburseSigning()!=null){
                    setSigning();
                    break;
                }
                getSigningListV2("4");
        }

        UiHelper.setPaymethodView(btnPayMethod, paymethod, dispatchInfo.getCreditCard(), true);
        setCoupon();

        // The busy check runs at most every 2 minutes (120,000 ms); the field starts at 0, so the
        // first call always checks.
        if (System.currentTimeMillis() - lastTimeGetBusyBusiness > 2 * 60 * 1000)
            doCheckBusy();

        if (paymethod.getPayUi() == 5) {
            strokeCouponBalance.setVisibility(View.VISIBLE);
            textCouponBalance.setVisibility(View.VISIBLE);
            textCouponBalance.setText(getString(R.string.mpoint_balance_note).replace("@balance", String.valueOf(mPointBalance.getBalance())));
        }
    }

    private PayMethod setDefaultPayMethod() {

        // In agent mode the cash method (pay UI 0) is selected; if several match, the last one
        // wins.
        if (dispatchInfo.getSelectedCondition().isShowCallCarAgent() && dispatchInfo.getIsCarCallAgent().equals("1")) {
            for (PayMethod payMethod : dispatchInfo.getSelectedCondition().getPayMethod())
                if (payMethod.getPayUi() == 0)
                    dispatchInfo.setPayMethodIndex(payMethod.getIndex());
            return new PayMethod();
        } else {
            String selectedStr;
            // isPayLink is reset on every call and is set only when the scheme carries a numeric
            // "pay".
            isPayLink = false;
            Bundle schemeData = app.getSchemeData() != null ? app.getSchemeData() : getIntent().getExtras();
            if (schemeData != null) {
                selectedStr = schemeData.getString("pay");
                String card_id = schemeData.getString("pay2");
                String card_mode = schemeData.getString("car_mode");

                if (selectedStr != null && selectedStr.matches("\\d+(?:\\.\\d+)?")) {
                    isPayLink = true;
                    if (card_id != null) {
                        // A "mobilepay" link refers to the card stored as "androidpay".
                        if ("mobilepay".equals(card_id))
                            card_id = "androidpay";
                        PayDB payDB = new PayDB(this);
                        payDB.open();
                        PayCardBean card = payDB.getCreditCardByNum(card_id);
                        payDB.close();
                        // The card id is stored under the current method's pay UI. If the card is
                        // unknown, the stored id is cleared so the fallback lookup is used.
                        if (card != null) {
                            dispatchInfo.setCreditCard(card);
                            businessSetting.edit()
                                    .putString(String.format(Locale.TAIWAN, "%s_%s_%d",
                                            dispatchInfo.getSelectedBusiness().getBfleetId(),
                                            dispatchInfo.getSelectedCondition().getCode(),
                                            dispatchInfo.getSelectedPayMethod().getPayUi()),
                                            card.getId()).apply();
                            // car_mode "only" locks the pay button to the linked card.
                            if (card_mode != null && "only".equals(card_mode)) {
                                btnPayMethod.setClickable(false);
                            }
                        } else
                            businessSetting.edit().putString(String.format(Locale.TAIWAN, "%s_%s_%d", dispatchInfo.getSelectedBusiness().getBfleetId(), dispatchInfo.getSelectedCondition().getCode(), dispatchInfo.getSelectedPayMethod().getPayUi()), "").apply();
                    }
                    return new PayMethod(Integer.valueOf(selectedStr));
                }
            }
        }

        return new PayMethod(dispatchInfo.getSelectedPayMethod());
    }

    private void removeSchemePay() {
        // Clearing "pay" and "pay2" makes the next setDefaultPayMethod fall back to the remembered
        // method.
        if (app.getSchemeData() != null) {
            if (app.getSchemeData().containsKey("pay"))
                app.getSchemeData().remove("pay");
            if (app.getSchemeData().containsKey("pay2"))
                app.getSchemeData().remove("pay2");
        }
    }

    /***
     * init signing payment view
     */
    private void setSigning() {
        titleSigning.setVisibility(View.VISIBLE);
        titleSigning.setText(R.string.slide_call_car_select_edit_signing);
        viewSigning.setVisibility(View.VISIBLE);
        strokeSigning.setVisibility(View.VISIBLE);
        textSigningBalance.setVisibility(View.GONE);
        btnSigning.setClickable(true);
        if (dispatchInfo.getSelectedPayMethod().getPayUi() == 7) {//discount
            PaySigningBean discountSigning=dispatchInfo.getDiscountSigning();
            showDiscountView();
            // Only the last three characters of the signing number are shown, e.g. "A12345" ->
            // "345".
            if (discountSigning!= null && discountSigning.getMode().equals("5") && discountSigning.getSigningNo().length()>0) {
                textSigning.setText(getString(R.string.discount_slide_bill_number).replace("@number",
                        discountSigning.getSigningNo().substring(discountSigning.getSigningNo().length() - 3)));
                if (System.currentTimeMillis() - lastTimeGetDiscountBalance > 3 * 60 * 1000)
                    getDiscountBalance();
            } else {
                textSigning.setText(getString(R.string.discount_signing_none));
            }
            if (System.currentTimeMillis() - lastTimeGetDiscountBalance > 3 * 60 * 1000)
                getDiscountBalance();
        }
        else if(dispatchInfo.getSelectedPayMethod().getPayUi() == 8){//reimburse
            PaySigningBean reimburseSigning=dispatchInfo.getReimburseSigning();
            if (reimburseSigning!= null && reimburseSigning.getMode().equals("4") &&
                    reimburseSigning.getSigningNo().length()>0) {
            	//xxxx@xxxx-尾*@*@*
            	String companyNameHint=reimburseSigning.getCompanyName();
            	// Names of 4 or more characters are cut to their first 4 inside
            	// reimburse_slide_msg; "@no" is then filled with the last 3 characters of the
            	// signing number.
            	if(companyNameHint.length()>=4){
                    companyNameHint=getString(R.string.reimburse_slide_msg).replace("@cname", companyNameHint.substring(0, 4));
                }
                companyNameHint=companyNameHint.replace("@no", reimburseSigning.getSigningNo().substring(reimburseSigning.getSigningNo().length() - 3));
                textSigning.setText(companyNameHint);
            } else {
                getPaymentRedirection();
                textSigning.setText(getString(R.string.reimburse_signing_bill_none));
                btnSigning.setClickable(true);
            }
        }
        else {
            PaySigningBean signing = dispatchInfo.getSigning();
            if (signing != null && (!signing.getMode().equals("5") || !signing.getMode().equals("4"))) {
                PpeNegoMsgBean nego = dispatchInfo.getNego();

                if (signing.isRideTime()) {
                    // Ride-time signings show the last three characters plus the negotiated
                    // "address$price", or the meter text when there is no nego.
                    textSigning.setText(String.format("部門-專案-備註-%s(%s)", signing.getSigningNo().substring(signing.getSigningNo().length() - 3), nego != null ? String.format("%s$%s", nego.getOf_addr(), nego.getPrice()) : getString(R.string.call_car_esigning_bill_text_nego_meter)));
                } else
                    textSigning.setText(String.format("部門-專案-備註-%s: %s", signing.getDepartment(), signing.getRideTimeMsg()));
            } else {
                if (signingList != null) {
                    if (signingList.size() > 0) {
                        String cid = bankSetting.getString("signing_company_id", "");
                        for (PaySigningBean bean : signingList) {
                            // A signing whose company id matches the saved one wins at once;
                            // otherwise the first eligible signing is kept.
                            if ((bean.getQuota() == null || (bean.getQuota() != null && bean.getQuota().get(-1)!=null)) && bean.isRideTime() && !bean.isReturnRiderInfo() && (!bean.getMode().equals("5") || !bean.getMode().equals("4"))) {
                                if (cid.equals(bean.getCompanyId())) {
                                    dispatchInfo.setSigning(bean);
                                    dispatchInfo.setNego(null);
                                    break;
                                } else if (dispatchInfo.getSigning() == null) {
                                    dispatchInfo.setSigning(bean);
                                    dispatchInfo.setNego(null);
                                }
                            }
                        }
                        if (dispatchInfo.getSigning() != null) {
                            // Once a signing is set, this call renders it through the branch
                            // above.
                            setSigning();
                        } else {
                            textSigning.setText(getString(R.string.slide_call_car_esigning_bill_text_default));
                            // The static flag opens the signing picker automatically at most once
                            // per process.
                            if (!checkedSigning) {
                                btnSigning.performClick();
                                checkedSigning = true;
                            }
                        }
                    } else {
                        textSigning.setText(getString(R.string.call_car_esigning_none));
                        // An empty signing list disables the signing button.
                        btnSigning.setClickable(false);
                    }
                } else {
                    textSigning.setText(getString(R.string.slide_call_car_esigning_bill_text_default));
                    // With no list loaded yet, the default text stays while the list is requested.
                    getSigningList();
                }
            }
        }
    }

}
