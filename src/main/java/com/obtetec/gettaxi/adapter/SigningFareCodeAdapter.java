/*
 * Fare-code autocomplete list. autocomplete starts a SigningFareCodeGet task for a company and
 * typed code, and the task hands its result to signingFareCodeGetHandler, which replaces the
 * adapter's list. A previous task that is still running is cancelled first, and the field is
 * reassigned on every call, so it refers to the latest request. Each row shows the code's name,
 * and the code text view is hidden.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.asynctask.SigningFareCodeGet;
import com.obtetec.gettaxi.bean.SigningFareCode;
import com.obtetec.util.ArrayListRecyclerAdapter;

import java.util.ArrayList;
import java.util.concurrent.Executors;

public class SigningFareCodeAdapter extends ArrayListRecyclerAdapter<SigningFareCode, SigningFareCodeAdapter.ViewHolder> {
    /**
     * The most recent lookup task, or null before the first autocomplete call.
     */
    public SigningFareCodeGet signingFareCodeGet;

    public SigningFareCodeAdapter(Context context) {
        super(context);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textFareCode, textMemo;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            textFareCode = itemView.findViewById(R.id.text_fare_code);
            textMemo = itemView.findViewById(R.id.text_signing_memo);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_sigining_fare_code, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SigningFareCode signingFareCode = getItem(position);

        holder.textFareCode.setText(signingFareCode.getName());
        holder.textMemo.setText(signingFareCode.getCode());
        // The code is written into textMemo but the view is set to GONE, so only the name is
        // visible.
        holder.textMemo.setVisibility(View.GONE);
    }

    /**
     * 自動完成功能
     */
    public void autocomplete(String company, String fareCode) {
        // Only a RUNNING task is cancelled, and cancel(true) allows its worker thread to be
        // interrupted. A task that is still pending or already finished is simply replaced.
        if (signingFareCodeGet != null) {
            if (signingFareCodeGet.getStatus() == AsyncTask.Status.RUNNING) {
                signingFareCodeGet.cancel(true);
            }
        }
        signingFareCodeGet = new SigningFareCodeGet(signingFareCodeGetHandler);
        // Each call runs on the shared AsyncTask thread pool, so a lookup never waits behind an
        // earlier one.
        signingFareCodeGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                signingFareCodeGet.new Request(company, fareCode));
    }

    /**
     * A null or empty result leaves the current list unchanged, so the earlier suggestions stay on
     * screen when a lookup finds nothing.
     */
    public OnTaskCompleted<ArrayList<SigningFareCode>> signingFareCodeGetHandler =
            new OnTaskCompleted<ArrayList<SigningFareCode>>() {
                @Override
                public void onTaskCompleted(ArrayList<SigningFareCode> result) {
                    if (result != null && result.size() > 0) {
                        setList(result);
                    }
                }
            };
}
