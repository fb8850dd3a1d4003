package com.tapsdk.friends.utils;

import android.net.Uri;

/**
 * The query of the link carries what handleOrQueueEvent reads back from an invitation.
 */
public class InviteLinkBuilder {

    public static String build(String clientId, String inviterName, String inviterCode, String type) {
        Uri.Builder builder = Uri.parse("friends://invite").buildUpon()
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("type", type)
                .appendQueryParameter("user_id", inviterCode);
        if (inviterName != null) {
            builder.appendQueryParameter("role_name", inviterName);
        }
        return builder.build().toString();
    }
}
