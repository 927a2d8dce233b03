/*
 * Exit outcome; mResultCode holds one of the negative codes below: logoff fail or success,
 * personal info, window closed, game exit, or error.
 */
package com.cyvino.sdk.open;

public class GPExitResult {

    public static final int GPSDKResultCodeOfLogOffFail = -6;
    public static final int GPSDKResultCodeOfLogOffSucc = -5;
    public static final int GPSDKResultCodeOfPersonInfo = -4;
    public static final int GPSDKExitResultCodeCloseWindow = -3;
    public static final int GPSDKExitResultCodeExitGame = -2;
    public static final int GPSDKExitResultCodeError = -1;

    public int mResultCode;
}
