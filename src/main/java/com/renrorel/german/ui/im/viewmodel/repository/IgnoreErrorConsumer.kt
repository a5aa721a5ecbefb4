/*
 * Error handler that discards every throwable, so a subscription using it neither crashes nor
 * logs.
 */
package com.renrorel.german.ui.im.viewmodel.repository

import io.reactivex.functions.Consumer

internal object IgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {}
}
