/*
 * Response with like and apply flags, their counts and a notification list; flags start false,
 * counts zero, producerName null and the list empty.
 */
package com.renrorel.german.api.response

import com.renrorel.german.model.NewNotify
import com.renrorel.german.ui.base.BaseResponse

class NotificationResponse : BaseResponse() {
    var has_likes = false
    var has_applies = false
    var unread_likes_count: Int = 0
    var applies_count: Int = 0
    var producerName: String? = null
    val notifications: List<NewNotify> = ArrayList()
}
