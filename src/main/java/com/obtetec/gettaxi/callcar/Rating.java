/*
 * Runs the screen where a passenger rates a finished trip, adds optional advice with a category
 * and a call-back method, can blacklist the driver, and can pay a tip. init loads the trip from
 * the focus work or the history database, setText locks parts of the form by trip age and stored
 * rating, and the listeners show or hide sections and enable the submit button from the shared
 * fields rating, tips, selectTypeId and selectRecallId. Submitting calls doComment, which sends
 * DoComment2, updates HistoryDb, shows a confirmation and then asks GetScorePermit whether to
 * offer an in-app review, the store page or a survey. A tip with five stars first goes through
 * showTipsAlert, getAkey, PromptDriverFCC07 and the payment confirm page, which returns through
 * onActivityResult with request code 2 and only then calls doComment.
 */
package com.obtetec.gettaxi.callcar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.obtetec.gettaxi.MWebView;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.adapter.GiveTipsAdapter;
import com.obtetec.gettaxi.adapter.ListSelectCheckboxAdapter;
import com.obtetec.gettaxi.asynctask.DoComment2;
import com.obtetec.gettaxi.asynctask.GetPath;
import com.obtetec.gettaxi.asynctask.GetScorePermit;
import com.obtetec.gettaxi.asynctask.GetWorkIdDetail;
import com.obtetec.gettaxi.asynctask.PromptDriverFCC07;
import com.obtetec.gettaxi.asynctask.SetBlackListDriver;
import com.obtetec.gettaxi.asynctask.SetScoreLog;
import com.obtetec.gettaxi.bean.PayCardBean;
import com.obtetec.gettaxi.bean.RatingScoreInfo;
import com.obtetec.gettaxi.bean.SelectItem;
import com.obtetec.gettaxi.bean.TmpMpayBean;
import com.obtetec.gettaxi.data.CustomButton;
import com.obtetec.gettaxi.data.History;
import com.obtetec.gettaxi.data.MPayMethodItem;
import com.obtetec.gettaxi.data.Page;
import com.obtetec.gettaxi.data.ReverseGeocoding;
import com.obtetec.gettaxi.data.Work;
import com.obtetec.gettaxi.database.HistoryDb;
import com.obtetec.gettaxi.menu.MenuMember;
import com.obtetec.gettaxi.pay.select.PaySelectActivity;
import com.obtetec.gettaxi.view.MtaxiActivity;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.gettaxi.view.PayMethodView;
import com.obtetec.util.ClickableRecyclerView;
import com.obtetec.util.JDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 輸入評分
 */
public class Rating extends MtaxiActivity {

	/**
	 * Star count as an int, 0 meaning no rating yet; it picks which sections show and whether
	 * submit is enabled.
	 */
	private int rating;
	/**
	 * Tip amount chosen from a preset or the custom dialog, 0 for none; a value above 0 with five
	 * stars sends submit down the payment path.
	 */
	private int tips;

	/**
	 * Work id from the "work_id" intent extra; it is the key for every HistoryDb lookup and every
	 * request sent from this screen.
	 */
	private String workId;
	/**
	 * Set only when the app's focus work has this id and state 6 or -1; init finishes the screen
	 * when both this and history are null.
	 */
	private Work work;
	private History history;
	/**
	 * Category id sent with the comment; it is filled automatically for three to five stars once
	 * advice text exists.
	 */
	private String selectTypeId = "";// 意見/表揚
	private String selectRecallId = "";// 回撥方式1.電話, 2.email
	/**
	 * Category picked while the rating was 1 or 2, so moving back to 1 or 2 restores it;
	 * setSelectId and setUnSelectId keep it in step.
	 */
	private String memorySelectTypeId = "";
	/**
	 * Set by setLockRating and handed to both list adapters when initAdapter builds them.
	 */
	private boolean isHistoryRecord; //是否為歷史紀錄鎖定模式
	/**
	 * Guard in doComment so only one DoComment2 request starts per screen; a later call finishes
	 * the screen instead.
	 */
	private boolean isComment = false;

	private LinearLayout layoutAdvice;
	private LinearLayout layoutQuestionType;
	private LinearLayout layoutRecall;
	private LinearLayout layoutTip;
	private LinearLayout layoutPayMethod;
	private CheckBox checkboxBlackDriver;
	private MtaxiButton btnEmailSetting;
	private MtaxiButton btnComment;
	private MtaxiButton btnRatingRecord;
	private EditText editAdvice;
	private RatingBar ratingBar;

	private MtaxiButton btnGiveTipsCustom;
	private TextView textTravel;
	private ClickableRecyclerView recyclerType;
	private ClickableRecyclerView recyclerRecall;
	private ClickableRecyclerView tipsRecyclerView;
	private GiveTipsAdapter giveTipsAdapter; //小費adapter
	private ListSelectCheckboxAdapter typeAdapter; //意見/表揚adapter
	private ListSelectCheckboxAdapter recallAdapter; //回撥方式adapter
	private AlertDialog alertDialog;
	private boolean isEmailCheck;

	/**
	 * Category items built in initAdapter; their ids are the values that selectTypeId takes for
	 * one or two stars.
	 */
	private ArrayList<SelectItem> selectTypeList;
	private ArrayList<SelectItem> responseMethodList;

	//支付方式
	private PayMethodView viewPaymethod;
	/**
	 * Payment methods filtered from app.mMpayMethod by setPaymethod; the "MPayIndex" preference is
	 * an index into this list.
	 */
	private ArrayList<MPayMethodItem> mMPayMethods = new ArrayList<>();
	/**
	 * Card reported by the payment view's callback; setPaymethod clears it for "mpoint", and
	 * getAkey copies it into the shared payment bean.
	 */
	private PayCardBean selectedPayCardBean;
	/**
	 * "BusSetting" preferences; this screen reads and writes only the "MPayIndex" key.
	 */
	private SharedPreferences businessSetting;
	private MtaxiButton btnBack;

	/**
	 * Tab handed to PaySelectActivity, derived from the selected method code by
	 * setSelectedPayTabPosition.
	 */
	private int selectedPayTabPosition; //目前支付方式選擇的tab位置
	/**
	 * This and the next three fields hold the texts returned by GetScorePermit and are read later
	 * by showScorePermitAlert.
	 */
	private String scoreAlertMsg;
	private String scoreAlertLeftButtonCancel;
	private String scoreAlertRightButtonGo;
	private String surveyEvent; //問卷追蹤事件

	/**
	 * Method at the stored index, or at 0 when that index is out of range; getAkey copies it into
	 * the shared payment bean.
	 */
	private MPayMethodItem selectedMpaymethod;


