/*
 * Logs the message of a failed course-detail load; a null error logs the text "null".
 */
package com.renrorel.german.ui.course.viewModel

import com.renrorel.german.utils.logDebug
import io.reactivex.functions.Consumer

internal object CourseDetailErrorConsumer : Consumer<Throwable?>{
    override fun accept(error: Throwable?) = error.let {
        logDebug("fuck", "${it?.message}")
    }
}
