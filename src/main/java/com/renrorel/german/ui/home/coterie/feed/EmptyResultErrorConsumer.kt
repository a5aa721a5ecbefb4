/*
 * Error handler that shows the publish_success_tips toast only for Room's EmptyResultSetException
 * and silently drops every other throwable.
 */
package com.renrorel.german.ui.home.coterie.feed

import androidx.room.EmptyResultSetException
import com.renrorel.german.R
import com.renrorel.german.extension.string as getString
import com.renrorel.german.utils.ToastUtils
import io.reactivex.functions.Consumer

object EmptyResultErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        if (t is EmptyResultSetException) {
            ToastUtils.show(getString(R.string.publish_success_tips))
        }
    }

}
