// Stand-in for Aliyun mobile push (alicloud-android-push, not served by Maven Central): com.alibaba.sdk.android.push.notification.CPushMessage
// (a pass-through push message; none arrives here).
package com.alibaba.sdk.android.push.notification;

public class CPushMessage {
}
