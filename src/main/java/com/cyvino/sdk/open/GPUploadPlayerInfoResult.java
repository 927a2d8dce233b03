/*
 * Upload outcome kept in one static field shared by every instance.
 */
package com.cyvino.sdk.open;

public class GPUploadPlayerInfoResult {
    public static final int GPSDKUploadSuccess = 1;
    public static int mResultCode;
}
