/*
 * Wraps a fragment as a no-argument function that returns its arguments Bundle, read again on each
 * call, and throws IllegalStateException when the arguments are null.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.os.Bundle
import androidx.fragment.app.Fragment

class CoteriePreviewNavArgs(private val fragment: Fragment) : () -> Bundle {
    private val navArgs: Bundle
        get() = fragment.arguments
            ?: throw IllegalStateException("Fragment ${fragment} has null arguments")

    override fun invoke(): Bundle {
        return navArgs
    }
}
