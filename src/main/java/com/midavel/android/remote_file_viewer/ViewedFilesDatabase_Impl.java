/*
 * Room database with a single table, files_table, which holds an autoincrement _id plus nullable
 * name and etag text. createOpenHelper gives Room an open-helper callback that creates, drops,
 * opens and validates that schema at version 2 and tags it with an identity hash, which Room
 * checks against the hash stored in room_master_table. createInvalidationTracker watches
 * files_table so observers hear about writes. clearAllTables empties the table, and viewedFiles
 * lazily builds the one DAO that uses this database.
 */
package com.midavel.android.remote_file_viewer;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;
import java.util.HashMap;
import java.util.HashSet;

public class ViewedFilesDatabase_Impl extends ViewedFilesDatabase {
  private volatile ViewedFilesDao _viewedFilesDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The version 2 and the hash passed as the last argument must agree with what createAllTables
    // writes, because Room refuses to open a file whose stored identity hash differs from the
    // expected one.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `files_table` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `name` TEXT, `etag` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id 42 keeps room_master_table to one row, and OR REPLACE overwrites that row
        // instead of adding a second.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"88f6bd5f511e269027d000a3881e5f51\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `files_table`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Callbacks registered on the database builder, if there are any, run only after the
        // tables exist.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored before the invalidation tracker and the callbacks run, so
        // both can use it.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // This is the expected shape after a migration: three columns, no foreign keys and no
        // indices. Only _id has primary-key position 1, and notNull is false for every column, _id
        // included.
        final HashMap<String, TableInfo.Column> _columnsFilesTable = new HashMap<String, TableInfo.Column>(3);
        _columnsFilesTable.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1));
        _columnsFilesTable.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsFilesTable.put("etag", new TableInfo.Column("etag", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFilesTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFilesTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFilesTable = new TableInfo("files_table", _columnsFilesTable, _foreignKeysFilesTable, _indicesFilesTable);
        final TableInfo _existingFilesTable = TableInfo.read(_db, "files_table");
        // Any difference in column names, types, nullability or key position fails the open with
        // both shapes in the message, instead of carrying on with a mismatched table.
        if (! _infoFilesTable.equals(_existingFilesTable)) {
          throw new IllegalStateException("Migration didn't properly handle files_table(com.midavel.android.remote_file_viewer.ViewedFile).\n"
                  + " Expected:\n" + _infoFilesTable + "\n"
                  + " Found:\n" + _existingFilesTable);
        }
      }
    }, "88f6bd5f511e269027d000a3881e5f51");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The helper type comes from the configuration's factory rather than from this class.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "files_table");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless main-thread queries were allowed on the
    // builder.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `files_table`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs whether or not the delete succeeded. The full WAL checkpoint writes pending pages
      // back to the main file. VACUUM, which SQLite rejects inside a transaction, shrinks the file
      // only when no outer transaction is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ViewedFilesDao viewedFiles() {
    // Double-checked locking: the volatile field lets later calls skip the lock, and the second
    // check inside the lock stops two threads from each creating a DAO.
    if (_viewedFilesDao != null) {
      return _viewedFilesDao;
    } else {
      synchronized(this) {
        if(_viewedFilesDao == null) {
          _viewedFilesDao = new ViewedFilesDao_Impl(this);
        }
        return _viewedFilesDao;
      }
    }
  }
}
