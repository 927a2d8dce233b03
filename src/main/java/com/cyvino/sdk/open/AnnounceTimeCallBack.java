/*
 * Single-method callback that hands a time value to the caller as a string.
 */
package com.cyvino.sdk.open;

public interface AnnounceTimeCallBack {
    void callback(String timeStr);
}
