/*
 * Carries MQTT connection settings: status and message, client id and password, plain and SSL host
 * and port, an encryption mode, an SFTP record and a topic list. The getSslCa methods and
 * get_username read the SFTP record and fall back to null, or to 22 for the port, when it is
 * absent. getSubscribeCmdTopic takes the subscribe topic of the first topic entry.
 */
package com.obtetec.gettaxi.chatting.item;

import java.io.Serializable;
import java.util.ArrayList;

public class MqttInfoItem implements Serializable {
    private String status;
    private String client_id;
    private String password;
    private String host;
    private int port;
    private String ssl_host;
    private int ssl_port;
    /**
     * mode holds one of these three values; only the empty constructor sets a default,
     * MODE_NON_ENCRYPTION.
     */
    public static final int MODE_NON_ENCRYPTION = 0;
    public static final int MODE_ENCRYPTION = 1;
    public static final int MODE_ENCRYPTION_FIRST = 2;
    private int mode;
    private SftpItem sftp;
    private ArrayList<TopicItem> topic_list;
    private String msg;

    public MqttInfoItem(){
        status = null;
        client_id = null;
        password = null;
        host = null;
        // 1883 and 8883 are the standard MQTT ports for plain and TLS connections.
        port = 1883;
        ssl_host = null;
        ssl_port = 8883;
        mode = MODE_NON_ENCRYPTION;
        sftp = null;
        topic_list = null;
        msg = "";
    }

    /**
     * Only status and msg are set here. Ports and mode stay 0 and the other fields null, so
     * get_port() returns 0 rather than 1883.
     */
    public MqttInfoItem(String _status, String _msg) {
        status = _status;
        msg = _msg;
    }

    /**
     * msg is not set here and stays null, so getMsg returns null for items built this way.
     */
    public MqttInfoItem(String _status, String _client_id, String _password, String _host,
                        int _port, String _ssl_host, int _ssl_port, int _mode,
                        SftpItem _sftp, ArrayList<TopicItem> _topic_list){
        status = _status;
        client_id = _client_id;
        password = _password;
        host = _host;
        port = _port;
        ssl_host = _ssl_host;
        ssl_port = _ssl_port;
        mode = _mode;
        sftp = _sftp;
        topic_list = _topic_list;
    }

    public String get_status() {
        return status;
    }

    public void set_status(String status) {
        this.status = status;
    }

    public String get_client_id() {
        return client_id;
    }

    public void set_client_id(String client_id) {
        this.client_id = client_id;
    }

    public String get_password() {
        return password;
    }

    public void set_password(String password) {
        this.password = password;
    }

    public String get_host() {
        return host;
    }

    public void set_host(String host) {
        this.host = host;
    }

    public int get_port() {
        return port;
    }

    public void set_port(int port) {
        this.port = port;
    }

    public String get_ssl_host() {
        return ssl_host;
    }

    public void set_ssl_host(String ssl_host) {
        this.ssl_host = ssl_host;
    }

    public int get_ssl_port() {
        return ssl_port;
    }

    public void set_ssl_port(int ssl_port) {
        this.ssl_port = ssl_port;
    }

    public int get_mode() {
        return mode;
    }

    public void set_mode(int mode) {
        this.mode = mode;
    }

    public SftpItem get_sftp() {
        return sftp;
    }

    public void set_sftp(SftpItem sftp) {
        this.sftp = sftp;
    }

    public ArrayList<TopicItem> get_topic_list() {
        return topic_list;
    }

    public void set_topic_list(ArrayList<TopicItem> topic_list) {
        this.topic_list = topic_list;
    }

    public String getMsg() {
        return msg;
    }




    public String getSslCaHost(){
        if (sftp != null) {
            return sftp.get_doman();
        }else {
            return null;
        }
    }

    public int getSslCaPort(){
        if (sftp != null) {
            return sftp.get_port();
        }else {
            // 22 is the standard SSH port, which SFTP uses.
            return 22;
        }
    }

    public String getSslCaUserName(){
        if (sftp != null) {
            return sftp.get_username();
        }else {
            return null;
        }
    }

    public String getSslCaPassword(){
        if (sftp != null) {
            return sftp.get_password();
        }else {
            return null;
        }
    }

    public String getSslCaFile(){
        if (sftp != null) {
            return sftp.get_pkey_file_name();
        }else {
            return null;
        }
    }

    /**
     * Example: with topics [{subscribe:"a"}, {subscribe:"b"}] this returns "a". An empty or null
     * list, or a null first entry, returns null.
     */
    public String getSubscribeCmdTopic(){
        if ((topic_list != null) && (topic_list.size() > 0)){
            TopicItem item = topic_list.get(0);
            if (item != null) {
                return item.subscribe;
            }
        }
        return null;
    }

    /**
     * An inner, non-static class, so each instance holds a reference to its MqttInfoItem, and
     * serializing one also serializes that outer item.
     */
    public class SftpItem implements Serializable {
        public String pkey_file_name;
        public String doman;
        public String username;
        public String password;
        public int port;

        public String get_doman() {
            return doman;
        }

        public String get_pkey_file_name() {
            return pkey_file_name;
        }

        public String get_username() {
            return username;
        }

        public String get_password() {
            return password;
        }

        public int get_port() {
            return port;
        }
    }

    /**
     * Also an inner class; getSubscribeCmdTopic reads its subscribe field.
     */
    public class TopicItem implements Serializable {
        public String subscribe;
    }

    /**
     * Gives the same value as getSslCaUserName, read from the field directly instead of through
     * the getter.
     */
    public String get_username(){
        if (sftp != null) {
            return sftp.username;
        }else {
            return null;
        }
    }
}
