/*
 * Backs a ListView of PayCardBean cards used as a payment choice. Each row is a single TextView,
 * filled by UiHelper.setPaymethodView with PayMethod(1), the card and the isNone flag. Its
 * right-hand drawable is a red check only for the card whose id equals selectedCardIndex.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.bean.PayCardBean;
import com.obtetec.gettaxi.data.PayMethod;
import com.obtetec.util.ArrayListAdapter;

import java.util.ArrayList;

public class PayCardAdapter extends ArrayListAdapter<PayCardBean> {

	/**
	 * Holds a card id compared with PayCardBean.getId through equals, not a list position; it is
	 * set only in the constructor.
	 */
	private String selectedCardIndex;
	/** Passed to setPaymethodView as its isNone flag. */
	private boolean isNone = false;

	public PayCardAdapter(Context context, ArrayList<PayCardBean> list, String defaultCardIndex) {
		super(context, list);
		selectedCardIndex = defaultCardIndex;
	}

	/**
	 * Same as the three-argument constructor, but also sets isNone for every row.
	 */
	public PayCardAdapter(TaxiApp app, Context context, ArrayList<PayCardBean> list, String defaultCardIndex, boolean isNone) {
		this(context, list, defaultCardIndex);
		this.isNone = isNone;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewTag tag = null;
		if(view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.item_paymethod, viewGroup, false);
			tag = new ViewTag((TextView) view.findViewById(R.id.text_paymethod));
			view.setTag(tag);
		}else {
			tag = (ViewTag) view.getTag();
		}
		
		final PayCardBean item = getItem(i);
		// The four drawable arguments are left, top, right and bottom; only the right one is used.
		// Passing null for cards that don't match clears a check left on a recycled row. The card
		// id must be non-null, since equals is called on it.
		tag.textPaymethod.setCompoundDrawablesWithIntrinsicBounds(null,
				null, item.getId().equals(selectedCardIndex) ? view.getResources().getDrawable(R.drawable.ic_check_small_red) : null, null);

		UiHelper.setPaymethodView(tag.textPaymethod, new PayMethod(1), item, isNone);

		return view;
	}
	
	private class ViewTag {
		
		private TextView textPaymethod;
		
		private ViewTag(TextView textPaymethod) {
			this.textPaymethod = textPaymethod;
		}
	}
}
