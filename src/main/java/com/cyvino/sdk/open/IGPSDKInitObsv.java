package com.cyvino.sdk.open;

/**
 * 初始化SDK
 */
public interface IGPSDKInitObsv {

    /**
     * 完成
     */
    void onInitFinish(GPSDKInitResult initResult);
}
