// Stand-in for the Alibaba Baichuan trade SDK (not served by Maven Central): com.alibaba.baichuan.android.trade.AlibcTradeSDK.
// Initialising always succeeds (nothing to load); the answer comes on the main looper.
package com.alibaba.baichuan.android.trade

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.alibaba.baichuan.android.trade.callback.AlibcTradeInitCallback

object AlibcTradeSDK {
    class InitState internal constructor() {
        @Volatile
        var isInitialized: Boolean = false
            internal set
    }

    @JvmStatic
    val initState = InitState()

    @JvmStatic
    fun asyncInit(application: Application, callback: AlibcTradeInitCallback?) {
        // The application argument goes unused here, whereas the real SDK initialises with it.
        Handler(Looper.getMainLooper()).post {
            initState.isInitialized = true
            callback?.onSuccess()
        }
    }
}
