/*
 * Gives the current LCUser as a TDSUser: it returns the user as is when it already is one, and
 * passes it to cast otherwise.
 */
package com.tapsdk.bootstrap.account;

import cn.leancloud.LCUser;

/**
 * The signed-in player.
 */
public class TDSUser extends LCUser {

    public static TDSUser getCurrentUser() {
        LCUser user = LCUser.getCurrentUser();
        return user instanceof TDSUser ? (TDSUser) user : cast(user, TDSUser.class);
    }

    public static TDSUser currentUser() {
        return getCurrentUser();
    }
}
