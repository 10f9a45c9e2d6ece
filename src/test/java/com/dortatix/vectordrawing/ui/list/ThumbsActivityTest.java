/*
 * Robolectric tests of the sketch grid in ThumbsActivity, together with its folder strip, action
 * mode, export and import, and the calendar screen. Each test clears the database and writes rows
 * and .vector files into the app's files folder before start() builds the activity. Database calls
 * go through bg on a single background thread. await then advances the main looper until views
 * tagged with sketch or folder names show up. Outcomes are read from the DRAWING2OPEN extra of the
 * result intent, from toasts and dialogs, from database rows and from files on disk.
 */
package com.dortatix.vectordrawing.ui.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.dortatix.vectordrawing.R;
import com.dortatix.vectordrawing.Utils;
import com.dortatix.vectordrawing.data.AppDatabase;
import com.dortatix.vectordrawing.data.Folder;
import com.dortatix.vectordrawing.data.Sketch;
import com.dortatix.vectordrawing.data.ViewModel1;
import com.dortatix.vectordrawing.ui.list.cal.CalendarActivity;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class ThumbsActivityTest {
    /**
     * One background thread, shared by all tests, so database calls run in order and never on the
     * main looper.
     */
    private static final ExecutorService BG = Executors.newSingleThreadExecutor();
    /**
     * A fixed time far in the past, so its sketch falls under a month section rather than the
     * section for today.
     */
    private static final Date OLD = new Date(1_600_000_000_000L);
    private Application app;
    private AppDatabase db;
    /**
     * Folder for sketch and thumbnail files, and the prefix of the paths that the activity returns
     * for opening.
     */
    private String dir;
    private ThumbsActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        db = AppDatabase.getAppDatabase(app);
        // Emptying the tables keeps rows from earlier tests out of this one's lists.
        bg(() -> { db.clearAllTables(); return null; });
        dir = app.getFilesDir().getAbsolutePath();
        // The default ViewModel factory keeps the application of the first test
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        // Clearing the static makes the next ViewModel request build a factory for this test's
        // application.
        factory.set(null, null);
    }

    // Native graphics decode the thumbnail file as the device does
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gridShowsDateSectionsAndTapOpensSketch() throws Exception {
        sketch("recent", new Date(), -1);
        sketch("old", OLD, -1);
        // A thumbnail file is the sketch name plus _thumb.png; only recent gets one, so its image
        // ends up as a bitmap.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "recent_thumb.png"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        start();
        // Waiting for old as well makes sure both sections are laid out before the headers are
        // counted.
        thumb("old");
        ImageView recent = (ImageView) thumb("recent");
        // The thumbnail is decoded off the main thread, so the test polls until the ImageView
        // holds a bitmap.
        await(() -> recent.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) recent.getDrawable()).getBitmap() != null);
        List<String> sections = new ArrayList<>();
        RecyclerView rv = activity.findViewById(R.id.rvThumbs);
        // Section headers are the TextView children of the grid, and the sketches are image views;
        // only the visible children are counted.
        for (int i = 0; i < rv.getChildCount(); i++)
            if (rv.getChildAt(i) instanceof TextView)
                sections.add(((TextView) rv.getChildAt(i)).getText().toString());
        // Today's sketch sits under "Day", and the old one under its month with a two-digit year.
        assertEquals(Arrays.asList("Day", new SimpleDateFormat("MMMM, yy", Locale.ROOT).format(OLD)), sections);
        // A newer sketch takes the row above: the tap saves the row's new position
        sketch("newer", new Date(System.currentTimeMillis() + 1000), -1);
        // Waiting for newer means the grid has been updated before the tap, which makes the rows
        // Day header 0, newer 1 and recent 2.
        thumb("newer");
        thumb("recent").performClick();
        assertOpened(dir + "/recent");
        // The tap stores position 2 from the trace above, not the row recent held before newer
        // came.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("lastSketchPos", -1));
    }

    @Test
    public void newSketchReturnsMarkerAndImportIsShownOnlyWithExportImport() {
        start();
        // RoboMenu lets the test build the options menu directly and read item visibility.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.actionImport).isVisible());
        // The preference is read each time the menu is built, so only the new menu shows Import.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ExportImport", true).commit();
        menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.actionImport).isVisible());
        // A new sketch finishes with a marker string in place of a path.
        shadowOf(activity).clickMenuItem(R.id.actionNewSketch);
        assertOpened("RESULT_CREATE_NEW_MAP");
    }

    @Test
    public void actionModeSelectsShowsInfoAndClones() throws Exception {
        sketch("a", new Date(), -1);
        sketch("b", OLD, -1);
        start();
        ActionMode mode = startActionMode("a");
        assertEquals("1 item selected", mode.getTitle().toString());
        // In action mode a tap selects instead of opening
        thumb("b").performClick();
        // The tap did not finish the activity, so it selected b instead of opening it.
        assertFalse(activity.isFinishing());
        assertEquals("2 items selected", mode.getTitle().toString());
        // Select all and deselect all act on every sketch in the grid, here two.
        mode.getMenu().performIdentifierAction(R.id.actionDeselectAll, 0);
        assertEquals("0 items selected", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.actionSelectAll, 0);
        assertEquals("2 items selected", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.actionDeselectAll, 0);
        thumb("a").performClick();
        // The info dialog shows up only after its data is loaded, so the test waits for it.
        mode.getMenu().performIdentifierAction(R.id.actionInfo, 0);
        await(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("file     a\n"));

        // The clone gets a new filename, found as the row named neither a nor b; its file must
        // hold a copy of a's content, which sketch() set to "a".
        startActionMode("a").getMenu().performIdentifierAction(R.id.actionClone, 0);
        await(() -> bg(() -> db.sketchDAO().loadAll2()).size() == 3);
        String clone = null;
        for (Sketch s : bg(() -> db.sketchDAO().loadAll2()))
            if (!s.filename.equals("a") && !s.filename.equals("b")) clone = s.filename;
        assertEquals("a", new String(Files.readAllBytes(new File(dir, clone + ".vector").toPath())));
        // Waiting for the clone's thumbnail makes sure the grid has its new row before the delete
        // is pressed.
        thumb(clone);

        // The clone shifted the rows: the delete still takes the sketch that was pressed
        startActionMode("b").getMenu().performIdentifierAction(R.id.actionDelete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deletion runs in the background; load2 returns null once b's row is gone.
        await(() -> bg(() -> db.sketchDAO().load2("b")) == null);
        assertEquals(2, bg(() -> db.sketchDAO().loadAll2()).size());
    }

    @Test
    public void exportDeleteAndImportBringsSketchesBack() throws Exception {
        // Import shows only with ExportImport on, and the output folder needs the write
        // permission.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ExportImport", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Utils.getOutputDir().mkdirs();
        sketch("a", new Date(), -1);
        sketch("b", OLD, -1);
        start();
        startActionMode("a").getMenu().performIdentifierAction(R.id.actionSelectAll, 0);
        ((ThumbsFgm) activity.getSupportFragmentManager().findFragmentById(R.id.rvThumbs)).thumbsAdapter.clickExport();
        // Export ends with a toast naming the zip and with action mode closed, and the test waits
        // for both.
        await(() -> ShadowToast.getTextOfLatestToast() != null && mode() == null);
        // The toast text is the zip's file name inside the output folder.
        File zip = new File(Utils.getOutputDir(), ShadowToast.getTextOfLatestToast());
        assertTrue(zip.getName().startsWith("VDbackup_"));

        ActionMode mode = startActionMode("a");
        mode.getMenu().performIdentifierAction(R.id.actionSelectAll, 0);
        mode.getMenu().performIdentifierAction(R.id.actionDelete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for both the database and the grid to be empty, then checks that the files were
        // deleted too.
        await(() -> bg(() -> db.sketchDAO().loadAll2()).isEmpty() && find(R.id.rvThumbs, "a") == null);
        assertFalse(new File(dir, "a.vector").exists());

        // Goes through the Import menu item and answers the picker with the zip's file URI.
        importZip(Uri.fromFile(zip));
        // The toast counts restored sketches over sketches in the backup: 2 / 2 here.
        await(() -> "Import completed (2 / 2)".equals(ShadowToast.getTextOfLatestToast()));
        await(() -> bg(() -> db.sketchDAO().loadAll2()).size() == 2);
        assertTrue(new File(dir, "a.vector").exists());
        thumb("b");
    }

    @Test
    public void importOfUnreadableBackupReportsAndRecordsNothing() throws Exception {
        start();
        // A file that does not exist cannot be read, so the restore fails with an error toast.
        importZip(Uri.fromFile(new File(dir, "missing.zip")));
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error restore backup"));
        // A failed restore adds no rows.
        assertTrue(bg(() -> db.sketchDAO().loadAll2()).isEmpty());
    }

    @Test
    public void folderTapFiltersAndIsRememberedForTheNextList() throws Exception {
        long f = folder("F1");
        sketch("in", new Date(), f);
        sketch("out", new Date(), -1);
        start();
        thumb("out");
        // A tap on a folder filters the grid to that folder's sketches and stores the folder's
        // name as lastTag.
        folderThumb("F1").performClick();
        await(() -> find(R.id.rvThumbs, "out") == null);
        thumb("in");
        assertEquals("F1", PreferenceManager.getDefaultSharedPreferences(app).getString("lastTag", null));

        // A new activity reads lastTag, so the grid starts filtered and the F1 panel is
        // highlighted.
        start();
        thumb("in");
        int accent = Utils.getThemeAccentColor(activity);
        // The remembered folder's panel takes the theme accent color, while the all-folders panel
        // stays transparent.
        await(() -> panelColor("F1") == accent);
        assertEquals(Color.TRANSPARENT, panelColor("ALL_FOLDERS"));
    }

    @Test
    public void folderMenusAddAndRemoveFoldersAndShowSketchesOutsideFolders() throws Exception {
        long f = folder("F1");
        sketch("in", new Date(), f);
        sketch("out", new Date(), -1);
        start();
        // A long press on a folder opens a list dialog; menuItem picks an entry by its title.
        folderThumb("ALL_FOLDERS").performLongClick();
        menuItem("Sketches outside folders");
        // "-1" is the lastTag for sketches outside any folder, matching the folderID that sketch()
        // gives with -1.
        assertEquals("-1", PreferenceManager.getDefaultSharedPreferences(app).getString("lastTag", null));
        await(() -> find(R.id.rvThumbs, "in") == null);
        thumb("out");

        folderThumb("ALL_FOLDERS").performLongClick();
        menuItem("Add a new folder");
        await(() -> bg(() -> db.folderDAO().loadAll2()).size() == 2);
        // The added folder gets a generated name; here loadAll2 lists it second, and its card must
        // appear.
        folderThumb(bg(() -> db.folderDAO().loadAll2()).get(1).filename);

        folderThumb("F1").performLongClick();
        menuItem("Remove folder");
        // Removing a folder drops its card from the folder strip.
        await(() -> find(R.id.rvFolders, "F1") == null);
    }

    @Test
    public void folderSketchIsAddedChangedAndRemoved() throws Exception {
        folder("F1");
        start();
        folderThumb("F1").performLongClick();
        // Adding a folder sketch opens the drawing at the folder's name in the files folder.
        menuItem("Add a folder sketch");
        assertOpened(dir + "/F1");

        // Once a file named after the folder exists, the menu offers Change and Remove instead of
        // Add.
        Files.write(new File(dir, "F1.vector").toPath(), new byte[1]);
        // Each menu action above finished the activity, so a new one is started before the next
        // long press.
        start();
        folderThumb("F1").performLongClick();
        menuItem("Change folder sketch");
        assertOpened(dir + "/F1");

        start();
        folderThumb("F1").performLongClick();
        menuItem("Remove folder sketch");
        // Remove deletes the folder's sketch file.
        assertFalse(new File(dir, "F1.vector").exists());
    }

    @Test
    public void sketchDroppedOnFolderIsFiledAndDroppedOnAllLeavesIt() throws Exception {
        long f = folder("F1");
        sketch("s", new Date(), -1);
        start();
        drop(thumb("s"), folderCard("F1"));
        // A drop on a folder card sets the sketch's folderID to that folder's id; a drop on
        // ALL_FOLDERS resets it to -1.
        await(() -> bg(() -> db.sketchDAO().load2("s")).folderID == f);
        assertEquals("Moved to the folder", ShadowToast.getTextOfLatestToast());
        drop(thumb("s"), folderCard("ALL_FOLDERS"));
        await(() -> bg(() -> db.sketchDAO().load2("s")).folderID == -1);
        assertEquals("Removed from the folder", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void calendarShowsSketchDueTodayAndTapOpensIt() throws Exception {
        // Due at noon today keeps the sketch inside today's cell, away from the day's edges.
        sketch("due", new LocalDate().toDateTimeAtStartOfDay().plusHours(12).toDate(), -1);
        start();
        shadowOf(activity).clickMenuItem(R.id.actionCalendar);
        // The calendar is started for a result; its intent is used to build CalendarActivity and
        // later to route the result back.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class, intent).setup().get();
        RecyclerView days = calendar.findViewById(R.id.rvCalendar);
        await(() -> todaysThumbs(days) != null && todaysThumbs(days).getChildCount() == 1);
        todaysThumbs(days).getChildAt(0).findViewById(R.id.ivThumb).performClick();
        assertTrue(calendar.isFinishing());
        // Handing the calendar's result to the thumbs activity makes it finish and open the due
        // sketch.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(calendar).getResultIntent());
        assertOpened(dir + "/due");
    }

    @Test
    public void listStopsObservingWhenItsViewGoes() {
        start();
        FragmentManager fm = activity.getSupportFragmentManager();
        // Detaching destroys the fragment's view, and with it the view's observation of the sketch
        // list.
        fm.beginTransaction().detach(fm.findFragmentById(R.id.rvThumbs)).commitNow();
        // The activity-scoped ViewModel1 must no longer have observers on its sketches.
        assertFalse(new ViewModelProvider(activity).get(ViewModel1.class).getSketches().hasObservers());
    }

    @Test
    public void calendarDaysStayWholeWhenSummerTimeEnds() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        DateTimeZone jodaZone = DateTimeZone.getDefault();
        // Both the Java and the Joda default zones are set, and both are restored in the finally
        // block.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        DateTimeZone.setDefault(DateTimeZone.forID("Europe/Berlin"));
        // The week of Monday 19 October 2020; summer time ended on the 25th
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2020, 10, 21, 12, 0).getMillis());
        try {
            RecyclerView days = Robolectric.buildActivity(CalendarActivity.class).setup().get()
                    .findViewById(R.id.rvCalendar);
            // At least 28 days, four weeks, must be paged in, so the week after the change is
            // included.
            await(() -> ((PagedListAdapter<?, ?>) days.getAdapter()).getItemCount() >= 28);
            List<String> names = new ArrayList<>();
            // Each day item's string is its yy-MM-dd name, the same form todaysThumbs compares
            // against.
            for (Object day : ((PagedListAdapter<?, ?>) days.getAdapter()).getCurrentList())
                names.add(String.valueOf(day));
            // Days computed as fixed 24-hour steps from midnight across the longer day would
            // repeat one day and skip the next; the test checks that the following day is there
            // and that no name repeats.
            assertTrue(names.contains("20-10-26"));
            assertEquals(names.size(), new HashSet<>(names).size());
        } finally {
            // Restoring the real clock and the zones keeps the later tests from running in the
            // pinned week and zone.
            DateTimeUtils.setCurrentMillisSystem();
            TimeZone.setDefault(zone);
            DateTimeZone.setDefault(jodaZone);
        }
    }

    // The sketches of today's cell, once the calendar shows it
    private static RecyclerView todaysThumbs(RecyclerView days) {
        // The list is null before the first page loads, and a day must also have a bound view
        // holder before its inner thumbnail list can be returned.
        List<?> list = ((PagedListAdapter<?, ?>) days.getAdapter()).getCurrentList();
        String today = new LocalDate().toString("yy-MM-dd");
        // Positions are scanned in order, and the first one whose day name matches today is used.
        for (int i = 0; list != null && i < list.size(); i++)
            if (today.equals(String.valueOf(list.get(i))) && days.findViewHolderForAdapterPosition(i) != null)
                return days.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.rvThumbs2);
        return null;
    }

    private void start() {
        activity = Robolectric.buildActivity(ThumbsActivity.class, new Intent(app, ThumbsActivity.class)).setup().get();
    }

    private void sketch(String name, Date date, long folderID) throws Exception {
        // The file holds the sketch's own name, which the clone test compares.
        Files.write(new File(dir, name + ".vector").toPath(), name.getBytes());
        Sketch sketch = new Sketch();
        sketch.filename = name;
        // One date is set for created, modified and due, so grouping in the grid and placement in
        // the calendar all see it.
        sketch.created = sketch.modified = sketch.due = date;
        sketch.folderID = folderID;
        bg(() -> { db.sketchDAO().save(sketch); return null; });
    }

    private long folder(String name) throws Exception {
        Folder folder = new Folder();
        folder.filename = name;
        folder.text = name;
        // The id is read back by the folder's name after save, on the same background thread.
        return bg(() -> { db.folderDAO().save(folder); return db.folderDAO().load(name).id; });
    }

    private void assertOpened(String path) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // DRAWING2OPEN carries either a full path or a marker such as RESULT_CREATE_NEW_MAP.
        assertEquals(path, shadowOf(activity).getResultIntent().getStringExtra("DRAWING2OPEN"));
    }

    private View find(int list, String tag) {
        // Grid and folder views are tagged with the sketch's or the folder's name, which is how
        // every helper finds them.
        return activity.findViewById(list).findViewWithTag(tag);
    }

    // The thumbnail view of a sketch, once the list shows it
    private View thumb(String name) throws Exception {
        await(() -> find(R.id.rvThumbs, name) != null);
        return find(R.id.rvThumbs, name);
    }

    private View folderCard(String name) throws Exception {
        await(() -> find(R.id.rvFolders, name) != null);
        return find(R.id.rvFolders, name);
    }

    private View folderThumb(String name) throws Exception {
        // Taps and long presses go to the folder's inner image, not to the card.
        return folderCard(name).findViewById(R.id.ivFolderThumb);
    }

    private int panelColor(String name) throws Exception {
        // The panel color is the background of the image's grandparent, a ColorDrawable.
        return ((ColorDrawable) ((View) folderThumb(name).getParent().getParent()).getBackground()).getColor();
    }

    private void menuItem(String title) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Entries are matched by their title text; clicking by position needs no item view.
        for (int i = 0; i < items.getCount(); i++)
            if (title.equals(items.getItemAtPosition(i)))
                items.performItemClick(null, i, i);
    }

    // A drag that starts and drops on target; a view group takes a drop only after the start
    private void drop(View dragged, View target) {
        // The dragged view goes in as local state, which is how the target tells which sketch was
        // dropped.
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP})
            target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(dragged).build());
    }

    // A long press and a drop on the same thumbnail start action mode
    private ActionMode startActionMode(String name) throws Exception {
        View view = thumb(name);
        // The long press begins a drag, and dropping on the same view turns it into a selection
        // that opens action mode.
        view.performLongClick();
        drop(view, view);
        assertNotNull(mode());
        return mode();
    }

    private ActionMode mode() throws Exception {
        ThumbsAdapter adapter = ((ThumbsFgm) activity.getSupportFragmentManager()
                .findFragmentById(R.id.rvThumbs)).thumbsAdapter;
        // The adapter keeps the mode in a private field, read by reflection; it is null when no
        // action mode is open.
        Field field = ThumbsAdapter.class.getDeclaredField("mmode");
        field.setAccessible(true);
        return (ActionMode) field.get(adapter);
    }

    private void importZip(Uri zip) {
        shadowOf(activity).clickMenuItem(R.id.actionImport);
        // The import opens a GET_CONTENT picker, and the test answers it with a URI as data.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(zip));
    }

    // Runs the main looper and its frames until done holds or 10 s pass
    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.call() && System.currentTimeMillis() < end) {
            // Each pass advances one 16 ms frame of looper time, then sleeps so the background
            // thread can post its work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(5);
        }
        // Checks again after the loop, so a timeout fails the test.
        assertTrue(done.call());
    }

    private static <T> T bg(Callable<T> query) throws Exception {
        // Blocks the test thread until the call finishes on BG; a failure comes back wrapped in an
        // ExecutionException.
        return BG.submit(query).get();
    }
}
