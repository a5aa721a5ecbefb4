/*
 * Runs video parsing and tip requests, subscribing at once and publishing the results through
 * LiveData fields that observers read, rather than through return values. parseVideo clears the
 * global loading flag on both success and failure. It then pushes either the identifier and
 * response pair or a tip value. fetchVideoTip fills messageLiveData. Each method returns its
 * Disposable, so the caller owns cancelling it.
 */
package com.renrorel.german.network.repository

import androidx.lifecycle.MutableLiveData

import com.renrorel.german.MyApp
import com.renrorel.german.LiveDataBus
import com.renrorel.german.model.ParseHtmlVideo
import com.renrorel.german.model.ParseHtmlVideoResponse
import com.renrorel.german.model.ParseVideoTip
import com.renrorel.german.network.api.VideoCardApi as ParseApi
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.handleResponse
import com.renrorel.german.utils.logErrorDefaultTag

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

/**
 * 视频解析的 Repository
 */
class ParseVideoRepository : KodeinAware {
    override val kodein by closestKodein(MyApp.instance)
    /**
     * live data about an identifier and Response data
     */
    val parsedVideoLiveData = MutableLiveData<Pair<String, ParseHtmlVideoResponse?>>()
    /**
     * Posted only when parsing fails.
     */
    val tipLiveData = MutableLiveData<String>()
    /**
     * Receives the tip text from fetchVideoTip and stays unchanged if that request fails.
     */
    val messageLiveData = MutableLiveData<String>()
    private val api: ParseApi by instance()

    fun parseVideo(identifier: String, body: ParseHtmlVideo): Disposable {
        return api.analyzeVideo(body)
                .applyNetSchedulers()
                .compose(handleResponse(showToast = true))
                .subscribe(Consumer<ParseHtmlVideoResponse> {
                    "解析出来了 ".logErrorDefaultTag()
                    // Both callbacks post false, so a loading indicator is cleared whatever the
                    // outcome. postValue lets this run on whichever thread delivers the result.
                    LiveDataBus.post("global_loading", false)
                    // Pairing the response with its identifier lets observers tell which request
                    // it answers when several parses overlap.
                    parsedVideoLiveData.postValue(Pair(identifier, it))
                }, Consumer<Throwable> {
                    "解析视频失败 ".logErrorDefaultTag()
                    LiveDataBus.post("global_loading", false)
                    tipLiveData.postValue("")
                })
    }

    fun fetchVideoTip(): Disposable {
        return api.getVideoTip().applyNetSchedulers().compose(handleResponse())
                .subscribe(Consumer<ParseVideoTip> {
                    // getData() is posted as-is; the failure callback below posts nothing, so
                    // observers see only successful tips.
                    messageLiveData.postValue(it.getData())
                }, Consumer<Throwable> {
                    // errors are ignored
                })
    }
}
