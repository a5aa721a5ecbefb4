/*
 * Lifecycle observer that disposes its own CompositeDisposable when the observed owner reaches
 * ON_DESTROY, skipping the call when it is already disposed.
 */
package com.renrorel.network

import android.util.ArrayMap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import io.reactivex.disposables.CompositeDisposable

class RxLifeCycleObserver : LifecycleObserver {
    private val disposables = CompositeDisposable()
    companion object{
        private val instances: ArrayMap<String, RxLifeCycleObserver> = ArrayMap()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {

        if(!disposables.isDisposed){
            disposables.dispose()
        }
    }
}
