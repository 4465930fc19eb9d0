/*
 * Implements ViewedFilesDao over a RoomDatabase with fixed SQL. Inserts and deletes run inside a
 * transaction, while the two reads query directly and map cursor rows back to ViewedFile objects
 * or a single ETag string. The SQL repeats the table and column names as literals, so a change to
 * ViewedFilesContract must be carried into every string here.
 */
package com.midavel.android.remote_file_viewer;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

public class ViewedFilesDao_Impl implements ViewedFilesDao {
  private final RoomDatabase __db;

  /**
   * Binds id, name and etag in column order for INSERT OR REPLACE.
   */
  private final EntityInsertionAdapter __insertionAdapterOfViewedFile;

  private final SharedSQLiteStatement __preparedStmtOfDeleteFile;

  public ViewedFilesDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfViewedFile = new EntityInsertionAdapter<ViewedFile>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `files_table`(`_id`,`name`,`etag`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ViewedFile value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getFileName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFileName());
        }
        if (value.getETag() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getETag());
        }
      }
    };
    this.__preparedStmtOfDeleteFile = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM files_table WHERE name = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertFile(ViewedFile viewedFile) {
    // The transaction makes the insert all or nothing; endTransaction rolls back when
    // setTransactionSuccessful was not reached.
    __db.beginTransaction();
    try {
      __insertionAdapterOfViewedFile.insert(viewedFile);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteFile(String name) {
    // The shared statement is acquired for each call and released in finally, after the
    // transaction ends, even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteFile.acquire();
    __db.beginTransaction();
    try {
      // A null name binds NULL, and name = NULL matches no row, so nothing is deleted.
      if (name == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, name);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteFile.release(_stmt);
    }
  }

  @Override
  public ViewedFile[] getFile(String name) {
    final String _sql = "SELECT * FROM files_table WHERE name = ?";
    // Acquired with one bind argument and released in finally together with the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (name == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, name);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfETag = _cursor.getColumnIndexOrThrow("etag");
      // The array is sized from the row count up front and filled in cursor order.
      final ViewedFile[] _result = new ViewedFile[_cursor.getCount()];
      int _index = 0;
      while (_cursor.moveToNext()) {
        final Integer _tmpId;
        final boolean _tmp;
        _tmp = _cursor.isNull(_cursorIndexOfId);
        // Null ids stay null rather than being read as 0.
        if (_tmp) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        final String _tmpFileName;
        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        final String _tmpETag;
        _tmpETag = _cursor.getString(_cursorIndexOfETag);
        _result[_index] = new ViewedFile(_tmpId,_tmpFileName,_tmpETag);
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public String getLocalETag(String name) {
    final String _sql = "SELECT etag FROM files_table WHERE name = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (name == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, name);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final String _result;
      // No row gives null, which RemoteFileViewTask turns into an empty string.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
