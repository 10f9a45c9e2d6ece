/*
 * Defines the Room entity for a sketch row, tied to a Folder through folderID so that deleting a
 * folder also deletes its sketches. The nested CompactSketch turns sketch lists into JSON and back
 * using only filename and modified. updateNThumb renders a missing thumbnail file before passing
 * the new modified date to the view model.
 */
package com.dortatix.vectordrawing.data;

import static androidx.room.ForeignKey.CASCADE;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.dortatix.drawingsketch.RenderUtils;
import com.dortatix.drawingsketch.data.VectorData;
import com.dortatix.vectordrawing.Utils;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The unique index on filename allows one sketch per filename, so a REPLACE insert with an
 * existing filename replaces that row.
 */
@Entity(
        tableName = "Sketch"
        ,indices = {@Index("folderID"), @Index(value = "filename", unique = true), @Index(value = "modified")}
        ,foreignKeys = @ForeignKey(
        onDelete = CASCADE,
        entity = Folder.class,
        parentColumns = "id",
        childColumns = "folderID"
))
public class Sketch {
    public String filename;
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String text;
    public Date modified;
    public Date created;
    public Date due;
    public int sequence;
    public boolean favorite;
    public int status;
    public Date completed;
    // Defaults to -1 both in Java and as the column default for rows inserted without a value.
    @ColumnInfo(defaultValue = "-1")
    public long folderID = -1;

    @NonNull
    @Override
    public String toString() {
        return filename + ' ' + id  + ' ' + modified;
    }

    // Two sketches are equal when filename, created, modified, due, text, folderID and favorite
    // all match; id, sequence, status and completed are ignored. This sketch's filename must not
    // be null, because equals is called on it.
    @Override
    public boolean equals(Object other){
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        Sketch that = (Sketch) other;
        return !this.filename.equals(that.filename)
                || !Utils.datesEqual(this.created, that.created)
                || !Utils.datesEqual(this.modified, that.modified)
                || !Utils.datesEqual(this.due, that.due)
                || !Utils.stringsEqual(this.text, that.text)
                || this.folderID != that.folderID
                || this.favorite != that.favorite ? false : true;
    }

    // Gson-based export and import of sketch lists.
    public static class CompactSketch {

        public static final String DEFAULT_NAME = "sketches";

        // Only the filename and modified fields are serialized
        static Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .setExclusionStrategies(new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipClass(Class<?> cls) {
                        return false;
                    }
                    @Override
                    public boolean shouldSkipField(FieldAttributes f) {
                        // Names are lowercased before comparing, so a field spelled fileName would
                        // also be kept.
                        return !f.getName().toLowerCase().equals("filename")
                                && !f.getName().toLowerCase().equals("modified");
                    }
                }).create();

        /**
         * Dates are written to whole seconds with a numeric zone offset, so milliseconds are lost
         * on a round trip.
         */
        public static String toJson(List<Sketch> sketches) {

            return gson.toJson(sketches);

        }
        public static List<Sketch> fromJson(String json) {
            // The TypeToken captures ArrayList<Sketch> so Gson builds Sketch elements rather than
            // maps. Fields absent from the JSON keep their initial values, such as id 0 and
            // folderID -1, since Sketch has a no-argument constructor.
            Type listType = new TypeToken<ArrayList<Sketch>>(){}.getType();
            return gson.fromJson(json, listType);
        }
    }

    // The thumbnail is rendered only when its file is absent. The sketch's modified
    // date is updated in either case.
    public static void updateNThumb(String vectorDrawingDir, String vdFilename, Date modified, ViewModel1 mViewModel1) {
        // The thumbnail's name is derived from vdFilename with the thumbnail suffix and looked up
        // in the same directory as the drawing.
        if (!new File(vectorDrawingDir, VectorData.getFilenameWithSuffix(vdFilename, VectorData.FILETYPE_THUMBNAIL)).exists())
            RenderUtils.saveThumb2(new File(vectorDrawingDir, vdFilename).getAbsolutePath());

        mViewModel1.updateSketch(vdFilename, modified, null);
    }
}
