/*
 * Screen for inviting others with a recommendation message. It shares the message through the
 * system share chooser, copies it to the clipboard, shows its link as a QR code in a bottom sheet,
 * and opens web pages for the VIP and diplomat offers. onCreate runs findView, then setListener,
 * then init, so the listeners and init can rely on the fields findView fills. init takes the
 * Recommend object from the app and starts two background tasks on the shared executor. Their
 * callbacks later reveal the diplomat entry and rewrite the completed-invite button with the
 * success count. Sharing, copying and the QR code all use the text from recommend.getBodyByAppId
 * for the app type string.
 */
package com.obtetec.gettaxi.menu;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.obtetec.gettaxi.MWebView;
import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.asynctask.GetMGMPid;
import com.obtetec.gettaxi.asynctask.GetRecomSuccessList;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.gettaxi.ws.Recommend;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.JDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 分享
 */

public class MenuShareCoupon extends ModuleActivity {

    public MtaxiButton btnBack, btnComplete,btnVip,btnCompleteInvite;

    public CoordinatorLayout coordinatorLayout;
    public NestedScrollView viewSlide;
    public BottomSheetBehavior slide;

    public TextView textQrMsg, textShareMsg, textShareExtraMsg;
    public ImageView imgBarcode;

    public ConstraintLayout viewInvite,viewQR,viewShare,viewCopy,viewMgmDiplomat;

    /**
     * Set from the app in init; every click listener and showQrSlide read it, so they assume init
     * has already run.
     */
    public Recommend recommend;

