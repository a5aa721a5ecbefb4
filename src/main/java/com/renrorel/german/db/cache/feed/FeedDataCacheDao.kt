/*
 * Clears every row of the feeddatacache table in one statement.
 */
package com.renrorel.german.db.cache.feed

import androidx.room.Dao
import androidx.room.Query

@Dao
interface FeedDataCacheDao {
    @Query("DELETE FROM feeddatacache")
    fun deleteAll()
}
