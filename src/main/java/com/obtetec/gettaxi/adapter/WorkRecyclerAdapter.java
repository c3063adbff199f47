/*
 * RecyclerView adapter for Work items that can put an add entry in front of them. When addable,
 * setList inserts a null at index 0 and getItemViewType reports 1 for that position.
 * onCreateViewHolder then inflates item_work_add for it and onBindViewHolder returns early, so the
 * null item is never read. Other rows show the car or driver and a state label with colors chosen
 * per state, and their background is tinted. In call-car mode the focused work swaps text and
 * background colors; otherwise the highlight depends on whether state equals processState.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.CarInfo;
import com.obtetec.gettaxi.data.Work;
import com.obtetec.util.ArrayListRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WorkRecyclerAdapter extends ArrayListRecyclerAdapter<Work, WorkRecyclerAdapter.VH> {

    /**
     * Both setList and getItemViewType read it. The null placeholder exists only if it was true
     * when the list was set.
     */
    public boolean addable;

    public WorkRecyclerAdapter(Context context, boolean addable) {
        super(context);
        this.addable = addable;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType != 1) {
            return new VH(LayoutInflater.from(context).inflate(R.layout.item_work, parent, false));
        }
        else {
            return new VH(LayoutInflater.from(context).inflate(R.layout.item_work_add, parent, false));
        }
    }

    @Override
    public int getItemViewType(int position) {

        // Only position 0 of an addable adapter is the add entry; every other position is a work
        // row.
        if (addable && position == 0) {
            return 1;
        }

        return 0;
    }

    @Override
    public void setList(ArrayList<Work> list) {
        // The null goes into the passed list itself, so the caller's list grows by one. With an
        // empty list, the adapter still holds the add entry alone.
        if (addable) {
            list.add(0, null);
        }

        super.setList(list);
    }

    /**
     * Copies into a new ArrayList first, so the placeholder lands in the copy and not in the
     * caller's list. The copy's static type selects the ArrayList overload above.
     */
    public void setList(List<Work> list) {
        setList(new ArrayList<>(list));
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        // The add entry has no Work to bind.
        if (getItemViewType(position) == 1) {
            return;
        }

        // The state label strings are read from the application context.
        TaxiApp app = (TaxiApp)TaxiApp.getAppContext().getApplicationContext();


        // Defaults that each state case may change. The non-call-car branch below replaces both,
        // so per-state colors show only in call-car mode.
        int text_color = ContextCompat.getColor(context, R.color.text_normal);
        int bg_color = ContextCompat.getColor(context, R.color.btn_more_car);

        Work cardata = this.getItem(position);
        CarInfo car = cardata.getCarInfo();

        if ("plate".equals(car.getDrvDisplay())) {
            String work_text = TaxiApp.isCallCar() ? car.getCarId() : String.format("%s %s", context.getString(R.string.car_coming_car_no), car.getCarId());
            holder.textWork.setText(work_text);
        }
        else {
            String work_text = TaxiApp.isCallCar() ? car.getCarNo5() : String.format("%s %s", context.getString(R.string.car_coming_driver_mvpn), car.getCarNo5());
            holder.textWork.setText(work_text);
        }
        // These are reset on every bind because holders are reused. State 0 hides textWork and
        // shows the progress bar, and rows bound later would otherwise keep that.
        holder.textWork.setVisibility(View.VISIBLE);
        holder.progressBar.setVisibility(View.GONE);
        // overrides the state text color when set
        Integer state_color = null;
        holder.textWork.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        // There is no default case, so a state not listed here keeps the default colors.
        switch (cardata.getState()) {
            case 9:
                holder.textState.setText(app.getString(R.string.dispatch_state_cancel));
                text_color = ContextCompat.getColor(context, R.color.work_state_abort);
                break;
            case -1:
            case 6:
                holder.textState.setText(app.getString(R.string.dispatch_state_off_car));
                text_color = ContextCompat.getColor(context, R.color.work_state_rating);
                break;
            case 0:    //派單中
                holder.textWork.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.textState.setText(app.getString(R.string.dispatch_state_search_car));
                text_color = ContextCompat.getColor(context, R.color.work_state_search);
                break;
            case 1:    //派單失敗
                // A failed dispatch puts the failure message where the car normally goes. It also
                // colors the state line red through state_color, which the later swap and
                // highlight do not change.
                holder.textWork.setText(app.getString(R.string.dispatch_state_search_fail));
                holder.textState.setText("點我重新叫車");
                text_color = ContextCompat.getColor(context, R.color.work_state_search_fail);
                state_color = ContextCompat.getColor(context, R.color.red);
                bg_color = ContextCompat.getColor(context, R.color.work_state_search_fail_background);
                break;
            case 2:  //已派單
                // Minutes left from getEstimateTime, never below 1.
                holder.textState.setText(String.format(Locale.TAIWAN, "%d分鐘到", getEstimateTime(cardata)));
                text_color = ContextCompat.getColor(context, R.color.work_state_found);
                break;
            case 3:  //司機已抵達
                holder.textState.setText(app.getString(R.string.dispatch_state_car_arrive));
                text_color = ContextCompat.getColor(context, R.color.work_state_arrive);
                break;
            case 4:
                holder.textState.setText(app.getString(R.string.dispatch_state_hurry_user));
                text_color = ContextCompat.getColor(context, R.color.work_state_hurry);
                break;
            case 5:  //已上車
                holder.textState.setText(app.getString(R.string.dispatch_state_on_car));
                break;
            case 7:  //異常中止
                holder.textState.setText(app.getString(R.string.dispatch_state_cancel));
                text_color = ContextCompat.getColor(context, R.color.work_state_abort);
                break;
            case 100:
                holder.textState.setText(app.getString(R.string.dispatch_state_cancel));
                text_color = ContextCompat.getColor(context, R.color.work_state_abort);
                break;
        }

        // A focused work is marked by swapping colors: with the defaults, the text takes the
        // btn_more_car color and the background takes text_normal. A focused work id of length 0
        // never matches.
        if (TaxiApp.isCallCar()) {
            if (app.getFocusWork() != null && app.getFocusWork().getWorkId().length() > 0 && app.getFocusWork().getWorkId().equals(cardata.getWorkId())) {
                int old_text_color = text_color;
                text_color = bg_color;
                bg_color = old_text_color;
            }
        }
        else {
            // Outside call-car mode, a state that differs from processState gets the state-change
            // background and highlight text, and a matching one gets the normal pair.
            if (cardata.getState() != cardata.getProcessState()) {
                bg_color = ContextCompat.getColor(context, R.color.btn_more_car_state_change);
                text_color = ContextCompat.getColor(context, R.color.text_normal_highlight);
            }
            else {
                bg_color = ContextCompat.getColor(context, R.color.btn_more_car);
                text_color = ContextCompat.getColor(context, R.color.text_normal);
            }
        }

        holder.textWork.setTextColor(text_color);
        holder.textState.setTextColor(state_color == null ? text_color : state_color);

        // SRC_IN keeps the shape and alpha of the background drawable and fills it with bg_color.
        // API 29 and later use BlendModeColorFilter, and older versions use the PorterDuff
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            holder.root.getBackground().setColorFilter(new BlendModeColorFilter(bg_color, BlendMode.SRC_IN));
        }
        else {
            holder.root.getBackground().setColorFilter(bg_color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Rounds up the minutes left until the car-found time plus carDelay minutes, with a floor of
     * 1. For a car found at time T with a delay of 5, and now at T + 150000 ms, 300000 - 150000 =
     * 150000 ms, which is 2.5 and rounds up to 3. A time already passed gives 0 or less and
     * returns 1.
     */
    public static int getEstimateTime(Work work) {
        int time = (int) Math.ceil((work.getDispatchState().getCarFoundTime() + work.getDispatchState().getCarDelay() * 60000 - System.currentTimeMillis()) / 60000.0);
        return (time < 1) ? 1 : time;

    }

    /**
     * root is kept so onBindViewHolder can tint its background.
     */
    public class VH extends RecyclerView.ViewHolder {
        public View root;
        public TextView textWork;
        public TextView textState;
        public ProgressBar progressBar;

        public VH(@NonNull View itemView) {
            super(itemView);
            root = itemView;
            textWork = (TextView) root.findViewById(R.id.text_work);
            textState = (TextView) root.findViewById(R.id.text_state);
            progressBar = root.findViewById(R.id.progress_bar);
        }
    }
}
