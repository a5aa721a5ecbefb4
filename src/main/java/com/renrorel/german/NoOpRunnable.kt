package com.renrorel.german

/**
 * Runnable singleton whose run does nothing, usable as an empty task.
 */
internal object NoOpRunnable : Runnable {
    override fun run() {
        // No op
    }
}
