/*
 * Room access for the ImMediaUrls table: add or update with replace on conflict, empty the table,
 * list every row, or find rows by firebaseURL, which gives an empty list when none match.
 */
package com.taldarel.roomSql;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

@Dao
public interface ImMediaUrlsDAO {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void addImMediaUrls(ImMediaUrls murl);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    void updateImMediaUrls(ImMediaUrls task);

    @Query("delete from ImMediaUrls")
    void removeAllTasks();

    @Query("select * from ImMediaUrls")
    List<ImMediaUrls> getAllImMediaUrls();

    @Query("select * from ImMediaUrls where firebaseURL = :firebaseURL")
    List<ImMediaUrls> getImMediaUrls(String firebaseURL);
}
