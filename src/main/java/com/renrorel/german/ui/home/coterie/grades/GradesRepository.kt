/*
 * Fetches one page of a coterie's members, 25 per page, and publishes the result through two
 * LiveData objects. The current user and the member page are sent separately with postValue, so
 * the request can complete on any thread. Errors are dropped, so a failed load leaves both values
 * unchanged.
 */
package com.renrorel.german.ui.home.coterie.grades

import android.annotation.SuppressLint
import androidx.lifecycle.MutableLiveData
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.req.UserRequests
import com.renrorel.german.ui.base.meta
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.PagedList
import io.reactivex.functions.Consumer

class GradesRepository {

    private val membersLiveData: MutableLiveData<PagedList<UserInfo>> = MutableLiveData()
    private val userLiveData: MutableLiveData<UserInfo> = MutableLiveData()

    val membersData: MutableLiveData<PagedList<UserInfo>>
        get() = membersLiveData

    val userData: MutableLiveData<UserInfo>
        get() = userLiveData

    @SuppressLint("CheckResult")
    fun loadMembers(identifier: String, page: Int, from: String?) {
        // The from argument is sent as the sort parameter.
        UserRequests.getAllUsers(identifier, page, perPage = "25", sort = from)
                .applyNetSchedulers()
                .compose(handleResponse(identifier))
                .subscribe(Consumer {
                    userLiveData.postValue(it.me)
                    // The stored page is one past the loaded one, so loading page 1 records 2 as
                    // the next page to request, and the more flag comes from the response meta.
                    membersLiveData.postValue(PagedList(it.members, page + 1, it.meta.more))
                }, GradesErrorIgnorer.instance)
    }

    /**
     * Shared instance that discards every error.
     */
    private class GradesErrorIgnorer : Consumer<Throwable> {
        override fun accept(t: Throwable) = Unit

        companion object {
            internal val instance = GradesErrorIgnorer()
        }
    }
}
