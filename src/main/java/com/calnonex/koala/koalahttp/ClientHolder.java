/*
 * Lazily created singleton that takes the short and long OkHttp clients from HttpClientManager
 * once and keeps them. getClient hands out the short one, which PendingCall uses for each call.
 */
package com.calnonex.koala.koalahttp;

import okhttp3.OkHttpClient;

class ClientHolder {

    private OkHttpClient client;

    private OkHttpClient longClient;

    private static ClientHolder instance;

    static ClientHolder getInstance() {
        if (instance == null) {
            synchronized (ClientHolder.class) {
                if (instance == null) {
                    instance = new ClientHolder();
                }
            }
        }
        return instance;
    }

    private ClientHolder() {
        client = HttpClientManager.getInstance().getShortClient();
        longClient = HttpClientManager.getInstance().getLongClient();
    }

    OkHttpClient getClient() {
        return client;
    }

}
