/*
 * Submits behavior-analysis records through the injected TopicApi. Each call runs on the network
 * schedulers and through handleResponse, and is then subscribed right away.
 */
package com.renrorel.german.network.repository

import com.renrorel.german.MyApp
import com.renrorel.german.model.BehaviorAnalysisBody
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.api.TopicApi
import io.reactivex.disposables.Disposable
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

class TopicRepository : KodeinAware {
    override val kodein by closestKodein(MyApp.instance)

    private val api: TopicApi by instance()

    // Fire-and-forget: both the result and any error are ignored.
    fun reportBehavior(body: BehaviorAnalysisBody): Disposable {
        // Subscribing starts the request here. The returned Disposable can cancel it, but
        // BehaviorShareHelper discards it.
        return RxTransformers.applyNetSchedulers(api.submitBehaviorAnalysis(body))
            .compose(RxTransformers.handleResponse())
            .subscribe({ }, { })
    }
}
