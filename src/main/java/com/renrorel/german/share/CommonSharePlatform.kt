package com.renrorel.german.share

import androidx.annotation.Keep

/**
 * 分享到那里
 *
 */
@Keep
data class CommonSharePlatform(
    val shareTo: String,
    //默认为 LINK
    val type: CommonShareType = CommonShareType.LINK,
    var customFunction: () -> Unit = {}, // 自定义函数
    // 自定义 ui 资源
    val customShareUI: CustomShareUI? = null
)
