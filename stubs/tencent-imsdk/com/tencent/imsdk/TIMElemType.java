// Stand-in for Tencent IMSDK (the served jar needs native code that cannot load on a JVM): com.tencent.imsdk.TIMElemType.
package com.tencent.imsdk;

public enum TIMElemType {
    Text, Custom, GroupTips
}
