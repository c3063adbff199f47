package com.obtetec.GetTaxi;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obtetec.GetTaxi.Menu.MenuMember;
import com.obtetec.GetTaxi.Menu.MenuShareCoupon;
import com.obtetec.GetTaxi.Signing.EditSigning;
import com.obtetec.GetTaxi.asynctask.BonusValidate;
import com.obtetec.GetTaxi.asynctask.EZPayGetBindingInfo;
import com.obtetec.GetTaxi.asynctask.GetEmail;
import com.obtetec.GetTaxi.asynctask.GetPreFare;
import com.obtetec.GetTaxi.asynctask.StopMissionGet;
import com.obtetec.GetTaxi.data.ActivityInfo;
import com.obtetec.GetTaxi.data.Business;
import com.obtetec.GetTaxi.data.MPointBalance;
import com.obtetec.GetTaxi.data.Page;
import com.obtetec.GetTaxi.data.PrePayBalance;
import com.obtetec.GetTaxi.data.ThirdPay;
import com.obtetec.GetTaxi.discount.ActivityDiscountMain;
import com.obtetec.GetTaxi.dispatch.ActivityCallCarAgent;
import com.obtetec.GetTaxi.dispatch.CarKindActivity;
import com.obtetec.GetTaxi.dispatch.MsgsActivity;
import com.obtetec.GetTaxi.dispatch.PlaceActivity;
import com.obtetec.GetTaxi.pay.PayDB;
import com.obtetec.GetTaxi.pay.PayNewCreditCard;
import com.obtetec.GetTaxi.pay.PaySelectCoupon;
import com.obtetec.GetTaxi.pay.PaySelectPaymethod;
import com.obtetec.GetTaxi.view.MtaxiButton;
import com.obtetec.GetTaxi.ws.StopMission;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.FixViewPager;
import com.obtetec.util.JDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Executors;

public class CallCarActivity extends DispatchActivity {
	private CameraUpdate cameraUpdate;
	/**
	 * These balances are static, so every instance of this activity reads the same values in the
	 * call checks.
	 */
	public static MPointBalance mPointBalance = new MPointBalance();
	public static PrePayBalance discountBalance = new PrePayBalance(); //預付款 折扣

	private SharedPreferences  businessSetting, pickTeamSetting;
	private GetPreFare getPreFare;
	private StopMissionGet getStopMission;
	private long lastTimeShowEditDestAlert;

	// Views
	private GoogleMap mapView;
	private Marker markerOrigin;

	private LinearLayout btnDest, btnOrigin;
	private LinearLayout btnSigning, btnDestHint;
	private CheckBox cbBonus;
	private MtaxiButton btnBack, btnRetarget;
	private MtaxiButton btnTip, btnCoupon, btnMoreBusiness, btnDriverMessage,btnCallCarAgent;
	private MtaxiButton btnCallTaxi, btnOpenCoupon;
	private MtaxiButton btnPersonal, btnPay, btnOther;
	private MtaxiButton btnPayMethod;
	private TabLayout tabBusiness;
	private FixViewPager viewPager;


	private ActivityInfo activityInfo;
	/**
	 * The chained assignment also sets isInhibitArea to false when the instance is created.
	 */
	private Boolean isShowStopMissionAlert = isInhibitArea = false;
	private boolean checkCardSoonExpired;
	private ArrayList<String> busyBusiness = new ArrayList<>();
	boolean isMemoryCondition = true;

