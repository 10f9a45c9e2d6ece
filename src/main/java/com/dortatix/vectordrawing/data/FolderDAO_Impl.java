/*
 * Carries out the FolderDAO operations on a Room database. Writes go through one insertion adapter
 * or one of three reusable prepared statements, and each write runs in its own transaction that
 * commits only if the statement completes. Reads acquire a pooled query, bind the filename or
 * sketch id, find result columns by name and copy each row into a Folder, closing the cursor and
 * releasing the query in finally blocks. Only loadAll returns LiveData that reruns its query when
 * the Folder table changes; every other method blocks and first asserts it is not inside a
 * suspending transaction.
 */
package com.dortatix.vectordrawing.data;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class FolderDAO_Impl implements FolderDAO {
  /**
   * Database that owns every statement, query and transaction below; all five fields are set once
   * in the constructor.
   */
  private final RoomDatabase __db;

  /**
   * Binds a Folder's six fields in column order for the INSERT OR REPLACE statement; only save
   * uses it.
   */
  private final EntityInsertionAdapter<Folder> __insertionAdapterOfFolder;

  /**
   * Each shared statement is compiled once and reused: a caller acquires it, binds every
   * placeholder and must release it in a finally block so later calls can take it again.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfChangeCalendar;

  private final SharedSQLiteStatement __preparedStmtOfChangeColor;

  public FolderDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFolder = new EntityInsertionAdapter<Folder>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores an id of 0 as NULL, so SQLite assigns a fresh rowid, while any other
        // id is kept and OR REPLACE removes the conflicting row first. For example, a new Folder
        // with id 0 gets a new row, while one with id 7 overwrites the row whose id is 7.
        return "INSERT OR REPLACE INTO `Folder` (`id`,`filename`,`sequence`,`text`,`isCalendar`,`color`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Folder value) {
        // Placeholders are 1-based and follow the column list in the query, so changing the column
        // order means changing these indices too.
        stmt.bindLong(1, value.id);
        // Null strings are bound explicitly with bindNull; the same check repeats for every string
        // argument below.
        if (value.filename == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.filename);
        }
        stmt.bindLong(3, value.sequence);
        if (value.text == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.text);
        }
        final int _tmp;
        // SQLite has no boolean type, so the flag is stored as 1 or 0, and the loaders read any
        // nonzero value as true.
        _tmp = value.isCalendar ? 1 : 0;
        stmt.bindLong(5, _tmp);
        stmt.bindLong(6, value.color);
      }
    };
    // Deletes every row with the given filename; because filename = NULL is never true in SQL, a
    // null filename deletes nothing.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Folder WHERE filename = ?";
        return _query;
      }
    };
    // Sets the calendar flag on every row with the filename; placeholder 1 is the flag and
    // placeholder 2 the filename.
    this.__preparedStmtOfChangeCalendar = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Folder SET isCalendar = ? WHERE filename = ?";
        return _query;
      }
    };
    // Same shape as the calendar update, with the color as placeholder 1.
    this.__preparedStmtOfChangeColor = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Folder SET color = ? WHERE filename = ?";
        return _query;
      }
    };
  }

  @Override
  public void save(final Folder f) {
    // Room check that this blocking call is not made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // endTransaction in the finally block commits only when setTransactionSuccessful was reached,
    // so an exception from insert rolls the write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfFolder.insert(f);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final String filename) {
    __db.assertNotSuspendingTransaction();
    // The statement is taken from the shared pool before binding and handed back in the finally
    // block even if the update throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    if (filename == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, filename);
    }
    __db.beginTransaction();
    try {
      // The affected-row count is discarded, so deleting a filename that has no rows is a silent
      // no-op.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public void changeCalendar(final String filename, final boolean isCalendar) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfChangeCalendar.acquire();
    // Bind order matters: index 1 is the isCalendar value and index 2 the filename, matching the
    // placeholders in the UPDATE.
    int _argIndex = 1;
    final int _tmp;
    _tmp = isCalendar ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    if (filename == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, filename);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfChangeCalendar.release(_stmt);
    }
  }

  @Override
  public void changeColor(final String filename, final int color) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfChangeColor.acquire();
    int _argIndex = 1;
    // The int color is widened to long for binding; SQLite keeps it as an integer, so negative
    // values come back unchanged through getInt.
    _stmt.bindLong(_argIndex, color);
    _argIndex = 2;
    if (filename == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, filename);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfChangeColor.release(_stmt);
    }
  }

  @Override
  public LiveData<List<Folder>> loadAll() {
    // Folders come back sorted by ascending sequence.
    final String _sql = "SELECT * FROM Folder ORDER BY sequence ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The LiveData watches the Folder table and runs the callable again whenever the table is
    // invalidated while observed; false means the query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"Folder"}, false, new Callable<List<Folder>>() {
      @Override
      public List<Folder> call() throws Exception {
        // Each run opens and closes its own cursor but reuses _statement, which is why the query
        // is not released here.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are located by name, so the SELECT * column order does not matter; a missing
          // column throws instead of reading the wrong data.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
          final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfIsCalendar = CursorUtil.getColumnIndexOrThrow(_cursor, "isCalendar");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          // Presized to the row count; an empty table yields an empty list, never null.
          final List<Folder> _result = new ArrayList<Folder>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Folder _item;
            _item = new Folder();
            _item.id = _cursor.getLong(_cursorIndexOfId);
            _item.filename = _cursor.getString(_cursorIndexOfFilename);
            _item.sequence = _cursor.getInt(_cursorIndexOfSequence);
            _item.text = _cursor.getString(_cursorIndexOfText);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsCalendar);
            _item.isCalendar = _tmp != 0;
            _item.color = _cursor.getInt(_cursorIndexOfColor);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query is released only when the callable is garbage-collected, because the
      // LiveData may rerun it any number of times.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<Folder> loadAll2() {
    // Unlike loadAll this has no ORDER BY, so row order is whatever SQLite returns.
    final String _sql = "SELECT * FROM Folder";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
      final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfIsCalendar = CursorUtil.getColumnIndexOrThrow(_cursor, "isCalendar");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      final List<Folder> _result = new ArrayList<Folder>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Folder _item;
        _item = new Folder();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.filename = _cursor.getString(_cursorIndexOfFilename);
        _item.sequence = _cursor.getInt(_cursorIndexOfSequence);
        _item.text = _cursor.getString(_cursorIndexOfText);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsCalendar);
        _item.isCalendar = _tmp != 0;
        _item.color = _cursor.getInt(_cursorIndexOfColor);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Folder load(final String filename) {
    // LIMIT 1 keeps at most one row even if several folders share the filename.
    final String _sql = "SELECT * FROM Folder WHERE filename = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (filename == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, filename);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
      final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfIsCalendar = CursorUtil.getColumnIndexOrThrow(_cursor, "isCalendar");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      final Folder _result;
      // No matching row gives null rather than an empty Folder.
      if (_cursor.moveToFirst()) {
        _result = new Folder();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        _result.filename = _cursor.getString(_cursorIndexOfFilename);
        _result.sequence = _cursor.getInt(_cursorIndexOfSequence);
        _result.text = _cursor.getString(_cursorIndexOfText);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsCalendar);
        _result.isCalendar = _tmp != 0;
        _result.color = _cursor.getInt(_cursorIndexOfColor);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long idByFilename(final String filename) {
    final String _sql = "SELECT id FROM Folder WHERE filename = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (filename == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, filename);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      if (_cursor.moveToFirst()) {
        // The query selects only id, so column 0 is read directly.
        _result = _cursor.getLong(0);
      } else {
        // 0 is returned when no folder has that filename.
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Folder loadBySketch(final long sketchID) {
    // Joins the sketch's folderID to Folder.id; an unknown sketch id, or a sketch whose folderID
    // matches no folder, yields null.
    final String _sql = "SELECT Folder.* FROM Folder INNER JOIN Sketch ON Folder.id = Sketch.folderID WHERE Sketch.id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, sketchID);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Folder.* keeps the bare column names, so the same by-name lookup as the other loaders
      // works.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
      final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfIsCalendar = CursorUtil.getColumnIndexOrThrow(_cursor, "isCalendar");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      final Folder _result;
      if (_cursor.moveToFirst()) {
        _result = new Folder();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        _result.filename = _cursor.getString(_cursorIndexOfFilename);
        _result.sequence = _cursor.getInt(_cursorIndexOfSequence);
        _result.text = _cursor.getString(_cursorIndexOfText);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsCalendar);
        _result.isCalendar = _tmp != 0;
        _result.color = _cursor.getInt(_cursorIndexOfColor);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean isCalendar(final String filename) {
    final String _sql = "SELECT isCalendar FROM Folder WHERE filename = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (filename == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, filename);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      if (_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        // A missing folder reads as false, the same as a folder with the flag off.
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getMaxSequence() {
    // On an empty table MAX still returns one row holding NULL, so the result comes from reading
    // that NULL, not from the else branch.
    final String _sql = "SELECT MAX(sequence) FROM Folder";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
