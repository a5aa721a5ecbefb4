/*
 * Serializable bundle of feed page inputs; identifier and sortKey have no default, and tabPos,
 * labelPos and sortKey stay mutable.
 */
package com.renrorel.german.model.po

import androidx.annotation.Keep

import java.io.Serializable

@Keep
data class FeedPageParam(
    val identifier: String, // 板块或话题id
    val preview: String? = null,
    val partitionId: String? = null,
    var tabPos: Int = 0,    // 对应 Tab中pos
    var labelPos: Int = 0,  // 对应 Label中pos
    var sortKey: String, // 排序
    val hasViewPermission: Boolean = true    // 是否有访问权限，默认有
) : Serializable
