// Stand-in for the Alibaba Baichuan trade SDK (not served by Maven Central): com.alibaba.baichuan.android.trade.callback.AlibcTradeInitCallback.
package com.alibaba.baichuan.android.trade.callback

interface AlibcTradeInitCallback {
    fun onSuccess()

    fun onFailure(code: Int, msg: String?)
}
