/*
 * Item callback for sign up; the Void? value is ignored, since only completion triggers the
 * success toast.
 */
package com.renrorel.german.ui.home.coterie.live.viewModel

object VoidSuccessIgnorer {
    fun onSuccess(it: Void?) {}
}
