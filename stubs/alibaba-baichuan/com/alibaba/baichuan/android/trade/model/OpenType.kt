// Stand-in for the Alibaba Baichuan trade SDK (not served by Maven Central): com.alibaba.baichuan.android.trade.model.OpenType.
package com.alibaba.baichuan.android.trade.model

enum class OpenType {
    Auto
}
