package com.dortatix.vectordrawing.data;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.dortatix.vectordrawing.Utils;

import java.util.Objects;

/**
 * A folder is itself a sketch file: filename names the sketch shown on its card.
 */
@Entity(tableName = "Folder")
public class Folder {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String filename;
    public int sequence;
    public String text;
    public boolean isCalendar;
    public int color;

    // Equal when every column matches; the folder list's DiffUtil compares with this.
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        Folder that = (Folder) other;
        return id == that.id
                && Utils.stringsEqual(filename, that.filename)
                && sequence == that.sequence
                && Utils.stringsEqual(text, that.text)
                && isCalendar == that.isCalendar
                && color == that.color;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, filename, sequence, text, isCalendar, color);
    }
}
