/*
 * Room row of per-user notification counters, with one row per user and identifier pair. Seven
 * categories each have an Int count that defaults to 0 and a String extra that defaults to empty,
 * so a fresh object stores zero counts. Serializable lets the whole row be passed along, and @Keep
 * stops code shrinking from removing or renaming it.
 */
package com.renrorel.german.db.notification

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import java.io.Serializable

@Keep
@Entity(tableName = "notification", primaryKeys = ["user_id", "identifier"])
class UvwNotification : Serializable {

    @ColumnInfo(name = "user_id")
    var userId: String = ""

    @ColumnInfo(name = "identifier")
    var identifier: String = ""

    //======= 个人 ========
    @ColumnInfo(name = "own_notification_count")
    var ownNotificationCount: Int = 0
    /**
     * The extra string is free text stored beside the count; nothing here parses it.
     */
    @ColumnInfo(name = "own_notification_extra")
    var ownNotificationExtra: String = ""

    //======= 互动 ========
    @ColumnInfo(name = "interact_notification_count")
    var interactNotificationCount: Int = 0
    @ColumnInfo(name = "interact_notification_extra")
    var interactNotificationExtra: String = ""

    //======= uvw ========
    @ColumnInfo(name = "uvw_notification_count")
    var uvwNotificationCount: Int = 0
    @ColumnInfo(name = "uvw_notification_extra")
    var uvwNotificationExtra: String = ""

    //======= 助手 ========
    @ColumnInfo(name = "helper_notification_count")
    var helperNotificationCount: Int = 0
    @ColumnInfo(name = "helper_notification_extra")
    var helperNotificationExtra: String = ""

    //======= 申请 ========
    @ColumnInfo(name = "apply_notification_count")
    var applyNotificationCount: Int = 0
    @ColumnInfo(name = "apply_notification_extra")
    var applyNotificationExtra: String = ""

    //======= 会话助手 ========
    @ColumnInfo(name = "chats_helper_notification_count")
    var chatsHelperNotificationCount: Int = 0
    @ColumnInfo(name = "chats_helper_notification_extra")
    var chatsHelperNotificationExtra: String = ""

    //======= 自定义消息 ========
    @ColumnInfo(name = "custom_message_notification_count")
    var customMessageNotificationCount: Int = 0
    @ColumnInfo(name = "custom_message_notification_extra")
    var customMessageNotificationExtra: String = ""
}
