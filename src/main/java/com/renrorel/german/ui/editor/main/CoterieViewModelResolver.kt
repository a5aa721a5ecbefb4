/*
 * Gives callers the CoterieDetailViewModel scoped to the activity hosting the view, so every
 * caller under the same activity shares one instance; the view's context must be an
 * AppCompatActivity or the cast throws.
 */
package com.renrorel.german.ui.editor.main

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.ui.home.coterie.feed.viewmodel.CoterieDetailViewModel

/**
 * Get coterie view model from the hosting activity.
 */
internal class CoterieViewModelResolver(private val view: KoalaEditTextView) :
    () -> CoterieDetailViewModel {
    override fun invoke(): CoterieDetailViewModel = resolveViewModel()

    fun resolveViewModel(): CoterieDetailViewModel {
        return ViewModelProvider(view.context as AppCompatActivity).get(CoterieDetailViewModel::class.java)
    }
}
