/*
 * Init outcome; mInitErrCode is 1 when there is no error, or a negative failure code.
 */
package com.cyvino.sdk.open;

public class GPSDKInitResult {

    public static final int GPInitErrorCodeNone = 1;
    public static final int GPInitErrorCodeConfig = -1;
    public static final int GPInitErrorCodeNeedUpdate = -2;
    public static final int GPInitErrorCodeNet = -3;

    public int mInitErrCode;
}