	/**
	 * Handles the three request codes this screen starts: 1 from PaySelectActivity, 2 from the tip
	 * payment confirm page opened by giveTips, 3 from MenuMember.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Saves the returned "paymethod" index (0 when absent) so setPaymethod picks that
			// method when it rebuilds the view.
			case 1:
				if (resultCode == RESULT_OK && data != null) {
					businessSetting.edit().putInt("MPayIndex", data.getIntExtra("paymethod", 0)).apply();
					setPaymethod();//重新show pay method
				}
				break;
			// After a paid tip, the rating is sent only if none is stored and fewer than 7 whole
			// days have passed; for example a trip already rated 5 just closes the screen.
			case 2:
				if (resultCode == RESULT_OK) {
					if ((history == null || history.getRating() == 0) && calculatorDays() < 7) {
						doComment(); //過一次刷卡作業，再回來重新打api
					} else {
						finish();
					}
				}
				break;
			// The member page may have confirmed an email; item 2 of the recall list is the email
			// entry, rebuilt with the new confirmation flag.
			case 3:
				if (resultCode == RESULT_OK) {
					btnEmailSetting.setText(app.getMemberProfile().isMailConfirm() ?
							app.getString(R.string.rating_email_setting) :
							app.getString(R.string.rating_none_email_setting));
					recallAdapter.notifyItemChanged(2, new SelectItem("2",app.getString(R.string.rating_response_method_email),app.getMemberProfile().isMailConfirm()));
				}
				break;
		}
	}

	/**
	 * The order matters: setListener must run before init because setText calls the rating bar
	 * listener directly, and a failed login returns before any layout is set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!app.isLoginSuccess())
			return;
		setContentView(R.layout.activity_rating);
		findView();
		setListener();
		init();
	}

	private void findView() {
		btnBack = findViewById(R.id.btn_back);
		textTravel = findViewById(R.id.text_travel);
		ratingBar = findViewById(R.id.ratingBar);
		btnRatingRecord = findViewById(R.id.btn_rating_record);
		editAdvice = findViewById(R.id.edit_advice);
		layoutAdvice = findViewById(R.id.layout_advice);
		layoutQuestionType = findViewById(R.id.layout_question_type);
		layoutRecall = findViewById(R.id.layout_recall);
		recyclerType = findViewById(R.id.recycler_question_type);
		recyclerRecall = findViewById(R.id.recycler_recall);
		btnEmailSetting = findViewById(R.id.btn_email_setting);
		layoutTip = findViewById(R.id.layout_tip);
		tipsRecyclerView = findViewById(R.id.recyclerView_tip);
		btnGiveTipsCustom = findViewById(R.id.btn_give_tips_custom);
		layoutPayMethod = findViewById(R.id.layout_paymethod);
		viewPaymethod = findViewById(R.id.view_paymethod);
		// The chosen card is kept for PaySelectActivity and for the tip payment in getAkey.
		viewPaymethod.setCreditCardAction(new PayMethodView.CreditCardAction() {
			@Override
			public void setCreditCard(PayCardBean payCardBean) {
				selectedPayCardBean = payCardBean;
			}
		});
		checkboxBlackDriver = findViewById(R.id.checkbox_black_driver);
		btnComment = findViewById(R.id.btnComment);
	}

	private void setListener() {
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Central state switch for the form; every star change re-decides which sections show and
		// then recomputes whether submit is enabled.
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
				// The float is truncated, so 4.5 would count as 4.
				rating = (int) v;
				switch (rating) {
					// With no stars all optional sections are hidden and submit stays disabled.
					case 0:
						btnComment.setEnabled(false);
						btnComment.setAlpha(0.6f);
						layoutTip.setVisibility(View.GONE);
						layoutAdvice.setVisibility(View.GONE);
						layoutRecall.setVisibility(View.GONE);
						layoutQuestionType.setVisibility(View.GONE);
						checkboxBlackDriver.setVisibility(View.GONE);
						break;
					// One or two stars expose the blacklist checkbox, and category and recall show
					// only once advice text exists; a category remembered earlier is put back.
					case 1:
					case 2:
						layoutQuestionType.setVisibility((editAdvice.getText().length() > 0) ? View.VISIBLE : View.GONE);
						layoutRecall.setVisibility((editAdvice.getText().length() > 0) ? View.VISIBLE : View.GONE);
						layoutTip.setVisibility(View.GONE);
						checkboxBlackDriver.setVisibility(View.VISIBLE);
						layoutPayMethod.setVisibility(View.GONE);
						layoutAdvice.setVisibility(View.VISIBLE);
						selectTypeId = memorySelectTypeId.length() > 0 ? memorySelectTypeId : ""; //btnComment.setEnabled 會改，防止初始會取到""
						if (typeAdapter != null) {
							typeAdapter.setSelectId(selectTypeId);
						}
						break;
					// Three or four stars hide the category list and use id "69", the advice entry
					// built in initAdapter, whenever text is present.
					case 3:
					case 4:
						layoutQuestionType.setVisibility(View.GONE);
						layoutRecall.setVisibility((editAdvice.getText().length() > 0) ? View.VISIBLE : View.GONE);
						if (editAdvice.getText().length() > 0) {
							selectTypeId = "69";
						}
						layoutTip.setVisibility(View.GONE);
						checkboxBlackDriver.setVisibility(View.GONE);
						layoutPayMethod.setVisibility(View.GONE);
						layoutAdvice.setVisibility(View.VISIBLE);
						break;
					// Five stars are the only case that shows the tip section; with text the
					// category becomes "59".
					case 5:
						layoutQuestionType.setVisibility(View.GONE);
						layoutRecall.setVisibility((editAdvice.getText().length() > 0) ? View.VISIBLE : View.GONE);
						if (editAdvice.getText().length() > 0) {
							selectTypeId = "59";
						}
						layoutTip.setVisibility(View.VISIBLE);
						checkboxBlackDriver.setVisibility(View.GONE);
						layoutPayMethod.setVisibility(View.GONE);
						layoutAdvice.setVisibility(View.VISIBLE);
						break;
				}

				// Submit is enabled when there is a rating and either no advice text or both a
				// category and a recall method; for example four stars with text but no recall
				// gives "69" and "" and stays disabled.
				btnComment.setEnabled((rating != 0 && editAdvice.getText().length() == 0) || (rating != 0 && selectTypeId.length() > 0 && selectRecallId.length() > 0));
				btnComment.setAlpha((rating != 0 && editAdvice.getText().length() == 0) || (rating != 0 && selectTypeId.length() > 0 && selectRecallId.length() > 0) ? 1 : 0.6f);
			}
		});

		editAdvice.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// Each non-empty change first disables submit, then re-enables it according to the
				// rating and the selections held so far.
				if (charSequence.length() > 0) {
					btnComment.setAlpha(0.6f);
					btnComment.setEnabled(false);

					Animation slide_down = AnimationUtils.loadAnimation(Rating.this,
							R.anim.grow_from_top);

					slide_down.reset();
					switch (rating) {
						case 0:
							break;
						// Low ratings need both a category and a recall method before submit
						// works.
						case 1:
						case 2:
							layoutQuestionType.clearAnimation();
							layoutQuestionType.startAnimation(slide_down);
							layoutQuestionType.setVisibility(View.VISIBLE);
							layoutRecall.clearAnimation();
							layoutRecall.startAnimation(slide_down);
							layoutRecall.setVisibility(View.VISIBLE);
							btnComment.setEnabled(selectTypeId.length() != 0 && selectRecallId.length() != 0);
							btnComment.setAlpha((selectTypeId.length() != 0 && selectRecallId.length() != 0) ? 1 : 0.6f);
							break;
						// Three or more stars fix the category, so only the recall method is still
						// required.
						case 3:
						case 4:
							selectTypeId = "69";
							layoutRecall.clearAnimation();
							layoutRecall.startAnimation(slide_down);
							layoutRecall.setVisibility(View.VISIBLE);
							btnComment.setAlpha(selectRecallId.length() > 0 ? 1 : 0.6f);
							btnComment.setEnabled(selectRecallId.length() > 0);
							break;
						case 5:
							selectTypeId = "59";
							layoutRecall.clearAnimation();
							layoutRecall.startAnimation(slide_down);
							layoutRecall.setVisibility(View.VISIBLE);
							btnComment.setAlpha(selectRecallId.length() > 0 ? 1 : 0.6f);
							btnComment.setEnabled(selectRecallId.length() > 0);
							break;
					}
				} else {
					// Emptying the text clears both selections in the fields and the adapters,
					// hides the lists and re-enables submit.
					selectTypeId = "";
					if (typeAdapter != null) {
						typeAdapter.setSelectId(selectTypeId);
					}
					selectRecallId = "";
					if (recallAdapter != null) {
						recallAdapter.setSelectId(selectRecallId);
					}
					layoutQuestionType.setVisibility(View.GONE);
					layoutRecall.setVisibility(View.GONE);
					btnComment.setAlpha(1);
					btnComment.setEnabled(true);

				}
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		btnComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A record for a specified driver shows a notice whose OK button closes the
				// screen.
				if (history != null && history.isSpecifyDrv()) {//是否為指定駕駛
					JDialog.showDialog(Rating.this, app.getString(R.string.note), app.getString(R.string.rating_specify_drv), -1,
							app.getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									finish();
									dialogInterface.dismiss();
								}
							});
				}

				// setText gives the button the complaint label when the form is locked, so the
				// label picks complaint mode; an empty complaint URL in the profile falls back to
				// one chosen by the app type string.
				if (btnComment.getText().equals(app.getString(R.string.rating_complain_url_title))) {//乘客申訴
					String url = app.getMemberProfile().getComplainUrl();
					if (url.length() == 0) {
						switch (TaxiApp.getAppContext().getString(R.string.appTypeNew)) {
							case "123":
								url = "https://www.fleet-one.example/contact-us/";
								break;
							case "173":
								url = "https://www.fleet-two.example/email/";
								break;
							default:
								url = "https://www.fleet-three.example/contactst/";
								break;
						}
					}

					MWebView.open(Rating.this, app.getString(R.string.rating_complain_url_title), url);

				} else {
					// Five stars with a tip goes to the payment confirmation instead of sending
					// the comment.
					if (tips > 0 && rating == 5) {
						showTipsAlert();
					} else {
						// The test holds only when a history record exists and already has a
						// rating; that case shows the tip cost hint, and every other case sends
						// the comment.
						if ((history != null) && (history == null || history.getRating() != 0)) {
							showErrorAlert(app.getString(R.string.rating_give_tips_cost_hint));
						} else {
							doComment();
						}
					}
				}
			}
		});


		// Picking a category enables submit at once unless the rating is 1 or 2, where a recall
		// method is also required.
		recyclerType.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
			@Override
			public void onClick(View view, int position, int viewType) {
				SelectItem selectItem = typeAdapter.getItem(position);
				selectTypeId = selectItem.getId();
				typeAdapter.setSelectId(selectTypeId);
				btnComment.setEnabled((rating != 1 && rating != 2) || selectRecallId.length() != 0);
				btnComment.setAlpha((rating != 1 && rating != 2) || selectRecallId.length() != 0 ? 1 : 0.6f);
			}
		});

		// Mirror of the category handler: for one or two stars a category must also be set.
		recyclerRecall.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
			@Override
			public void onClick(View view, int position, int viewType) {
				SelectItem selectItem = recallAdapter.getItem(position);
				selectRecallId = selectItem.getId();
				recallAdapter.setSelectId(selectRecallId);
				btnComment.setEnabled((rating != 1 && rating != 2) || selectTypeId.length() != 0);
				btnComment.setAlpha((rating != 1 && rating != 2) || selectTypeId.length() != 0 ? 1 : 0.6f);
			}
		});

		// Tip taps are read on ACTION_UP in the intercept hook; it returns false so the
		// RecyclerView still handles the touch normally.
		tipsRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
			@Override
			public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
				if (e.getAction() == MotionEvent.ACTION_UP) {
					// calculatorDays()+1 > 7 means 7 or more whole days; for example 6 days 23
					// hours gives 6+1 = 7 and is still allowed, while 7 days locks it.
					if ((history != null && history.getTips() != 0) || calculatorDays() + 1 > 7) { //超過7天 或 已小費過就不能點選
						return false;
					}

					View child = rv.findChildViewUnder(e.getX(), e.getY());
					int position = rv.getChildLayoutPosition(child);

					// A negative position means no item was resolved under the touch, so nothing
					// changes.
					if (position >= 0) {
						// Tapping the selected preset again deselects it, sets the tip to 0 and
						// hides the payment section.
						if (giveTipsAdapter.selectIndex == position) { //若重複點選item -> 取消選取
							layoutPayMethod.setVisibility(View.GONE);
							giveTipsAdapter.selectIndex = -1;
							tips = 0;
							btnGiveTipsCustom.setText(app.getString(R.string.rating_give_tips_custom));
							layoutPayMethod.setVisibility(View.GONE);
						} else {
							layoutPayMethod.setVisibility(View.VISIBLE);
							giveTipsAdapter.selectIndex = position;
							tips = giveTipsAdapter.getItem(position);
							btnGiveTipsCustom.setText(app.getString(R.string.rating_give_tips_dialog_msg).replace("@price", String.valueOf(tips)));
							layoutPayMethod.setVisibility(View.VISIBLE);
							// Choosing a tip enables submit only if there is no advice text or a
							// recall method is already chosen.
							if ((editAdvice.getText().length() > 0 && selectRecallId.length() > 0)
									|| editAdvice.getText().length() == 0) {
								btnComment.setAlpha(1);
								btnComment.setEnabled(true);
							}
						}
						giveTipsAdapter.notifyDataSetChanged();
					}
				}
				return false;
			}

			@Override
			public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
			}

			@Override
			public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

			}
		});

		btnEmailSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Rating.this, MenuMember.class);
				startActivityForResult(intent, 3);
			}
		});

		// Opens a dialog for a custom tip amount, which overrides any preset choice.
		btnGiveTipsCustom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(Rating.this, R.style.picker_dialog);
				View view2 = getLayoutInflater().inflate(R.layout.item_booking_dialog, null);
				dialog.setView(view2);
				TextView text = view2.findViewById(R.id.dialog_title);
				LinearLayout layout = view2.findViewById(R.id.layout_dialog);
				MtaxiButton btnOK = view2.findViewById(R.id.btn_dialog_ok);

				text.setText(app.getString(R.string.rating_give_tips_dialog_title));
				EditText editTip = new EditText(Rating.this);
				editTip.setInputType(InputType.TYPE_CLASS_NUMBER);
				// The four-digit limit with number-only input caps a custom tip at 9999.
				InputFilter filter = new InputFilter.LengthFilter(4);
				editTip.setFilters(new InputFilter[]{filter});
				editTip.setLayoutParams(new LinearLayout.LayoutParams(250, ViewGroup.LayoutParams.WRAP_CONTENT));
				layout.addView(editTip);

				btnOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// A custom amount deselects every preset so only one tip source is shown.
						giveTipsAdapter.selectIndex = -1; //自訂小費選取，adapter所有item不選取
						giveTipsAdapter.notifyDataSetChanged();
						// Empty input counts as 0, which clears the tip and hides the payment
						// section.
						int num = (editTip.getText().length() > 0) ? Integer.valueOf(editTip.getText().toString()) : 0;
						if (num > 0) {
							layoutPayMethod.setVisibility(View.VISIBLE);
							btnGiveTipsCustom.setText(app.getString(R.string.rating_give_tips_dialog_msg).replace("@price", String.valueOf(num)));
							tips = num;
							layoutPayMethod.setVisibility(View.VISIBLE);
						} else {
							layoutPayMethod.setVisibility(View.GONE);
							btnGiveTipsCustom.setText(app.getString(R.string.rating_give_tips_custom));
							tips = 0;
							layoutPayMethod.setVisibility(View.GONE);
						}

						if ((editAdvice.getText().length() > 0 && selectRecallId.length() > 0)
								|| editAdvice.getText().length() == 0) {
							btnComment.setAlpha(1);
							btnComment.setEnabled(true);
						}

						alertDialog.dismiss();
					}
				});

				// The dialog is kept in a field so the OK handler above can dismiss it.
				alertDialog = dialog.create();
				alertDialog.show();
				alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		});

		// Opens the payment selector with request code 1, passing the filtered methods, the stored
		// index and tab, and the card id only when the selected method has type 1.
		viewPaymethod.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Rating.this, PaySelectActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("mpaymethod", mMPayMethods);
				bundle.putBoolean("isLockThirdPay", false);
				bundle.putBoolean("isLockSigning", true);
				bundle.putInt("selected_paymethod", businessSetting.getInt("MPayIndex", 0));
				bundle.putInt("selectedPayTabPosition", selectedPayTabPosition);
				if (selectedMpaymethod != null && selectedMpaymethod.getmType() == 1) {
					if (selectedPayCardBean != null && selectedPayCardBean.getId() != null) {
						bundle.putString("selected_card_id", selectedPayCardBean.getId());
					}
				}
				intent.putExtras(bundle);
				startActivityForResult(intent, 1);
			}
		});

		btnRatingRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The record page needs a stored history, so the tap does nothing without one.
				if (history != null) {
					Intent intent = new Intent(Rating.this, RatingRecordActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("history", history);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});

	}

	private void init() {
		// The id and the preferences must be set before the focus work and history lookups below.
		workId = getIntent().getStringExtra("work_id");
		businessSetting = getSharedPreferences("BusSetting", 0);

		//目前的訂單若為此筆且狀態為6或-1，則使用該訂單
		Work focusWork = app.getFocusWork();
		// The live focus work is reused only for this id in state 6 or -1, and its process state
		// is set to 6.
		if (null != focusWork) {
			if (workId.equals(app.getFocusWork().getWorkId())) {
				if (app.getFocusWork().getState() == 6 || app.getFocusWork().getState() == -1) {
					focusWork.setProcessState(6);
					work = focusWork;
				}
			}
		}

		HistoryDb historyDb = new HistoryDb(this);
		historyDb.open();
		history = historyDb.getByWorkId(workId);
		historyDb.close();
		// Without either the live work or a stored record there is nothing to rate.
		if ((work == null) && (history == null)) {
			finish();
			return;
		}

		if (history != null && history.isSpecifyDrv()) {
			JDialog.showDialog(this, app.getString(R.string.note), app.getString(R.string.rating_specify_drv), -1,
					app.getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							finish();
							dialogInterface.dismiss();
						}
					});
		}

		// Tip button color depends on the app type string.
		btnGiveTipsCustom.setTextColor(app.getString(R.string.appTypeNew).equals("173") ?
				getResources().getColor(R.color.teal) : getResources().getColor(R.color.red));
		// Blocks emoji and symbol input in the advice box, see getFilter.
		editAdvice.setFilters(getFilter());

		// getDestination runs first, while setText applies locks and builds the lists, then the
		// tip presets and payment view are set up.
		getDestination();
		setText();
		initGiveTipsAdapter(); //設定小費選項
		setPaymethod();
	}

	/**
	 * Runs only for a history record that has both a work id and a mid; otherwise nothing happens
	 * and the screen stays open.
	 */
	private void getScorePermit() { //問卷
		if (history != null && history.getWorkId() != null && history.getMid() != null) {
			JDialog.showLoading(this, app.getString(R.string.waiting));
			GetScorePermit getScorePermit = new GetScorePermit(app, getScorePermitHandler);
			getScorePermit.executeOnExecutor(Executors.newSingleThreadExecutor(),
					getScorePermit.new Request(rating, history.getWorkId(), history.getMid()));
		}
	}

