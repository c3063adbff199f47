/*
 * Immutable chat participant model for the chat list, carrying a mine flag string, id, name,
 * avatar and online state.
 */
package com.obtetec.gettaxi.chatting.view;

import com.stfalcon.chatkit.commons.models.IUser;

public class User implements IUser {

    /**
     * Holds "0" or "1" when built through MessagesFixtures.getUser, and getMine returns it
     * unchanged.
     */
    private String mine;
    private String id;
    private String name;
    private String avatar;
    private boolean online;

    public User(String mine, String id, String name, String avatar, boolean online) {
        this.mine = mine;
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.online = online;
    }

    @Override
    public String getMine() {
        return this.mine;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public String getAvatar() {
        return this.avatar;
    }

    /**
     * Not part of IUser.
     */
    public boolean isOnline() {
        return online;
    }
}
