/*
 * Loads one member's level data within a coterie and posts it to levelData. The returned
 * Disposable lets the caller cancel the request; errors are dropped, so levelData keeps its last
 * value on failure.
 */
package com.renrorel.german.ui.home.coterie.grades

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.api.response.MyLevelResponse
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.req.CoterieRepository
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class MyLevelViewModel : ViewModel() {
    val levelData = MutableLiveData<MyLevelResponse>()

    fun loadMyLevel(identifier: String, memberId: String): Disposable {
        return CoterieRepository.getMyLevel(identifier, memberId)
                .applyNetSchedulers()
                .compose(handleResponse(identifier))
                .subscribe(Consumer {
                    // postValue lets the result arrive on any thread.
                    levelData.postValue(it)
                }, MyLevelErrorIgnorer.instance)
    }

    class MyLevelViewModelFactory : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            // Ignores modelClass, so the unchecked cast only holds when MyLevelViewModel is
            // requested.
            return MyLevelViewModel() as T
        }
    }

    private class MyLevelErrorIgnorer : Consumer<Throwable> {
        override fun accept(t: Throwable) = Unit

        companion object {
            internal val instance = MyLevelErrorIgnorer()
        }
    }
}
