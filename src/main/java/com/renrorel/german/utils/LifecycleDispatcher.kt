/*
 * Forwards each activity lifecycle callback to every registered LifecycleListener, in list order.
 */
package com.renrorel.german.utils

import android.content.Intent
import android.os.Bundle

class LifecycleDispatcher {

    companion object {
        /**
         * Held in the companion object, so all dispatcher instances iterate the same shared list.
         */
        private val listeners = ArrayList<LifecycleListener>()
    }

    fun onActivityCreated() {
        listeners.forEach { it.onActivityCreated() }
    }

    fun onStart() {
        listeners.forEach { it.onStart() }
    }

    fun onStop() {
        listeners.forEach { it.onStop() }
    }

    fun onPause() {
        listeners.forEach { it.onPause() }
    }

    fun onResume() {
        listeners.forEach { it.onResume() }
    }

    fun onDestroy() {
        listeners.forEach { it.onDestroy() }
    }

    /**
     * All listeners write into the same outState bundle, so a later listener can overwrite a key
     * set by an earlier one.
     */
    fun onSaveInstanceState(outState: Bundle) {
        listeners.forEach { it.onSaveInstanceState(outState) }
    }

    fun onRestart() {
        listeners.forEach { it.onRestart() }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        listeners.forEach { it.onActivityResult(requestCode, resultCode, data) }
    }
}
