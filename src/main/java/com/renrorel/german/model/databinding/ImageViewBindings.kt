/*
 * Provides a data-binding adapter for the hidePartition attribute on an AppCompatImageView. The
 * bound boolean sets whether the image is shown, and tapping the image opens the hide-partition
 * dialog.
 */
package com.renrorel.german.model.databinding

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.databinding.BindingAdapter
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.extension.showHidePartitionDialog

object ImageViewBindings {

    @BindingAdapter("hidePartition")
    @JvmStatic
    fun setHidePartition(view: AppCompatImageView, visible: Boolean) {
        view.setVisible(visible)
        // The listener is set on every binding, replacing any earlier listener, even when the
        // image is hidden.
        view.setOnClickListener {
            val activity = view.context
            // The dialog opens only when the view's context is an AppCompatActivity itself; any
            // other context makes the tap do nothing.
            if (activity is AppCompatActivity) {
                activity.showHidePartitionDialog()
            }
        }
    }

}
