/*
 * Reads and writes the FeedsCoterieCache table, one row per text id holding a cached string, for
 * the database that creates this DAO through getFeedCacheDao. insert writes or replaces a row by
 * id, findByIdentifier loads at most one row, and deleteAll empties the table. The two write
 * methods each run inside their own transaction on the shared RoomDatabase.
 */
package com.renrorel.german.db.cache.feed;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class FeedsCoterieCacheDao_Impl
  implements FeedsCoterieCacheDao
{
  private final EntityInsertionAdapter<FeedsCoterieCache> __insertionAdapterOfFeedsCoterieCache;
  private final RoomDatabase __roomDatabase;
  private final SharedSQLiteStatement __preparedStmtOfClearAll;
  
  public FeedsCoterieCacheDao_Impl(RoomDatabase paramRoomDatabase)
  {
    this.__roomDatabase = paramRoomDatabase;
    this.__insertionAdapterOfFeedsCoterieCache = new EntityInsertionAdapter<FeedsCoterieCache>(paramRoomDatabase)
    {
      // Binds id to parameter 1 and the cache string to parameter 2, using SQL NULL for a null
      // getter.
      public void bind(SupportSQLiteStatement paramAnonymousSupportSQLiteStatement, FeedsCoterieCache paramAnonymousFeedsCoterieCache)
      {
        if (paramAnonymousFeedsCoterieCache.getIdentifier() == null) {
          paramAnonymousSupportSQLiteStatement.bindNull(1);
        } else {
          paramAnonymousSupportSQLiteStatement.bindString(1, paramAnonymousFeedsCoterieCache.getIdentifier());
        }
        if (paramAnonymousFeedsCoterieCache.getFeedsCoterieCacheStr() == null)
        {
          paramAnonymousSupportSQLiteStatement.bindNull(2);
          return;
        }
        paramAnonymousSupportSQLiteStatement.bindString(2, paramAnonymousFeedsCoterieCache.getFeedsCoterieCacheStr());
      }
      
      public String createQuery()
      {
        // OR REPLACE means inserting an entity whose id already exists overwrites the stored cache
        // string instead of failing.
        return "INSERT OR REPLACE INTO `FeedsCoterieCache` (`id`,`cache`) VALUES (?,?)";
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(paramRoomDatabase)
    {
      public String createQuery()
      {
        return "DELETE FROM feedscoteriecache";
      }
    };
  }
  
  @Override
  public void deleteAll()
  {
    this.__roomDatabase.assertNotSuspendingTransaction();
    SupportSQLiteStatement localSupportSQLiteStatement = this.__preparedStmtOfClearAll.acquire();
    this.__roomDatabase.beginTransaction();
    try
    {
      // Removes every row in FeedsCoterieCache; the transaction rolls back if the delete throws.
      localSupportSQLiteStatement.executeUpdateDelete();
      this.__roomDatabase.setTransactionSuccessful();
      return;
    }
    finally
    {
      this.__roomDatabase.endTransaction();
      this.__preparedStmtOfClearAll.release(localSupportSQLiteStatement);
    }
  }
  
  @Override
  public FeedsCoterieCache findByIdentifier(String paramString)
  {
    // RoomSQLiteQuery objects are pooled, so this one is released in finally after the cursor is
    // closed.
    RoomSQLiteQuery localRoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM feedscoteriecache WHERE id=(?)", 1);
    // A null id binds SQL NULL, and id = NULL never matches any row, so findByIdentifier(null)
    // returns null.
    if (paramString == null) {
      localRoomSQLiteQuery.bindNull(1);
    } else {
      localRoomSQLiteQuery.bindString(1, paramString);
    }
    this.__roomDatabase.assertNotSuspendingTransaction();
    // The false argument leaves the cursor uncopied, and the null argument means there is no
    // cancellation signal.
    Cursor localCursor = DBUtil.query(this.__roomDatabase, localRoomSQLiteQuery, false, null);
    try
    {
      // Throws if the result lacks an id or cache column, so a schema change fails here instead of
      // returning a half-filled entity.
      int idColumnIndex = CursorUtil.getColumnIndexOrThrow(localCursor, "id");
      int cacheColumnIndex = CursorUtil.getColumnIndexOrThrow(localCursor, "cache");
      FeedsCoterieCache localFeedsCoterieCache = null;
      // Only the first row is read; an empty result, such as an unknown id, leaves the result
      // null.
      if (localCursor.moveToFirst()) {
        localFeedsCoterieCache = new FeedsCoterieCache(localCursor.getString(idColumnIndex), localCursor.getString(cacheColumnIndex));
      }
      return localFeedsCoterieCache;
    }
    finally
    {
      localCursor.close();
      localRoomSQLiteQuery.release();
    }
  }
  
  @Override
  public void insert(FeedsCoterieCache paramFeedsCoterieCache)
  {
    this.__roomDatabase.assertNotSuspendingTransaction();
    this.__roomDatabase.beginTransaction();
    try
    {
      // The insert runs inside a transaction; if it throws, setTransactionSuccessful is skipped
      // and endTransaction rolls the write back.
      this.__insertionAdapterOfFeedsCoterieCache.insert(paramFeedsCoterieCache);
      this.__roomDatabase.setTransactionSuccessful();
      return;
    }
    finally
    {
      this.__roomDatabase.endTransaction();
    }
  }
}
