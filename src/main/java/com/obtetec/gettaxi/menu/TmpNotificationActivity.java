/*
 * On creation, shows a MenuNotificationLogFragment tagged "push" through the base activity's
 * startFragment.
 */
package com.obtetec.gettaxi.menu;

import android.os.Bundle;

import com.obtetec.gettaxi.BaseActivity;

public class TmpNotificationActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startFragment(new MenuNotificationLogFragment(), "push", false);
	}

}
