/*
 * Collects Rx disposables in one CompositeDisposable and disposes them all when the ViewModel is
 * cleared; anything added afterwards is disposed immediately by CompositeDisposable.
 */
package com.renrorel.network

import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

open class DisposableViewModel : ViewModel() {
    private val disposables: CompositeDisposable = CompositeDisposable()

    fun addDisposable(dispose: Disposable) {
        disposables.add(dispose)
    }

    override fun onCleared() {
        if(!disposables.isDisposed){
            disposables.dispose()
        }
        super.onCleared()
    }
}
