/*
 * Holds one shared constant, a permission request code.
 */
package com.cyvino.sdk.open;

public class QNApiConstants {

    /**
     * 读手机状态权限的请求码
     */
    public static final int MCH_READ_PHONE_STATE_REQUEST_CODE = 1;
}
