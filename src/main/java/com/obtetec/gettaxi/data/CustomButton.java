/*
 * Pairs a button caption with a DialogInterface click listener; the no-argument form leaves an
 * empty caption and a null listener, so readers of getListener must allow null.
 */
package com.obtetec.gettaxi.data;

import android.content.DialogInterface;

public class CustomButton {

	private String title = "";
	private DialogInterface.OnClickListener listener = null;
	
	public CustomButton() {
	}
	
	public CustomButton(String title, DialogInterface.OnClickListener listener) {
		this();
		
		this.title = title;
		this.listener = listener;
	}

	/***
	 * 
	 * Getters 
	 * 
	 */
	
	public String getTitle() {
		return this.title;
	}
	
	public DialogInterface.OnClickListener getListener() {
		return this.listener;
	}
}
