/*
 * Exercises ViewModel1 against the app's Room database in the Robolectric application. Each test
 * writes through the model, waits with drain for the AsyncTask work it queued, and then either
 * reads rows back through bg or waits with await until the observed LiveData lists show the
 * expected state. The model and the tests share one database instance, which is emptied before
 * each test. The forever-observers set up in setUp are what make the lists fill at all.
 */
package com.dortatix.vectordrawing.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.dortatix.drawingsketch.data.VectorData;
import com.dortatix.vectordrawing.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ViewModel1Test {
    /**
     * One static thread for the tests' own queries, so each database call runs off the test thread
     * and blocks until it returns.
     */
    private static final ExecutorService BG = Executors.newSingleThreadExecutor();
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * A fixed instant keeps the dates independent of the clock; d2 lies 3 × 86,400,000 ms later.
     */
    private final Date d1 = new Date(1_600_000_000_000L);
    private final Date d2 = new Date(d1.getTime() + 3 * DAY);
    private AppDatabase db;
    private ViewModel1 model;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        db = AppDatabase.getAppDatabase(app);
        // Room's clearAllTables refuses the main thread, so it runs on BG and empties every table
        // an earlier test filled.
        bg(() -> { db.clearAllTables(); return null; });
        model = new ViewModel1(app);
        // Without an active observer the LiveData never computes, so getValue would stay null and
        // assertSketches would time out.
        model.getSketches().observeForever(list -> { });
        model.getFolders().observeForever(list -> { });
    }

    @Test
    public void updateSketchRecordsThenMovesOnlyModified() throws Exception {
        model.updateSketch("a", d1, null);
        drain();
        Sketch a = bg(() -> db.sketchDAO().load2("a"));
        // With no folder given the row is filed under -1, and created, modified and due all take
        // the first date.
        assertEquals(Arrays.asList(d1, d1, d1, -1L), Arrays.asList(a.created, a.modified, a.due, a.folderID));
        model.updateSketch("a", d2, null);
        drain();
        a = bg(() -> db.sketchDAO().load2("a"));
        // A second update of the same name changes only modified; created and due keep d1.
        assertEquals(Arrays.asList(d1, d2, d1), Arrays.asList(a.created, a.modified, a.due));
    }

    @Test
    public void folderNamesAndAllFoldersAreNotStoredAsSketches() throws Exception {
        String folder = addFolder();
        model.updateSketch(folder, d1, null);
        model.updateSketch("ALL_FOLDERS", d1, null);
        drain();
        // Neither a folder's own filename nor ALL_FOLDERS becomes a sketch row.
        assertEquals(0, bg(() -> db.sketchDAO().loadAll2()).size());
    }

    @Test
    public void syncFilesAddsRowsWithThumbnailsAndRemovesOrphans() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        String dir = Utils.getDefaultRootFolder(activity);
        // One sketch exists only as a file and one only as a row, so a sync must add the first and
        // drop the second.
        VectorData.TESTcreateRandomSketch(new File(dir, "onDisk").getPath());
        model.updateSketch("noFile", d1, null);
        drain();
        model.syncFiles(activity);
        drain();
        assertSketches("onDisk");
        assertTrue(new File(VectorData.getFilenameWithSuffix(new File(dir, "onDisk").getPath(), 4)).exists());
    }

    @Test
    public void foldersFileSketchesAndFilterTheList() throws Exception {
        String folder = addFolder();
        addFolder();
        // Folders come back in creation order, numbered from 1 with the texts T1 and T2.
        List<Folder> folders = model.getFolders().getValue();
        assertEquals(Arrays.asList(1, "T1", 2, "T2"), Arrays.asList(folders.get(0).sequence, folders.get(0).text,
                folders.get(1).sequence, folders.get(1).text));
        assertEquals(folders.get(0), bg(() -> db.folderDAO().load(folder)));

        model.updateSketch("in", d1, folder);
        model.updateSketch("out", d2, null);
        drain();
        // Unfiltered, out, dated three days later, is listed before in.
        assertSketches("out", "in");
        model.filterByFolder(folder);
        assertSketches("in");
        // The -1 filter lists only the sketches outside any folder.
        model.filterByFolder("-1");
        assertSketches("out");

        model.assignTag("in", "ALL_FOLDERS");
        drain();
        // Both are listed again even though the last filter given was -1.
        assertSketches("out", "in");
        model.assignTag("out", folder);
        drain();
        // Filing out under the folder drops it from the list.
        assertSketches("in");
        model.removeFolder(folder);
        drain();
        // Foreign keys are not enforced: the sketch of a removed folder stays, outside folders.
        assertSketches("out", "in");
        assertNull(bg(() -> db.folderDAO().load(folder)));
    }

    @Test
    public void assignTagOfASketchWithNoRowDoesNotFail() throws Exception {
        String folder = addFolder();
        // An array lets the handler lambda store the error; a failure on the AsyncTask thread
        // reaches the default handler, not this thread.
        Throwable[] failed = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> failed[0] = e);
        try {
            model.assignTag("deleted", folder);
            drain();
        } finally {
            // Restored even on failure, since the default handler is global to the JVM.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertNull(failed[0]);
    }

    @Test
    public void findSketchesReturnsThoseDueThatDay() throws Exception {
        model.updateSketch("a", d1, null);
        model.updateSketch("b", new Date(d1.getTime() + DAY), null);
        // b falls one day later and c one millisecond earlier, so only a lies on d1's day.
        model.updateSketch("c", new Date(d1.getTime() - 1), null);
        drain();
        // findSketches returns its list directly, so it runs on BG like the other queries.
        List<SketchWithFolder> found = bg(() -> model.findSketches(d1.getTime()));
        assertEquals(1, found.size());
        assertEquals("a", found.get(0).sketch.filename);
    }

    private String addFolder() throws Exception {
        // The new folder's index equals the folder count before the add, which holds as long as
        // the list stays in creation order.
        int count = bg(() -> db.folderDAO().loadAll2()).size();
        model.addFolder();
        drain();
        await(() -> model.getFolders().getValue() != null
                && model.getFolders().getValue().size() == count + 1);
        return model.getFolders().getValue().get(count).filename;
    }

    private void assertSketches(String... expected) throws InterruptedException {
        List<String> want = Arrays.asList(expected);
        // Waits first so the LiveData can catch up, then asserts so that a mismatch reports the
        // actual names.
        await(() -> want.equals(names()));
        assertEquals(want, names());
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Empty until the first LiveData value arrives.
        if (model.getSketches().getValue() != null)
            for (SketchWithFolder s : model.getSketches().getValue()) names.add(s.sketch.filename);
        return names;
    }

    // Lets the main looper deliver Room's LiveData updates until done holds or 5 s pass.
    private static void await(Callable<Boolean> done) throws InterruptedException {
        try {
            for (int i = 0; i < 500 && !done.call(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // A condition that throws ends the wait as a test failure.
            throw new AssertionError(e);
        }
    }

    // ViewModel1 queues its writes on AsyncTask's serial executor, and some of them queue further
    // tasks; three rounds of waiting for a marker task let those run as well.
    private static void drain() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.execute(done::countDown);
            // A marker that has not run within 10 s fails the test instead of hanging it.
            assertTrue(done.await(10, TimeUnit.SECONDS));
        }
    }

    private static <T> T bg(Callable<T> query) throws Exception {
        // get blocks; an exception from the query arrives wrapped in ExecutionException.
        return BG.submit(query).get();
    }
}
