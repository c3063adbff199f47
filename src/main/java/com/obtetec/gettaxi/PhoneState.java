/*
 * Checks whether the device can place a call and builds the title and message texts for the
 * caller's dialogs, leaving them in the public fields mTitle and mMessage.
 */
package com.obtetec.gettaxi;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Class用来判断电话状态
 *
 * 判断是否能打电话
 *
 */
public class PhoneState {

	public String mTitle;
	public String mMessage;

	public PhoneState() {
	}

	/**
	 * Tests in order for the telephony feature, a phone radio and a ready SIM, and returns false
	 * at the first failure. When silent, only mMessage is set and mTitle keeps its previous value;
	 * otherwise a helper fills both.
	 */
	public boolean capableToDial(TaxiApp ctx, boolean silent) {

		if (!ctx.isTelephonyFeature()) {
			if (silent) {
				mMessage = ctx.getString(R.string.phone_state_dispatch_no_function);
			} else {
				noPhone(ctx.getApplicationContext());
			}

			return false;
		}

		TelephonyManager tm = (TelephonyManager) ctx.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		tm.getPhoneType();

		if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			if (silent) {
				mMessage = ctx.getString(R.string.phone_state_no_service_area_msg);
			} else {
				noSignal(ctx.getApplicationContext());
			}
			return false;
		}

		if (tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
			if (silent) {
				mMessage = ctx.getString(R.string.phone_state_dispatch_no_sim);
			} else {
				noSim(ctx.getApplicationContext());
			}
			return false;
		} 

		return true;
	}

	public void dialConfirmation(Context ctx, String phone, String group) {

		// A null or empty number returns early and leaves mTitle and mMessage unchanged.
		if ((phone == null) || (phone.length() <= 0))
			return;

		// Keeps only the part before the first p or P, so "0212345678p123" becomes "0212345678"; a
		// string that starts with p leaves an empty number.
		String[] phoneStrings = phone.split("[pP]");
		phone = phoneStrings[0];

		mMessage = "";

		if (phone.startsWith("55178")) {
			// The template's @phone placeholder is replaced with the trimmed number.
			mMessage += ctx.getString(R.string.phone_state_call_msg).replace("@phone", phone);
		} else {
			mMessage = ctx.getString(R.string.phone_state_call_msg).replace("@phone", phone);
		}

		mTitle = ctx.getString(R.string.focus_on);
	}

	private void noPhone(Context ctx) {
		mTitle = ctx.getString(R.string.phone_state_no_function);
		mMessage = ctx.getString(R.string.phone_state_no_function_msg);
	}

	private void noSim(Context ctx) {
		mTitle = ctx.getString(R.string.phone_state_no_sim);
		mMessage = ctx.getString(R.string.phone_state_no_sim_msg);
	}

	private void noSignal(Context ctx) {
		mTitle = ctx.getString(R.string.phone_state_no_service_area);
		mMessage = ctx.getString(R.string.phone_state_no_service_area_msg);
	}
}
