/*
 * Reads and writes ImChannelsDb rows in a Room database. The constructor prepares three reusable
 * statements on the shared RoomDatabase: an insert adapter, an update adapter and a table-wide
 * delete. The add, update and remove methods each run one of these inside a transaction of their
 * own. The two read methods run a query and map each cursor row back into an entity through its
 * constructor. In both directions, Dates pass through Converters and Booleans pass through 1/0
 * integers.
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
import java.util.Date;
import java.util.List;

public class ImChannelsDbDAO_Impl implements ImChannelsDbDAO {
  private final RoomDatabase __db;

  /**
   * Binds entity fields to the five placeholders in column order. Because the statement is INSERT
   * OR REPLACE, inserting an id that already exists replaces that row instead of failing.
   */
  private final EntityInsertionAdapter __insertionAdapterOfImChannelsDb;

  /**
   * An update keyed on id: placeholder 6 in the WHERE clause takes the entity's id, so the row
   * changed is the one whose id equals the object's id.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfImChannelsDb;

  /**
   * One compiled delete statement is shared across calls, so the acquire and release in
   * removeAllTasks must stay paired for the statement to be reused.
   */
  private final  SharedSQLiteStatement __preparedStmtOfRemoveAllTasks;

  public ImChannelsDbDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfImChannelsDb = new EntityInsertionAdapter<ImChannelsDb>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ImChannelsDb`(`id`,`name`,`lastMessageTime`,`unseenMessageKeysImploded`,`enabled`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ImChannelsDb value) {
        // Each nullable field is checked first and bound as SQL NULL when absent, so every one of
        // positions 1 to 5 receives a binding.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        final Long _tmp;
        // Converters turns the Date into a Long, and whenever it gives null, column 3 is bound as
        // NULL.
        _tmp = Converters.dateToTimestamp(value.lastMessageTime);
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        if (value.unseenMessageKeysImploded == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.unseenMessageKeysImploded);
        }
        final Integer _tmp_1;
        // A three-state mapping: true becomes 1, false becomes 0, and a null Boolean stays NULL
        // instead of defaulting to false.
        _tmp_1 = value.enabled == null ? null : (value.enabled ? 1 : 0);
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_1);
        }
      }
    };
    this.__updateAdapterOfImChannelsDb = new EntityDeletionOrUpdateAdapter<ImChannelsDb>(__db) {
      @Override
      public String createQuery() {
        // With UPDATE OR REPLACE, if the update collides with another row's key, SQLite removes
        // the conflicting row instead of raising a constraint error.
        return "UPDATE OR REPLACE `ImChannelsDb` SET `id` = ?,`name` = ?,`lastMessageTime` = ?,`unseenMessageKeysImploded` = ?,`enabled` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ImChannelsDb value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        final Long _tmp;
        _tmp = Converters.dateToTimestamp(value.lastMessageTime);
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        if (value.unseenMessageKeysImploded == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.unseenMessageKeysImploded);
        }
        final Integer _tmp_1;
        _tmp_1 = value.enabled == null ? null : (value.enabled ? 1 : 0);
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_1);
        }
        // Position 6 is the WHERE key and repeats the id bound at position 1. The SET therefore
        // writes the same id back, and the row keeps its key.
        if (value.id == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.id);
        }
      }
    };
    this.__preparedStmtOfRemoveAllTasks = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        String _query = "delete from ImChannelsDb";
        return _query;
      }
    };
  }

  @Override
  public void addImChannel(ImChannelsDb channel) {
    // If insert throws, setTransactionSuccessful is never reached, so endTransaction in finally
    // rolls the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfImChannelsDb.insert(channel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateImChannels(ImChannelsDb channel) {
    __db.beginTransaction();
    try {
      // handle runs the prepared update for this one entity. If no row has this id, nothing
      // changes and no row is added.
      __updateAdapterOfImChannelsDb.handle(channel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void removeAllTasks() {
    // The statement is acquired before the transaction and released only after endTransaction, so
    // it is returned even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAllTasks.acquire();
    __db.beginTransaction();
    try {
      // Deletes every row of the table. On an empty table it simply affects zero rows.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveAllTasks.release(_stmt);
    }
  }

  @Override
  public List<ImChannelsDb> getAllChannels() {
    final String _sql = "select * from ImChannelsDb";
    // The query takes zero bind arguments. The acquired query object is released in finally, after
    // the cursor is closed, whether mapping succeeds or throws.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once, before the loop, so the mapping does not
      // depend on the column order of select *. A missing column throws.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfLastMessageTime = _cursor.getColumnIndexOrThrow("lastMessageTime");
      final int _cursorIndexOfUnseenMessageKeysImploded = _cursor.getColumnIndexOrThrow("unseenMessageKeysImploded");
      final int _cursorIndexOfEnabled = _cursor.getColumnIndexOrThrow("enabled");
      // The list is presized to the row count, so an empty table yields an empty list rather than
      // null.
      final List<ImChannelsDb> _result = new ArrayList<ImChannelsDb>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ImChannelsDb _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final Date _tmpLastMessageTime;
        final Long _tmp;
        // isNull is checked before getLong so that a stored NULL stays distinct from a real 0 and
        // reaches Converters as null.
        if (_cursor.isNull(_cursorIndexOfLastMessageTime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfLastMessageTime);
        }
        _tmpLastMessageTime = Converters.fromTimestamp(_tmp);
        final String _tmpUnseenMessageKeysImploded;
        _tmpUnseenMessageKeysImploded = _cursor.getString(_cursorIndexOfUnseenMessageKeysImploded);
        final Boolean _tmpEnabled;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfEnabled)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfEnabled);
        }
        // Any nonzero stored value reads back as true: 1 gives true, 0 gives false and NULL gives
        // null.
        _tmpEnabled = _tmp_1 == null ? null : _tmp_1 != 0;
        _item = new ImChannelsDb(_tmpId,_tmpName,_tmpLastMessageTime,_tmpUnseenMessageKeysImploded,_tmpEnabled);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ImChannelsDb> getChannel(String id) {
    // Returns a list even though id is the primary key, so it holds at most one channel. A missing
    // id gives an empty list. A null id is bound as NULL, and comparing with NULL matches no row,
    // so that list is empty too.
    final String _sql = "select * from ImChannelsDb where id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // The row mapping below repeats the one in getAllChannels, so a change to the entity's
      // columns must be made in both loops.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfLastMessageTime = _cursor.getColumnIndexOrThrow("lastMessageTime");
      final int _cursorIndexOfUnseenMessageKeysImploded = _cursor.getColumnIndexOrThrow("unseenMessageKeysImploded");
      final int _cursorIndexOfEnabled = _cursor.getColumnIndexOrThrow("enabled");
      final List<ImChannelsDb> _result = new ArrayList<ImChannelsDb>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ImChannelsDb _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final Date _tmpLastMessageTime;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfLastMessageTime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfLastMessageTime);
        }
        _tmpLastMessageTime = Converters.fromTimestamp(_tmp);
        final String _tmpUnseenMessageKeysImploded;
        _tmpUnseenMessageKeysImploded = _cursor.getString(_cursorIndexOfUnseenMessageKeysImploded);
        final Boolean _tmpEnabled;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfEnabled)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfEnabled);
        }
        _tmpEnabled = _tmp_1 == null ? null : _tmp_1 != 0;
        _item = new ImChannelsDb(_tmpId,_tmpName,_tmpLastMessageTime,_tmpUnseenMessageKeysImploded,_tmpEnabled);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
