/*
 * Supplies the fragment's arguments Bundle on each call and throws IllegalStateException when the
 * fragment has none set.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.os.Bundle
import androidx.fragment.app.Fragment

class ArgumentsLambda(private val fragment: Fragment) : () -> Bundle {
    override fun invoke(): Bundle = fragment.arguments
            ?: throw IllegalStateException("Fragment $fragment has null arguments")
}
