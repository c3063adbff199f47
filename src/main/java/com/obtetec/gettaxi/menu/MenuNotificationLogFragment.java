/*
 * Lists the push notification records stored in the local database and opens a detail fragment for
 * the tapped one. When the view is created, a background request fetches the user's booking
 * orders. If the result reports no undone orders, the records tied to the booking state list page
 * are deleted and the list is reloaded. Every onResume also rebuilds the adapter from the
 * database, so the list always shows what is stored at that moment.
 */
package com.obtetec.gettaxi.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.adapter.NotificationAdapter;
import com.obtetec.gettaxi.asynctask.GetBookingOrder;
import com.obtetec.gettaxi.bean.PushRecBean;
import com.obtetec.gettaxi.data.BookingState;
import com.obtetec.gettaxi.pay.PayDB;
import com.obtetec.gettaxi.view.MtaxiButton;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MenuNotificationLogFragment extends BaseFragment{
	private MtaxiButton btnBack;
	private ListView listNotification;
	private NotificationAdapter notificationAdapter;
	private ArrayList<PushRecBean> notificationList;
	private ArrayList<BookingState> undoneOrderList;
	private GetBookingOrder getBookingOrder;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_menu_notification_log, container, false);
		
		findView(view);
		setListener();
		init();
		
		// The inflated view goes through the base class rather than being returned directly.
		return super.onCreateView(view);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading here, rather than once in onCreateView, picks up records added or deleted
		// while the fragment was away.
		setNotificationList();
	}
	
	private void findView(View view){
		btnBack = (MtaxiButton) view.findViewById(R.id.btn_back);
		listNotification = (ListView) view.findViewById(R.id.list_notification);
	}

	private void setListener(){
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			};
		});
		
		listNotification.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				MenuNotificationContentFragment toFragment = new MenuNotificationContentFragment();		
				// The item comes from the adapter, so the position matches the list the user
				// currently sees.
				PushRecBean pushData = (PushRecBean)notificationAdapter.getItem(position);
				
				Bundle bundle = new Bundle();
				bundle.putSerializable("push", pushData);
				toFragment.setArguments(bundle);
				
				startFragment(toFragment, "push_content");
			}
		});
	}
	
	private void init(){
		getBookingState();
	}
	
	private void setNotificationList(){
		PayDB payDB = new PayDB(activity);
		payDB.open();
		notificationList = payDB.getPushRecList();
		payDB.close();
		
		notificationAdapter = new NotificationAdapter(activity, notificationList);
		listNotification.setAdapter(notificationAdapter);
	}
	
	/**
	 * This walks the notificationList that onResume loaded, so it depends on that load having
	 * happened first.
	 */
	private void filterDoneBookingOrder(){
		// if exist booking order, do not delete it's log
		if (undoneOrderList == null || undoneOrderList.size() == 0) {
			for (PushRecBean rec : notificationList) {
				if (rec.getPageId() != null && rec.getPageId().equals("bookingstatelist")) {
					// Only the database row is removed, not the element of notificationList, so
					// the loop does not modify the list it iterates.
					deletePushRecBean(rec);
				}
			}
		}
		// Reloading from the database drops the deleted rows from the screen.
		setNotificationList();
	}
	
	/**
	 * Only the first inner list is kept as the undone orders. A null result does nothing. An empty
	 * outer list leaves undoneOrderList unchanged (null at first), so the deletion still runs.
	 */
	private OnTaskCompleted<ArrayList<ArrayList<BookingState>>> getBookingStateHandler = new OnTaskCompleted<ArrayList<ArrayList<BookingState>>>() {
		@Override
		public void onTaskCompleted(ArrayList<ArrayList<BookingState>> result) {
			if(result!=null){
				if(result.size()>0){
					undoneOrderList = result.get(0);
				}
				
				filterDoneBookingOrder();
			}
		}
	};
	
	private void getBookingState(){
		getBookingOrder = new GetBookingOrder(app, getBookingStateHandler);
		// A fresh single-thread executor is made for each request.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		getBookingOrder.executeOnExecutor(executor, getBookingOrder.new Request(getString(R.string.appTypeNew), app.getPhone()));
		// shutdown still lets the submitted task finish, and then the thread ends.
		executor.shutdown();
	}
	
	private void deletePushRecBean(PushRecBean pushRecBean) {
		PayDB payDB = new PayDB(activity);
		payDB.open();
		payDB.deletePushRec(pushRecBean.getNotifyId());
		payDB.close();
	}
}
