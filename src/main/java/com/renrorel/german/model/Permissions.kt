/*
 * Enum of permission names, a few of which carry a display description read from string resources,
 * plus a lookup from a page type string to the permission names that page deals with.
 * getPermissionNames maps each of six type constants to a fixed, ordered list of constant names,
 * and forPage and of are plain aliases for it. Unknown types yield an empty array.
 */
package com.renrorel.german.model

import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.string

import java.io.Serializable

enum class Permissions(val desc: String = "" ): Serializable {
    /**
     * Descriptions are resolved when the enum class initializes, so MyApp.instance must be ready
     * before any constant is first touched. Constants without desc keep the empty default.
     */
    create_topic(desc = MyApp.instance.string(R.string.create_topic)),// 发表文章
    create_comment(desc = MyApp.instance.string(R.string.member_role_user_reply)), // 发表评论
    set_notice, // 设置公告
    digest, // 精华
    delete_topic_and_comment, // 删帖
    change_topic_label, // 设置文章标签
    set_partition_notice, // 设置公示
    edit_pinned_label, // 编辑置顶标签
    punch_card_participation, // 参与打卡
    create_daka(desc = MyApp.instance.string(R.string.create_daka)), // 创建打卡
    mall_topic_create(desc = MyApp.instance.string(R.string.goods_edit_title)), // 发布商品
    remark_and_highlight, // 批注和重点
    punch_card_finished, // 完成打卡
    invite_member, // 邀请成员
    ban_member, // 管理成员禁言
    remove_member, // 移除成员
    create_group_chat, // 创建群聊
    create_private_chat, // 创建私信聊
    delete,  // 删除信息
    view_partition, // 查看分区
    unaudited_invitation, // 跳过邀请限制
    change_topic_partition, // 转移分区
    dispose_application, // 处理分区申请
    create_public_group_chat, // 创建公有群聊
    create_private_group_chat, // 创建私有群聊
    mall_manage, // 管理商品
    update_signin_stimulate, // 更新签到激励
    update_liveness_stimulate, // 更新活跃激励
    update_card_stimulate, // 更新打卡激励
    create_update_partition, // 分区管理
    delete_partition, // 删除分区
    update_partition_admin, // 更新管理员
    update_partition_info, // 更新分区信息
    update_partition_permission, // 更新分区权限
    ;

    companion object {
        /**
         * 按类型返回对应的权限名列表
         */
        fun getPermissionNames(type: String): Array<String> {
            // Each branch turns an ordered array of constants into their declared names, so order
            // is kept; for example, "profile" gives [ban_member, remove_member,
            // create_private_chat].
            val items = when (type) {
                PUNCH_SETTING -> {
                    val punchSetting = arrayOf(create_daka, punch_card_finished)
                    punchSetting.map { it.name  }
                }
                // ANONYM and AREA share six constants; anonym adds ban_member and remove_member,
                // while area adds change_topic_partition.
                ANONYM -> {
                    val anonym = arrayOf(
                            set_notice, set_partition_notice, change_topic_label,
                            delete_topic_and_comment, digest, remark_and_highlight, ban_member, remove_member)
                    anonym.map { it.name  }
                }
                PROFILE -> {
                    val profile = arrayOf(ban_member, remove_member, create_private_chat)
                    profile.map { it.name  }
                }
                AREA -> {
                    val area = arrayOf(set_notice, set_partition_notice, change_topic_label,
                            delete_topic_and_comment, digest, remark_and_highlight, change_topic_partition)
                    area.map { it.name  }
                }
                // Coterie is the area set without set_partition_notice and change_topic_partition.
                COTERIE -> {
                    val coterie = arrayOf(set_notice, change_topic_label,
                            delete_topic_and_comment, digest, remark_and_highlight)
                    coterie.map { it.name  }
                }
                CREATE_GROUP_CHAT -> {
                    val chat = arrayOf(create_private_group_chat, create_public_group_chat)
                    chat.map { it.name  }
                }
                else -> {
                    // Type strings that match none of the constants below, compared
                    // case-sensitively, produce an empty array.
                    listOf()
                }
            }
            return items.toTypedArray()
        }
        /**
         * Page type keys accepted by getPermissionNames and its aliases.
         */
        const val PUNCH_SETTING = "punch_setting"
        const val ANONYM = "anonym"
        const val PROFILE = "profile"
        const val AREA = "area"
        const val COTERIE = "coterie"
        const val CREATE_GROUP_CHAT = "create_group_chat"

        /** [getPermissionNames] of a page type, under the names callers use. */
        fun forPage(type: String): Array<String> = getPermissionNames(type)

        /**
         * Gives the same result as forPage and getPermissionNames for any type.
         */
        fun of(type: String): Array<String> = getPermissionNames(type)
    }
}
