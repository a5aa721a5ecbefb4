/*
 * Runs a typed callback, printing and swallowing any ClassCastException from a mismatched payload.
 */
package com.renrorel.german.widget.event

/**
 * 事件回调
 *
 */
class BlockCallback<T>(private val block: (T) -> Unit) {

    fun dispatch(o: T) {
        try {
            block(o)
        } catch (e: ClassCastException) {
            e.printStackTrace()
        }
    }
}
