/*
 * Single callback through which a permission request is handed off, together with a context.
 */
package com.cyvino.sdk.open;

import android.content.Context;

public interface QWXmObserver {
    /**
     * 请求权限
     */
    void toquanxian(Context context);
}
