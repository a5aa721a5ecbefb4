/*
 * Groups one environment's backend, web and mini-program paths into a Serializable value. @Keep
 * stops shrinking from stripping or renaming it.
 */
package com.renrorel.appconfig

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class UrlPath(
    val api_path: String, //  后端接口url
    val uvw_circle_path: String,// 圈子host
    val uvw_topic_path: String,// 话题详情host
    val uvw_vip_path: String,// VIP会员
    val uvw_statistics_path: String,// 统计
    val weibo_callback_path: String, //微博绑定回调域名
    val wx_mini_circle_path: String,
    val wx_mini_vip_path: String,
    val wx_mini_topic_detail_path: String,
    val wx_mini_free_to_join_path: String,
    val wx_mini_no_permission_to_join_path: String,
    val uvw_groupChat_statistics_path: String // 群聊统计
): Serializable
