// Stand-in for the forked ChatKit's IUser: a chat user; getMine is the fork's "is this me" mark matched against the adapter's sender id.
package com.stfalcon.chatkit.commons.models;

public interface IUser {

    String getId();

    String getName();

    String getAvatar();

    /** The fork's mark of the user: equal to the adapter's sender id for the app's own user. */
    String getMine();
}
