// Stand-in for the Weibo SDK 4.x (not served by Maven Central in this version): com.sina.weibo.sdk.share.WbShareHandler.
// There is no Weibo client here: a share goes nowhere.
package com.sina.weibo.sdk.share

import android.app.Activity
import android.util.Log
import com.sina.weibo.sdk.api.WeiboMultiMessage

class WbShareHandler(private val activity: Activity) {
    private var registered = false

    fun registerApp(): Boolean {
        registered = true
        return true
    }

    fun shareMessage(message: WeiboMultiMessage, clientOnly: Boolean) {
        Log.i("WbShareHandler", "shareMessage: no Weibo client, nothing shared")
    }
}
