package com.renrorel.german.ui.home.config

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.MyApp
import io.reactivex.disposables.Disposable

/**
 * ViewModel that forwards config loading to a ConfigRepository passed in through its nested
 * factory.
 */
class ConfigViewModel(private val repository: ConfigRepository) : AndroidViewModel(MyApp.instance) {

    /**
     * The ViewModel keeps no reference to the subscription, so the caller must hold and dispose
     * it.
     */
    fun loadConfig(): Disposable {
        return repository.loadConfig()
    }
    class ConfigViewModelFactory(private val repository: ConfigRepository) : ViewModelProvider.NewInstanceFactory() {

        /**
         * The cast ignores modelClass and always builds a ConfigViewModel, so the factory is valid
         * only for that class.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            return ConfigViewModel(repository) as T
        }
    }

}