	private void initGiveTipsAdapter() {
		// Fixed tip presets; the third argument tells the adapter whether this trip already has a
		// tip.
		ArrayList<Integer> list = new ArrayList<>(Arrays.asList(20, 40, 60, 80));
		giveTipsAdapter = new GiveTipsAdapter(this, list, (history != null && history.getTips() != 0));
		tipsRecyclerView.setAdapter(giveTipsAdapter);
	}

	/**
	 * 取得公司端可用的付款方式
	 */
	private void setPaymethod() {
		if (app.mMpayMethod == null) {
			UiHelper.getMPayMethod(this);
		}
		mMPayMethods.clear();
		if (null != app.mMpayMethod && null != app.mMpayMethod.mMPayMethodItem) {
			for (MPayMethodItem mPayMethodItem : app.mMpayMethod.mMPayMethodItem) {
				// Methods of type 3 and 6 are left out of the choices on this screen.
				if (mPayMethodItem.getmType() != 3 && mPayMethodItem.getmType() != 6) {
					mMPayMethods.add(mPayMethodItem);
				}
			}
			if (mMPayMethods.isEmpty()) {
				return;
			}
			// An out-of-range stored index falls back to 0; for example with 2 methods and a
			// stored 3, the first method is used.
			int index = mMPayMethods.size() > businessSetting.getInt("MPayIndex", 0) ?
					businessSetting.getInt("MPayIndex", 0) : 0;
			selectedMpaymethod = mMPayMethods.get(index);
			// Point payment uses no card, so any card chosen earlier is dropped.
			if (selectedMpaymethod.getmCode().equals("mpoint")) {
				selectedPayCardBean = null;
			}
			viewPaymethod.setPaymethod(selectedMpaymethod, app);
			setSelectedPayTabPosition();
		}
	}

