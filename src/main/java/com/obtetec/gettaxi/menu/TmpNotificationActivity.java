package com.obtetec.GetTaxi.Menu;

import android.os.Bundle;

import com.obtetec.GetTaxi.BaseActivity;

public class TmpNotificationActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity's only content is the notification log fragment, tagged "push".
		startFragment(new MenuNotificationLogFragment(), "push", false);
	}

}
