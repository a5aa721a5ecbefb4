// Stand-in for the NetEase NIM SDK (not served by Maven Central): com.netease.nimlib.sdk.Observer, the SDK's event observer.
package com.netease.nimlib.sdk;

import java.io.Serializable;

public interface Observer<T> extends Serializable {
    void onEvent(T t);
}