    /**
     * Cached pool shared by all instances for GetMGMPid and GetRecomSuccessList; threads are
     * created on demand and reused when idle.
     */
    private static final ExecutorService TASK_EXECUTOR = Executors.newCachedThreadPool();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_share_coupon);
        // Order matters: findView must fill the view fields before setListener and init touch
        // them.
        findView();
        setListener();
        init();
    }

    private void init() {
        recommend = app.getRecommend();

        // 是否顯示 mgm 外交官邀請有獎
        getMGMPid();

        // The outline depends only on the app type string: "173" gets the green stroke and any
        // other value gets the red one.
        btnVip.setBackground("173".equals(app.getString(R.string.appTypeNew)) ?
                getResources().getDrawable(R.drawable.background_white_stroke_green_round_corner) :
                getResources().getDrawable(R.drawable.background_white_stroke_red_round_corner));

        // 完成新乘客邀請
        btnCompleteInvite.setText(app.getString(R.string.menu_share_invite_coupon).replace("@count", String.valueOf(0)));

        // 印出成功邀請數量
        setShareCount();

        // The QR sheet starts hidden; showQrSlide expands it and btnComplete hides it again.
        slide.setState(BottomSheetBehavior.STATE_HIDDEN);

        // 168 版本不顯示 VIP 分享
        if ("168".equals(app.getString(R.string.appTypeNew))) {
            btnVip.setVisibility(View.GONE);
        }

        setMsg();
    }


    // 設定訊息標題與副標題
    public final void setMsg() {
        // The title may hold a literal backslash followed by n (two characters, not a newline),
        // which is what the check and the regex split look for. For example "Line A\nLine B" puts
        // "Line A" in the main text and "Line B" in the extra text.
        String title = app.getRecommend().getRecommTitle();

        textShareMsg.setText(title);
        if (title.contains("\\n")) {
            String text[] = title.split("\\\\n");
            // Only an exact two-part split is used; with three or more parts the whole title set
            // above stays, and the extra text keeps its layout visibility.
            if (text.length == 2) {
                String t1 = text[0];
                String t2 = text[1];
                textShareMsg.setText(t1);
                textShareExtraMsg.setText(t2);

                textShareExtraMsg.setVisibility(View.VISIBLE);
            }
        }
    }

    private void findView() {
        btnBack = findViewById(R.id.btn_back);
        btnCompleteInvite = findViewById(R.id.btn_complete_invite);
        viewMgmDiplomat = findViewById(R.id.view_mgm_diplomat);

        textQrMsg = findViewById(R.id.text_qr_msg);

        viewSlide = findViewById(R.id.slide_qr);
        // BottomSheetBehavior.from needs viewSlide to carry a bottom sheet behavior inside a
        // CoordinatorLayout; slide then drives every later show and hide.
        slide = BottomSheetBehavior.from(viewSlide);

        imgBarcode = findViewById(R.id.img_barcode);

        btnComplete = findViewById(R.id.btn_complete);

        // Its measured height sizes the QR bitmap in showQrSlide.
        coordinatorLayout = findViewById(R.id.view_container);

        btnVip = findViewById(R.id.btn_vip);

        viewInvite = findViewById(R.id.view_invite);
        viewQR = findViewById(R.id.view_qr);
        viewShare = findViewById(R.id.view_share);
        viewCopy = findViewById(R.id.view_copy);

        textShareMsg = findViewById(R.id.text_share_msg);
        textShareExtraMsg = findViewById(R.id.text_share_extra_msg);
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Opens the invite query screen with an empty bundle; request code 70 is passed, but
        // onActivityResult does nothing beyond the superclass.
        btnCompleteInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                Intent intent = new Intent(MenuShareCoupon.this, MenuInviteQry.class);
                intent.putExtras(bundle);
                startActivityForResult(intent,70);
            }
        });

        viewMgmDiplomat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://ads.adpartner.example/ads/advweb/record";

                // appendQueryParameter percent-encodes the app type and phone number before the
                // page opens in the in-app web view.
                Uri.Builder builder = Uri.parse(url).buildUpon();
                builder.appendQueryParameter("appid", app.getString(R.string.appTypeNew)); //  appid
                builder.appendQueryParameter("phone", app.getPhone()); // 手機號碼
                builder.appendQueryParameter("webid", ""); // webId

                MWebView.open(MenuShareCoupon.this, app.getString(R.string.mgm_diplomat_title), builder.toString());
            }
        });

        // 邀請新會員
        viewInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Invite and share send the same app-specific body through the chooser, with an
                // empty subject and chooser title.
                shareTo("", recommend.getBodyByAppId(app.getString(R.string.appTypeNew)), "");
            }
        });

        // QR CODE
        viewQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQrSlide();
            }
        });

        viewShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTo("", recommend.getBodyByAppId(app.getString(R.string.appTypeNew)), "");
            }
        });

        viewCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getSystemService may return null, so the clip is set only when a manager exists;
                // the confirmation dialog is shown either way.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text label", recommend.getBodyByAppId(app.getString(R.string.appTypeNew)));
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                }

                JDialog.showDialog(MenuShareCoupon.this, app.getString(R.string.menu_share_copy_num),
                        app.getString(R.string.menu_share_copy_txt), -1, app.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface paramDialogInterface,
                                                int paramInt) {
                                paramDialogInterface.dismiss();
                            }
                        }
                );
            }
        });

        btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slide.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });

        btnVip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The VIP page is chosen by app type: "173" and "123" each have their own page,
                // and any other value falls to the third.
                String url = "";

                if ("173".equals(app.getString(R.string.appTypeNew))) {
                    url = "http://www.brand-a.example/refer5/";
                } else if ("123".equals(app.getString(R.string.appTypeNew))) {
                    url = "https://www.brand-b.example/user-app/";
                } else {
                    url = "http://www.brand-c.example/refer-five/";
                }

                MWebView.open(MenuShareCoupon.this, app.getString(R.string.menu_share_vip), url);
            }
        });
    }

    /**
     * Wraps a plain-text ACTION_SEND intent in a chooser so the user picks the target app each
     * time; title becomes EXTRA_SUBJECT and article becomes EXTRA_TEXT.
     */
    private void shareTo(String title, String article, String dialogTitle) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, article);
        Intent chooser = Intent.createChooser(sharingIntent, dialogTitle);
        startActivity(chooser);
    }

    public final void setShareCount() {
        // Guests skip the request, so the button keeps the zero-count text set in init and its
        // layout visibility.
        if (app.getMemberProfile().isGuest()) {
            return;
        }

        new GetRecomSuccessList(app, new OnTaskCompleted<JSONObject>() {
            @Override
            public void onTaskCompleted(JSONObject result) {
                if (result != null) {
                    try {
                        // The count is the length of the phone array, and a missing array counts
                        // as 0; for example, three phones turn "@count" into "3".
                        JSONArray array = result.optJSONArray("phone"); // 完成邀請的
                        int count = 0;

                        if (array != null) {
                            count = array.length();
                        }

                        btnCompleteInvite.setVisibility(View.VISIBLE);

                        SpannableString text = new SpannableString(app.getString(R.string.menu_share_invite_coupon).replace("@count", String.valueOf(count)));
                        // Colors the text from index 4 to the end, using the resource color when
                        // the app type is "173" and red otherwise. Any exception in this block is
                        // logged instead of raised.
                        text.setSpan(new ForegroundColorSpan("173".equals(app.getString(R.string.appTypeNew)) ? getResources().getColor(R.color.text_btn) : Color.RED), 4, text.length(), 0);

                        btnCompleteInvite.setText(text);
                    } catch (Exception ex) {
                        CrashUtil.logException(ex);
                    }
                }
            }
        }).executeOnExecutor(TASK_EXECUTOR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 產生 QR Code
     */
    public final void showQrSlide() {
        Pattern p = Patterns.WEB_URL;
        Matcher m;

        // 簡訊內容
        String sms = recommend.getBodyByAppId(app.getString(R.string.appTypeNew));

        m = p.matcher(sms);

        // With no URL in the SMS, the bitmap and caption are left as they were, but the sheet
        // below still opens.
        if (m.find()) {
            String url = m.group();
            String message = sms.replace(url, "").replaceAll("\n", "");

            // QR Code 尺寸為容器高度的 35%
            int size = (int) (0.35 * coordinatorLayout.getHeight());
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            try {
                Bitmap bitmap = barcodeEncoder.encodeBitmap(url, BarcodeFormat.QR_CODE, size, size);
                imgBarcode.setImageBitmap(bitmap);
            } catch (Exception ex) {
                CrashUtil.logException(ex);

                // If encoding fails, the user sees an error dialog, and pressing OK closes the
                // whole screen.
                JDialog.showDialog(MenuShareCoupon.this, null,
                        app.getString(R.string.data_error), -1,
                        app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                finish();
                            }
                        }
                );
            }
            textQrMsg.setText(message);
        }

        int height = viewSlide.getHeight(); // 高度
        // The peek height equals the sheet's current height, so even the collapsed state shows the
        // whole sheet; the sheet is then expanded.
        slide.setPeekHeight(height); // 設定高度
        slide.setState(BottomSheetBehavior.STATE_EXPANDED);
    }


    /**
     * 取得是否是 mgm 外交官邀請有獎活動的 PID
     * 有參加是顯示該選項
     */
    private void getMGMPid() {
        // Runs on the shared executor. The callback closes any loading dialog and shows the
        // diplomat entry only when the result is true, never hiding it otherwise.
        new GetMGMPid(app, new OnTaskCompleted<Boolean>() {
            @Override
            public void onTaskCompleted(Boolean isAttend) {
                JDialog.cancelLoading();

                if (isAttend) {
                    viewMgmDiplomat.setVisibility(View.VISIBLE);
                }
            }
        }).executeOnExecutor(TASK_EXECUTOR);
    }
}
