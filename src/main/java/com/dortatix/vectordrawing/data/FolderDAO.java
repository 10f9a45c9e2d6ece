/*
 * A Room DAO over the Folder table, carried out by FolderDAO_Impl. Most lookups and updates select
 * rows by filename, loadAll gives an observable list in sequence order, and save inserts or
 * replaces a whole row.
 */
package com.dortatix.vectordrawing.data;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface FolderDAO {

    // Queries

    @Query("SELECT * FROM Folder ORDER BY sequence ASC")
    LiveData<List<Folder>> loadAll();

    /**
     * A one-time read in no set order, unlike the observed list from loadAll.
     */
    @Query("SELECT * FROM Folder")
    List<Folder> loadAll2();

    @Query("SELECT * FROM Folder WHERE filename = :filename LIMIT 1")
    Folder load(String filename);

    @Query("SELECT id FROM Folder WHERE filename = :filename LIMIT 1")
    long idByFilename(String filename);

    /**
     * Sketches whose folderID matches no folder id, such as -1, join to no row.
     */
    @Query("SELECT Folder.* FROM Folder INNER JOIN Sketch ON Folder.id = Sketch.folderID WHERE Sketch.id = :sketchID LIMIT 1")
    Folder loadBySketch(long sketchID);

    @Query("SELECT isCalendar FROM Folder WHERE filename = :filename LIMIT 1")
    boolean isCalendar(String filename);

    /**
     * On an empty table, SQL's MAX gives NULL rather than a number.
     */
    @Query("SELECT MAX(sequence) FROM Folder")
    int getMaxSequence();

    // Update queries

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void save(Folder f);

    /**
     * The update touches every folder with this filename, because the Folder table has no unique
     * index on filename.
     */
    @Query("UPDATE Folder SET isCalendar = :isCalendar WHERE filename = :filename")
    void changeCalendar(String filename, boolean isCalendar);

    @Query("UPDATE Folder SET color = :color WHERE filename = :filename")
    void changeColor(String filename, int color);

    // Delete queries

    @Query("DELETE FROM Folder WHERE filename = :filename")
    void delete(String filename);
}
