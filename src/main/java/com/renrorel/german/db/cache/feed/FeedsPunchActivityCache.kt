/*
 * Cache row keyed by id whose "cache" column holds a JSON string for a SpaceActivity, parsed
 * through GsonHelper each time response is read.
 */
package com.renrorel.german.db.cache.feed

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.utils.json.GsonHelper

@Entity
@Keep
data class FeedsPunchActivityCache(
    @PrimaryKey()
    @ColumnInfo(name = "id")
    var identifier: String = "",
    @ColumnInfo(name = "cache")
    var feedsPunchActivityCacheStr: String = ""



){
    /**
     * This property has no backing field, so Room maps no column for it.
     */
    val response: SpaceActivity?
        get() = GsonHelper.fromJson(SpaceActivity::class.java, feedsPunchActivityCacheStr)

}
