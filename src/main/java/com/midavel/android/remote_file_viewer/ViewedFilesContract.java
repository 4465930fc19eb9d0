/*
 * Names of the database file, the table and its columns, shared by the entity and the DAO queries.
 */
package com.midavel.android.remote_file_viewer;

public class ViewedFilesContract {
    public static final String DB_NAME = "file_history.db";
    public static final String TABLE_NAME = "files_table";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_FILENAME = "name";
    public static final String COLUMN_ETAG = "etag";

    private ViewedFilesContract() {
    }
}