	/**
	 * Wires every button, tab and checkbox. It needs the views and dispatchInfo to be set before
	 * it is called.
	 */
	private void setListener() {
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("dispatchInfo", dispatchInfo);
				bundle.putString("ps", dispatchInfo.getExtraMessage());
				bundle.putSerializable("driverCannedMessage", dispatchInfo.getDriverText());
				intent.putExtras(bundle);
				finish();
			}
		});

		btnMoreBusiness.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CallCarActivity.this, CarKindActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("business", dispatchInfo.getBusiness());
				bundle.putString("selectedBusiness", dispatchInfo.getSelectedBusiness().getBfleetId());
				intent.putExtras(bundle);
				// Request code 1 identifies the car-kind result in onActivityResult. Codes 2, 3,
				// 5, 6, 7, 12, 13 and 14 below play the same role for their own pages.
				startActivityForResult(intent, 1);
			}
		});

		btnRetarget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// There is nothing to move until the map has been assigned.
				if(mapView == null) {
					return;
				}

				if (cameraUpdate != null) {
					mapView.moveCamera(cameraUpdate);
				} else {
					// With no saved camera update, the view centers on the origin at zoom 14.
					mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(dispatchInfo.getOrigin().getLocation(), 14));
				}

				if (markerOrigin != null) {
					markerOrigin.showInfoWindow();
				}
			}
		});

		btnDriverMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CallCarActivity.this, MsgsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("ps", dispatchInfo.getExtraMessage());
				bundle.putSerializable("driverCannedMessage", dispatchInfo.getDriverText());
				intent.putExtras(bundle);
				startActivityForResult(intent, 6);
			}
		});

		tabBusiness.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				Business businessTemp = (Business)tab.getTag();
				// The business index is stored before setCondition() runs, so that call works with
				// the tab just chosen.
				dispatchInfo.setBusinessIndex(tab.getPosition());
				setCondition();

				// 上次點選的叫車條件 從memory or local
				String lastCondition = businessSetting.getString(businessTemp.getBfleetId(), "");
				int conditionIndex = 0;
				if(isMemoryCondition){
					conditionIndex = dispatchInfo.findConditionIndex(businessTemp, lastCondition);
				}
				// A not-found index (negative) or one past the list falls back to 0. Example: with
				// 3 conditions, an index of 5 becomes 0.
				if (conditionIndex < 0 || conditionIndex > businessTemp.getCondition().size() - 1) {
					conditionIndex = 0;
				}

				// 如果從外部 scheme intent, 而且有condition參數值
				Bundle data  = app.getSchemeData();
				if(data == null){
					data = getIntent().getExtras();
				}
				if (data != null) {
					lastCondition = data.getString("condition");
					if (lastCondition != null) {
						data.remove("condition");
						int schemeIndex = dispatchInfo.findConditionIndex(businessTemp, lastCondition);
						// only a condition found in this business replaces the index chosen above
						if (schemeIndex >= 0 && schemeIndex < businessTemp.getCondition().size()) {
							conditionIndex = schemeIndex;
						}
					}
				}
				// Pager pages are offset by one from condition indexes. Condition 0 is page 1.
				viewPager.setCurrentItem(conditionIndex + 1);

				// apply() writes the preference asynchronously, so the value may not be on disk
				// yet when this returns.
				businessSetting.edit().putString("last_business",businessTemp.getBfleetId()).apply();
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				// Reselecting a tab reruns the full selection, including reapplying the remembered
				// condition.
				onTabSelected(tab);
			}
		});




		btnPayMethod.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(dispatchInfo.getBusiness() == null){
					return;
				}

				Intent intent = new Intent(CallCarActivity.this, PaySelectPaymethod.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("paymethod", dispatchInfo.getSelectedCondition().getPayMethod());
				bundle.putInt("selected_paymethod", dispatchInfo.getPayMethodIndex());
				// payUi 1 is the credit-card method. An empty id is passed when no card is
				// selected.
				if(dispatchInfo.getSelectedPayMethod().getPayUi() == 1){
					bundle.putString("selected_card_id", dispatchInfo.getCreditCard() == null ? "" : dispatchInfo.getCreditCard().getId());
				}
				bundle.putSerializable("originAddr", dispatchInfo.getOrigin());
				intent.putExtras(bundle);
				startActivityForResult(intent, 2);
			}
		});
		cbBonus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Validation runs only when the box is checked with a card selected. Any other
				// state clears the bonus flag.
				if(isChecked && dispatchInfo.getCreditCard() != null) {
					BonusValidate bonusValidate = new BonusValidate(app, new OnTaskCompleted<BonusValidate.Response>() {
						@Override
						public void onTaskCompleted(BonusValidate.Response res) {
							// A null response is treated as invalid. The box is unchecked and the
							// bonus flag cleared.
							if (res != null && res.isValid()) {
								dispatchInfo.setCreditCardBonus(true);
							} else {
								dispatchInfo.setCreditCardBonus(false);
								cbBonus.setChecked(false);
								JDialog.showMessage(CallCarActivity.this,
										getString(R.string.note),
										getString(R.string.call_car_no_bonus));
							}
							JDialog.cancelLoading();
						}
					});
					// Only the first six digits of the card number are sent. substring(0, 6)
					// throws if the number has fewer than six characters. Each check gets its own
					// new single-thread executor.
					bonusValidate.executeOnExecutor(Executors.newSingleThreadExecutor(), dispatchInfo.getCreditCard().getCardNum().substring(0,6));
					JDialog.showLoading(CallCarActivity.this);
				} else {
					dispatchInfo.setCreditCardBonus(false);
				}
			}
		});
		btnSigning.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(dispatchInfo.getBusiness() == null){
					return;
				}

				// payUi 7 opens the discount prepay page and payUi 8 handles reimburse signing.
				// Every other pay method edits the normal signing.
				if(dispatchInfo.getSelectedPayMethod().getPayUi() == 7){ //優惠預付款
					Intent intent = new Intent(CallCarActivity.this, ActivityDiscountMain.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("signing", dispatchInfo.getDiscountSigning());
					intent.putExtras(bundle);
					startActivityForResult(intent, 12);
				}
				else if(dispatchInfo.getSelectedPayMethod().getPayUi() == 8){ //報帳簽單
					// 有報帳簽單、mode 為 4 且有簽單號碼，跳簽單選填頁
					if(dispatchInfo.getReimburseSigning()!=null
							&& dispatchInfo.getReimburseSigning().getMode().equals("4")
							&& dispatchInfo.getReimburseSigning().getSigningNo().length() > 0 ){

						Intent intent = new Intent(CallCarActivity.this, EditSigning.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("signing", dispatchInfo.getReimburseSigning());
						intent.putExtras(bundle);
						startActivityForResult(intent, 14);

					}
					else  if(app.getMemberProfile().getReimburseUrl()!= null &&
							app.getMemberProfile().getReimburseUrl().length() > 0 ){
						//打開報帳網頁
						MWebView.open(CallCarActivity.this,"", app.getMemberProfile().getReimburseUrl());
					}
				}else{
					Intent intent = new Intent(CallCarActivity.this, EditSigning.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("signing", dispatchInfo.getSigning());
					bundle.putSerializable("nego", dispatchInfo.getNego());
					bundle.putInt("carpool_mode", 0);

					intent.putExtras(bundle);
					startActivityForResult(intent, 3);
				}

			}
		});
		btnDestHint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the scheme data fixes both origin and destination, the destination hint
				// does nothing.
				if(app.getSchemeData() != null &&
						app.getSchemeData().getSerializable("origin_address_only") != null &&
						app.getSchemeData().getSerializable("destination_address_only") != null) {
					return;
				}

				Intent intent = new Intent(CallCarActivity.this, PlaceActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("point", dispatchInfo.getPoint());
				// The callcar package, or a list of one point or none, edits index 1. Otherwise
				// the last point is edited. Example: 3 points gives target 2.
				bundle.putInt("target", getPackageName().equals("com.obtetec.callcar") || dispatchInfo.getPoint().size() <=1 ? 1 : dispatchInfo.getPoint().size() - 1);
				bundle.putSerializable("disp_msg", dispatchInfo.getDriverText());
				bundle.putString("addr_desc", dispatchInfo.getExtraMessage());
				intent.putExtras(bundle);
				startActivityForResult(intent, 7);
			}
		});

		btnTip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTipChooser();
			}
		});

		btnCoupon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CallCarActivity.this, PaySelectCoupon.class);
				Bundle bundle = new Bundle();
				// A failure while reading the coupon data is recorded and the coupon page still
				// opens with whatever the bundle holds.
				try {
					if(dispatchInfo.getCoupon() != null) {
						bundle.putString("used_coupon", dispatchInfo.getCoupon().getCoupon());
					}
					bundle.putString("coupon_type", dispatchInfo.getSelectedCondition().getStringufyCouponType());
				} catch (Exception e) {
					FirebaseCrashlytics.getInstance().recordException(e);
				}
				intent.putExtras(bundle);
				startActivityForResult(intent, 5);
			}
		});

		// Checks run top to bottom and the first matching branch wins, so reordering them changes
		// which message the user sees. Each branch cancels the loading shown here before opening
		// its own dialog or handing off to a task.
		btnCallTaxi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isDestroy() && !isFinishing()) {
					JDialog.showLoading(CallCarActivity.this);
				}
				sendInviteData();

				if(dispatchInfo.getBusiness() == null){
					return;
				}


				// A "noRegister" condition or a guest member is sent to login first.
				if ("noRegister".equals(dispatchInfo.getSelectedCondition().getCallCarButton()) || app.getMemberProfile().isGuest()) {
					JDialog.cancelLoading();
					UiHelper.loginLaterAct(CallCarActivity.this, false);
				}
				else if ("noShow".equals(dispatchInfo.getSelectedCondition().getCallCarButton())) {
					JDialog.cancelLoading();
					JDialog.showDialog(
							CallCarActivity.this, null, dispatchInfo.getSelectedCondition().getNoCarMsg(),
							DialogInterface.BUTTON_POSITIVE,
							getString(R.string.iknow), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}
					);
				}
				else if (app.getMemberProfile().isGuest()) {
					JDialog.cancelLoading();
					UiHelper.loginLaterAct(CallCarActivity.this, false);
				}
				else if (activityInfo != null) {
					JDialog.cancelLoading();
					showActivityAlert();
				}
				else if (dispatchInfo.getSelectedCondition().isMailCheck() && app.getMemberProfile().isMailConfirm() == false) {
					JDialog.cancelLoading();
					JDialog.showLoading(CallCarActivity.this);
					GetEmail asyncTask = new GetEmail(app, new OnTaskCompleted<Boolean>() {
						@Override
						public void onTaskCompleted(Boolean confirmed) {
							if (confirmed != null && confirmed) {
								// Once the mail is confirmed, the whole button chain runs again
								// from the top, so every later check still applies.
								btnCallTaxi.performClick();
							}
							else {
								JDialog.showDialog(
										CallCarActivity.this, null, getString(R.string.call_car_email_check_msg),
										DialogInterface.BUTTON_POSITIVE,
										getString(R.string.ok), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												Intent intent = new Intent(CallCarActivity.this, MenuMember.class);
												startActivity(intent);
											}
										}
								);
							}
							JDialog.cancelLoading();
						}
					});
					asyncTask.executeOnExecutor(Executors.newSingleThreadExecutor());
				}
				else if (dispatchInfo.getSelectedCondition().isPreFare() && dispatchInfo.getPoint().size() < 2) {
					//預估費用 起訖點沒有值
					JDialog.cancelLoading();
					JDialog.showDialog(
							CallCarActivity.this, null, getString(R.string.call_car_no_destination),
							DialogInterface.BUTTON_POSITIVE,
							getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}
					);
				}
				else if (dispatchInfo.getSelectedCondition().isPreFare() && (dispatchInfo.getPreFare() != null) &&
						(dispatchInfo.getPreFare().getErrorMsg() != null && dispatchInfo.getPreFare().getErrorMsg().length() > 0)) {
					//cancel loading
					JDialog.cancelLoading();
					dispatchInfo.setPreFare(null);
					getPreFare();
				}
				else if (dispatchInfo.getSelectedCondition().isPreFare() && dispatchInfo.getPreFare() == null) {
					//cancel loading
					JDialog.cancelLoading();
					JDialog.showDialog(
							CallCarActivity.this, null, getString(R.string.call_car_no_destination),
							DialogInterface.BUTTON_POSITIVE,
							getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}
					);
				}
				else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 5 && mPointBalance.getBalance() == 0) {
					JDialog.cancelLoading();
					showMPonitNullBalanceDialog(
							getString(R.string.mpoint_call_car_no_balance).replace("@balance", String.valueOf(mPointBalance.getBalance()))
					);
				}
				else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 5 && mPointBalance.getBalance() < 0) {
					JDialog.cancelLoading();
					showMPonitNullBalanceDialog(
							getString(R.string.mpoint_call_car_purse_balance).replace("@balance", String.valueOf(mPointBalance.getBalance()))
					);
				}
				else if ((dispatchInfo.getSelectedPayMethod().getPayUi() == 7 && dispatchInfo.getDiscountSigning()==null) //7：優惠預付款
						||(dispatchInfo.getDiscountSigning() != null &&  !dispatchInfo.getDiscountSigning().getMode().equals("5")) ) { //必須是預付款簽單才能
					JDialog.cancelLoading();
					showMPonitNullBalanceDialog(
							getString(R.string.discount_call_car_no_balance)
					);
				}
				else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 7 && discountBalance != null && discountBalance.getBalance().intValue() == 0) { //7：優惠預付款
					JDialog.cancelLoading();
					showMPonitNullBalanceDialog(
							getString(R.string.mpoint_call_car_no_balance).replace("@balance", String.valueOf(discountBalance.getBalance()))
					);
				}
				else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 7 && discountBalance != null && discountBalance.getBalance().intValue() < 0) { //7：優惠預付款
					JDialog.cancelLoading();
					showMPonitNullBalanceDialog(
							getString(R.string.mpoint_call_car_purse_balance).replace("@balance", String.valueOf(discountBalance.getBalance()))
					);
				}
				else if (dispatchInfo.getSelectedCondition().isPreFare() && dispatchInfo.getPreFare() != null &&  //且有預估費用
						dispatchInfo.getSelectedPayMethod().getPayUi() == 5 && mPointBalance.getBalance() < dispatchInfo.getPreFare().getFare()) {
					JDialog.cancelLoading();
					showBalanceNotEnoughDialog(
							getString(R.string.mpoint_call_car_not_enough)
									.replace("@balance", String.valueOf(mPointBalance.getBalance()))
									.replace("@fare", String.valueOf(dispatchInfo.getPreFare().getFare()))
					);
				}
				else if (dispatchInfo.getSelectedCondition().isPreFare() && dispatchInfo.getPreFare() != null &&  //且有預估費用
						dispatchInfo.getSelectedPayMethod().getPayUi() == 7  && discountBalance.getBalance().intValue()<dispatchInfo.getPreFare().getFare()) { //7：優惠預付款
					JDialog.cancelLoading();
					showBalanceNotEnoughDialog(
							getString(R.string.mpoint_call_car_not_enough)
									.replace("@balance", String.valueOf(discountBalance.getBalance()))
									.replace("@fare", String.valueOf(dispatchInfo.getPreFare().getFare()))
					);
				}
				else if (dispatchInfo.getSelectedCondition().isPreFare() && dispatchInfo.getPreFare() != null &&  //且有預估費用
						dispatchInfo.getSelectedPayMethod().getPayUi() == 4 &&  //是簽單
						dispatchInfo.getSigning().getMode().equals("1") && dispatchInfo.getSigning().getSigningTask()!=null &&
						dispatchInfo.getSigning().getSigningTask().getQuota()<dispatchInfo.getPreFare().getFare() )
				{
					JDialog.cancelLoading();
					showErrorDialog(getString(R.string.mpoint_call_car_not_enough)
							.replace("@balance", String.valueOf(dispatchInfo.getSigning().getSigningTask().getQuota()))
							.replace("@fare", String.valueOf(dispatchInfo.getPreFare().getFare())));
				}
				else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 1 && dispatchInfo.getCreditCard() == null) {
					JDialog.cancelLoading();
					JDialog.showMessage(
							CallCarActivity.this,
							getString(R.string.note),
							getString(R.string.call_car_credit_card_not_selected)
					);
				}
				else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 1 && dispatchInfo.getCreditCard() != null && dispatchInfo.getCreditCard().isExpired() > 0) {
					JDialog.cancelLoading();
					JDialog.showDialog(
							CallCarActivity.this,
							getString(R.string.note),
							getString(R.string.call_car_card_expired),
							DialogInterface.BUTTON_POSITIVE,
							getString(R.string.call_car_card_date_change),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The expired card is removed from the local PayDB and cleared
									// from dispatchInfo. Then setPaymethod() refreshes the choice
									// before the new-card page opens.
									PayDB payDB = new PayDB(CallCarActivity.this);
									payDB.open();
									payDB.deleteCreditCardWhere(dispatchInfo.getCreditCard().getId());
									payDB.close();
									dispatchInfo.setCreditCard(null);
									setPaymethod();

									Intent intent = new Intent(CallCarActivity.this, PayNewCreditCard.class);
									startActivity(intent);
								}
							}
					);
				}
				else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 1 && dispatchInfo.getCreditCard() != null &&
						dispatchInfo.getCreditCard().isExpired() == 0 && checkCardSoonExpired == false)
				{
					JDialog.cancelLoading();
					JDialog.showDialog(
							CallCarActivity.this,
							getString(R.string.note),
							getString(R.string.call_car_card_will_expired),
							DialogInterface.BUTTON_POSITIVE,
							getString(R.string.later), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The flag is set before re-clicking, so the rerun skips this
									// soon-expired branch instead of showing the same dialog
									// again.
									checkCardSoonExpired = true;
									btnCallTaxi.performClick();
								}
							},
							getString(R.string.call_car_card_date_change),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									PayDB payDB = new PayDB(CallCarActivity.this);
									payDB.open();
									payDB.deleteCreditCardWhere(dispatchInfo.getCreditCard().getId());
									payDB.close();
									dispatchInfo.setCreditCard(null);
									setPaymethod();

									Intent intent = new Intent(CallCarActivity.this, PayNewCreditCard.class);
									startActivity(intent);
								}
							}
					);
				}
				else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 4 && dispatchInfo.getSigning() == null) {
					JDialog.cancelLoading();
					JDialog.showMessage(
							CallCarActivity.this,
							getString(R.string.note),
							getString(R.string.esigning_not_selected)
					);
				}
				else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 4 && !dispatchInfo.getSigning().isRideTime()) {
					JDialog.cancelLoading();
					JDialog.showDialog(
							CallCarActivity.this,
							getString(R.string.note),
							dispatchInfo.getSigning().getRideTimeMsg(),
							DialogInterface.BUTTON_POSITIVE,
							getString(R.string.ok)
					);
				}
				else if (dispatchInfo.getSelectedCondition().isPurseCheck() && (mPointBalance.getBalance() < 0)) {
					JDialog.cancelLoading();
					showPurseCheckDialog();
				}
				else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 8 && dispatchInfo.getReimburseSigning() == null) {
					JDialog.cancelLoading();
					showErrorDialog(getString(R.string.reimburse_signing_bill_none));

				}
				else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 8 && dispatchInfo.getReimburseSigning() != null &&
						( dispatchInfo.getCreditCard() == null || (dispatchInfo.getCreditCard()!=null && dispatchInfo.getCreditCard().getCardType().equals("ThirdPay") )) ) //不能是第三方支付
				{
					JDialog.cancelLoading();
					showErrorDialog(getString(R.string.reimburse_call_car_credit_card_not_selected_msg));
				}
				else if ( (dispatchInfo.getSelectedPayMethod().getPayUi() == 4 &&
							dispatchInfo.getSigning().getMode().equals("3") && dispatchInfo.getCreditCard() == null ) ||
						 (dispatchInfo.getSelectedPayMethod().getPayUi() == 4 &&
								 dispatchInfo.getSigning().getMode().equals("3") && dispatchInfo.getCreditCard()!= null && dispatchInfo.getCreditCard().getCardType().equals("ThirdPay") ) //不能是第三方支付
						) {
					JDialog.cancelLoading();
					showCreditSigningNoCreditCardDialog();
				}
				else if ((dispatchInfo.getPoint().size() < 2 && dispatchInfo.getSelectedCondition().isButtonStopNoOffAddr()) ||
						(dispatchInfo.getPoint().size() > 1 && dispatchInfo.getPoint().get(dispatchInfo.getPoint().size() - 1) == null)) {
					JDialog.cancelLoading();
					showStopNoOffAddrDialog();
				}
				// 3分鐘內發生過無車
				else if ((dispatchInfo.getPoint().size() < 2) && (System.currentTimeMillis() - 3 * 60 * 1000 < pickTeamSetting.getLong("last_no_car", 0)) &&
						(lastTimeShowEditDestAlert < pickTeamSetting.getLong("last_no_car", 0))) {
					JDialog.cancelLoading();
					showEditDestDialog();
				}

				else if (busyBusiness.contains(dispatchInfo.getSelectedCondition().getBusyFlag())
						&& dispatchInfo.getSelectedCondition().getStopCallCar() == 1
						&& app.getDispatchSettings().getBusySwitch().get(dispatchInfo.getSelectedCondition().getBusyJump()) != null) {
					JDialog.cancelLoading();
					showBusySwitchDialog();
				}
				else if (dispatchInfo.getNoshowStopTime() > System.currentTimeMillis()) { //停止時間未到 不能叫車
					JDialog.cancelLoading();
					JDialog.showDialog(
							CallCarActivity.this, null,
							String.format("%s %s",app.getDispatchSettings().getNoshowStopMsg(),
									new SimpleDateFormat("yyyy年M月d日hh時mm分",Locale.TAIWAN).format(new Date(dispatchInfo.getNoshowStopTime()))),
							DialogInterface.BUTTON_POSITIVE,
							getString(R.string.iknow)
					);
				}
				else if(dispatchInfo.getCancelStopTime() > System.currentTimeMillis()){
					JDialog.cancelLoading();
					JDialog.showDialog(
							CallCarActivity.this, null,
							String.format("%s %s",app.getDispatchSettings().getCancelStopMsg(),
									new SimpleDateFormat("yyyy年M月d日hh時mm分",Locale.TAIWAN).format(new Date(dispatchInfo.getCancelStopTime()))),
							DialogInterface.BUTTON_POSITIVE,
							getString(R.string.iknow)
					);
				}
				else if(dispatchInfo.getLatecancelStopTime() > System.currentTimeMillis()){
					JDialog.cancelLoading();
					JDialog.showDialog(
							CallCarActivity.this, null,
							String.format("%s %s",app.getDispatchSettings().getLatecancelStopMsg(),
									new SimpleDateFormat("yyyy年M月d日hh時mm分",Locale.TAIWAN).format(new Date(dispatchInfo.getLatecancelStopTime()))),
							DialogInterface.BUTTON_POSITIVE,
							getString(R.string.iknow)
					);
				}
				else if(dispatchInfo.getStopMissions()!=null ){

					JDialog.cancelLoading();
					String dynamicFlag = dispatchInfo.getSelectedCondition().getDynamicFlag();

					StopMission stopMission =dispatchInfo.getStopMissions(dynamicFlag) ;

					if(stopMission!=null) {
						try {

							String startTime = stopMission.getStartTime();

							if (!isShowStopMissionAlert) {
								JDialog.showLoading(CallCarActivity.this);

								getStopMission = new StopMissionGet(app, new OnTaskCompleted<HashMap<String, StopMission>>() {
									@Override
									public void onTaskCompleted(HashMap<String, StopMission> stopMissionMap) {
										// A null map or any exception while reading the fresh
										// missions falls back to a plain dispatch.
										if (stopMissionMap != null) {
											try {
												dispatchInfo.setStopMissions(stopMissionMap);

												StopMission NewStopMission = dispatchInfo.getStopMissions(dynamicFlag);

												// When compareToDate() is false, the afterkey label
												// is shown and that button runs setBusySwitch().
												// Otherwise the beforekey label is shown and it runs
												// doDispatch().
												boolean isYesterday = !UiHelper.compareToDate(NewStopMission.getStartTime());

												String mainBtnText = isYesterday ? NewStopMission.getAfterkey() : NewStopMission.getBeforekey();
												String subBtnText = NewStopMission.getBeforekey();
												String nocouponBtnText = NewStopMission.getNocoupon();
												String msg = NewStopMission.getMsg();
												String mode = NewStopMission.getMode();

												if (mode.equals("coupon")) {
													if (dispatchInfo.getCoupon() != null) {//優惠券跳提示頁 //有下優惠券才跳提示
														JDialog.showDialog(CallCarActivity.this, getString(R.string.note), msg, DialogInterface.BUTTON_POSITIVE,
																new Object[]{getString(R.string.to_share),
																		(DialogInterface.OnClickListener) (dialog, which) -> {
																			Intent intent = new Intent(CallCarActivity.this, MenuShareCoupon.class);
																			startActivity(intent);
																		},
																		subBtnText,
																		(DialogInterface.OnClickListener) (dialog, which) -> doDispatch()
																});

														JDialog.cancelLoading();
													}
													else{ //沒有使用優惠券
														JDialog.showDialog(CallCarActivity.this, getString(R.string.note), msg, DialogInterface.BUTTON_POSITIVE,
																new Object[]{getString(R.string.to_share),
																		(DialogInterface.OnClickListener) (dialog, which) -> {
																			Intent intent = new Intent(CallCarActivity.this, MenuShareCoupon.class);
																			startActivity(intent);
																		},
																		nocouponBtnText,
																		(DialogInterface.OnClickListener) (dialog, which) -> setBusySwitch()
																});

														JDialog.cancelLoading();
													}
												}
												else if (mode.equals("deadline")) {
													JDialog.showDialog(CallCarActivity.this, getString(R.string.note), startTime + msg, DialogInterface.BUTTON_POSITIVE,
															new Object[]{getString(R.string.to_edit),
																	(DialogInterface.OnClickListener) (dialog, which) -> {
																		Intent intent = new Intent(CallCarActivity.this, MenuShareCoupon.class);
																		startActivity(intent);
																	},
																	mainBtnText,
																	(DialogInterface.OnClickListener) (dialog, which) -> {
																		if (isYesterday) {
																			setBusySwitch();
																		} else {
																			doDispatch();
																		}
																		dialog.dismiss();
																	}
															});

													JDialog.cancelLoading();
												}
											} catch (Exception e) {
												CrashUtil.logException(e);
												doDispatch();
											}
										}
										else{
											doDispatch();
										}
									}
								});
								getStopMission.executeOnExecutor(Executors.newSingleThreadExecutor());
								// Returning here keeps doDispatch() below from running now. The
								// task callback decides whether and how to dispatch.
								return;
							}
						}catch(Exception e){
							CrashUtil.logException(e);
						}
					}
					doDispatch();
				}
				// 有綁定，但是為空的情況

				else if ((dispatchInfo.getSelectedPayMethod().getPayUi() == 1) &&
						("ezpay".equals(dispatchInfo.getCreditCard().getCardNum())) &&
						(ThirdPay.getEZPayBeanFromDB(CallCarActivity.this).getCardToken().length() == 0)) {
					JDialog.cancelLoading();
					if (ThirdPay.getEZPayBeanFromDB(CallCarActivity.this).getCardToken().length() == 0) {
						showEditEZPayDialog();
					} else {
						doDispatch();
					}
				}

				else if ((dispatchInfo.getSelectedPayMethod().getPayUi() == 1) &&
						("ezpay".equals(dispatchInfo.getCreditCard().getCardNum())) &&
						(ThirdPay.getEZPayBeanFromDB(CallCarActivity.this).getCardToken().length() > 0) &&
						(ThirdPay.getEZPayBeanFromDB(CallCarActivity.this).getCardKey().length() > 0)) {

					JDialog.cancelLoading();
					JDialog.showLoading(CallCarActivity.this);
					EZPayGetBindingInfo ezPayGetBindingInfo = new EZPayGetBindingInfo(new OnTaskCompleted<EZPayGetBindingInfo.Result>() {
						@Override
						public void onTaskCompleted(EZPayGetBindingInfo.Result res) {
							if (res != null) {
								if ("S".equals(res.getPaymentTokenStatus())) {
									//有綁定、有信用卡資訊
									doDispatch();
								}
								else {
									showEditEZPayDialog();
								}
							}

							JDialog.cancelLoading();
						}
					});
					ezPayGetBindingInfo.executeOnExecutor(Executors.newSingleThreadExecutor(),
							ezPayGetBindingInfo.new Request(ThirdPay.getEZPayBeanFromDB(CallCarActivity.this).getCardToken()));

				}
				else {
					doDispatch();
				}
			}
		});


		btnOrigin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A scheme-supplied origin locks the origin button.
				if(app.getSchemeData() != null &&
						app.getSchemeData().getSerializable("origin_address_only") != null) {
					return;
				}

				Intent intent = new Intent(CallCarActivity.this, PlaceActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("point", dispatchInfo.getPoint());
				// Target 0 is the origin entry of the point list.
				bundle.putInt("target", 0);
				bundle.putSerializable("disp_msg", dispatchInfo.getDriverText());
				bundle.putString("addr_desc", dispatchInfo.getExtraMessage());
				intent.putExtras(bundle);
				startActivityForResult(intent, 7);
			}
		});

		btnDest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A scheme-supplied destination locks the destination button.
				if(app.getSchemeData() != null &&
						app.getSchemeData().getSerializable("destination_address_only") != null) {
					return;
				}

				Intent intent = new Intent(CallCarActivity.this, PlaceActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("point", dispatchInfo.getPoint());
				// Example: 4 points edits index 3, while 0 or 1 points edits index 1.
				bundle.putInt("target", dispatchInfo.getPoint().size() > 1 ? dispatchInfo.getPoint().size() - 1 : 1);
				bundle.putSerializable("disp_msg", dispatchInfo.getDriverText());
				bundle.putString("addr_desc", dispatchInfo.getExtraMessage());
				intent.putExtras(bundle);
				startActivityForResult(intent, 7);
			}
		});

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
				changePage(Page.PAGE_MPAY, null, 10);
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
		// Inside a lambda, this is the activity itself, unlike in the anonymous listener classes
		// above.
		btnCallCarAgent.setOnClickListener(v -> {
			Intent intent = new Intent(this, ActivityCallCarAgent.class);
			startActivityForResult(intent, 13);
		});
	}
}
