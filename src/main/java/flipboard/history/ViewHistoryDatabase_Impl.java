/*
 * Implements the Room database for the single view_history table. createOpenHelper builds a
 * RoomOpenHelper whose delegate creates, drops, validates and opens the schema at version 3.
 * createInvalidationTracker watches that same table for change notifications. The DAO is created
 * lazily, once per database instance. clearAllTables empties the table, then checkpoints and
 * vacuums the file; the remaining overrides report no auto-migrations and the DAO's dependency
 * list.
 */
package flipboard.history;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;

import viewhistory.ViewHistoryDao;
import viewhistory.ViewHistoryDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ViewHistoryDatabase_Impl extends ViewHistoryDatabase {
  /**
   * Volatile so the unlocked null check in viewHistoryDao sees an instance that another thread
   * fully published under the lock.
   */
  private volatile ViewHistoryDao historyDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // The schema version 3 goes to the delegate; the two hash strings after the delegate let
    // RoomOpenHelper compare the identity hash stored in an existing file with the expected one
    // when it opens.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // Columns declared NOT NULL here must match the not-null flags in onValidateSchema, or
        // validation fails on the next open; id is the text primary key, so there is one row per
        // viewed id.
        db.execSQL("CREATE TABLE IF NOT EXISTS `view_history` (`id` TEXT NOT NULL, `time_viewed` INTEGER NOT NULL, `valid_item` TEXT NOT NULL, `title` TEXT, `publisher_name` TEXT, `domain_name` TEXT, `item_type` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // Both index names and columns are also checked during validation, so changing them here
        // alone breaks the schema check.
        db.execSQL("CREATE INDEX IF NOT EXISTS `date_index` ON `view_history` (`time_viewed`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `type_index` ON `view_history` (`item_type`)");
        // Records the schema identity hash in a fixed row; INSERT OR REPLACE keeps that row single
        // when the tables are recreated.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a7210a0e52e32f0d1ae6091ae1b117c2')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        // Runs on a destructive migration; after the table is dropped, each registered callback is
        // told in registration order.
        db.execSQL("DROP TABLE IF EXISTS `view_history`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      protected void onCreate(final SupportSQLiteDatabase db) {
        // Notifies registered callbacks once the tables are first created; mCallbacks may be null
        // when none were added.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // The handle is stored and the invalidation tracker initialised before user callbacks run,
        // so both are ready when those callbacks see the database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        // Removes full-text-search sync triggers before any migration runs.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // Builds the expected table description; the integer argument is the primary-key position,
        // so only id (1) is part of the key, and the boolean marks not-null.
        final HashMap<String, TableInfo.Column> _columnsViewHistory = new HashMap<String, TableInfo.Column>(7);
        _columnsViewHistory.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsViewHistory.put("time_viewed", new TableInfo.Column("time_viewed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsViewHistory.put("valid_item", new TableInfo.Column("valid_item", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsViewHistory.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsViewHistory.put("publisher_name", new TableInfo.Column("publisher_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsViewHistory.put("domain_name", new TableInfo.Column("domain_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsViewHistory.put("item_type", new TableInfo.Column("item_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysViewHistory = new HashSet<TableInfo.ForeignKey>(0);
        // Both indexes are non-unique and ascending, matching the CREATE INDEX statements in
        // createAllTables.
        final HashSet<TableInfo.Index> _indicesViewHistory = new HashSet<TableInfo.Index>(2);
        _indicesViewHistory.add(new TableInfo.Index("date_index", false, Arrays.asList("time_viewed"), Arrays.asList("ASC")));
        _indicesViewHistory.add(new TableInfo.Index("type_index", false, Arrays.asList("item_type"), Arrays.asList("ASC")));
        final TableInfo _infoViewHistory = new TableInfo("view_history", _columnsViewHistory, _foreignKeysViewHistory, _indicesViewHistory);
        // Reads the actual columns, foreign keys and indexes from the opened file; any difference,
        // such as title becoming NOT NULL, yields a failed result whose message shows both
        // descriptions.
        final TableInfo _existingViewHistory = TableInfo.read(db, "view_history");
        if (! _infoViewHistory.equals(_existingViewHistory)) {
          return new RoomOpenHelper.ValidationResult(false, "view_history(flipboard.history.ViewHistoryEntity).\n"
                  + " Expected:\n" + _infoViewHistory + "\n"
                  + " Found:\n" + _existingViewHistory);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "a7210a0e52e32f0d1ae6091ae1b117c2", "a5547ce7c51a8b759c490c0c1b14841f");
    // The file name comes from the configuration, and the configuration's helper factory decides
    // the concrete SQLite implementation.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so view_history is the only observed table.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "view_history");
  }

  @Override
  public void clearAllTables() {
    // Rejects a call on the main thread before any disk work starts.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The DELETE runs inside a transaction; if it throws, setTransactionSuccessful is skipped
      // and endTransaction rolls the delete back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `view_history`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs even after a failed delete. The full WAL checkpoint flushes the log into the main
      // file. VACUUM is skipped while an outer transaction is still open, because SQLite refuses
      // to vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the DAO class to the type converter classes it needs, as reported by
    // ViewHistoryDaoImpl.getDependencies.
    _typeConvertersMap.put(ViewHistoryDao.class, ViewHistoryDaoImpl.getDependencies());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // There are no auto-migrations, so an empty fixed-size list is returned.
    final List<Migration> _autoMigrations = Arrays.asList(new Migration[0]);
    return _autoMigrations;
  }

  @Override
  public ViewHistoryDao viewHistoryDao() {
    // Double-checked locking: the fast path returns the cached DAO without locking, and the
    // recheck under the lock ensures two racing threads create only one ViewHistoryDaoImpl.
    if (historyDao != null) {
      return historyDao;
    } else {
      synchronized(this) {
        if(historyDao == null) {
          historyDao = new ViewHistoryDaoImpl(this);
        }
        return historyDao;
      }
    }
  }
}
