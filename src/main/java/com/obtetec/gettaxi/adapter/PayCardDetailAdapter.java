/*
 * Backs a ListView that shows each PayCardBean as a row from item_menu_card. The row's TextView is
 * filled entirely by UiHelper.setPaymethodView, with PayMethod(1), the card, and false for isNone.
 * Rows reuse a ViewTag kept on the recycled view.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.bean.PayCardBean;
import com.obtetec.gettaxi.data.PayMethod;
import com.obtetec.util.ArrayListAdapter;

import java.util.ArrayList;

public class PayCardDetailAdapter extends ArrayListAdapter<PayCardBean> {

	public PayCardDetailAdapter(Context context, ArrayList<PayCardBean> list) {
		super(context, list);
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewTag tag = null;
		// Inflates and tags a new row only when no recycled view is passed in.
		if(view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.item_menu_card, viewGroup, false);
			tag = new ViewTag((TextView) view.findViewById(R.id.btn_card));
			view.setTag(tag);
		}else {
			tag = (ViewTag) view.getTag();
		}
		
		final PayCardBean item = getItem(i);
		// This adapter draws no selection mark; all row content comes from the helper call.
		UiHelper.setPaymethodView(tag.btnCard, new PayMethod(1), item,false);

		return view;
	}
	
	private class ViewTag {
		
		private TextView btnCard;
		
		private ViewTag(TextView btnCard) {
			this.btnCard = btnCard;
		}
	}
}
