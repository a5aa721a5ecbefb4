/*
 * Activity base holding a CompositeDisposable that is disposed when the activity is destroyed.
 */
package com.renrorel.german.ui.base

import io.reactivex.disposables.CompositeDisposable

abstract class RxActivity : AppBaseActivity() {
    private val disposables = CompositeDisposable()

    protected override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }
}
