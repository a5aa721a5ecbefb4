/*
 * Holds one course's pricing, purchase state, lessons, attachments and last-studied record. It is
 * Serializable, so Att, Lesson, UserInfo and LastStudyed must also serialize.
 */
package com.renrorel.german.ui.course.model

import androidx.annotation.Keep
import com.renrorel.german.model.Att
import com.renrorel.german.ui.login.UserInfo
import java.io.Serializable

@Keep
data class CourseDetailResponse(
    val chargeMode: Int,
    val courseCoverUrl: String,
    val courseDetail: String,
    val courseDetailAttachments: Att?,
    val courseMember: Int,
    val courseTitle: String,
    val errorCode: Int,
    val id: String,
    val income: String,
    val intro: String,
    val introduce: String?,
    val introduceAttachments: Att?,
    val isBuy: Boolean,
    val lessons: MutableList<Lesson>?,
    val member: UserInfo?,
    val priceFake: String,
    val priceRmb: String,
    val report: Boolean,
    val lastStudyed: LastStudyed?,
    val sellStatus: Int,
    var identifier: String?
) : Serializable {
    /**
     * Declared in the body, so equals, hashCode, copy and toString ignore it. It starts at zero,
     * and nothing here bounds it by the lessons' size.
     */
    var currentLessonIndex: Int = 0
}
