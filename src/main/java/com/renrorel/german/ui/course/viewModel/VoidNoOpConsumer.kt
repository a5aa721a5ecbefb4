/*
 * Receives items from a rating deletion and discards them; only its completion triggers the
 * callback.
 */
package com.renrorel.german.ui.course.viewModel

import io.reactivex.functions.Consumer

internal object VoidNoOpConsumer : Consumer<Void?>{
    override fun accept(value: Void?) = value.let { }
}
