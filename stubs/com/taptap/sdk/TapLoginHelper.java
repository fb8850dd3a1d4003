// Stand-in for the sign-in SDK: holds the signed-in profile; no real sign-in service is reached.
package com.taptap.sdk;

public class TapLoginHelper {
    private static volatile Profile currentProfile;

    /** Signs a profile in (null signs out). */
    public static void signIn(Profile profile) {
        currentProfile = profile;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }
}
