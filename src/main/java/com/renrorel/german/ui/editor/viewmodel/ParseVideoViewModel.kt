/*
 * Gives the UI the video-parsing repository's LiveData and starts that repository's requests.
 * parseResult, parseError and videoTip are the repository's own objects, so results arrive only
 * through them. Each request the repository returns is handed to autoDispose with this ViewModel,
 * and no Disposable is kept here.
 */
package com.renrorel.german.ui.editor.viewmodel

import androidx.lifecycle.MutableLiveData
import com.renrorel.german.model.ParseHtmlVideo
import com.renrorel.german.model.ParseHtmlVideoResponse
import com.renrorel.german.network.autoDispose as bindViewModel
import com.renrorel.german.network.RxViewModel
import com.renrorel.german.network.repository.ParseVideoRepository

class ParseVideoViewModel : RxViewModel() {

    private val parseRepository = ParseVideoRepository()

    /**
     * The cast only narrows the declared type and keeps the same object, so updates made by the
     * repository appear here.
     */
    val parseResult: MutableLiveData<Pair<String, ParseHtmlVideoResponse>> = parseRepository.parsedVideoLiveData as MutableLiveData<Pair<String, ParseHtmlVideoResponse>>

    val parseError: MutableLiveData<String> = parseRepository.tipLiveData

    val videoTip: MutableLiveData<String> = parseRepository.messageLiveData

    fun parseHtmlVideo(identifier: String, body: ParseHtmlVideo) {
        val result = parseRepository.parseVideo(identifier, body)
        result.bindViewModel(this)
    }

    fun fetchParseVideoTip() {
        val result = parseRepository.fetchVideoTip()
        result.bindViewModel(this)
    }
}
