/*
 * Declares the Room queries and writes for the Sketch table. Methods whose names end in 2 join
 * Folder and return SketchWithFolder rows carrying the folder's filename and color. LiveData
 * results are re-emitted when the underlying tables change, while the other methods run as
 * blocking calls. Updates and deletes select rows by filename, which the unique index on Sketch
 * limits to one row.
 */
package com.dortatix.vectordrawing.data;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.Date;
import java.util.List;

@Dao
public interface SketchDAO {

    // Queries

    @Query("SELECT * FROM Sketch")
    List<Sketch> loadAll2();

    @Query("SELECT * FROM Sketch ORDER BY modified DESC")
    LiveData<List<Sketch>> loadAllModified();

    /**
     * LEFT JOIN keeps sketches whose folderID matches no folder, with folderFilename null; the
     * INNER JOIN variants below drop such sketches.
     */
    @Query("SELECT Sketch.*, Folder.filename as folderFilename, Folder.color as folderColor FROM Sketch LEFT JOIN Folder ON Sketch.folderID = Folder.id ORDER BY Sketch.created DESC")
    LiveData<List<SketchWithFolder>> loadAllModified2();

    /**
     * Half-open range: start is included and end excluded, so adjacent ranges never return the
     * same sketch twice.
     */
    @Query("SELECT * FROM Sketch WHERE modified >= :start and modified < :end ORDER BY modified DESC")
    List<Sketch> loadForDate(Date start, Date end);

    @Query("SELECT Sketch.*, Folder.filename as folderFilename, Folder.color as folderColor FROM Sketch INNER JOIN Folder ON Sketch.folderID = Folder.id  WHERE modified >= :start and modified < :end ORDER BY modified DESC")
    List<SketchWithFolder> loadForDate2(Date start, Date end);

    @Query("SELECT * FROM Sketch WHERE filename = :filename LIMIT 1")
    LiveData<Sketch> load(String filename);

    @Query("SELECT * FROM Sketch WHERE filename = :filename LIMIT 1")
    Sketch load2(String filename);

    @Query("SELECT * FROM Sketch WHERE folderID = :folderID ORDER BY modified DESC")
    LiveData<List<Sketch>> loadSketchesByFolder(String folderID);

    @Query("SELECT Sketch.*, Folder.filename as folderFilename, Folder.color as folderColor FROM Sketch INNER JOIN Folder ON Sketch.folderID = Folder.id WHERE folderID = :folderID ORDER BY modified DESC")
    LiveData<List<SketchWithFolder>> loadSketchesByFolder2(String folderID);

    /**
     * Sketches with no due date hold NULL, which SQLite sorts last in descending order.
     */
    @Query("SELECT * FROM Sketch WHERE folderID = :folderID ORDER BY due DESC")
    LiveData<List<Sketch>> loadSketchesByFolderSortByDueDate(String folderID);

    @Query("SELECT Sketch.*, Folder.filename as folderFilename, Folder.color as folderColor FROM Sketch INNER JOIN Folder ON Sketch.folderID = Folder.id WHERE folderID = :folderID ORDER BY due DESC")
    LiveData<List<SketchWithFolder>> loadSketchesByFolderSortByDueDate2(String folderID);

    @Query("SELECT * FROM Sketch WHERE folderID = -100 ORDER BY modified DESC")
    LiveData<List<Sketch>> loadSketchesWoFolders();

    @Query("SELECT Sketch.*, Folder.filename as folderFilename, Folder.color as folderColor FROM Sketch INNER JOIN Folder ON Sketch.folderID = Folder.id WHERE folderID = -100 ORDER BY modified DESC")
    LiveData<List<SketchWithFolder>> loadSketchesWoFolders2();

    @Query("SELECT * FROM Sketch ORDER BY created ASC")
    LiveData<List<Sketch>> loadAllCreated();

    @Query("SELECT id FROM Sketch WHERE filename = :filename LIMIT 1")
    long idByFilename(String filename);

    // Update queries

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void save(Sketch sketch);

    /**
     * Rewrites only the modified date; a null filename matches no row, so nothing changes.
     */
    @Query("UPDATE Sketch SET modified = :modified WHERE filename = :filename")
    void update(String filename, Date modified);

    @Query("UPDATE Sketch SET due = :due WHERE filename = :filename")
    void updateDueDate(String filename, Date due);

    /**
     * Moves a sketch by rewriting folderID; because of the CASCADE on that key, the sketch is then
     * deleted along with its new folder.
     */
    @Query("UPDATE Sketch SET folderID = :folderID WHERE filename = :filename")
    void updateFolder(String filename, long folderID);

    // Delete queries

    @Query("DELETE FROM Sketch WHERE filename = :filename")
    void delete(String filename);
}
