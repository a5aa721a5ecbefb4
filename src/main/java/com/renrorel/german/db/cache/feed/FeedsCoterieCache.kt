/*
 * Cache row that maps an id to a stored JSON string, which is decoded into a CoterieDetailResponse
 * through GsonHelper.
 */
package com.renrorel.german.db.cache.feed

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.utils.json.GsonHelper

@Entity
@Keep
data class FeedsCoterieCache(
    @PrimaryKey()
    @ColumnInfo(name = "id")
    var identifier: String = "",
    @ColumnInfo(name = "cache")
    var feedsCoterieCacheStr: String = ""



) {
    /**
     * Nothing is kept between reads, so every access parses the string again.
     */
    val response: CoterieDetailResponse?
        get() = GsonHelper.fromJson(CoterieDetailResponse::class.java, feedsCoterieCacheStr)

}
