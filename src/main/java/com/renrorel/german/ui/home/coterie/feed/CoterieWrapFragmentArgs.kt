/*
 * Carries three boolean navigation flags, notify, showSucceed and fromBack. The constructor and
 * fromBundle use the same defaults: false, false and true. toBundle always writes all three keys,
 * so a round trip through fromBundle returns an equal instance. equals and hashCode depend only on
 * the three flag values.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.os.Bundle
import androidx.navigation.NavArgs

class CoterieWrapFragmentArgs(
    val notify: Boolean = false,
    val showSucceed: Boolean = false,
    val fromBack: Boolean = true
) : NavArgs {

    fun toBundle(): Bundle {
        val result = Bundle()
        // All three keys are written even when they hold default values, so the receiving side
        // never falls back to defaults for a bundle made here.
        result.putBoolean("notify", this.notify)
        result.putBoolean("showSucceed", this.showSucceed)
        result.putBoolean("fromBack", this.fromBack)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other != null && this::class.java == other::class.java) {
                other as CoterieWrapFragmentArgs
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
        // Each flag adds 1 or 0 with multiplier 31. The defaults (false, false, true) hash to 1,
        // and all three true hash to (1*31+1)*31+1 = 993.
        var result = if (notify) 1 else 0
        result = 31 * result + (if (showSucceed) 1 else 0)
        result = 31 * result + (if (fromBack) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "CoterieWrapFragmentArgs(notify=$notify, showSucceed=$showSucceed, fromBack=$fromBack)"
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): CoterieWrapFragmentArgs {
            bundle.classLoader = CoterieWrapFragmentArgs::class.java.classLoader
            val notify: Boolean
            // The four branches cover each combination of notify and showSucceed being present.
            // Every branch reads fromBack the same way, so in effect each key is read on its own
            // with its own default.
            if (bundle.containsKey("notify")) {
                notify = bundle.getBoolean("notify")
                val showSucceed: Boolean
                if (bundle.containsKey("showSucceed")) {
                    showSucceed = bundle.getBoolean("showSucceed")
                    val fromBack: Boolean
                    if (bundle.containsKey("fromBack")) {
                        fromBack = bundle.getBoolean("fromBack")
                    } else {
                        // A missing fromBack means true, matching the constructor default. For
                        // example, a bundle holding only showSucceed=true gives (false, true,
                        // true).
                        fromBack = true
                    }

                    return CoterieWrapFragmentArgs(notify, showSucceed, fromBack)
                } else {
                    showSucceed = false
                    val fromBack: Boolean
                    if (bundle.containsKey("fromBack")) {
                        fromBack = bundle.getBoolean("fromBack")
                    } else {
                        fromBack = true
                    }

                    return CoterieWrapFragmentArgs(notify, showSucceed, fromBack)
                }
            } else {
                // An absent notify key gives false. An empty bundle therefore returns an instance
                // equal to CoterieWrapFragmentArgs().
                notify = false
                val showSucceed: Boolean
                if (bundle.containsKey("showSucceed")) {
                    showSucceed = bundle.getBoolean("showSucceed")
                    val fromBack: Boolean
                    if (bundle.containsKey("fromBack")) {
                        fromBack = bundle.getBoolean("fromBack")
                    } else {
                        fromBack = true
                    }

                    return CoterieWrapFragmentArgs(notify, showSucceed, fromBack)
                } else {
                    showSucceed = false
                    val fromBack: Boolean
                    if (bundle.containsKey("fromBack")) {
                        fromBack = bundle.getBoolean("fromBack")
                    } else {
                        fromBack = true
                    }

                    return CoterieWrapFragmentArgs(notify, showSucceed, fromBack)
                }
            }
        }
    }

}
