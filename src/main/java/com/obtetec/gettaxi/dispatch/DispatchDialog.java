/*
 * Shows a full-screen dialog, which the back key cannot close, while a ride is being dispatched,
 * filled from the given DispatchInfo (in-dispatch message, points, payment method) and an image
 * banner. onCreate looks up the views, then wires the cancel button, then fills the content, and
 * the later two steps rely on the fields set by the first. Cancelling asks for confirmation and
 * sends a cancel request for the app's focus work id. Only a successful cancel closes the dialog,
 * stops polling for that work, replaces the focus work with an empty Work and fetches the point
 * balance again, offering a top-up screen when the balance is negative. Banner items come from the
 * app's ad settings and are fetched first when that list is null.
 */
package com.obtetec.gettaxi.dispatch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.obtetec.gettaxi.CallCarActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.asynctask.GetDispatchBanner;
import com.obtetec.gettaxi.asynctask.GetMPointBalance;
import com.obtetec.gettaxi.asynctask.WorkIdCancel;
import com.obtetec.gettaxi.bean.MainPageBean;
import com.obtetec.gettaxi.data.DispatchInfo;
import com.obtetec.gettaxi.data.MPointBalance;
import com.obtetec.gettaxi.data.Work;
import com.obtetec.gettaxi.mPoint.ActivityPointAdd;
import com.obtetec.gettaxi.view.MtaxiActivity;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;


public class DispatchDialog extends Dialog {

    /**
     * Should be an Activity: the banner image loader casts it to Activity without checking, and
     * the top-up screen is only started when it is one.
     */
    private Context context;
    private Banner banner;
    private BottomSheetBehavior viewSlideMenu;
    private TextView textInDispatch, textPayMethod;
    private MtaxiButton btnCancel;
    private TaxiApp app;
    private DispatchInfo dispatchInfo;
    private LinearLayout layoutPoint;

