package com.renrorel.german.ui.editor.impl

import io.reactivex.functions.Consumer

/**
 * 异常忽略器
 *
 * 用于忽略某些不需要处理的异常
 */
object ThrowableIgnorer : Consumer<Throwable> {
    /**
     * 忽略异常错误
     *
     * @param t 需要忽略的异常
     */
    override fun accept(t: Throwable) {
        // 故意忽略该异常
    }
}
