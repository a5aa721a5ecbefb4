/*
 * Opens and manages a SQLite database that holds three cache tables, FeedsTopicsCache,
 * FeedsCoterieCache and FeedsPunchActivityCache, each keyed by a text id with a text cache column.
 * createOpenHelper hands a RoomOpenHelper delegate to the configured SQLite helper factory, so
 * table creation, schema checks, destructive drops and open events all run through that delegate,
 * which also forwards them to any registered RoomDatabase callbacks. clearAllTables empties the
 * three tables in one transaction, createInvalidationTracker lets observers watch them, and
 * getFeedCacheDao hands out a single shared FeedsCoterieCacheDao_Impl.
 */
package com.renrorel.german.db.cache.feed;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class FeedCacheDatabase_Impl extends FeedCacheDatabase
{
  /**
   * Volatile so that the unlocked read in getFeedCacheDao sees a fully built DAO once another
   * thread has published it.
   */
  private volatile FeedsCoterieCacheDao _feedsCoterieCacheDao;
  
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration paramDatabaseConfiguration)
  {
    // The 1 passed to the Delegate is the schema version this delegate creates and validates.
    RoomOpenHelper localRoomOpenHelper = new RoomOpenHelper(paramDatabaseConfiguration, new RoomOpenHelper.Delegate(1)
    {
      public void createAllTables(SupportSQLiteDatabase paramAnonymousSupportSQLiteDatabase)
      {
        paramAnonymousSupportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `FeedsTopicsCache` (`id` TEXT NOT NULL, `labelID` TEXT NOT NULL, `cache` TEXT NOT NULL, PRIMARY KEY(`id`))");
        paramAnonymousSupportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `FeedsCoterieCache` (`id` TEXT NOT NULL, `cache` TEXT NOT NULL, PRIMARY KEY(`id`))");
        paramAnonymousSupportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `FeedsPunchActivityCache` (`id` TEXT NOT NULL, `cache` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // room_master_table stores the identity hash that RoomOpenHelper compares on later opens
        // to confirm the file matches this schema.
        paramAnonymousSupportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps exactly one row, so running creation again
        // overwrites the hash instead of adding a second row.
        paramAnonymousSupportSQLiteDatabase.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2fd5077aab41f85f9780f3ef8cf14978')");
      }
      
      // Runs on a destructive migration: the three cache tables are dropped first, then each
      // callback is told, so callbacks see the emptied schema.
      public void dropAllTables(SupportSQLiteDatabase paramAnonymousSupportSQLiteDatabase)
      {
        paramAnonymousSupportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `FeedsTopicsCache`");
        paramAnonymousSupportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `FeedsCoterieCache`");
        paramAnonymousSupportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `FeedsPunchActivityCache`");
        // mCallbacks is null when no callbacks were registered, so the loop is skipped rather than
        // dereferencing null.
        if (FeedCacheDatabase_Impl.this.mCallbacks != null)
        {
          int size = FeedCacheDatabase_Impl.this.mCallbacks.size();
          int i = 0;
          while (i < size)
          {
            ((RoomDatabase.Callback)FeedCacheDatabase_Impl.this.mCallbacks.get(i)).onDestructiveMigration(paramAnonymousSupportSQLiteDatabase);
            i += 1;
          }
        }
      }
      
      protected void onCreate(SupportSQLiteDatabase paramAnonymousSupportSQLiteDatabase)
      {
        if (FeedCacheDatabase_Impl.this.mCallbacks != null)
        {
          int size = FeedCacheDatabase_Impl.this.mCallbacks.size();
          int i = 0;
          while (i < size)
          {
            ((RoomDatabase.Callback)FeedCacheDatabase_Impl.this.mCallbacks.get(i)).onCreate(paramAnonymousSupportSQLiteDatabase);
            i += 1;
          }
        }
      }
      
      public void onOpen(SupportSQLiteDatabase paramAnonymousSupportSQLiteDatabase)
      {
        // mDatabase and the invalidation tracker are set up before user callbacks run, so a
        // callback's onOpen can already query and observe tables.
        FeedCacheDatabase_Impl.this.mDatabase = paramAnonymousSupportSQLiteDatabase;
        FeedCacheDatabase_Impl.this.internalInitInvalidationTracker(paramAnonymousSupportSQLiteDatabase);
        if (FeedCacheDatabase_Impl.this.mCallbacks != null)
        {
          int size = FeedCacheDatabase_Impl.this.mCallbacks.size();
          int i = 0;
          while (i < size)
          {
            ((RoomDatabase.Callback)FeedCacheDatabase_Impl.this.mCallbacks.get(i)).onOpen(paramAnonymousSupportSQLiteDatabase);
            i += 1;
          }
        }
      }
      
      public void onPreMigrate(SupportSQLiteDatabase paramAnonymousSupportSQLiteDatabase)
      {
        // Removes FTS content sync triggers before any migration step runs, so a migration can
        // change tables without old triggers firing.
        DBUtil.dropFtsSyncTriggers(paramAnonymousSupportSQLiteDatabase);
      }
      
      // Builds the expected shape of each table and compares it with what TableInfo.read finds in
      // the file; the first mismatch returns false with an Expected/Found message, and later
      // tables are not checked.
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase paramAnonymousSupportSQLiteDatabase)
      {
        HashMap localHashMap1 = new HashMap(3);
        // Arguments are name, type, NOT NULL, primary key position and default; id is position 1,
        // the only key column, while labelID and cache use 0 because they are not part of the key.
        localHashMap1.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        localHashMap1.put("labelID", new TableInfo.Column("labelID", "TEXT", true, 0, null, 1));
        localHashMap1.put("cache", new TableInfo.Column("cache", "TEXT", true, 0, null, 1));
        // Empty foreign key and index sets, so a table that gained an index or foreign key on disk
        // would no longer compare equal.
        HashSet localHashSet1 = new HashSet(0);
        HashSet localHashSet2 = new HashSet(0);
        TableInfo localTableInfo1 = new TableInfo("FeedsTopicsCache", localHashMap1, localHashSet1, localHashSet2);
        TableInfo localTableInfo2 = TableInfo.read(paramAnonymousSupportSQLiteDatabase, "FeedsTopicsCache");
        if (!localTableInfo1.equals(localTableInfo2)) {
          return new RoomOpenHelper.ValidationResult(false, "FeedsTopicsCache(com.renrorel.german.db.cache.feed.FeedsTopicsCache).\n Expected:\n" + localTableInfo1 + "\n Found:\n" + localTableInfo2);
        }
        localHashMap1 = new HashMap(2);
        localHashMap1.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        localHashMap1.put("cache", new TableInfo.Column("cache", "TEXT", true, 0, null, 1));
        localHashSet1 = new HashSet(0);
        localHashSet2 = new HashSet(0);
        localTableInfo1 = new TableInfo("FeedsCoterieCache", localHashMap1, localHashSet1, localHashSet2);
        localTableInfo2 = TableInfo.read(paramAnonymousSupportSQLiteDatabase, "FeedsCoterieCache");
        if (!localTableInfo1.equals(localTableInfo2)) {
          return new RoomOpenHelper.ValidationResult(false, "FeedsCoterieCache(com.renrorel.german.db.cache.feed.FeedsCoterieCache).\n Expected:\n" + localTableInfo1 + "\n Found:\n" + localTableInfo2);
        }
        localHashMap1 = new HashMap(2);
        localHashMap1.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        localHashMap1.put("cache", new TableInfo.Column("cache", "TEXT", true, 0, null, 1));
        localHashSet1 = new HashSet(0);
        localHashSet2 = new HashSet(0);
        localTableInfo1 = new TableInfo("FeedsPunchActivityCache", localHashMap1, localHashSet1, localHashSet2);
        localTableInfo2 = TableInfo.read(paramAnonymousSupportSQLiteDatabase, "FeedsPunchActivityCache");
        if (!localTableInfo1.equals(localTableInfo2)) {
          return new RoomOpenHelper.ValidationResult(false, "FeedsPunchActivityCache(com.renrorel.german.db.cache.feed.FeedsPunchActivityCache).\n Expected:\n" + localTableInfo1 + "\n Found:\n" + localTableInfo2);
        }
        // Reached only when all three tables match, for example an untouched install at version 1.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
      
      public void onPostMigrate(SupportSQLiteDatabase paramAnonymousSupportSQLiteDatabase) {}
    }, "2fd5077aab41f85f9780f3ef8cf14978", "757268fbe612bbc2fd6735093a992266");
    // The RoomOpenHelper is the SQLite callback, so every create, upgrade and open on this file is
    // routed to the delegate above.
    SupportSQLiteOpenHelper.Configuration localConfiguration = SupportSQLiteOpenHelper.Configuration.builder(paramDatabaseConfiguration.context).name(paramDatabaseConfiguration.name).callback(localRoomOpenHelper).build();
    return paramDatabaseConfiguration.sqliteOpenHelperFactory.create(localConfiguration);
  }
  
  public void clearAllTables()
  {
    // Fails fast when called on the main thread, since the deletes, checkpoint and VACUUM below
    // can block.
    super.assertNotMainThread();
    SupportSQLiteDatabase localSupportSQLiteDatabase = super.getOpenHelper().getWritableDatabase();
    try
    {
      // All three deletes share one transaction, so if any of them throws,
      // setTransactionSuccessful is skipped and endTransaction rolls all of them back.
      super.beginTransaction();
      localSupportSQLiteDatabase.execSQL("DELETE FROM `FeedsTopicsCache`");
      localSupportSQLiteDatabase.execSQL("DELETE FROM `FeedsCoterieCache`");
      localSupportSQLiteDatabase.execSQL("DELETE FROM `FeedsPunchActivityCache`");
      super.setTransactionSuccessful();
      return;
    }
    finally
    {
      super.endTransaction();
      // A full WAL checkpoint runs after the transaction closes, moving the deletions out of the
      // write-ahead log and into the main file.
      localSupportSQLiteDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot VACUUM inside a transaction, so space is reclaimed only when no outer
      // transaction is still open on this connection.
      if (!localSupportSQLiteDatabase.inTransaction()) {
        localSupportSQLiteDatabase.execSQL("VACUUM");
      }
    }
  }
  
  protected InvalidationTracker createInvalidationTracker()
  {
    HashMap localHashMap = new HashMap(0);
    HashMap<String, Set<String>> localHashMap1 = new HashMap<>(0);
    // Both maps are empty because the schema has no shadow tables and no views; the array lists
    // the tables whose changes observers can be notified about.
    return new InvalidationTracker(this, localHashMap, localHashMap1, new String[] { "FeedsTopicsCache", "FeedsCoterieCache", "FeedsPunchActivityCache" });
  }
  
  // Lazily created with double-checked locking.
  @Override
  public FeedsCoterieCacheDao getFeedCacheDao()
  {
    // Fast path without locking once the DAO exists; every later call returns the same instance.
    if (this._feedsCoterieCacheDao != null) {
      return this._feedsCoterieCacheDao;
    }
    synchronized (this)
    {
      // Checked again under the lock because another thread may have created the DAO between the
      // first check and entering synchronized.
      if (this._feedsCoterieCacheDao == null) {
        this._feedsCoterieCacheDao = new FeedsCoterieCacheDao_Impl(this);
      }
      FeedsCoterieCacheDao localFeedsCoterieCacheDao = this._feedsCoterieCacheDao;
      return localFeedsCoterieCacheDao;
    }
  }
}
