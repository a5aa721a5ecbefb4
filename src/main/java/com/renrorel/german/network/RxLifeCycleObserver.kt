/*
 * Collects Rx subscriptions for one owner, keyed by a caller-supplied hash string, and disposes
 * all of them when the Lifecycle it observes reaches ON_DESTROY.
 */
package com.renrorel.german.network

import android.util.ArrayMap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.renrorel.german.utils.logDebug
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

class RxLifeCycleObserver : LifecycleObserver {
    private val disposables = CompositeDisposable()
    companion object {
        private val observers = ArrayMap<String, RxLifeCycleObserver>()
        fun getOrCreate(clazz: Class<*>, hashCode: String): RxLifeCycleObserver {
            logDebug("RxLifeCycleObserver","clazz.name = ${clazz.simpleName},clazz.hashcode= $hashCode")
            synchronized(clazz) {
                if (observers[hashCode] == null) {
                    observers[hashCode] = RxLifeCycleObserver()
                }
            }
            // If the entry is missing, the caller gets a fresh observer that is not kept in the
            // map.
            return observers[hashCode] ?: RxLifeCycleObserver()
        }

        fun remove(hashCode: String) {
            logDebug("RxLifeCycleObserver","hashcode= $hashCode")
            // Only drops the map entry and leaves the observer's disposables as they are.
            observers.remove(hashCode)
        }
    }

    fun addDisposable(d: Disposable) {
        disposables.add(d)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        logDebug("RxLifeCycleObserver"," onDestroy ${disposables.size()}======")
        if (!disposables.isDisposed) {
            // Once disposed, the CompositeDisposable disposes any Disposable added later straight
            // away, so a reused observer cancels new subscriptions at once.
            disposables.dispose()
        }
    }
}
