/*
 * Sends vote and cancel-vote requests through TopicApi, which Kodein resolves lazily from the
 * application's closest container.
 */
package com.renrorel.german.api.repository

import com.renrorel.german.MyApp
import com.renrorel.german.model.VoteRequest
import com.renrorel.german.network.api.TopicApi
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.handleResponse
import io.reactivex.Observable
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

class VoteRepository : KodeinAware {
    override val kodein: Kodein by closestKodein(MyApp.instance)

    private val topicApi: TopicApi by instance<TopicApi>()

    /**
     * Both calls apply the shared network schedulers and then handleResponse. With a Void body,
     * callers mainly learn whether the request completed or failed.
     */
    fun vote(voteRequest: VoteRequest): Observable<Void> {
        return topicApi.vote(voteRequest).applyNetSchedulers()
            .compose(handleResponse<Void>())
    }

    fun cancelVote(voteRequest: VoteRequest): Observable<Void> {
        return topicApi.cancelVote(voteRequest).applyNetSchedulers()
            .compose(handleResponse<Void>())
    }
}
