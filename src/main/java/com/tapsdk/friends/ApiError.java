/*
 * Carries a code and a message to friends callbacks, built from the fixed SDK codes, a server
 * answer or a thrown error. An e_2 keeps its own code and message, while any other throwable gets
 * UNKNOWN (-1) and its toString as the message.
 */
package com.tapsdk.friends;

import cn.leancloud.e_2;

/**
 * An error answered to a friends callback: the server's or the SDK's code and message.
 */
public class ApiError {
    public static final int UNKNOWN = -1;
    public static final int NOT_INITIALIZED = 1001;
    public static final int INVALID_PARAMS = 1002;
    public static final int UNSUPPORTED = 1003;

    public final int code;
    public final String message;

    public ApiError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static ApiError notInitialized() {
        return new ApiError(NOT_INITIALIZED, "friends are not initialized or no user is signed in");
    }

    public static ApiError invalidParams(String detail) {
        return new ApiError(INVALID_PARAMS, "invalid params: " + detail);
    }

    /**
     * For example, unsupported(5, "setTag") gives code 1003 and the message "setTag does not
     * support 5".
     */
    public static ApiError unsupported(Object value, String method) {
        return new ApiError(UNSUPPORTED, method + " does not support " + value);
    }

    public static ApiError fromThrowable(Throwable throwable) {
        if (throwable instanceof e_2) {
            return fromException((e_2) throwable);
        }
        // String.valueOf turns a null throwable into the message "null" instead of throwing.
        return new ApiError(UNKNOWN, String.valueOf(throwable));
    }

    public static ApiError fromException(e_2 exception) {
        return new ApiError(exception.getCode(), exception.getMessage());
    }
}
