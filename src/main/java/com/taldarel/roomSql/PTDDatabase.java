/*
 * Declares the Room database holding the ImMediaUrls and ImChannelsDb tables, with Converters
 * registered for column types. It hands out one shared instance through getDatabase, and each DAO
 * accessor returns the object that runs the table statements.
 */
package com.taldarel.roomSql;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.TypeConverters;
import android.content.Context;

@Database(entities = {ImMediaUrls.class, ImChannelsDb.class}, version = 2,exportSchema = false)
@TypeConverters({Converters.class})
public abstract class PTDDatabase extends RoomDatabase {
    public abstract ImMediaUrlsDAO ImMediaUrlsModel();
    public abstract ImChannelsDbDAO ImChannelsDbModel();


    private static PTDDatabase INSTANCE;

    // Synchronized so that concurrent first calls build only one instance. allowMainThreadQueries
    // lets DAO calls run on whatever thread calls them, including the main one.
    public static synchronized PTDDatabase getDatabase(final Context context) {
        if (INSTANCE == null) {

            INSTANCE =
                    Room.databaseBuilder(context,PTDDatabase.class, "PTDDatabase").allowMainThreadQueries().build();
        }
        return INSTANCE;
    }

    // Only clears the cached reference, so the next getDatabase call builds a new instance.
    public static void destroyInstance() {
        INSTANCE = null;
    }


}
