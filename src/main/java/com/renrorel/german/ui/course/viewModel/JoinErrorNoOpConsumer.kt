/*
 * Receives errors from joining a course and does nothing with them.
 */
package com.renrorel.german.ui.course.viewModel

import io.reactivex.functions.Consumer

internal object JoinErrorNoOpConsumer : Consumer<Throwable?>{
    override fun accept(error: Throwable?) = error.let { }
}
