/*
 * Robolectric tests of SettingsActivity. Each test builds the activity, finds the preference
 * screen as its first fragment, and reads summaries and stored values back through the shared
 * default preferences. choose stands in for the list dialog, calling the change listener before
 * storing the value. That is why a change that waits for the storage permission stores nothing
 * until onRequestPermissionsResult is fed by hand. Small files written into the app's files folder
 * show which sketches move to the external root from Utils.getRootFolder(activity, "1") and back.
 */
package com.dortatix.vectordrawing.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortatix.vectordrawing.BuildConfig;
import com.dortatix.vectordrawing.R;
import com.dortatix.vectordrawing.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test calls start() first, so the activity field always holds the instance the test is
 * working on.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Passed both to grantPermissions and to onRequestPermissionsResult, so the shadow's
     * permission state and the delivered result agree.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * The store the preference screen reads and writes; values committed here before start()
     * become the screen's initial values.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private SettingsActivity activity;

    /** Started as MainActivity.actionSettings does, for a result. */
    private SettingsActivity start() {
        // setup() runs create, start and resume, so the preference fragment is attached before
        // screen() looks it up.
        activity = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup().get();
        return activity;
    }

    private PreferenceFragmentCompat screen() {
        // Takes the first fragment of the activity and casts it, so a different fragment at index
        // 0 would throw ClassCastException.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().getFragments().get(0);
    }

    private <T extends Preference> T pref(String key) {
        // findPreference returns null for a key that is not on the screen, which the About test
        // uses to see whether the debug preferences are shown.
        return screen().findPreference(key);
    }

    /** What the list dialog does on a choice: ask the listener, then store. */
    private static void choose(ListPreference preference, String value) {
        // When the listener returns false, the stored value stays as it was; the SavePlace tests
        // check that "0" remains until the permission question is answered.
        if (preference.callChangeListener(value)) {
            preference.setValue(value);
        }
    }

    /**
     * The file's content is its own name, so each sketch file is non-empty and differs from the
     * others.
     */
    private static File sketch(File folder, String name) throws IOException {
        File file = new File(folder, name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(name);
        }
        return file;
    }

    @Test
    public void opensWithValuesAndStoresAChange() {
        start();
        // With nothing stored, the summaries show the default entries.
        assertEquals("6", pref("NumberPens").getSummary());
        assertEquals("None", pref("DefaultBackgroundGrid").getSummary());
        ListPreference theme = pref("AppTheme");
        assertEquals("Light", theme.getSummary());
        // Value "1" maps to the entry "Dark"; the summary follows, and the value reaches the
        // shared preferences.
        choose(theme, "1");
        assertEquals("Dark", theme.getSummary());
        assertEquals("1", prefs.getString("AppTheme", ""));
    }

    @Test
    public void valueOutsideTheListLeavesSummaryEmpty() {
        // commit() writes at once, so the screen sees "1" when it is created; a stored value with
        // no matching entry leaves the summary null.
        prefs.edit().putString("DefaultBackgroundGrid", "1").commit();
        start();
        assertNull(pref("DefaultBackgroundGrid").getSummary());
    }

    @Test
    public void searchFindsPreferenceAndHighlightsIt() {
        start();
        RecyclerView list = screen().getListView();
        // Row 0 of the preference list holds the search bar; a click on its search view opens the
        // search fragment.
        list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(com.bytehamster.lib.preferencesearch.R.id.search).performClick();
        // Idling commits the fragment transaction, so findFragmentByTag can find the search
        // fragment.
        shadowOf(getMainLooper()).idle();
        Fragment search = activity.getSupportFragmentManager().findFragmentByTag("SearchPreferenceFragment");
        View page = search.getView();
        ((EditText) page.findViewById(com.bytehamster.lib.preferencesearch.R.id.search)).setText("Theme");
        RecyclerView results = page.findViewById(com.bytehamster.lib.preferencesearch.R.id.list);
        // Lets the search run and fill the results list before row 0 of the results is clicked.
        shadowOf(getMainLooper()).idle();
        results.findViewHolderForAdapterPosition(0).itemView.performClick();
        // 300 ms of looper time lets the search fragment close and the found row be scrolled to
        // and highlighted.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(search.isAdded());
        // The list adapter maps a preference to its row, so the row of AppTheme can be checked
        // whatever its position.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter())
                .getPreferenceAdapterPosition(pref("AppTheme"));
        // The highlight is shown as a ColorDrawable background on the found preference's row.
        assertTrue(list.findViewHolderForAdapterPosition(position).itemView.getBackground() instanceof ColorDrawable);
    }

    @Test
    public void externalSavePlaceMovesSketchesAfterGrantAndBack() throws IOException {
        start();
        File app = activity.getFilesDir();
        File vector = sketch(app, "s1.vector");
        File other = sketch(app, "notes.txt");
        // lastDrawing points at s1 without its extension; after the move it has to point into the
        // new folder.
        prefs.edit().putString("lastDrawing", new File(app, "s1").getPath()).commit();
        // Choosing External first shows an explanation dialog and stores nothing, as the next
        // assertion checks.
        choose(pref("SavePlace"), "1");
        assertEquals("0", prefs.getString("SavePlace", ""));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button asks for the permission; idling lets that request be recorded with
        // the request code the test answers next.
        shadowOf(getMainLooper()).idle();
        assertEquals(15, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The shadow grant lets the activity's own permission check pass, and the result callback
        // is then delivered by hand with the same request code.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(15, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        File external = new File(Utils.getRootFolder(activity, "1"));
        // Only the .vector file moves to the external root, notes.txt stays in the app folder, and
        // lastDrawing is rewritten to the external path.
        assertTrue(new File(external, "s1.vector").exists());
        assertFalse(vector.exists());
        assertTrue(other.exists());
        assertEquals(new File(external, "s1").getPath(), prefs.getString("lastDrawing", ""));
        assertEquals("1", prefs.getString("SavePlace", ""));
        assertEquals("External", pref("SavePlace").getSummary());

        // Moving back to the app folder asks for nothing: the choice applies at once, the sketch
        // returns and lastDrawing follows it.
        choose(pref("SavePlace"), "0");
        assertTrue(vector.exists());
        assertEquals("App folder", pref("SavePlace").getSummary());
        assertEquals(new File(app, "s1").getPath(), prefs.getString("lastDrawing", ""));
    }

    @Test
    public void refusedPermissionExplainsAndMovesNothing() throws IOException {
        start();
        File vector = sketch(activity.getFilesDir(), "s1.vector");
        choose(pref("SavePlace"), "1");
        // A denial is delivered without any grant, so the explanation dialog appears and the
        // setting stays "0".
        activity.onRequestPermissionsResult(15, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        // The latest dialog is the explanation; its message is compared with the string resource.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dlg_permission_request_text),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(vector.exists());
        assertEquals("0", prefs.getString("SavePlace", ""));
        assertEquals("App folder", pref("SavePlace").getSummary());
    }

    @Test
    public void grantedPermissionMovesAtOnce() throws IOException {
        // With the permission granted before start, choosing External moves the sketches at once,
        // with no dialog or callback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        start();
        File vector = sketch(activity.getFilesDir(), "s1.vector");
        choose(pref("SavePlace"), "1");
        assertFalse(vector.exists());
        assertTrue(new File(Utils.getRootFolder(activity, "1"), "s1.vector").exists());
        assertEquals("1", prefs.getString("SavePlace", ""));
        assertEquals("External", pref("SavePlace").getSummary());
    }

    @Test
    public void moveBackThatCannotListOrCopyKeepsTheSketches() throws IOException {
        start();
        File external = new File(Utils.getRootFolder(activity, "1"));
        // An external root that is a plain file cannot be listed: nothing moves
        external.delete();
        sketch(external.getParentFile(), external.getName());
        // The summary still switches to "App folder" even though nothing could be listed or moved.
        choose(pref("SavePlace"), "0");
        assertEquals("App folder", pref("SavePlace").getSummary());
        // A sketch whose copy fails stays where it is
        external.delete();
        external.mkdirs();
        File vector = sketch(external, "s1.vector");
        // A directory with the sketch's name in the app folder makes the copy fail, so the
        // external file must stay.
        new File(activity.getFilesDir(), "s1.vector").mkdirs();
        choose(pref("SavePlace"), "0");
        assertTrue(vector.exists());
    }

    @Test
    public void aboutShowsVersionTenTapsToggleDebugAndMarketOpens() {
        start();
        // The About title carries the build's version name.
        assertEquals("Version " + BuildConfig.VERSION_NAME, pref("About").getTitle().toString());
        assertNull(pref("FingerAutoselect"));
        // Ten taps on About show the debug preferences, such as FingerAutoselect and Layers, and
        // ten more hide them again.
        for (int i = 0; i < 10; i++) {
            pref("About").performClick();
        }
        assertNotNull(pref("FingerAutoselect"));
        assertNotNull(pref("Layers"));
        for (int i = 0; i < 10; i++) {
            pref("About").performClick();
        }
        assertNull(pref("Layers"));

        // The market link starts an ACTION_VIEW intent whose market URI names the app's id.
        pref("MarketLink").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.dortatix.vectordrawing", intent.getDataString());
    }

    @Test
    public void backAndUpReturnOk() {
        // Back finishes the activity with RESULT_OK for MainActivity.
        start().onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // start() replaces the activity field, so these checks look at a new instance closed with
        // the Up (home) item.
        shadowOf(start()).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
