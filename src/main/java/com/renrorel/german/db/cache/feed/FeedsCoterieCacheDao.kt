/*
 * Room access to the feedscoteriecache table, looked up by its id column.
 */
package com.renrorel.german.db.cache.feed

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface FeedsCoterieCacheDao {

    /**
     * A row that conflicts with an existing one replaces it, so saving twice keeps the latest.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(feedsCategoryCache: FeedsCoterieCache)

    @Query("SELECT * FROM feedscoteriecache WHERE id=(:identifier)")
    fun findByIdentifier(identifier: String): FeedsCoterieCache?

    @Query("DELETE FROM feedscoteriecache")
    fun deleteAll()
}
