/*
 * Carries two required string navigation arguments, type and title. toBundle writes them under the
 * keys "type" and "title", and fromBundle reads them back. fromBundle throws
 * IllegalArgumentException when either key is missing or holds null.
 */
package com.renrorel.german.ui.notify

import android.os.Bundle
import androidx.navigation.NavArgs

data class NotifyFragmentArgs(val type: String, val title: String) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("type", this.type)
    result.putString("title", this.title)
    return result
  }

  companion object {
    /**
     * create only delegates to fromBundle, so it keeps the same checks and exceptions.
     */
    fun create(bundle: Bundle) = fromBundle(bundle)
    @JvmStatic
    fun fromBundle(bundle: Bundle): NotifyFragmentArgs {
      // The class loader is set before reading so the Bundle can restore its values.
      bundle.setClassLoader(NotifyFragmentArgs::class.java.classLoader)
      val __type : String
      if (bundle.containsKey("type")) {
        __type = bundle.getString("type") ?: throw IllegalArgumentException("Argument \"type\" is marked as non-null but was passed a null value.")
      } else {
        throw IllegalArgumentException("Required argument \"type\" is missing and does not have an android:defaultValue")
      }
      val __title : String
      if (bundle.containsKey("title")) {
        __title = bundle.getString("title") ?: throw IllegalArgumentException("Argument \"title\" is marked as non-null but was passed a null value.")
      } else {
        throw IllegalArgumentException("Required argument \"title\" is missing and does not have an android:defaultValue")
      }
      return NotifyFragmentArgs(type = __type, title = __title)
    }
  }
}
