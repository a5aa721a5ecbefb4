// Stand-in for the Weibo SDK 4.x (not served by Maven Central in this version): com.sina.weibo.sdk.WbSdk.
package com.sina.weibo.sdk

import android.content.Context
import com.sina.weibo.sdk.auth.AuthInfo

object WbSdk {
    @Volatile
    private var authInfo: AuthInfo? = null

    @JvmStatic
    fun install(context: Context, authInfo: AuthInfo) {
        // Ignores context; only keeps authInfo.
        this.authInfo = authInfo
    }
}
