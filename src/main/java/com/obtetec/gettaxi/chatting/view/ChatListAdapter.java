/*
 * Adapts a list of chat room summaries for a list widget: getView inflates or reuses a row, then
 * four setup helpers fill its date, time, name and last-message fields from the item at that
 * position. Each helper looks the item up again through getItem, so a missing list or an
 * out-of-range position leaves that row's fields unchanged. Read state picks the colours: grey for
 * read rows, orange for unread ones.
 */
package com.obtetec.gettaxi.chatting.view;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.chatting.item.ChatRoomInfoItem;

import java.util.ArrayList;

public class ChatListAdapter extends BaseAdapter
{
    private Context mContext;
    /**
     * Held by reference, not copied, so changes the caller makes to this list show up here.
     */
    private ArrayList<ChatRoomInfoItem> chatHistItemList;

    public ChatListAdapter(Context context, ArrayList<ChatRoomInfoItem> list)
    {
        this.mContext = context;
        chatHistItemList = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the widget shows no rows.
        if (chatHistItemList != null) {
            return chatHistItemList.size();
        }
        return 0;
    }

    @Override
    public ChatRoomInfoItem getItem(int i) {
        // Positions at or past the end give null, and each setup helper checks for that before
        // touching the row.
        if (chatHistItemList != null && chatHistItemList.size() > i) {
            return chatHistItemList.get(i);
        }

        return null;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports the same id of 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = convertView;

        // A recycled row is reused as it is, and only a null one is inflated.
        if (null == view)
            view = inflater.inflate(R.layout.chat_griditem_list, null);

        setupDateTextView(view, position);
        setupTimeTextView(view, position);
        setupNameTextView(view, position);
        setupMessageTextView(view, position);

        return view;
    }

    private void setupNameTextView(View view, int position) {
        TextView nameTextView = view.findViewById(R.id.id_chat_item_name);

        ChatRoomInfoItem item = getItem(position);
        if (item != null) {
            nameTextView.setText(item.get_username());
        }
    }

    private void setupTimeTextView(View view, int position) {
        TextView dateTextView = view.findViewById(R.id.id_chat_item_time);

        ChatRoomInfoItem item = getItem(position);
        if (item != null) {
            // Timestamps are taken as seconds, and the long literal keeps the product in long
            // range; for example, 1700000000 becomes 1700000000000 ms, shown as a 24-hour "HH:mm"
            // time in the device's zone.
            CharSequence hhmm = DateFormat.format("HH:mm", item.get_timestamp() * 1000L);
            String date = hhmm.toString();
            dateTextView.setText(date);
            if (item.get_read()) {
                dateTextView.setTextColor(Color.parseColor("#9B9B9B"));
            } else {
                dateTextView.setTextColor(Color.parseColor("#F0862D"));
            }
        }
    }

    private void setupDateTextView(View view, int position) {
        TextView dateTextView = view.findViewById(R.id.id_chat_item_date);

        ChatRoomInfoItem item = getItem(position);
        if (item != null) {
            CharSequence yyyymmdd = DateFormat.format("yyyy/MM/dd", item.get_timestamp() * 1000L);
            String date = yyyymmdd.toString();
            dateTextView.setText(date);
        }
    }

    private void setupMessageTextView(View view, int position) {
        TextView messageTextView = view.findViewById(R.id.id_chat_item_message);

        ChatRoomInfoItem item = getItem(position);
        if (item != null) {
            String message = item.get_message();
            messageTextView.setText(message);
            // Read messages use the dialog_button colour resource, and unread ones use the same
            // orange as the time field.
            if (item.get_read()) {
                messageTextView.setTextColor(mContext.getResources().getColor(R.color.dialog_button));
            } else {
                messageTextView.setTextColor(Color.parseColor("#F0862D"));
            }
        }
    }

    public void updateList(ArrayList<ChatRoomInfoItem> newList)
    {
        // A null list is ignored, so the old rows stay; the adapter does not notify itself, so
        // callers must call notifyDataSetChanged to redraw.
        if (newList != null) {
            chatHistItemList = newList;
        }
    }
}
