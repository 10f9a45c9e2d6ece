/*
 * Runs the main drawing screen: it sets up a full-screen window, binds a VectorDrawableView
 * sketch, a toolbar and an auto-select checkbox, and keeps the sketch saved and recorded in
 * ViewModel1. onCreate sets things up in a fixed order: crash report, exception handler, window
 * features, theme, layout, binding, then preferences, model and launch intent. onResume preloads
 * the last drawing once per creation, guarded by resume_after_start, and onPause saves the sketch
 * and the toolbar state. The menus, the drawing list and the settings screen feed back into the
 * sketch, with list and settings results handled in onActivityResult. A background-colour callback
 * from the sketch switches icons and system-bar styling between light and dark variants.
 */
package com.dortatix.vectordrawing.ui;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.lifecycle.ViewModelProvider;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dortatix.drawingsketch.VectorDrawableView;
import com.dortatix.pentoolbar.ToolbarLayout;
import com.dortatix.vectordrawing.R;
import com.dortatix.vectordrawing.TopExceptionHandler;
import com.dortatix.vectordrawing.Utils;
import com.dortatix.vectordrawing.data.ViewModel1;
import com.dortatix.vectordrawing.ui.list.ThumbsActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Date;

public class MainActivity extends AppCompatActivity {

    /**
     * The three view fields are filled by ButterKnife.bind in onCreate and stay null until then.
     */
    @BindView(R.id.vectorView1)
    VectorDrawableView vectorSketch;

    @BindView(R.id.drawing_toolbar2)
    ToolbarLayout toolbar;

    @BindView(R.id.btnAutoSelect) AppCompatCheckBox btnAutoSelect;
    /**
     * Obtained through ViewModelProvider, so the same instance is returned for this activity
     * across configuration changes.
     */
    private ViewModel1 mModel;

    private SharedPreferences prefs;

