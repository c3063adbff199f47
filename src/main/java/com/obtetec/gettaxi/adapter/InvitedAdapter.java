/*
 * Feeds a ListView-style adapter with phone number strings, one TextView row per entry. Rows are
 * reused through a tag holding the row's TextView.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtetec.gettaxi.R;
import com.obtetec.util.ArrayListAdapter;

import java.util.ArrayList;

public class InvitedAdapter extends ArrayListAdapter<String> {

	public InvitedAdapter(Context context, ArrayList<String> list) {
		super(context, list);
	}

	/**
	 * Holds the row's TextView so that a reused row needs no findViewById.
	 */
	private class ViewTag {
		private TextView textPhone;

		private ViewTag(TextView textPhone) {
			this.textPhone = textPhone;
		}
	}

	@Override public View getView(int position, View convertView, ViewGroup parent) {
		ViewTag viewTag;
		// A row is inflated only when no recycled view is offered. The tag set here is read back
		// on reuse, so every row this adapter creates carries a ViewTag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_invited, parent, false);
			viewTag = new ViewTag(convertView.findViewById(R.id.text_phone));
			convertView.setTag(viewTag);
		} else {
			viewTag = (ViewTag)convertView.getTag();
		}

		String phone = getItem(position);
		viewTag.textPhone.setText(phone);
		return convertView;
	}
}
