/*
 * Runs the chat room for one work id: it shows that room's messages with the ChatKit list and
 * input, sends them over MQTT, and stores them through ChatPreferences. onCreate copies the intent
 * extras into static fields, registers the activity with ChatManager, then wires the views and
 * loads stored and remote history. Typed text, uploaded pictures, stored items and incoming MQTT
 * messages all go through displayText or displayImage. Those add the message to the adapter and
 * call publishMsg, which either publishes the user's own message to the room's topics or sends a
 * read receipt for someone else's. Lifecycle callbacks keep the static isChatRoomActive flag,
 * work-state polling and the connection badge in step with what is on screen.
 */
package com.obtetec.gettaxi.chatting.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.asynctask.GetChatHistoryList;
import com.obtetec.gettaxi.asynctask.GetDriverPhone;
import com.obtetec.gettaxi.bean.Image;
import com.obtetec.gettaxi.chatting.canmsg.CanMsgBarFrag;
import com.obtetec.gettaxi.chatting.item.ChatClientItem;
import com.obtetec.gettaxi.chatting.item.ChatItem;
import com.obtetec.gettaxi.chatting.item.ChatMsgButton;
import com.obtetec.gettaxi.chatting.item.ChatRoomInfoItem;
import com.obtetec.gettaxi.chatting.item.MqttInfoItem;
import com.obtetec.gettaxi.chatting.upload.ChatFileUtil;
import com.obtetec.gettaxi.chatting.upload.UploadImage;
import com.obtetec.gettaxi.chatting.utils.ChatGetWidStatus;
import com.obtetec.gettaxi.chatting.utils.ChatManager;
import com.obtetec.gettaxi.chatting.utils.ChatPreferences;
import com.obtetec.gettaxi.chatting.utils.ChatUtils;
import com.obtetec.gettaxi.chatting.utils.MqttManager;
import com.obtetec.gettaxi.chatting.view.CustomInComingTextMessageViewHolder;
import com.obtetec.gettaxi.chatting.view.CustomOutComingImageMessageViewHolder;
import com.obtetec.gettaxi.chatting.view.CustomOutComingTextMessageViewHolder;
import com.obtetec.gettaxi.chatting.view.FragChatSelect;
import com.obtetec.gettaxi.chatting.view.Message;
import com.obtetec.gettaxi.chatting.view.MessagesFixtures;
import com.obtetec.gettaxi.chatting.view.MultiUserMgr;
import com.obtetec.gettaxi.data.CustomButton;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Also acts as the ChatKit input's submit, attachment and typing listener; the base class supplies
 * app, messagesAdapter, imageLoader and the permission helpers used here.
 */
