/*
 * Wraps a built OkHttp request and runs it synchronously on the short client from ClientHolder. It
 * blocks the calling thread and throws IOException on network failure.
 */
package com.calnonex.koala.koalahttp;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

final class PendingCall {

    private Request request;

    PendingCall(Request request) {
        this.request = request;
    }

    Response execute() throws IOException {
        OkHttpClient client = ClientHolder.getInstance().getClient();
        Call call = client.newCall(request);
        return call.execute();
    }
}
