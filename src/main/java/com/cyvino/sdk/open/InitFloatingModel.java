/*
 * Lazily created singleton whose one action logs a message, then asks the API object from
 * QNApiFactory to start the floating ball with the given context.
 */
package com.cyvino.sdk.open;

import android.content.Context;

import util.AppLog;

public class InitFloatingModel {

    private static final String TAG = "InitFloatingModel";

    private static InitFloatingModel instance;
    public static InitFloatingModel getInstance() {
        if (instance == null) {
            instance = new InitFloatingModel();
        }
        return instance;
    }

    /**
     * Passes the context straight through without checking it.
     */
    public void initFloating(Context context) {
        AppLog.log(TAG, "initFloating");
        QNApiFactory.getQNApi().startFloating(context);
    }
}
