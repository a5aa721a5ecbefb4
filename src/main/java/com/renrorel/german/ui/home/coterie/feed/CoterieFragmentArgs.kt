/*
 * Carries the four navigation arguments of the coterie feed screen and moves them in and out of an
 * Android Bundle. toBundle writes the Coterie under the key "coterie" along with three boolean
 * flags, and the companion's fromBundle reads the same keys back. Key strings and defaults
 * therefore have to match on both sides. equals, hashCode and toString all cover the four values,
 * so two instances built from the same bundle count as equal.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.renrorel.german.model.Coterie
import java.io.Serializable

class CoterieFragmentArgs(
    val coterie: Coterie,
    val notify: Boolean,
    val showSucceed: Boolean,
    val fromBack: Boolean
) : NavArgs {

    fun toBundle(): Bundle {
        val result = Bundle()
        // The check is made on the declared Coterie class, not on the instance, so every call
        // takes the same branch. Parcelable wins when the class is both Parcelable and
        // Serializable.
        if (Parcelable::class.java.isAssignableFrom(Coterie::class.java)) {
            result.putParcelable("coterie", this.coterie as Parcelable)
        } else {
            // This line is reached only when Coterie is not Parcelable. If the class is not
            // Serializable either, toBundle throws before any value is written.
            if (!Serializable::class.java.isAssignableFrom(Coterie::class.java)) {
                throw java.lang.UnsupportedOperationException("${Coterie::class.java.name} must implement Parcelable or Serializable or must be an Enum.")
            }

            result.putSerializable("coterie", this.coterie as Serializable)
        }

        result.putBoolean("notify", this.notify)
        result.putBoolean("showSucceed", this.showSucceed)
        result.putBoolean("fromBack", this.fromBack)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other != null && this::class.java == other::class.java) {
                other as CoterieFragmentArgs
                // Coterie values are compared with their own equals, so equality of the args
                // depends on how Coterie defines it.
                if (this.coterie != other.coterie) return false
                if (this.notify != other.notify) return false
                if (this.showSucceed != other.showSucceed) return false
                if (this.fromBack != other.fromBack) return false
                return true
            }

            return false
        } else {
            return true
        }
    }

    override fun hashCode(): Int {
        var result = this.coterie.hashCode()
        // Each flag is folded in as 1 or 0 with multiplier 31. For example, with a coterie hash of
        // 2 and only fromBack true, the result is ((2*31+0)*31+0)*31+1 = 59583.
        result = 31 * result + (if (notify) 1 else 0)
        result = 31 * result + (if (showSucceed) 1 else 0)
        result = 31 * result + (if (fromBack) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "CoterieFragmentArgs(coterie=$coterie, notify=$notify, showSucceed=$showSucceed, fromBack=$fromBack)"
    }

    companion object {
        /** The arguments read from [bundle] (the name NewCoterieActivity calls). */
        fun parseBundle(bundle: Bundle): CoterieFragmentArgs = fromBundle(bundle)

        @JvmStatic
        fun fromBundle(bundle: Bundle): CoterieFragmentArgs {
            var coterie: Coterie
            // The class loader is set before any read so the bundle can unmarshal the app's own
            // Coterie class when the value was parcelled.
            bundle.classLoader = CoterieFragmentArgs::class.java.classLoader
            if (bundle.containsKey("coterie")) {
                if (!Parcelable::class.java.isAssignableFrom(Coterie::class.java) && !Serializable::class.java.isAssignableFrom(
                        Coterie::class.java
                    )
                ) {
                    throw UnsupportedOperationException("${Coterie::class.java.name} must implement Parcelable or Serializable or must be an Enum.")
                }

                // A key that is present but mapped to null reaches the elvis and throws
                // IllegalArgumentException. A value of another type fails the cast with
                // ClassCastException instead.
                coterie = bundle.get("coterie") as Coterie? ?: throw IllegalArgumentException("Argument \"coterie\" is marked as non-null but was passed a null value.")
            } else {
                throw IllegalArgumentException("Required argument \"coterie\" is missing and does not have an android:defaultValue")
            }

            val notify: Boolean = if (bundle.containsKey("notify")) {
                bundle.getBoolean("notify")
            } else {
                false
            }

            val showSucceed: Boolean = if (bundle.containsKey("showSucceed")) {
                bundle.getBoolean("showSucceed")
            } else {
                false
            }

            // Unlike the other two flags, a missing fromBack defaults to true. A bundle holding
            // only "coterie" therefore yields (coterie, false, false, true).
            val fromBack: Boolean = if (bundle.containsKey("fromBack")) {
                bundle.getBoolean("fromBack")
            } else {
                true
            }

            return CoterieFragmentArgs(coterie, notify, showSucceed, fromBack)
        }
    }

}
