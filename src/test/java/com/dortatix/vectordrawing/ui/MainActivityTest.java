/*
 * Runs MainActivity as a whole. Launched from the manifest's intent, it saves the sketch on pause
 * to the file named in the lastDrawing preference and to a database row, and the tests wait for
 * these background writes by polling with await. Menu entries are reached by label through the
 * AlertDialog list, and results of started activities are fed back with receiveResult. Printing
 * and PDF saving run against shadows that capture the print adapter and replace the native PDF
 * writer. Static flags and the global exception handler that a test changes are set back in
 * finally blocks.
 */
package com.dortatix.vectordrawing.ui;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dortatix.drawingsketch.VectorDrawableView;
import com.dortatix.drawingsketch.data.VectorData;
import com.dortatix.vectordrawing.R;
import com.dortatix.vectordrawing.TopExceptionHandler;
import com.dortatix.vectordrawing.Utils;
import com.dortatix.vectordrawing.data.AppDatabase;
import com.dortatix.vectordrawing.data.Folder;
import com.dortatix.vectordrawing.data.Sketch;
import com.dortatix.vectordrawing.ui.list.ThumbsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.dortatix.vectordrawing.ui.MainScreen.await;
import static com.dortatix.vectordrawing.ui.MainScreen.stroke;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MainActivityTest {
    /**
     * One static thread for database queries, which block the test until they are answered.
     */
    private static final ExecutorService BG = Executors.newSingleThreadExecutor();
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Starts MainActivity from the launcher's intent, through onResume. */
    private ActivityController<MainActivity> launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest's launcher is any activity other than MainActivity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs the activity through onResume, and idle then runs what it posted.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return c;
    }

    /** Runs what the test left queued, such as ButterKnife's click re-enabling. */
    @After
    public void tearDown() {
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static VectorDrawableView view(MainActivity a) {
        return a.findViewById(R.id.vectorView1);
    }

    private String path(MainActivity a, String name) {
        // Joins the drawing name to the default root folder with the platform separator, without a
        // suffix.
        return Utils.getDefaultRootFolder(a) + File.separator + name;
    }

    private static int strokesIn(String path) {
        VectorData data = new VectorData();
        data.load(path);
        // Counts only the first layer's strokes.
        return data.vectorData.get(0).strokes.size();
    }

    /** Waits for the background save until the drawing's file holds n strokes. */
    private static void awaitStrokes(String path, int n) throws Exception {
        await(() -> strokesIn(path) == n);
    }

    private static <T> T db(Callable<T> query) throws Exception {
        // get rethrows a query failure wrapped in ExecutionException.
        return BG.submit(query).get();
    }

    private Sketch sketch(String name) throws Exception {
        return db(() -> AppDatabase.getAppDatabase(app).sketchDAO().load2(name));
    }

    /** Opens the main menu and returns its entries. */
    private static List<String> openMenu(MainActivity a) {
        a.findViewById(R.id.btn_menu).performClick();
        // Lets the dialog show so that getLatestDialog finds it.
        idle();
        return entries();
    }

    private static void menu(MainActivity a, String item) {
        openMenu(a);
        pick(item);
    }

    /** The entries of the dialog on top. */
    private static List<String> entries() {
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++)
            labels.add(items.getItem(i).toString());
        return labels;
    }

    /** Taps the entry labelled item in the dialog on top. */
    private static void pick(String item) {
        int i = entries().indexOf(item);
        // A missing entry fails with its label instead of clicking position -1.
        assertTrue("no entry " + item, i >= 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
        idle();
    }

    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void startReopensLastDrawingAndPauseSavesIt() throws Exception {
        ActivityController<MainActivity> c = launch();
        VectorDrawableView v = view(c.get());
        stroke(v, 100, 300, 200, 350, 300, 400);
        // Pausing saves; the preference then names the file, and the view's drawing name is its
        // last path part.
        c.pause();
        String path = prefs.getString("lastDrawing", null);
        assertEquals(new File(path).getName(), v.getDrawingName());
        awaitStrokes(path, 1);
        // The sketch row is also written in the background, so it is polled.
        await(() -> sketch(v.getDrawingName()) != null);
        c.stop().destroy();

        // A new launch reopens the same drawing, and its next save holds both strokes.
        c = launch();
        assertEquals(new File(path).getName(), view(c.get()).getDrawingName());
        stroke(view(c.get()), 100, 500, 200, 550, 300, 600);
        c.pause();
        awaitStrokes(path, 2);
    }

    @Test
    public void emptySketchIsNotSavedAndUnreadableLastDrawingStartsEmpty() throws Exception {
        ActivityController<MainActivity> c = launch();
        String name = view(c.get()).getDrawingName();
        c.pause();
        // With nothing drawn, pause writes neither the preference nor a .vector file.
        assertNull(prefs.getString("lastDrawing", null));
        assertFalse(new File(path(c.get(), name) + ".vector").exists());

        String broken = path(c.get(), "broken");
        // Three bytes that form no readable drawing, stored where the preference points.
        Files.write(new File(broken + ".vector").toPath(), new byte[]{1, 2, 3});
        prefs.edit().putString("lastDrawing", broken).apply();
        c = launch();
        // The unreadable file still gives the drawing its name, and the sketch starts empty, so
        // one new stroke makes one.
        assertEquals("broken", view(c.get()).getDrawingName());
        stroke(view(c.get()), 100, 300, 200, 350, 300, 400);
        c.pause();
        awaitStrokes(broken, 1);
    }

    @Test
    public void menuClearsAfterConfirmSetsGridAndBlackGivesLightIcons() throws Exception {
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        // The menu as it first opens, with no thumbnail or debug entries.
        assertEquals(Arrays.asList("Clear sketch", "Print current view", "Set background grid",
                "Set background color", "Settings"), openMenu(a));
        stroke(view(a), 100, 300, 200, 350, 300, 400);
        // A pause saves, so lastDrawing is set before the clear.
        c.pause().resume();
        String path = prefs.getString("lastDrawing", null);
        awaitStrokes(path, 1);
        // Clear waits for confirmation; after yes and a save, the file holds no strokes.
        menu(a, "Clear sketch");
        yes();
        c.pause();
        awaitStrokes(path, 0);

        menu(a, "Set background grid");
        pick("Dots 5 mm");
        // The grid entry Dots 5 mm sets pattern 4.
        assertEquals(4, view(a).getBackgroundPattern());

        menu(a, "Set background color");
        pick("Black");
        ImageButton list = a.findViewById(R.id.btn_list);
        // A black background swaps the list icon for its light version and turns the zoom text
        // white.
        assertEquals(R.drawable.ic_list2_light, shadowOf(list.getDrawable()).getCreatedFromResId());
        assertEquals(Color.WHITE, ((TextView) a.findViewById(R.id.tv_zoom_reset)).getCurrentTextColor());
    }

    /**
     * Replaces PrintManager.print for the tests that name it in Config. It keeps the adapter so
     * the test can lay out and write the document itself, and it returns no job.
     */
    @Implements(PrintManager.class)
    public static class PrintSpy {
        /**
         * Static, so it holds the adapter of the last print in any test.
         */
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            adapter = documentAdapter;
            return null;
        }
    }

    /** Stands in for the native PDF writer, which Robolectric does not have: it writes a bare header. */
    @Implements(PdfDocument.class)
    public static class PdfStandIn {
        /** Set, the writer fails as on a full storage. */
        static boolean full;
        /** Each page's canvas gets its own handle. */
        static long pages;

        @Implementation
        protected long nativeCreateDocument() {
            return 1;
        }

        @Implementation
        protected static long nativeStartPage(long doc, int w, int h, int l, int t, int r, int b) {
            // Static and never reset, so the handles keep rising across tests.
            return ++pages;
        }

        @Implementation
        protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
            if (full) throw new IOException("No space left on device");
            // Only the PDF header is written, whatever the pages hold.
            out.write("%PDF-1.4\n".getBytes());
        }
    }

    @Test
    @Config(shadows = {PrintSpy.class, PdfStandIn.class})
    public void menuPrintWritesPdfOfTheView() throws Exception {
        MainActivity a = launch().get();
        stroke(view(a), 100, 300, 200, 350, 300, 400);
        menu(a, "Print current view");
        // A4 at 300 dpi without margins, built by the test since no print dialog runs.
        PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("r", "r", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        PrintSpy.adapter.onLayout(null, attributes, new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                        // The job name is VD_ plus the drawing name.
                        assertEquals("VD_" + view(a).getDrawingName(), info.getName());
                    }
                }, null);
        File pdf = new File(a.getCacheDir(), "print.pdf");
        boolean[] written = {false};
        // The descriptor is left open: closing it here needs java.io opened to reflection.
        PrintSpy.adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, ParcelFileDescriptor.open(pdf,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE), new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        written[0] = true;
                    }
                });
        // The adapter must call back before onWrite returns, or this flag stays false.
        assertTrue(written[0]);
        // ISO-8859-1 maps each byte to one char, so the header compares exactly.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
    }

    @Test
    @Config(shadows = PdfStandIn.class)
    public void pdfSaveSaysWhenItFailsAndOpensWhatItSaved() {
        MainActivity a = launch().get();
        // Makes the next write throw as a full storage would; it is reset in finally so later
        // tests write again.
        PdfStandIn.full = true;
        try {
            view(a).savePDF();
        } finally {
            PdfStandIn.full = false;
        }
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(".pdf not saved"));

        // Saved, its Open hands the viewer a readable content URI. As on a device, the shared
        // Download folder lies in the external storage.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        view(a).savePDF();
        // Runs the posted work that shows the snackbar.
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // The started intent wraps the viewer's intent in EXTRA_INTENT.
        Intent open = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", open.getData().getScheme());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void ruledGridDrawsTheCompanionLineOfEveryMainLine() {
        // Chooses the pattern through the preference before the static draw call.
        prefs.edit().putString("BackgroundPattern", "8").apply();
        List<Float> rows = new ArrayList<>();
        // A canvas that only records each line's starting y, drawn over an area of 400 by 800.
        VectorDrawableView.drawBackgroundGrid2(app, new Canvas() {
            @Override
            public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
                rows.add(y1);
            }
        }, 400, 800);
        Collections.sort(rows);
        // Main lines are 4 steps apart with a companion line 1 step below each, so no gap is over 3 steps.
        float step = rows.get(1) - rows.get(0), widest = 0;
        for (int i = 1; i < rows.size(); i++) {
            step = Math.min(step, rows.get(i) - rows.get(i - 1));
            widest = Math.max(widest, rows.get(i) - rows.get(i - 1));
        }
        // With gaps of 1 and 3 steps the widest is 3; a missing companion line leaves a gap of 4,
        // which is over 3.5.
        assertTrue(widest < 3.5f * step);
    }

    @Test
    public void menuSetsRestoresAndClearsTheThumbnail() throws Exception {
        MainActivity a = launch().get();
        stroke(view(a), 100, 300, 200, 350, 300, 400);
        a.findViewById(R.id.toolSelection).performClick();
        // Selects the line, so the thumbnail entry has a rectangle to take.
        stroke(view(a), 50, 250, 200, 300, 350, 450);
        menu(a, "Set sketch thumbnail");
        assertEquals("Thumbnail rectangle has been set", ShadowToast.getTextOfLatestToast());
        menu(a, "Sketch thumbnail...");
        pick("Restore thumbnail selection");
        assertEquals("Thumbnail selection has been restored", ShadowToast.getTextOfLatestToast());
        menu(a, "Sketch thumbnail...");
        pick("Clear thumbnail");
        yes();
        assertEquals("Thumbnail rectangle has been cleared", ShadowToast.getTextOfLatestToast());
        // Once the thumbnail is cleared, its submenu leaves the main menu.
        assertFalse(openMenu(a).contains("Sketch thumbnail..."));
    }

    @Test
    public void menuSettingsRecreatesTheScreenOnReturn() {
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        menu(a, "Settings");
        // Settings opens for a result.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        prefs.edit().putBoolean("FingerAutoselect", true).apply();
        // An OK result recreates the activity, so c.get() now returns a new instance built with
        // the changed preference.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle();
        assertNotEquals(a, c.get());
        assertEquals(android.view.View.VISIBLE, c.get().findViewById(R.id.btnAutoSelect).getVisibility());
    }

    @Test
    public void debugLevelThreeShowsDebugEntriesThatWork() throws Exception {
        // Set before launch so the debug entries are in the menu.
        prefs.edit().putString("DebugInfo2", "3").apply();
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        stroke(view(a), 100, 300, 200, 350, 300, 400);
        menu(a, "DEBUG - send strokes");
        assertEquals("package com.dortatix.drawmindmaps is not installed", ShadowToast.getTextOfLatestToast());
        // This entry only has to run without failing.
        menu(a, "DEBUG - find lines outside");
        menu(a, "DEBUG - show info");
        TextView info = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(info.getText().toString().contains("strokes 1 "));
        menu(a, "DEBUG - draw dynamic info");
        assertEquals("Dynamic debug info [displayed]", ShadowToast.getTextOfLatestToast());
        menu(a, "DEBUG - copy unsimplified strokes");
        menu(a, "DEBUG - start saving unsimplified strokes");
        assertEquals("SaveUnsimplifiedStrokes true", ShadowToast.getTextOfLatestToast());
        menu(a, "DEBUG - change renderer");
        pick("Full");
        // Picking Full stores 0 under DebugRender.
        assertEquals("0", prefs.getString("DebugRender", null));
        menu(a, "TEST - draw random sketch");
        c.pause();
        String path = prefs.getString("lastDrawing", null);
        // The random sketch is saved on pause with more than ten strokes.
        await(() -> strokesIn(path) > 10);
    }

    @Test
    public void newDrawingSavesAndFilesTheCurrentOneUnderTheLastFolder() throws Exception {
        // A folder row made ahead, so its id can be compared with the sketch's folder.
        Folder folder = new Folder();
        folder.filename = "folder1";
        db(() -> { AppDatabase.getAppDatabase(app).folderDAO().save(folder); return null; });
        long folderId = db(() -> AppDatabase.getAppDatabase(app).folderDAO().load("folder1").id);
        // lastTag names the folder the next save files under, and lastDrawing gives the current
        // drawing the name first.
        prefs.edit().putString("lastTag", "folder1")
                .putString("lastDrawing", app.getFilesDir() + File.separator + "first").apply();
        MainActivity a = launch().get();
        stroke(view(a), 100, 300, 200, 350, 300, 400);
        // The create button saves the current drawing under its name before starting a new one.
        a.findViewById(R.id.btn_create).performClick();
        idle();
        awaitStrokes(path(a, "first"), 1);
        // Its row is filed under folder1's id.
        await(() -> sketch("first") != null && sketch("first").folderID == folderId);
        assertNotEquals("first", view(a).getDrawingName());
    }

    @Test
    public void autoSelectButtonShowsWithPrefAndFollowsTheView() {
        MainActivity a = launch().get();
        // Hidden while the preference is off.
        assertEquals(android.view.View.GONE, a.findViewById(R.id.btnAutoSelect).getVisibility());
        prefs.edit().putBoolean("FingerAutoselect", true).apply();
        // A second launch reads the preference set since the first.
        ActivityController<MainActivity> c = launch();
        CheckBox button = c.get().findViewById(R.id.btnAutoSelect);
        assertEquals(android.view.View.VISIBLE, button.getVisibility());
        button.performClick();
        idle();
        // One click checks the box and turns on the view's flag.
        assertTrue(button.isChecked() && view(c.get()).autoSelectEnabled);
        // The recreated view starts with auto-select off; the restored button follows it.
        c.recreate();
        assertFalse(((CheckBox) c.get().findViewById(R.id.btnAutoSelect)).isChecked());
    }

    @Test
    public void listResultOpensTheChosenDrawingOrStartsANewOne() throws Exception {
        MainActivity a = launch().get();
        String other = path(a, "other");
        VectorData.TESTcreateRandomSketch(other);
        // Counted beforehand, so the later save can be checked for exactly one more stroke.
        int strokes = strokesIn(other);
        a.findViewById(R.id.btn_list).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ThumbsActivity.class.getName(), started.intent.getComponent().getClassName());
        // The list opens for a result with request code 1.
        assertEquals(1, started.requestCode);
        // A cancelled result is delivered first, then an OK one naming other's path.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("DRAWING2OPEN", other));
        idle();
        assertEquals("other", view(a).getDrawingName());
        stroke(view(a), 100, 300, 200, 350, 300, 400);
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("DRAWING2OPEN", "RESULT_CREATE_NEW_MAP"));
        idle();
        assertNotEquals("other", view(a).getDrawingName());
        // The stroke added to other is saved when the new drawing starts.
        awaitStrokes(other, strokes + 1);
    }

    @Test
    public void crashTraceGoesToTheClipboardAtTheNextStart() {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handedOn = {null};
        // A recorder as the prior handler shows whether the installed handler passes crashes on.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        try {
            launch();
            // Launch installs TopExceptionHandler as the default handler.
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof TopExceptionHandler);
            RuntimeException crash = new RuntimeException("boom");
            // Calls the handler directly; nothing is thrown.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(crash, handedOn[0]);
            File trace = new File(app.getFilesDir(), "vectordrawing_stack.trace");
            // The crash leaves a trace file in the app's files folder.
            assertTrue(trace.exists());

            launch();
            ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
            // The next launch puts the trace on the clipboard and deletes the file.
            assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("RuntimeException: boom"));
            assertFalse(trace.exists());
        } finally {
            // The default handler is global, so it is restored whatever the outcome.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
