/*
 * Packs the detail screen's space identifier and course id into a Bundle and reads them back under
 * the same two keys. Neither has a default: fromBundle throws IllegalArgumentException when a key
 * is absent or its value is null, so opening the screen without both fails at once.
 */
package com.renrorel.german.ui.course

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * Arguments of the course detail screen (nav_course_detail_graph): the space and the course.
 */
data class CourseDetailFragmentArgs(val identifier: String, val courseId: String) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    // toBundle writes with the same key names that fromBundle reads; a key written under another
    // name reads back as missing.
    result.putString("identifier", this.identifier)
    result.putString("courseId", this.courseId)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): CourseDetailFragmentArgs {
      bundle.setClassLoader(CourseDetailFragmentArgs::class.java.classLoader)
      val __identifier : String
      if (bundle.containsKey("identifier")) {
        __identifier = bundle.getString("identifier") ?: throw IllegalArgumentException("Argument \"identifier\" is marked as non-null but was passed a null value.")
      } else {
        throw IllegalArgumentException("Required argument \"identifier\" is missing and does not have an android:defaultValue")
      }
      val __courseId : String
      if (bundle.containsKey("courseId")) {
        // Present but null counts as an error too, not as an empty id.
        __courseId = bundle.getString("courseId") ?: throw IllegalArgumentException("Argument \"courseId\" is marked as non-null but was passed a null value.")
      } else {
        throw IllegalArgumentException("Required argument \"courseId\" is missing and does not have an android:defaultValue")
      }
      // Both strings have the same type, so naming them guards against swapping the identifier and
      // the course id.
      return CourseDetailFragmentArgs(identifier = __identifier, courseId = __courseId)
    }
  }
}
