/*
 * Hosts the app's preference screen. onCreate stores the activity and the default
 * SharedPreferences in static fields, then installs MyPreferenceFragment, whose init inflates
 * R.xml.settings, binds summaries, trims the Experimental category and wires the click, change and
 * search handlers. The static helpers that the fragment's listeners call read those static fields,
 * so onCreate must run before any of them. Changing SavePlace moves drawing files between the two
 * root folders returned by Utils.getRootFolder, and when permission is involved
 * onRequestPermissionsResult finishes the move and rebuilds the screen. Back, up and the home item
 * all finish with RESULT_OK.
 */
package com.dortatix.vectordrawing.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.dortatix.drawingsketch.data.VectorData;
import com.dortatix.vectordrawing.R;
import com.dortatix.vectordrawing.Utils;
import com.bytehamster.lib.preferencesearch.SearchConfiguration;
import com.bytehamster.lib.preferencesearch.SearchPreference;
import com.bytehamster.lib.preferencesearch.SearchPreferenceResult;
import com.bytehamster.lib.preferencesearch.SearchPreferenceResultListener;

import java.io.File;
import java.io.IOException;

/**
 * Activity showing the settings screen.
 */
public class SettingsActivity extends AppCompatActivity implements SearchPreferenceResultListener {

    /**
     * Request code handed to Utils.checkFilePermission; onRequestPermissionsResult performs the
     * move only when the reply carries this code.
     */
    private static final int PERMISSION_REQUEST_SETTINGS = 15;
    /**
     * Set in onCreate and read by the static helpers and fragment listeners (market link, version
     * lookup, toasts, file moves), which have no activity reference of their own.
     */
    static Activity context;
    /**
     * Default SharedPreferences, also assigned in onCreate; moveFiles and the fragment's init read
     * it, so both depend on onCreate having run first.
     */
    private static SharedPreferences prefs;
    /**
     * Shared change listener that rewrites a preference's summary from its new value and returns
     * true, so the value is stored. For a ListPreference the stored value is mapped to its display
     * entry: if entryValues holds the value at index 1, the summary becomes entries[1]. A value
     * not in the list gives index -1 and clears the summary. Other preferences show the value's
     * toString.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = (preference, value) -> {
        // Update displayed summary (val) after preference value is changed
        String stringValue = value.toString();
        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in the preference's 'entries' list
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);
            // Set the summary to reflect the new value
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
        } else {
            preference.setSummary(stringValue);
        }
        return true;
    };
    /**
     * Kept so that search results can be highlighted in it and so that the permission callback can
     * rebuild its screen.
     */
    private MyPreferenceFragment preferenceFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context and prefs must be set before the fragment transaction, because the fragment's
        // init reads both.
        context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme is applied before the fragment is added, so its views are created with it.
        Utils.setTheme(this, true);
        preferenceFragment = new MyPreferenceFragment();
        // The fragment replaces the window content directly, so no activity layout is inflated.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, preferenceFragment)
                .commit();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home/up item closes the screen, but every item is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            save_n_close();
        }
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        save_n_close();
        return true;
    }

    @Override
    public void onBackPressed() {
        save_n_close();
    }

    /**
     * Every exit path reports RESULT_OK with an empty Intent, so the caller sees the same result
     * whether or not anything changed.
     */
    private void save_n_close() {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Stores current value of the preference and registers a listener that will update the preferences's
     * summary view with the new value.
     *
     * @param preference preference to bind
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // Keys missing from the inflated screen come back null from findPreference and are skipped
        // here.
        if (preference == null) {
            return;
        }
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * Find the preference at the searched location.
     * Highlight the preference with a color animation.
     */
    @Override
    public void onSearchResultClicked(SearchPreferenceResult result) {

        // The search page is closed first; the highlight then targets the fragment created in
        // onCreate.
        result.closeSearchPage(this);
        result.highlight(preferenceFragment);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // An empty grantResults array counts as a denial, and the error dialog is shown for any
        // denial whatever the request code.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == PERMISSION_REQUEST_SETTINGS) {
                // On a grant, the files are moved and SavePlace is written as "1" here, because
                // the SavePlace change listener returns false whenever Utils.checkFilePermission
                // does, so the value may not have been stored.
                moveFromInternalToExternal();
                // commit writes synchronously, so the screen rebuilt below reads the new SavePlace
                // value.
                PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                        .edit().putString("SavePlace", "1").commit();
                // The screen is cleared before init, so re-inflating the resource does not add a
                // second copy; the rebuild also refreshes the SavePlace summary.
                preferenceFragment.getPreferenceScreen().removeAll();
                preferenceFragment.init();
            }
        } else {
            AlertDialog errorDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.dlg_permission_request_title)
                    .setMessage(R.string.dlg_permission_request_text)
                    .setPositiveButton(android.R.string.ok, null).create();
            errorDialog.show();
        }
    }

    private void restartActivity() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Moves drawings from the root that Utils.getRootFolder returns for "0" to the one it returns
     * for "1"; the helper below swaps source and destination.
     */
    private static void moveFromInternalToExternal() {
        String rootPathInternal = Utils.getRootFolder(context, "0");
        String rootPathExternal = Utils.getRootFolder(context, "1");
        File sourceFolder = new File(rootPathInternal);
        File destFolder = new File(rootPathExternal);
        moveFiles(sourceFolder, destFolder);
    }

    private static void moveFromExternalToInternal() {
        String rootPathInternal = Utils.getRootFolder(context, "0");
        String rootPathExternal = Utils.getRootFolder(context, "1");
        File sourceFolder = new File(rootPathExternal);
        File destFolder = new File(rootPathInternal);
        moveFiles(sourceFolder, destFolder);
    }

    /**
     * Moves matching entries from sourceFolder into destFolder by copying and then deleting, and
     * recurses into matching subdirectories. If the saved lastDrawing path starts with the source
     * path, it is rebased first: with source /a/src and destination /b/dst, the value /a/src/x
     * becomes /b/dst/x.
     */
    private static void moveFiles(File sourceFolder, File destFolder) {
        String lastDrawing = prefs.getString("lastDrawing", "");
        if (lastDrawing.indexOf(sourceFolder.getAbsolutePath()) == 0) {
            lastDrawing = lastDrawing.substring(sourceFolder.getAbsolutePath().length());
            lastDrawing = destFolder.getAbsolutePath() + lastDrawing;
            prefs.edit().putString("lastDrawing", lastDrawing).apply();
        }
        // Only entries whose names end with one of the suffixes for the
        // SCOPE3_VECTOR_LAYOUT_THUMB_BITMAP scope are listed. The filter applies to directories
        // too, so a subdirectory is moved only if its own name matches.
        File[] files = sourceFolder.listFiles((dir, filename) -> {
            for (int dataS : VectorData.scopeToArray(VectorData.SCOPE3_VECTOR_LAYOUT_THUMB_BITMAP)) {
                if (filename.endsWith(VectorData.getFilenameSuffix(dataS))) {
                    return true;
                }
            }
            return false;
        });
        // A root that is missing or cannot be listed has nothing to move.
        if (files == null) {
            return;
        }
        for (File file : files) {
            File destFile = new File(destFolder, file.getName());
            if (file.isDirectory()) {
                // The destination directory is created before recursing, so its children have a
                // parent to be copied into.
                destFile.mkdirs();
                moveFiles(file, destFile);
            } else {
                // Covers a destFolder that does not exist yet at the top level.
                if (!destFile.getParentFile().exists()) {
                    destFile.getParentFile().mkdirs();
                }
                try {
                    Utils.copyFileUsingStream(file, destFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A file that was not copied stays at the source.
                    continue;
                }
            }
            // Reached after a successful copy or after a directory's recursion. File.delete fails
            // on a non-empty directory, so a directory whose recursion left files behind stays in
            // place.
            file.delete();
        }
    }


    /**
     * Sets a ListPreference summary by hand for the SavePlace listener, which replaces the shared
     * summary listener on that preference. An unknown value clears the summary.
     */
    private static void setListPreferenceSummary(Preference preference, String value) {
        ListPreference listPreference = (ListPreference) preference;
        int index = listPreference.findIndexOfValue(value);
        preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
    }

    /**
     * The settings content is built entirely in init, so it can be rebuilt in place after the
     * debug toggle or a storage permission grant.
     */
    public static class MyPreferenceFragment extends PreferenceFragmentCompat {
        /**
         * Consecutive taps on About; reset to zero on every init.
         */
        private int aboutClickCount;

        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
            init();
        }

        /**
         * Inflates R.xml.settings into the current screen, so callers that rebuild must clear the
         * screen first. Summary binding comes before the SavePlace listener is installed, because
         * a preference holds only one change listener and the later one replaces it.
         */
        public void init() {
            addPreferencesFromResource(R.xml.settings);
            aboutClickCount = 0;
            bindPreferenceSummaryToValue(findPreference("NumberPens"));
            bindPreferenceSummaryToValue(findPreference("PenSize"));
            bindPreferenceSummaryToValue(findPreference("EraserSize"));
            bindPreferenceSummaryToValue(findPreference("UndoManagerVectorSketchLimit"));
            bindPreferenceSummaryToValue(findPreference("AppTheme"));
            bindPreferenceSummaryToValue(findPreference("DebugRender"));
            bindPreferenceSummaryToValue(findPreference("SavePlace"));
            bindPreferenceSummaryToValue(findPreference("DefaultBackgroundGrid"));
            bindPreferenceSummaryToValue(findPreference("DebugInfo2"));
            bindPreferenceSummaryToValue(findPreference("SimplificationTolerance"));
            bindPreferenceSummaryToValue(findPreference("DefaultBackgroundColor"));
            String[] penFuncNames = new String[]{
                    "PenButtonFunction1",
                    "PenButtonFunction2"
            };
            for (String penFuncName : penFuncNames) {
                bindPreferenceSummaryToValue(findPreference(penFuncName));
            }
            // The next two entries stay only when ShowDebugSettings is on; the removals after them
            // happen every time.
            PreferenceCategory experimentalScreen = findPreference("Experimental");
            if (!prefs.getBoolean("ShowDebugSettings", false)) {
                experimentalScreen.removePreference(findPreference("FingerAutoselect"));
                experimentalScreen.removePreference(findPreference("Layers"));
            }
            experimentalScreen.removePreference(findPreference("DebugRender"));
            experimentalScreen.removePreference(findPreference("DebugInfo2"));
            experimentalScreen.removePreference(findPreference("SendClipboardToTestSinglePath"));
            experimentalScreen.removePreference(findPreference("SimplificationDisabled"));
            experimentalScreen.removePreference(findPreference("SimplificationTolerance"));
            experimentalScreen.removePreference(findPreference("InvertColorsDarkTheme"));
            experimentalScreen.removePreference(findPreference("TestColor"));
            experimentalScreen.removePreference(findPreference("CalendarInThumbList"));
            experimentalScreen.removePreference(findPreference("ImmersiveMode"));
            // A category left with no entries is dropped, so no empty header shows.
            if (experimentalScreen.getPreferenceCount() == 0) {
                getPreferenceScreen().removePreference(experimentalScreen);
            }
            findPreference("MarketLink").setOnPreferenceClickListener(preference -> {
                        Utils.openMarketLink(context);
                        return true;
                    }
            );
            // Falls back to the text unknown when the package lookup fails, so the About title is
            // always set.
            String versionName;
            try {
                versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                versionName = "unknown";
            }
            Preference about = findPreference("About");
            about.setTitle(getResources().getText(R.string.sttg_about_str1).toString() + " " + versionName);
            // Taps 6 through 9 each show the running count. The 10th tap shows 10, flips
            // ShowDebugSettings and rebuilds the screen, so the debug-only Experimental entries
            // appear or disappear.
            about.setOnPreferenceClickListener(preference -> {
                aboutClickCount++;
                if (aboutClickCount > 5) {
                    String claps = String.format(Utils.LCLFMT, "%d", aboutClickCount);
                    Toast.makeText(context, claps, Toast.LENGTH_SHORT).show();
                }
                if (aboutClickCount >= 10) {
                    aboutClickCount = 0;
                    prefs.edit().putBoolean("ShowDebugSettings", !prefs.getBoolean("ShowDebugSettings", false)).commit();
                    getPreferenceScreen().removeAll();
                    init();
                }
                return true;
            });
            Preference savePlace = findPreference("SavePlace");
            if (savePlace != null) {
                // Returning false from this listener leaves SavePlace unchanged. Choosing "1" is
                // accepted only when Utils.checkFilePermission returns true, and that call is also
                // handed a callback that performs the move. Any other value moves the files back
                // at once and is always accepted.
                savePlace.setOnPreferenceChangeListener((preference, data) -> {
                    String newValue = (String) data;
                    if (newValue.equals("1")) {
                        boolean allowed = Utils.checkFilePermission(PERMISSION_REQUEST_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE, context, () -> {
                            moveFromInternalToExternal();
                        });
                        if (allowed) {
                            setListPreferenceSummary(preference, newValue);
                        }
                        return allowed;
                    } else {
                        moveFromExternalToInternal();
                        setListPreferenceSummary(preference, newValue);
                        return true;
                    }
                });
            }

            // The search index is built from the same XML resource, and the activity set here is
            // the one that receives onSearchResultClicked.
            SearchPreference searchPreference = findPreference("searchPreference");
            SearchConfiguration searchConfiguration = searchPreference.getSearchConfiguration();
            searchConfiguration.setActivity((AppCompatActivity) getActivity());
            searchConfiguration.index(R.xml.settings);
        }
    }

}
