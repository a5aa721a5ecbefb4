/*
 * Keeps a coterie detail both in the in-memory SingleCoterieCache and in the feed cache database
 * under one identifier. Each save method updates memory on the caller's thread first. It then
 * launches the database insert on Dispatchers.Default, inside a transaction. The caller returns
 * before the row is written, so a database read right afterwards may still find the old row.
 * saveCoterieDetailCache stores a string the caller has already prepared, while saveCoterieDetail
 * builds that string from the response with Gson.
 */
package com.renrorel.german.db.cache.feed

import com.google.gson.Gson
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.response.CoterieDetailResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 用于写入小圈子动态的数据库缓存和对应的内存缓存
 */
object FeedCoterieCacheWriter {

    /**
     * Holds each launched database write job.
     */
    private val pendingJobs = mutableListOf<Job>()

    /**
     * 内存缓存，数据库缓存
     * @param identifier 缓存标识
     * @param cache 写入数据库的缓存内容
     * @param coterieDetailResponse 小圈子详情信息
     */
    fun saveCoterieDetailCache(identifier: String, cache: String, coterieDetailResponse: CoterieDetailResponse) {
        SingleCoterieCache.instance.putCoterie(identifier, coterieDetailResponse)
        val db = FeedCacheDatabase.getDatabase()
        // GlobalScope means the write is not cancelled along with any screen or caller.
        pendingJobs.add(GlobalScope.launch(Dispatchers.Default) {
            db.runInTransaction {
                db.getFeedCacheDao().insert(FeedsCoterieCache(identifier, cache))
            }
        })
    }

    // 传过来的直接是对象，序列化为JSON后写入数据库
    fun saveCoterieDetail(identifier: String, coterieDetailResponse: CoterieDetailResponse) {
        SingleCoterieCache.instance.putCoterie(identifier, coterieDetailResponse)
        val db = FeedCacheDatabase.getDatabase()
        pendingJobs.add(GlobalScope.launch(Dispatchers.Default) {
            db.runInTransaction {
                db.getFeedCacheDao().insert(
                    FeedsCoterieCache(
                        identifier,
                        Gson().toJson(coterieDetailResponse)
                    )
                )
            }
        })
    }
}
