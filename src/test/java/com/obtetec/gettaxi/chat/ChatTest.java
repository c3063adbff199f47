package com.obtetec.gettaxi.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.obtetec.gettaxi.AppHost;
import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.CarComing;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.chatting.activity.ChatActivity;
import com.obtetec.gettaxi.chatting.activity.ChatRoomListActivity;
import com.obtetec.gettaxi.chatting.item.ChatItem;
import com.obtetec.gettaxi.chatting.item.ChatMsgButton;
import com.obtetec.gettaxi.chatting.utils.ChatGetWidStatus;
import com.obtetec.gettaxi.chatting.utils.ChatManager;
import com.obtetec.gettaxi.chatting.utils.ChatPreferences;
import com.obtetec.gettaxi.chatting.utils.MqttManager;
import com.obtetec.gettaxi.login.PickTeam;
import com.obtetec.gettaxi.server.State;
import com.obtetec.gettaxi.view.MtaxiActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Chat with the driver: a rider whose car is coming opens the chat from the car-coming
 * screen. The messages cross a real MQTT broker; the driver's side is a Paho client of the test.
 */
@RunWith(AppRunner.class)
public class ChatTest {
    private static final String PHONE = "0912345678";
    private static final String RIDER = "user." + PHONE;
    private static final String DRIVER = "mid.M0427";

