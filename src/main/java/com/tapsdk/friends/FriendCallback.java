/*
 * Receives an asynchronous friends call's result through onSuccess, or its failure through
 * onError.
 */
package com.tapsdk.friends;

public interface FriendCallback<T> {
    void onSuccess(T result);

    void onError(ApiError error);
}
