/*
 * Swallows errors: accept casts its argument to Throwable and passes it to ignoreError, which does
 * nothing.
 */
package com.renrorel.german.ui.editor.impl

import io.reactivex.functions.Consumer

object NoopErrorConsumer : Consumer<Any> {
    override fun accept(t: Any) {
        ignoreError(t as Throwable)
    }

    /**
     * 忽略错误
     */
    fun ignoreError(t: Throwable) {
    }

}
