/*
 * Shows the rider's payment coupons, lets them pick one, and returns it to the caller as the
 * "coupon" extra with RESULT_OK; the close button returns RESULT_CANCELED instead. onCreate binds
 * the views, installs the listeners, then calls init. init reads the filter inputs from the
 * launching intent. It reuses the coupons cached on the member profile when there are more than
 * one and the stored last_get_coupon time is under 180000 ms old; otherwise it fetches them with
 * GetCouponV6. Both paths end in orderCouponList, which sets each coupon's region, busy and
 * condition flags and fills the adapter. The click handler later reads those flags to refuse a
 * choice with a dialog.
 */
package com.obtetec.gettaxi.pay;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.adapter.CouponAdapter;
import com.obtetec.gettaxi.asynctask.GetCouponV6;
import com.obtetec.gettaxi.bean.PayCouponBean;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ClickableRecyclerView;
import com.obtetec.util.JDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 點選優惠類型的頁面<br>
 */
public class PaySelectCoupon extends ModuleActivity {
	public MtaxiButton btnClose;
	public ClickableRecyclerView couponRecyclerView;
	/**
	 * Given to CouponAdapter when the adapter is built; orderCouponList fills a local list of the
	 * same name and pushes it in through couponAdapter.clear and addAll.
	 */
	public ArrayList<PayCouponBean> couponList = new ArrayList<>();
	/**
	 * Callflags that coupon.getCallflag() is matched against for grouping and for
	 * isConditionEnable; it is null when the extra is missing, and every reader checks for that.
	 */
	public ArrayList<String> couponFlagList = new ArrayList<String>();	// 各類優惠券代碼
	public String couponType;	// 可使用的優惠券類型
	public String usedCoupon;	// 已使用的優惠券
	public String welfare;
	public ArrayList<String> busyBusiness;
	public ArrayList<String> regionEnableFlagList;
	/**
	 * Set only when the intent has "welfareDflag"; while it is null or empty, the click handler
	 * skips the welfare lock.
	 */
	public ArrayList<String> welfareDflagList;
	/**
	 * Switches the grouping rule in orderCouponList and adds the VVIP entry at the top of the
	 * list.
	 */
	public boolean isEnableVVIP;
	/**
	 * When true, isBusyDisable always returns false.
	 */
	public boolean isPreFare;
	public CouponAdapter couponAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_select_coupon);
		setView();
		setListener();
		// init must come after setView, because initCouponAdapter attaches to couponRecyclerView.
		init();
	}
	
	private void init() {
		app = (TaxiApp)getApplicationContext();
		
		// 取得所有可用優惠券 tag
		Intent intent = getIntent();
		couponType = intent.getStringExtra("coupon_type");
		if (couponType == null) {
			couponType = "";
		}
		couponFlagList = (ArrayList)intent.getSerializableExtra("couponFlagList");
		
		usedCoupon = intent.getStringExtra("used_coupon");
		if(usedCoupon == null) {
			usedCoupon = "";
		}
		isEnableVVIP = intent.getBooleanExtra("isEnableVVIP", false);
		isPreFare = intent.getBooleanExtra("isPreFare", false);
		regionEnableFlagList = (ArrayList)intent.getSerializableExtra("regionEnableFlagList");
		busyBusiness = (ArrayList)intent.getSerializableExtra("busyBusiness");
		if(intent.hasExtra("welfareDflag")){
			welfare = intent.getStringExtra("welfare");
			welfareDflagList = (ArrayList<String>) intent.getSerializableExtra("welfareDflag");
		}
		// The adapter exists before any data arrives, so both the cached path and the fetch
		// callback can fill it through clear and addAll.
		initCouponAdapter();
		
		// 取得優惠清單
		// 如果會員資料有已取得的優惠券資訊，且取得優惠券的時間距離目前時間 3 分鐘內，就使用會員資料的優惠券資訊
		if(app.getMemberProfile().getCoupon() != null && app.getMemberProfile().getCoupon().size() > 1
				&& System.currentTimeMillis() - app.getSharedPreferences(
				"PickTeam",
				Activity.MODE_PRIVATE).getLong("last_get_coupon", 0) < 180000) {
			orderCouponList(app.getMemberProfile().getCoupon());
		} else {
			// The fetch callback stores the result on the member profile, so a later visit within
			// the time window can reuse it.
			getCouponV6();
		}
	}
	
	private void setView() {
		btnClose = PaySelectCoupon.this.findViewById(R.id.btn_close);
		couponRecyclerView = PaySelectCoupon.this.findViewById(R.id.recyclerView_coupon);
	}
	
	public final void initCouponAdapter() {
		couponAdapter = new CouponAdapter(this, couponList, usedCoupon);
		couponRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		couponRecyclerView.setAdapter(couponAdapter);
	}
	
	private void setListener() {
		btnClose.setOnClickListener(close);
		couponRecyclerView.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
			@Override
			public void onClick(View view, int position, int id) {
				// Checks run in this order: region, then busy, then welfare. The first one that
				// fails shows a dialog and keeps the page open; only a coupon that passes all
				// three is returned.
				PayCouponBean coupon = couponAdapter.getItem(position);
				if (!coupon.isRegionEnable()) {
					JDialog.showDialog(PaySelectCoupon.this, app.getString(R.string.note),
							coupon.getRegionDisableMsg(),
							app.getString(R.string.iknow),
							null, (dialog, which) -> dialog.dismiss(),
							false, null, -1);
					return;
				}
				
				if (!coupon.isBusyEnable()) {
					JDialog.showDialog(PaySelectCoupon.this, app.getString(R.string.note),
							app.getString(R.string.coupon_check_busy_msg),
							app.getString(R.string.iknow), null,
							(dialog, which) -> dialog.dismiss(), false, null, -1);
					return;
				}
				
				// The message puts the welfare value in place of the "@welfare" placeholder.
				if(welfareDflagList != null && welfareDflagList.size() > 0 && isLockWelfare(coupon)){
					JDialog.showDialog(PaySelectCoupon.this, app.getString(R.string.note),
							app.getString(R.string.welfare_pay_disable).replace("@welfare", welfare),
							app.getString(R.string.understand),
							null, (dialog, which) -> dialog.dismiss(), false, null, -1);
					return;
				}
				// Reuses the incoming intent, so the caller gets its original extras back with
				// "coupon" added.
				Intent intent = getIntent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("coupon", coupon);
				intent.putExtras(bundle);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		
		couponRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// Fires on each downward scroll event once the list cannot move further down, so
				// the toast can repeat.
				if (dy > 0 && !couponRecyclerView.canScrollVertically(1)) {
					Toast.makeText(PaySelectCoupon.this, app.getString(R.string.mpoint_record_bottom),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/** 關閉鈕事件 */
	public View.OnClickListener close = v -> {
		setResult(RESULT_CANCELED);
		finish();
	};
	
	/** GetCoupon */
	private void getCouponV6() {
		// The loading dialog is shown only while the activity is alive; the callback cancels it on
		// both success and failure.
		if (!isDestroy() && !isFinishing()) {
			JDialog.showLoading(this, app.getString(R.string.waiting));
		}
		GetCouponV6 getCouponV6 = new GetCouponV6(app, getCouponV6Handler);
		// A new single-thread executor is made for each fetch; calling shutdown after submitting
		// lets the queued task finish and then ends the thread.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		getCouponV6.executeOnExecutor(executor,
				getCouponV6.new Request("", "D", "0"));
		executor.shutdown();
	}
	
	/** GetCoupon Callback */
	public OnTaskCompleted<ArrayList<PayCouponBean>> getCouponV6Handler = new OnTaskCompleted<ArrayList<PayCouponBean>>() {
		@Override
		public void onTaskCompleted(ArrayList<PayCouponBean> result) {
			JDialog.cancelLoading();
			// A null result counts as failure: a dialog is shown, then the page finishes without
			// calling setResult, so the caller gets the default RESULT_CANCELED.
			if(result != null) {
				app.getMemberProfile().setCoupon(result);
				// 清單排序
				orderCouponList(result);
			} else {	// 查詢優惠失敗，提示後關閉頁面
				JDialog.showDialog(PaySelectCoupon.this, app.getString(R.string.note),
						app.getString(R.string.no_resp),
						app.getString(R.string.iknow), null,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				}, false, null, -1);
			}
		}
	};
	
	/**
	 * 加入 VVIP 為可支付優惠
	 */
	public final PayCouponBean addVVIPCoupon() {
		PayCouponBean vvipCoupon = new PayCouponBean();
		// isCouponEnableWelfare matches this "VVIP" string, so this entry always passes the
		// welfare lock; all three enable flags are true, so the click checks pass too.
		vvipCoupon.setCoupon("VVIP");	// 判斷是否為 VVIP 用
		vvipCoupon.setEdate("");
		vvipCoupon.setBusyEnable(true);
		vvipCoupon.setRegionEnable(true);
		vvipCoupon.setConditionEnable(true);
		vvipCoupon.setS_txt(app.getString(R.string.coupon_type_vvip));
		return vvipCoupon;
	}
	
	/**
	 * 加入 不使用優惠 為可支付優惠
	 */
	public final PayCouponBean addUnusedCoupon() {
		// 加入不用優惠券選項
		PayCouponBean unusedCoupon = new PayCouponBean();
		// isCouponEnableWelfare matches "noUse" the same way, so choosing not to use a coupon is
		// never blocked.
		unusedCoupon.setCoupon("noUse");	// 判斷是否為不使用優惠券用
		unusedCoupon.setEdate("");
		unusedCoupon.setBusyEnable(true);
		unusedCoupon.setRegionEnable(true);
		unusedCoupon.setConditionEnable(true);
		unusedCoupon.setS_txt(app.getString(R.string.coupon_type_no_use));
		return unusedCoupon;
	}
	
	/**
	 * 設定清單內容，排列方式為「VVIP>不使用優惠>可支援優惠類型>其他」
	 * 
	 * @param list
	 *            待排序的物件
	 */
	public final void orderCouponList(ArrayList<PayCouponBean> list) {
		// 分粹資料
		ArrayList<PayCouponBean> couponList = new ArrayList<PayCouponBean>();
		ArrayList<PayCouponBean> couponList1 = new ArrayList<PayCouponBean>();
		ArrayList<PayCouponBean> couponList2 = new ArrayList<PayCouponBean>();
		if (list != null && list.size() > 0) {
			for (PayCouponBean coupon : list) {
				// Cached beans from the member profile are reused between calls, so flags set
				// false by an earlier ordering must be reset before the checks run again.
				coupon.setRegionEnable(true); 	// 區域設定排除預設 true
				coupon.setBusyEnable(true);		// 車資不足排除預設 true
				coupon.setConditionEnable(true);// 扣款條件排除預設 true
				// 歸屬各組物件
				if (!isEnableVVIP && couponFlagList != null && couponFlagList.contains(coupon.getCallflag())) {
					couponList1.add(coupon);
				} else if(isEnableVVIP && (!isRegionDisable(coupon) && !isBusyDisable(coupon) && isConditionEnable(coupon))) {
					couponList1.add(coupon);
				} else {
					couponList2.add(coupon);
				}
			}
			// 依照種類搜尋的結果置於最上方
			couponList.addAll(couponList1);
			// 其他不是搜尋的種類結果置於後方
			couponList.addAll(couponList2);
		}
		
		// 可使用 VVIP 時置於最上方
		if(isEnableVVIP) {
			// Final order with VVIP is [VVIP, noUse, group 1, group 2]; without it, [noUse, group
			// 1, group 2]. A null or empty input still lists these added entries.
			couponList.add(0, addVVIPCoupon());
		}
		// 加入不使用優惠券選項
		couponList.add(isEnableVVIP ? 1 : 0, addUnusedCoupon());
		couponAdapter.clear();
		couponAdapter.addAll(couponList);
	}
	
	/**
	 * 區域設定排除條件，取得清單中不在區域設定條件中的優惠券做排除
	 */
	public final boolean isRegionDisable(PayCouponBean coupon) {
		// A null regionEnableFlagList means no region limit. Otherwise any coupon whose callflag
		// is not in the list is disabled, and that includes a null callflag unless the list holds
		// null.
		if (regionEnableFlagList == null ||
				(regionEnableFlagList != null && regionEnableFlagList.contains(coupon.getCallflag()))) {
			return false;
		}
		
		coupon.setRegionEnable(false);
		if(coupon.getCallflag() != null) {
			// The alert text is looked up by callflag; when there is no entry, the bean keeps
			// whatever region message it already had.
			LinkedHashMap<String, String> couponAlertMsg = app.getCouponAlert();
			if(couponAlertMsg.containsKey(coupon.getCallflag())) {
				coupon.setRegionDisableMsg(couponAlertMsg.get(coupon.getCallflag()));
			}
		}
		
		return true;
	}
	
	/**
	 * 車資不足排除條件，已有預付車資時不排除<br>
	 * 排除條件：<br>
	 * vip 對應 G<br>
	 * pa85 對應 H<br>
	 * pd85 對應 K<br>
	 * super 對應 F<br>
	 * diamond 對應 I<br>
	 * @param coupon
	 * @return
	 */
	public final boolean isBusyDisable(PayCouponBean coupon) {
		if (isPreFare) return false;
		
		if(busyBusiness != null && busyBusiness.size() > 0 && coupon.getCallflag() != null) {
			// Returns on the first type that matches the coupon's callflag; types without a case
			// are ignored, and a null or empty list disables nothing.
			for(String type : busyBusiness) {
				switch (type) {
					case "vip": {
						if(coupon.getCallflag().equals("G")) {
							coupon.setBusyEnable(false);
							return true;
						}
						break;
					}
					case "pa85": {
						if(coupon.getCallflag().equals("H")) {
							coupon.setBusyEnable(false);
							return true;
						}
						break;
					}
					case "pd85": {
						if(coupon.getCallflag().equals("K")) {
							coupon.setBusyEnable(false);
							return true;
						}
						break;
					}
					case "super": {
						if(coupon.getCallflag().equals("F")) {
							coupon.setBusyEnable(false);
							return true;
						}
						break;
					}
					case "diamond": {
						if(coupon.getCallflag().equals("I")) {
							coupon.setBusyEnable(false);
							return true;
						}
						break;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * 排除不能使用的扣款優惠，優惠代碼須在 couponFlagList 中<br>
	 */
	public final boolean isConditionEnable(PayCouponBean coupon) {
		// Clears the flag as well as returning false, so the click handler and adapter see the
		// same result as the grouping.
		if(couponFlagList == null || couponFlagList.size() <= 0 || coupon.getCallflag() == null || !couponFlagList.contains(coupon.getCallflag())) {
			coupon.setConditionEnable(false);
			return false;
		}
		coupon.setConditionEnable(true);
		return true;
	}
	
	/**
	 * 有勾選福利金，就鎖定優惠券只留下福利金可支援的類型CouponFlag
	 * 
	 * @param coupon
	 *            優惠券物件
	 * @return true-鎖定優惠券，只留下福利金可支援的類型CouponFlag<br>
	 *         false-福利金可支援此優惠券
	 */
	public final boolean isLockWelfare(PayCouponBean coupon){
		// Starts locked, and any welfare flag that accepts the coupon unlocks it. An empty list
		// would leave it locked, but the click handler calls this only with a non-empty list.
		boolean result=true;
		// 判斷是否有勾選福利金
		if(welfareDflagList != null && welfareDflagList.size()>0){
			for(String welfare:welfareDflagList){
				if(isCouponEnableWelfare(welfare,coupon))
					result=false;
			}
		}
		return result;
	}
	
	/**
	 * 判斷優惠券是否能使用福利金
	 * @param welfare
	 *            福利金CouponFlag
	 * @param coupon
	 *            優惠券物件
	 * @return true-可以使用福利金<br>
	 *         false-不可使用福利金
	 */
	public final boolean isCouponEnableWelfare(String welfare,PayCouponBean coupon){
		boolean result=false;
		if(coupon!=null&&(coupon.getCoupon().equals("VVIP")||
                coupon.getCoupon().equals("noUse")||
				(coupon.getCallflag() != null && (coupon.getCallflag().equals("A")||
				coupon.getCallflag().equals("B")||
				(welfare.equals("P_") && coupon.getCallflag().equals("G"))||
				(welfare.equals("P8") && coupon.getCallflag().equals("I"))||
				(welfare.equals("P7") && coupon.getCallflag().equals("F")))))){
			result= true;
		}
		return result;
	}
}
