// Stand-in for the NetEase NIM SDK (not served by Maven Central): com.netease.nimlib.sdk.InvocationFuture, the result of an
// asynchronous service call; the callback is delivered on the main looper.
package com.netease.nimlib.sdk;

public interface InvocationFuture<T> {
    void setCallback(RequestCallback<T> callback);
}
