/*
 * The concrete database that Room opens. It creates the Sketch and Folder tables with their
 * indexes, and on each open it checks that the tables on disk match the layout it expects. Its
 * invalidation tracker watches both tables so that observed queries refresh. It also builds one
 * DAO of each kind on first use, guarded by this instance's lock.
 */
package com.dortatix.vectordrawing.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Written by hand in the form Room's processor gives, which does not run in this build.
 * Room.databaseBuilder finds this class by its name. The foreign_keys pragma is never turned on:
 * new sketches are saved with folderID -1, which names no folder.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // volatile lets the unlocked first check in sketchDAO see a DAO that another thread has fully
  // built.
  private volatile SketchDAO _sketchDAO;

  private volatile FolderDAO _folderDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 must equal the version in AppDatabase's @Database annotation. The hash string passed
    // after this delegate is the schema identity that RoomOpenHelper stores in the file and
    // compares on later opens, so it has to change together with the schema below.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every column, default, key and constraint here must agree with the TableInfo built in
        // onValidateSchema, or the first open after a change fails validation.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Sketch` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `filename` TEXT, `created` INTEGER, `modified` INTEGER, `due` INTEGER, `completed` INTEGER, `text` TEXT, `folderID` INTEGER NOT NULL DEFAULT -1, `favorite` INTEGER NOT NULL, `sequence` INTEGER NOT NULL, `status` INTEGER NOT NULL, FOREIGN KEY(`folderID`) REFERENCES `Folder`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_Sketch_folderID` ON `Sketch` (`folderID`)");
        // A unique index: a second sketch with an existing filename cannot be inserted, while
        // several NULL filenames are allowed, as SQLite treats NULLs as distinct.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Sketch_filename` ON `Sketch` (`filename`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_Sketch_modified` ON `Sketch` (`modified`)");
        // Folder is created after Sketch; SQLite accepts a foreign key that names a table which
        // does not exist yet.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Folder` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `filename` TEXT, `sequence` INTEGER NOT NULL, `text` TEXT, `isCalendar` INTEGER NOT NULL, `color` INTEGER NOT NULL)");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `Sketch`");
        _db.execSQL("DROP TABLE IF EXISTS `Folder`");
      }

      // Nothing runs after the tables are first created, so new databases start empty.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open connection is handed to RoomDatabase, and the invalidation tracker starts on
        // it; observed queries depend on this to refresh.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each Column holds the name, the type, whether it is NOT NULL, its primary key position
        // (1 for id, 0 for the rest) and its default. For folderID that is true, 0 and "-1",
        // matching DEFAULT -1 above.
        final HashMap<String, TableInfo.Column> _columnsSketch = new HashMap<String, TableInfo.Column>(11);
        _columnsSketch.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSketch.put("filename", new TableInfo.Column("filename", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSketch.put("created", new TableInfo.Column("created", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSketch.put("modified", new TableInfo.Column("modified", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSketch.put("due", new TableInfo.Column("due", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSketch.put("completed", new TableInfo.Column("completed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSketch.put("text", new TableInfo.Column("text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSketch.put("folderID", new TableInfo.Column("folderID", "INTEGER", true, 0, "-1", TableInfo.CREATED_FROM_ENTITY));
        _columnsSketch.put("favorite", new TableInfo.Column("favorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSketch.put("sequence", new TableInfo.Column("sequence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSketch.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSketch = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are the parent table, the on-delete action, the on-update action, the
        // child columns and the parent columns, matching the clause in createAllTables.
        _foreignKeysSketch.add(new TableInfo.ForeignKey("Folder", "CASCADE", "NO ACTION", Arrays.asList("folderID"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesSketch = new HashSet<TableInfo.Index>(3);
        _indicesSketch.add(new TableInfo.Index("index_Sketch_folderID", false, Arrays.asList("folderID")));
        // true marks the filename index as unique, as in the CREATE UNIQUE INDEX above.
        _indicesSketch.add(new TableInfo.Index("index_Sketch_filename", true, Arrays.asList("filename")));
        _indicesSketch.add(new TableInfo.Index("index_Sketch_modified", false, Arrays.asList("modified")));
        final TableInfo _infoSketch = new TableInfo("Sketch", _columnsSketch, _foreignKeysSketch, _indicesSketch);
        // TableInfo.read takes the live schema from the database, and equals compares columns,
        // foreign keys and indexes. On a mismatch, Room stops the open and shows the expected and
        // found text.
        final TableInfo _existingSketch = TableInfo.read(_db, "Sketch");
        if (! _infoSketch.equals(_existingSketch)) {
          return new RoomOpenHelper.ValidationResult(false, "Sketch(com.dortatix.vectordrawing.data.Sketch).\n"
                  + " Expected:\n" + _infoSketch + "\n"
                  + " Found:\n" + _existingSketch);
        }
        final HashMap<String, TableInfo.Column> _columnsFolder = new HashMap<String, TableInfo.Column>(6);
        _columnsFolder.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFolder.put("filename", new TableInfo.Column("filename", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFolder.put("sequence", new TableInfo.Column("sequence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFolder.put("text", new TableInfo.Column("text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFolder.put("isCalendar", new TableInfo.Column("isCalendar", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFolder.put("color", new TableInfo.Column("color", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Folder has no foreign keys or indexes, so both sets are empty; an index added in
        // createAllTables would have to be added here too.
        final HashSet<TableInfo.ForeignKey> _foreignKeysFolder = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFolder = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFolder = new TableInfo("Folder", _columnsFolder, _foreignKeysFolder, _indicesFolder);
        final TableInfo _existingFolder = TableInfo.read(_db, "Folder");
        if (! _infoFolder.equals(_existingFolder)) {
          return new RoomOpenHelper.ValidationResult(false, "Folder(com.dortatix.vectordrawing.data.Folder).\n"
                  + " Expected:\n" + _infoFolder + "\n"
                  + " Found:\n" + _existingFolder);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "5c1f3a0b8e2d4f6a9b7c0d1e2f3a4b5c");
    // Builds the SQLite helper under the database name given to Room.databaseBuilder, using the
    // callback above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only changes to the tables named here notify observers; a new table has to be added to this
    // list.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Sketch", "Folder");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Both deletes run in one transaction, so a failure part way leaves both tables unchanged.
      _db.execSQL("DELETE FROM `Sketch`");
      _db.execSQL("DELETE FROM `Folder`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public SketchDAO sketchDAO() {
    // Fast path without taking the lock once the DAO exists; the synchronized block below builds
    // it only once.
    if (_sketchDAO != null) {
      return _sketchDAO;
    }
    synchronized (this) {
      if (_sketchDAO == null) {
        _sketchDAO = new SketchDAO_Impl(this);
      }
      return _sketchDAO;
    }
  }

  @Override
  public FolderDAO folderDAO() {
    if (_folderDAO != null) {
      return _folderDAO;
    }
    synchronized (this) {
      if (_folderDAO == null) {
        _folderDAO = new FolderDAO_Impl(this);
      }
      return _folderDAO;
    }
  }
}
