/*
 * Room entity for one downloaded file: its lookup key in fileName and the ETag it was downloaded
 * with, stored in the table named by ViewedFilesContract.
 */
package com.midavel.android.remote_file_viewer;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;

@Entity(tableName = ViewedFilesContract.TABLE_NAME)
public class ViewedFile {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = ViewedFilesContract.COLUMN_ID)
    private Integer id;

    @ColumnInfo(name = ViewedFilesContract.COLUMN_FILENAME)
    private String fileName;

    @ColumnInfo(name = ViewedFilesContract.COLUMN_ETAG)
    private String eTag;

    /**
     * Used for new rows: id stays null so that the insert lets SQLite assign it.
     */
    @Ignore
    public ViewedFile(String fileName, String eTag) {
        this.fileName = fileName;
        this.eTag = eTag;
    }

    /**
     * Used when reading rows back, with their stored id.
     */
    public ViewedFile(Integer id, String fileName, String eTag) {
        this.id = id;
        this.fileName = fileName;
        this.eTag = eTag;
    }

    public Integer getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public String getETag() {
        return eTag;
    }
}
