/*
 * Trip rows show the date, the driver, the route points and a button that flips the driver's
 * blacklist flag. A tap runs setBlackDriver, which writes the new flag to the local history
 * database first and then starts the server task on its own single-thread executor. When that task
 * finishes, the owning fragment reloads one of its two lists, chosen by isBlackList, but only if
 * the fragment is still attached. The bound History object is never changed here, so a row shows
 * its new state only after that reload rebinds it.
 */
package com.obtetec.gettaxi.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.asynctask.SetBlackListDriver;
import com.obtetec.gettaxi.data.History;
import com.obtetec.gettaxi.database.HistoryDb;
import com.obtetec.gettaxi.menu.BlackListFragment;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ArrayListRecyclerAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Trips with their driver, each with a button that puts the driver on the blacklist or takes the
 * driver off it. The change is stored for every trip of that driver, sent to the server, and the
 * fragment's list is then reloaded.
 */
public class BlackListDriverAdapter extends ArrayListRecyclerAdapter<History, BlackListDriverAdapter.VH> {
    public TaxiApp app;
    public BaseActivity activity;
    public BlackListFragment fragment;
    /**
     * Chooses the reload that follows a toggle: true calls fragment.getBlackList(), false calls
     * fragment.getHistoryList().
     */
    public boolean isBlackList;

    public BlackListDriverAdapter(TaxiApp app, BaseActivity activity, BlackListFragment fragment, ArrayList<History> list, boolean isBlackList) {
        super(activity, list);
        this.app = app;
        this.activity = activity;
        this.fragment = fragment;
        this.isBlackList = isBlackList;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_black_list_driver, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        final History history = getItem(position);
        // Server entries carry their date as text; local trips have a creation time.
        holder.textDate.setText(history.getDate() != null && history.getDate().length() > 0 ? history.getDate()
                : new SimpleDateFormat("yyyy/M/d HH:mm", Locale.TAIWAN).format(history.getCreateTime()));
        // The mvpn is shown when it is non-null and non-empty; otherwise the driver id is shown in
        // its place.
        holder.textDriver.setText(context.getString(R.string.car_coming_driver_mvpn) + ": "
                + (history.getMvpn() != null && history.getMvpn().length() > 0 ? history.getMvpn() : history.getDriver()));
        // Rows are recycled, so the point views from an earlier binding are removed before
        // UiHelper adds this trip's points.
        holder.layoutPoint.removeAllViews();
        UiHelper.setLayoutPoint(holder.layoutPoint, history.getPoint(), false, null, false);
        // The label and the click both read isBlackDriver at bind time. The click passes the
        // opposite value, so a driver who is on the list gets removed and any other driver gets
        // added.
        holder.btnBlack.setText(history.isBlackDriver() ? R.string.blacklist_remove : R.string.blacklist_add);
        holder.btnBlack.setOnClickListener(v -> setBlackDriver(history, !history.isBlackDriver()));
    }

    /**
     * The database update runs on the calling thread, with open and close around the single
     * update, before any network work starts. The local flag is therefore already set even if the
     * server call later fails.
     */
    private void setBlackDriver(History history, boolean black) {
        HistoryDb historyDb = new HistoryDb(activity);
        historyDb.open();
        historyDb.updateIsBlackListDriver(history.getDriver(), black ? 1 : 0);
        historyDb.close();
        SetBlackListDriver setBlackListDriver = new SetBlackListDriver(app, result -> {
            // The callback runs after the network call, and by then the fragment may have been
            // detached, so the reload is skipped in that case. The reload happens whatever the
            // result value is.
            if (fragment.isAdded()) {
                if (isBlackList) {
                    fragment.getBlackList();
                } else {
                    fragment.getHistoryList();
                }
            }
        });
        // Each tap gets a fresh executor so the task runs off the UI thread. Calling shutdown()
        // right after submission still lets the queued task run, and the thread ends once it
        // finishes.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        setBlackListDriver.executeOnExecutor(executor,
                setBlackListDriver.new Request(history.getWorkId(), history.getDriver(),
                        black ? SetBlackListDriver.MODE_BLACK_DRIVER_SETTING : SetBlackListDriver.MODE_BLACK_DRIVER_REMOVE,
                        history.getPoint()));
        executor.shutdown();
    }

    public static class VH extends RecyclerView.ViewHolder {
        public TextView textDate, textDriver;
        public LinearLayout layoutPoint;
        public MtaxiButton btnBlack;

        public VH(@NonNull View itemView) {
            super(itemView);
            textDate = itemView.findViewById(R.id.text_date);
            textDriver = itemView.findViewById(R.id.text_driver);
            layoutPoint = itemView.findViewById(R.id.layout_point);
            btnBlack = itemView.findViewById(R.id.btn_black);
        }
    }
}
