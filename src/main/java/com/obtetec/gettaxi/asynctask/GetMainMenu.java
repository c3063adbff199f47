/*
 * Loads the main menu ad list, from the server on the first successful call in the process and
 * from the local database after that. The private static checked flag is shared by every instance,
 * and only this class sets it. It is set only once a fetched list has been written to
 * MainMenuAdDb, so a failed fetch leaves the next task fetching again. If the cached read throws,
 * the code falls through to a fresh network fetch. The list, or null on failure, goes to the
 * listener on the UI thread.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.MainMenuAd;
import com.obtetec.gettaxi.database.MainMenuAdDb;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMainMenu extends AsyncTask<String, Void, ArrayList<MainMenuAd>> {

	private TaxiApp app;
	private OnTaskCompleted<ArrayList<MainMenuAd>> listener;
	/**
	 * Once set true it is never set back in this class, so later tasks in the same process read
	 * only the database.
	 */
	private static boolean checked = false;
	
	public GetMainMenu(TaxiApp app, OnTaskCompleted<ArrayList<MainMenuAd>> listener) {
		this.app = app;
		this.listener = listener;
	}

	@Override
	protected ArrayList<MainMenuAd> doInBackground(String... args) {

		// once fetched in this process, serve the cached menu from the local database
		if(checked) {
			MainMenuAdDb menuDb = new MainMenuAdDb(app);
			try {
				menuDb.open();
				ArrayList<MainMenuAd> results = menuDb.getAll();
				return results;
			} catch (Exception e) {
				CrashUtil.logException(e);
			} finally {
				menuDb.close();
			}
		}
		
		try {
			HttpConnection http = new HttpConnection();
			HashMap<String, String> map = new HashMap<String, String>();

			map.put("appId", app.getString(R.string.appTypeNew));
			map.put("phoneNum", app.getPhone());
			map.put("mobileType", "android");
			map.put("locale", app.getString(R.string.tmc_locale));
			map.put("style", "0");
			map.put("chgDateTime", "");

			http.setUrl("https://ap.service.example:40064/dynamicicon/queryjiugonggeicon1");
			http.post(map);

			// An empty or missing body returns null before the cache is touched, so the stored
			// menu and the flag stay as they were.
			if(http.getResponseData() == null || http.getResponseData().isEmpty()) {
				return null;
			}

			JSONObject body = new JSONObject(http.getResponseData());
			JSONArray jsonAdList = body.getJSONArray("MainPage");

			ArrayList<MainMenuAd> adList = MainMenuAd.initByJsonArray(jsonAdList);

			MainMenuAdDb menuDb = new MainMenuAdDb(app);
			menuDb.open();
			try {
				// The cache is replaced wholesale, deleting before inserting, so entries dropped
				// by the server do not linger.
				menuDb.deleteAll();
				menuDb.insertAll(adList);
			} finally {
				menuDb.close();
			}
			// This is set only after the write succeeds, so the cached path is used only when the
			// database holds a fetched list.
			checked = true;

			return adList;

		} catch (Exception e) {
			CrashUtil.logException(e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(ArrayList<MainMenuAd> results) {
		super.onPostExecute(results);

		if(listener != null) {
			listener.onTaskCompleted(results);
		}
	}
}
