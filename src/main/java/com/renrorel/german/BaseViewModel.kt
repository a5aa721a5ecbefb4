/*
 * Gathers Rx subscriptions from subclasses into one CompositeDisposable and disposes them all when
 * an observed lifecycle sends ON_DESTROY. Subclasses register each Disposable through audoDispose
 * or autoDispose, and onDestroy only runs if this view model has been added as an observer of a
 * Lifecycle.
 */
package com.renrorel.german

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModel
import com.renrorel.german.utils.logDebug
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

abstract class BaseViewModel: ViewModel(), LifecycleObserver {

    private val disposables: CompositeDisposable = CompositeDisposable()


    protected fun Disposable.audoDispose(){
        // If disposables is already disposed, CompositeDisposable disposes the newly added
        // Disposable at once.
        disposables.add(this)
    }

    /** The plain form of [audoDispose]. */
    protected fun autoDispose(disposable: Disposable) = disposable.audoDispose()
    //ON_DESTROY时自动清理disposables
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy(){
        logDebug("RxLifeCycleObserver", "======onDestroy======")
        if (!disposables.isDisposed){
            disposables.dispose()
        }
    }
}
