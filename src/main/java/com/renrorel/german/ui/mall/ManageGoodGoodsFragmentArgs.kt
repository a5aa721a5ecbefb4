/*
 * Carries the navigation arguments for the good-goods management screen: a required identifier and
 * an optional redirectToAdd flag that defaults to false. toBundle and fromBundle share the keys
 * "identifier" and "redirectToAdd". fromBundle throws IllegalArgumentException when identifier is
 * missing or null, but quietly uses false when redirectToAdd is absent.
 */
package com.renrorel.german.ui.mall

import android.os.Bundle
import androidx.navigation.NavArgs

class ManageGoodGoodsFragmentArgs(
  val identifier: String,
  val redirectToAdd: Boolean = false
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("identifier", this.identifier)
    result.putBoolean("redirectToAdd", this.redirectToAdd)
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ManageGoodGoodsFragmentArgs) return false
    if (this.identifier != other.identifier) return false
    if (this.redirectToAdd != other.redirectToAdd) return false
    return true
  }

  override fun hashCode(): Int {
    var result = identifier.hashCode()
    // The flag adds 1 or 0, so for the same identifier the true and false hashes differ by exactly
    // 1.
    result = 31 * result + (if (redirectToAdd) 1 else 0)
    return result
  }

  override fun toString(): String =
      "ManageGoodGoodsFragmentArgs(identifier=$identifier, redirectToAdd=$redirectToAdd)"

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): ManageGoodGoodsFragmentArgs {
      bundle.classLoader = ManageGoodGoodsFragmentArgs::class.java.classLoader
      val __identifier : String?
      if (bundle.containsKey("identifier")) {
        __identifier = bundle.getString("identifier")
        if (__identifier == null) {
          throw IllegalArgumentException("Argument \"identifier\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"identifier\" is missing and does not have an android:defaultValue")
      }
      val __redirectToAdd : Boolean
      // An absent key falls back to false, the same default the constructor declares, so an empty
      // flag never fails.
      if (bundle.containsKey("redirectToAdd")) {
        __redirectToAdd = bundle.getBoolean("redirectToAdd")
      } else {
        __redirectToAdd = false
      }
      return ManageGoodGoodsFragmentArgs(__identifier, __redirectToAdd)
    }
  }
}
