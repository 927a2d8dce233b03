package com.cyvino.sdk.open;

/**
 * 退出游戏
 */
public interface IGPExitObsv {
    /**
     * 退出游戏
     */
    void onExitFinish(GPExitResult result);
}
