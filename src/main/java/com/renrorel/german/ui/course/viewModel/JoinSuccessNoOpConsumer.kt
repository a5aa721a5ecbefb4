/*
 * Receives the items emitted by a join request and discards them.
 */
package com.renrorel.german.ui.course.viewModel

import io.reactivex.functions.Consumer

internal object JoinSuccessNoOpConsumer : Consumer<Void?>{
    override fun accept(value: Void?) = value.let { }
}
