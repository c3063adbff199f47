/*
 * Static factory helpers that build image and text Message objects and their User senders. Both
 * builders give an empty id a random one, and they set the read count after construction.
 */
package com.obtetec.gettaxi.chatting.view;

import java.util.Date;
import java.util.UUID;

public final class MessagesFixtures {

    private MessagesFixtures() {
        throw new AssertionError();
    }

    public static Message getImageMessage(String id, String url, Date date,
                                          boolean mine, final String userId, final String userName,
                                          final String userAvatar, final String messageStatus, int readCount) {
        // A null id would throw here; only an empty id gets a random one.
        if (id.length() <= 0) {
            id = getRandomId();
        }

        Message message = new Message(
                id,
                getUser(mine, userId, userName, userAvatar),
                null, date, messageStatus
        );
        Message.Image image = new Message.Image(url);
        message.setImage(image);
        message.setReadCount(readCount);

        return message;
    }

    public static Message getTextMessage(String id, String text, String translation, Date date,
                                          boolean mine, final String userId, final String userName,
                                          final String userAvatar, final String messageStatus, String wid, int readCount) {
        if (id.length() <= 0) {
            id = getRandomId();
        }

        Message message = new Message(
                id,
                getUser(mine, userId, userName, userAvatar),
                text, date, messageStatus
        );
        message.setReadCount(readCount);

        return message;
    }

    public static User getUser(boolean mine, final String id,
                        final String name, final String avatar) {
        // The sender's side is coded as "0" for the local user and "1" for anyone else, and the
        // online flag is always true.
        final String userMine = mine ? "0" : "1";
        return new User(userMine, id, name, avatar, true);
    }

    static String getRandomId() {
        // Drops the first character (a sign or a leading digit) and keeps the next seven; for
        // example, "-4821937765" gives "4821937".
        return Long.toString(UUID.randomUUID().getMostSignificantBits()).substring(1, 8);
    }

}
