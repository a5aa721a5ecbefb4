/*
 * Fragment base tying one CompositeDisposable to view and fragment lifetimes.
 */
package com.renrorel.german.ui.base

import io.reactivex.disposables.CompositeDisposable

abstract class RxFragment : AppBaseFragment() {
    private val disposables = CompositeDisposable()

    override fun onDestroyView() {
        // Unlike dispose, clear leaves the container usable if the view is created again.
        disposables.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }
}
