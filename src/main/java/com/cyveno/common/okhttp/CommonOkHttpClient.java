/*
 * Creates one OkHttpClient when the class loads and hands that same instance to every caller of
 * getIntence.
 */
package com.cyveno.common.okhttp;

import okhttp3.OkHttpClient;

/**
 * 文件描述: 应用共用的OkHttpClient
 */
public class CommonOkHttpClient {

    private static final OkHttpClient client = new OkHttpClient();

    public static OkHttpClient getIntence() {
        return client;
    }
}