    private AppHost host;
    private ChatPeers peers;
    private State.Ride ride;
    private ChatPeers.Driver driver;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // the car-coming screen plays its beep: the device's player knows every sound
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        peers = new ChatPeers();
        State state = host.server.state;
        host.member(PHONE, "王小明");
        ride = state.addRide(PHONE, 2);
        ride.findTime = System.currentTimeMillis();
        ride.car = new JSONObject("{'mid':'M0427','carid':'0427','carno5':'ABC-1234','car_color':'白',"
                + "'carx':121.5654,'cary':25.033,'score':'4.9','drvDisplay':'陳司機'}");
        ride.points.put(new JSONObject("{'display':'台北101','addr':'台北市信義區信義路五段7號','gpsx':121.5654,'gpsy':25.033}"));
        ride.detail.put("car_func", new JSONObject("{'chat_fun':'1'}"));
        driver = peers.driver(DRIVER);
    }

    @After
    public void tearDown() throws Exception {
        MtaxiActivity.stopPollingAllWorkState();
        ChatGetWidStatus.getInstance().stopPollingWorkState();
        host.stop();
        peers.stop();
        // the chat's singletons live as long as the app's process, which ends here
        ChatManager.clearInstance();
        MqttManager.sInstance = null;
        MqttManager.mqttInfoItem = null;
        ChatMsgButton.sInstance = null;
    }

    /**
     * The rider rings the driver, who answers; a typed and a canned message reach the driver, whose
     * reply shows at once; a picture from the album is uploaded and its address sent.
     */
    @Test
    public void riderSendsTextAndCannedMessageToDriver() throws Exception {
        peers.serve(host.server.state, true);
        String wid = ride.workId;
        driver.subscribe("chat/" + wid + "/" + RIDER + "/" + DRIVER);
        openChat();
        assertEquals(wid + " " + RIDER, host.server.state.chatRings.get(0));
        assertTrue(host.texts().contains("陳司機"));

        // the chat server tells the rider that the driver answered, with the room's topics
        driver.publish("cmd/" + RIDER, "{'cmd':'talk','work_id':'" + wid + "','topic_list':[{'publish':'chat/" + wid
                + "/" + RIDER + "/" + DRIVER + "','subscribe':'chat/" + wid + "/" + DRIVER + "/" + RIDER + "'}]}");
        host.run(1000);
        input().setText("我在門口");
        AppHost.tap(sendButton());
        String got = driver.next(5000);
        assertNotNull(got);
        assertTrue(got, got.contains("\"text\":\"我在門口\""));

        AppHost.tap(findText("請問還要多久？"));
        assertEquals("請問還要多久？", input().getText().toString());
        AppHost.tap(sendButton());
        got = driver.next(5000);
        assertNotNull(got);
        assertTrue(got, got.contains("請問還要多久？"));
        host.run(500);
        String shown = host.texts();
        assertTrue(shown, shown.contains("我在門口") && shown.indexOf("請問還要多久？") < shown.lastIndexOf("請問還要多久？"));

        // the driver's reply on the room's topic shows in this same session
        driver.publish("chat/" + wid + "/" + DRIVER + "/" + RIDER, "{'client_id':'" + DRIVER
                + "','chat':{'text':'五分鐘到'},'time_stamp':'" + System.currentTimeMillis() / 1000 + "','msg_id':'78','cmd':''}");
        waitFor(() -> host.texts().contains("五分鐘到"), 5000);

        // a picture from the album is uploaded and its address sent to the driver
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        AppHost.tap(((ViewGroup) host.activity.findViewById(R.id.id_chat_input_bar)).getChildAt(0));
        host.run(300);
        AppHost.tap(host.activity.findViewById(R.id.id_chat_album_button));
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        File picture = new File(host.app.getCacheDir(), "door.jpg");
        Files.write(picture.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        shadowOf(host.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitFor(() -> host.server.state.chatImages.containsKey(wid), 5000);
        host.run(500);
        got = driver.next(5000);
        assertNotNull(got);
        assertTrue(got, got.contains("\\/chat\\/" + wid + "\\/1.jpg?image_key=" + wid + "-1"));
    }

    /**
     * The driver rings (the ring comes with the work's state) and the app answers; the driver's
     * message shows on the chat button as unread, then in the chat, which sends the read receipt.
     */
    @Test
    public void driverMessageShowsUnreadThenInChat() throws Exception {
        peers.serve(host.server.state, false);
        String wid = ride.workId;
        toCarComing();
        synchronized (host.server.state) {
            ride.rings.put(new JSONObject().put("work_id", wid).put("client_id", DRIVER));
        }
        waitFor(() -> host.server.state.chatAnswers.contains(wid + " " + RIDER), 20000);
        host.run(1000);
        driver.subscribe("cmd/" + DRIVER);
        driver.publish("chat/" + wid + "/" + DRIVER + "/" + RIDER, "{'client_id':'" + DRIVER
                + "','chat':{'text':'好的，馬上到'},'time_stamp':'" + System.currentTimeMillis() / 1000 + "','msg_id':'77','cmd':''}");
        Button chatButton = host.activity.findViewById(R.id.btn_chatting);
        waitFor(() -> "好的，馬上到".contentEquals(chatButton.getText()), 5000);

        host.click("好的，馬上到");
        host.follow(1);
        assertTrue(host.activity instanceof ChatActivity);
        assertTrue(host.texts(), host.texts().contains("好的，馬上到"));
        String receipt = driver.next(5000);
        assertNotNull(receipt);
        assertTrue(receipt, receipt.startsWith("cmd/" + DRIVER) && receipt.contains("\"msg_id\":\"77\""));
    }

    /**
     * After the ride, the chat kept on the phone: the home's chat button lists the room, and
     * tapping it opens the room with its messages.
     */
    @Test
    public void homeChatButtonOpensKeptRoom() throws Exception {
        peers.serve(host.server.state, false);
        String wid = ride.workId;
        synchronized (host.server.state) {
            ride.state = 6;
            ride.closed = true;
        }
        // what the app kept of the ride's chat (as ChatManager stores it after the answer and a message)
        ChatPreferences.setChatInfoWithWid(wid, 3, new ArrayList<>(List.of("chat/" + wid + "/" + RIDER + "/" + DRIVER)),
                new ArrayList<>(List.of("chat/" + wid + "/" + DRIVER + "/" + RIDER)));
        ChatPreferences.setUserNameWithWid(wid, "陳司機");
        ChatPreferences.addChatItemToList(wid, new ChatItem(new JSONObject("{'client_id':'" + DRIVER
                + "','chat':{'text':'好的，馬上到'},'time_stamp':'" + System.currentTimeMillis() / 1000 + "','msg_id':'77','cmd':''}")));
        ChatPreferences.saveMessageToChatInfo(wid, "好的，馬上到");

        host.start(PickTeam.class, null);
        host.follow(5);
        View chatButton = host.activity.findViewById(R.id.btn_chatting);
        assertEquals(View.VISIBLE, chatButton.getVisibility());
        host.click("聊天");
        host.follow(1);
        assertTrue(host.activity instanceof ChatRoomListActivity);
        assertTrue(host.texts(), host.texts().startsWith("返回 | 聊天 | "));
        assertTrue(host.texts(), host.texts().contains("陳司機 | ") && host.texts().contains("好的，馬上到"));
        AppHost.tap(((ViewGroup) host.activity.findViewById(R.id.recycler_chat_room_list)).getChildAt(0));
        Activity rooms = host.activity;
        host.follow(1);
        assertTrue(host.activity instanceof ChatActivity);
        assertTrue(host.texts(), host.texts().contains("好的，馬上到"));
        host.activity = rooms;
        host.click("返回");
        assertTrue(rooms.isFinishing());
    }

    /** An empty message cannot be sent: the send button stays off until something is typed. */
    @Test
    public void emptyMessageCannotBeSent() throws Exception {
        peers.serve(host.server.state, true);
        openChat();
        assertFalse(sendButton().isEnabled());
        input().setText("在嗎");
        assertTrue(sendButton().isEnabled());
        input().setText("");
        assertFalse(sendButton().isEnabled());
    }

    /** Logs in, taps the ride on the home screen and lands on the car-coming screen, online with the broker. */
    private void toCarComing() throws Exception {
        toHome();
        AppHost.tap(((ViewGroup) host.activity.findViewById(R.id.view_other_work_main)).getChildAt(0));
        host.follow(3);
        assertTrue(host.activity instanceof CarComing);
        // the rider's phone is online with the chat's broker
        waitFor(() -> peers.broker.listConnectedClients().stream().anyMatch(c -> RIDER.equals(c.getClientID())), 10000);
    }

    /** Logs in and lands on the home screen, which shows the ride. */
    private void toHome() throws Exception {
        host.start(PickTeam.class, null);
        host.follow(5);
        waitFor(() -> ((ViewGroup) host.activity.findViewById(R.id.view_other_work_main)).getChildCount() > 0, 10000);
    }

    /** From the car-coming screen's chat button to the chat room. */
    private void openChat() throws Exception {
        toCarComing();
        host.click("聊天");
        host.follow(1);
        assertTrue(host.activity instanceof ChatActivity);
        waitFor(() -> !host.server.state.chatRings.isEmpty(), 5000);
        host.run(1000);
    }

    private EditText input() {
        return (EditText) ((ViewGroup) host.activity.findViewById(R.id.id_chat_input_bar)).getChildAt(1);
    }

    private View sendButton() {
        return ((ViewGroup) host.activity.findViewById(R.id.id_chat_input_bar)).getChildAt(2);
    }

    private View findText(String text) {
        View found = AppHost.find(host.activity.getWindow().getDecorView(), text);
        assertNotNull(text, found);
        return found;
    }

    private void waitFor(BooleanSupplier condition, int ms) throws Exception {
        for (int t = 0; t < ms && !condition.getAsBoolean(); t += 200) host.run(200);
        assertTrue("waited " + ms + " ms", condition.getAsBoolean());
    }
}
