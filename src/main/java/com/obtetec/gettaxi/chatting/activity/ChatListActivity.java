/*
 * Shows the saved chat history as a single-column grid sorted newest first, and sends a tapped
 * entry either back to the calling chat room as a result or on to a new ChatActivity, depending on
 * the fromChatRoom extra. The list is read from ChatPreferences and is reloaded and re-sorted when
 * receiveNewChatItem runs or the user confirms the mark-all-read dialog. While resumed, the
 * activity registers itself with ChatManager and keeps ChatGetWidStatus polling; onPause stops the
 * polling and clears the static isActive flag. getOffNotify may be called off the UI thread, so it
 * posts its dialog through runOnUiThread.
 */
package com.obtetec.gettaxi.chatting.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.chatting.item.ChatRoomInfoItem;
import com.obtetec.gettaxi.chatting.item.MqttInfoItem;
import com.obtetec.gettaxi.chatting.utils.ChatGetWidStatus;
import com.obtetec.gettaxi.chatting.utils.ChatManager;
import com.obtetec.gettaxi.chatting.utils.ChatPreferences;
import com.obtetec.gettaxi.chatting.view.ChatListAdapter;
import com.obtetec.gettaxi.view.MtaxiActivity;
import com.obtetec.util.JDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ChatListActivity extends MtaxiActivity {

    private ArrayList<ChatRoomInfoItem> chatHistItemList = null;
    private Context mContext;
    private ChatListAdapter mAdapter;
    /**
     * True when the activity was opened from a chat room and must hand the chosen wid back through
     * setResult instead of opening ChatActivity itself; onCreate overwrites it from the intent
     * extras.
     */
    private boolean mFromChatRoom = true;
    private GridView mGridView;

    /**
     * Static flag shared by every instance: set in onStart and onResume, cleared in onPause, so it
     * reflects whether a chat list screen is in front.
     */
    public static boolean isActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity_list);
        mContext = this;
        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras because getExtras() is used directly; a missing
        // fromChatRoom key reads as false.
        mFromChatRoom = bundle.getBoolean("fromChatRoom");
        setupChatHistList();
        // The order matters: setupGridView reads the list that setupChatHistList has just loaded.
        setupGridView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        isActive = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        ChatManager.getInstance().setActivity(this);
        ChatGetWidStatus.getInstance().startPollingWorkState(this);

        MqttInfoItem mqttInfoItem = ChatManager.getInstance().getMqttInfoItem();
        // A null topic list together with a non-empty message is treated as a refusal: the server
        // message is shown, and OK clears the ChatManager singleton and closes the screen.
        if(mqttInfoItem.get_topic_list() == null && mqttInfoItem.getMsg() != null && mqttInfoItem.getMsg().length() > 0){
            JDialog.showDialog(ChatListActivity.this, getString(R.string.note),
                    mqttInfoItem.getMsg(), -1, new Object[] {
                            getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    ChatManager.getInstance();
                                    ChatManager.clearInstance();
                                    finish();
                                }
                            } });
        }
    }

    @Override
    protected void onPause() {
        isActive = false;
        ChatGetWidStatus.getInstance().stopPollingWorkState();
        super.onPause();
    }

    /**
     * Takes a View so it can serve as a click handler; getOffNotify calls it with null. Only a
     * caller expecting a result gets RESULT_CANCELED.
     */
    public void CLABackAction(View v) {
        if (mFromChatRoom)
            setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    public void CLAReadAction(View v) {
        showSetReadDialog();
    }

    /**
     * 聊天歷史資訊
     */
    private void setupChatHistList() {
        chatHistItemList = ChatPreferences.getHistoryList();
        sortChatList(chatHistItemList);
    }

    /**
     * Sorts in place by descending timestamp, because o2 and o1 are swapped in Long.compare. For
     * example, timestamps 300, 100 and 200 end up as 300, 200, 100. A null list is left untouched.
     */
    private static void sortChatList(ArrayList<ChatRoomInfoItem> list) {
        if (list == null) return;
        Collections.sort(list, new Comparator<ChatRoomInfoItem>() {
            public int compare(ChatRoomInfoItem o1, ChatRoomInfoItem o2) {
                return Long.compare(o2.get_timestamp(), o1.get_timestamp());
            }
        });
    }

    private void setupGridView() {
        // With no history the grid is never set up, so mAdapter and mGridView stay null;
        // receiveNewChatItem and setAllInfoToRead check mAdapter for this case.
        if (chatHistItemList == null || chatHistItemList.size() <= 0) return;
        mAdapter = new ChatListAdapter(ChatListActivity.this, chatHistItemList);
        mGridView = (GridView) findViewById(R.id.id_frag_chat_list);
        mGridView.setNumColumns(1);
        mGridView.setAdapter(mAdapter);
        mGridView.bringToFront();
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // A null item or null wid sets no result but still closes the screen through the
                // finish() at the end of this handler.
                ChatRoomInfoItem item = chatHistItemList.get(position);
                if (item != null) {
                    String wid = item.get_wid();
                    boolean isAgent = item.get_isAgent();
                    if (wid != null) {
                        // From a chat room, wid and isAgent go back to the caller with RESULT_OK.
                        // Otherwise ChatActivity is started with the same two values as extras.
                        if(mFromChatRoom) {
                            Intent intent = new Intent();
                            intent.putExtra("wid", wid);
                            intent.putExtra("isAgent", isAgent);
                            setResult(RESULT_OK, intent);
                        } else {
                            Intent intent = new Intent(ChatListActivity.this, ChatActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("isAgent", isAgent);
                            bundle.putString("wid", wid);
                            intent.putExtras(bundle);
                            ChatListActivity.this.startActivity(intent);
                            finish();
                        }

                    }
                }
                finish();
            }
        });
    }

    /**
     * The parameters are not used; the whole history is reloaded from ChatPreferences. If no
     * adapter exists yet because the list was empty at creation, the grid is built from scratch
     * instead of updated.
     */
    public void receiveNewChatItem(String wid, boolean isAgent) {
        if (mAdapter == null) {
            setupChatHistList();
            setupGridView();
            return;
        }
        chatHistItemList = ChatPreferences.getHistoryList();
        sortChatList(chatHistItemList);
        mAdapter.updateList(chatHistItemList);
        mAdapter.notifyDataSetChanged();
        mGridView.setAdapter(mAdapter);
    }

    /**
     * Safe to call from a background thread because the dialog is posted to the UI thread; its OK
     * button leaves the screen the same way the back action does.
     */
    public void getOffNotify(){
        Runnable runnable = new Runnable(){
            @Override
            public void run() {
                JDialog.showDialog(ChatListActivity.this, getString(R.string.note),
                    getString(R.string.chatting_got_off), -1, new Object[]{
                                     getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            CLABackAction(null);
                                        }
                                    }
                                });
            }
        };
        runOnUiThread(runnable);
    }

    private void showSetReadDialog() {
        new AlertDialog.Builder(mContext)
                .setMessage(getString(R.string.chatting_read_all_msg))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        setAllInfoToRead();
                    }

                })
                .setNegativeButton(android.R.string.no, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Marks every stored entry read, then reloads and re-sorts the list so the adapter can show
     * the new state.
     */
    private void setAllInfoToRead() {
        ChatPreferences.setAllInfoToRead();
        setupChatHistList();
        // No list view was set up when the history was empty
        if (mAdapter == null) return;
        mAdapter.updateList(chatHistItemList);
        mAdapter.notifyDataSetChanged();
        mGridView.setAdapter(mAdapter);
    }
}
