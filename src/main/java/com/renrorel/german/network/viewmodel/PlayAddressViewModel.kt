/*
 * Fetches a play address by id and forwards it to a callback, with errors dropped. Unlike the
 * other view models here, it returns the Disposable instead of binding it, so the caller must
 * dispose of it.
 */
package com.renrorel.german.network.viewmodel

import com.renrorel.german.model.PlayAddressResponse
import com.renrorel.german.network.RxViewModel
import com.renrorel.german.network.repository.PlayRepository

import io.reactivex.disposables.Disposable

class PlayAddressViewModel : RxViewModel() {
    private val repository = PlayRepository()

    fun getPlayAddress(id: String, succeed: (PlayAddressResponse) -> Unit): Disposable =
        repository.fetchPlayAddress(id)
            .subscribe(
                PlayAddressSuccessConsumer(succeed),
                PlayAddressErrorIgnorer
            )
}
