/*
 * Exposes the repository's LiveData as read-only LiveData and forwards member loads to it
 * unchanged.
 */
package com.renrorel.german.ui.home.coterie.grades

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.PagedList

class GradesViewModel(private val repository: GradesRepository) : ViewModel() {
    val membersData: LiveData<PagedList<UserInfo>> = repository.membersData
    val userData: LiveData<UserInfo> = repository.userData

    fun loadMembers(identifier: String, page: Int, from: String?) = repository.loadMembers(identifier, page, from)

    class GradesViewModelFactory : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            // Ignores modelClass and always builds a GradesViewModel with a fresh repository, so
            // the unchecked cast only holds when GradesViewModel is requested.
            return GradesViewModel(GradesRepository()) as T
        }
    }
}
