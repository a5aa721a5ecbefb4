/*
 * Receives push SDK callbacks, and only a tapped notification is acted on, because every other
 * callback body is empty. When an activity is on top, the raw extra string is handed to
 * dealPushIntent on that activity. Otherwise SplashActivity is started in a new task and carries
 * the title and extras as intent extras, so they can be handled after launch.
 */
package com.renrorel.german.push

import com.renrorel.german.getTopActivity
import android.app.Activity
import android.content.Context
import android.content.Intent

import com.alibaba.sdk.android.push.MessageReceiver
import com.alibaba.sdk.android.push.notification.CPushMessage
import com.renrorel.german.MyApp
import com.renrorel.german.SplashActivity
import com.renrorel.german.extension.dealPushIntent
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.logDebug

/**
 *  点击 消息 获取消息内容  并跳转对应页面
 */
class DuodianPushReceiver : MessageReceiver() {
    /**
     * Notifications that arrive while they are not tapped are ignored here.
     */
    override fun onNotification(context: Context, title: String, summary: String, extraMap: MutableMap<String, String>) {

    }

    override fun onMessage(context: Context, cPushMessage: CPushMessage) {

    }

    override fun onNotificationOpened(context: Context, title: String, summary: String, extraMap: String) {
        logDebug("DuodianPushReceiver", "onNotificationOpened title=$title  extraMap=$extraMap")
        // The top activity comes from a weak reference whose target may be gone, so currentAct can
        // be null.
        val currentAct: Activity? = MyApp.instance.getTopActivity().get()
        val intent = Intent(context, SplashActivity::class.java)
        intent.putExtra(KeyConstants.pushTitle, title)
        // Here extraMap is the raw string from the SDK, so it is passed along without parsing.
        intent.putExtra(KeyConstants.pushExtraMap, extraMap)
        // NEW_TASK is set because the start comes from a receiver Context and not from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        currentAct?.let {
            /** 跳转页面 */
            currentAct.dealPushIntent(extraMap)
        } ?: context.startActivity(intent)
    }

    override fun onNotificationClickedWithNoAction(context: Context, title: String, summary: String, extraMap: String) {

    }

    override fun onNotificationRemoved(context: Context, messageId: String) {}

    override fun onNotificationReceivedInApp(context: Context, title: String, summary: String, extraMap: MutableMap<String, String>, openType: Int, openActivity: String, openUrl: String) {}
}
