/*
 * Writes debug and error messages to the Android log under one fixed tag; a null message logs as
 * "null".
 */
package log;

import android.util.Log;

public class Logger {
    private static final String TAG = "TapSDK";

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
