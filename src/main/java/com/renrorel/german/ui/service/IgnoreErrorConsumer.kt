/*
 * Rx error consumer that silently discards every Throwable passed to it.
 */
package com.renrorel.german.ui.service

import io.reactivex.functions.Consumer

/**
 * Describe: 异常署理
 */

 object IgnoreErrorConsumer: Consumer<Throwable> {
    override fun accept(t: Throwable) {
        // Ignore error
    }
}
