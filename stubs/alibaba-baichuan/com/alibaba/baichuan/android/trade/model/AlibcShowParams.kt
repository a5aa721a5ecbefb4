// Stand-in for the Alibaba Baichuan trade SDK (not served by Maven Central): com.alibaba.baichuan.android.trade.model.AlibcShowParams.
package com.alibaba.baichuan.android.trade.model

import com.alibaba.baichuan.trade.biz.applink.adapter.AlibcFailModeType

class AlibcShowParams {
    var openType: OpenType = OpenType.Auto
    var clientType: String? = null
    var backUrl: String? = null
    var nativeOpenFailedMode: AlibcFailModeType? = null
}
