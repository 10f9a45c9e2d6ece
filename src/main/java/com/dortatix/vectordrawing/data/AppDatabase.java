/*
 * Declares the Room database over the Sketch and Folder tables and hands out one shared instance,
 * built on the first request. Its converters let Date fields be stored as integer columns.
 */
package com.dortatix.vectordrawing.data;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverter;
import androidx.room.TypeConverters;

import java.util.Date;

/**
 * The app's one database. Its implementation, AppDatabase_Impl, is written by hand because no
 * annotation processor runs in this build.
 */
@Database(entities = {Sketch.class, Folder.class}, version = 1)
@TypeConverters(AppDatabase.Converters.class)
public abstract class AppDatabase extends RoomDatabase {
    private static AppDatabase instance;

    public abstract SketchDAO sketchDAO();

    public abstract FolderDAO folderDAO();

    // The method is synchronized so that two threads racing on the first call still build only one
    // instance.
    public static synchronized AppDatabase getAppDatabase(Context context) {
        if (instance == null) {
            // The application context is used so the singleton never holds on to the Activity that
            // first asked for it.
            instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "vectordrawing.db")
                    .build();
        }
        return instance;
    }

    // Dates are stored as epoch milliseconds; null stays null.
    public static class Converters {
        @TypeConverter
        public Date fromTimestamp(Long value) {
            // For example, 0 becomes new Date(0), and dateToTimestamp turns that back into 0.
            return value == null ? null : new Date(value);
        }

        @TypeConverter
        public Long dateToTimestamp(Date date) {
            return date == null ? null : date.getTime();
        }
    }
}
