/*
 * Exposes pages of reward records by passing identifier, page and per-page size straight to
 * CoterieRepository. It returns an Observable of the raw Retrofit Response, so callers subscribe
 * and check the HTTP status themselves. The nested factory builds the model for ViewModelProvider.
 */
package com.renrorel.german.ui.me

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.model.po.RewardRecord
import com.renrorel.german.network.req.CoterieRepository
import io.reactivex.Observable
import retrofit2.Response

class MeViewModel : ViewModel() {
    /** One page of the user's reward records in the space. */
    fun rewardRecord(identifier: String, page: Int, per: Int) = fetchRewardRecords(identifier, page, per)

    fun fetchRewardRecords(identifier: String, page: Int, per: Int): Observable<Response<RewardRecord>> {
        return CoterieRepository.getRewardRecords(identifier, page, per)
    }

    /**
     * The factory ignores modelClass and always builds a MeViewModel, so it must only be asked for
     * MeViewModel; any other class fails with a ClassCastException where the result is used.
     */
    class MeViewModelFactory() : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return MeViewModel() as T
        }
    }
}
