/*
 * Cache row for topic data that stores a labelID column next to the id key and the JSON string. On
 * every read, response parses that string into a SpaceTopicResponse through GsonHelper.
 */
package com.renrorel.german.db.cache.feed

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.renrorel.german.api.response.SpaceTopicResponse
import com.renrorel.german.utils.json.GsonHelper

@Entity
@Keep
data class FeedsTopicsCache(
    @PrimaryKey()
    @ColumnInfo(name = "id")
    var identifier: String = "",
    @ColumnInfo(name = "labelID")
    var labelID: String = "",
    @ColumnInfo(name = "cache")
    var feedTopicsCacheWithLabel: String = ""
){
    val response: SpaceTopicResponse?
        get() = GsonHelper.fromJson(SpaceTopicResponse::class.java, feedTopicsCacheWithLabel)
}
