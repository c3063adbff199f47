/*
 * Shows the stored chat rooms and reloads them on every resume and on every incoming message. The
 * rooms list is filled in place and shared by ChatListAdapter, the row count and the click
 * handler. ChatListAdapter is a getView/getCount adapter, so a RecyclerView.Adapter wraps it: each
 * bound row is handed to getView to be filled. onCreate must set that wrapper before onResume's
 * loadRooms asks for it. The screen registers itself with ChatManager on resume, and
 * receiveNewChatItem feeds new messages back into a reload.
 */
package com.obtetec.gettaxi.chatting.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.chatting.item.ChatRoomInfoItem;
import com.obtetec.gettaxi.chatting.utils.ChatManager;
import com.obtetec.gettaxi.chatting.utils.ChatPreferences;
import com.obtetec.gettaxi.chatting.view.ChatListAdapter;
import com.obtetec.gettaxi.databinding.ActivityChatRoomListBinding;
import com.obtetec.gettaxi.view.MtaxiActivity;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The stored chat rooms, newest first (rows as ChatListAdapter fills them); the note layoutMsg
 * shows when there are none. Tapping a room opens it in ChatActivity. A "wid" extra (from a
 * "chatroom" push or link) opens that room at once.
 */
public class ChatRoomListActivity extends MtaxiActivity {

    public ActivityChatRoomListBinding binding;
    /**
     * ChatListAdapter, getItemCount and the click listener all read this one object, so loadRooms
     * clears and refills it instead of replacing it.
     */
    public ArrayList<ChatRoomInfoItem> rooms = new ArrayList<>();
    public ChatListAdapter chatListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityChatRoomListBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        chatListAdapter = new ChatListAdapter(this, rooms);
        binding.recyclerChatRoomList.setLayoutManager(new LinearLayoutManager(this));
        // Each row inflates chat_griditem_list, and ChatListAdapter fills that existing view
        // through getView; getView's return value is not used.
        binding.recyclerChatRoomList.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_griditem_list, parent, false);
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                chatListAdapter.getView(position, holder.itemView, binding.recyclerChatRoomList);
            }

            @Override
            public int getItemCount() {
                return chatListAdapter.getCount();
            }
        });
        // The position indexes rooms, so the tap resolves against the newest-first order that
        // loadRooms left.
        binding.recyclerChatRoomList.setOnItemClickListener((view, position, viewType) -> openRoom(rooms.get(position).get_wid()));
        binding.btnBack.setOnClickListener(view -> finish());

        // An empty or missing wid opens nothing; otherwise ChatActivity starts over this list,
        // which stays open.
        String wid = getIntent().getStringExtra("wid");
        if (wid != null && wid.length() > 0) {
            openRoom(wid);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration runs before loadRooms on each return to the front, so the list reflects the
        // stored history every time the screen comes back.
        ChatManager.getInstance().setActivity(this);
        loadRooms();
    }

    /**
     * A message arrived for the work wid: the list is read again.
     */
    public void receiveNewChatItem(String wid) {
        // The reload touches views, so it is posted to the UI thread; runOnUiThread runs it at
        // once when already on that thread. The wid is not used, because the whole list is reread.
        runOnUiThread(this::loadRooms);
    }

    private void loadRooms() {
        rooms.clear();
        rooms.addAll(ChatPreferences.getHistoryList());
        // Descending by timestamp: rooms stamped 300, 100 and 200 end up as 300, 200, 100.
        // Long.compare avoids the overflow that subtracting longs could cause.
        Collections.sort(rooms, (o1, o2) -> Long.compare(o2.get_timestamp(), o1.get_timestamp()));
        // The whole list is redrawn because sorting may have moved any row.
        binding.recyclerChatRoomList.getAdapter().notifyDataSetChanged();
        // Exactly one of the two is visible: an empty history shows layoutMsg, otherwise the list
        // shows.
        binding.layoutMsg.setVisibility(rooms.isEmpty() ? View.VISIBLE : View.GONE);
        binding.recyclerChatRoomList.setVisibility(rooms.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void openRoom(String wid) {
        // A room without a wid is ignored.
        if (wid != null) {
            startActivity(new Intent(this, ChatActivity.class).putExtra("wid", wid));
        }
    }
}
