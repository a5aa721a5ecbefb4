/*
 * View model that exposes the message LiveData of a MessageStore. It is built through Factory
 * because the store is a constructor argument the default factory cannot supply.
 */
package com.renrorel.german.api.persistence

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.MyApp
import com.renrorel.german.api.repository.MessageStore

class UpdateViewModel(
    private val repository: MessageStore
) : AndroidViewModel(MyApp.instance as Application) {

    val message: LiveData<String> = repository.message

    /**
     * create ignores modelClass and always returns an UpdateViewModel, which is why the cast is
     * unchecked.
     */
    class Factory(private val repository: MessageStore) : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return UpdateViewModel(repository) as T
        }
    }
}
