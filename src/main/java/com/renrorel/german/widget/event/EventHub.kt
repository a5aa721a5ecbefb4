/*
 * Keeps a process-wide map from event key to callbacks; post hands the payload to each callback
 * under that key, in registration order.
 */
package com.renrorel.german.widget.event

/**
 * 事件总线
 *
 */
object EventHub {

    private val listeners: MutableMap<String, MutableList<BlockCallback<Any>>> = mutableMapOf()

    @Suppress("UNCHECKED_CAST")
    fun <T> register(no: String, aim: BlockCallback<T>) {
        if (!listeners.containsKey(no)) listeners[no] = mutableListOf()
        listeners[no]!! += aim as BlockCallback<Any>
    }

    fun post(no: String, plane: Any) {
        listeners[no]?.forEach { it.dispatch(plane) }
    }

    /**
     * Removal matches by equality, so the same BlockCallback instance given to register must be
     * passed here.
     */
    fun unregister(no: String, plane: Any) {
        listeners[no]?.run {
            if (contains(plane)) {
                remove(plane)
            }
        }
    }

}