    /**
     * Stays true from creation until the first onResume clears it, so returning from another
     * activity does not reload the last drawing.
     */
    private boolean resume_after_start = true;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Looks for a stack trace file in app storage and copies it to the clipboard before this
        // run's uncaught-exception handler is installed.
        retrieve_last_error_report();

        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(MainActivity.this));

        // requestWindowFeature must come before setContentView; Android throws if a feature is
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getSupportActionBar() != null) getSupportActionBar().hide();

        // This stays ahead of setContentView, because a theme change after inflation does not
        // restyle views that already exist.
        Utils.setTheme(this, true);
        this.setContentView(R.layout.activity_main);
        // Starts in light styling; the background-colour callback below calls this again with the
        // real value.
        transparentStatusAndNavigation(false);

        // Binding looks up views in the inflated layout, so it has to follow setContentView;
        // everything below that touches the bound fields depends on it.
        ButterKnife.bind(this);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        mModel = new ViewModelProvider(this).get(ViewModel1.class);
        mModel.syncFiles(this);

        Intent intent = getIntent();
        // The launch intent goes to the sketch here; onNewIntent does the same for intents that
        // arrive later.
        vectorSketch.processIntent(intent);

        // Each onCreate, including the one after recreate() from settings, re-arms the one-time
        // preload in onResume.
        this.resume_after_start = true;

        // The "FingerAutoselect" and "Layers" preferences both default to false, which hides these
        // controls; settings changes take effect because the activity is recreated.
        btnAutoSelect.setVisibility(prefs.getBoolean("FingerAutoselect", false)?View.VISIBLE:View.GONE);

        View layersPanel = findViewById(R.id.layersPanel);
        layersPanel.setVisibility(prefs.getBoolean("Layers", false)?View.VISIBLE:View.GONE);

        // Sizes the bottom panel to the navigation bar height; if the platform dimen is not found,
        // getSystemBarHeight gives 0 and the panel height becomes 0.
        if (Utils.hasNavBar(this)) {
            adjustBottomToolbarHeight(getSystemBarHeight(this));
        }

        // Only an exact Color.BLACK counts as dark, so any other colour keeps the dark icons. For
        // example, 0xFF000000 selects light icons, white zoom text and a dark navigation bar.
        vectorSketch.setChangeBackgroundColorCallback(color -> {

            boolean isBlackBg = (color==Color.BLACK);

            ((ImageButton)findViewById(R.id.btn_list)).setImageResource(isBlackBg?R.drawable.ic_list2_light:R.drawable.ic_list2);
            ((ImageButton)findViewById(R.id.btn_create)).setImageResource(isBlackBg?R.drawable.ic_create2_light:R.drawable.ic_create2);
            ((ImageButton)findViewById(R.id.btn_menu)).setImageResource(isBlackBg?R.drawable.ic_menu2_light:R.drawable.ic_menu2);
            ((TextView)findViewById(R.id.tv_zoom_reset)).setTextColor(isBlackBg?Color.WHITE:Color.BLACK);
            btnAutoSelect.setButtonDrawable(isBlackBg?R.drawable.ic_autoselection_light:R.drawable.ic_autoselection);

            vectorSketch.EXPERIMENTALapplyLightIcons(isBlackBg);

            transparentStatusAndNavigation(isBlackBg);
        });
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Hands a later intent to the sketch the same way onCreate handles the launch intent.
        vectorSketch.processIntent(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // On the first resume after creation, the sketch gets getNewDrawingName as a method
        // reference along with the preload request.
        if (resume_after_start) {
            vectorSketch.preloadLast(this::getNewDrawingName);
            this.resume_after_start = false;
        }
        // Runs on every resume so the checkbox matches the sketch's current autoSelectEnabled
        // flag.
        toolbar.selectActiveButton(false);
        btnAutoSelect.setChecked(vectorSketch.autoSelectEnabled);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The model is updated only when save() returns true, with the current time and a null
        // tag; actionNew passes the "lastTag" preference instead.
        if (vectorSketch.save())
            mModel.updateSketch(vectorSketch.getDrawingName(), new Date(),null);

        toolbar.saveToolbarState();
    }

    void changeBackground() {
        // Display names and aliases are parallel arrays. The checked item is the alias index
        // matching the current pattern as a string, and -1 (no match) leaves nothing checked. The
        // chosen alias is parsed back to an int, with 0 as the default.
        new AlertDialog.Builder(this).setTitle("Background")
                .setSingleChoiceItems(getResources().getStringArray(R.array.backgroundPatterns),
                        Arrays.asList(getResources().getStringArray(R.array.backgroundPatternsAlias)).indexOf(String.valueOf(vectorSketch.getBackgroundPattern())),
                        (dialog, whichButton) -> {
                            vectorSketch.setBackgroundPattern(Utils.strToInt(getResources().getStringArray(R.array.backgroundPatternsAlias)[whichButton],0));
                            vectorSketch.repaint();
                            dialog.dismiss();
                        })
                .create().show();
    }

    void changeRenderer() {
        // Follows the same parallel-array scheme as changeBackground, but stores the alias string
        // under "DebugRender", which defaults to "7". apply() updates the in-memory preferences at
        // once, so readRenderer sees the new value.
        new AlertDialog.Builder(this).setTitle("Renderer")
                .setSingleChoiceItems(getResources().getStringArray(R.array.debugRender),
                        Arrays.asList(getResources().getStringArray(R.array.debugRenderAlias)).indexOf(prefs.getString("DebugRender", "7")),
                        (dialog, whichButton) -> {
                            prefs.edit().putString("DebugRender", getResources().getStringArray(R.array.debugRenderAlias)[whichButton]).apply();

                            vectorSketch.readRenderer();
                            vectorSketch.repaint();
                            dialog.dismiss();
                        })
                .create().show();
    }

    @SuppressLint("NonConstantResourceId")
    @OnClick(R.id.btn_menu)
    void showMenu() {
        // Every debug and test entry below passes this flag as its condition, so they appear only
        // at DEBUG_LEVEL_3_MENUS or higher.
        int debugInfo = Utils.readDebugInfoLevel(prefs);
        boolean debugEnable = (debugInfo>=Utils.DEBUG_LEVEL_3_MENUS);

        // The two thumbnail entries cannot both appear. An existing thumbnail opens the submenu,
        // otherwise a large selection offers to set one, and with neither condition no thumbnail
        // entry is shown.
        Utils.MenuBuilder mb = new Utils.MenuBuilder(this).setTitle("Main menu")
                .add("Clear sketch", this::clearSketch)
                .add("Print current view", () -> vectorSketch.doPrint())
                .add("Set background grid", this::changeBackground)
                .add("Set background color", () -> vectorSketch.changeBackgroundColor())
                .add(vectorSketch.thumbnailIsSet(), "Sketch thumbnail...", this::sketchThumbnailMenu)
                .add(!vectorSketch.thumbnailIsSet()&&vectorSketch.selectionIsLarge(), "Set sketch thumbnail", () -> vectorSketch.thumbnailToggle())
                .add("Settings", this::actionSettings)
                .add(debugEnable, "DEBUG - send strokes", this::EXPERIMENTALActionSendStrokes)
                .add(debugEnable, "DEBUG - find lines outside", () -> vectorSketch.test_action_outside_lines())
                .add(debugEnable, "DEBUG - change renderer", this::changeRenderer)
                .add(debugEnable, "DEBUG - show info", () -> vectorSketch.showInfo())
                .add(debugEnable, "DEBUG - draw dynamic info", () -> vectorSketch.DEBUGswitchDrawDynamicInfo())
                .add(debugEnable, "DEBUG - copy unsimplified strokes", () -> vectorSketch.DEBUGcopyLastUnsimplifiedStrokes())
                .add(debugEnable, "DEBUG - start saving unsimplified strokes", () -> vectorSketch.DEBUGswitchSaveUnsimplifiedStrokes())
                .add(debugEnable, "TEST - draw random sketch", () -> vectorSketch.TESTdrawRandomSketch());
        mb.show();
    }

    private void sketchThumbnailMenu() {
        // "Set new sketch thumbnail" is shown only when the selection is large; restore and clear
        // are always listed.
        new Utils.MenuBuilder(this).setTitle("Sketch thumbnail")
                .add(vectorSketch.selectionIsLarge(), "Set new sketch thumbnail", () -> vectorSketch.thumbnailToggle())
                .add("Restore thumbnail selection", () -> vectorSketch.thumbnailRestoreSelection())
                .add("Clear thumbnail", () -> vectorSketch.thumbnailClear()).show();
    }

    private void clearSketch() {
        // The sketch is cleared with an empty name only after "Yes"; the null listener on "No"
        // just closes the dialog.
        new AlertDialog.Builder(this).setTitle("Warning")
                .setMessage("Do you really want to clear the sketch?")
                .setPositiveButton("Yes", (dialog, which) ->
                        vectorSketch.clear(""))
                .setNegativeButton("No", null)
                .create().show();
    }

    @SuppressLint("NonConstantResourceId")
    @OnClick(R.id.btnAutoSelect) void EXPERIMENTALAutoSelect() {
        // The checkbox state comes from the value the sketch returns, not from the click, so the
        // two cannot disagree.
        btnAutoSelect.setChecked(vectorSketch.EXPERIMENTALSwitchAutoSelect());
    }

    void EXPERIMENTALActionSendStrokes() {
        // This preference picks which package and activity receive the selected strokes; by
        // default, false, they go to the second pair.
        if (prefs.getBoolean("SendClipboardToTestSinglePath", false))
            vectorSketch.sendSelectedStrokes("com.dortatix.testsinglepathrender", ".MainActivity");
        else
            vectorSketch.sendSelectedStrokes("com.dortatix.drawmindmaps", ".ui.MindMapActivity");
    }

    private void actionSavePNG()
    {
        vectorSketch.savePNG();
    }

    @SuppressLint("NonConstantResourceId")
    @OnClick(R.id.btn_create) void actionNew() {
        // Saves and records the current drawing with the "lastTag" preference, defaulting to
        // "ALL_FOLDERS", then clears the sketch under a fresh name. The clear happens even when
        // save() returns false.
        if (vectorSketch.save())
            mModel.updateSketch(vectorSketch.getDrawingName(), new Date(),
                    prefs.getString("lastTag", "ALL_FOLDERS"));
        vectorSketch.clear(getNewDrawingName());
    }

    private String getNewDrawingName()
    {
        // Builds a path from the default root folder, the platform separator and a generated
        // drawing name.
        return Utils.getDefaultRootFolder(MainActivity.this) + File.separator + com.dortatix.drawingsketch.Utils.generateNewDrawingName();
    }

    private void actionOpen(String drawingName) {
        vectorSketch.load(drawingName);
    }

    @OnClick(R.id.btn_list) void actionList() {
        Intent intent1 = new Intent(this, ThumbsActivity.class);
        // The request code must match its case in onActivityResult.
        this.startActivityForResult(intent1,Utils.REQUEST_DRAWING_LIST);
    }

    private void actionSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        // This request code makes onActivityResult recreate the activity.
        startActivityForResult(intent,Utils.REQUEST_SETTINGS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results other than RESULT_OK, such as a cancelled list, are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Utils.REQUEST_DRAWING_LIST: {
                    // The "RESULT_CREATE_NEW_MAP" value asks for a new drawing; any other value is
                    // treated as a drawing to open.
                    String drawing2open = intent.getStringExtra("DRAWING2OPEN");
                    if (drawing2open.compareTo("RESULT_CREATE_NEW_MAP")==0)
                        actionNew();
                    else {
                        actionOpen(drawing2open);
                    }
                }
                break;
                case Utils.REQUEST_SETTINGS:
                    // Rebuilding the activity reruns onCreate, so the theme and the "Layers" and
                    // "FingerAutoselect" preferences are read again.
                    this.recreate();
                    break;
            }
        }
    }

    private int getThemeBackgroundColor(Resources.Theme theme, int defaultColor) {
        TypedValue value = new TypedValue();
        theme.resolveAttribute(android.R.attr.windowBackground, value, true);

        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        } else {
            return defaultColor;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (grantResults.length > 0) {
            int firstResult = grantResults[0];
        }
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // The sketch gets the key first; if it reports the key as handled, default handling is
        // skipped.
        if (vectorSketch.processKeymapping(event)) return true;

        return super.onKeyUp(keyCode, event);
    }

    private void retrieve_last_error_report()
    {
        String total;
        // A missing file raises an IOException, and the method then returns quietly. Each line
        // read gets its newline back because readLine strips it.
        try (BufferedReader data = new BufferedReader(new InputStreamReader(openFileInput("vectordrawing_stack.trace")))) {

            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = data.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
            total = stringBuilder.toString();

        } catch (IOException e) {
            return;
        }

        // An empty file leads to no clipboard change, no toast and no deletion.
        if (total.equals(""))
            return;

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Error report", total);
        clipboard.setPrimaryClip(clip);

        // The file is deleted only after copying, so each report is offered once.
        deleteFile("vectordrawing_stack.trace");
        Toast.makeText(this, "Error report is copied to the clipboardTopic", Toast.LENGTH_LONG).show();
    }

    static private int getSystemBarHeight(Context context) {
        // getIdentifier returns 0 when no such resource exists, so only a positive id is read.
        int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    private void adjustBottomToolbarHeight(final int height) {
        // Sets the panel height in pixels and reassigns the params so the change is laid out.
        View bottomPanel = findViewById(R.id.bottomPanel2);
        ViewGroup.LayoutParams lparams = bottomPanel.getLayoutParams();
        lparams.height = height;
        bottomPanel.setLayoutParams(lparams);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // Hide the nav bar and status bar
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    private void showSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Lets content draw under a see-through navigation bar. isBlackBg picks the bar tint and
     * whether the light-bar flag is set.
     */
    private void transparentStatusAndNavigation(boolean isBlackBg) {
        // translucent navigation bar on KitKat
        if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
            setWindowFlag( WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, true );

        // From API 19 up to but not including O, this sets layout flags that let content extend
        // under the system bars. Each setSystemUiVisibility call replaces all previous flags.
        if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.O )
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                   | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                   | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // light navigation bar icons unless the background is dark
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT)
            getWindow().getDecorView().setSystemUiVisibility(
                    (isBlackBg ? 0 : View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // On Lollipop and later the translucent flag is cleared, which the explicit navigation bar
        // colour below needs in order to take effect.
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            setWindowFlag( WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, false );

            // These are ARGB values whose high byte 0x7E is the alpha, so the bar is partly
            // see-through black on a black background and white otherwise.
            getWindow().setNavigationBarColor(isBlackBg? 0x7E000000: 0x7EFFFFFF);
        }

    }

    /**
     * Reads the window flags, changes them and writes them back. OR sets the bits and AND with the
     * complement clears them, so other flags are untouched; for example, flags 0b0110 with bits
     * 0b0100 turned off give 0b0010.
     */
    private void setWindowFlag(final int bits, boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }
}
