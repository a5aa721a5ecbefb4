/*
 * Holds a root layout and its global layout listener. When a lifecycle reaches ON_DESTROY, the
 * nested DestroyObserver removes that listener from the layout's ViewTreeObserver, but only if
 * observing is set.
 */
package com.renrorel.german.widget

import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * 持有根布局的全局布局监听，在 ON_DESTROY 时移除该监听
 */
class RootLayoutObserver {
    private var observing: Boolean = false
    private lateinit var rootLayout: ViewGroup
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null


    private class DestroyObserver(val observer: RootLayoutObserver) :
        LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            when (event) {
                Lifecycle.Event.ON_DESTROY -> {
                    // rootLayout is lateinit, so it is read only behind the observing flag;
                    // reading it before it is assigned would throw.
                    if (observer.observing)
                        observer.rootLayout.viewTreeObserver?.removeOnGlobalLayoutListener(observer.layoutListener)
                }
                else -> {
                }
            }
        }
    }
}
