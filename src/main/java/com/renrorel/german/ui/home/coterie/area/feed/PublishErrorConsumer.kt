/*
 * Error handler for the upload-topic query. It reacts only to Room's EmptyResultSetException, by
 * showing the publish-success toast.
 */
package com.renrorel.german.ui.home.coterie.area.feed

import androidx.room.EmptyResultSetException
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.utils.ToastUtils
import io.reactivex.functions.Consumer

internal class PublishErrorConsumer(
  private val menuClickListener: UploadMenuClickListener
) : Consumer<Throwable> {
  override fun accept(e: Throwable) {
    this.onPublishError(e)
  }

  private fun onPublishError(e: Throwable) {
    // Room raises this exception when a single-row query finds no row. Every other throwable
    // passes through with no effect.
    if (e is EmptyResultSetException) {
      ToastUtils.show(menuClickListener.itemClickListener.activity.string(R.string.publish_success_tips))
    }
  }
}
