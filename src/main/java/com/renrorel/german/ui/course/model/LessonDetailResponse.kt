/*
 * Holds the detail of one lesson as read-only fields: ids, title and type, cover and video
 * references, attachments, counters, sale and audition status, and a last-studied record. No
 * constructor parameter or setter exists, so each field starts at its declared default of 0, false
 * or null. The equals, hashCode and toString methods all cover the same eighteen fields, private
 * ones included. Two instances are therefore equal exactly when every field matches, and equal
 * instances always produce the same hash.
 */
package com.renrorel.german.ui.course.model

import com.renrorel.german.model.Att

import java.io.Serializable

/**
 * Java serialization of an instance succeeds only if any non-null Att and LastStudyed values are
 * serializable themselves.
 */
class LessonDetailResponse : Serializable {

    val auditionStatus               = 0
    /**
     * Private fields like this one are read only by equals, hashCode and toString inside this
     * class.
     */
    private val courseId                   : String? = null
    private val errorCode                  = 0
    val lessonCoverUrl               : String? = null
    val lessonDetail                 : String? = null
    val lessonDetailAttachments : Att? = null
    val lessonId                     : String? = null
    private val lessonTitle                : String? = null
    private val lessonType                 : String? = null
    private val playCount                  = 0
    private val report                     = false
    val status                       = 0
    val sellStatus                   = 0
    private val videoAttachments : Att? = null
    val videoId                      : String? = null
    private val viewCount                  = 0
    val commentNum                   = 0
    private val lastStudyed          : LastStudyed? = null


    /**
     * Compares fields in declaration order and returns false at the first mismatch. Nullable
     * fields compare through equals, so two nulls count as a match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LessonDetailResponse) return false

        if (auditionStatus                  != other.auditionStatus )                  return false
        if (courseId                        != other.courseId)                        return false
        if (errorCode                       != other.errorCode)                       return false
        if (lessonCoverUrl                  != other.lessonCoverUrl)                  return false
        if (lessonDetail                    != other.lessonDetail)                    return false
        if (lessonDetailAttachments         != other.lessonDetailAttachments)         return false
        if (lessonId                        != other.lessonId)                        return false
        if (lessonTitle                     != other.lessonTitle)                     return false
        if (lessonType                      != other.lessonType)                      return false
        if (playCount                       != other.playCount)                       return false
        if (report                          != other.report)                          return false
        if (status                          != other.status)                          return false
        if (sellStatus                      != other.sellStatus)                      return false
        if (videoAttachments                != other.videoAttachments)                return false
        if (videoId                         != other.videoId)                         return false
        if (viewCount                       != other.viewCount)                       return false
        if (commentNum                      != other.commentNum)                      return false
        if (lastStudyed                     != other.lastStudyed)                     return false

        return true
    }

    /**
     * Folds each field into the result by multiplying by 31 and adding that field's hash, with
     * null giving 0. An instance left at all defaults hashes to 0. With only auditionStatus set to
     * 1, the result is 31 raised to the 17th power, wrapped to Int range by overflow. The field
     * order here must stay the same as in equals.
     */
    override fun hashCode(): Int {
        var result = auditionStatus                  .hashCode()
        result = 31 * result + (courseId                        ?.hashCode() ?: 0)
        result = 31 * result + errorCode                       .hashCode()
        result = 31 * result + (lessonCoverUrl                  ?.hashCode() ?: 0)
        result = 31 * result + (lessonDetail                    ?.hashCode() ?: 0)
        result = 31 * result + (lessonDetailAttachments         ?.hashCode() ?: 0)
        result = 31 * result + (lessonId                        ?.hashCode() ?: 0)
        result = 31 * result + (lessonTitle                     ?.hashCode() ?: 0)
        result = 31 * result + (lessonType                      ?.hashCode() ?: 0)
        result = 31 * result + playCount                       .hashCode()
        // The Boolean adds 1 when true and 0 when false.
        result = 31 * result + (if (report) 1 else 0)
        result = 31 * result + status                          .hashCode()
        result = 31 * result + sellStatus                       .hashCode()
        result = 31 * result + (videoAttachments                ?.hashCode() ?: 0)
        result = 31 * result + (videoId                         ?.hashCode() ?: 0)
        result = 31 * result + viewCount                       .hashCode()
        result = 31 * result + commentNum                      .hashCode()
        result = 31 * result + (lastStudyed                     ?.hashCode() ?: 0)
        return result
    }

    
    /**
     * Prints every field, private ones included; nested Att and LastStudyed values appear through
     * their own toString.
     */
    override fun toString(): String {
        return "LessonDetailResponse(auditionStatus=$auditionStatus, courseId=$courseId, errorCode=$errorCode, lessonCoverUrl=$lessonCoverUrl, lessonDetail=$lessonDetail, lessonDetailAttachments=$lessonDetailAttachments, lessonId=$lessonId, lessonTitle=$lessonTitle, lessonType=$lessonType, playCount=$playCount, report=$report, status=$status, sellStatus=$sellStatus, videoAttachments=$videoAttachments, videoId=$videoId, viewCount=$viewCount, commentNum=$commentNum, lastStudyed=$lastStudyed)"
    }
}
