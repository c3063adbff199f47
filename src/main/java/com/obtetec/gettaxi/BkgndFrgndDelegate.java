/*
 * Callbacks fired when the app goes to background or returns to foreground.
 */
package com.obtetec.gettaxi;

import android.content.Context;

public interface BkgndFrgndDelegate{
	void onBackground();
	void onForeground(Context ctx);
}
