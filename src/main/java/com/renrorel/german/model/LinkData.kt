package com.renrorel.german.model

/**
 * An index of -1 means no position in the editor is set.
 */
data class LinkData(
    private var index: Int = -1,//编辑器链接 坐标
    var linkUrl: String = "",//链接
    var linkTitle: String? = null,//链接Title
    var linkImageUrl: String? = null,//链接Icon
    var linkDesc: String? = null,//链接描述
) : KBaseData
