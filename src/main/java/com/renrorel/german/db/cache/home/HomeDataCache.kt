/*
 * Room row holding one user's cached home data as a string, keyed by user id.
 */
package com.renrorel.german.db.cache.home

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity
class HomeDataCache : Serializable {
    @PrimaryKey
    @ColumnInfo(name = "id")
    var userId = ""
    @ColumnInfo(name = "data")
    var dataCache: String? = null
}
