/*
 * Logs the message of a failed rating deletion; a null error logs the text "null".
 */
package com.renrorel.german.ui.course.viewModel

import com.renrorel.german.utils.logDebug
import io.reactivex.functions.Consumer

internal object DeleteRatingErrorConsumer : Consumer<Throwable?>{
    override fun accept(error: Throwable?) = error.let {
        logDebug("fuck", "${it?.message}")
    }
}
