/*
 * Logs errors from the plain-file upload subscription in EditorBase under the "uploadFile" tag,
 * with thread name and message.
 */
package com.renrorel.german.ui.editor.impl

import com.renrorel.german.utils.logDebug as printLog

import io.reactivex.functions.Consumer

/**
 * 令牌错误记录器
 *
 * 记录OSS令牌获取过程中的错误信息
 */
object TokenErrorLogger : Consumer<Throwable> {
    /**
     * 记录令牌错误
     *
     * @param t 错误信息
     */
    override fun accept(t: Throwable) {
        printLog("uploadFile", " current thread = ${Thread.currentThread().name} , error = ${t.message}")
    }
}
