// Stand-in for Aliyun mobile push (alicloud-android-push, not served by Maven Central): com.alibaba.sdk.android.push.MessageReceiver,
// the receiver the app extends to hear of pushes. No push server is reached; a notification the user opens reaches
// the receiver as the SDK's broadcast (action NOTIFICATION_OPENED with the notice's title, summary and extraMap),
// which onReceive hands to onNotificationOpened.
package com.alibaba.sdk.android.push;

import java.util.Map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.push.notification.CPushMessage;

public abstract class MessageReceiver extends BroadcastReceiver {
    public static final String NOTIFICATION_OPENED = "com.alibaba.push2.action.NOTIFICATION_OPENED";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (NOTIFICATION_OPENED.equals(intent.getAction())) {
            onNotificationOpened(context, intent.getStringExtra("title"), intent.getStringExtra("summary"), intent.getStringExtra("extraMap"));
        }
    }

    /**
     * Never called here, as onReceive handles only NOTIFICATION_OPENED; the SDK calls this and
     * onMessage when a notification or message arrives.
     */
    protected void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
    }

    protected void onMessage(Context context, CPushMessage message) {
    }

    protected void onNotificationOpened(Context context, String title, String summary, String extraMap) {
    }

    protected void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap) {
    }

    protected void onNotificationRemoved(Context context, String messageId) {
    }

    protected void onNotificationReceivedInApp(Context context, String title, String summary, Map<String, String> extraMap,
                                               int openType, String openActivity, String openUrl) {
    }
}
