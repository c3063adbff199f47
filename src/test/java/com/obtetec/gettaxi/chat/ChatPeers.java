/*
 * Starts the chat's peers on loopback in a fixed order. keytool makes a self-signed RSA key in a
 * temporary keystore and exports its certificate into the directory that becomes the SFTP root.
 * Moquette then serves MQTT on a plain port and a TLS port from that keystore, and SSHD serves
 * SFTP on a port the OS picks. serve(State, boolean) copies the addresses, the credentials and the
 * CA file name into the state, and Driver connects to the plain port. stop() shuts both servers
 * down.
 */
package com.obtetec.gettaxi.chat;

import com.obtetec.gettaxi.chatting.item.MqttInfoItem;
import com.obtetec.gettaxi.server.State;

import io.moquette.broker.Server;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * The chat's real peers on loopback: an MQTT broker (Moquette) on a plain and a TLS port, its
 * certificate made by the JDK's keytool, and an SFTP server (Apache MINA SSHD) that serves the
 * certificate as the CA file the app fetches. {@link #serve(State)} writes their address into the
 * backend stand-in's state; {@link #driver(String)} is the driver's side, a Paho client.
 */
public final class ChatPeers {
    public static final String HOST = "127.0.0.1";
    public final Server broker = new Server();
    public final SshServer sftp = SshServer.setUpDefaultServer();
    public final int mqttPort;
    public final int mqttSslPort;
    private final File dir = Files.createTempDirectory("chat-peers").toFile();

    public ChatPeers() throws Exception {
        // One password protects both the store and the key; the broker config passes it as both
        // key_store_password and key_manager_password.
        String password = "chat-peers";
        File keyStore = new File(dir, "broker.jks");
        keytool("-genkeypair", "-keystore", keyStore.getPath(), "-storetype", "JKS", "-storepass", password,
                "-keypass", password, "-alias", "mqtt", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=" + HOST, "-ext", "SAN=ip:" + HOST, "-validity", "2");
        File caDir = new File(dir, "sftp");
        caDir.mkdirs();
        // The export writes mqtt_ca.crt at the SFTP root. serve names that same file as caFile, so
        // the app's CA fetch gets exactly this certificate.
        keytool("-exportcert", "-rfc", "-keystore", keyStore.getPath(), "-storepass", password, "-alias", "mqtt",
                "-file", new File(caDir, "mqtt_ca.crt").getPath());

        // Each port comes from binding port 0 and closing the socket; the broker binds both ports
        // afterwards.
        mqttPort = freePort();
        mqttSslPort = freePort();
        Properties config = new Properties();
        config.setProperty("host", HOST);
        config.setProperty("port", String.valueOf(mqttPort));
        config.setProperty("ssl_port", String.valueOf(mqttSslPort));
        config.setProperty("jks_path", keyStore.getPath());
        config.setProperty("key_store_password", password);
        config.setProperty("key_manager_password", password);
        // Anonymous access lets Driver connect without credentials; it sets none. Persistence,
        // telemetry and websockets are turned off.
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        config.setProperty("websocket_port", "disabled");
        broker.startServer(config);

        SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider();
        hostKey.setAlgorithm("EC");
        sftp.setHost(HOST);
        // Port 0 lets SSHD choose a port. serve reads the real port with sftp.getPort(), which
        // needs start() to have run, and the constructor ensures that.
        sftp.setPort(0);
        sftp.setKeyPairProvider(hostKey);
        // Only the user chatca with the password ca-pass is accepted, the same pair serve writes
        // into the state.
        sftp.setPasswordAuthenticator((user, pass, session) -> "chatca".equals(user) && "ca-pass".equals(pass));
        sftp.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sftp.setFileSystemFactory(new VirtualFileSystemFactory(caDir.toPath()));
        sftp.start();
    }

    /** Points the stand-in's chat settings at these peers; ssl picks the TLS port and the CA fetch. */
    public void serve(State state, boolean ssl) {
        // The fields are changed while holding the state's monitor, so any reader locking the same
        // object sees them change together.
        synchronized (state) {
            state.chatHost = HOST;
            state.mqttPort = mqttPort;
            state.mqttSslPort = mqttSslPort;
            state.mqttMode = ssl ? MqttInfoItem.MODE_ENCRYPTION : MqttInfoItem.MODE_NON_ENCRYPTION;
            state.sftpPort = sftp.getPort();
            state.sftpUser = "chatca";
            state.sftpPassword = "ca-pass";
            state.caFile = "mqtt_ca.crt";
        }
    }

    /** The driver's side: a client of the broker's plain port that keeps what arrives on its topics. */
    public Driver driver(String clientId) throws Exception {
        return new Driver(clientId);
    }

    public void stop() throws Exception {
        sftp.stop(true);
        broker.stopServer();
    }

    public final class Driver {
        public final MqttClient client;
        private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        Driver(String clientId) throws Exception {
            // The client uses a plain tcp URL on the non-TLS port and in-memory persistence, so it
            // writes no files. A clean session means earlier subscriptions are not carried over.
            client = new MqttClient("tcp://" + HOST + ":" + mqttPort, clientId, new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(true);
            client.connect(options);
        }

        public void subscribe(String topic) throws Exception {
            // Subscriptions use QoS 2. Each message is queued as its topic, a space and the
            // payload decoded as UTF-8; next() reads from this queue.
            client.subscribe(topic, 2, (t, message) -> received.add(t + " " + new String(message.getPayload(), "UTF-8")));
        }

        public void publish(String topic, String json) throws Exception {
            MqttMessage message = new MqttMessage(json.getBytes("UTF-8"));
            message.setQos(2);
            client.publish(topic, message);
        }

        /** The next "topic payload" that arrived, waiting up to ms; null when none came. */
        public String next(long ms) throws InterruptedException {
            return received.poll(ms, TimeUnit.MILLISECONDS);
        }
    }

    private static int freePort() throws Exception {
        // The socket is closed on leaving the try block, which frees the port it reported.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        // keytool is taken from the running JDK's java.home.
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Error output is merged into standard output and read fully before waitFor. A non-zero
        // exit throws with that output.
        String out = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) throw new IllegalStateException("keytool: " + out);
    }
}
