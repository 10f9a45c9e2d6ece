/*
 * The sketch browser: a horizontal strip of folders, headed by an "all" entry, above the thumbnail
 * grid. Before the layout is inflated, the grid's size is worked out from the screen width and
 * stored in static fields. The screen ends by returning either the chosen sketch path or the
 * create-new marker. It also clones a sketch by copying its files and recording the copy through
 * the shared ViewModel, passes on a pick made in the calendar screen, and imports zip backups on a
 * background thread.
 */
package com.dortatix.vectordrawing.ui.list;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortatix.drawingsketch.data.VectorData;
import com.dortatix.vectordrawing.R;
import com.dortatix.vectordrawing.Utils;
import com.dortatix.vectordrawing.data.Folder;
import com.dortatix.vectordrawing.data.Sketch;
import com.dortatix.vectordrawing.data.ViewModel1;
import com.dortatix.vectordrawing.ui.list.cal.CalendarActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The sketch list: the folder strip above ThumbsFgm. The sketch to open, or RESULT_CREATE_NEW_MAP,
 * is returned in DRAWING2OPEN.
 */
public class ThumbsActivity extends AppCompatActivity implements ThumbActionsListener {
    /**
     * These request codes tell the two kinds of result apart in onActivityResult.
     */
    private static final int REQUEST_CALENDAR = 1;
    private static final int REQUEST_IMPORT = 2;

    /**
     * Grid columns and thumbnail size in pixels, set from the screen width before ThumbsFgm's view
     * is made.
     */
    static int thumbColumns;
    /**
     * The pixel width of one grid column: for example, 1080 pixels over 3 columns gives 360.
     */
    static int thumbSize;

    private ViewModel1 mModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setTheme(this, true);

        // Thumbnails about 120 dp wide, at least one column
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // For a 1080-pixel screen at density 3, 1080 / 360 = 3.0 gives 3 columns. On a screen
        // narrow enough to round to 0, the max keeps 1 column, which also stops the next line from
        // dividing by zero.
        thumbColumns = Math.max(1, Math.round(dm.widthPixels / (120 * dm.density)));
        // Integer division drops the remainder; 1000 pixels over 3 columns gives 333 each and
        // leaves 1 pixel unused.
        thumbSize = dm.widthPixels / thumbColumns;

        // Scoped to this activity, so the same model survives configuration changes.
        mModel = new ViewModelProvider(this).get(ViewModel1.class);
        setContentView(R.layout.activity_thumbs);

        // The adapter is handed onThumbClick, so any path it reports ends this screen with that
        // path as its result.
        FoldersAdapter foldersAdapter = new FoldersAdapter(this, mModel, this::onThumbClick);
        foldersAdapter.setFileDir(Utils.getDefaultRootFolder(this));
        RecyclerView rvFolders = findViewById(R.id.rvFolders);
        rvFolders.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvFolders.setAdapter(foldersAdapter);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The observer runs again on every change to the folder table and rebuilds the whole list
        // each time.
        mModel.getFolders().observe(this, folders -> {
            // "All" goes in front and is never stored
            List<Folder> list = new ArrayList<>();
            // Apart from its filename, this entry keeps Java's default field values, so its id is
            // 0.
            Folder all = new Folder();
            all.filename = "ALL_FOLDERS";
            list.add(all);
            list.addAll(folders);
            foldersAdapter.setDataSet(list);
            // The saved selection is applied again on every refresh, defaulting to the "all"
            // entry.
            foldersAdapter.setSelected(prefs.getString("lastTag", "ALL_FOLDERS"));
        });
    }

    @Override
    public void onThumbClick(String path) {
        setResult(RESULT_OK, new Intent().putExtra(Utils.DRAWING2OPEN, path));
        finish();
    }

    /**
     * Clones the sketch at path under a new name in the same folder.
     */
    @Override
    public void onThumbSecondaryAction(String path) {
        // This is the drawingsketch Utils, written out in full because the imported Utils is a
        // different class.
        String newName = com.dortatix.drawingsketch.Utils.generateNewDrawingName();
        // The clone stays in the source's directory: a path of dir/a with a new name of b gives
        // dir/b, and each file suffix is appended to both.
        String newPath = new File(path).getParent() + File.separator + newName;
        VectorData.cycleFiles(VectorData.SCOPE3_VECTOR_LAYOUT_THUMB_BITMAP, suffix -> {
            File source = new File(path + suffix);
            // Suffixes with no file are skipped, and a failed copy is only logged, so the other
            // files are still copied.
            if (source.exists()) {
                try {
                    Utils.copyFileUsingStream(source, new File(newPath + suffix));
                } catch (IOException e) {
                    Log.e(Utils.LOG_TAG, "clone error: " + e.getMessage());
                }
            }
        });
        // Filed like a new sketch from the main screen, so it shows in the current folder
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The clone is stamped with the current time.
        mModel.updateSketch(newName, new Date(), prefs.getString("lastTag", "ALL_FOLDERS"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.thumbs_menu, menu);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The import item shows only while the ExportImport preference is on; it is off by
        // default.
        menu.findItem(R.id.actionImport).setVisible(prefs.getBoolean("ExportImport", false));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionNewSketch:
                // The create-new marker is returned in place of a path, so the caller must check
                // for it before opening a file.
                onThumbClick(Utils.RESULT_CREATE_NEW_MAP);
                return true;
            case R.id.actionCalendar:
                startActivityForResult(new Intent(this, CalendarActivity.class), REQUEST_CALENDAR);
                return true;
            case R.id.actionImport:
                // CATEGORY_OPENABLE asks for documents that can be opened as a stream, and the zip
                // MIME type narrows the choice.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/zip");
                startActivityForResult(intent, REQUEST_IMPORT);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled request, or one that returned no data, ends here for both request codes.
        if (resultCode != RESULT_OK || intent == null)
            return;
        if (requestCode == REQUEST_CALENDAR) {
            // A sketch tapped in the calendar is passed on
            onThumbClick(intent.getStringExtra(Utils.DRAWING2OPEN));
        } else if (requestCode == REQUEST_IMPORT) {
            // getData carries the Uri of the zip file the user picked.
            importBackup(intent.getData());
        }
    }

    /**
     * Unpacks the backup into the sketches folder, records the sketches its JSON entry lists and
     * shows the report.
     */
    private void importBackup(Uri zipUri) {
        // The folder is looked up on the UI thread, before the background work starts.
        String folder = Utils.getDefaultRootFolder(this);
        // AsyncTask.execute runs the import and the database writes on a background executor, away
        // from the main thread.
        AsyncTask.execute(() -> {
            StringBuilder report = new StringBuilder();
            String json = VectorData.importBackup(zipUri, false, folder, this,
                    VectorData.REQUEST_CODE_STORAGE_PERMISSIONS_EXPORT, report, Sketch.CompactSketch.DEFAULT_NAME);
            // No JSON entry, or a failed import, gives no list
            List<Sketch> sketches = Sketch.CompactSketch.fromJson(json);
            if (sketches != null) {
                // Each listed sketch is recorded under its filename and stored modification time.
                for (Sketch sketch : sketches)
                    Sketch.updateNThumb(folder, sketch.filename, sketch.modified, mModel);
            }
            // The report toast has to be shown from the main thread, hence runOnUiThread.
            runOnUiThread(() -> Toast.makeText(this, report.toString(), Toast.LENGTH_LONG).show());
        });
    }
}