    public DispatchDialog(Context context, TaxiApp app, DispatchInfo dispatchInfo) {
        // Translucent full-screen theme with no title bar, so the dialog lays its own layout over
        // the whole screen.
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.app = app;
        this.dispatchInfo = dispatchInfo;
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dispatch_dialog);
        // The back key and outside taps do not close the dialog; in this class only a successful
        // cancel request dismisses it.
        setCancelable(false);
        findView();
        setListener();
        init();
    }

    private void findView() {
        textInDispatch = (TextView) findViewById(R.id.text_in_dispatch);
        textPayMethod = (TextView) findViewById(R.id.text_pay_method);
        btnCancel = (MtaxiButton) findViewById(R.id.btn_cancel);
        banner = (Banner) findViewById(R.id.banner);
        viewSlideMenu = BottomSheetBehavior.from(findViewById(R.id.view_slide_menu));
        layoutPoint = (LinearLayout) findViewById(R.id.layout_point);
    }

    private void setListener() {
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                        // Without a focus work that has a dispatch state, tapping does nothing,
                        // and any exception while building the confirmation is swallowed, so no
                        // prompt appears.
                        if (app.getFocusWork() != null &&
                                app.getFocusWork().getDispatchState() != null) {
                            try {
                                // Agent-dispatched work gets the agent cancel text; other work
                                // gets the abort message from the dispatch settings.
                                JDialog.showDialog(getContext(), null, app.getFocusWork().getDispatchState().isAgent() ?
                                                app.getString(R.string.call_car_agent_cancel_car) : //客服取消訊息
                                                app.getDispatchSettings().getAbortMsg(), -1,
                                        app.getString(R.string.call_car_call_taxi_cancel), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The work id is read when the user confirms, not
                                                // when the prompt opened, so it follows whatever the
                                                // focus work is at that moment.
                                                new WorkIdCancel(app, cancelWorkIdHandler)
                                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                                app.getFocusWork().getWorkId());
                                            }
                                        },
                                        app.getString(R.string.call_car_call_taxi_no_cancel), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });

                            } catch (Exception e) {
                            }
                        }
                    }
            });
    }

    /**
     * Runs after the cancel request finishes. Only a successful cancel closes the dialog and stops
     * polling, then the user's point balance is fetched again.
     */
    private OnTaskCompleted<Boolean> cancelWorkIdHandler = new OnTaskCompleted<Boolean>() {
        @Override
        public void onTaskCompleted(Boolean b) {
            // A null or false result leaves the dialog open and polling running, so the user can
            // try to cancel again.
            if (b == null || !b.booleanValue())
                return;
            dismiss();
            // Polling must stop before the focus work is replaced, because the id is read from the
            // current focus work and would belong to the empty Work afterwards.
            MtaxiActivity.stopPollingWorkState(app.getFocusWork().getWorkId());
            app.setFocusWork(new Work());

            // This loading indicator is closed first thing in getMPointBalanceHandler, whatever
            // the result.
            JDialog.showLoading(context);
            GetMPointBalance getMPointBalance = new GetMPointBalance(app, getMPointBalanceHandler);
            // The balance request is built from the phone number, the platform string "android",
            // the app type resource and the version name.
            getMPointBalance.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    getMPointBalance.new Request(app.getPhone(),
                            "android",
                            context.getString(R.string.appTypeNew),
                            app.getVersionName()));
        }
    };

    private final OnTaskCompleted<MPointBalance> getMPointBalanceHandler = new OnTaskCompleted<MPointBalance>() {
        @Override
        public void onTaskCompleted(MPointBalance mPointBalance) {
            // Loading is closed even on a null result; a null result keeps the previous shared
            // balance and shows nothing.
            JDialog.cancelLoading();
            if (mPointBalance != null) {
                // Stored in a static field of CallCarActivity, so other screens see the refreshed
                // balance.
                CallCarActivity.mPointBalance = mPointBalance;
                // Only a balance below zero prompts the user; zero or more shows nothing.
                if (CallCarActivity.mPointBalance.getBalance() < 0) {
                    JDialog.showDialog(context,
                            context.getString(R.string.note),
                            app.getDispatchSettings().getPurseMinusMsg(),
                            -1,
                            context.getString(R.string.skip), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            },
                            context.getString(R.string.call_car_purse_check_add_value), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The top-up screen opens in mode "0" with request code 9, so
                                    // the hosting activity's onActivityResult receives its result.
                                    if (context instanceof Activity) {
                                        Intent intent = new Intent(context, ActivityPointAdd.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("mode", "0");
                                        intent.putExtras(bundle);
                                        ((Activity) context).startActivityForResult(intent, 9);
                                    }
                                }
                            });
                }
            }
        }
    };

    private void init() {
        textInDispatch.setText(dispatchInfo.getSelectedCondition().getInDispatchMsg());
        UiHelper.setLayoutPoint(layoutPoint, dispatchInfo.getPoint(), false, null);
        UiHelper.setPaymethodView(textPayMethod, dispatchInfo.getSelectedPayMethod(),
                dispatchInfo.getCreditCard(), false);
        // The sheet's peek height and banner height need measured sizes, so they are set after the
        // first layout, and the listener removes itself so it runs only once.
        final NestedScrollView slideLayout = findViewById(R.id.view_slide_menu);
        if (slideLayout != null) {
            slideLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            setSlideMenuHeight();
                            slideLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
        }

        // When the banner list has not been loaded yet, it is fetched and setBanner runs whatever
        // the fetch returned; setBanner copes with a list that is still null.
        if (app.getAdSettings().getDispatchBannerList() == null) {
            GetDispatchBanner getDispatchBanner = new GetDispatchBanner(app, new OnTaskCompleted<Boolean>() {
                @Override
                public void onTaskCompleted(Boolean aBoolean) {
                    setBanner();
                }
            });
            getDispatchBanner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else
            setBanner();

        btnCancel.requestFocus(); //為了焦點在按鈕上面
    }

    private void setBanner() {
        banner.setImageLoader(new ImageLoader() {
            @Override
            public void displayImage(Context context, Object path, ImageView imageView) {
                // Images load only while the host activity is neither finishing nor destroyed,
                // since Glide refuses to start a load for a destroyed activity; each item is
                // expected to be a MainPageBean.
                if (!((Activity) DispatchDialog.this.context).isFinishing() &&
                        !((Activity) DispatchDialog.this.context).isDestroyed())
                    Glide.with(DispatchDialog.this.context).load(((MainPageBean) path).getImg()).into(imageView);
            }
        });

        // A null list gives an empty image list, no click listener and no call to start(), so the
        // banner stays idle.
        if (app.getAdSettings().getDispatchBannerList() == null)
            banner.setImages(new ArrayList<MainPageBean>());
        else
            banner.setImages(app.getAdSettings().getDispatchBannerList())
                    .setOnBannerListener(new OnBannerListener() {
                        @Override
                        public void OnBannerClick(int i) {
                            // The list is read again at click time by position; an item whose link
                            // is an empty string opens nothing.
                            MainPageBean item = (MainPageBean) app.getAdSettings().getDispatchBannerList().get(i);
                            if (!"".equals(item.getLink()))
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink())));
                        }
                    }).start();
    }

    private void setSlideMenuHeight() {
        // The collapsed sheet shows everything down to the bottom of the payment method text,
        // measured from the top of its parent.
        viewSlideMenu.setPeekHeight(textPayMethod.getBottom());

        //调整Banner高度
        if (banner != null) {
            ViewGroup.LayoutParams layoutParams = banner.getLayoutParams();
            // Height is three quarters of the measured width with integer division, e.g. a 1080 px
            // wide banner becomes 810 px tall.
            layoutParams.height = banner.getMeasuredWidth() * 3 / 4;
            banner.setLayoutParams(layoutParams);
        }
    }

}
