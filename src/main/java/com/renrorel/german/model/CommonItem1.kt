package com.renrorel.german.model

import java.io.Serializable

/**
 * Generic settings row; the meaning of value and url depends on type.
 */
data class CommonItem1(
    val type: Int, // 0 纯文本，1 按钮，2 切换开关
    val key: String, // 键值
    val value: String, // 值
    val url: String, // 链接
    val title: String? // 标题
) : Serializable
