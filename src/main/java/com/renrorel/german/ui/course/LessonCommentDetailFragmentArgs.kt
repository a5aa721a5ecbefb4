/*
 * Holds the four navigation arguments for the lesson comment detail screen and converts them to
 * and from a Bundle. Each value is stored under a key equal to its property name, so toBundle
 * output can be read back by fromBundle. fromBundle demands every key, rejects null strings and
 * throws IllegalArgumentException naming the faulty argument.
 */
package com.renrorel.german.ui.course

import android.os.Bundle

import androidx.navigation.NavArgs

import kotlin.jvm.JvmStatic

//目录 评论详情
data class LessonCommentDetailFragmentArgs(
    val identifier: String,
    val lessonId: String,
    val canReply: Boolean,
    val commentId: String
) : NavArgs {
    /**
     * Puts all four properties into a fresh Bundle, with canReply stored as a boolean and the rest
     * as strings.
     */
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("identifier", this.identifier)
        result.putString("lessonId", this.lessonId)
        result.putBoolean("canReply", this.canReply)
        result.putString("commentId", this.commentId)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): LessonCommentDetailFragmentArgs {
            // The bundle's class loader is set to this class's loader before any value is read.
            bundle.setClassLoader(LessonCommentDetailFragmentArgs::class.java.classLoader)
            val __identifier : String?
            if (bundle.containsKey("identifier")) {
                __identifier = bundle.getString("identifier")
                if (__identifier == null) {
                    throw IllegalArgumentException("Argument \"identifier\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"identifier\" is missing and does not have an android:defaultValue")
            }
            // The same checks as for identifier: a missing key and a stored null each throw, with
            // different messages.
            val __lessonId : String?
            if (bundle.containsKey("lessonId")) {
                __lessonId = bundle.getString("lessonId")
                if (__lessonId == null) {
                    throw IllegalArgumentException("Argument \"lessonId\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"lessonId\" is missing and does not have an android:defaultValue")
            }
            // The containsKey check matters because getBoolean gives false for a missing key,
            // which would look like a real "cannot reply".
            val __canReply : Boolean?
            if (bundle.containsKey("canReply")) {
                __canReply = bundle.getBoolean("canReply")
            } else {
                throw IllegalArgumentException("Required argument \"canReply\" is missing and does not have an android:defaultValue")
            }
            val __commentId : String?
            if (bundle.containsKey("commentId")) {
                __commentId = bundle.getString("commentId")
                if (__commentId == null) {
                    throw IllegalArgumentException("Argument \"commentId\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"commentId\" is missing and does not have an android:defaultValue")
            }
            // By this point every local has been checked for null or has thrown, so all four can
            // be passed as non-null values.
            return LessonCommentDetailFragmentArgs(__identifier, __lessonId, __canReply, __commentId)
        }
    }
}
