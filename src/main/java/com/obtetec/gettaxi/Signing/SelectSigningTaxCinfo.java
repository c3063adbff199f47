/*
 * Builds the company list from the fragment's arguments during onCreateView, then waits for a tap.
 * The result is not returned as a value: it goes through the CallBackData that the caller
 * registers with setCallBack, and only then does the fragment close. The arguments must therefore
 * be set before the view is created, and the callback before the user can tap. Missing arguments
 * or a missing list give an empty picker rather than an error.
 */
package com.obtetec.gettaxi.Signing;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.bean.SigningTaxCinfo;
import com.obtetec.gettaxi.databinding.FragmentSelectSigningTaxCInfoBinding;
import com.obtetec.util.ArrayListRecyclerAdapter;
import com.obtetec.util.ClickableRecyclerView;

import java.util.ArrayList;

/**
 * Picker for the signing companies found under one tax id ("signingList", a list of
 * SigningTaxCinfo). A tap hands the company to CallBackData and closes.
 */
public class SelectSigningTaxCinfo extends BaseFragment {
    /**
     * View binding for the picker layout, inflated in onCreateView; the close button and the list
     * are reached through it.
     */
    public FragmentSelectSigningTaxCInfoBinding binding;
    public TaxCinfoAdapter adapter;
    /**
     * Stays null until setCallBack is called; while it is null, taps are ignored.
     */
    public CallBackData callBackData;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = FragmentSelectSigningTaxCInfoBinding.inflate(inflater, container, false);
        setListener();
        init();
        // The inflated root goes through the base class's onCreateView rather than being returned
        // directly.
        return super.onCreateView(binding.getRoot());
    }

    private void setListener() {
        binding.btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        binding.recyclerSigning.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onClick(View view, int position, int type) {
                // With no callback set, or on an empty row, taps do nothing and the picker stays
                // open.
                SigningTaxCinfo cinfo = adapter.getItem(position);
                if (callBackData != null && cinfo != null) {
                    callBackData.callBackData(cinfo);
                    finish();
                }
            }
        });
    }

    private void init() {
        Bundle bundle = getArguments();
        // A missing arguments bundle or a missing "signingList" both come out as null here and are
        // turned into an empty list on the next line.
        ArrayList<SigningTaxCinfo> list = bundle == null ? null : (ArrayList<SigningTaxCinfo>) bundle.getSerializable("signingList");
        adapter = new TaxCinfoAdapter(activity, list == null ? new ArrayList<SigningTaxCinfo>() : list);
        binding.recyclerSigning.setAdapter(adapter);
    }

    /**
     * Replaces any callback set before; the latest one receives the chosen company.
     */
    public void setCallBack(CallBackData callBackData) {
        this.callBackData = callBackData;
    }

    /**
     * Receives the one company the user tapped, just before the picker closes.
     */
    public interface CallBackData {
        void callBackData(SigningTaxCinfo cinfo);
    }

    /**
     * One row per company: its name and its company id.
     */
    public static class TaxCinfoAdapter extends ArrayListRecyclerAdapter<SigningTaxCinfo, TaxCinfoAdapter.ViewHolder> {

        public TaxCinfoAdapter(Context context, ArrayList<SigningTaxCinfo> list) {
            super(context, list);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_signing_tax_cinfo, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // getItem can give null; such a row shows empty texts so a recycled row does not keep
            // another company's name.
            SigningTaxCinfo item = getItem(position);
            holder.textCompany.setText(item == null ? "" : item.getCompanyName());
            holder.textCompanyId.setText(item == null ? "" : item.getCompanyId());
        }

        /**
         * Looks up the two text views once per row view, so binding only sets their text.
         */
        public static class ViewHolder extends RecyclerView.ViewHolder {
            public TextView textCompany;
            public TextView textCompanyId;

            ViewHolder(View itemView) {
                super(itemView);
                textCompany = itemView.findViewById(R.id.text_company);
                textCompanyId = itemView.findViewById(R.id.text_company_id);
            }
        }
    }
}
