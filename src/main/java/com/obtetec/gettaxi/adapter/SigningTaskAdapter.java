/*
 * RecyclerView adapter that shows each SigningTask as a single row with its name in the
 * amount-limit text view. The constructor takes only a context, so items are supplied later
 * through the base adapter.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.bean.SigningTask;
import com.obtetec.util.ArrayListRecyclerAdapter;

public class SigningTaskAdapter extends ArrayListRecyclerAdapter<SigningTask, SigningTaskAdapter.ViewHolder> {

    public SigningTaskAdapter(Context context) {
        super(context);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textAmountLimit;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            textAmountLimit = itemView.findViewById(R.id.text_signing_amount_limit);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The attachToRoot argument is false because RecyclerView adds each holder's view to the
        // parent itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_signing_amount_limit, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SigningTask task = getItem(position);
        holder.textAmountLimit.setText(task.getName());
    }
}
