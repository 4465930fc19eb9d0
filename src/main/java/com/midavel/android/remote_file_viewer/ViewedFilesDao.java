/*
 * Reads, inserts and deletes rows of the viewed-files table, with lookups keyed by the name
 * column.
 */
package com.midavel.android.remote_file_viewer;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

@Dao
public interface ViewedFilesDao {
    /**
     * The name column is not unique, so this can return several rows or an empty array.
     */
    @Query("SELECT * FROM " + ViewedFilesContract.TABLE_NAME +
            " WHERE " + ViewedFilesContract.COLUMN_FILENAME + " = :name")
    ViewedFile[] getFile(String name);

    /**
     * Returns null when no row matches; with several matches, LIMIT 1 picks one in no set order.
     */
    @Query("SELECT " + ViewedFilesContract.COLUMN_ETAG +
            " FROM " + ViewedFilesContract.TABLE_NAME +
            " WHERE " + ViewedFilesContract.COLUMN_FILENAME + " = :name LIMIT 1")
    String getLocalETag(String name);

    /**
     * REPLACE applies on a primary key conflict, and a null id always inserts a new row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertFile(ViewedFile viewedFile);

    @Query("DELETE FROM " + ViewedFilesContract.TABLE_NAME +
            " WHERE " + ViewedFilesContract.COLUMN_FILENAME + " = :name")
    void deleteFile(String name);
}
