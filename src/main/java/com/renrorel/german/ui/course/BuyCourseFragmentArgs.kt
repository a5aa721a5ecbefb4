/*
 * Carries the purchase screen's arguments into and out of a Bundle under the keys identifier and
 * course, which toBundle and fromBundle must share. The course is stored as Parcelable or
 * Serializable, whichever CourseDetailResponse implements, checked by reflection at run time.
 * Reading throws when a key is missing or holds null, since both arguments are required and have
 * no default.
 */
package com.renrorel.german.ui.course

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.renrorel.german.ui.course.model.CourseDetailResponse
import java.io.Serializable

/**
 * Arguments of the course purchase screen: the space and the course being bought.
 */
data class BuyCourseFragmentArgs(val identifier: String, val course: CourseDetailResponse) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("identifier", this.identifier)
    // Parcelable is tried first, so a class that implements both is written as a Parcelable.
    if (Parcelable::class.java.isAssignableFrom(CourseDetailResponse::class.java)) {
      result.putParcelable("course", this.course as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(CourseDetailResponse::class.java)) {
      result.putSerializable("course", this.course as Serializable)
    } else {
      // Thrown only when the course type implements neither interface, and no bundle is returned
      // then.
      throw UnsupportedOperationException(CourseDetailResponse::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): BuyCourseFragmentArgs {
      // Lets the bundle find the app's classes when it reads the course back.
      bundle.setClassLoader(BuyCourseFragmentArgs::class.java.classLoader)
      val __identifier : String
      if (bundle.containsKey("identifier")) {
        __identifier = bundle.getString("identifier") ?: throw IllegalArgumentException("Argument \"identifier\" is marked as non-null but was passed a null value.")
      } else {
        throw IllegalArgumentException("Required argument \"identifier\" is missing and does not have an android:defaultValue")
      }
      val __course : CourseDetailResponse?
      if (bundle.containsKey("course")) {
        if (Parcelable::class.java.isAssignableFrom(CourseDetailResponse::class.java) ||
            Serializable::class.java.isAssignableFrom(CourseDetailResponse::class.java)) {
          // A value of another type stored under this key fails here with a ClassCastException.
          __course = bundle.get("course") as CourseDetailResponse?
        } else {
          throw UnsupportedOperationException(CourseDetailResponse::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        // A key that is present but holds null is rejected just like a missing one.
        if (__course == null) {
          throw IllegalArgumentException("Argument \"course\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"course\" is missing and does not have an android:defaultValue")
      }
      return BuyCourseFragmentArgs(identifier = __identifier, course = __course)
    }
  }
}
