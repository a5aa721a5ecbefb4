/*
 * Receives errors from loading further rating pages and does nothing with them.
 */
package com.renrorel.german.ui.course.viewModel

import io.reactivex.functions.Consumer

internal object SilentErrorConsumer : Consumer<Throwable?>{
    override fun accept(error: Throwable?) = error.let { }
}
