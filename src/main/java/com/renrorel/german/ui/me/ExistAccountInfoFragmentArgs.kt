/*
 * Moves the one required BindResponsInfo navigation argument into and out of a Bundle under the
 * key "existAccountInfo". toBundle checks at runtime which interface BindResponsInfo implements
 * and uses putParcelable or putSerializable to match. fromBundle reads the value back the same
 * way. It throws when the key is missing, the value is null, or the type implements neither
 * interface.
 */
package com.renrorel.german.ui.me

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.renrorel.german.ui.login.BindResponsInfo
import java.io.Serializable

data class ExistAccountInfoFragmentArgs(
    val existAccountInfo: BindResponsInfo
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // Parcelable is checked first, so a type implementing both interfaces is stored as
        // Parcelable; a type implementing neither makes this throw instead of returning an empty
        // bundle.
        if (Parcelable::class.java.isAssignableFrom(BindResponsInfo::class.java)) {
            result.putParcelable("existAccountInfo", this.existAccountInfo as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(BindResponsInfo::class.java)) {
            result.putSerializable("existAccountInfo", this.existAccountInfo as Serializable)
        } else {
            throw UnsupportedOperationException(BindResponsInfo::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ExistAccountInfoFragmentArgs {
            // Pointing the bundle at this class's loader lets it unmarshal the app's own
            // BindResponsInfo class when the entry is read.
            bundle.classLoader = ExistAccountInfoFragmentArgs::class.java.classLoader
            val __existAccountInfo : BindResponsInfo?
            if (bundle.containsKey("existAccountInfo")) {
                if (Parcelable::class.java.isAssignableFrom(BindResponsInfo::class.java) ||
                        Serializable::class.java.isAssignableFrom(BindResponsInfo::class.java)) {
                    // The untyped get plus cast reads the entry whichever of the two put methods
                    // stored it.
                    __existAccountInfo = bundle.get("existAccountInfo") as BindResponsInfo?
                } else {
                    throw UnsupportedOperationException(BindResponsInfo::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                // A key that is present but holds null is still rejected, because the property is
                // non-null.
                if (__existAccountInfo == null) {
                    throw IllegalArgumentException("Argument \"existAccountInfo\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"existAccountInfo\" is missing and does not have an android:defaultValue")
            }
            return ExistAccountInfoFragmentArgs(__existAccountInfo)
        }
    }
}
