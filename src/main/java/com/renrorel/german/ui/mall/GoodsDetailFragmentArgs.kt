/*
 * Carries the two required string arguments for the goods detail screen through navigation.
 * toBundle packs them into a Bundle and fromBundle rebuilds them, using the same keys
 * "goodsInfoId" and "identifier" both ways. fromBundle throws instead of returning an instance
 * when either key is absent or holds null.
 */
package com.renrorel.german.ui.mall

import android.os.Bundle
import androidx.navigation.NavArgs

class GoodsDetailFragmentArgs(
  val goodsInfoId: String,
  val identifier: String
) : NavArgs {
  /**
   * Writes both values under the exact keys fromBundle reads, so fromBundle(args.toBundle()) gives
   * back an instance equal to args.
   */
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("goodsInfoId", this.goodsInfoId)
    result.putString("identifier", this.identifier)
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is GoodsDetailFragmentArgs) return false
    if (this.goodsInfoId != other.goodsInfoId) return false
    if (this.identifier != other.identifier) return false
    return true
  }

  /**
   * Combines the two field hashes with the multiplier 31, over exactly the fields equals compares,
   * so equal args always hash equally.
   */
  override fun hashCode(): Int {
    var result = goodsInfoId.hashCode()
    result = 31 * result + identifier.hashCode()
    return result
  }

  override fun toString(): String =
      "GoodsDetailFragmentArgs(goodsInfoId=$goodsInfoId, identifier=$identifier)"

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): GoodsDetailFragmentArgs {
      // Sets this class's loader on the bundle before any value is read from it.
      bundle.classLoader = GoodsDetailFragmentArgs::class.java.classLoader
      val __goodsInfoId : String?
      if (bundle.containsKey("goodsInfoId")) {
        __goodsInfoId = bundle.getString("goodsInfoId")
        // A key that is present but maps to null is rejected here, apart from the missing-key case
        // below; both paths throw IllegalArgumentException.
        if (__goodsInfoId == null) {
          throw IllegalArgumentException("Argument \"goodsInfoId\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"goodsInfoId\" is missing and does not have an android:defaultValue")
      }
      val __identifier : String?
      if (bundle.containsKey("identifier")) {
        __identifier = bundle.getString("identifier")
        if (__identifier == null) {
          throw IllegalArgumentException("Argument \"identifier\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"identifier\" is missing and does not have an android:defaultValue")
      }
      return GoodsDetailFragmentArgs(__goodsInfoId, __identifier)
    }
  }
}
