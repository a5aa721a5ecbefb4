// Stand-in for Tencent IMSDK (the served jar needs native code that cannot load on a JVM): com.tencent.imsdk.TIMCallBack.
package com.tencent.imsdk;

public interface TIMCallBack {
    void onError(int code, String desc);

    void onSuccess();
}
