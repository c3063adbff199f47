/*
 * ListView adapter listing third-party payment methods, each with an icon, a title and an on/off
 * switch. The switch state is kept per payId in the "ThirdPaySetting" SharedPreferences. Turning a
 * method on calls ThirdPay.addThirdPay and turning it off calls ThirdPay.disableThirdPay. For
 * ezpay, icashpay and the id in the mpay_px_pay resource, turning off first asks for confirmation.
 * Icons are read from the app's files directory under the file name taken from the URL, and a
 * missing file starts a background DownloadPNG.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.asynctask.DownloadPNG;
import com.obtetec.gettaxi.data.ThirdPay;
import com.obtetec.util.ArrayListAdapter;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.JDialog;

import java.util.ArrayList;

public class ThirdPaySwitchAdapter extends ArrayListAdapter<ThirdPay> {
    public ThirdPaySwitchAdapter(Context context, ArrayList<ThirdPay> thirdPayList) {
        super(context, thirdPayList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewTag viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_third_pay, parent, false);
            ImageView imgThirdPay = convertView.findViewById(R.id.img_third_pay);
            TextView textThirdPay = convertView.findViewById(R.id.text_third_pay);
            Switch switchThirdPay = convertView.findViewById(R.id.switch_third_pay);
            viewHolder = new ViewTag(imgThirdPay, textThirdPay, switchThirdPay);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewTag) convertView.getTag();
        }

        final ThirdPay thirdPay = getItem(position);

        // The file name is the text after the last '/', so ".../icons/ezpay.png" gives
        // "ezpay.png". A URL with no slash is used whole, because lastIndexOf returns -1 and -1
        // plus 1 is 0.
        String fileName = thirdPay.getImgUrl().substring(thirdPay.getImgUrl().lastIndexOf('/') + 1);
        // The download is not waited for, so the decode below can find no file on the first
        // display. The icon appears on a later bind, once the file exists.
        if (!UiHelper.isFileExist(context, fileName)) {
            DownloadPNG downloadPng = new DownloadPNG((TaxiApp) context.getApplicationContext(), null);
            downloadPng.executeOnExecutor(DownloadPNG.executorService, fileName, thirdPay.getImgUrl());
        }
        // Any failure while decoding or setting the image is ignored, so the title and switch are
        // still bound.
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ALPHA_8;

            BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeFile(context.getFilesDir() + "/" + fileName, options));
            viewHolder.imgThirdPay.setImageDrawable(bitmapDrawable);
        } catch (Exception ignored) {}
        // 付款方式
        viewHolder.textThirdPay.setText(thirdPay.getTitle());
        // 開啟狀態判斷
        final SharedPreferences thirdPaySetting = context.getSharedPreferences("ThirdPaySetting", Context.MODE_PRIVATE);
        // A payId that has never been saved reads as false, so new payment methods start switched
        // off.
        boolean isOpen = thirdPaySetting.getBoolean(thirdPay.getPayId(), false);
        // The old listener is removed before setChecked, so restoring the saved state in a
        // recycled row does not run the previous item's listener or rewrite its preference.
        viewHolder.switchThirdPay.setOnCheckedChangeListener(null);
        viewHolder.switchThirdPay.setChecked(isOpen);

        viewHolder.switchThirdPay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new state is saved before any confirmation, so turning a method off is
                // stored as false at once. The dialog's cancel button writes true back.
                thirdPaySetting.edit().putBoolean(thirdPay.getPayId(), isChecked).apply();
                try {
                    // An exception from ThirdPay or from building the dialog is caught below and
                    // logged.
                    if (isChecked) {
                        // 啟動第三方支付
                        ThirdPay.addThirdPay(context, thirdPay);
                    } else {
                        // 關閉需解除綁定的支付前，先跳出確認訊息
                        if ("ezpay".equals(thirdPay.getPayId()) || "icashpay".equals(thirdPay.getPayId()) || context.getString(R.string.mpay_px_pay).equals(thirdPay.getPayId())) {
                            String message = null;
                            // The message is chosen by literal id. The PX case is reached only
                            // when the mpay_px_pay resource equals "pxpay2"; for any other value
                            // message stays null.
                            switch (thirdPay.getPayId()) {
                                case "ezpay":
                                    message = context.getString(R.string.mpay_ez_pay_binding_cancel_msg);
                                    break;
                                case "icashpay":
                                    message = context.getString(R.string.mpay_icash_pay_binding_cancel_msg);
                                    break;
                                case "pxpay2":
                                    message = context.getString(R.string.mpay_px_pay_binding_cancel_msg);
                                    break;
                            }
                            // The dialog's cancel button turns the switch back on. Because this
                            // listener is still attached, that setChecked(true) runs it again,
                            // which saves true and calls ThirdPay.addThirdPay.
                            JDialog.showDialog(context, context.getString(R.string.note), message, -1,
                                    context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            viewHolder.switchThirdPay.setChecked(true);
                                            thirdPaySetting.edit().putBoolean(thirdPay.getPayId(), true).apply();
                                            dialog.dismiss();
                                        }
                                    }, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Confirming disables the method and then removes its
                                            // stored info through removeThirdPayInfo.
                                            ThirdPay.disableThirdPay(context, thirdPay);
                                            ThirdPay.removeThirdPayInfo(context, thirdPay.getPayId());
                                            dialog.dismiss();
                                        }
                                    });
                        } else {
                            ThirdPay.disableThirdPay(context, thirdPay);
                        }
                    }
                } catch (Exception exception) {
                    // Exceptions are logged rather than rethrown. The switch stays in its new
                    // position and the preference already written is kept.
                    CrashUtil.logException(exception);
                }
            }
        });
        return convertView;
    }

    public class ViewTag {
        public ImageView imgThirdPay;
        public TextView textThirdPay;
        public Switch switchThirdPay;

        public ViewTag(ImageView imgThirdPay, TextView textThirdPay, Switch switchThirdPay) {
            this.imgThirdPay = imgThirdPay;
            this.textThirdPay = textThirdPay;
            this.switchThirdPay = switchThirdPay;
        }
    }
}
