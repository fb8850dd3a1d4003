/*
 * Logs friends messages at debug level with a "friends:" prefix.
 */
package com.tapsdk.friends.utils;

import log.Logger;

public class FriendLogger {

    public static void log(String message) {
        Logger.debug("friends:" + message);
    }
}