	//設定表格文字及狀態
	private void setText() {

		// Starts from the stored rating, or 0 for a trip that has no history record yet.
		rating = (history == null) ? 0 : history.getRating();

		// Calls the listener directly so the sections match the stored rating before the user
		// touches the bar.
		ratingBar.getOnRatingBarChangeListener().onRatingChanged(ratingBar, rating, false);
		// Without a history record the time and destination come from the live work, with "" when
		// it has no dispatch state.
		setAddress((history == null) ? work.getCreateTime() : history.getCreateTime(),
				(history == null) ? ((work.getDispatchState() != null) ? work.getDispatchState().getDestAddr() : "") : history.getDestAddr());

		btnEmailSetting.setText(app.getMemberProfile().isMailConfirm() ? app.getString(R.string.rating_email_setting) : app.getString(R.string.rating_none_email_setting));

		//超過7天，或已評分且非5分則全部鎖定
		if (calculatorDays() + 1 > 7 || (history != null && history.getRating() != 0 && history.getRating() != 5)) {
			setLockRating();
			setLockGiveTips();
			//已過7天乘客申訴亦可按
			btnComment.setText(app.getString(R.string.rating_complain_url_title));
			btnComment.setAlpha(1);
			btnComment.setEnabled(true);
			editAdvice.setAlpha(0.5f);
			editAdvice.setEnabled(false);
		} else {
			//鎖評分
			if (history != null && history.getRating() != 0) {
				setLockRating();
			}

			//鎖小費設定
			if (history != null && history.getTips() != 0) {
				// Running after setLockRating, this changes the button text, so a rated and tipped
				// trip shows the comment label.
				setLockGiveTips();
			}
		}

		// Built after the locks so the stored category and recall ids become the adapters'
		// preselected items.
		initAdapter();
	}

