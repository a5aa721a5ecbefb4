/*
 * Room access to homedatacache. insert and deleteByUserId return Completables that run only when
 * subscribed, while deleteAll runs at once on the calling thread.
 */
package com.renrorel.german.db.cache.home

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Completable
import io.reactivex.Flowable

@Dao
interface HomeDataCacheDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(homeDataCache: HomeDataCache): Completable

    /**
     * The Flowable emits again whenever the table changes.
     */
    @Query("SELECT * FROM homedatacache WHERE id=(:userID)")
    fun findByUserId(userID: String): Flowable<HomeDataCache>

    @Query("DELETE FROM homedatacache")
    fun deleteAll()

    @Query("DELETE FROM homedatacache WHERE id=(:userID)")
    fun deleteByUserId(userID: String): Completable

}
