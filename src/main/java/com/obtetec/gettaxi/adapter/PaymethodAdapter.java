/*
 * Backs a ListView of PayMethod entries. Each row's TextView is filled by
 * UiHelper.setPaymethodView with the method, no card, and false for isNone. The row carries a red
 * check only for the method whose getIndex equals selectedPaymethod.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.data.PayMethod;
import com.obtetec.util.ArrayListAdapter;

import java.util.ArrayList;

public class PaymethodAdapter extends ArrayListAdapter<PayMethod> {

	/**
	 * Compared with PayMethod.getIndex rather than a list position, and fixed once the adapter is
	 * built.
	 */
	private int selectedPaymethod;
	public PaymethodAdapter(Context context, ArrayList<PayMethod> list, int defaultPaymethodIndex) {
		super(context, list);
		selectedPaymethod = defaultPaymethodIndex;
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
		
		// Reads the base class's list field directly instead of calling getItem.
		final PayMethod method = list.get(i); 
		// Non-selected rows get a null right drawable, which clears a check left on a recycled
		// row.
		tag.textPaymethod.setCompoundDrawablesWithIntrinsicBounds(null, null, selectedPaymethod == method.getIndex() ? view.getResources()
				.getDrawable(R.drawable.ic_check_small_red) : null, null);

		UiHelper.setPaymethodView(tag.textPaymethod, method, null,false);

		return view;
	}
	
	private class ViewTag {
		
		private TextView textPaymethod;
		
		private ViewTag(TextView textPaymethod) {
			this.textPaymethod = textPaymethod;
		}
	}
}
