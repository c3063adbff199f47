/*
 * Runs the user side of an MQTT chat keyed by work id, through one shared instance that fetches
 * MQTT connection info in the background when it is created. Ringing a work, or answering a ring,
 * sets up the publish and subscribe topics, which are stored per work id in ChatPreferences
 * together with a numeric chat status. Incoming command payloads (talk, msg_read, ring, close) and
 * chat payloads are parsed, saved, and passed to whichever screen was last given to setActivity.
 * Background API calls run on one static thread pool, and their callbacks change the same
 * preferences and instance fields.
 */
package com.obtetec.gettaxi.chatting.utils;

import android.app.Activity;
import android.widget.Toast;

import com.google.gson.Gson;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.booking.BookingDetail;
import com.obtetec.gettaxi.CarComing;
import com.obtetec.gettaxi.callcar.GmapMainActivity;
import com.obtetec.gettaxi.callcar.MainActivity;
import com.obtetec.gettaxi.callcar.OnCar;
import com.obtetec.gettaxi.chatting.activity.ChatActivity;
import com.obtetec.gettaxi.chatting.activity.ChatRoomListActivity;
import com.obtetec.gettaxi.chatting.api.DoChatAnswer;
import com.obtetec.gettaxi.chatting.api.DoWidChatRing;
import com.obtetec.gettaxi.chatting.api.GetMqttInfo;
import com.obtetec.gettaxi.chatting.canmsg.ChatCanMsgMgr;
import com.obtetec.gettaxi.chatting.item.ChatAnsResult;
import com.obtetec.gettaxi.chatting.item.ChatAnswerItem;
import com.obtetec.gettaxi.chatting.item.ChatClientItem;
import com.obtetec.gettaxi.chatting.item.ChatItem;
import com.obtetec.gettaxi.chatting.item.ChatMessage;
import com.obtetec.gettaxi.chatting.item.ChatMsgButton;
import com.obtetec.gettaxi.chatting.item.ChatRingResult;
import com.obtetec.gettaxi.chatting.item.ChatRoomInfoItem;
import com.obtetec.gettaxi.chatting.item.ChatRxRingItem;
import com.obtetec.gettaxi.chatting.item.MqttInfoItem;
import com.obtetec.gettaxi.chatting.view.Message;
import com.obtetec.gettaxi.chatting.view.MessagesFixtures;
import com.obtetec.gettaxi.menu.MenuShareCoupon;
import com.obtetec.util.JDialog;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatManager {

    /**
     * Shared instance. getInstance replaces it, and clearInstance drops it.
     */
    public static ChatManager chatManager;

    /**
     * Static, so every ChatManager instance uses the same cached pool; it creates threads on
     * demand and reuses idle ones.
     */
    private static final Executor chatExecutor = Executors.newCachedThreadPool();

    public String workId = null;
    /**
     * Set only by getMqttInfoHandler, and only on an OK status; until then it is null and
     * getInstance keeps building new instances.
     */
    public MqttInfoItem mqttInfoItem;
    /**
     * Only its runtime type is used, to decide which screen method an incoming message or read
     * receipt is routed to.
     */
    public Activity activity;
    public TaxiApp app;

    /**
     * The fetch does not touch app, so starting it before app is assigned is harmless.
     */
    public ChatManager() {
        // The fetch runs on the shared chat executor, so mqttInfoItem is still null when the
        // constructor returns.
        getMqttInfoAPI();
        this.app = (TaxiApp) TaxiApp.getAppContext();
        ChatCanMsgMgr.getInstance();
    }

    public static ChatManager getInstance() {
        // Any call made before the MQTT info arrives builds a fresh instance and starts another
        // fetch. Fields such as activity are not carried over, so setActivity must be called again
        // on the new instance.
        if (chatManager == null || (chatManager != null && chatManager.getMqttInfoItem() == null))
            chatManager = new ChatManager();
        return chatManager;
    }

    public static void clearInstance() {
        chatManager = null;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * The outcome reaches getMqttInfoHandler on completion; a failed fetch leaves mqttInfoItem
     * unchanged.
     */
    public void getMqttInfoAPI() {
        GetMqttInfo getMqttInfo = new GetMqttInfo(getMqttInfoHandler);
        getMqttInfo.executeOnExecutor(chatExecutor);
    }

    public OnTaskCompleted<MqttInfoItem> getMqttInfoHandler = new OnTaskCompleted<MqttInfoItem>() {
        @Override
        public void onTaskCompleted(MqttInfoItem result) {
            if (result != null && result.get_status().equals("OK")) {
                mqttInfoItem = result;
            }
        }
    };

    public MqttInfoItem getMqttInfoItem() {
        return mqttInfoItem;
    }

    /**
     * Status 0 on the focused booking starts a ring. Otherwise the stored subscribe topics are
     * resubscribed and the status moves to 6 if it was 5 or more, else to 4; for example, 3
     * becomes 4 and 5 becomes 6.
     */
    public void startChattingRoom(Activity activity, String workId) {
        int chatStatus = ChatPreferences.getChatStatusWithWid(workId);
        // isCurrentCarWid also returns true when there is no focused work, so status 0 rings in
        // that case too.
        if (chatStatus == 0 && this.isCurrentCarWid(workId)) {
            widChatRing(workId);

        } else {
            if (activity instanceof ChatActivity) {
                String username = ChatPreferences.getUserNameWithWid(workId);
                ((ChatActivity) activity).updateTitle(username);
            }
            ArrayList<String> subscribeList = ChatPreferences.getSubscribeWithWid(workId);
            // With no stored subscribe topics there is nothing to resubscribe, so the code rings
            // even when the status is nonzero.
            if (subscribeList == null) {
                widChatRing(workId);
                return;
            }
            for (String subTopic : subscribeList) {
                MqttManager.getInstance().subscribe(subTopic);  //subscribe to topic
            }
            if (chatStatus >= 5) {
                ChatPreferences.setChatStatusWithWid(workId, 6);
            } else
                ChatPreferences.setChatStatusWithWid(workId, 4);
        }
    }

    /**
     * Status 1 is stored before the request, so parseAnswerMessage sees "ringing" and subscribes
     * when the answer arrives.
     */
    public void widChatRing(String wid) {
        //call widchatring API and mark the chat as ringing
        ChatPreferences.setChatStatusWithWid(wid, 1);
        DoWidChatRing doWidChatRing = new DoWidChatRing(app, new OnTaskCompleted<ChatRingResult>() {
            @Override
            public void onTaskCompleted(ChatRingResult ringResult) {
                // A failed or null result leaves the status at 1 and subscribes to nothing.
                if (ringResult != null && ringResult.getStatus().equals("OK")) { //after wid ring, it should switch to chatting room
                    subscribeFromAnswer();
                    ChatPreferences.setUserNameWithWid(ringResult.getWorkId(),ringResult.getUserName());
                    if (activity instanceof ChatActivity) {
                        ((ChatActivity) activity).updateTitle(ringResult.getUserName());
                    }
                }
            }
        });
        // The caller is identified as "user." plus the phone, the same id used in the topics built
        // by sendAnswerAPI.
        doWidChatRing.executeOnExecutor(chatExecutor, doWidChatRing.new Request("user." + app.getPhone(), wid));
    }

    /**
     * Does nothing while the MQTT info has not loaded or carries no command topic.
     */
    public void subscribeFromAnswer() {
        if (mqttInfoItem != null) {
            String topic = mqttInfoItem.getSubscribeCmdTopic();
            if (topic != null) {
                MqttManager.getInstance().subscribe(topic);
            }
        }
    }

    /**
     * Answers only when no publish topic is stored for the work, so repeated rings for an answered
     * work are ignored. Status 2 overwrites the 3 that sendAnswerAPI has already stored.
     */
    public void parseRingMessage(ChatRxRingItem item) {
        if (item != null) {
            String workId = item.get_work_id();
            //send answer only if no publish topic is known for this work yet
            if (ChatPreferences.getPublishTopicWithWid(workId) == null) {
                sendAnswerAPI(workId, item.get_client_id());
                ChatPreferences.setChatStatusWithWid(workId, 2);
            }
        }
    }

    /**
     * The answer request runs asynchronously, while the topics are built and subscribed at once,
     * without waiting for it. Topics follow chat/wid/sender/receiver: for wid W1, phone 123 and
     * client c7, it publishes to chat/W1/user.123/c7 and subscribes to chat/W1/c7/user.123.
     */
    public final void sendAnswerAPI(String workId, String from_client_id) {
        DoChatAnswer doChatAnswer = null;
        try {
            // If this throws JSONException, no topics are stored or subscribed.
            doChatAnswer = new DoChatAnswer(workId, from_client_id, doChatAnswerHandler);
            doChatAnswer.executeOnExecutor(chatExecutor);

            //after answer, subscribe required channel
            ArrayList<String> publish = new ArrayList<>();
            //user to client (single)
            publish.add("chat/" + workId + "/user." + app.getPhone() + "/" + from_client_id);
            //user to agent (multicast)
            publish.add("chat/" + workId + "/user." + app.getPhone() + "/" + "agent.chat_room_admin");

            ArrayList<String> subscribe = new ArrayList<>();
            //client to user (single)
            subscribe.add("chat/" + workId + "/" + from_client_id + "/user." + app.getPhone());
            //agent to user (multicast)
            subscribe.add("chat/" + workId + "/" + "agent.chat_room_admin" + "/user." + app.getPhone());

            // Storing the topics first makes getPublishTopicWithWid non-null, which stops
            // parseRingMessage from answering again.
            ChatPreferences.setChatInfoWithWid(workId, 3, publish, subscribe);
            for (String subTopic : subscribe) {
                MqttManager.getInstance().subscribe(subTopic);  //subscribe to topic
            }
        } catch (JSONException e) {
        }

    }

    /**
     * Closes the loading dialog, parses the response JSON, and stores the subscriber name under
     * the result's work id when the name is present.
     */
    public OnTaskCompleted<ChatAnsResult> doChatAnswerHandler = new OnTaskCompleted<ChatAnsResult>() {
        @Override
        public void onTaskCompleted(ChatAnsResult result) {
            JDialog.cancelLoading();
            String answerStr = result.get_response();
            String workId = result.get_wid();
            ChatAnswerItem answerRecv = (new Gson()).fromJson(answerStr, ChatAnswerItem.class);
            if (answerRecv != null) {
                answerRecv.getPublishTopic();
                String subTopic = answerRecv.getSubscribeTopic();
                String userName = answerRecv.getSubName();
                if (userName != null) {
                    checkIsAgent(subTopic);
                    ChatPreferences.setUserNameWithWid(workId,userName);
                }
            }

        }
    };


    //recv msg parser--------------------

    public void parseCmdMessage(String topic, MqttMessage message) throws JSONException {
        String topicName = "parseCmdMessage, topic= " + topic + " ,msgString=" + new String(message.getPayload());
        if (topic != null) {
            ChatRoomInfoItem item = null;
            String msgString = new String(message.getPayload());
            // Chooses the branch by searching the whole payload text in order talk, msg_read,
            // ring, close, so a payload holding both "talk" and "close" is handled only as talk.
            if (msgString.contains("talk")) {//parse the answer and store the chat topics
                item = parseAnswerMessage(topic, msgString);
            } else if (msgString.contains("msg_read")) {
                //parse msg_id and client_id
                JSONObject recvDataJson = new JSONObject(msgString);
                ChatClientItem recvData = new ChatClientItem(recvDataJson);
                String msgId = recvData.getMsgId();
                String clientId = recvData.getClientId();
                if (msgId == null || clientId == null) {
                    return;
                }
                // Reads the history of the room held in ChatActivity.workId, not the work named in
                // the receipt.
                ArrayList<ChatItem> chatRoomList = ChatPreferences.getChatItemListWithWid(ChatActivity.workId);
                if (chatRoomList == null) {
                    return;
                }
                for (ChatItem chatItem : chatRoomList) {
                    // Every own message up to and including the receipt's id gains one read, in
                    // list order. For [m1 mine, m2 other, m3 mine] and a receipt for m3, m1 and m3
                    // go up by one; an unknown id updates every own message.
                    if (chatItem.getMine()) {//own message: count it as read once more
                        chatItem.setCmd("msg_read");
                        chatItem.setReadCount(chatItem.getReadCount() + 1);
                        ChatPreferences.setChatItemStatus(ChatActivity.workId, chatItem.getMsgId(), chatItem.getCmd(), chatItem.getReadCount());

                        Message readMsg = null;
                        //update cmd, update totalCount, send back adapter
                        if (chatItem.getChat().getText() != null) {
                            // Text messages take the receipt's timestamp, while image messages
                            // below keep the item's own timestamp.
                            readMsg = MessagesFixtures.getTextMessage(chatItem.getMsgId(),
                                    chatItem.getTextMsg(), "",
                                    ChatUtils.getDateFromTimeStamp(recvData.getTimeStamp()), true, recvData.getClientId(), "", "", "msg_read", "", chatItem.getReadCount());
                            readMsg.setReadCount(chatItem.getReadCount());
                        } else {
                            readMsg = MessagesFixtures.getImageMessage(chatItem.getMsgId(),
                                    chatItem.getChat().get_file(),
                                    ChatUtils.getDateFromTimeStamp(chatItem.getTimeStamp()), true, recvData.getClientId(), "", "", "msg_read", chatItem.getReadCount());
                            readMsg.setReadCount(chatItem.getReadCount());
                        }


                        if (activity instanceof ChatActivity) {
                            ((ChatActivity) activity).updateAdapter(chatItem.getMsgId(), readMsg);
                        }
                    }
                    // Checked after the update, so the matching message itself is counted before
                    // the loop stops.
                    if (chatItem.getMsgId().equals(recvData.getMsgId())) {
                        break; //stop parsing after msgId == finding msgId
                    }
                }
            } else if (msgString.contains("ring")) {
                //parse RingItem and provide info
                JSONObject jObjMsg = new JSONObject(msgString);
                // optString gives an empty string when work_id is absent, and that value is passed
                // on unchecked.
                String work_id = jObjMsg.optString("work_id");
                JSONObject from = jObjMsg.optJSONObject("from");
                String from_client_id = from.optString("client_id");
                ChatRxRingItem item2 = new ChatRxRingItem();
                item2.set_work_id(work_id);
                item2.set_client_id(from_client_id);
                // Goes through getInstance, which may build a new instance if the MQTT info is
                // still null.
                getInstance().parseRingMessage(item2);
            } else if (msgString.contains("close")) {
                // Acts only when a ChatActivity is registered, and closes that screen.
                if (activity instanceof ChatActivity) {
                    //show toast, then exit from activity
                    Toast.makeText(activity, app.getString(R.string.booking_close),Toast.LENGTH_LONG).show();
                    activity.finish();
                }
            }

            // Only the talk branch sets item; it is non-null only when parseAnswerMessage accepted
            // the answer.
            if (item != null) {
                //check ChatPreferences.getUnsendList for all unsend message
                checkUnsendList(item);
            }
        }
    }

    /**
     * Merges the answer's topics into the stored lists without duplicates and stores status 3. It
     * subscribes and returns the room info only if the previous status was 1 or 6. For example,
     * status 1 with nothing stored and answer topics P and S stores [P] and [S], subscribes to S
     * and returns the info; status 4 stores the same lists but returns null.
     */
    public final ChatRoomInfoItem parseAnswerMessage(String topic, String msgString) throws JSONException {
        String topicName = "parseAnswerMessage, topic=" + topic;
        if (topic == null || msgString == null) {
            return null;
        }
        JSONObject item = new JSONObject(msgString);
        ChatMessage answerMessage = new ChatMessage(item);
        // An empty publish topic means the payload is ignored.
        if (answerMessage.getPublishTopic().length() > 0) {
            String workId = answerMessage.get_work_id();
            ArrayList<String> publishTopicList = new ArrayList<>();
            ArrayList<String> subscribeTopicList = new ArrayList<>();
            if (ChatPreferences.getPublishTopicWithWid(workId) != null) {
                publishTopicList = ChatPreferences.getPublishTopicWithWid(workId);
            }
            if (!publishTopicList.contains(answerMessage.getPublishTopic()))
                publishTopicList.add(answerMessage.getPublishTopic());

            if (ChatPreferences.getSubscribeWithWid(workId) != null) {
                subscribeTopicList = ChatPreferences.getSubscribeWithWid(workId);
            }
            if (!subscribeTopicList.contains(answerMessage.getSubscribeTopic()))
                subscribeTopicList.add(answerMessage.getSubscribeTopic());
            int previousStatus = ChatPreferences.getChatStatusWithWid(workId);
            ChatRoomInfoItem chatRoomInfoItem = ChatPreferences.setChatInfoWithWid(workId, 3, publishTopicList, subscribeTopicList);
            if (previousStatus == 1 || previousStatus == 6) {
                if (subscribeTopicList != null && subscribeTopicList.size() > 0) {
                    for (String subTopic : subscribeTopicList) {
                        MqttManager.getInstance().subscribe(subTopic);  //subscribe to topic
                    }
                }
                return chatRoomInfoItem;
            }
            return null;
        }
        return null;
    }

    /**
     * The work id comes from the topic. The item is stored as the other side's message and its
     * room is marked unread before any UI update.
     */
    public void parseChatMessage(String topic, MqttMessage message) throws JSONException {
        String topicName = "parseChatMessage, topic= " + topic + " ,msgString=" + new String(message.getPayload());
        if (topic != null) {
            String msgString = new String(message.getPayload());
            //need to parse work id from topic, so we can determine if the chat is for this chatting room
            String widFromTopic = ChatUtils.getWidFromTopic(topic);
            if (widFromTopic != null) {
                JSONObject chatRxJsonObj = new JSONObject(msgString);
                ChatItem chatItem = new ChatItem(chatRxJsonObj);
                chatItem.setMine(false);
                //save chat msg to database with sender being the other
                ChatPreferences.addChatItemToList(widFromTopic, chatItem);

                ChatPreferences.setRead(widFromTopic, false);


                //save msg and time to chatInfo table
                String lastMsg = chatItem.getTextMsg();
                // A message with neither text nor file is still stored but updates neither the
                // room summary nor the UI.
                if (lastMsg == null && chatItem.getFileMsg() != null) {
                    lastMsg = "傳送圖片"; //need to translate
                }
                if (lastMsg != null) {
                    ChatPreferences.saveMessageToChatInfo(widFromTopic, lastMsg);

                    // update if it's current chatroom
                    updateUI(chatItem, topic);
                }
            }
        }
    }

    /**
     * Flushes queued messages once publish topics exist. Each queued item goes to every publish
     * topic and then into the history, so 2 items and 2 topics mean 4 publishes, and the queue is
     * then cleared.
     */
    public final void checkUnsendList(ChatRoomInfoItem roomItem) {
        if (roomItem == null) {
            return;
        }
        String wid = roomItem.get_wid();
        boolean isAgent = roomItem.get_isAgent();
        if (wid != null) {
            ArrayList<ChatItem> unsendList = ChatPreferences.getUnsendListWithWid(wid);
            if (unsendList != null && unsendList.size() > 0) {
                ArrayList<String> publishList = roomItem.getPublish();
                for (ChatItem chatItem : unsendList) {
                    for (String publishTopic : publishList)
                        MqttManager.getInstance().publishChatItem(publishTopic, chatItem, null);
                    ChatPreferences.addChatItemToList(wid, chatItem);
                }
                ChatPreferences.clearUnsendList(wid);
            }
        }
    }


    /**
     * (true,false,"hi") returns the own-message prefix followed by "hi"; (false,false,"hi")
     * returns "hi" unchanged; image previews ignore msg and return a fixed label for each sender.
     */
    public final String getMessageString(boolean isMine, boolean isImage, String msg) {
        String msgString = msg;
        if (isImage) { //need to translate
            if (isMine) {
                msgString = "我：傳送圖片";
            } else {
                msgString = "司機：傳送圖片";
            }
        } else if (isMine) {
            msgString = "我：" + msg;
        }
        return msgString;
    }

    /**
     * The "agent" substring in the topic marks a message as coming from the agent.
     */
    public final void updateUI(ChatItem item, String topic) {
        if (topic != null) {
            String widFromTopic = ChatUtils.getWidFromTopic(topic);
            String topicName = "updateUI, wid=" + widFromTopic + ", topic=" + topic;
            boolean isFromAgent = topic.contains("agent");
            if (activity instanceof ChatActivity) {
                String textMsg = item.getTextMsg();
                String timeStamp = item.getTimeStamp();
                String msgId = item.getMsgId();
                String clientId = item.getClientId();
                String topicName2 = "updateUI(ChatActivity), textMsg=" + textMsg;
                String msgString = null;
                String currentWid = ((ChatActivity) activity).getChatWid();
                // Only the open room is marked read; a message for another room stays unread, as
                // set in parseChatMessage.
                if (!isEmpty(currentWid)) {
                    if (currentWid.equals(widFromTopic)) {
                        // the open chatroom shows this session, so it counts as read
                        ChatPreferences.setRead(widFromTopic, true);
                    }
                }

                if (textMsg != null) {
                    ((ChatActivity) activity).receiveTextMessage(widFromTopic, textMsg, msgId, timeStamp, clientId, isFromAgent, item.getReadCount());
                    msgString = getMessageString(false, false, textMsg);
                } else {
                    String fileMsg = item.getFileMsg();
                    if (fileMsg != null) {
                        ((ChatActivity) activity).receiveImageMessage(widFromTopic, fileMsg, msgId, timeStamp, clientId, isFromAgent, item.getReadCount());
                        msgString = getMessageString(false, true, "");
                    }
                }

                // msgString stays null here when the item has neither text nor file.
                ChatMsgButton.getInstance().updateChatMsgText(msgString, widFromTopic);

            } else {
                String textMsg = item.getTextMsg();
                String msgString = null;
                if (textMsg != null) {
                    msgString = getMessageString(false, false, textMsg);
                } else {
                    // Without text the preview always takes the image label, even when no file is
                    // present.
                    msgString = getMessageString(false, true, "");
                }
                ChatMsgButton.getInstance().updateChatMsgText(msgString, widFromTopic);
                if (activity instanceof CarComing) {
                    ((CarComing) activity).updateChatMsgButton(msgString, widFromTopic, ChatMsgButton.getInstance().isAgent);
                } else if (activity instanceof OnCar) {
                    ((OnCar) activity).updateChatMsgButton(msgString, widFromTopic);
                } else if (activity instanceof ChatRoomListActivity) {
                    ((ChatRoomListActivity) activity).receiveNewChatItem(widFromTopic);
                } else if (activity instanceof MenuShareCoupon) {
                    BookingDetail.updateChatMsgButton(msgString, widFromTopic);
                } else if (activity instanceof GmapMainActivity) {
                    ((GmapMainActivity) activity).setupChatMsgButton();
                } else if (activity instanceof MainActivity) {
                    ((MainActivity) activity).setupChatMsgButton();
                } else {
                    // Any other screen type falls back to the same static BookingDetail update as
                    // MenuShareCoupon.
                    BookingDetail.updateChatMsgButton(msgString, widFromTopic);
                }
            }
        }
    }

    /**
     * Null and "" both count as empty.
     */
    public final boolean isEmpty(String a) {
        if (a != null)
            return a.isEmpty();
        return true;
    }

    /**
     * Compares against the focused work's own id, not the book wid that isCurrentCarWid prefers.
     */
    public void updateMsgButton(String wid, boolean isImage, String msg){
        if (app.getFocusWork() != null) {
            String currentWid = app.getFocusWork().getWorkId();
            if (currentWid != null && currentWid.equals(wid)) {
                String msgSend = getMessageString(true, isImage, msg);
                ChatMsgButton.getInstance().updateChatMsgText(msgSend, wid);
            }
        }

    }


    public void setCurrentChatWid(String workId) {
        this.workId = workId;
    }

    /**
     * Uses the dispatch book wid when it is non-empty, else the work id: with bookWid "B9" and
     * workId "W1", "B9" gives true and "W1" false. A null wid or no focused work returns true.
     */
    public boolean isCurrentCarWid(String wid) {
        if (wid != null && app.getFocusWork() != null) {
            String focusWid = app.getFocusWork().getDispatchState() != null &&
                    app.getFocusWork().getDispatchState().getBookWid() != null &&
                    app.getFocusWork().getDispatchState().getBookWid().length() > 0 ? app.getFocusWork().getDispatchState().getBookWid() : app.getFocusWork().getWorkId();
            return wid.equals(focusWid);
        }
        return true;
    }

    /**
     * Stricter than the plain "agent" substring test in updateUI, because it needs the "/agent."
     * segment.
     */
    public final boolean checkIsAgent(String topic) {
        if (topic != null) {
            return topic.contains("/agent.");
        }
        return false;
    }

    public boolean isChatHistoryEmpty() {
        return ChatPreferences.isChatHistoryEmpty();
    }

    public boolean isChatHistoryAllRead() {
        return ChatPreferences.isChatHistoryAllRead();
    }

}
