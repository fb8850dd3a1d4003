/*
 * Lists the actions that can be taken on a friend request, each with its lowercase string value.
 */
package com.tapsdk.friends.constants;

public class FriendConstants {

    public enum RequestAction {
        ACCEPT("accept"),
        DECLINE("decline"),
        DELETE("delete");

        public final String value;

        RequestAction(String value) {
            this.value = value;
        }
    }
}
