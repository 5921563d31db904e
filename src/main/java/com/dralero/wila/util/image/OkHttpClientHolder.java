package com.dralero.wila.util.image;

import okhttp3.OkHttpClient;

/**
 * One OkHttpClient for the whole app, so connections and threads are shared.
 */
public class OkHttpClientHolder {
    private static final OkHttpClient client = new OkHttpClient();

    public static OkHttpClient getClient() {
        return client;
    }
}
