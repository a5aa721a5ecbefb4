// Stand-in for the Alibaba Baichuan trade SDK (not served by Maven Central): com.alibaba.baichuan.trade.biz.applink.adapter.AlibcFailModeType.
package com.alibaba.baichuan.trade.biz.applink.adapter

enum class AlibcFailModeType {
    AlibcNativeFailModeJumpDOWNLOAD
}