	/**
	 * Needs a non-null history; it shows the stored rating, comment, selections and blacklist flag
	 * read-only and marks the form as a history record.
	 */
	private void setLockRating() {
		isHistoryRecord = true;
		ratingBar.setRating(history.getRating());
		ratingBar.setIsIndicator(true);
		ratingBar.setEnabled(false);
		editAdvice.setAlpha(0.55f);
		editAdvice.setEnabled(false);
		editAdvice.setText(history.getComment());
		btnComment.setText(app.getString(R.string.rating_give_tips));
		// The record button appears only when both a comment and a recall method were stored.
		if (history.getComment().length() > 0 && history.getRatingRecallId().length() > 0) {
			btnRatingRecord.setVisibility(View.VISIBLE);
		}

		if (history.getRatingTypeId() != null && history.getRatingTypeId().length() > 0) {
			selectTypeId = history.getRatingTypeId();
		}
		recyclerType.setAlpha(0.55f);

		if (history.getRatingRecallId() != null && history.getRatingRecallId().length() > 0) {
			selectRecallId = history.getRatingRecallId();
		}
		recyclerRecall.setAlpha(0.55f);

		checkboxBlackDriver.setChecked(history.isBlackDriver());
		checkboxBlackDriver.setEnabled(false);
	}

	//鎖小費設定
	private void setLockGiveTips() {
		tipsRecyclerView.setAlpha(0.6f);
		tipsRecyclerView.setEnabled(false);
		viewPaymethod.setEnabled(false);
		btnGiveTipsCustom.setAlpha(0.6f);
		btnGiveTipsCustom.setEnabled(false);
		btnGiveTipsCustom.setText(app.getString(R.string.rating_give_tips_dialog_msg).replace("@price", String.valueOf(history.getTips())));
		btnComment.setText(app.getString(R.string.rating_do_comment));
	}

	//計算現在是過了訂單多久
	private long calculatorDays() {
		if (history != null) {
			Date d1 = new Date(history.getCreateTime());
			Calendar c1 = Calendar.getInstance();
			c1.setTime(d1);
			Calendar c2 = Calendar.getInstance();
			long different = c2.getTimeInMillis() - c1.getTimeInMillis();
			return TimeUnit.MILLISECONDS.toDays(different);
		} else {
			return 0;
		}
	}

	private void doComment() {
		// Blacklisting needs the checkbox visible, which happens only at one or two stars, and
		// checked.
		if (checkboxBlackDriver.isShown() && checkboxBlackDriver.isChecked()) {
			setBlackDriver(); //將檢舉駕駛加上黑名單
		}

		// Sends once per screen and only with stars; otherwise the screen just closes.
		if (rating != 0 && !isComment) {
			isComment = true;
			JDialog.showLoading(this, app.getString(R.string.waiting));
			AsyncTask<String, Void, Boolean> task = new DoComment2(app, new OnTaskCompleted<Boolean>() {
				@Override
				public void onTaskCompleted(Boolean result) {
					JDialog.cancelLoading();
					if (result) {
						HistoryDb historyDb = new HistoryDb(Rating.this);
						historyDb.open();
						// A trip rated from the live work may have been written to the database
						// meanwhile, so it is looked up again.
						if (history == null) {
							history = historyDb.getByWorkId(workId);
						}

						// An unrated record gets rating, comment and selections; a rated one has
						// only its comment and selections updated.
						if (history != null && history.getRating() == 0) {
							historyDb.updateRating(workId, rating, editAdvice.getText().toString(),
									isEmailCheck, selectTypeId, selectRecallId);
						} else {
							historyDb.updateComment(workId, editAdvice.getText().toString(), isEmailCheck, selectTypeId, selectRecallId);
						}
						if (null != work) {
							// The live work snapshot is also written so the stored record matches
							// it.
							historyDb.update(work);
						}
						historyDb.close();

						editAdvice.setAlpha(0.5f);
						editAdvice.setEnabled(false);

						showCommentAlert();
					} else {
						JDialog.showDialog(Rating.this, app.getString(R.string.note),
								app.getString(R.string.no_resp), -1,
								app.getString(R.string.ok), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										dialogInterface.dismiss();
									}
								});
					}
				}
			});

