/*
 * Works like FriendCallback, except that success carries a whole List of results.
 */
package com.tapsdk.friends;

import java.util.List;

public interface ListCallback<T> {
    void onSuccess(List<T> result);

    void onError(ApiError error);
}
