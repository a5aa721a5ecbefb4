/*
 * Receives errors from the pay-info request and does nothing with them.
 */
package com.renrorel.german.ui.course.viewModel

import io.reactivex.functions.Consumer

internal object PayInfoErrorNoOpConsumer : Consumer<Throwable?> {
    override fun accept(error: Throwable?) = error.let {}
}
