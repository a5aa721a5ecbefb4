/*
 * Implements FeedDataCacheDao with one insertion adapter and one shared delete statement, both
 * built once in the constructor and reused for every call. The adapter binds four nullable string
 * fields of a FeedDataCache into an INSERT OR REPLACE on FeedDataCache, and deleteAll runs the
 * shared delete inside a database transaction.
 */
package com.renrorel.german.db.cache.feed;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class FeedDao_Impl
  implements FeedDataCacheDao
{
  private final EntityInsertionAdapter<FeedDataCache> __insertionAdapterOfFeedDataCache;
  private final RoomDatabase __roomDatabase;
  private final SharedSQLiteStatement __preparedStmtOfClearAll;
  
  public FeedDao_Impl(RoomDatabase paramRoomDatabase)
  {
    this.__roomDatabase = paramRoomDatabase;
    this.__insertionAdapterOfFeedDataCache = new EntityInsertionAdapter<FeedDataCache>(paramRoomDatabase)
    {
      // Parameter order is id, coterie, topics, punch, matching the column list in createQuery;
      // each null getter is bound as SQL NULL rather than skipped, so positions never shift.
      public void bind(SupportSQLiteStatement paramAnonymousSupportSQLiteStatement, FeedDataCache paramAnonymousFeedDataCache)
      {
        if (paramAnonymousFeedDataCache.getIdentifier() == null) {
          paramAnonymousSupportSQLiteStatement.bindNull(1);
        } else {
          paramAnonymousSupportSQLiteStatement.bindString(1, paramAnonymousFeedDataCache.getIdentifier());
        }
        if (paramAnonymousFeedDataCache.getCoterieCache() == null) {
          paramAnonymousSupportSQLiteStatement.bindNull(2);
        } else {
          paramAnonymousSupportSQLiteStatement.bindString(2, paramAnonymousFeedDataCache.getCoterieCache());
        }
        if (paramAnonymousFeedDataCache.getTopics() == null) {
          paramAnonymousSupportSQLiteStatement.bindNull(3);
        } else {
          paramAnonymousSupportSQLiteStatement.bindString(3, paramAnonymousFeedDataCache.getTopics());
        }
        if (paramAnonymousFeedDataCache.getPunch() == null)
        {
          paramAnonymousSupportSQLiteStatement.bindNull(4);
          return;
        }
        paramAnonymousSupportSQLiteStatement.bindString(4, paramAnonymousFeedDataCache.getPunch());
      }
      
      public String createQuery()
      {
        return "INSERT OR REPLACE INTO `FeedDataCache` (`id`,`coterie`,`topics`,`punch`) VALUES (?,?,?,?)";
      }
    };
    // SQLite table names are case-insensitive, so the lowercase name here refers to the same
    // FeedDataCache table.
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(paramRoomDatabase)
    {
      public String createQuery()
      {
        return "DELETE FROM feeddatacache";
      }
    };
  }
  
  @Override
  public void deleteAll()
  {
    this.__roomDatabase.assertNotSuspendingTransaction();
    // The statement is shared across calls, so it must be released in finally; otherwise later
    // calls would keep compiling fresh statements instead of reusing this one.
    SupportSQLiteStatement localSupportSQLiteStatement = this.__preparedStmtOfClearAll.acquire();
    this.__roomDatabase.beginTransaction();
    try
    {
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
}
