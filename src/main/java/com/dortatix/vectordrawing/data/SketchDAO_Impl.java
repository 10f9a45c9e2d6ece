/*
 * Maps the Sketch table to Sketch and SketchWithFolder objects through the Room library, covering
 * one upsert, four writes keyed by filename, and a set of reads. The constructor builds an
 * insertion adapter and four shared write statements once, and every write method later borrows
 * them. Reads come in two forms: LiveData queries that Room's invalidation tracker re-runs when a
 * watched table changes, and blocking queries that return a list, a single row or an id straight
 * away. All of them share one database handle and one converter instance that turns Date values
 * into long column values and back. Row mapping is the same in every read, and the joined reads
 * add the folder's name and color taken from a LEFT JOIN on Folder.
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
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SketchDAO_Impl implements SketchDAO {
  // Shared by every statement, query and transaction in the class. The invalidation tracker that
  // drives the LiveData reads also comes from it.
  private final RoomDatabase __db;

  // Holds the INSERT OR REPLACE statement used by save and binds the eleven Sketch fields into it.
  private final EntityInsertionAdapter<Sketch> __insertionAdapterOfSketch;

  // A single converter instance serves every method. Dates are written through dateToTimestamp and
  // read back through fromTimestamp, so the stored long and the Date must round-trip through this
  // one pair of methods.
  private final AppDatabase.Converters __converters = new AppDatabase.Converters();

  // Reusable statement that sets modified for rows matching a filename. It is acquired and
  // released around each call to update.
  private final SharedSQLiteStatement __preparedStmtOfUpdate;

  // Reusable statement behind delete. It removes rows by filename.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  // Reusable statement behind updateFolder. It reassigns a sketch's folderID by filename.
  private final SharedSQLiteStatement __preparedStmtOfUpdateFolder;

  // Reusable statement behind updateDueDate. It sets or clears the due column by filename.
  private final SharedSQLiteStatement __preparedStmtOfUpdateDueDate;

  // Only creates the adapter and statement objects holding their SQL text; no query touches the
  // database here. The same RoomDatabase must be the one whose tables these SQL strings name.
  public SketchDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSketch = new EntityInsertionAdapter<Sketch>(__db) {
      @Override
      public String createQuery() {
        // The column list and the eleven placeholders must stay in the same order as the bind
        // calls below. nullif(?, 0) turns an id of 0 into NULL, so a Sketch whose id is still 0 is
        // inserted as a new row rather than stored with id 0. OR REPLACE means a row that clashes
        // on a unique key, such as an existing id, is deleted and replaced by the new one, which
        // makes save behave as an upsert.
        return "INSERT OR REPLACE INTO `Sketch` (`id`,`filename`,`created`,`modified`,`due`,`completed`,`text`,`folderID`,`favorite`,`sequence`,`status`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Sketch value) {
        // The id is bound as given. Mapping 0 to NULL happens in the SQL through nullif, not here,
        // so an id of 7 updates row 7 and an id of 0 creates a new row.
        stmt.bindLong(1, value.id);
        // A null filename is stored as SQL NULL rather than an empty string. Such a row can't be
        // reached later by the filename-keyed methods, because filename = ? never matches NULL.
        if (value.filename == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.filename);
        }
        // A null result from the converter becomes SQL NULL. The same pattern repeats for
        // modified, due and completed, so any of the four dates can be absent in the table.
        final Long _tmp = __converters.dateToTimestamp(value.created);
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        final Long _tmp_1 = __converters.dateToTimestamp(value.modified);
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp_1);
        }
        final Long _tmp_2 = __converters.dateToTimestamp(value.due);
        if (_tmp_2 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_2);
        }
        final Long _tmp_3 = __converters.dateToTimestamp(value.completed);
        if (_tmp_3 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_3);
        }
        // A null text is kept as NULL, and the read side hands it back as a null String through
        // getString.
        if (value.text == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.text);
        }
        // folderID is a primitive long, so it is always written as a number. No check is made here
        // that a Folder with this id exists.
        stmt.bindLong(8, value.folderID);
        final int _tmp_4;
        // The boolean is stored as 1 or 0. The read methods turn it back with != 0, so any nonzero
        // value in the column reads as true.
        _tmp_4 = value.favorite ? 1 : 0;
        stmt.bindLong(9, _tmp_4);
        // sequence and status are plain ints written as longs. They are read back with getInt, so
        // values outside the int range would not survive the round trip.
        stmt.bindLong(10, value.sequence);
        stmt.bindLong(11, value.status);
      }
    };
    // One positional pair: parameter 1 is the new modified timestamp and parameter 2 is the
    // filename to match.
    this.__preparedStmtOfUpdate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Sketch SET modified = ? WHERE filename = ?";
        return _query;
      }
    };
    // A single parameter, the filename. Every row with that filename is removed.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Sketch WHERE filename = ?";
        return _query;
      }
    };
    // Parameter 1 is the new folderID and parameter 2 the filename. It only rewrites the number
    // and doesn't touch the Folder table.
    this.__preparedStmtOfUpdateFolder = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Sketch SET folderID = ? WHERE filename = ?";
        return _query;
      }
    };
    // Parameter 1 is the due timestamp or NULL, and parameter 2 the filename. Binding NULL clears
    // the due date.
    this.__preparedStmtOfUpdateDueDate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Sketch SET due = ? WHERE filename = ?";
        return _query;
      }
    };
  }

  @Override
  public void save(final Sketch sketch) {
    // Room's guard against running this blocking write while a suspending transaction is in
    // progress. It throws instead of letting the call interleave with that transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSketch.insert(sketch);
      // Marks the transaction for commit. If insert throws, this line is skipped and
      // endTransaction rolls the insert back.
      __db.setTransactionSuccessful();
    } finally {
      // Runs on success and on failure, so the transaction is closed either way. It commits only
      // if setTransactionSuccessful was reached.
      __db.endTransaction();
    }
  }

  @Override
  public void update(final String filename, final Date date) {
    __db.assertNotSuspendingTransaction();
    // Borrows the shared statement. The matching release in the finally block must follow every
    // acquire, or later calls cannot reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdate.acquire();
    // The date goes through the same converter as the insert path, so the stored value compares
    // correctly with timestamps written by save.
    final Long _tmp = __converters.dateToTimestamp(date);
    if (_tmp == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindLong(1, _tmp);
    }
    if (filename == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, filename);
    }
    // Binding happens before the transaction begins. Only the execution and the commit are inside
    // it, which keeps the transaction as short as possible.
    __db.beginTransaction();
    try {
      // The returned count of changed rows is ignored, so a filename that matches no row gives a
      // silent no-op rather than an error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released only after endTransaction, so it is not handed to another caller
      // while this transaction may still be using it.
      __preparedStmtOfUpdate.release(_stmt);
    }
  }

  @Override
  public void delete(final String filename) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    if (filename == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, filename);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public void updateFolder(final String filename, final long folderID) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFolder.acquire();
    // _argIndex tracks the placeholder position: 1 for folderID, then 2 for the filename.
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, folderID);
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
      __preparedStmtOfUpdateFolder.release(_stmt);
    }
  }

  @Override
  public void updateDueDate(final String filename, final Date date) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDueDate.acquire();
    final Long _tmp = __converters.dateToTimestamp(date);
    if (_tmp == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindLong(1, _tmp);
    }
    if (filename == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, filename);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateDueDate.release(_stmt);
    }
  }

  @Override
  public LiveData<List<Sketch>> loadAllModified() {
    // SQLite ranks NULL below every other value, so under DESC the sketches with a null modified
    // date end up after all dated ones.
    final String _sql = "SELECT * FROM Sketch ORDER BY modified DESC, filename DESC";
    // Takes a pooled query object with room for zero arguments. It stays alive as long as the
    // LiveData can re-run it and is returned to the pool in finalize below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Only Sketch is watched here, so a change to Folder does not re-run this query. The false
    // argument means the callable is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"Sketch"}, false, new Callable<List<Sketch>>() {
      @Override
      public List<Sketch> call() throws Exception {
        // Runs each time the LiveData computes a value, so the list is rebuilt from scratch after
        // every watched change. maybeCopy is false and no cancellation signal is passed.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are resolved by name once per run, before the loop. A renamed or
          // missing column makes getColumnIndexOrThrow throw, instead of reading the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfModified = CursorUtil.getColumnIndexOrThrow(_cursor, "modified");
          final int _cursorIndexOfDue = CursorUtil.getColumnIndexOrThrow(_cursor, "due");
          final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfFolderID = CursorUtil.getColumnIndexOrThrow(_cursor, "folderID");
          final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
          final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          // getCount sizes the list up front. An empty table gives an empty list rather than null.
          final List<Sketch> _result = new ArrayList<Sketch>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Sketch _item;
            _item = new Sketch();
            _item.id = _cursor.getLong(_cursorIndexOfId);
            _item.filename = _cursor.getString(_cursorIndexOfFilename);
            final Long _tmp;
            // The null check comes before getLong because getLong has no null result. The
            // converter needs a null Long to produce a null Date for a missing timestamp.
            if (_cursor.isNull(_cursorIndexOfCreated)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfCreated);
            }
            _item.created = __converters.fromTimestamp(_tmp);
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfModified)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfModified);
            }
            _item.modified = __converters.fromTimestamp(_tmp_1);
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfDue)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfDue);
            }
            _item.due = __converters.fromTimestamp(_tmp_2);
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfCompleted)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfCompleted);
            }
            _item.completed = __converters.fromTimestamp(_tmp_3);
            // getString passes a NULL text through as null, so no null check is needed for the
            // String columns.
            _item.text = _cursor.getString(_cursorIndexOfText);
            // folderID, sequence and status are read without null checks into primitive fields.
            _item.folderID = _cursor.getLong(_cursorIndexOfFolderID);
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfFavorite);
            _item.favorite = _tmp_4 != 0;
            _item.sequence = _cursor.getInt(_cursorIndexOfSequence);
            _item.status = _cursor.getInt(_cursorIndexOfStatus);
            // Rows are appended in cursor order, which keeps the ORDER BY of the query.
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closes the cursor after each run but keeps the bound query, because the next
          // invalidation runs the same statement again.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query is returned only when the callable is garbage-collected, which is after
        // the LiveData that holds it is no longer referenced. Releasing it earlier would break
        // later re-runs.
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<SketchWithFolder>> loadAllModified2() {
    // Folder.filename is aliased to folderFilename so the plain filename column in the result
    // stays the sketch's own. LEFT JOIN keeps sketches whose folderID matches no folder, with
    // their folder columns set to NULL.
    final String _sql = "SELECT Sketch.*, Folder.filename AS folderFilename, Folder.color AS folderColor FROM Sketch LEFT JOIN Folder ON Sketch.folderID = Folder.id ORDER BY Sketch.modified DESC, Sketch.filename DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Folder is listed as well as Sketch because the joined name and color come from it. A change
    // to either table re-runs the callable.
    return __db.getInvalidationTracker().createLiveData(new String[]{"Sketch","Folder"}, false, new Callable<List<SketchWithFolder>>() {
      @Override
      public List<SketchWithFolder> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfModified = CursorUtil.getColumnIndexOrThrow(_cursor, "modified");
          final int _cursorIndexOfDue = CursorUtil.getColumnIndexOrThrow(_cursor, "due");
          final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfFolderID = CursorUtil.getColumnIndexOrThrow(_cursor, "folderID");
          final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
          final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          // The two aliased folder columns are resolved like the Sketch columns. Their names must
          // match the AS aliases in the SQL.
          final int _cursorIndexOfFolderFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "folderFilename");
          final int _cursorIndexOfFolderColor = CursorUtil.getColumnIndexOrThrow(_cursor, "folderColor");
          final List<SketchWithFolder> _result = new ArrayList<SketchWithFolder>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final SketchWithFolder _item;
            final Sketch _tmpSketch;
            // The Sketch object is built unless all eleven Sketch columns are NULL, in which case
            // sketch stays null. With Sketch on the left side of the join, every row comes from a
            // Sketch row, so this branch depends on those columns being null together.
            if (! (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfFilename) && _cursor.isNull(_cursorIndexOfCreated) && _cursor.isNull(_cursorIndexOfModified) && _cursor.isNull(_cursorIndexOfDue) && _cursor.isNull(_cursorIndexOfCompleted) && _cursor.isNull(_cursorIndexOfText) && _cursor.isNull(_cursorIndexOfFolderID) && _cursor.isNull(_cursorIndexOfFavorite) && _cursor.isNull(_cursorIndexOfSequence) && _cursor.isNull(_cursorIndexOfStatus))) {
              _tmpSketch = new Sketch();
              _tmpSketch.id = _cursor.getLong(_cursorIndexOfId);
              _tmpSketch.filename = _cursor.getString(_cursorIndexOfFilename);
              final Long _tmp;
              if (_cursor.isNull(_cursorIndexOfCreated)) {
                _tmp = null;
              } else {
                _tmp = _cursor.getLong(_cursorIndexOfCreated);
              }
              _tmpSketch.created = __converters.fromTimestamp(_tmp);
              final Long _tmp_1;
              if (_cursor.isNull(_cursorIndexOfModified)) {
                _tmp_1 = null;
              } else {
                _tmp_1 = _cursor.getLong(_cursorIndexOfModified);
              }
              _tmpSketch.modified = __converters.fromTimestamp(_tmp_1);
              final Long _tmp_2;
              if (_cursor.isNull(_cursorIndexOfDue)) {
                _tmp_2 = null;
              } else {
                _tmp_2 = _cursor.getLong(_cursorIndexOfDue);
              }
              _tmpSketch.due = __converters.fromTimestamp(_tmp_2);
              final Long _tmp_3;
              if (_cursor.isNull(_cursorIndexOfCompleted)) {
                _tmp_3 = null;
              } else {
                _tmp_3 = _cursor.getLong(_cursorIndexOfCompleted);
              }
              _tmpSketch.completed = __converters.fromTimestamp(_tmp_3);
              _tmpSketch.text = _cursor.getString(_cursorIndexOfText);
              _tmpSketch.folderID = _cursor.getLong(_cursorIndexOfFolderID);
              final int _tmp_4;
              _tmp_4 = _cursor.getInt(_cursorIndexOfFavorite);
              _tmpSketch.favorite = _tmp_4 != 0;
              _tmpSketch.sequence = _cursor.getInt(_cursorIndexOfSequence);
              _tmpSketch.status = _cursor.getInt(_cursorIndexOfStatus);
            } else {
              // A null sketch still produces a SketchWithFolder entry, so callers must check the
              // sketch field before using it.
              _tmpSketch = null;
            }
            _item = new SketchWithFolder();
            // folderFilename is null when the LEFT JOIN found no folder for this sketch's
            // folderID, which is how a caller can tell that the sketch has no existing folder.
            _item.folderFilename = _cursor.getString(_cursorIndexOfFolderFilename);
            // folderColor is a plain int, so it has no null state. Use folderFilename, not the
            // color, to detect that no folder matched.
            _item.folderColor = _cursor.getInt(_cursorIndexOfFolderColor);
            _item.sketch = _tmpSketch;
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<Sketch>> loadAllCreated() {
    final String _sql = "SELECT * FROM Sketch ORDER BY created DESC, filename DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Watches Sketch only. Its result doesn't depend on Folder, so folder edits don't re-run it.
    return __db.getInvalidationTracker().createLiveData(new String[]{"Sketch"}, false, new Callable<List<Sketch>>() {
      @Override
      public List<Sketch> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfModified = CursorUtil.getColumnIndexOrThrow(_cursor, "modified");
          final int _cursorIndexOfDue = CursorUtil.getColumnIndexOrThrow(_cursor, "due");
          final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfFolderID = CursorUtil.getColumnIndexOrThrow(_cursor, "folderID");
          final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
          final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final List<Sketch> _result = new ArrayList<Sketch>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Sketch _item;
            _item = new Sketch();
            _item.id = _cursor.getLong(_cursorIndexOfId);
            _item.filename = _cursor.getString(_cursorIndexOfFilename);
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfCreated)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfCreated);
            }
            _item.created = __converters.fromTimestamp(_tmp);
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfModified)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfModified);
            }
            _item.modified = __converters.fromTimestamp(_tmp_1);
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfDue)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfDue);
            }
            _item.due = __converters.fromTimestamp(_tmp_2);
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfCompleted)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfCompleted);
            }
            _item.completed = __converters.fromTimestamp(_tmp_3);
            _item.text = _cursor.getString(_cursorIndexOfText);
            _item.folderID = _cursor.getLong(_cursorIndexOfFolderID);
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfFavorite);
            _item.favorite = _tmp_4 != 0;
            _item.sequence = _cursor.getInt(_cursorIndexOfSequence);
            _item.status = _cursor.getInt(_cursorIndexOfStatus);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<Sketch> loadAll2() {
    final String _sql = "SELECT * FROM Sketch";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Same guard as in the write methods, checked before the blocking query runs.
    __db.assertNotSuspendingTransaction();
    // The query runs immediately. The list below is a snapshot that won't follow later changes,
    // unlike the LiveData variants.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
      final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
      final int _cursorIndexOfModified = CursorUtil.getColumnIndexOrThrow(_cursor, "modified");
      final int _cursorIndexOfDue = CursorUtil.getColumnIndexOrThrow(_cursor, "due");
      final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfFolderID = CursorUtil.getColumnIndexOrThrow(_cursor, "folderID");
      final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
      final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final List<Sketch> _result = new ArrayList<Sketch>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Sketch _item;
        _item = new Sketch();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.filename = _cursor.getString(_cursorIndexOfFilename);
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfCreated)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfCreated);
        }
        _item.created = __converters.fromTimestamp(_tmp);
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfModified)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfModified);
        }
        _item.modified = __converters.fromTimestamp(_tmp_1);
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDue)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfDue);
        }
        _item.due = __converters.fromTimestamp(_tmp_2);
        final Long _tmp_3;
        if (_cursor.isNull(_cursorIndexOfCompleted)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getLong(_cursorIndexOfCompleted);
        }
        _item.completed = __converters.fromTimestamp(_tmp_3);
        _item.text = _cursor.getString(_cursorIndexOfText);
        _item.folderID = _cursor.getLong(_cursorIndexOfFolderID);
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfFavorite);
        _item.favorite = _tmp_4 != 0;
        _item.sequence = _cursor.getInt(_cursorIndexOfSequence);
        _item.status = _cursor.getInt(_cursorIndexOfStatus);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Unlike the LiveData reads, the pooled query is released as soon as the method finishes,
      // because nothing re-runs it.
      _statement.release();
    }
  }

  @Override
  public LiveData<List<Sketch>> loadSketchesByFolder(final String f) {
    // LIMIT 1 picks one folder id if several folders share the name, so sketches in the other
    // folders with that name are left out.
    final String _sql = "SELECT * FROM Sketch WHERE folderID = ( SELECT id FROM Folder WHERE filename = ? LIMIT 1) ORDER BY modified DESC, filename DESC";
    // One argument slot for f. It is bound once here, and every re-run of the LiveData reuses that
    // binding.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (f == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, f);
    }
    // Folder is watched because renaming or deleting the folder changes what the subquery resolves
    // to, even when no Sketch row changes.
    return __db.getInvalidationTracker().createLiveData(new String[]{"Sketch","Folder"}, false, new Callable<List<Sketch>>() {
      @Override
      public List<Sketch> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfModified = CursorUtil.getColumnIndexOrThrow(_cursor, "modified");
          final int _cursorIndexOfDue = CursorUtil.getColumnIndexOrThrow(_cursor, "due");
          final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfFolderID = CursorUtil.getColumnIndexOrThrow(_cursor, "folderID");
          final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
          final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final List<Sketch> _result = new ArrayList<Sketch>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Sketch _item;
            _item = new Sketch();
            _item.id = _cursor.getLong(_cursorIndexOfId);
            _item.filename = _cursor.getString(_cursorIndexOfFilename);
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfCreated)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfCreated);
            }
            _item.created = __converters.fromTimestamp(_tmp);
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfModified)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfModified);
            }
            _item.modified = __converters.fromTimestamp(_tmp_1);
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfDue)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfDue);
            }
            _item.due = __converters.fromTimestamp(_tmp_2);
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfCompleted)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfCompleted);
            }
            _item.completed = __converters.fromTimestamp(_tmp_3);
            _item.text = _cursor.getString(_cursorIndexOfText);
            _item.folderID = _cursor.getLong(_cursorIndexOfFolderID);
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfFavorite);
            _item.favorite = _tmp_4 != 0;
            _item.sequence = _cursor.getInt(_cursorIndexOfSequence);
            _item.status = _cursor.getInt(_cursorIndexOfStatus);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<SketchWithFolder>> loadSketchesByFolder2(final String f) {
    // The WHERE filter is the same as in loadSketchesByFolder. Only the selected columns and the
    // row type differ.
    final String _sql = "SELECT Sketch.*, Folder.filename AS folderFilename, Folder.color AS folderColor FROM Sketch LEFT JOIN Folder ON Sketch.folderID = Folder.id WHERE folderID = ( SELECT id FROM Folder WHERE filename = ? LIMIT 1) ORDER BY modified DESC, filename DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (f == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, f);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"Sketch","Folder"}, false, new Callable<List<SketchWithFolder>>() {
      @Override
      public List<SketchWithFolder> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfModified = CursorUtil.getColumnIndexOrThrow(_cursor, "modified");
          final int _cursorIndexOfDue = CursorUtil.getColumnIndexOrThrow(_cursor, "due");
          final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfFolderID = CursorUtil.getColumnIndexOrThrow(_cursor, "folderID");
          final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
          final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfFolderFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "folderFilename");
          final int _cursorIndexOfFolderColor = CursorUtil.getColumnIndexOrThrow(_cursor, "folderColor");
          final List<SketchWithFolder> _result = new ArrayList<SketchWithFolder>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final SketchWithFolder _item;
            final Sketch _tmpSketch;
            if (! (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfFilename) && _cursor.isNull(_cursorIndexOfCreated) && _cursor.isNull(_cursorIndexOfModified) && _cursor.isNull(_cursorIndexOfDue) && _cursor.isNull(_cursorIndexOfCompleted) && _cursor.isNull(_cursorIndexOfText) && _cursor.isNull(_cursorIndexOfFolderID) && _cursor.isNull(_cursorIndexOfFavorite) && _cursor.isNull(_cursorIndexOfSequence) && _cursor.isNull(_cursorIndexOfStatus))) {
              _tmpSketch = new Sketch();
              _tmpSketch.id = _cursor.getLong(_cursorIndexOfId);
              _tmpSketch.filename = _cursor.getString(_cursorIndexOfFilename);
              final Long _tmp;
              if (_cursor.isNull(_cursorIndexOfCreated)) {
                _tmp = null;
              } else {
                _tmp = _cursor.getLong(_cursorIndexOfCreated);
              }
              _tmpSketch.created = __converters.fromTimestamp(_tmp);
              final Long _tmp_1;
              if (_cursor.isNull(_cursorIndexOfModified)) {
                _tmp_1 = null;
              } else {
                _tmp_1 = _cursor.getLong(_cursorIndexOfModified);
              }
              _tmpSketch.modified = __converters.fromTimestamp(_tmp_1);
              final Long _tmp_2;
              if (_cursor.isNull(_cursorIndexOfDue)) {
                _tmp_2 = null;
              } else {
                _tmp_2 = _cursor.getLong(_cursorIndexOfDue);
              }
              _tmpSketch.due = __converters.fromTimestamp(_tmp_2);
              final Long _tmp_3;
              if (_cursor.isNull(_cursorIndexOfCompleted)) {
                _tmp_3 = null;
              } else {
                _tmp_3 = _cursor.getLong(_cursorIndexOfCompleted);
              }
              _tmpSketch.completed = __converters.fromTimestamp(_tmp_3);
              _tmpSketch.text = _cursor.getString(_cursorIndexOfText);
              _tmpSketch.folderID = _cursor.getLong(_cursorIndexOfFolderID);
              final int _tmp_4;
              _tmp_4 = _cursor.getInt(_cursorIndexOfFavorite);
              _tmpSketch.favorite = _tmp_4 != 0;
              _tmpSketch.sequence = _cursor.getInt(_cursorIndexOfSequence);
              _tmpSketch.status = _cursor.getInt(_cursorIndexOfStatus);
            } else {
              _tmpSketch = null;
            }
            _item = new SketchWithFolder();
            // folderFilename is read from the joined row, and folderColor with it.
            _item.folderFilename = _cursor.getString(_cursorIndexOfFolderFilename);
            _item.folderColor = _cursor.getInt(_cursorIndexOfFolderColor);
            _item.sketch = _tmpSketch;
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<Sketch>> loadSketchesByFolderSortByDueDate(final String f) {
    // Ties on due, including the group of sketches with no due date, are ordered by filename
    // descending.
    final String _sql = "SELECT * FROM Sketch WHERE folderID = ( SELECT id FROM Folder WHERE filename = ? LIMIT 1) ORDER BY due DESC, filename DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (f == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, f);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"Sketch","Folder"}, false, new Callable<List<Sketch>>() {
      @Override
      public List<Sketch> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfModified = CursorUtil.getColumnIndexOrThrow(_cursor, "modified");
          final int _cursorIndexOfDue = CursorUtil.getColumnIndexOrThrow(_cursor, "due");
          final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfFolderID = CursorUtil.getColumnIndexOrThrow(_cursor, "folderID");
          final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
          final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final List<Sketch> _result = new ArrayList<Sketch>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Sketch _item;
            _item = new Sketch();
            _item.id = _cursor.getLong(_cursorIndexOfId);
            _item.filename = _cursor.getString(_cursorIndexOfFilename);
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfCreated)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfCreated);
            }
            _item.created = __converters.fromTimestamp(_tmp);
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfModified)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfModified);
            }
            _item.modified = __converters.fromTimestamp(_tmp_1);
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfDue)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfDue);
            }
            _item.due = __converters.fromTimestamp(_tmp_2);
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfCompleted)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfCompleted);
            }
            _item.completed = __converters.fromTimestamp(_tmp_3);
            _item.text = _cursor.getString(_cursorIndexOfText);
            _item.folderID = _cursor.getLong(_cursorIndexOfFolderID);
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfFavorite);
            _item.favorite = _tmp_4 != 0;
            _item.sequence = _cursor.getInt(_cursorIndexOfSequence);
            _item.status = _cursor.getInt(_cursorIndexOfStatus);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<SketchWithFolder>> loadSketchesByFolderSortByDueDate2(final String f) {
    final String _sql = "SELECT Sketch.*, Folder.filename AS folderFilename, Folder.color AS folderColor FROM Sketch LEFT JOIN Folder ON Sketch.folderID = Folder.id WHERE folderID = ( SELECT id FROM Folder WHERE filename = ? LIMIT 1) ORDER BY due DESC, filename DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (f == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, f);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"Sketch","Folder"}, false, new Callable<List<SketchWithFolder>>() {
      @Override
      public List<SketchWithFolder> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfModified = CursorUtil.getColumnIndexOrThrow(_cursor, "modified");
          final int _cursorIndexOfDue = CursorUtil.getColumnIndexOrThrow(_cursor, "due");
          final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfFolderID = CursorUtil.getColumnIndexOrThrow(_cursor, "folderID");
          final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
          final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfFolderFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "folderFilename");
          final int _cursorIndexOfFolderColor = CursorUtil.getColumnIndexOrThrow(_cursor, "folderColor");
          final List<SketchWithFolder> _result = new ArrayList<SketchWithFolder>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final SketchWithFolder _item;
            final Sketch _tmpSketch;
            if (! (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfFilename) && _cursor.isNull(_cursorIndexOfCreated) && _cursor.isNull(_cursorIndexOfModified) && _cursor.isNull(_cursorIndexOfDue) && _cursor.isNull(_cursorIndexOfCompleted) && _cursor.isNull(_cursorIndexOfText) && _cursor.isNull(_cursorIndexOfFolderID) && _cursor.isNull(_cursorIndexOfFavorite) && _cursor.isNull(_cursorIndexOfSequence) && _cursor.isNull(_cursorIndexOfStatus))) {
              _tmpSketch = new Sketch();
              _tmpSketch.id = _cursor.getLong(_cursorIndexOfId);
              _tmpSketch.filename = _cursor.getString(_cursorIndexOfFilename);
              final Long _tmp;
              if (_cursor.isNull(_cursorIndexOfCreated)) {
                _tmp = null;
              } else {
                _tmp = _cursor.getLong(_cursorIndexOfCreated);
              }
              _tmpSketch.created = __converters.fromTimestamp(_tmp);
              final Long _tmp_1;
              if (_cursor.isNull(_cursorIndexOfModified)) {
                _tmp_1 = null;
              } else {
                _tmp_1 = _cursor.getLong(_cursorIndexOfModified);
              }
              _tmpSketch.modified = __converters.fromTimestamp(_tmp_1);
              final Long _tmp_2;
              if (_cursor.isNull(_cursorIndexOfDue)) {
                _tmp_2 = null;
              } else {
                _tmp_2 = _cursor.getLong(_cursorIndexOfDue);
              }
              _tmpSketch.due = __converters.fromTimestamp(_tmp_2);
              final Long _tmp_3;
              if (_cursor.isNull(_cursorIndexOfCompleted)) {
                _tmp_3 = null;
              } else {
                _tmp_3 = _cursor.getLong(_cursorIndexOfCompleted);
              }
              _tmpSketch.completed = __converters.fromTimestamp(_tmp_3);
              _tmpSketch.text = _cursor.getString(_cursorIndexOfText);
              _tmpSketch.folderID = _cursor.getLong(_cursorIndexOfFolderID);
              final int _tmp_4;
              _tmp_4 = _cursor.getInt(_cursorIndexOfFavorite);
              _tmpSketch.favorite = _tmp_4 != 0;
              _tmpSketch.sequence = _cursor.getInt(_cursorIndexOfSequence);
              _tmpSketch.status = _cursor.getInt(_cursorIndexOfStatus);
            } else {
              _tmpSketch = null;
            }
            _item = new SketchWithFolder();
            _item.folderFilename = _cursor.getString(_cursorIndexOfFolderFilename);
            _item.folderColor = _cursor.getInt(_cursorIndexOfFolderColor);
            _item.sketch = _tmpSketch;
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<Sketch>> loadSketchesWoFolders() {
    final String _sql = "SELECT * FROM Sketch WHERE folderID NOT IN ( SELECT id FROM Folder ) ORDER BY modified DESC, filename DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Folder is watched because creating or deleting a folder can move sketches into or out of
    // this result.
    return __db.getInvalidationTracker().createLiveData(new String[]{"Sketch","Folder"}, false, new Callable<List<Sketch>>() {
      @Override
      public List<Sketch> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfModified = CursorUtil.getColumnIndexOrThrow(_cursor, "modified");
          final int _cursorIndexOfDue = CursorUtil.getColumnIndexOrThrow(_cursor, "due");
          final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfFolderID = CursorUtil.getColumnIndexOrThrow(_cursor, "folderID");
          final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
          final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final List<Sketch> _result = new ArrayList<Sketch>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Sketch _item;
            _item = new Sketch();
            _item.id = _cursor.getLong(_cursorIndexOfId);
            _item.filename = _cursor.getString(_cursorIndexOfFilename);
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfCreated)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfCreated);
            }
            _item.created = __converters.fromTimestamp(_tmp);
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfModified)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfModified);
            }
            _item.modified = __converters.fromTimestamp(_tmp_1);
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfDue)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfDue);
            }
            _item.due = __converters.fromTimestamp(_tmp_2);
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfCompleted)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfCompleted);
            }
            _item.completed = __converters.fromTimestamp(_tmp_3);
            _item.text = _cursor.getString(_cursorIndexOfText);
            _item.folderID = _cursor.getLong(_cursorIndexOfFolderID);
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfFavorite);
            _item.favorite = _tmp_4 != 0;
            _item.sequence = _cursor.getInt(_cursorIndexOfSequence);
            _item.status = _cursor.getInt(_cursorIndexOfStatus);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<SketchWithFolder>> loadSketchesWoFolders2() {
    // The join adds no information here beyond the SketchWithFolder shape, which lets callers
    // handle this list with the same code as the other joined reads.
    final String _sql = "SELECT Sketch.*, Folder.filename AS folderFilename, Folder.color AS folderColor FROM Sketch LEFT JOIN Folder ON Sketch.folderID = Folder.id WHERE folderID NOT IN ( SELECT id FROM Folder ) ORDER BY modified DESC, filename DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"Sketch","Folder"}, false, new Callable<List<SketchWithFolder>>() {
      @Override
      public List<SketchWithFolder> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfModified = CursorUtil.getColumnIndexOrThrow(_cursor, "modified");
          final int _cursorIndexOfDue = CursorUtil.getColumnIndexOrThrow(_cursor, "due");
          final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfFolderID = CursorUtil.getColumnIndexOrThrow(_cursor, "folderID");
          final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
          final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfFolderFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "folderFilename");
          final int _cursorIndexOfFolderColor = CursorUtil.getColumnIndexOrThrow(_cursor, "folderColor");
          final List<SketchWithFolder> _result = new ArrayList<SketchWithFolder>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final SketchWithFolder _item;
            final Sketch _tmpSketch;
            if (! (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfFilename) && _cursor.isNull(_cursorIndexOfCreated) && _cursor.isNull(_cursorIndexOfModified) && _cursor.isNull(_cursorIndexOfDue) && _cursor.isNull(_cursorIndexOfCompleted) && _cursor.isNull(_cursorIndexOfText) && _cursor.isNull(_cursorIndexOfFolderID) && _cursor.isNull(_cursorIndexOfFavorite) && _cursor.isNull(_cursorIndexOfSequence) && _cursor.isNull(_cursorIndexOfStatus))) {
              _tmpSketch = new Sketch();
              _tmpSketch.id = _cursor.getLong(_cursorIndexOfId);
              _tmpSketch.filename = _cursor.getString(_cursorIndexOfFilename);
              final Long _tmp;
              if (_cursor.isNull(_cursorIndexOfCreated)) {
                _tmp = null;
              } else {
                _tmp = _cursor.getLong(_cursorIndexOfCreated);
              }
              _tmpSketch.created = __converters.fromTimestamp(_tmp);
              final Long _tmp_1;
              if (_cursor.isNull(_cursorIndexOfModified)) {
                _tmp_1 = null;
              } else {
                _tmp_1 = _cursor.getLong(_cursorIndexOfModified);
              }
              _tmpSketch.modified = __converters.fromTimestamp(_tmp_1);
              final Long _tmp_2;
              if (_cursor.isNull(_cursorIndexOfDue)) {
                _tmp_2 = null;
              } else {
                _tmp_2 = _cursor.getLong(_cursorIndexOfDue);
              }
              _tmpSketch.due = __converters.fromTimestamp(_tmp_2);
              final Long _tmp_3;
              if (_cursor.isNull(_cursorIndexOfCompleted)) {
                _tmp_3 = null;
              } else {
                _tmp_3 = _cursor.getLong(_cursorIndexOfCompleted);
              }
              _tmpSketch.completed = __converters.fromTimestamp(_tmp_3);
              _tmpSketch.text = _cursor.getString(_cursorIndexOfText);
              _tmpSketch.folderID = _cursor.getLong(_cursorIndexOfFolderID);
              final int _tmp_4;
              _tmp_4 = _cursor.getInt(_cursorIndexOfFavorite);
              _tmpSketch.favorite = _tmp_4 != 0;
              _tmpSketch.sequence = _cursor.getInt(_cursorIndexOfSequence);
              _tmpSketch.status = _cursor.getInt(_cursorIndexOfStatus);
            } else {
              _tmpSketch = null;
            }
            _item = new SketchWithFolder();
            _item.folderFilename = _cursor.getString(_cursorIndexOfFolderFilename);
            _item.folderColor = _cursor.getInt(_cursorIndexOfFolderColor);
            _item.sketch = _tmpSketch;
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<Sketch> loadForDate(final Date start, final Date end) {
    // Rows with a NULL due never satisfy the comparisons, so sketches without a due date never
    // appear in this result.
    final String _sql = "SELECT * FROM Sketch WHERE due >= ? AND due < ? ORDER BY filename ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Both bounds go through the same converter as the stored due values, so the comparison is
    // made between timestamps in the same units.
    final Long _tmp = __converters.dateToTimestamp(start);
    if (_tmp == null) {
      // If a bound converts to null, NULL is bound. due >= NULL is never true, so the result is
      // then an empty list.
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    _argIndex = 2;
    final Long _tmp_1 = __converters.dateToTimestamp(end);
    if (_tmp_1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_1);
    }
    // Arguments are bound before the guard and the query. The pooled query is released in the
    // finally block, whether the mapping succeeds or throws.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
      final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
      final int _cursorIndexOfModified = CursorUtil.getColumnIndexOrThrow(_cursor, "modified");
      final int _cursorIndexOfDue = CursorUtil.getColumnIndexOrThrow(_cursor, "due");
      final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfFolderID = CursorUtil.getColumnIndexOrThrow(_cursor, "folderID");
      final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
      final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final List<Sketch> _result = new ArrayList<Sketch>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Sketch _item;
        _item = new Sketch();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.filename = _cursor.getString(_cursorIndexOfFilename);
        // The temporaries here are numbered from _tmp_2 because _tmp and _tmp_1 already hold the
        // converted bounds in this method.
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfCreated)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfCreated);
        }
        _item.created = __converters.fromTimestamp(_tmp_2);
        final Long _tmp_3;
        if (_cursor.isNull(_cursorIndexOfModified)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getLong(_cursorIndexOfModified);
        }
        _item.modified = __converters.fromTimestamp(_tmp_3);
        final Long _tmp_4;
        if (_cursor.isNull(_cursorIndexOfDue)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getLong(_cursorIndexOfDue);
        }
        _item.due = __converters.fromTimestamp(_tmp_4);
        final Long _tmp_5;
        if (_cursor.isNull(_cursorIndexOfCompleted)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getLong(_cursorIndexOfCompleted);
        }
        _item.completed = __converters.fromTimestamp(_tmp_5);
        _item.text = _cursor.getString(_cursorIndexOfText);
        _item.folderID = _cursor.getLong(_cursorIndexOfFolderID);
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfFavorite);
        _item.favorite = _tmp_6 != 0;
        _item.sequence = _cursor.getInt(_cursorIndexOfSequence);
        _item.status = _cursor.getInt(_cursorIndexOfStatus);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<SketchWithFolder> loadForDate2(final Date start, final Date end) {
    final String _sql = "SELECT Sketch.*, Folder.filename AS folderFilename, Folder.color AS folderColor FROM Sketch LEFT JOIN Folder ON Sketch.folderID = Folder.id WHERE Sketch.due >= ? AND Sketch.due < ? ORDER BY Sketch.filename ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    final Long _tmp = __converters.dateToTimestamp(start);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    _argIndex = 2;
    final Long _tmp_1 = __converters.dateToTimestamp(end);
    if (_tmp_1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_1);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
      final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
      final int _cursorIndexOfModified = CursorUtil.getColumnIndexOrThrow(_cursor, "modified");
      final int _cursorIndexOfDue = CursorUtil.getColumnIndexOrThrow(_cursor, "due");
      final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfFolderID = CursorUtil.getColumnIndexOrThrow(_cursor, "folderID");
      final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
      final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfFolderFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "folderFilename");
      final int _cursorIndexOfFolderColor = CursorUtil.getColumnIndexOrThrow(_cursor, "folderColor");
      final List<SketchWithFolder> _result = new ArrayList<SketchWithFolder>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SketchWithFolder _item;
        final Sketch _tmpSketch;
        // The same null-sketch rule as the other joined reads applies. Every entry's sketch field
        // should still be checked before use.
        if (! (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfFilename) && _cursor.isNull(_cursorIndexOfCreated) && _cursor.isNull(_cursorIndexOfModified) && _cursor.isNull(_cursorIndexOfDue) && _cursor.isNull(_cursorIndexOfCompleted) && _cursor.isNull(_cursorIndexOfText) && _cursor.isNull(_cursorIndexOfFolderID) && _cursor.isNull(_cursorIndexOfFavorite) && _cursor.isNull(_cursorIndexOfSequence) && _cursor.isNull(_cursorIndexOfStatus))) {
          _tmpSketch = new Sketch();
          _tmpSketch.id = _cursor.getLong(_cursorIndexOfId);
          _tmpSketch.filename = _cursor.getString(_cursorIndexOfFilename);
          final Long _tmp_2;
          if (_cursor.isNull(_cursorIndexOfCreated)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getLong(_cursorIndexOfCreated);
          }
          _tmpSketch.created = __converters.fromTimestamp(_tmp_2);
          final Long _tmp_3;
          if (_cursor.isNull(_cursorIndexOfModified)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _cursor.getLong(_cursorIndexOfModified);
          }
          _tmpSketch.modified = __converters.fromTimestamp(_tmp_3);
          final Long _tmp_4;
          if (_cursor.isNull(_cursorIndexOfDue)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _cursor.getLong(_cursorIndexOfDue);
          }
          _tmpSketch.due = __converters.fromTimestamp(_tmp_4);
          final Long _tmp_5;
          if (_cursor.isNull(_cursorIndexOfCompleted)) {
            _tmp_5 = null;
          } else {
            _tmp_5 = _cursor.getLong(_cursorIndexOfCompleted);
          }
          _tmpSketch.completed = __converters.fromTimestamp(_tmp_5);
          _tmpSketch.text = _cursor.getString(_cursorIndexOfText);
          _tmpSketch.folderID = _cursor.getLong(_cursorIndexOfFolderID);
          final int _tmp_6;
          _tmp_6 = _cursor.getInt(_cursorIndexOfFavorite);
          _tmpSketch.favorite = _tmp_6 != 0;
          _tmpSketch.sequence = _cursor.getInt(_cursorIndexOfSequence);
          _tmpSketch.status = _cursor.getInt(_cursorIndexOfStatus);
        } else {
          _tmpSketch = null;
        }
        _item = new SketchWithFolder();
        _item.folderFilename = _cursor.getString(_cursorIndexOfFolderFilename);
        _item.folderColor = _cursor.getInt(_cursorIndexOfFolderColor);
        _item.sketch = _tmpSketch;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<Sketch> load(final String path) {
    // LIMIT 1 means that if several rows share the filename, one of them is returned, with no
    // ORDER BY to say which.
    final String _sql = "SELECT * FROM Sketch WHERE filename = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (path == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, path);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"Sketch"}, false, new Callable<Sketch>() {
      @Override
      public Sketch call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfModified = CursorUtil.getColumnIndexOrThrow(_cursor, "modified");
          final int _cursorIndexOfDue = CursorUtil.getColumnIndexOrThrow(_cursor, "due");
          final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfFolderID = CursorUtil.getColumnIndexOrThrow(_cursor, "folderID");
          final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
          final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final Sketch _result;
          // moveToFirst fails on an empty result, which is how a missing filename, or a null path,
          // becomes a null result instead of an exception.
          if(_cursor.moveToFirst()) {
            _result = new Sketch();
            _result.id = _cursor.getLong(_cursorIndexOfId);
            _result.filename = _cursor.getString(_cursorIndexOfFilename);
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfCreated)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfCreated);
            }
            _result.created = __converters.fromTimestamp(_tmp);
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfModified)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfModified);
            }
            _result.modified = __converters.fromTimestamp(_tmp_1);
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfDue)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfDue);
            }
            _result.due = __converters.fromTimestamp(_tmp_2);
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfCompleted)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfCompleted);
            }
            _result.completed = __converters.fromTimestamp(_tmp_3);
            _result.text = _cursor.getString(_cursorIndexOfText);
            _result.folderID = _cursor.getLong(_cursorIndexOfFolderID);
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfFavorite);
            _result.favorite = _tmp_4 != 0;
            _result.sequence = _cursor.getInt(_cursorIndexOfSequence);
            _result.status = _cursor.getInt(_cursorIndexOfStatus);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Sketch load2(final String path) {
    final String _sql = "SELECT * FROM Sketch WHERE filename = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (path == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, path);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
      final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
      final int _cursorIndexOfModified = CursorUtil.getColumnIndexOrThrow(_cursor, "modified");
      final int _cursorIndexOfDue = CursorUtil.getColumnIndexOrThrow(_cursor, "due");
      final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfFolderID = CursorUtil.getColumnIndexOrThrow(_cursor, "folderID");
      final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
      final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final Sketch _result;
      if(_cursor.moveToFirst()) {
        _result = new Sketch();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        _result.filename = _cursor.getString(_cursorIndexOfFilename);
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfCreated)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfCreated);
        }
        _result.created = __converters.fromTimestamp(_tmp);
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfModified)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfModified);
        }
        _result.modified = __converters.fromTimestamp(_tmp_1);
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDue)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfDue);
        }
        _result.due = __converters.fromTimestamp(_tmp_2);
        final Long _tmp_3;
        if (_cursor.isNull(_cursorIndexOfCompleted)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getLong(_cursorIndexOfCompleted);
        }
        _result.completed = __converters.fromTimestamp(_tmp_3);
        _result.text = _cursor.getString(_cursorIndexOfText);
        _result.folderID = _cursor.getLong(_cursorIndexOfFolderID);
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfFavorite);
        _result.favorite = _tmp_4 != 0;
        _result.sequence = _cursor.getInt(_cursorIndexOfSequence);
        _result.status = _cursor.getInt(_cursorIndexOfStatus);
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
  public long idByFilename(final String path) {
    // Only the id column is selected, so the result is read by position 0 rather than by column
    // name.
    final String _sql = "SELECT id FROM Sketch WHERE filename = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (path == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, path);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      if(_cursor.moveToFirst()) {
        // getLong(0) reads the single selected column of the first row.
        _result = _cursor.getLong(0);
      } else {
        // 0 stands for "not found". Callers compare against 0 rather than expecting an exception
        // or null.
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
