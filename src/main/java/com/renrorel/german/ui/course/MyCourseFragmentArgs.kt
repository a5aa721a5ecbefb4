/*
 * Carries a single required string argument, identifier, to the course screen. toBundle stores it
 * under the key "identifier", and fromBundle reads it back. fromBundle accepts the bundle only
 * when the key is present with a non-null value, and otherwise throws IllegalArgumentException.
 */
package com.renrorel.german.ui.course

import android.os.Bundle
import androidx.navigation.NavArgs
import kotlin.jvm.JvmStatic

data class MyCourseFragmentArgs(
    val identifier: String,
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("identifier", this.identifier)
        return result
    }
    override fun toString(): String {
        return "MyCourseFragmentArgs(" +
                "identifier=" + identifier +
                ")"
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): MyCourseFragmentArgs {
            val __bundle = bundle
            // Sets the class loader before anything is read from the bundle.
            __bundle.classLoader = MyCourseFragmentArgs::class.java.classLoader
            val __coterieIdentifier : String?
            if (__bundle.containsKey("identifier")) {
                __coterieIdentifier = __bundle.getString("identifier")
                // A key that is present but holds null is rejected just like a missing key, so the
                // constructor always receives a non-null String.
                if (__coterieIdentifier == null) {
                    throw java.lang.IllegalArgumentException("Argument \"identifier\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw java.lang.IllegalArgumentException("Required argument \"identifier\" is missing and does not have an android:defaultValue")
            }
            return MyCourseFragmentArgs(__coterieIdentifier)
        }
    }
}
