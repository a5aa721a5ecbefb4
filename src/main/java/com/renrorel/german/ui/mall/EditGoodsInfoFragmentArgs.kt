/*
 * Carries the two arguments of a navigation destination, a GoodsInfo and an Int named from, and
 * converts them to and from a Bundle under the keys "goodsInfo" and "from". toBundle writes them
 * and fromBundle reads the same keys back, so both methods must change together when a key or type
 * changes.
 */
package com.renrorel.german.ui.mall

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.renrorel.german.ui.mall.model.GoodsInfo
import java.io.Serializable

data class EditGoodsInfoFragmentArgs(
    val goodsInfo: GoodsInfo,
    val from: Int
) : NavArgs {
    fun toBundle(): Bundle {
        val __outBundle = Bundle()
        // The check is made on the class, not the instance, so every call takes the same branch;
        // Parcelable wins when GoodsInfo implements both.
        if (Parcelable::class.java.isAssignableFrom(GoodsInfo::class.java)) {
            __outBundle.putParcelable("goodsInfo", this.goodsInfo as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(GoodsInfo::class.java)) {
            __outBundle.putSerializable("goodsInfo", this.goodsInfo as Serializable)
        } else {
            throw UnsupportedOperationException(GoodsInfo::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
        }
        __outBundle.putInt("from", this.from)
        return __outBundle
    }

    companion object {
        @JvmStatic
        fun fromBundle(__bundle: Bundle): EditGoodsInfoFragmentArgs {
            // Set before reading so that a parcelled GoodsInfo can be rebuilt with a class loader
            // that knows the app's classes.
            __bundle.setClassLoader(EditGoodsInfoFragmentArgs::class.java.classLoader)
            val __goodsInfo : GoodsInfo?
            if (__bundle.containsKey("goodsInfo")) {
                if (Parcelable::class.java.isAssignableFrom(GoodsInfo::class.java) ||
                        Serializable::class.java.isAssignableFrom(GoodsInfo::class.java)) {
                    __goodsInfo = __bundle.get("goodsInfo") as GoodsInfo?
                } else {
                    throw UnsupportedOperationException(GoodsInfo::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                if (__goodsInfo == null) {
                    throw IllegalArgumentException("Argument \"goodsInfo\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"goodsInfo\" is missing and does not have an android:defaultValue")
            }
            val __from : Int
            // Checked explicitly because getInt would return 0 for a missing key; here a missing
            // key throws instead.
            if (__bundle.containsKey("from")) {
                __from = __bundle.getInt("from")
            } else {
                throw IllegalArgumentException("Required argument \"from\" is missing and does not have an android:defaultValue")
            }
            return EditGoodsInfoFragmentArgs(__goodsInfo, __from)
        }
    }
}
