/*
 * Renders form choices as buttons, each labelled with the form's name and showing its drawable
 * above the text. On each bind, the label color depends on whether the name equals the taxi form
 * string and on the value of the appTypeNew string resource.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.bean.Form;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ArrayListRecyclerAdapter;

import java.util.ArrayList;

public class FormAdapter extends ArrayListRecyclerAdapter<Form, FormAdapter.VH> {
	public FormAdapter(Context context, ArrayList<Form> list) {
		super(context, list);
	}

	@Override
	public VH onCreateViewHolder(ViewGroup paramViewGroup, int paramInt) {
		// Inflates with the parent's context rather than the adapter's stored context, so the row
		// takes the parent's theme.
		View view = LayoutInflater.from(paramViewGroup.getContext()).inflate(R.layout.item_form, paramViewGroup, false);
		return new VH(view);
	}

	@Override
	public void onBindViewHolder(VH vh, int pos) {
		Form f = getItem(pos);
		vh.btnForm.setText(f.getName());
		// The drawable goes in the top slot at its intrinsic size, so the icon sits above the
		// label.
		vh.btnForm.setCompoundDrawablesWithIntrinsicBounds(null, f.getDrawable(), null, null);
		// Three colors are possible. A name equal to map_main_form_taxi gets launch_background
		// when appTypeNew is "173" and btn_invite_red otherwise. Every other name gets edit_hint,
		// whatever appTypeNew holds.
		vh.btnForm.setTextColor(f.getName().equals(context.getString(R.string.map_main_form_taxi)) ? "173".equals(context.getString(R.string.appTypeNew)) ? context.getResources().getColor(R.color.launch_background) : context.getResources().getColor(R.color.btn_invite_red) : context.getResources().getColor(R.color.edit_hint));
	}

	public class VH extends RecyclerView.ViewHolder {
		private MtaxiButton btnForm;

		public VH(View itemView) {
			super(itemView);
			btnForm = itemView.findViewById(R.id.btn_form);
		}
	}
}
