/*
 * Holds a chat server answer: a status and a list of topic entries, each with publish and
 * subscribe topic strings, pub_name and sub_name, and the pub_qos and sub_qos integers. The
 * shortcut getters read only the first topic entry. They return null when the list is null or
 * empty or its first element is null, so callers never index the list themselves.
 */
package com.obtetec.gettaxi.chatting.item;

import java.io.Serializable;
import java.util.ArrayList;

public class ChatAnswerItem implements Serializable {
    private String status = null;
    private ArrayList<TopicItem> topic_list = null;

    /**
     * Fields start at null and 0, so values never set keep those defaults.
     */
    protected class TopicItem implements Serializable {
        private String publish = null;
        private String subscribe = null;
        private String pub_name = null;
        private String sub_name = null;
        private int pub_qos = 0;
        private int sub_qos = 0;

        public String get_publish() {
            return publish;
        }

        public String get_subscribe() {
            return subscribe;
        }

        public String get_pub_name() {
            return pub_name;
        }

        public String get_sub_name() {
            return sub_name;
        }

        public int get_pub_qos() {
            return pub_qos;
        }

        public int get_sub_qos() {
            return sub_qos;
        }

        public void set_publish(String publish) {
            this.publish = publish;
        }

        public void set_subscribe(String subscribe) {
            this.subscribe = subscribe;
        }

        public void set_pub_name(String pub_name) {
            this.pub_name = pub_name;
        }

        public void set_sub_name(String sub_name) {
            this.sub_name = sub_name;
        }

        public void set_pub_qos(int pub_qos) {
            this.pub_qos = pub_qos;
        }

        public void set_sub_qos(int sub_qos) {
            this.sub_qos = sub_qos;
        }
    }

    /**
     * Leaves status and topic_list null, so every shortcut returns null until set_topic_list is
     * called.
     */
    public ChatAnswerItem() {
        status = null;
        topic_list = null;
    }

    public ChatAnswerItem(String status, ArrayList<TopicItem> topic_list) {
        this.status = status;
        this.topic_list = topic_list;
    }

    public String get_status() {
        return status;
    }

    public ArrayList<TopicItem> get_topic_list() {
        return topic_list;
    }

    public void set_status(String status) {
        this.status = status;
    }

    public void set_topic_list(ArrayList<TopicItem> topic_list) {
        this.topic_list = topic_list;
    }

    /**
     * Later entries are ignored: a list whose entries have publish "p1" and "p2" returns "p1".
     */
    public String getPublishTopic() {
        if ((topic_list != null) && (topic_list.size() > 0)) {
            TopicItem item = topic_list.get(0);
            if (item != null) {
                return item.publish;
            }
        }

        return null;
    }

    /**
     * Same first-entry rule as getPublishTopic, reading subscribe instead.
     */
    public String getSubscribeTopic() {
        if ((topic_list != null) && (topic_list.size() > 0)) {
            TopicItem item = topic_list.get(0);
            if (item != null) {
                return item.subscribe;
            }
        }

        return null;
    }

    /**
     * Returns sub_name of the first entry; pub_name and both qos values have no such shortcut and
     * must be read through get_topic_list.
     */
    public String getSubName() {
        if ((topic_list != null) && (topic_list.size() > 0)) {
            TopicItem item = topic_list.get(0);
            if (item != null) {
                return item.sub_name;
            }
        }

        return null;
    }
}
