package com.cyvino.sdk.open;

/**
 * 实名认证结果回调接口
 */
public interface RealNameAuthenticationCallback {

    /**
     * 返回用户认证结果
     */
    void authenticationResult(AuthenticationResult result);
}