			// The array order is workId, rating twice, comment, member mail, category id and
			// recall id.
			task.executeOnExecutor(Executors.newSingleThreadExecutor(), new String[]{workId,
					String.valueOf(rating), String.valueOf(rating), editAdvice.getText().toString(),
					app.getMemberProfile().getMail(), selectTypeId, selectRecallId});
		} else {
			finish();
		}
	}

	//取得akey以進行小費付款
	private void getAkey() {
		if (app.mTmpMpayBean == null) {
			app.mTmpMpayBean = new TmpMpayBean();
		}

		// Station and mid come from the live work's car info when present, otherwise from the
		// history record.
		app.mTmpMpayBean.setSid((work != null) ? work.getCarInfo().getCarNo5() : history.getMvpn());
		app.mTmpMpayBean.setEncode("3");
		app.mTmpMpayBean.setQrId(workId);
		app.mTmpMpayBean.setAmt(String.valueOf(tips));
		app.mTmpMpayBean.setMid((work != null) ? work.getCarInfo().getMid() : history.getMid());
		app.mTmpMpayBean.setMpayMethod(selectedMpaymethod);
		app.mTmpMpayBean.setCardBean(selectedPayCardBean);

		//有選刷卡卻沒有卡
		if (app.mTmpMpayBean.getMpayMethod().getmType() == 1 && app.mTmpMpayBean.getCardBean() == null) {
			JDialog.showDialog(this, app.getString(R.string.note), app.getString(R.string.mpay_confirm_paymethod_credit_card_none), -1,
					app.getString(R.string.understand), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							finish();
							dialogInterface.dismiss();
						}
					});
		} else if ((app.mTmpMpayBean.getMpayMethod() != null && app.mTmpMpayBean.getCardBean() != null && app.mTmpMpayBean.getCardBean().getCardType() != null) ||
				app.mTmpMpayBean.getMpayMethod() != null) {
			// cc is "androidpay" or the card number for those card types of method type 1.
			// Otherwise it is "point" for mpoint and "credit" for everything else. The card bean
			// is only read for type 1 when one was chosen.
			String cc = (app.mTmpMpayBean.getMpayMethod().getmType() == 1 && app.mTmpMpayBean.getCardBean() != null && "ANDROIDPAY".equals(app.mTmpMpayBean.getCardBean().getCardType())) ?
					"androidpay" :
					(app.mTmpMpayBean.getMpayMethod().getmType() == 1 && app.mTmpMpayBean.getCardBean() != null && "ThirdPay".equals(app.mTmpMpayBean.getCardBean().getCardType())) ?
							app.mTmpMpayBean.getCardBean().getCardNum() :
							selectedMpaymethod.getmCode().equals("mpoint") ? "point" : "credit";

			// For signing or reimbursement beans of the new version with no task chosen, the first
			// task is used.
			if ((app.mTmpMpayBean.getMpayMethod().getmCode().equals("signing")
					|| app.mTmpMpayBean.getMpayMethod().getmCode().equals("reimburse"))
					&& app.mTmpMpayBean.getSigningBean() != null
					&& app.mTmpMpayBean.getSigningBean().isNewVersion()
					&& app.mTmpMpayBean.getSigningBean().getSigningTask() == null
					&& app.mTmpMpayBean.getSigningBean().getTask() != null
					&& app.mTmpMpayBean.getSigningBean().getTask().size() > 0) {
				app.mTmpMpayBean.getSigningBean().setSigningTask(app.mTmpMpayBean.getSigningBean().getTask(0));
			}

			JDialog.showLoading(this, app.getString(R.string.mpay_confirm_transact));

			// Most fields are blank; the request carries the work id, method and card code, a tip
			// label, and the signing or discount data only for those methods.
			PromptDriverFCC07 promptDriverFCC07 = new PromptDriverFCC07(app, FCC07_OK);
			PromptDriverFCC07.Request FCC07Request = promptDriverFCC07.new Request(
					app.mTmpMpayBean.getQrId(),
					app.mTmpMpayBean.getEncode(),
					String.valueOf(app.mTmpMpayBean.getMpayMethod().getmNoDiscount()),
					cc,
					(app.mTmpMpayBean.getNegoBean() != null) ? app.mTmpMpayBean.getNegoBean().getDrv_memo() : "",
					(app.mTmpMpayBean.getNegoBean() != null) ? app.mTmpMpayBean.getNegoBean().getPrice() : "",
					app.mTmpMpayBean.isUseBonus() ? "1" : "0",
					(app.mTmpMpayBean.getNegoBean() != null) ? "Y" : "N",
					app.mTmpMpayBean.getaKey(),
					(tips > 0) ? "no" : "",
					(app.mTmpMpayBean.getSigningBean() != null) ? app.mTmpMpayBean.getSigningBean().getSigningNo() : "",
					"",
					null,
					"",
					"小費",
					"",
					workId,
					"",
					"",
					"",
					"",
					"",
					"",
					app.mTmpMpayBean.getMpayMethod().getmType() == 3 && app.mTmpMpayBean.getSigningBean() != null
							&& app.mTmpMpayBean.getSigningBean().getSigningTask() != null ? String.valueOf(app.mTmpMpayBean.getSigningBean().getSigningTask().getTaskId()) : "",
					app.mTmpMpayBean.getMpayMethod().getmType() == 3 && app.mTmpMpayBean.getSigningBean() != null ?
							app.mTmpMpayBean.getSigningBean().getCompanyId() : "",
					app.mTmpMpayBean.getMpayMethod().getmCode().equals("discount")
							? (app.getSelectedTicketId().length() > 0 ? app.getSelectedTicketId() : "")
							: "",
					workId

			);
			promptDriverFCC07.executeOnExecutor(Executors.newSingleThreadExecutor(),
					FCC07Request);
		}
	}

	/**
	 * Needs a non-empty aKey and mid; it opens the payment confirm page with request code 2, whose
	 * result onActivityResult handles.
	 */
	private void giveTips() {
		if (app.mTmpMpayBean.getaKey().length() > 0 && app.mTmpMpayBean.getMid().length() > 0) {
			Bundle bundle = new Bundle();
			bundle.putString("amt", app.mTmpMpayBean.getAmt());
			bundle.putSerializable("mpaymethod", app.mTmpMpayBean.getMpayMethod());
			bundle.putSerializable("card", app.mTmpMpayBean.getCardBean());
			bundle.putString("qrid", app.mTmpMpayBean.getQrId());
			bundle.putString("akey", app.mTmpMpayBean.getaKey());
			bundle.putString("sid", app.mTmpMpayBean.getSid());
			bundle.putString("encode", app.mTmpMpayBean.getEncode());
			bundle.putBoolean("isTips", true);
			changePage(Page.PAGE_MPAY_CONFIRM, bundle, 2);
		}
	}

	/**
	 * Cancel only closes the dialog; OK starts the payment with getAkey.
	 */
	private void showTipsAlert() {
		JDialog.showDialog(this, app.getString(R.string.note), app.getString(R.string.rating_give_tips_dialog_confirm_msg).replace("@price", String.valueOf(tips)),
				app.getString(R.string.cancel), app.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				}, true, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
						getAkey();
					}
				}, -1);
	}

	/**
	 * When a detail update arrives for this work, the trip line is rebuilt from the live work.
	 */
	@Override
	public void onDetailUpdate(GetWorkIdDetail.Response response) {
		super.onDetailUpdate(response);
		if (response.getWork().getWorkId().equals(workId)) {
			if (null != work) {
				setAddress(work.getCreateTime(), work.getDispatchState().getDestAddr());
			}
		}
	}

	private void showErrorAlert(String msg) {
		JDialog.showDialog(this, app.getString(R.string.note), msg, -1,
				app.getString(R.string.iknow), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				});
	}

	/**
	 * Maps the method code to the selector tab: signing, reimburse and discount have their own
	 * tabs, and any other code uses the personal tab.
	 */
	private void setSelectedPayTabPosition() {
		switch (selectedMpaymethod.getmCode()) {
			case "signing":
				selectedPayTabPosition = PaySelectActivity.PAY_SELECT_COMPANY;
				break;
			case "reimburse":
				selectedPayTabPosition = PaySelectActivity.PAY_SELECT_REIMBURSE;
				break;
			case "discount":
				selectedPayTabPosition = PaySelectActivity.PAY_SELECT_DISCOUNT;
				break;
			default:
				selectedPayTabPosition = PaySelectActivity.PAY_SELECT_PERSON;
				break;
		}
	}

	/**
	 * Handles the PromptDriverFCC07 reply: element 0 is stored as the aKey before giveTips; a null
	 * reply shows a dialog that closes the screen.
	 */
	private OnTaskCompleted<String[]> FCC07_OK = new OnTaskCompleted<String[]>() {
		@Override
		public void onTaskCompleted(String[] result) {
			JDialog.cancelLoading();
			if (null != result) {
				app.mTmpMpayBean.setaKey(result[0]);
				giveTips();
			} else {
				JDialog.showDialog(Rating.this, null, app.getString(R.string.no_resp), -1,
						app.getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								finish();
								dialogInterface.dismiss();
							}
						});
			}
		}
	};

	/**
	 * Chooses the follow-up after a comment: in-app review first, then the store page, then a
	 * survey URL, and otherwise it closes the screen.
	 */
	public OnTaskCompleted<RatingScoreInfo> getScorePermitHandler = new OnTaskCompleted<RatingScoreInfo>() {
		@Override
		public void onTaskCompleted(RatingScoreInfo result) {
			JDialog.cancelLoading();
			if (result != null) {
				scoreAlertMsg = result.getContent();
				scoreAlertLeftButtonCancel = result.getButtonCancel();
				scoreAlertRightButtonGo = result.getButtonGo();
				if (result.getSurveyEvent() != null && result.getSurveyEvent().length() > 0) {
					// surveyEvent is replaced only by a non-empty value, so showScorePermitAlert
					// falls back to "store" when none arrives.
					surveyEvent = result.getSurveyEvent();
				}
				if (result.isShowInApp()) {
					showReviewManager(); //in app show review
				} else {
					if (result.isShowStore()) { //開啟到player store
						final String url = String.format("https://play.google.com/store/apps/details?id=%s", getPackageName());
						showScorePermitAlert(url);
					} else { //開啟外部連結問卷
						if (result.getSurveyUrl().length() > 0) {
							showScorePermitAlert(result.getSurveyUrl());
						} else {
							finish();
						}
					}
				}
			} else {
				finish();
			}
		}
	};

	/**
	 * Shows the follow-up dialog; go logs the event and opens the URL in the in-app web view, and
	 * cancel closes the screen.
	 */
	private void showScorePermitAlert(String url) {
		List<CustomButton> customButtons = new ArrayList<>();

		CustomButton customButton = new CustomButton(scoreAlertRightButtonGo, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// The title lists driver, fleet id and trip date and is used only when a survey
				// event is set; it reads history, which getScorePermit has already required.
				String event = getString(R.string.car_coming_car_no) + ":" + history.getDriver() + " " + getString(R.string.car_coming_car_afltid) + ":" + history.getAfltid()
						+ "\n" + getString(R.string.car_coming_car_date) + ":" + new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.TAIWAN).format(history.getCreateTime());
				SetScoreLog setScoreLog = new SetScoreLog(app);
				setScoreLog.executeOnExecutor(Executors.newSingleThreadExecutor(),
						setScoreLog.new Request(surveyEvent != null && surveyEvent.length() > 0 ? surveyEvent : "store"));
				MWebView.open(Rating.this, surveyEvent != null && surveyEvent.length() > 0 ?
						event : "", String.valueOf(Uri.parse(url)));
				finish();
			}
		});
		customButtons.add(customButton);

		customButton = new CustomButton(scoreAlertLeftButtonCancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				finish();
			}
		});
		customButtons.add(customButton);

		JDialog.showDialog(this, app.getString(R.string.note), scoreAlertMsg, false, customButtons.toArray());
	}

	/**
	 * Rejects the whole inserted chunk if any character is a surrogate, a non-spacing mark or
	 * another symbol; for example pasting "ok😀" inserts nothing, since returning "" drops the
	 * chunk and null keeps it.
	 */
	public static InputFilter[] getFilter() {
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				for (int i = start; i < end; i++) {
					int type = Character.getType(source.charAt(i));
					switch (type) {
						case Character.SURROGATE:
						case Character.NON_SPACING_MARK:
						case Character.OTHER_SYMBOL:
							return "";
					}
				}
				return null;
			}
		};
		return filters;
	}

	/**
	 * Uses the Play In-App Review API; if the request fails nothing more happens and the screen
	 * stays open.
	 */
	private void showReviewManager() {
		ReviewManager manager= ReviewManagerFactory.create(this);
		Task<ReviewInfo> request = manager.requestReviewFlow();
		request.addOnCompleteListener(requestTask ->{
			if(requestTask.isSuccessful()) {
				ReviewInfo reviewInfo = requestTask.getResult();
				Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
				// The log and finish run when the flow completes, whether or not a review was
				// left.
				flow.addOnCompleteListener(launchTask -> {
					SetScoreLog setScoreLog = new SetScoreLog(app);
					setScoreLog.executeOnExecutor(Executors.newSingleThreadExecutor(),
							setScoreLog.new Request("in_app"));
					finish();
				});
			}
		});
	}

	/**
	 * Confirms the sent comment; OK returns RESULT_OK for five stars and then always calls
	 * getScorePermit.
	 */
	private void showCommentAlert() {
		String title, msg;
		List<CustomButton> customButtons = new ArrayList<>();
		CustomButton customButton = new CustomButton(app.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				if (rating == 5) {
					dialogInterface.dismiss();
					setResult(RESULT_OK);
				}
				getScorePermit();
			}
		});
		customButtons.add(customButton);

		// Recall "1" or "2", the phone and email items in initAdapter, get the call-back message;
		// otherwise the text depends on five stars or not.
		if (selectRecallId.equals("2") || selectRecallId.equals("1")) {// 1為電話 2為email
			title = app.getString(R.string.rating_send_recall_title);
			msg = app.getString(R.string.rating_send_recall_msg);
		} else {
			title = app.getString(R.string.rating_send_title);
			msg = (rating == 5) ? app.getString(R.string.rating_send_great) :
					app.getString(R.string.rating_send_improve);
		}

		JDialog.showDialog(this, title, msg, false, customButtons.toArray());
	}

	/**
	 * Writes the blacklist flag for every stored trip with this driver, then syncs each of those
	 * records with the server.
	 */
	private void setBlackDriver() {
		if (history != null) {
			HistoryDb historyDb = new HistoryDb(Rating.this);
			historyDb.open();
			// The stored flag is set for every record of this driver.
			historyDb.updateIsBlackListDriver(history.getDriver(), 1);
			ArrayList<History> histories = historyDb.getDriverHistory(history.getDriver());
			historyDb.close();

			for (History history : histories) {
				// The loop variable hides the field; each record re-read from the database is
				// synced with its own flag.
				syncBlackList(history);
			}
		}
	}

	/**
	 * Sends one record's blacklist state: setting mode when its flag is set, removal mode
	 * otherwise; the reply is ignored.
	 */
	private void syncBlackList(History history) {
		SetBlackListDriver setBlackListDriver = new SetBlackListDriver(app, new OnTaskCompleted<Boolean>() {
			@Override
			public void onTaskCompleted(Boolean result) {

			}
		});
		setBlackListDriver.executeOnExecutor(Executors.newSingleThreadExecutor(),
				setBlackListDriver.new Request(
						history.getWorkId(),
						history.getDriver(),
						history.isBlackDriver() ?
								SetBlackListDriver.MODE_BLACK_DRIVER_SETTING :
								SetBlackListDriver.MODE_BLACK_DRIVER_REMOVE,
						history.getPoint())
		);
	}

	/**
	 * Shows the trip time; a non-empty address only picks this branch, since the text uses the
	 * destination stored in history or the work, and an empty one falls back to getDestination.
	 */
	private void setAddress(long createTime, String address) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.TAIWAN);
		StringBuilder sb = new StringBuilder();
		sb.append(simpleDateFormat.format(new Date(createTime)));
		if (address != null && address.length() > 0) {
			String location = app.getString(R.string.rating_dispatch_msg).replace("@dest",
					(history == null) ? work.getDispatchState().getDestAddr() : history.getDestAddr());
			sb.append(" ").append(location);
			textTravel.setText(sb);
		} else {
			getDestination();
		}
	}

	/**
	 * 取到終點
	 */
	private void getDestination() {
		AsyncTask<String, Void, ArrayList<LatLng>> task = new GetPath(app, new OnTaskCompleted<ArrayList<LatLng>>() {
			@Override
			public void onTaskCompleted(ArrayList<LatLng> items) {
				// At least two points are required; with fewer the origin text is shown instead.
				if (items != null && items.size() >= 2) {
					AsyncTask<LatLng, Void, ReverseGeocoding.Response> task = new ReverseGeocoding(app, new OnTaskCompleted<ReverseGeocoding.Response>() {
						@Override
						public void onTaskCompleted(ReverseGeocoding.Response destResp) {
							if (destResp != null && destResp.getAddress() != null && destResp.getAddress().getLocation() != null) {
								StringBuilder sb = new StringBuilder();
								SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.TAIWAN);
								sb.append(simpleDateFormat.format(new Date((history == null) ? work.getCreateTime() : history.getCreateTime())));
								String location = app.getString(R.string.rating_dispatch_msg).replace("@dest",
										(destResp.getAddress().getLocaleDisplay().length() > 0 ?
												destResp.getAddress().getLocaleDisplay() :
												destResp.getAddress().getDisplay()));
								sb.append(" ").append(location);
								textTravel.setText(sb);
							} else {
								//找不到就用原始給的地址
								String msg = app.getString(R.string.rating_dispatch_origin_msg)
										.replace("@origin", (history != null) ? history.getOrigAddr() :
												((work.getDispatchState() != null) ? work.getDispatchState().getOrigAddr() : ""));
								textTravel.setText(msg);
							}
						}
					}, app.getMapApiSetting().getType());
					task.executeOnExecutor(Executors.newSingleThreadExecutor(), items.get(items.size() - 1));
				} else {
					//找不到就用原始給的地址
					String msg = app.getString(R.string.rating_dispatch_origin_msg)
							.replace("@origin", (history != null) ? history.getOrigAddr() :
									((work.getDispatchState() != null) ? work.getDispatchState().getOrigAddr() : ""));
					textTravel.setText(msg);
				}
			}
		});
		task.executeOnExecutor(Executors.newSingleThreadExecutor(),
				(history != null ? history.getWorkId() : work.getWorkId()));
	}

	/**
	 * Builds both selection lists with fixed ids and preselects any category and recall already
	 * held, e.g. from setLockRating.
	 */
	private void initAdapter() {
		//意見/表揚adapter
		selectTypeList = new ArrayList<>();
		selectTypeList.add(new SelectItem("44", app.getString(R.string.rating_type_question_fare)));
		selectTypeList.add(new SelectItem("48", app.getString(R.string.rating_type_question_driver)));
		selectTypeList.add(new SelectItem("69", app.getString(R.string.rating_type_question_advice)));

		typeAdapter = new ListSelectCheckboxAdapter(Rating.this, "type", selectTypeList, (selectTypeId.length() > 0) ? selectTypeId : "", isHistoryRecord);
		recyclerType.setAdapter(typeAdapter);

		//回撥方式adapter
		responseMethodList = new ArrayList<>();
		responseMethodList.add(new SelectItem("0", app.getString(R.string.rating_response_method_none)));
		responseMethodList.add(new SelectItem("1", app.getString(R.string.rating_response_method_phone)));
		// The email item carries the profile's mail-confirmed flag; onActivityResult rebuilds it
		// at position 2 after the member page.
		responseMethodList.add(new SelectItem("2", app.getString(R.string.rating_response_method_email),app.getMemberProfile().isMailConfirm()));

		recallAdapter = new ListSelectCheckboxAdapter(Rating.this, "recall", responseMethodList, (selectRecallId.length() > 0) ? selectRecallId : "", isHistoryRecord);
		recyclerRecall.setAdapter(recallAdapter);
	}

	/**
	 * Called with the same "type" and "recall" keys that initAdapter gives the adapters; it stores
	 * the id and recomputes submit, where only ratings 1 and 2 need both selections.
	 */
	public void setSelectId(String key, String selectId) {
		if (key.equals("type")) {
			selectTypeId = selectId;
			btnComment.setEnabled((rating != 1 && rating != 2) || selectRecallId.length() != 0);
			btnComment.setAlpha((rating != 1 && rating != 2) || selectRecallId.length() != 0 ? 1 : 0.6f);
			// The category is remembered only for one or two stars, so other ratings clear the
			// memory.
			memorySelectTypeId = (rating == 1 || rating == 2) ? selectTypeId : ""; //先把type記憶下來(是取不到""的），rating改變則換設定""

		} else if (key.equals("recall")) {
			selectRecallId = selectId;
			btnComment.setEnabled((rating != 1 && rating != 2) || selectTypeId.length() != 0);
			btnComment.setAlpha((rating != 1 && rating != 2) || selectTypeId.length() != 0 ? 1 : 0.6f);
		}
	}

	/**
	 * Clears a selection only if the id matches the current one, then always disables submit.
	 */
	public void setUnSelectId(String key, String selectId) {
		if (key.equals("type")) {
			if (selectId.equals(selectTypeId)) {
				selectTypeId = "";
				memorySelectTypeId = "";
				btnComment.setEnabled(false);
				btnComment.setAlpha(0.6f);
			}
		} else if (key.equals("recall")) {
			if (selectId.equals(selectRecallId)) {
				selectRecallId = "";
				btnComment.setEnabled(false);
				btnComment.setAlpha(0.6f);
			}
		}
	}
}
