/*
 * Shows a coupon screen with three swipeable pages (enter, use, past), each a fragment held by a
 * ViewPager adapter, with a TabLayout kept in step with the pager. onCreate inflates the layout,
 * looks up the views, attaches click handlers and only then builds the pages, because each later
 * step uses the views found first. An optional "tabPosition" intent extra picks the starting page.
 * Without it, the first page is shown, a registered FragmentSkipInterface is handed the pager, and
 * the intent extras become the first fragment's arguments. The back, help and share controls close
 * the screen, open a help web page or switch to the share page.
 */
package com.obtetec.gettaxi.menu;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.obtetec.gettaxi.MWebView;
import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.adapter.ViewPagerFragmentAdapter;
import com.obtetec.gettaxi.data.Page;
import com.obtetec.gettaxi.view.MtaxiButton;

import java.util.ArrayList;
import java.util.List;

public class MenuEnterCoupon extends ModuleActivity {
	/**
	 * Callback registered through setFragmentSkipInterface; skipToFragment hands it the ViewPager
	 * so the callback can move the pager itself.
	 */
	public interface FragmentSkipInterface {
		void gotoFragment(ViewPager view);
	}
	
	
	public MtaxiButton btnBack;
	
	public MtaxiButton btnHelp,btnShareInfo;
	public LinearLayout btnShare;
	public ViewPager mViewPager;
	public TabLayout cTablayout;
	public ViewPagerFragmentAdapter myFragmentAdapter;
	public FragmentSkipInterface mFragmentSkipInterface;
	public List<String> tabs = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_enter_coupon);
		findView();
		setListener();
		init();
	}


	private void init(){
		setViewPager();

		// Must run after setViewPager has set the adapter; setTabLayout then clears the tabs this
		// call created and adds its own titled ones.
		cTablayout.setupWithViewPager(mViewPager);

		setTabLayout();

		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			// getInt returns 0 for a missing key, so an absent extra and an explicit 0 both take
			// the else branch.
			if(bundle.getInt("tabPosition") != 0){
				int tabPosition = bundle.getInt("tabPosition");
				cTablayout.getTabAt(tabPosition -1).select();

				mViewPager.setCurrentItem(tabPosition);
			}else {
				mViewPager.setCurrentItem(0);
				// Does nothing unless a FragmentSkipInterface was registered before this point.
				skipToFragment();
				// The intent extras are passed to the adapter's first fragment as its arguments.
				myFragmentAdapter.getItem(0).setArguments(bundle);
			}
		}
		// The help button is hidden for these app type values read from resources; for any other
		// value it stays visible.
		if(app.getString(R.string.appTypeNew).equals("123") || app.getString(R.string.appTypeNew).equals("168")
				|| app.getString(R.string.appTypeNew).equals("123") || app.getString(R.string.appTypeNew).equals("tmcCallCar")) {
			btnHelp.setVisibility(View.GONE);
		}
	}

	private void findView(){
		btnBack = (MtaxiButton) this.findViewById(R.id.btn_back);
		mViewPager = (ViewPager) this.findViewById(R.id.viewPager);
		cTablayout = (TabLayout) this.findViewById(R.id.tab_coupon);
		btnHelp = (MtaxiButton) this.findViewById(R.id.btn_help);
		btnShare = (LinearLayout) this.findViewById(R.id.btn_share);
		btnShareInfo = (MtaxiButton) this.findViewById(R.id.btn_share_info);
	}

	public void setTabLayout(){
		cTablayout.removeAllTabs();
		
		// Titles are appended to the shared tabs list in the same order as the fragments are added
		// in setViewPager.
		tabs.add(app.getString(R.string.menu_coupon_edit_num_title));
		tabs.add(app.getString(R.string.menu_coupon_list_title));
		tabs.add(app.getString(R.string.menu_coupon_past_title));

		for(int i = 0 ; i < tabs.size(); i++) {

			TabLayout.Tab tabOne = cTablayout.newTab().setText(tabs.get(i));
			cTablayout.addTab(tabOne);
		}
	}

	private void setViewPager(){
		MenuCouponFragmentEnter fragmentFirstData = new MenuCouponFragmentEnter();
		MenuCouponFragmentUse fragmentSecondData = new MenuCouponFragmentUse();
		MenuCouponFragmentPast fragmentThirdData = new MenuCouponFragmentPast();
		List<Fragment> listFragment = new ArrayList<Fragment>();
		listFragment.add(fragmentFirstData);
		listFragment.add(fragmentSecondData);
		listFragment.add(fragmentThirdData);

		myFragmentAdapter = new ViewPagerFragmentAdapter(getSupportFragmentManager(), listFragment);
		mViewPager.setAdapter(myFragmentAdapter);
	}

	private void setListener(){
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		btnHelp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The help page opens only when the URL resource is non-empty; otherwise the tap
				// does nothing.
				if (app.getString(R.string.coupon_help_url) !=null && app.getString(R.string.coupon_help_url).length() > 0){
					MWebView.open(MenuEnterCoupon.this, null, app.getString(R.string.menu_coupon_title), app.getString(R.string.coupon_help_url), true);
				}

			}
		});

		btnShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changePage(Page.PAGE_SHARE, null, null);
			}
		});
		// Both share controls lead to the same share page.
		btnShareInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changePage(Page.PAGE_SHARE, null, null);
			}
		});
	}

	public void setFragmentSkipInterface(FragmentSkipInterface fragmentSkipInterface) {
		mFragmentSkipInterface = fragmentSkipInterface;
	}

	public void skipToFragment(){
		if(mFragmentSkipInterface !=null) {
			mFragmentSkipInterface.gotoFragment(mViewPager);
		}
	}
}
