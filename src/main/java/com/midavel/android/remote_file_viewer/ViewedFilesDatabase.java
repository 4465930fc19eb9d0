/*
 * Room database holding the viewed-file table, reached through one process-wide instance created
 * on first use.
 */
package com.midavel.android.remote_file_viewer;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;
import android.content.Context;

@Database(entities = {ViewedFile.class}, version = 2)
public abstract class ViewedFilesDatabase extends RoomDatabase {

    // Lock guarding the lazy creation of INSTANCE.
    private static final Object sLock = new Object();
    private static ViewedFilesDatabase INSTANCE;

    public abstract ViewedFilesDao viewedFiles();

    // Does nothing; Room checks the table against the entity after migrating, so this only works
    // while version 1 already has the version 2 layout.
    private static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // nothing to migrate
        }
    };

    public static ViewedFilesDatabase getInstance(Context context) {
        synchronized (sLock) {
            if (INSTANCE == null) {
                // Uses the application context so the instance does not keep the activity passed
                // in; later calls return the first instance whatever context they pass.
                INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                        ViewedFilesDatabase.class, ViewedFilesContract.DB_NAME)
                        .addMigrations(MIGRATION_1_2)
                        .build();
            }
            return INSTANCE;
        }
    }
}
