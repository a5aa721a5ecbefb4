/*
 * RxJava Consumer that receives the whole coterie cache map, posts it to the repository's coterie
 * cache LiveData and logs its size; postValue lets this run off the main thread.
 */
package com.renrorel.german.ui.im.viewmodel.repository

import com.renrorel.german.ui.home.coterie.notices.CoterieCacheInfo
import com.renrorel.german.utils.logDebug
import io.reactivex.functions.Consumer
import java.util.concurrent.ConcurrentHashMap

internal class CoterieCacheConsumer : Consumer<ConcurrentHashMap<String, CoterieCacheInfo>> {

    override fun accept(all: ConcurrentHashMap<String, CoterieCacheInfo>) {
        updateCache(all)
    }

    private fun updateCache(all: ConcurrentHashMap<String, CoterieCacheInfo>) {
        ChatListRepository.getCoterieCacheLiveData().postValue(all)
        logDebug("pianrong", "allMapSize${all.size}")
    }
}
