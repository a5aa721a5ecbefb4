/*
 * Link extracted from content, with title, href, preview image, description and optional type, and
 * able to render itself as an HTML anchor.
 */
package com.renrorel.german.model

import androidx.annotation.Keep

import java.io.Serializable

// 从内容中提取到的链接
@Keep
data class ParsedLink (
    val title: String, // 标题
    val href: String?, // 链接地址(源地址)
    val image_url: String?, // 预览图
    val desc: String?,  // 文章描述
    var dataType: String? = null // url类型
): Serializable {
    fun getFormatText(): String {
        return "<a href=\"$href\">$title</a>"
    }

    fun getFormatHref(): String {
        return "<a href=\"$title\">$href</a>"
    }
}
