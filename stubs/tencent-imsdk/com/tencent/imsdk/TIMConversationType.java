// Stand-in for Tencent IMSDK (the served jar needs native code that cannot load on a JVM): com.tencent.imsdk.TIMConversationType.
package com.tencent.imsdk;

public enum TIMConversationType {
    Group
}
