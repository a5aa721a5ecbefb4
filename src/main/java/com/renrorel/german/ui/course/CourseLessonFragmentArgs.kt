/*
 * Holds the three required string navigation arguments of a course lesson screen and converts them
 * to and from an Android Bundle. toBundle writes each value under a key equal to its property
 * name, and fromBundle reads the same keys back into the constructor, so a Bundle made by toBundle
 * rebuilds an equal object. Reading fails with IllegalArgumentException as soon as any key is
 * absent or holds null.
 */
package com.renrorel.german.ui.course

import android.os.Bundle
import androidx.navigation.NavArgs

data class CourseLessonFragmentArgs(
    val identifier: String,
    val courseId: String,
    val lessonId: String
) : NavArgs {
    /**
     * The keys written here must stay identical to the ones fromBundle checks, or the round trip
     * throws.
     */
    fun toBundle(): Bundle {
        val __out = Bundle()
        __out.putString("identifier", this.identifier)
        __out.putString("courseId", this.courseId)
        __out.putString("lessonId", this.lessonId)
        return __out
    }

    companion object {
        @JvmStatic
        fun fromBundle(__bundle: Bundle): CourseLessonFragmentArgs {
            // Sets the bundle's class loader to this class's loader before any value is read.
            __bundle.classLoader = CourseLessonFragmentArgs::class.java.classLoader
            val __arg_identifier : String?
            if (__bundle.containsKey("identifier")) {
                __arg_identifier = __bundle.getString("identifier")
                if (__arg_identifier == null) {
                  throw IllegalArgumentException("Argument \"identifier\" is marked as non-null but was passed a null value.")
                }
            } else {
              throw IllegalArgumentException("Required argument \"identifier\" is missing and does not have an android:defaultValue")
            }
            val __arg_courseId : String?
            if (__bundle.containsKey("courseId")) {
                __arg_courseId = __bundle.getString("courseId")
                if (__arg_courseId == null) {
                  throw IllegalArgumentException("Argument \"courseId\" is marked as non-null but was passed a null value.")
                }
            } else {
              throw IllegalArgumentException("Required argument \"courseId\" is missing and does not have an android:defaultValue")
            }
            val __arg_lessonId : String?
            if (__bundle.containsKey("lessonId")) {
                __arg_lessonId = __bundle.getString("lessonId")
                if (__arg_lessonId == null) {
                  throw IllegalArgumentException("Argument \"lessonId\" is marked as non-null but was passed a null value.")
                }
            } else {
              throw IllegalArgumentException("Required argument \"lessonId\" is missing and does not have an android:defaultValue")
            }
            // Arguments are checked in constructor order, so a Bundle holding only "identifier"
            // and "courseId" fails on "lessonId" after the first two pass.
            return CourseLessonFragmentArgs(__arg_identifier, __arg_courseId, __arg_lessonId)
        }
    }
}
