/*
 * Polls the state of the app's focused work on a repeating timer and calls getOffNotify on the
 * current chat screen when a result has state 6. startPollingWorkState builds a self-reposting
 * Runnable on a Handler. Each tick runs GetWorkIdState on a shared three-thread pool, and its
 * result reaches onGetState through getWorkStateHandler. stopPollingWorkState removes the callback
 * and drops the activity.
 */
package com.obtetec.gettaxi.chatting.utils;

import android.app.Activity;
import android.os.Handler;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.asynctask.GetWorkIdDetail;
import com.obtetec.gettaxi.asynctask.GetWorkIdState;
import com.obtetec.gettaxi.chatting.activity.ChatActivity;
import com.obtetec.gettaxi.chatting.activity.ChatListActivity;
import com.obtetec.gettaxi.chatting.activity.ChatPhotoActivity;
import com.obtetec.gettaxi.data.Work;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChatGetWidStatus {

	private static ChatGetWidStatus sInstance;
	private static final int DEFAULT_MAX_WORK = 3;
	private Handler mHandler = null;
	private Runnable mRunnable;
	private Activity mActivity;
	private static ExecutorService executorService;
	private TaxiApp mTaxiApp;
	
	public static ChatGetWidStatus getInstance() {
		if (sInstance == null) {
			sInstance = new ChatGetWidStatus();
		}
		return sInstance;
	}
	
	ChatGetWidStatus() {
		mTaxiApp = (TaxiApp)TaxiApp.getAppContext();
	}
	
	/**
	 * A null result is ignored, and polling goes on at the next tick.
	 */
	private OnTaskCompleted<Work> getWorkStateHandler = new OnTaskCompleted<Work> () {
		@Override
		public void onTaskCompleted(Work workItem) {
			if(workItem != null) {
				onGetState(workItem);
			}
		}
	};

	protected OnTaskCompleted<GetWorkIdDetail.Response> getWorkDetailHandler = new OnTaskCompleted<GetWorkIdDetail.Response> () {
		@Override
		public void onTaskCompleted(GetWorkIdDetail.Response result) {
		}
	};

	public void startPollingWorkState(Activity activity) {
		mActivity = activity;
		final String workId = ChatGlobalVars.getWorkId();
		// The runnable is built only when none exists and a focused work id exists, so nothing is
		// posted without an id. The id is captured once, so a later change of focus does not
		// affect a running poll.
		if(mHandler == null && workId != null) {
			// postDelayed takes milliseconds, so the setting is multiplied by 1000: for example, 5
			// becomes 5000 ms.
			final long RIDE_CEP_DURATION = mTaxiApp.getDispatchSettings().getRideCepDuration() * 1000;
			// A Handler binds to the calling thread's Looper, so this must run on a thread that
			// has one, such as the main thread.
			mHandler = new Handler();
			mRunnable = new Runnable() {
				@Override
				public void run() {
					getWorkState(workId);

					//重複性codes
					mHandler.postDelayed(this, RIDE_CEP_DURATION);
				}
			};
		}
		if(mHandler != null) {
			// The first query runs after 100 ms, and each later one follows the previous one by
			// RIDE_CEP_DURATION.
			mHandler.postDelayed(mRunnable, 100);
		}
	}
	
	public void stopPollingWorkState() {
		// Once this is cleared, results that arrive after the stop match no activity type in
		// onGetState and do nothing.
		mActivity = null;
		if(mHandler != null && mRunnable != null) {
			mHandler.removeCallbacks(mRunnable);
			// Nulling both lets the next start build a new runnable for the work id current at
			// that time.
			mRunnable = null;
			mHandler = null;
		}
	}

	private void getWorkState(String workId) {
		if(executorService == null) {
			executorService = Executors.newFixedThreadPool(DEFAULT_MAX_WORK);
		}
		GetWorkIdState taskWorkIdState = new GetWorkIdState(mTaxiApp, getWorkStateHandler, getWorkDetailHandler);
		// The query runs off the main thread, and its Work result comes back through
		// getWorkStateHandler.
		taskWorkIdState.executeOnExecutor(executorService, workId, "0");
	}
	
	private void onGetState(Work workItem) {
		// The activity's type decides which screen's getOffNotify is called, and any other
		// activity is left alone.
		if(workItem != null && workItem.getState() == 6) {
			if(mActivity instanceof ChatActivity) {
				((ChatActivity)mActivity).getOffNotify();
			} else if(mActivity instanceof ChatListActivity ) {
				((ChatListActivity)mActivity).getOffNotify();
			} else if(mActivity instanceof ChatPhotoActivity ) {
				((ChatPhotoActivity)mActivity).getOffNotify();
			}	
		}
	}
}
