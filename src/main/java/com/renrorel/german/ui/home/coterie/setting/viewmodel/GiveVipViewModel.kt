/*
 * Starts a give-VIP request through this ViewModel's own GiveVipRepository and ties the returned
 * Disposable to the ViewModel through autoDispose. The nested factory lets ViewModelProvider build
 * it without arguments.
 */
package com.renrorel.german.ui.home.coterie.setting.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.api.request.GiveVipRequest
import com.renrorel.german.network.RxViewModel
import com.renrorel.german.network.autoDispose as bindToViewModel

class GiveVipViewModel : RxViewModel() {
    class GiveVipViewModelFactory : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            return GiveVipViewModel() as T
        }
    }

    private val giveVipRepository = GiveVipRepository()

    fun giveVip(identifier: String, userId: String, giveVipRequest: GiveVipRequest) {
        val disposable = this.giveVipRepository.giveVip(identifier, userId, giveVipRequest)
        // Binding here lets the request be disposed together with the ViewModel.
        disposable.bindToViewModel(this)
    }
}
