// Stand-in for QQ's open SDK com.tencent.tauth.Tencent (not served by Maven Central).
// There is no QQ client here: a share goes nowhere, and the listener (callers pass none) is not told.
package com.tencent.tauth

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log

class Tencent private constructor(val appId: String, private val context: Context) {

    /** listener stands for the SDK's IUiListener. */
    fun shareToQQ(activity: Activity, params: Bundle, listener: Any?) {
        Log.i("Tencent", "shareToQQ: no QQ client, nothing shared")
    }

    companion object {
        @JvmStatic
        fun createInstance(appId: String, context: Context): Tencent = Tencent(appId, context.applicationContext ?: context)
    }
}
