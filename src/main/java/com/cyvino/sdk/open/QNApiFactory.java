/*
 * Holds the single QNApi instance, created when this class loads.
 */
package com.cyvino.sdk.open;

/**
 * 进程内唯一的 QNApi
 */
public class QNApiFactory {

    private static final QNApi qnApi = new QNApi();

    public static QNApi getQNApi() {
        return qnApi;
    }
}
