/*
 * Backs a ListView of PushRecBean push records. Each row shows a title and a message, plus a dot
 * image that is visible only while the record is unread. Row views are recycled through a ViewTag,
 * created on first inflate and read back with getTag afterwards.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.bean.PushRecBean;
import com.obtetec.util.ArrayListAdapter;

import java.util.ArrayList;

public class NotificationAdapter extends ArrayListAdapter<PushRecBean> {

    public NotificationAdapter(Context context, ArrayList<PushRecBean> list) {
        super(context, list);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewTag tag = null;
        // Inflates and tags a row only when the ListView supplies no recycled view; otherwise the
        // stored tag already holds the three views.
        if(view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_menu_notification_log, viewGroup, false);
            tag = new ViewTag((TextView) view.findViewById(R.id.notification_title),
                    (TextView) view.findViewById(R.id.notification_msg),
                    (ImageView) view.findViewById(R.id.img_new_status_dot));
            view.setTag(tag);
        }else {
            tag = (ViewTag) view.getTag();
        }

        final PushRecBean item = getItem(i);
        tag.textNotificationTitle.setText(item.getTitle());
        tag.textNotificationMsg.setText(item.getMsg());
        // Visibility is set in both directions on every bind because a recycled row may still show
        // the previous record's dot. GONE also removes the dot's space from the layout.
        tag.imgNewStatusDot.setVisibility(item.isReaded() ? View.GONE : View.VISIBLE);

        return view;
    }

    /**
     * Holds the title, message and unread-dot views of one row.
     */
    private class ViewTag {

        private TextView textNotificationTitle;
        private TextView textNotificationMsg;
        private ImageView imgNewStatusDot;

        private ViewTag(TextView textNotificationTitle, TextView textNotificationMsg, ImageView imgNewStatusDot) {
            this.textNotificationTitle = textNotificationTitle;
            this.textNotificationMsg = textNotificationMsg;
            this.imgNewStatusDot = imgNewStatusDot;
        }
    }
}
