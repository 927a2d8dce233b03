package com.cyvino.sdk.open;

/**
 * 用户回调
 */
public interface IGPUserObsv {

    /**
     * 用户操作
     */
    void onFinish(GPUserResult user);

}
