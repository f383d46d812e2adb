/*
 * Reads and writes ImMediaUrls rows keyed by firebaseURL. The constructor prepares an insert
 * adapter, an update adapter and a table-wide delete against the shared RoomDatabase. The add,
 * update and remove methods each run one of these in a transaction of their own. The two queries
 * map cursor rows into entities through the four-argument constructor. All four columns are plain
 * strings, so null fields are stored as SQL NULL with no conversion.
 */
package com.taldarel.roomSql;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class ImMediaUrlsDAO_Impl implements ImMediaUrlsDAO {
  private final RoomDatabase __db;

  /**
   * Binds the four string fields to positions 1 to 4. Because the statement is INSERT OR REPLACE,
   * adding a firebaseURL that already exists overwrites that row instead of throwing.
   */
  private final EntityInsertionAdapter __insertionAdapterOfImMediaUrls;

  /**
   * An update keyed on firebaseURL: position 5 repeats the key from position 1, so the row is
   * found by its key and the key itself is written back unchanged.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfImMediaUrls;

  /**
   * A reusable delete-all statement. The acquire in removeAllTasks is matched by a release in
   * finally.
   */
  private final SharedSQLiteStatement __preparedStmtOfRemoveAllTasks;

  public ImMediaUrlsDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfImMediaUrls = new EntityInsertionAdapter<ImMediaUrls>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ImMediaUrls`(`firebaseURL`,`contentType`,`deviceURL`,`thumbURL`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ImMediaUrls value) {
        // Each null field is bound as SQL NULL, so every position from 1 to 4 receives a binding.
        if (value.firebaseURL == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.firebaseURL);
        }
        if (value.contentType == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.contentType);
        }
        if (value.deviceURL == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.deviceURL);
        }
        if (value.thumbURL == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.thumbURL);
        }
      }
    };
    this.__updateAdapterOfImMediaUrls = new EntityDeletionOrUpdateAdapter<ImMediaUrls>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, SQLite drops a conflicting row instead of raising a constraint error.
        return "UPDATE OR REPLACE `ImMediaUrls` SET `firebaseURL` = ?,`contentType` = ?,`deviceURL` = ?,`thumbURL` = ? WHERE `firebaseURL` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ImMediaUrls value) {
        if (value.firebaseURL == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.firebaseURL);
        }
        if (value.contentType == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.contentType);
        }
        if (value.deviceURL == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.deviceURL);
        }
        if (value.thumbURL == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.thumbURL);
        }
        if (value.firebaseURL == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.firebaseURL);
        }
      }
    };
    this.__preparedStmtOfRemoveAllTasks = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        String _query = "delete from ImMediaUrls";
        return _query;
      }
    };
  }

  @Override
  public void addImMediaUrls(ImMediaUrls murl) {
    // If insert throws, setTransactionSuccessful is skipped and endTransaction in finally rolls
    // the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfImMediaUrls.insert(murl);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateImMediaUrls(ImMediaUrls task) {
    __db.beginTransaction();
    try {
      // When no stored row has this firebaseURL, handle changes nothing and inserts nothing.
      // Insert-or-replace goes through addImMediaUrls instead.
      __updateAdapterOfImMediaUrls.handle(task);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void removeAllTasks() {
    // The statement is acquired outside the transaction and released after endTransaction, so it
    // is returned even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAllTasks.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveAllTasks.release(_stmt);
    }
  }

  @Override
  public List<ImMediaUrls> getAllImMediaUrls() {
    final String _sql = "select * from ImMediaUrls";
    // The statement and the cursor are both released in finally, cursor first, whether the mapping
    // succeeds or throws.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Columns are resolved by name once per query, so the column order of select * does not
      // matter. A missing column throws.
      final int _cursorIndexOfFirebaseURL = _cursor.getColumnIndexOrThrow("firebaseURL");
      final int _cursorIndexOfContentType = _cursor.getColumnIndexOrThrow("contentType");
      final int _cursorIndexOfDeviceURL = _cursor.getColumnIndexOrThrow("deviceURL");
      final int _cursorIndexOfThumbURL = _cursor.getColumnIndexOrThrow("thumbURL");
      // The list is presized to the row count, so an empty table yields an empty list.
      final List<ImMediaUrls> _result = new ArrayList<ImMediaUrls>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ImMediaUrls _item;
        final String _tmpFirebaseURL;
        _tmpFirebaseURL = _cursor.getString(_cursorIndexOfFirebaseURL);
        final String _tmpContentType;
        _tmpContentType = _cursor.getString(_cursorIndexOfContentType);
        final String _tmpDeviceURL;
        _tmpDeviceURL = _cursor.getString(_cursorIndexOfDeviceURL);
        final String _tmpThumbURL;
        _tmpThumbURL = _cursor.getString(_cursorIndexOfThumbURL);
        // Uses the four-argument constructor, so a stored NULL thumbURL comes back as null, not as
        // the empty string the other constructor supplies.
        _item = new ImMediaUrls(_tmpFirebaseURL,_tmpContentType,_tmpDeviceURL,_tmpThumbURL);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ImMediaUrls> getImMediaUrls(String firebaseURL) {
    final String _sql = "select * from ImMediaUrls where firebaseURL = ?";
    // A null firebaseURL is bound as NULL, and comparing with NULL matches no row, so the result
    // is empty. Since firebaseURL is the primary key, the list has at most one entry.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (firebaseURL == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, firebaseURL);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfFirebaseURL = _cursor.getColumnIndexOrThrow("firebaseURL");
      final int _cursorIndexOfContentType = _cursor.getColumnIndexOrThrow("contentType");
      final int _cursorIndexOfDeviceURL = _cursor.getColumnIndexOrThrow("deviceURL");
      final int _cursorIndexOfThumbURL = _cursor.getColumnIndexOrThrow("thumbURL");
      final List<ImMediaUrls> _result = new ArrayList<ImMediaUrls>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ImMediaUrls _item;
        final String _tmpFirebaseURL;
        _tmpFirebaseURL = _cursor.getString(_cursorIndexOfFirebaseURL);
        final String _tmpContentType;
        _tmpContentType = _cursor.getString(_cursorIndexOfContentType);
        final String _tmpDeviceURL;
        _tmpDeviceURL = _cursor.getString(_cursorIndexOfDeviceURL);
        final String _tmpThumbURL;
        _tmpThumbURL = _cursor.getString(_cursorIndexOfThumbURL);
        // The mapping repeats the one in getAllImMediaUrls, so column changes must be made in
        // both.
        _item = new ImMediaUrls(_tmpFirebaseURL,_tmpContentType,_tmpDeviceURL,_tmpThumbURL);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