public class ChatActivity extends DemoMessagesActivity implements MessageInput.InputListener,
        MessageInput.AttachmentsListener,
        MessageInput.TypingListener{

    public final int REQUEST_EXTERNAL_STORAGE = 1105;
    /**
     * Static so other classes can check it; true from onStart/onResume until onPause/onStop, and
     * publishMsg sends a read receipt at once only while it is true.
     */
    public static boolean isChatRoomActive = false;
    // view
    public MessagesList messagesList;
    public MessageInput mMessageInput;
    public MtaxiButton btnBack;
    public MtaxiButton btnConnectStatus;
    public MtaxiButton btnCallDrv;
    public TextView textNotify;
    public LinearLayout layoutInput;
    public LinearLayout layoutTitle;
    // fragment
    public CanMsgBarFrag mFrag_CanMsgBar;
    public FragChatSelect mFragChatSelect;
    // variable
    public static String mid;
    public static String workId;
    public static String title;
    public static String mAutoMsg;
    /**
     * Counts the user's own messages handled by publishMsg; nothing in this class reads it.
     */
    public int lastMessagesId;
    /**
     * True while the attachment picker panel is shown; set by setupFragmentChatSelect and cleared
     * by cancelSelect.
     */
    public boolean mSelectMode = false;
    /**
     * Holds the read receipt still to be sent, keyed by its cmd topic; onResume publishes its
     * entries again.
     */
    public HashMap<String, ChatClientItem> lastReadItemMap;
    /**
     * The timer that hides the green connected badge; onStop cancels it so it cannot touch the
     * view after the screen is gone.
     */
    public CountDownTimer countDownTimer;



    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request 901 comes from the call-driver button. A granted result clicks the button again,
        // so the driver-phone lookup continues without a second tap. The index check stops the
        // loop at the shorter of the two arrays.
        if (requestCode == 901){
            for (int i = 0; i < permissions.length; i++){
                if (i >= grantResults.length){
                    break;
                }
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    btnCallDrv.performClick();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity_room);
        isChatRoomActive = true;
        // bundle is read only behind hasExtra checks, so a missing extras bundle is never
        // dereferenced. autoMsg alone is reset to null when absent.
        Bundle bundle = getIntent().getExtras();
        title = getIntent().hasExtra("title") ? bundle.getString("title") : title;
        workId = getIntent().hasExtra("wid") ? bundle.getString("wid") : workId;
        mid = getIntent().hasExtra("mid") ? bundle.getString("mid") : mid;
        mAutoMsg = getIntent().hasExtra("autoMsg") ? bundle.getString("autoMsg") : null;

        // The activity is registered first so that ChatManager can call back into it during
        // startChattingRoom.
        ChatManager.getInstance().setActivity(ChatActivity.this);
        MqttInfoItem mqttInfoItem = ChatManager.getInstance().getMqttInfoItem();
        // Without MQTT info the room cannot run, so the activity closes at once.
        if (mqttInfoItem != null) {
            // A message with no topic list means the room cannot be joined; confirming the dialog
            // drops the ChatManager instance and closes. Setup below still runs while the dialog
            // is up.
            if(mqttInfoItem.get_topic_list() == null && mqttInfoItem.getMsg() != null){
                JDialog.showDialog(this, app.getString(R.string.note), mqttInfoItem.getMsg(), -1, app.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ChatManager.getInstance();
                                ChatManager.clearInstance();
                                finish();
                            }
                        });
            }
            // stored first: it creates the room's record, which the ring's status 1 needs to be saved
            ChatPreferences.setRead(workId, true);
            ChatManager.getInstance().startChattingRoom(this, workId);
            // findView must come before setListener and init, because both dereference the view
            // fields it fills.
            findView();
            setListener();
            init();
        } else {
            finish();
        }
    }

    private void setListener() {
        // Back simply finishes; any pending read receipt stays in lastReadItemMap.
        btnBack.setOnClickListener(view -> {
            finish();
        });

        // The notice only appears when notifications are off; tapping it offers to open this app's
        // notification settings. If no settings screen can take the intent, the exception is
        // swallowed and nothing happens.
        textNotify.setOnClickListener(view -> {
            JDialog.showDialog(ChatActivity.this,
                    app.getString(R.string.note), app.getString(R.string.dispatch_push_msg), -1,
                    app.getString(R.string.dispatch_push_msg_cancel), (DialogInterface.OnClickListener) (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                    }, app.getString(R.string.dispatch_push_msg_setting), (DialogInterface.OnClickListener) (dialogInterface, i) -> {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, ChatActivity.this.getPackageName());
                            startActivity(intent);
                        } catch (Exception ignored) {
                        }
                    });
        });

        btnCallDrv.setOnClickListener(view -> {
            // Without phone permission the lookup is deferred; onRequestPermissionsResult clicks
            // this button again once it is granted.
            if (!checkPhonePermission()) {
                requestPhonePermission(901);
                return;
            }

            GetDriverPhone driverPhone = new GetDriverPhone(app, response -> {
                // The dialog appears only when the server returns at least one dial entry. Entries
                // lacking a title or phone get no button, and a cancel button is always appended
                // last.
                if (response != null && response.getDialList() != null && response.getDialList().size() > 0) {
                    ArrayList<CustomButton> btnList = new ArrayList<>();
                    for (GetDriverPhone.Dial dial : response.getDialList()) {
                        if (dial != null && dial.getBtnTitle() != null && dial.getPhone() != null) {
                            btnList.add(new CustomButton(
                                    dial.getBtnTitle(),
                                    (DialogInterface.OnClickListener) (dialog, which) -> {
                                        // Opens the dialer with the number filled in rather than
                                        // placing the call directly.
                                        Intent intent2 = new Intent("android.intent.action.DIAL");
                                        intent2.setData(Uri.parse("tel:" + dial.getPhone()));
                                        ChatActivity.this.startActivity(intent2);
                                        dialog.dismiss();
                                    }));
                        }
                    }
                    btnList.add(new CustomButton(app.getString(R.string.phone_state_call_cancel),
                            (DialogInterface.OnClickListener) (dialog, which) -> dialog.dismiss()));
                    JDialog.showDialog(this, app.getString(R.string.note), response.getHint(), -1, btnList.toArray());
                }
            });
            // A private single-thread executor runs this lookup. shutdown lets the
            // already-submitted task finish and then lets the thread end.
            ExecutorService phoneExecutor = Executors.newSingleThreadExecutor();
            driverPhone.executeOnExecutor(phoneExecutor,driverPhone.new Request(workId, GetDriverPhone.MODE_IN_TIME));
            phoneExecutor.shutdown();
        });
    }

    private void findView() {
        btnBack = findViewById(R.id.btn_back);
        btnConnectStatus = findViewById(R.id.btn_connect_status);
        textNotify = findViewById(R.id.text_notify);
        layoutInput = findViewById(R.id.layout_input);
        layoutTitle = findViewById(R.id.id_chat_title_bar);
        btnCallDrv = findViewById(R.id.btn_call_drv);
    }

    private void init() {
        mSelectMode = false;
        // Starts empty on every init, so receipts from an earlier instance are not re-sent on
        // resume.
        lastReadItemMap = new HashMap<>();
        SpannableString content = new SpannableString(app.getString(R.string.chatting_notify_msg));
        // Underlines the last four characters of the notice text, so the string resource must be
        // at least four characters long.
        content.setSpan(new UnderlineSpan(), content.length() - 4, content.length(), 0);
        textNotify.setText(content);
        textNotify.setVisibility(NotificationManagerCompat.from(ChatActivity.this).areNotificationsEnabled() ? View.GONE : View.VISIBLE);
        // The adapter must exist before getChatHistoryList and loadPrefMessages, which add to or
        // clear it.
        initAdapter();
        getChatHistoryList();
        loadPrefMessages();
        setupTitle();
        setupCanMsgFragment();
        setupMessageInput();
        setupChatListButton();
        // Runs last so the one-shot layout listener measures the input and title bars after
        // everything above has been set up.
        updateSlideBottomLayoutHeight();
    }

    @Override
    public void onResume() {
        super.onResume();
        isChatRoomActive = true;
        MqttManager.getInstance().setActivity(ChatActivity.this);
        // Polling of the work state runs only while the screen is in the foreground; onPause stops
        // it.
        ChatGetWidStatus.getInstance().startPollingWorkState(ChatActivity.this);
        showMQTTConnectStatus(MqttManager.getInstance().isConnected());
        // Re-sends the latest read receipt, which covers one that publishMsg held back while the
        // room was not active.
        if(lastReadItemMap != null && lastReadItemMap.size() > 0) {
            for (String topic : lastReadItemMap.keySet()) {
                MqttManager.getInstance().publishChatItem(topic, null, lastReadItemMap.get(topic));
            }
        }
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause so that receipts arriving during teardown are held rather
        // than published.
        isChatRoomActive = false;
        ChatGetWidStatus.getInstance().stopPollingWorkState();
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        isChatRoomActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isChatRoomActive = false;
        // The chat message button loses focus once the room is hidden.
        ChatMsgButton.getInstance().mIsFocus = false;
        if(countDownTimer != null){
            countDownTimer.cancel();
        }
        // Shows the red status, so on return the badge starts from disconnected until onResume
        // reports the real state.
        showMQTTConnectStatus(false);
    }

    @Override
    public boolean onSubmit(CharSequence input) {
        String message = input.toString();
        hideKeyboard();
        // An empty message id makes displayText use the current time in seconds as the id. isLocal
        // and mine are both true, so the text is published to the room's topics. Returning true
        // tells the ChatKit input the text was accepted.
        displayText("", message, "", new Date(), true, true, "", "user." + app.getPhone(), false, -1);
        return true;
    }

    @Override
    public void onAddAttachments() {
        setupFragmentChatSelect();
    }

    // display fragChatSelect
    public final void setupFragmentChatSelect() {
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.id_select_layout);
        linearLayout.setVisibility(View.VISIBLE);
        mSelectMode = true;
        // The picker fragment is created and attached only once; later calls just show its
        // container again.
        if (mFragChatSelect == null) {
            mFragChatSelect = new FragChatSelect();
            getFragmentManager().beginTransaction().replace(R.id.id_select_layout, mFragChatSelect).commit();
        }
    }

    public void openCamera() {
        if (!checkCameraPermission()) {
            requestCameraPermission();
            return;
        }
        // The picker panel is closed and any earlier temp file removed before the camera writes a
        // new temp.jpg.
        cancelSelect();
        ChatUtils.removeTempFile(this);
        File temp = new File(this.getFilesDir().toString(), "temp.jpg");
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The authority must match the FileProvider declared for the package name plus
        // ".fileprovider"; the camera app writes the full-size photo to this URI.
        Uri photoURI = FileProvider.getUriForFile(ChatActivity.this, getPackageName() + ".fileprovider", temp);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        startActivityForResult(takePictureIntent, 1107);
    }

    public void openAlbum() {
        // From Android 13 the picture permission is checked; older versions check storage
        // permission instead. Either way a missing permission triggers a request and stops here,
        // so the user has to tap again.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)   // For Android 13 or later.
        {
            if (!checkMediaImagePermission()) {
                requestMediaImagePermission();
                return;
            }
        }
        else
        {
            if (!checkStoragePermission()) {
                requestStoragePermission();
                return;
            }
        }
        cancelSelect();
        ChatUtils.removeTempFile(this);
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 1106 routes the chosen picture to uploadFromAlbum in onActivityResult.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1106);
    }

    public void cancelSelect() {
        // When the fragment was never created, the panel was never shown, so there is nothing to
        // hide.
        if (mFragChatSelect != null) {
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.id_select_layout);
            linearLayout.setVisibility(View.GONE);
            mSelectMode = false;
        }
    }

    @Override
    public void onActivityResult(int resultCode, int responseCode, Intent data) {
        super.onActivityResult(resultCode, responseCode, data);
        // Camera results (1107) need RESULT_OK, because the picture is read from the temp file and
        // not from data.
        if (resultCode == 1107 && responseCode == RESULT_OK) {
            uploadFromCamera(data);
        } else if(resultCode == 1106 && data != null) {
            uploadFromAlbum(data);
        } else if(resultCode == 1108) {
            backFromChatList(responseCode, data);
        }
    }

    public final void uploadFromCamera(Intent data) {
        // A null file, for example when none could be read, means no upload is started.
        File file = ChatFileUtil.getFileFromCamera(this, data);
        if (file != null) {
            startUploadFile(file);
        }
    }

    public final void uploadFromAlbum(Intent data) {
        // Same as the camera path, but the file is resolved from the picked content in data.
        File file = ChatFileUtil.geFileFromAlbum(this, data);
        if (file != null) {
            startUploadFile(file);
        }
    }

    public final void startUploadFile(File image) {
        if (image != null) {
            UploadImage upload = new UploadImage(image, this);
            // The callback is set on the upload object; the upload itself is started inside
            // UploadImage, not here.
            upload.setFileUploaderCallback(new UploadImage.FileUploaderCallBack() {
                @Override
                public void onFinish(Image image) {
                    if (image != null) {
                        // The displayed URL carries the image key and target as query parameters:
                        // url "u", key "k" and target "t" give "u?image_key=k&target=t".
                        String url = image.getUrl()
                                + "?image_key=" + image.getImageKey()
                                + "&target=" + image.getTarget();
                        Date timeStamp = new Date();
                        // An empty id makes displayImage use the current time in seconds. Mine and
                        // isLocal are true, so the picture is published and saved like typed text.
                        displayImage("", url, timeStamp, true, true, "","", false, -1);
                    }
                }

                @Override
                public void onError() {

                }
            });
        }
    }

    private void initAdapter() {
        // Only incoming text and outgoing text and image get custom holders. Other message kinds
        // use the ChatKit defaults.
        MessageHolders holdersConfig = new MessageHolders();
        holdersConfig.setIncomingTextConfig(
                CustomInComingTextMessageViewHolder.class,
                R.layout.chat_incoming_message);
        holdersConfig.setOutcomingTextConfig(
                CustomOutComingTextMessageViewHolder.class,
                R.layout.chat_outcoming_text_message);
        holdersConfig.setOutcomingImageConfig(
                CustomOutComingImageMessageViewHolder.class,
                R.layout.chat_outcoming_image_message);

        // ChatKit treats messages whose user id equals "0" as outgoing and all others as incoming.
        messagesAdapter = new MessagesListAdapter<>("0", holdersConfig, imageLoader);
        messagesAdapter.enableSelectionMode(this);

        messagesList = findViewById(R.id.messagesList);
        messagesList.setAdapter(messagesAdapter);

        holdersConfig.setMessagesListAdapter(messagesAdapter);
    }

    public final void setupCanMsgFragment() {
        // Attached once; later calls leave the existing canned-message bar in place.
        if (mFrag_CanMsgBar == null) {
            mFrag_CanMsgBar = new CanMsgBarFrag();
            getFragmentManager().beginTransaction().replace(R.id.id_can_message_bar, mFrag_CanMsgBar).commit();
        }

    }

    public final void setupMessageInput() {
        mMessageInput = findViewById(R.id.id_chat_input_bar);
        // This activity handles submit, typing and attachment events itself, so the callbacks
        // above only fire after this runs.
        mMessageInput.setInputListener(this);
        mMessageInput.setTypingListener(this);
        mMessageInput.setAttachmentsListener(this);
    }

    @Override
    public void onBackPressed() {
        // super already finishes the activity; exitChatActivity then calls finish again.
        super.onBackPressed();
        exitChatActivity();
    }

    @Override
    public void onStartTyping() {

    }

    @Override
    public void onStopTyping() {

    }

    public void FTBBackAction(View view) {
        exitChatActivity();
    }

    /**
     * Canned text is appended to the input field for the user to edit or send, not sent directly.
     */
    public void addCanMessage(String msg) {
        if (msg != null && mMessageInput != null)
            mMessageInput.appendMessageInput(msg);
    }

    // receive msg for text -> display text message
    public void receiveTextMessage(String wid, String textString, String message, String time, String sender, boolean admin, int readCount) {
        // A message for the open room is shown and, since it is not the user's own, it triggers a
        // read receipt. A message for any other room only makes the multi-user button blink.
        if (wid != null && textString != null) {
            if (wid.equals(workId))
                displayText(message, textString, "", ChatUtils.getDateFromTimeStamp(time), false, true,"",sender,admin, readCount);
            else
                MultiUserMgr.getInstance().blinkMultiButton();
        }
    }

    // receive msg for file -> display image
    public void receiveImageMessage(String wid, String urlString, String message, String time, String sender, boolean admin, int readCount) {
        // Same routing as receiveTextMessage, but for picture URLs.
        if (wid != null && urlString != null) {
            if (wid.equals(workId))
                displayImage(message, urlString, ChatUtils.getDateFromTimeStamp(time), false, true, "",sender, admin, readCount);
            else
                MultiUserMgr.getInstance().blinkMultiButton();
        }
    }

    public void getOffNotify() {
        // Posted to the UI thread so it can be called from a non-UI thread.
        runOnUiThread(() -> {
            JDialog.showDialog(this, app.getString(R.string.note), app.getString(R.string.chatting_got_off), -1, app.getString(R.string.ok),
                    (DialogInterface.OnClickListener) (dialog, which) -> {
                        dialog.dismiss();
                        setResult(RESULT_OK);
                        // Stores status 5 for this work id before closing, so later checks see the
                        // new state.
                        ChatPreferences.setChatStatusWithWid(workId, 5);
                        exitChatActivity();
                    });
        });
    }

    public final void showDisconnectMsg() {
        // Shown when publishMsg finds the chat no longer valid; confirming removes the chat's
        // stored record and closes the room.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JDialog.showDialog(ChatActivity.this,
                        app.getString(R.string.note), app.getString(R.string.no_resp), -1,
                        app.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                setResult(RESULT_OK);
                                ChatPreferences.removeUnvalidChat(workId);
                                exitChatActivity();
                            }
                        });
            }
        });
    }

    public final void setupTitle() {
        updateTitle(title);
    }

    public final void setupMultiUserRoom(String wid) {
        // workId must change before loadPrefMessages and the preference calls, since all of them
        // read the static field.
        workId = wid;
        ChatPreferences.setRead(workId, true);
        // Clearing the adapter keeps the previous room's messages out of the new one.
        messagesAdapter.clear();
        updateTitle(ChatPreferences.getUserNameWithWid(wid));
        MultiUserMgr.getInstance().updateMultiButton();
        loadPrefMessages();
    }

    public final void backFromChatList(int responseCode, Intent data) {
        // On RESULT_OK the intent must be non-null, since data is dereferenced without a check. A
        // null wid leaves the current room as it is.
        if (responseCode == RESULT_OK) {
            String wid = data.getStringExtra("wid");
            if (wid != null) {
                setupMultiUserRoom(wid);
            }
        }else if (responseCode == RESULT_CANCELED){
            exitChatActivity();
        }
    }

    public void loadPrefMessages() {
        // Items are replayed in stored order with isLocal false, so the user's own stored messages
        // are never published again. Others' messages still go through the read-receipt path.
        ArrayList<ChatItem> list = ChatPreferences.getChatItemListWithWid(workId);
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                ChatItem item = list.get(i);
                if (item != null) {
                    boolean mine = item.getMine();
                    String textString = item.getTextMsg();
                    // A sender counts as an agent when its client id contains "admin"; a missing
                    // client id counts as not an agent.
                    boolean admin = item.getClientId() != null && item.getClientId().contains("admin");
                    // A stored item is a picture whenever it has no text.
                    if (textString != null) {
                        Date time = ChatUtils.getDateFromTimeStamp(item.getTimeStamp());
                        // When the client id is null, the command field stands in as the sender
                        // id.
                        displayText(item.getMsgId(), item.getTextMsg(),item.getTranslateTexMsg(), time, mine, false, item.getCmd(), item.getClientId() != null? item.getClientId(): item.getCmd() ,admin,item.getReadCount());
                    } else {
                        String urlString = item.getFileMsg();
                        Date time = ChatUtils.getDateFromTimeStamp(item.getTimeStamp());
                        displayImage(item.getMsgId(), urlString, time, mine, false, item.getCmd(), item.getClientId() != null? item.getClientId(): item.getCmd(), admin, item.getReadCount());
                    }
                }
            }
        }
    }

    public void displayText(String message, String textString, String translationString, Date time, boolean mine, boolean isLocal, String cmd, String sender, boolean isAdmin, int readCount) {
        Log.i("checkMsg", "displayText, message = " + message + " / Text = " + textString + " / " + cmd);
        String userName = "";
        // Only incoming messages get a display name: the agent label for admins and the driver
        // label otherwise. Own messages keep an empty name.
        if (!mine) {
            if (isAdmin) {
                userName = app.getString(R.string.chatting_agent);
            } else {
                userName = app.getString(R.string.chatting_agent_driver);
            }
        }
        // message must be non-null here. An empty id falls back to the current time in seconds, so
        // at 12345678 ms the id is "12345". Two messages in the same second therefore get the same
        // id.
        String id = message.length() > 0 ? message : String.valueOf(System.currentTimeMillis() / 1000L);
        Message msg = MessagesFixtures.getTextMessage(id, textString, translationString, time, mine,sender, userName, "", cmd, workId,readCount);
        messagesAdapter.addToStart(msg, true);
        // Publishing happens when a local message is not yet read (for example a fresh own
        // message, or an incoming MQTT one) or when a stored message came from someone else. Own
        // stored messages are never re-sent.
        if((!msg.getStatus().equals("msg_read") && isLocal) || (!isLocal && !mine))
            publishMsg("text", msg, mine);
        // Displaying any message marks the room as read.
        ChatPreferences.setRead(workId, true);
        // Only the user's own new message updates the floating message button with its text.
        if (mine && isLocal)
            ChatManager.getInstance().updateMsgButton(workId, false, textString);
    }

    public void displayImage(String message, String urlString, Date time, boolean mine, boolean isLocal, String cmd, String sender,boolean isAdmin, int readCount) {
        Log.i("checkMsg", "displayImage, message = " + message + " / urlString = " + urlString + " / " + cmd);
        // A null id skips the message entirely; an empty one falls back to a time-based id as in
        // displayText.
        if (message != null) {
            String userName = "";
            if (!mine) {
                if (isAdmin) {
                    userName = app.getString(R.string.chatting_agent);
                } else {
                    userName = app.getString(R.string.chatting_agent_driver);
                }
            }
            String id = message.length() > 0 ? message : String.valueOf(System.currentTimeMillis() / 1000L);
            Message msg = MessagesFixtures.getImageMessage(id, urlString, time, mine,sender, userName, "", cmd,readCount);
            messagesAdapter.addToStart(msg, true);
            if ((!msg.getStatus().equals("msg_read") && isLocal) || (!isLocal && !mine)) {
                publishMsg("file", msg, mine);
            }
            ChatPreferences.setRead(workId, true);
            if (mine && isLocal) {
                // Pictures update the message button with the image flag and no text.
                ChatManager.getInstance().updateMsgButton(workId, true, null);
            }
        }
    }

    /**
     * Sends the user's own message to every publish topic, or builds a read receipt for someone
     * else's. When the chat is no longer valid it shows the disconnect dialog instead.
     */
    public final void publishMsg(String msgType, Message message, boolean mine) {
        Boolean isChatValid = ChatPreferences.isChatValid(workId);
        ArrayList<String> publishList = ChatPreferences.getPublishTopicWithWid(workId);
        // With no stored topics but a known work id and mid, default topics are built and saved:
        // two it subscribes to, where the user is the receiver, and two it publishes to, where the
        // user is the sender. One pair goes to the mid and one to the admin agent.
        if (publishList == null && workId != null && mid != null) {
            ArrayList<String> subscribeTopics = new ArrayList<String>();
            subscribeTopics.add("chat/" + workId + "/" + "user." + app.getPhone() + "/" + "mid." + mid);
            subscribeTopics.add("chat/" + workId + "/" + "user." + app.getPhone() + "/" + "agent." + "chat_room_admin");
            ArrayList<String> publishTopics = new ArrayList<String>();
            publishTopics.add("chat/" + workId + "/" + "mid." + mid + "/" + "user." + app.getPhone());
            publishTopics.add("chat/" + workId + "/" + "agent." + "chat_room_admin" + "/" + "user." + app.getPhone());
            ChatPreferences.setChatInfoWithWid(workId, 3, subscribeTopics, publishTopics);
        }
        if (isChatValid) {
            // Read again so that topics saved just above are used for this message.
            publishList = ChatPreferences.getPublishTopicWithWid(workId);
            ChatPreferences.getChatInfoItemWithWid(workId).isBook();
            String saveMessage = message.getText();
            if (mine) {
                ChatItem chatItem = new ChatItem();
                if (msgType.equals("text")) {
                    chatItem.setChatWithText(message.getText());
                }else if (msgType.equals("file")) {
                    chatItem.setChatWithFile(message.getImageUrl());
                    // Pictures are stored in the chat summary as a fixed placeholder string
                    // instead of their URL.
                    saveMessage = app.getString(R.string.chatting_pass_picture);
                }
                // Falls back to the current time in milliseconds when the message date yields an
                // empty timestamp.
                String timestamp = ChatUtils.getTimeStampFromDate(message.getCreatedAt()).length() > 0 ? ChatUtils.getTimeStampFromDate(message.getCreatedAt()) : String.valueOf(System.currentTimeMillis());
                chatItem.setClientId("user." + app.getPhone());
                chatItem.setTimeStamp(timestamp);
                chatItem.setMsgId(message.getId());
                chatItem.setMine(true);
                // publish to every topic; without topics, keep the item in the unsent list
                if(publishList != null){
                    for(String topic: publishList){
                        MqttManager.getInstance().publishChatItem(topic, chatItem, null);
                    }
                }else{
                    ChatPreferences.addChatItemToUnsendList(workId, chatItem);
                }
                lastMessagesId++;
                // The item is added to the stored history whether it was published or queued as
                // unsent.
                ChatPreferences.addChatItemToList(workId, chatItem);
                ChatPreferences.saveMessageToChatInfo(workId, saveMessage);
            }else if(!"".equals(message.getUser().getId()) && !"msg_read".equals(message.getStatus())){
                String subscription = "cmd/" + message.getUser().getId();
                MqttInfoItem mqttInfoItem = ChatManager.getInstance().getMqttInfoItem();
                if(mqttInfoItem != null) {
                    String chatcmd = "chat/" + workId +"/" + "user." + app.getPhone() + "/" + message.getUser().getId();
                    // The receipt records the room topic, message id, timestamp, sender and this
                    // client's MQTT id.
                    ChatClientItem readItem = new ChatClientItem(chatcmd, message.getId(), ChatUtils.getTimeStampFromDate(message.getCreatedAt()), message.getUser().getId(), mqttInfoItem.get_client_id());
                    // A new map each time, so only the latest receipt is kept for onResume to
                    // re-send.
                    lastReadItemMap = new HashMap<>();
                    lastReadItemMap.put(subscription, readItem);
                    // While the room is in the background the receipt is only stored, and onResume
                    // sends it.
                    if(isChatRoomActive) {
                        MqttManager.getInstance().publishChatItem(subscription, null, readItem);
                    }
                }
            }
        } else {
            showDisconnectMsg();
        }
    }


    public void updateTitle(String text) {
        // Runs on the UI thread, so callers on any thread can change the title.
        runOnUiThread(() -> ((TextView)ChatActivity.this.findViewById(R.id.id_chat_title)).setText(text));
    }

    public void exitChatActivity() {
        finish();
    }

    public String getChatWid() {
        return workId;
    }

    public void updateAdapter(String id, Message message) {
        // Replaces the list entry whose id matches, for example when its read status changes.
        messagesAdapter.update(id, message);
    }

    public void showMQTTConnectStatus(boolean isSuccess) {
        // Success shows a green badge that hides itself; failure shows a red badge that stays
        // until a later call replaces it.
        if(isSuccess){
            showSuccessStatusWithTimer();
        }else{
            setConnectStatusView(isSuccess);
        }
    }

    public final void showSuccessStatusWithTimer(){
        // The first tick runs at once and shows the green badge. Because the 3000 ms interval is
        // longer than the 2000 ms total, no second tick comes, and onFinish hides the badge about
        // two seconds later.
        countDownTimer = new CountDownTimer(2000, 3000) {
            @Override
            public void onTick(long millisUntilFinished) {
                setConnectStatusView(true);
            }

            @Override
            public void onFinish() {
                btnConnectStatus.setVisibility(View.GONE);
            }
        }.start();
    }

    /**
     * Change view according to connected status
     * @param isSuccess connected status
     */
    public final void setConnectStatusView(boolean isSuccess){
        btnConnectStatus.setBackground(isSuccess? getResources().getDrawable(R.drawable.btn_round_corner_green): getResources().getDrawable(R.drawable.btn_round_corner_red));
        btnConnectStatus.setText(isSuccess? R.string.chatting_mqtt_state_success: R.string.chatting_mqtt_state_failure);
        btnConnectStatus.setVisibility(View.VISIBLE);
    }

    public void updateSlideBottomLayoutHeight() {
        // Waits for the first layout pass so that all heights are measured and not zero.
        layoutInput.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                setMessageListHeight();
                // Removed after one run, because setMessageListHeight subtracts from the current
                // height and each later layout pass would shrink the list again.
                layoutInput.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    public final void setMessageListHeight(){
        ViewGroup.LayoutParams layoutParams = messagesList.getLayoutParams();
        // The cast applies after the multiply, so a density of 2.75 gives a margin of 55 px.
        layoutParams.height =  messagesList.getHeight() - layoutInput.getHeight() - layoutTitle.getHeight() - (int) (Resources.getSystem().getDisplayMetrics().density * 20);
        messagesList.setLayoutParams(layoutParams);
    }

    public final void getChatHistoryList() {
        ChatRoomInfoItem item = ChatPreferences.getChatInfoItemWithWid(workId);
        // Remote history is fetched only for a stored room marked as booked whose history has not
        // been fetched yet.
        if(item!= null && !item.isGetHistory() && item.isBook()){
            GetChatHistoryList getChatHistoryList = new GetChatHistoryList(app, response -> {
                // An empty or null response leaves the flag unset, so the next opening of the room
                // asks again.
                if(response != null && response.size() > 0){
                    for (ChatItem chat: response){
                        ChatPreferences.addChatItemToList(workId, chat);
                    }
                    item.setGetHistory(true);
                    ChatPreferences.saveChatInfoWithWid(workId, item);
                    if(messagesAdapter != null){
                        // The list is cleared and rebuilt from preferences so that messages
                        // already shown are not duplicated when the fetched items are merged in.
                        messagesAdapter.clear();
                    }
                    loadPrefMessages();
                }
            });
            // As with the phone lookup, the executor runs this one task and its thread ends once
            // the task has finished.
            ExecutorService historyExecutor = Executors.newSingleThreadExecutor();
            getChatHistoryList.executeOnExecutor(historyExecutor, getChatHistoryList.new Request(workId));
            historyExecutor.shutdown();
        }
    }

    public final void setupChatListButton() {
    }
}
