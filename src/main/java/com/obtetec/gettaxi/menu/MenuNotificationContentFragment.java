/*
 * Shows one stored push notification, passed in the arguments as a serializable PushRecBean under
 * "push", with its title and message. When the notification has a page id, a button appears that
 * opens the matching screen through UiHelper. Some of those screens take values parsed from JSON
 * in the bean's para field. Opening the view also marks the notification as seen in PayDB.
 */
package com.obtetec.gettaxi.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.bean.PushRecBean;
import com.obtetec.gettaxi.pay.PayDB;
import com.obtetec.gettaxi.view.MtaxiButton;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuNotificationContentFragment extends BaseFragment {

    private PushRecBean pushRecBean;

    private MtaxiButton btnBack;
    private MtaxiButton btnPage;
    private TextView textNotificationContentTitle;
    private TextView textNotificationContentMsg;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_notification_content, container, false);
        findView(view);
        setListener();
        init();
        return view;
    }

    private void findView(View view) {
        this.btnBack = (MtaxiButton) view.findViewById(R.id.btn_back);
        this.btnPage = (MtaxiButton) view.findViewById(R.id.btn_page);
        this.textNotificationContentTitle = (TextView) view.findViewById(R.id.notification_content_title);
        this.textNotificationContentMsg = (TextView) view.findViewById(R.id.notification_content_msg);
    }

    private void setListener() {
        this.btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A null or empty page id does nothing, and an id not listed below also does nothing
        // because the switch has no default.
        this.btnPage.setOnClickListener(v -> {
               if (pushRecBean.getPageId() == null || "".equals(pushRecBean.getPageId())) {
                   return;
               }
               switch (pushRecBean.getPageId()) {
                   case "bookinggeneral":
                       UiHelper.toBooking(app, getContext(), "General");
                       break;
                   case "chkcoupon":
                       UiHelper.toMenuEnterCoupon(app, getContext(), 1, "");
                       break;
                   case "bookingairportseeoff":
                       UiHelper.toBooking(app, getContext(), "AirportSeeOff");
                       break;
                   case "bookingdelivery":
                       UiHelper.toBooking(app, getContext(), "Delivery");
                       break;
                   case "bookingtour":
                       UiHelper.toBooking(app, getContext(), "Tour");
                       break;
                   case "bookingstatelist":
                       UiHelper.toBooking(app, getContext(), "bookingstatelist");
                       break;
                   case "setemail":
                       UiHelper.toSetEmail(app, getContext());
                       break;
                   case "setcredit":
                       UiHelper.toSetCredit(app, getContext());
                       break;
                   // Prefers the "cp" key over "coupon" in the para JSON, so {"cp":"ABC"} gives
                   // "ABC". If the JSON is bad or the key is missing, the coupon screen opens with
                   // an empty code.
                   case "opencoupon":
                       String couponCode = "";
                       if (pushRecBean.getPara() != null && pushRecBean.getPara().length() > 0) {
                           try {
                               JSONObject array = new JSONObject(pushRecBean.getPara());
                               couponCode = array.getString(array.has("cp") ? "cp" : "coupon");
                           } catch (JSONException e) {
                               e.printStackTrace();
                           }
                       }
                       UiHelper.toMenuEnterCoupon(app, getContext(), 0, couponCode);
                       break;
                   case "referpage":
                       UiHelper.toMenuShareCoupon(app, getContext());
                       break;
                   // This case navigates only when para parses as JSON. It maps "sh" to "encode",
                   // "Qrid" to "qrid", and "amount" (or "amt" when "amount" is absent) to "amt".
                   // Empty values are left out, so {"amt":"150"} gives a bundle with only amt=150.
                   case "mpay":
                       JSONObject object = null;
                       if (pushRecBean.getPara() != null) {
                           try {
                               object = new JSONObject(pushRecBean.getPara());
                           } catch (JSONException e) {
                               e.printStackTrace();
                           }
                       }
                       if (object != null) {
                           Bundle bundle = new Bundle();
                           String encode = object.optString("sh", "");
                           if (encode.length() > 0) {
                               bundle.putString("encode", encode);
                           }
                           encode = object.optString("Qrid", "");
                           if (encode.length() > 0) {
                               bundle.putString("qrid", encode);
                           }
                           encode = object.optString("amount", object.optString("amt", ""));
                           if (encode.length() > 0) {
                               bundle.putString("amt", encode);
                           }
                           UiHelper.toMPay(app, getContext(), bundle);
                       }
                       break;
                   case "voucherCharge":
                       UiHelper.toPrePaySigning(app, getContext());
                       break;
                   case "mpayqr":
                       UiHelper.toMPayQR(app, getContext());
                       break;
                   case "discount_record":
                       UiHelper.toDiscountRecord(app, getContext());
                       break;
                   case "discount_add":
                       UiHelper.toDiscountAdd(app, getContext());
               }
        });
    }

    /**
     * The button is made visible here only for a non-empty page id.
     */
    private void init() {
        this.pushRecBean = (PushRecBean) getArguments().getSerializable("push");
        this.textNotificationContentTitle.setText(pushRecBean.getTitle());
        this.textNotificationContentMsg.setText(pushRecBean.getMsg());
        if (pushRecBean != null && pushRecBean.getPageId() != null && pushRecBean.getPageId().length() > 0) {
            this.btnPage.setVisibility(View.VISIBLE);
        }
        // Opens the database, marks this notification as seen by its notify id, and closes it
        // again.
        PayDB payDB = new PayDB(activity);
        payDB.open();
        payDB.setNotificationStatusSeen(this.pushRecBean.getNotifyId());
        payDB.close();
    }
}
