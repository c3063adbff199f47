/*
 * ListView adapter that shows each Work as two lines: one naming the car or driver and one giving
 * its dispatch state. Each row is inflated once and reused through a ViewTag that holds both
 * TextViews, so every bind sets text, color and background again. A row whose state differs from
 * its processState is drawn highlighted.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.data.CarInfo;
import com.obtetec.gettaxi.data.Work;
import com.obtetec.util.ArrayListAdapter;

import java.util.ArrayList;

public class WorkAdapter extends ArrayListAdapter<Work> {

    public WorkAdapter(Context context, ArrayList<Work> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewTag tag;
        View row = convertView;

        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.item_work, parent, false);
            tag = new ViewTag((TextView) row.findViewById(R.id.text_work), (TextView) row.findViewById(R.id.text_state));
            row.setTag(tag);
        }
        else {
            tag = (ViewTag)row.getTag();
        }

        Work cardata = this.getItem(position);
        // The car info must be present. The "plate" literal is the receiver of equals, so a null
        // display mode falls to the driver branch instead of throwing.
        CarInfo car = cardata.getCarInfo();

        // A "plate" display shows the car-number label with the car id. Any other value shows the
        // driver label with carNo5.
        if ("plate".equals(car.getDrvDisplay())) {
            tag.textWork.setText(String.format("%s %s", context.getString(R.string.car_coming_car_no), car.getCarId()));
        }
        else {
            tag.textWork.setText(String.format("%s %s", context.getString(R.string.car_coming_driver_mvpn), car.getCarNo5()));
        }

        
        // States 9, 7 and 100 all show cancel, and -1 and 6 both show off-car. Any value not
        // listed clears the text, so a reused row keeps no old text.
        switch (cardata.getState()) {
            case 9:
                tag.textState.setText(context.getString(R.string.dispatch_state_cancel));
                break;
            case -1:
            case 6:
                tag.textState.setText(context.getString(R.string.dispatch_state_off_car));
                break;
            case 0:    //派單中
                tag.textState.setText(context.getString(R.string.dispatch_state_search_car));
                break;
            case 1:    //派單失敗
                tag.textState.setText(context.getString(R.string.dispatch_state_search_fail));
                break;
            case 2:  //已派單
                tag.textState.setText(context.getString(R.string.dispatch_state_car_found));
                break;
            case 3:  //司機已抵達
                tag.textState.setText(context.getString(R.string.dispatch_state_car_arrive));
                break;
            case 4:
                tag.textState.setText(context.getString(R.string.dispatch_state_hurry_user));
                break;
            case 5:  //已上車
                tag.textState.setText(context.getString(R.string.dispatch_state_on_car));
                break;
            case 7:  //異常中止
                tag.textState.setText(context.getString(R.string.dispatch_state_cancel));
                break;
            case 100:
                tag.textState.setText(context.getString(R.string.dispatch_state_cancel));
                break;
            default:
                tag.textState.setText("");
                break;

        }

        // A state that differs from processState, such as state 3 with processState 2, gets the
        // state-change background and the highlight text color. When the two match, the normal
        // ones are set back, so a recycled row drops an earlier highlight.
        if (cardata.getState() != cardata.getProcessState()) {
            row.setBackgroundResource(R.drawable.btn_more_car_state_change);
            tag.textWork.setTextColor(context.getResources().getColor(R.color.text_normal_highlight));
            tag.textState.setTextColor(context.getResources().getColor(R.color.text_normal_highlight));
        }
        else {
            row.setBackgroundResource(R.drawable.btn_more_car);
            tag.textWork.setTextColor(context.getResources().getColor(R.color.text_normal));
            tag.textState.setTextColor(context.getResources().getColor(R.color.text_normal));
        }

        return row;
    }


    /**
     * Holds a row's two TextViews and is stored as the row tag when the row is inflated.
     */
    public class ViewTag {
        public TextView textWork;
        public TextView textState;

        public ViewTag(TextView textWork, TextView textState) {
            this.textWork = textWork;
            this.textState = textState;
        }
    }
}
