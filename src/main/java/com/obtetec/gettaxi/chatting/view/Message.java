package com.obtetec.gettaxi.chatting.view;

import java.util.Date;

/**
 * One chat bubble as the chat list shows it: a text message, or an image message when an image is
 * set (its text is then null). The status is the message's cmd ("msg_deliver", "msg_read" ...) and
 * readCount how many readers have read it.
 */
public class Message {

    private final String id;
    private final User user;
    private final String text;
    private final Date createdAt;
    private final String status;
    private Image image;
    private int readCount;

    public Message(String id, User user, String text, Date createdAt, String status) {
        this.id = id;
        this.user = user;
        this.text = text;
        this.createdAt = createdAt;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public User getUser() {
        return user;
    }

    public String getText() {
        return text;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Null for a text message.
     */
    public String getImageUrl() {
        return image == null ? null : image.url;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public int getReadCount() {
        return readCount;
    }

    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    /**
     * The picture of an image message.
     */
    public static class Image {

        private final String url;

        public Image(String url) {
            this.url = url;
        }
    }
}
