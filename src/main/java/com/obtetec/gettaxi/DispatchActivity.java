/*
 * Base activity holding one static DispatchInfo shared by every subclass, saved into the instance
 * state under the key dispatchInfo and read back on restore.
 */
package com.obtetec.gettaxi;

import android.os.Bundle;
import android.os.PersistableBundle;

import com.obtetec.gettaxi.data.DispatchInfo;
import com.obtetec.gettaxi.view.MtaxiActivity;

public abstract class DispatchActivity extends MtaxiActivity {
	public static DispatchInfo dispatchInfo = null;

	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		super.onSaveInstanceState(outState, outPersistentState);
		outState.putSerializable("dispatchInfo", dispatchInfo);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("dispatchInfo", dispatchInfo);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		DispatchInfo di = (DispatchInfo) savedInstanceState.getSerializable("dispatchInfo");
		// A missing or null saved value leaves the current static value in place rather than
		// clearing it.
		if (di != null) {
			dispatchInfo = di;
		}
	}
}
