/*
 * Lets a listener be attached through setListener; ListenerBinder only forwards the call.
 */
package com.renrorel.german.widget.navigation

interface BottomTabSelectHost {
    fun setListener(listener: BottomTabSelectListener?)

    object ListenerBinder {
        fun bindListener(host: BottomTabSelectHost, l: BottomTabSelectListener) {
            host.setListener(l)
        }
    }
}
