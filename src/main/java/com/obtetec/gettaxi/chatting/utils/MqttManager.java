/*
 * Keeps the app's single MQTT chat connection and routes its traffic. Construction reads broker
 * settings from ChatManager, builds the client and options, then starts connecting. In plain TCP
 * mode it connects at once. In SSL mode it first downloads a CA certificate over SFTP and builds a
 * TLS socket factory. Incoming messages go to ChatManager's command or chat parsers by topic, and
 * delivery receipts update stored message status and the open ChatActivity. The activity set
 * through setActivity is the only screen that receives connection-status and message-row updates.
 */
package com.obtetec.gettaxi.chatting.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.chatting.activity.ChatActivity;
import com.obtetec.gettaxi.chatting.api.SftpConnection;
import com.obtetec.gettaxi.chatting.item.ChatClientItem;
import com.obtetec.gettaxi.chatting.item.ChatItem;
import com.obtetec.gettaxi.chatting.item.MqttInfoItem;
import com.obtetec.gettaxi.chatting.view.Message;
import com.obtetec.gettaxi.chatting.view.MessagesFixtures;

import info.mqtt.android.service.Ack;
import info.mqtt.android.service.MqttAndroidClient;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class  MqttManager {

    /**
     * Shared instance; getInstance replaces it whenever the static broker settings are still null,
     * so each such call builds a new client.
     */
    public static MqttManager sInstance;
    public MqttAndroidClient mqttAndroidClient;
    public MqttConnectOptions mqttConnectOptions;
    public TaxiApp app;
    /**
     * Receives status and adapter updates only when it is a ChatActivity; any other value, or
     * null, makes those updates no-ops.
     */
    public Activity activity;
    /**
     * Static and overwritten by every init call, so it always reflects the settings read by the
     * most recent construction.
     */
    public static MqttInfoItem mqttInfoItem;

    public MqttManager() {
        init();
    }

    /**
     * A missing mqttInfoItem forces a new instance, so callers keep retrying setup until
     * ChatManager supplies settings; the new instance does not carry over the previous activity.
     */
    public static MqttManager getInstance() {
        if (sInstance == null || mqttInfoItem == null) {
            sInstance = new MqttManager();
        }
        return sInstance;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Without settings or a client id, no client is created, so subscribe, publish and isConnected
     * all quietly do nothing or return false.
     */
    public final void init() {

        app = (TaxiApp) TaxiApp.getAppContext();
        mqttInfoItem = ChatManager.getInstance().getMqttInfoItem();

        if (mqttInfoItem != null && mqttInfoItem.get_client_id() != null) {
            // The port getters go through Integer.valueOf so %d gets a number; a non-numeric port
            // string would throw NumberFormatException here.
            String tcpUrl = String.format(Locale.TAIWAN, "tcp://%s:%d", mqttInfoItem.get_host(), Integer.valueOf(mqttInfoItem.get_port()));
            String sslUrl = String.format(Locale.TAIWAN, "ssl://%s:%d", mqttInfoItem.get_ssl_host(), Integer.valueOf(mqttInfoItem.get_ssl_port()));
            // Mode 0 selects the plain host and port; any other mode value selects the SSL host
            // and port.
            String serverUrl = mqttInfoItem.get_mode() == 0 ? tcpUrl : sslUrl; // 0, tcp. 1, ssl
            mqttAndroidClient = new MqttAndroidClient(app, serverUrl, mqttInfoItem.get_client_id(), Ack.AUTO_ACK, null); //AUTO_ACK, MANUAL_ACK
            mqttConnectOptions = new MqttConnectOptions();
            // Automatic reconnect lets the library reconnect without connectToServer running
            // again; those reconnects are reported through connectComplete.
            mqttConnectOptions.setAutomaticReconnect(true);
            // A persistent session asks the broker to keep subscriptions and queued QoS 1 and 2
            // messages for this client id across disconnects.
            mqttConnectOptions.setCleanSession(false);
            // mqtt 伺服器帳號
            mqttConnectOptions.setUserName(app.getMemberProfile().getPhone());
            // The password is the last four characters of the member's phone: a ten-digit phone
            // gives substring(6). A phone shorter than four characters throws
            // StringIndexOutOfBoundsException here.
            mqttConnectOptions.setPassword(app.getMemberProfile().getPhone().substring(app.getMemberProfile().getPhone().length() - 4).toCharArray());
            // The SSL path connects only after the certificate task finishes, because the socket
            // factory has to be in the options before connect.
            if (mqttInfoItem.get_mode() != 0) {
                //SSL
                getCertificate();
            } else {
                //TCP
                connectToServer();
            }
        }

        // MQTT
        if (mqttAndroidClient != null) {
            // Both connect paths run asynchronously, so the callback is set here after they have
            // been started.
            mqttAndroidClient.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean b, String s) {
                    // The reconnect flag b is true only for automatic reconnects. The first
                    // connection reports its status from onSuccess in connectToServer.
                    if (activity instanceof ChatActivity) {
                        if (b) {
                            ((ChatActivity) activity).showMQTTConnectStatus(b && MqttManager.getInstance().isConnected());
                        }
                    }
                }

                @Override
                public void connectionLost(Throwable throwable) {
                    if (activity instanceof ChatActivity) {
                        ((ChatActivity) activity).showMQTTConnectStatus(false);
                    }
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    // A "cmd/" prefix marks control traffic; every other topic is treated as chat.
                    if (topic != null) {
                        if (topic.startsWith("cmd/")) {
                            ChatManager.getInstance().parseCmdMessage(topic, message);
                        } else {
                            ChatManager.getInstance().parseChatMessage(topic, message);
                        }
                    }
                }

                // Runs for messages this client published. The outgoing JSON payload is parsed
                // again to learn which message was delivered.
                @Override
                public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
                    try {
                        String message = new String(iMqttDeliveryToken.getMessage().getPayload());
                        JSONObject chatObj = new JSONObject(message);

                        ChatItem chatItem = new ChatItem(chatObj);
                        // Own messages are marked delivered. Messages echoed back for others, such
                        // as read receipts, are marked read.
                        if (chatItem.getMine()) {
                            chatItem.setCmd("msg_deliver");
                        } else {
                            chatItem.setCmd("msg_read");
                        }

                        // The status is recorded against the static ChatActivity.workId rather
                        // than the topic's wid; the -1 argument is passed through unchanged.
                        ChatPreferences.setChatItemStatus(ChatActivity.workId, chatItem.getMsgId(), chatItem.getCmd(), -1);

                        if (chatItem.getChat() != null && chatItem.getMine() == true) {
                            Message msg = null;
                            // A non-empty text field selects a text row. Otherwise the entry is
                            // treated as an image and built from the file field.
                            if (chatItem.getChat().getText() != null && chatItem.getChat().getText().length() > 0) {
                                msg = MessagesFixtures.getTextMessage(chatItem.getMsgId(), chatItem.getTextMsg(), "", ChatUtils.getDateFromTimeStamp(chatItem.getTimeStamp()), chatItem.getMine(), "", "", "", "msg_deliver", "", chatItem.getReadCount());
                            } else {
                                msg = MessagesFixtures.getImageMessage(chatItem.getMsgId(), chatItem.getChat().get_file(), ChatUtils.getDateFromTimeStamp(chatItem.getTimeStamp()), chatItem.getMine(), "", "", "", "msg_deliver", chatItem.getReadCount());
                            }

                            if (activity instanceof ChatActivity) {
                                ((ChatActivity) activity).updateAdapter(msg.getId(), msg);
                            }

                        }
                    } catch (MqttException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        // This rethrow is not caught by the following catch clauses, so malformed
                        // JSON escapes deliveryComplete.
                        throw new RuntimeException(e);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The anonymous task holds a reference to this manager; the lint warning about that is
     * suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    public final void getCertificate() {
        AsyncTask<Void, Void, SSLSocketFactory> getCertTask = new AsyncTask<Void, Void, SSLSocketFactory>() {
            @Override
            public SSLSocketFactory doInBackground(Void... voids) {
                try {
                    // The returned name is resolved against the app's files directory below, so
                    // the download is expected to be stored there.
                    String fileName = SftpConnection.downloadFile(app, mqttInfoItem.getSslCaHost(), mqttInfoItem.getSslCaPort(), mqttInfoItem.getSslCaUserName(), mqttInfoItem.getSslCaPassword(), mqttInfoItem.getSslCaFile());
                    CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                    Certificate ca;
                    try (FileInputStream inputStream = new FileInputStream(new File(app.getFilesDir(), fileName))) {
                        ca = certificateFactory.generateCertificate(inputStream);
                    }
                    String keyStoreType = KeyStore.getDefaultType();
                    KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                    // The keystore starts empty and holds only this CA, so the trust manager
                    // accepts only server chains that lead to it and not the platform's default
                    // roots.
                    keyStore.load(null, null);
                    keyStore.setCertificateEntry("ca", ca);
                    String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                    tmf.init(keyStore);
                    // The context is pinned to TLS 1.2 and uses the default key managers, so no
                    // client certificate is presented.
                    SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                    sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
                    return sslContext.getSocketFactory();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void onPostExecute(SSLSocketFactory sslSocketFactory) {
                // Any download or parsing failure leaves the factory null. In that case no connect
                // attempt is made and nothing retries it.
                if (sslSocketFactory == null) {
                    return;
                }
                mqttConnectOptions.setSocketFactory(sslSocketFactory);
                connectToServer();
            }
        };
        getCertTask.execute();
    }

    /**
     * connect is called on a new thread each time. Repeated calls start repeated connect attempts
     * on the same client.
     */
    public void connectToServer() {
        // MQTT
        if (mqttAndroidClient != null) {
            Thread connectToServerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // On Android 8.0 and later, the attempt is silently dropped when the app
                        // is not in the foreground.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if(!isAppOnForeground(app, app.getPackageName())) {
                                return;
                            }
                        }
                        mqttAndroidClient.connect(mqttConnectOptions, null, new IMqttActionListener() {
                            @Override
                            public void onSuccess(IMqttToken iMqttToken) {

                                // disconnectedBufferOptions without MessageRetained
                                DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                                // While disconnected, up to 100 outgoing messages are held in
                                // memory and sent after reconnecting. They are not persisted, and
                                // with deleteOldest off, publishing fails once the buffer is full
                                // instead of discarding older ones.
                                disconnectedBufferOptions.setBufferEnabled(true);
                                disconnectedBufferOptions.setBufferSize(100);
                                disconnectedBufferOptions.setPersistBuffer(false);
                                disconnectedBufferOptions.setDeleteOldestMessages(false);
                                mqttAndroidClient.setBufferOpts(disconnectedBufferOptions);

                                // Runs after every successful manual connect; automatic reconnects
                                // do not reach this listener.
                                ChatPreferences.removeExpireTimeInfo();

                                if (activity instanceof ChatActivity) {
                                    ((ChatActivity) activity).showMQTTConnectStatus(true);
                                }
                            }

                            @Override
                            public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                                // Failures are only logged. A failed first connect gets no retry
                                // here, because automatic reconnect applies only after a
                                // connection has succeeded.
                                throwable.printStackTrace();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            connectToServerThread.start();
        }
    }

    public void subscribe(String topic) {
        if (mqttAndroidClient != null && topic != null && topic.length() > 0) {
            try {
                // QoS 2 asks for exactly-once delivery on this subscription. Both listener methods
                // are empty, so the outcome is never reported.
                mqttAndroidClient.subscribe(topic, 2, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken iMqttToken) {
                    }

                    @Override
                    public void onFailure(IMqttToken iMqttToken, Throwable throwable) {

                    }
                });
            } catch (Exception e) {
                System.err.println("Exception whilst subscribing");
                e.printStackTrace();
            }
        }
    }

    public void unsubscribe(String topic) {
        // The topic itself is not checked, unlike in subscribe.
        if (mqttAndroidClient != null && mqttAndroidClient.getServerURI().length() > 0) {
            try {
                mqttAndroidClient.unsubscribe(topic);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 發佈聊天訊息
     *
     * chatItem: 訊息內容
     *
     * **/
    public void publishChatItem(String topic, ChatItem chatItem, ChatClientItem chatClientItem) {

        // The first non-null item decides the payload: chatItem wins when both are given.
        if (topic == null || mqttAndroidClient == null) {
            return;
        }

        MqttMessage msg = new MqttMessage();
        if (chatItem != null) {

            // 記下處理中的topic
            String wid = ChatUtils.getWidFromTopic(topic);
            // Records which conversation is active, taken from the topic, before the message is
            // sent.
            ChatManager.getInstance().setCurrentChatWid(wid);
            JSONObject jsonObject = new JSONObject();
            JSONObject jsonChatObject = new JSONObject();
            try {
                jsonChatObject.put("text", chatItem.getChat().getText());
                jsonChatObject.put("file", chatItem.getChat().get_file());
                jsonObject.put("chat", jsonChatObject);
                jsonObject.put("cmd", chatItem.getCmd());
                jsonObject.put("mine", chatItem.getMine());
                jsonObject.put("msg_id", chatItem.getMsgId());
                jsonObject.put("time_stamp", chatItem.getTimeStamp());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            // The MQTT message id is taken from the chat message id, so the id has to be numeric.
            msg.setId(Integer.valueOf(chatItem.getMsgId()));
            msg.setPayload(jsonObject.toString().getBytes());
            // QoS 2 requests exactly-once delivery; deliveryComplete fires once the handshake
            // finishes.
            msg.setQos(2);

        } else if (chatClientItem != null) {

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("client_id", chatClientItem.getClientId());
                jsonObject.put("cmd", chatClientItem.getCmd());
                jsonObject.put("from_client_id", chatClientItem.getFromClientId());
                jsonObject.put("mine", chatClientItem.isMine());
                jsonObject.put("msg_id", chatClientItem.getMsgId());
                jsonObject.put("time_stamp", chatClientItem.getTimeStamp());
                jsonObject.put("topic", chatClientItem.getTopic());

            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            // A non-numeric msg_id throws NumberFormatException here, outside the try below, so it
            // reaches the caller.
            msg.setId(Integer.parseInt(chatClientItem.getMsgId()));
            msg.setPayload(jsonObject.toString().getBytes());
            msg.setQos(2);
        }

        try {
            // The bare "cmd/" topic is never published and shows the failure toast, which needs a
            // non-null activity.
            if (mqttAndroidClient != null && !topic.equals("cmd/") && msg.getPayload() != null) {
                mqttAndroidClient.publish(topic, msg);
            } else {
                Toast.makeText(activity, "Failure: 伺服器連結失敗" , Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only if a running process named exactly packageName has foreground importance;
     * a null process list counts as background.
     */
    public final boolean isAppOnForeground(Context context, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        if (runningAppProcesses == null) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo runningAppProcess : runningAppProcesses) {
            final int importance = runningAppProcess.importance;
            final String processName = runningAppProcess.processName;
            if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reflects the client's live state; it is false before init creates a client.
     */
    public boolean isConnected() {
        return mqttAndroidClient != null && mqttAndroidClient.isConnected();
    }

}
