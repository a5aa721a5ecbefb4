/*
 * Row of the FeedDataCache table, keyed by the "id" column, storing topics, coterie and punch data
 * as nullable strings.
 */
package com.renrorel.german.db.cache.feed

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity
class FeedDataCache : Serializable{
    @PrimaryKey()
    @ColumnInfo(name = "id")
    var identifier: String = ""
    @ColumnInfo(name = "topics")

    var topics: String? = null
    @ColumnInfo(name = "coterie")
    var coterieCache: String? = null
    /**
     * This column is created for older files by the version-2 migration in AppCacheDatabase.
     */
    @ColumnInfo(name = "punch")
    var punch: String? = null
}
