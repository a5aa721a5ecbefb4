/*
 * Moves the one required navigation argument, identifier, between a Bundle and a typed value:
 * toBundle writes it under the key "identifier" and fromBundle reads it back under that same key.
 */
package com.renrorel.german.ui.course

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * Arguments of the "my courses" screen (nav_my_course_graph): the space whose courses are listed.
 */
data class CourseFragmentArgs(val identifier: String) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("identifier", this.identifier)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): CourseFragmentArgs {
      bundle.setClassLoader(CourseFragmentArgs::class.java.classLoader)
      val __identifier : String
      // A missing key and a key holding null both throw IllegalArgumentException, with different
      // messages, so a built instance always has an identifier.
      if (bundle.containsKey("identifier")) {
        __identifier = bundle.getString("identifier") ?: throw IllegalArgumentException("Argument \"identifier\" is marked as non-null but was passed a null value.")
      } else {
        throw IllegalArgumentException("Required argument \"identifier\" is missing and does not have an android:defaultValue")
      }
      return CourseFragmentArgs(identifier = __identifier)
    }
  }
}
