/*
 * Loads one space's detail through CoterieRepository and stores it in SingleCoterieCache before
 * handing it on. The subscription is tied to the activity's lifecycle only for a FragmentActivity;
 * with a plain Activity it runs to completion on its own.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.network.autoDispose
import com.renrorel.german.ui.home.coterie.feed.viewmodel.repository.CoterieRepository
import com.renrorel.german.utils.logDebug

/**
 * Loads one space's detail for a screen that has none yet (the single-space app opens its space this way).
 */
class SpaceLoader(private val activity: Activity) {

    /**
     * onSuccess gets the detail, which is also kept in SingleCoterieCache; onResult runs after the load, whichever
     * way it ended.
     */
    fun load(identifier: String, onSuccess: (CoterieDetailResponse) -> Unit, onResult: () -> Unit) {
        // No scheduler is added here, so the callbacks run on whatever thread getCoterieDetail's
        // stream delivers on.
        val disposable = CoterieRepository().getCoterieDetail(identifier)
            .subscribe({ detail ->
                SingleCoterieCache.putCoterie(identifier, detail)
                // The cache is written first, so onSuccess can already read the detail from
                // SingleCoterieCache; onResult follows onSuccess.
                onSuccess(detail)
                onResult()
            }, {
                // On failure the cache is left untouched and onSuccess is skipped; only the
                // message is logged.
                logDebug("SpaceLoader", "load $identifier failed: ${it.message}")
                onResult()
            })
        (activity as? FragmentActivity)?.let { disposable.autoDispose(it) }
    }
}
