/*
 * Builds and opens the Room-backed SQLite store that holds two tables, ImMediaUrls and
 * ImChannelsDb. createOpenHelper wraps a RoomOpenHelper delegate. The delegate creates the tables
 * and the master row on first open, drops them for destructive rebuilds, and checks their columns
 * after a migration. On open it also records the database in mDatabase and then starts
 * invalidation tracking. The two DAO accessors lazily build one shared instance each, and
 * clearAllTables empties both tables in a single transaction off the main thread.
 */
package com.taldarel.roomSql;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class PTDDatabase_Impl extends PTDDatabase {
  /**
   * Filled on the first call to ImMediaUrlsModel. Being volatile, a thread that reads it as
   * non-null outside the lock sees a fully built object.
   */
  private volatile ImMediaUrlsDAO imMediaUrlsDAO;

  private volatile ImChannelsDbDAO imChannelsDbDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The identity hash passed here must equal the one written into room_master_table below, since
    // RoomOpenHelper compares the stored hash with this one when the file is opened.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ImMediaUrls` (`firebaseURL` TEXT, `contentType` TEXT, `deviceURL` TEXT, `thumbURL` TEXT, PRIMARY KEY(`firebaseURL`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ImChannelsDb` (`id` TEXT, `name` TEXT, `lastMessageTime` INTEGER, `unseenMessageKeysImploded` TEXT, `enabled` INTEGER, PRIMARY KEY(`id`))");
        // Unlike the table statements this has no IF NOT EXISTS, so it relies on running right
        // after its table was created, or after dropAllTables removed the table together with its
        // index.
        _db.execSQL("CREATE  INDEX `index_ImChannelsDb_id` ON `ImChannelsDb` (`id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 holds the identity hash that later opens read back; INSERT OR REPLACE keeps it at
        // a single row however often this runs.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"32decaa97816c1a44c6793a230bd7ff3\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the two entity tables are dropped; room_master_table stays and is overwritten by
        // the INSERT OR REPLACE in createAllTables.
        _db.execSQL("DROP TABLE IF EXISTS `ImMediaUrls`");
        _db.execSQL("DROP TABLE IF EXISTS `ImChannelsDb`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks holds the callbacks registered when the database was built and is null when
        // none were added, hence the check.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored before tracking starts, because the tracker works through
        // this same database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // The last Column argument is the primary key position: 1 marks the key column and 0 marks
        // an ordinary column. No column is declared NOT NULL, so notNull is false throughout. Only
        // columns and foreign keys are compared here, so the ImChannelsDb index is not checked.
        final HashMap<String, TableInfo.Column> _columnsImMediaUrls = new HashMap<String, TableInfo.Column>(4);
        _columnsImMediaUrls.put("firebaseURL", new TableInfo.Column("firebaseURL", "TEXT", false, 1));
        _columnsImMediaUrls.put("contentType", new TableInfo.Column("contentType", "TEXT", false, 0));
        _columnsImMediaUrls.put("deviceURL", new TableInfo.Column("deviceURL", "TEXT", false, 0));
        _columnsImMediaUrls.put("thumbURL", new TableInfo.Column("thumbURL", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysImMediaUrls = new HashSet<TableInfo.ForeignKey>(0);
        final TableInfo _infoImMediaUrls = new TableInfo("ImMediaUrls", _columnsImMediaUrls, _foreignKeysImMediaUrls);
        final TableInfo _existingImMediaUrls = TableInfo.read(_db, "ImMediaUrls");
        // TableInfo.read inspects the live table. Any difference in column names, types,
        // nullability or key position throws, which stops the open instead of letting the DAOs run
        // against a different schema.
        if (! _infoImMediaUrls.equals(_existingImMediaUrls)) {
          throw new IllegalStateException("Migration didn't properly handle ImMediaUrls(com.taldarel.roomSql.ImMediaUrls).\n"
                  + " Expected:\n" + _infoImMediaUrls + "\n"
                  + " Found:\n" + _existingImMediaUrls);
        }
        final HashMap<String, TableInfo.Column> _columnsImChannelsDb = new HashMap<String, TableInfo.Column>(5);
        _columnsImChannelsDb.put("id", new TableInfo.Column("id", "TEXT", false, 1));
        _columnsImChannelsDb.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsImChannelsDb.put("lastMessageTime", new TableInfo.Column("lastMessageTime", "INTEGER", false, 0));
        _columnsImChannelsDb.put("unseenMessageKeysImploded", new TableInfo.Column("unseenMessageKeysImploded", "TEXT", false, 0));
        _columnsImChannelsDb.put("enabled", new TableInfo.Column("enabled", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysImChannelsDb = new HashSet<TableInfo.ForeignKey>(0);
        final TableInfo _infoImChannelsDb = new TableInfo("ImChannelsDb", _columnsImChannelsDb, _foreignKeysImChannelsDb);
        final TableInfo _existingImChannelsDb = TableInfo.read(_db, "ImChannelsDb");
        if (! _infoImChannelsDb.equals(_existingImChannelsDb)) {
          throw new IllegalStateException("Migration didn't properly handle ImChannelsDb(com.taldarel.roomSql.ImChannelsDb).\n"
                  + " Expected:\n" + _infoImChannelsDb + "\n"
                  + " Found:\n" + _existingImChannelsDb);
        }
      }
    }, "32decaa97816c1a44c6793a230bd7ff3");
    // The schema version, 2, is the one given to the Delegate above. Raising it without a matching
    // migration leaves the open helper with no upgrade path from older files.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    // The factory comes from the configuration, so whoever built the database chooses the SQLite
    // implementation, not this method.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless main-thread queries were allowed when the
    // database was built.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction. If either throws, endTransaction runs without
      // setTransactionSuccessful and both deletes are rolled back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `ImMediaUrls`");
      _db.execSQL("DELETE FROM `ImChannelsDb`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only the tables listed here are observed, so each table created above needs its name here
    // for change notifications to fire.
    return new InvalidationTracker(this, "ImMediaUrls","ImChannelsDb");
  }

  @Override
  public ImMediaUrlsDAO ImMediaUrlsModel() {
    // Double-checked locking: the fast path reads the field without a lock, and the re-check
    // inside synchronized(this) makes concurrent first callers receive the same instance.
    if (imMediaUrlsDAO != null) {
      return imMediaUrlsDAO;
    } else {
      synchronized(this) {
        if(imMediaUrlsDAO == null) {
          imMediaUrlsDAO = new ImMediaUrlsDAO_Impl(this);
        }
        return imMediaUrlsDAO;
      }
    }
  }

  @Override
  public ImChannelsDbDAO ImChannelsDbModel() {
    // Uses the same pattern and the same lock object as ImMediaUrlsModel, with its own cached
    // field.
    if (imChannelsDbDAO != null) {
      return imChannelsDbDAO;
    } else {
      synchronized(this) {
        if(imChannelsDbDAO == null) {
          imChannelsDbDAO = new ImChannelsDbDAO_Impl(this);
        }
        return imChannelsDbDAO;
      }
    }
  }
}
