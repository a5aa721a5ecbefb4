/*
 * Ties an Rx subscription's disposal to a DisposableViewModel's clearing.
 */
package com.renrorel.network

import io.reactivex.disposables.Disposable

private val tags: MutableList<String> = mutableListOf()

fun Disposable.autoDispose(viewModel: DisposableViewModel) {
    viewModel.addDisposable(this)
}
