/*
 * Extends the push SDK's Huawei receiver to store the device token and log the payloads of push
 * messages.
 */
package com.renrorel.german.push

import android.content.Context
import android.os.Bundle
import android.util.Log

import com.alibaba.sdk.android.push.huawei.HuaWeiReceiver
import com.renrorel.german.store.SessionStore

class HuaweiPushMessageReceiver : HuaWeiReceiver() {
    private val logTag = "HwPushMessageReceiver"

    override fun onToken(context: Context, token: String, extras: Bundle) {
        // The superclass call runs first, so the SDK's own token handling happens before the token
        // is saved in SessionStore.
        super.onToken(context, token, extras)

        SessionStore.setHwkey(token)
    }

    override fun onPushMsg(context: Context, msg: ByteArray, bundle: String) {
        try {
            // The payload bytes are decoded with the platform default charset and are only logged.
            val content = "收到一条Push消息： ${String(msg)}"
            Log.i(logTag, content)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
