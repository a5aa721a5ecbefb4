/*
 * Extension helpers over GoodsInfo that turn raw server fields into UI decisions: the kind of
 * product, sold-out state, whether a coupon or commission exists, a formatted buyer count and the
 * first non-empty recommendation text. The last helper opens the goods URL through the Alibaba
 * Baichuan trade SDK and falls back to the in-app browser when the SDK reports a failure.
 */
package com.renrorel.german.ui.mall.model

import android.app.Activity
import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import com.alibaba.baichuan.android.trade.AlibcTrade
import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback
import com.alibaba.baichuan.android.trade.model.AlibcShowParams
import com.alibaba.baichuan.android.trade.model.OpenType
import com.alibaba.baichuan.trade.biz.applink.adapter.AlibcFailModeType
import com.alibaba.baichuan.trade.biz.context.AlibcTradeResult
import com.google.gson.Gson
import com.renrorel.german.R
import com.renrorel.german.extension.string as getString
import com.renrorel.german.ui.browser.BrowserActivity
import com.renrorel.german.ui.home.coterie.live.EditorCreateLiveActivity
import com.renrorel.german.utils.AppConfig

fun GoodsInfo.isGoodGoods(): Boolean {
    return goodsType == 1
}

fun GoodsInfo.hasSoldOut(): Boolean {
    return sellStatus == 0
}

fun String.peopleBuy(): String {
    val content = R.string.goods_buy_count_string.getString()
    // The receiver string is inserted into the localized buy-count template.
    return String.format(content, this)
}

fun GoodsInfo.hasCoupon(): Boolean {
    // Null, empty and "0" all count as no coupon, while any other string, such as "5", counts as a
    // coupon.
    return coupon?.isNotEmpty() == true && coupon != "0"
}

fun GoodsInfo.hasCommission(): Boolean {
    // This is the same rule as hasCoupon, written as three explicit checks: null, "0" and "" all
    // mean no commission.
    return commission != null && commission != "0" && commission != ""
}

/**
 * 获取商品推荐语
 */
fun GoodsInfo.reommendText(): String? {
    // Each recommend entry's data is serialized with the app's converter and then parsed back by
    // Gson as JsonText. The first non-empty text is returned, and null comes back when recommend
    // is null or every text is empty.
    recommend?.forEach {
        val json = AppConfig.CoterieUtils.jsonConverter().toJson(it.data)
        val text = Gson().fromJson(json, EditorCreateLiveActivity.Companion.JsonText::class.java).text
        if (text.isNotEmpty()) return text
    }
    return null
}

fun GoodsInfo.openTaobaoByAliBc(activity: Activity) {
    AlibcShowParams().let {
        it.openType = OpenType.Auto
        it.clientType = "taobao"
        it.backUrl = "alisdk://"
        //唤端失败时跳转下载
        it.nativeOpenFailedMode = AlibcFailModeType.AlibcNativeFailModeJumpDOWNLOAD
        AlibcTrade.openByUrl(activity, "", goodsUrl, null, WebViewClient(), WebChromeClient(), it, null, null, object :
                AlibcTradeCallback {
            override fun onFailure(code: Int, msg: String) {
                BrowserActivity.start(activity, goodsUrl)
            }

            override fun onTradeSuccess(tradeResult: AlibcTradeResult?) {

            }
        })

    }
}
