/*
 * Callback receiving the logout outcome as a JSON string.
 */
package com.cyvino.sdk.open;

/**
 * 注销回调接口
 */
public interface LogoutCallback {
    void logoutResult(String json);
}
