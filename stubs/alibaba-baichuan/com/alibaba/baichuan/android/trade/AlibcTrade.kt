// Stand-in for the Alibaba Baichuan trade SDK (not served by Maven Central): com.alibaba.baichuan.android.trade.AlibcTrade.
// There is no Taobao app or trade page here: opening a page reports failure on the main looper,
// so callers fall back to their own browser.
package com.alibaba.baichuan.android.trade

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback
import com.alibaba.baichuan.android.trade.model.AlibcShowParams

object AlibcTrade {
    const val CODE_NO_TRADE_PAGE = -1

    /** taokeParams stands for the SDK's commission parameters (callers pass null). */
    @JvmStatic
    fun openByUrl(
        activity: Activity, pageName: String, url: String?, webView: WebView?,
        webViewClient: WebViewClient?, webChromeClient: WebChromeClient?, showParams: AlibcShowParams,
        taokeParams: Any?, trackParams: Map<String, String>?, callback: AlibcTradeCallback
    ): Int {
        // Every argument is ignored and nothing is loaded, whereas the real SDK opens the given
        // url.
        Handler(Looper.getMainLooper()).post { callback.onFailure(CODE_NO_TRADE_PAGE, "trade page unavailable") }
        return CODE_NO_TRADE_PAGE
    }
}
