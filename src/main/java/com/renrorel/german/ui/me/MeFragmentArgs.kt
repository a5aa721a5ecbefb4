/*
 * Stores and restores one required Int argument under the key "count", and fromBundle throws when
 * the key is absent instead of falling back to a default.
 */
package com.renrorel.german.ui.me

import android.os.Bundle
import androidx.navigation.NavArgs

data class MeFragmentArgs(
    val count: Int
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putInt("count", this.count)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): MeFragmentArgs {
            bundle.classLoader = MeFragmentArgs::class.java.classLoader
            val __count : Int
            // The containsKey check is needed because getInt returns 0 for a missing key, which
            // would look the same as a real count of 0.
            if (bundle.containsKey("count")) {
                __count = bundle.getInt("count")
            } else {
                throw IllegalArgumentException("Required argument \"count\" is missing and does not have an android:defaultValue")
            }
            return MeFragmentArgs(__count)
        }
    }
}
