/*
 * Feeds a RecyclerView with a flat list in which date section headers and sketch thumbnails are
 * mixed, and picks the row layout by whether an item carries a section title. setDataSet installs
 * the list or diffs it against the previous one, and addSections inserts the headers into a list
 * of sketches. onBindViewHolder loads each thumbnail in the background and wires its taps and
 * drags. A long-press drag dropped on its own thumbnail starts an action mode; its callbacks and
 * selectItem share selectedItems, multiSelect and mmode. The menu actions delete, clone, inspect,
 * export or rewrite the selected sketches, and ending the mode clears the selection.
 */
package com.dortatix.vectordrawing.ui.list;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dortatix.drawingsketch.data.ScreenLayout;
import com.dortatix.drawingsketch.data.VectorData;
import com.dortatix.vectordrawing.R;
import com.dortatix.vectordrawing.Utils;
import com.dortatix.vectordrawing.data.Sketch;
import com.dortatix.vectordrawing.data.SketchWithFolder;
import com.dortatix.vectordrawing.data.ViewModel1;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Positions in selectedItems and in the click handlers index mDataSet directly, so mDataSet may
 * only change while no selection is pending; setDataSet ends the action mode first for that
 * reason.
 */
public class ThumbsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * getItemViewType returns SECTION_TYPE for header rows and DATA_TYPE for sketch rows, and
     * onCreateViewHolder treats every type other than SECTION_TYPE as a thumbnail row.
     */
    public static final int SECTION_TYPE = 0;
    private static final int DATA_TYPE = 1;

    private final FragmentActivity context;
    /**
     * Stays null until the first setDataSet call; after that the same list object is refilled in
     * place.
     */
    private List<DataItem> mDataSet;
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode; selectItem skips all title
     * and menu updates when it is null.
     */
    private ActionMode mmode;
    /**
     * True while the action mode is active; it switches thumbnail taps from opening a sketch to
     * toggling its selection.
     */
    private boolean multiSelect = false;
    /**
     * Adapter positions of selected sketch rows, stored as Integer so that remove in selectItem
     * works by value.
     */
    private ArrayList<Integer> selectedItems = new ArrayList<>();
    /**
     * Directory prefix joined with File.separator and a sketch filename when opening, cloning and
     * deleting.
     */
    private String fileDir;
    private ThumbAction openAction, cloneAction;
    private final ViewModel1 mModel;

    /**
     * Returns 00:00:00.000 of the current day in the default time zone, as a new Calendar on each
     * call, so callers can shift it freely.
     */
    private static Calendar getDayStart()
    {
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        return now;
    }

    /**
     * Either action may be null; each use checks it before calling.
     */
    public ThumbsAdapter(FragmentActivity context, ViewModel1 model, ThumbAction _openAction, ThumbAction _cloneAction)
    {
        this.context = context;
        openAction = _openAction;
        cloneAction = _cloneAction;
        mModel = model;
    }

    public void setFileDir(String fileDir)
    {
        this.fileDir = fileDir;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        if (viewType == SECTION_TYPE)
        {
            View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.li_section, parent, false);

            return new ViewHolder1(v);
        }
        else
        {
            View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.li_thumb, parent, false);

            return new ViewHolder2(v);
        }
    }

    @Override
    public int getItemViewType(int position)
    {
        // A non-null section marks a header row; data is not looked at, so a header item may have
        // null data.
        return (mDataSet.get(position).section != null) ? SECTION_TYPE : DATA_TYPE;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        if (mDataSet.get(position).section != null)
        {
            String section = mDataSet.get(position).section;
            ((ViewHolder1) holder).tv1.setText(section);
        }
        else
        {
            ViewHolder2 holder2 = (ViewHolder2)holder;

            final Sketch elem = mDataSet.get(position).data.sketch;
            final SketchWithFolder elem2 = mDataSet.get(position).data;
            // Read once per bind from ThumbsActivity and captured by the background task.
            final int thumbSize = ThumbsActivity.thumbSize;

            // Clears the image first so a recycled holder does not keep showing the previous
            // sketch's thumbnail while the new one loads on AsyncTask's background executor.
            holder2.ivThumb.setImageBitmap(null);
            AsyncTask.execute(() ->
            {
                String fname = fileDir + File.separator + elem.filename;
                Utils.setImg(fname, holder2.ivThumb, thumbSize, thumbSize);
            });

            holder2.ivThumb.setOnClickListener(view ->
            {
                // While selecting, a tap toggles the row at its current adapter position instead
                // of opening it.
                if (multiSelect)
                {
                    selectItem(holder2.getAdapterPosition());
                }
                else if (position >= 0 && openAction != null)
                {
                    // Fully qualifies path
                    openAction.action(fileDir + File.separator + elem.filename);

                    // Save last position
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // Stores the adapter position under lastSketchPos, which can differ from the
                    // bound position if rows moved after binding.
                    prefs.edit().putInt("lastSketchPos", holder2.getAdapterPosition()).apply();
                }
            });

            // A long press starts a drag that carries an empty plain-text clip and the thumbnail
            // view itself as local state; dropping it back on the same thumbnail selects the row.
            holder2.ivThumb.setOnLongClickListener(view ->
            {
                ClipData dragData = ClipData.newPlainText("", "");
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                // startDragAndDrop exists from API 24 (N); older devices use startDrag.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                {
                    view.startDragAndDrop(dragData, shadowBuilder, view, 0);
                }
                else
                {
                    view.startDrag(dragData, shadowBuilder, view, 0);
                }
                // The listener is installed on each long press; returning true for every other
                // event keeps the view receiving the rest of the drag.
                view.setOnDragListener((View v, DragEvent e) ->
                {
                    switch (e.getAction())
                    {
                        case DragEvent.ACTION_DROP:
                            if (view == v)
                            {
                                // The first such drop opens the action mode, whose
                                // onCreateActionMode sets multiSelect, so the selectItem call that
                                // follows actually toggles.
                                if (!multiSelect)
                                {
                                    AppCompatActivity activity = (AppCompatActivity) context;
                                    activity.startSupportActionMode (actionModeCallbacks);
                                }
                                selectItem(holder2.getAdapterPosition());
                                // Returning false reports the drop as not consumed.
                                return false;
                            }
                            break;
                    }
                    return true;
                });
                return true;
            });

            holder2.ivThumb.setTag(elem.filename);

            // The marker follows selectedItems; onDestroyActionMode empties that list and rebinds
            // every row, which hides all markers.
            holder2.cardSelected.setVisibility(selectedItems.contains(position)? View.VISIBLE : View.INVISIBLE);

            // Locale.ROOT keeps the digits and separators of the date label independent of the
            // device locale.
            SimpleDateFormat f = new SimpleDateFormat("dd.MM.yy HH:mm:ss", Locale.ROOT);
            String sDateAsString = "";

            // The folder filename is only written to the debug log.
            if (elem2.folderFilename != null)
            {
                Log.d("MyApp2", elem2.folderFilename);
            }

            // A folder colour of 0 hides the ball; any other value tints the ball drawable by
            // multiplying it with that colour.
            if (elem2.folderColor == 0)
            {
                holder2.ivColorBall.setVisibility(View.GONE);
            }
            else
            {
                holder2.ivColorBall.setVisibility(View.VISIBLE);
                Drawable drawable = holder2.ivColorBall.getDrawable();
                drawable.setColorFilter(elem2.folderColor, PorterDuff.Mode.MULTIPLY);
            }

            // The row label is the sketch's modified time, not its due date.
            sDateAsString = f.format(elem.modified);

            holder2.tvThumb.setText(sDateAsString);
        }
    }

    //
    // Function to export selected sketches to a backup file
    //

    private void exportSelected()
    {
        // The selection is copied here, so taps during the export do not change what it reads off
        // the UI thread. The action mode is finished only after the export, because finishing it
        // clears the selection.
        List<Integer> selection = new ArrayList<>(selectedItems);
        // Runs the zip export off the UI thread; the Toast and mmode.finish are posted back
        // because both touch the UI.
        AsyncTask.execute(() ->
        {
            StringBuilder result = new StringBuilder();

            File outputDir = Utils.getOutputDir();
            // The zip goes into Utils.getOutputDir, named VDbackup_ plus the current time as
            // yy-MM-dd_HH-mm-ss, so exports made in different seconds get different files.
            String outputFile = outputDir.getAbsolutePath()
                + File.separator + "VDbackup_" +
                new SimpleDateFormat("yy-MM-dd_HH-mm-ss", Locale.ROOT).format(new Date()) + ".zip";

            List<Sketch> sketches = new ArrayList<>();
            List<String> filenames = new ArrayList<>();
            // sketches and filenames are filled in the order of the copied selection.
            for (Integer pos : selection)
            {
                SketchWithFolder data = mDataSet.get(pos).data;
                Sketch sketch = data.sketch;
                sketches.add(sketch);
                filenames.add(sketch.filename);
            }
            String json = Sketch.CompactSketch.toJson(sketches);
            // The same result builder is passed in here and its contents are shown afterwards as
            // the Toast text.
            VectorData.exportSketches(filenames,
                Utils.getDefaultRootFolder(context), outputFile, VectorData.SCOPE1_VECTOR_ONLY, result, json, "sketches");

            context.runOnUiThread(() ->
            {
                Toast.makeText(context, result.toString(), Toast.LENGTH_LONG).show();
                mmode.finish();
            });
        });
    }

    /**
     * Shows a date picker preset to the sketch's due date and writes the chosen day back through
     * the model.
     */
    private void sketchDueDateDialog(String filename)
    {
        final LiveData<Sketch> liveData = mModel.getSketch(filename);
        liveData.observe(context, (sketch) ->
        {
            // Removing the observers on the first emission makes this a one-shot read, so later
            // database changes do not reopen the dialog.
            liveData.removeObservers(context);

            DateTime dt1 = new DateTime(sketch.due);
            int year = dt1.getYear();
            // Joda months run 1 to 12 while DatePickerDialog uses 0 to 11: March is 3 here and 2
            // in the picker, and the callback adds the 1 back.
            int month = dt1.getMonthOfYear() - 1;
            int day = dt1.getDayOfMonth();

            DatePickerDialog dpd = new DatePickerDialog(context,
                (view, year1, monthOfYear, dayOfMonth) ->
                {
                    // The chosen day is stored at midnight in the default time zone.
                    Date dt = new DateTime(year1, monthOfYear+1, dayOfMonth, 0, 0, 0).toDate();
                    mModel.updateDueDate(filename, dt);
                }, year, month, day);
            dpd.show();
        });
    }

    /**
     * Shows an info dialog with the sketch's filename, creation and modification times, read once
     * from the model with the same one-shot observer pattern.
     */
    private void sketchInfoDialog(String _filename)
    {
        final LiveData<Sketch> liveData = mModel.getSketch(_filename);
        liveData.observe(context, (sketch) ->
        {
            liveData.removeObservers(context);

            String finalResult;
            // A null sketch yields a short "sketch empty" message instead of the details.
            if (sketch != null)
            {
                String fmt = "yyyy.MM.dd HH:mm:ss";
                SimpleDateFormat f = new SimpleDateFormat(fmt, Locale.ROOT);
                finalResult = "file     " + sketch.filename
                    + "\ncreated  " + f.format(sketch.created)
                    + "\nmodified " + f.format(sketch.modified);

                // If detail level is 3 or more add more detail
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // The screen layout is read from disk only at DEBUG_LEVEL_3_MENUS or higher; any
                // exception while loading becomes one error line and the dialog still shows.
                if (Utils.readDebugInfoLevel(prefs) >= Utils.DEBUG_LEVEL_3_MENUS)
                {
                    try
                    {
                        ScreenLayout screenLayout = new ScreenLayout();
                        VectorData.loadVectorFile(
                            Utils.getDefaultRootFolder(context) + File.separator + _filename,
                            screenLayout);
                        finalResult += "\n" + screenLayout.toString();
                    }
                    catch (Exception exception)
                    {
                        finalResult += "\n" + "Error reading vector file";
                    }
                }
            }
            else
            {
                finalResult = _filename + "\n" + "sketch empty";
            }

            AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Info")
                .setMessage(finalResult)
                .setPositiveButton("Ok", null)
                .create();
            dialog.show();
        });
    }

    /**
     * Builds the single-sketch menu; the due-date entry gets the CalendarInThumbList preference,
     * false by default, as its condition, while "Convert to a folder" is added without one.
     */
    private void showSketchActionMenu(String filename, DialogInterface dialog, int which)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        Utils.MenuBuilder builder = new Utils.MenuBuilder(context)
            .setTitle("Sketch action")
            .add(prefs.getBoolean("CalendarInThumbList", false), "Set due date", () -> sketchDueDateDialog(filename))
            .add("Convert to a folder", () -> mModel.convertSketch2Folder(filename))
            ;

        builder.show();
    }

    private ActionMode.Callback actionModeCallbacks = new ActionMode.Callback()
    {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            // Setting multiSelect and mmode here is what lets taps and selectItem switch into
            // selection mode.
            multiSelect = true;
            mmode = mode;
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // Returning false tells the framework the menu was not changed; item visibility is
            // handled by selectItem instead.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            switch (item.getItemId())
            {
                case R.id.actionDelete:
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    AlertDialog dialog = builder
                        .setTitle(R.string.dlg_delsketch_title)
                        .setMessage(R.string.dlg_delsketch_msg)
                        .setPositiveButton(R.string.dlg_yes, (dlg, which) ->
                        {
                            // Files and database rows are removed first, while mDataSet positions
                            // still match the selected indices.
                            for (Integer item1: selectedItems)
                            {
                                Sketch sketch = mDataSet.get(item1).data.sketch;

                                VectorData.deleteDrawing(fileDir + File.separator + sketch.filename);
                                mModel.deleteSketch(sketch.filename);
                            }

                            // Rows are removed from the highest position down, so each removal
                            // leaves the lower positions still to be removed valid; a selection of
                            // 5 and 2 removes row 5, then row 2.
                            Collections.sort(selectedItems, Integer::compareTo);
                            for (int i = selectedItems.size() - 1; i >= 0; i--)
                            {
                                Integer selected = selectedItems.get(i);
                                // The int cast picks List.remove(int), removing by index rather
                                // than by value.
                                mDataSet.remove((int) selected);
                                // Update UI
                                notifyItemRemoved(selected);
                                notifyItemRangeChanged(selected, mDataSet.size() + 1);
                            }
                            notifyDataSetChanged();

                            // The count is read before mode.finish, because onDestroyActionMode
                            // empties selectedItems.
                            Toast toast = Toast.makeText(context,
                                String.format(Utils.LCLFMT, "%d %s",
                                    selectedItems.size(), context.getString(R.string.dlg_delsketch_result)),
                                Toast.LENGTH_LONG);
                            toast.show();

                            mode.finish();
                        })
                        .setNegativeButton(R.string.dlg_no, null)
                        .create();
                    dialog.show();
                    break;

                case R.id.actionSelectAll:
                    // Section rows and already selected rows are skipped, since selectItem toggles
                    // and would otherwise deselect them.
                    for (int i = 0; i < mDataSet.size(); i++)
                    {
                        DataItem item1 = mDataSet.get(i);
                        if (item1.section == null && !selectedItems.contains(i))
                        {
                            selectItem(i);
                        }
                    }
                    break;

                case R.id.actionDeselectAll:
                    // Each selectItem on the first entry removes it, so the list shrinks until it
                    // is empty.
                    while (selectedItems.size() > 0)
                    {
                        selectItem(selectedItems.get(0));
                    }
                    break;

                case R.id.actionClone:
                    // Only the first selected sketch is cloned; selectItem shows this item only
                    // when exactly one sketch is selected.
                    if (selectedItems.size() > 0 && cloneAction != null)
                    {
                        cloneAction.action(fileDir + File.separator +
                            mDataSet.get(selectedItems.get(0)).data.sketch.filename);
                    }
                    mode.finish();
                    break;

                case R.id.actionInfo:
                    if (selectedItems.size() > 0)
                    {
                        String filename = mDataSet.get(selectedItems.get(0)).data.sketch.filename;
                        sketchInfoDialog(filename);
                    }
                    mode.finish();
                    break;

                // Rewrites the stored thumbRect of each selected sketch divided by Utils.density;
                // with density 2, the rectangle 0,0,200,100 becomes 0,0,100,50. selectItem hides
                // this item each time it runs.
                case R.id.actionDebugItem1:
                {
                    while (selectedItems.size() > 0)
                    {
                        String filename = Utils.getDefaultRootFolder(context)
                            + File.separator
                            + mDataSet.get(selectedItems.get(0)).data.sketch.filename;
                        // Remove the extra density from the thumb rectangle
                        try
                        {
                            ScreenLayout sl = ScreenLayout.load(filename);
                            // Null or empty rectangles are left as they are, and their file is not
                            // rewritten.
                            if (sl.thumbRect != null && !sl.thumbRect.isEmpty())
                            {
                                RectF r1 = new RectF(sl.thumbRect);
                                sl.thumbRect = new RectF(r1.left / Utils.density, r1.top / Utils.density,
                                    r1.right / Utils.density, r1.bottom / Utils.density);
                                sl.save(filename);
                            }
                        }
                        catch (IOException e)
                        {
                            // A failed load or save only prints the stack trace, and the loop
                            // still moves on to the next entry.
                            e.printStackTrace();
                        }
                        // Toggles the entry off, so the loop ends when the selection is empty.
                        selectItem(selectedItems.get(0));
                    }
                    break;
                }

                case R.id.actionExport:
                    // Export goes through Utils.checkFilePermission with request code 12 and the
                    // write-storage permission, passing exportSelected as the callback.
                    Utils.checkFilePermission(12,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        context, ThumbsAdapter.this::exportSelected);
                    break;
            }
            // Returning true marks every click as handled, including ids not listed above.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // Resets the selection state and rebinds all rows so no selection marker stays
            // visible; mmode is cleared last.
            multiSelect = false;
            selectedItems.clear();
            notifyDataSetChanged();
            mmode = null;
        }
    };

    /**
     * Toggles a position in selectedItems, but only while multiSelect is on, then refreshes the
     * action-mode title and menu from the new count.
     */
    void selectItem(Integer pos)
    {
        if (multiSelect)
        {
            if (selectedItems.contains(pos))
            {
                // pos is an Integer, so this calls remove(Object) and deletes the entry equal to
                // pos, not the entry at index pos.
                selectedItems.remove(pos);
            }
            else
            {
                selectedItems.add(pos);
            }
            notifyItemChanged(pos);
        }

        if (mmode != null)
        {
            // A count of 1 gives "1 item selected" and a count of 3 gives "3 items selected".
            String fmt = "%d %s%s%s";
            mmode.setTitle(String.format(Utils.LCLFMT, fmt, selectedItems.size(),
                "item" , selectedItems.size() == 1? "" : "s", " selected"));

            // Clone and Info act on one sketch, so they show only when exactly one is selected;
            // Export also needs the ExportImport preference.
            mmode.getMenu().findItem(R.id.actionClone).setVisible(selectedItems.size() == 1);
            mmode.getMenu().findItem(R.id.actionInfo).setVisible(selectedItems.size() == 1);
            mmode.getMenu().findItem(R.id.actionDeselectAll).setVisible(selectedItems.size() > 0);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            mmode.getMenu().findItem(R.id.actionExport).setVisible(selectedItems.size() > 0
                && prefs.getBoolean("ExportImport", false));
            mmode.getMenu().findItem(R.id.actionDelete).setVisible(selectedItems.size() > 0);
            mmode.getMenu().findItem(R.id.actionDebugItem1).setVisible(false);
        }
    }

    @Override
    public int getItemCount()
    {
        // Returns 0 before the first setDataSet call, while mDataSet is still null.
        return mDataSet == null? 0 : mDataSet.size();
    }

    /**
     * Holder for header rows; its single text view shows the section title.
     */
    class ViewHolder1 extends RecyclerView.ViewHolder
    {
        @BindView(R.id.tvThumb) TextView tv1;

        ViewHolder1(View v)
        {
            super(v);
            ButterKnife.bind(this, v);
        }
    }

    /**
     * Holder for thumbnail rows: image, date label, selection marker and folder colour ball.
     */
    class ViewHolder2 extends RecyclerView.ViewHolder
    {
        @BindView(R.id.tvThumb) TextView tvThumb;
        @BindView(R.id.ivThumb) ImageView ivThumb;
        @BindView(R.id.ivThumbSelected) View cardSelected;
        @BindView(R.id.ivColorBall) ImageView ivColorBall;

        ViewHolder2(View v)
        {
            super(v);
            ButterKnife.bind(this, v);
        }
    }

    /**
     * One list row: a header when section is set, otherwise a sketch with its folder data.
     */
    public static class DataItem
    {
        public SketchWithFolder data;
        public String section;

        public DataItem(SketchWithFolder data, String section)
        {
            this.data = data;
            this.section = section;
        }

        /**
         * Two headers compare by title and two sketch rows by their SketchWithFolder. When neither
         * pair is fully non-null, as with a header holding null data against a sketch row, it
         * falls back to Object.equals, which is false here because identity was checked first.
         */
        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (o == null || getClass() != o.getClass())
            {
                return false;
            }
            DataItem dataItem = (DataItem) o;
            if (section != null && dataItem.section != null)
            {
                return section.equals(dataItem.section);
            }
            if (data != null && dataItem.data != null)
            {
                return data.equals(dataItem.data);
            }
            return super.equals(o);
        }

        /**
         * Inserts header rows in place into a list of sketch rows, keyed by modified date or, when
         * use_due_date is set, by due date. Each sketch goes under Day, Week or Month if its date
         * is after that threshold, tested in that order, and otherwise under a month-and-year
         * header. A header is inserted only when the category, or for older sketches the month,
         * differs from the previous sketch's.
         */
        public static void addSections(List<DataItem> myDataSet, boolean use_due_date)
        {
            // Add either day, week , month or year section headers
            int current_cat = -1;
            int current_month = -1;
            Date current_date;
            String[] cats = {"Day", "Week", "Month"};

            Calendar day = ThumbsAdapter.getDayStart();
            Date today = day.getTime();
            Date now = Calendar.getInstance().getTime();
            // At 01:30 minutes is 90, below 180, so today moves back to the start of yesterday; at
            // 10:00 it is 600 and today stays.
            long minutes = (now.getTime() - today.getTime()) / (60 * 1000);
            if (minutes < 3 * 60)
            {
                // Within the first three hours of the day, count yesterday as the current day
                day.add(Calendar.DATE, -1);
                today = day.getTime();
            }

            day = ThumbsAdapter.getDayStart();
            // Week starts seven days and Month one calendar month before midnight of the real
            // current day, unaffected by the shift above.
            day.add(Calendar.DATE, -7);
            Date week = day.getTime();
            day = ThumbsAdapter.getDayStart();
            day.add(Calendar.MONTH, -1);
            Date month = day.getTime();

            Date cats_dates[] = {today, week, month};

            Calendar cal = Calendar.getInstance();
            SimpleDateFormat monthYearDate =
                new SimpleDateFormat("MMMM, yy", Locale.ROOT);

            // The bound is re-read on each pass because inserted headers make the list grow.
            for (int i = 0; i < myDataSet.size(); i++)
            {
                SketchWithFolder item = myDataSet.get(i).data;
                if (use_due_date)
                {
                    current_date = item.sketch.due;
                }
                else
                {
                    current_date = item.sketch.modified;
                }
                current_date = new Date(current_date.getTime());

                // j runs from 0 to 3: 0 to 2 test the Day, Week and Month thresholds, and 3 is the
                // month-and-year fallback. A sketch modified three days ago is not after today but
                // is after the week threshold, so it stops at j = 1 under "Week".
                for (int j = 0; j < cats.length + 1; j++)
                {
                    if (current_cat >= cats.length && j < cats.length)
                    {
                        // Past the date thresholds of all categories, only month sections follow
                        continue;
                    }

                    if (j < cats.length)
                    {
                        // The day, week or month
                        // Loop continues until reaches a temporal point
                        // of a category and creates a section header
                        if (current_date.after(cats_dates[j]))
                        {
                            // Must add a new section header
                            if (current_cat != j)
                            {
                                current_cat = j;
                                // The header goes in at index i and pushes the sketch to i + 1;
                                // this i++ plus the loop's own increment step past both.
                                myDataSet.add(i, new DataItem(
                                    null, cats[current_cat]));
                                i++; // Skip over
                            }
                            break;
                        }
                    }
                    else
                    {
                        // current_cat 3 makes every later sketch skip the Day, Week and Month
                        // tests.
                        current_cat = j;

                        // Older items, add as month and year
                        cal.setTime(current_date);
                        int current_month2 = cal.get(Calendar.MONTH);
                        // Only the month field is compared, so consecutive older sketches in the
                        // same month share one header.
                        if (current_month != current_month2)
                        {
                            current_month = current_month2;
                            myDataSet.add(i, new DataItem(
                                null, monthYearDate.format(current_date)));
                            i++; // Skip over
                        }

                    }
                }
            }
        }
    }

    /**
     * A null list is ignored.
     */
    public void setDataSet(List<DataItem> list)
    {
        if (list == null)
        {
            return;
        }

        // Ending the mode also empties selectedItems, whose positions would not match the new
        // rows.
        if (mmode != null)
        {
            // Finish the action bar before updating
            mmode.finish();
        }

        if (mDataSet == null)
        {
            // The first list is kept by reference and announced as one inserted range.
            mDataSet = list;
            notifyItemRangeInserted(0, list.size());

        }
        else
        {
            // Create a differential list and update the UI accordingly
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback()
            {
                @Override
                public int getOldListSize()
                {
                    return mDataSet.size();
                }

                @Override
                public int getNewListSize() { return list.size(); }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition)
                {
                    DataItem newItem, oldItem;
                    newItem = list.get(newItemPosition);
                    oldItem = mDataSet.get(oldItemPosition);
                    if (newItem.section != null && oldItem.section != null)
                    {
                        return newItem.section.equals(oldItem.section);
                    }
                    else if (newItem.data != null && oldItem.data != null)
                    {
                        // Two sketch rows are the same item when their filenames match, and two
                        // headers when their titles match; a header against a sketch row falls
                        // back to DataItem.equals.
                        return newItem.data.sketch.filename.equals(oldItem.data.sketch.filename);
                    }
                    else
                    {
                        return newItem.equals(oldItem);
                    }
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition)
                {
                    DataItem newItem, oldItem;
                    newItem = list.get(newItemPosition);
                    oldItem = mDataSet.get(oldItemPosition);
                    // Contents match when DataItem.equals holds, which for sketch rows defers to
                    // SketchWithFolder.equals.
                    return newItem.equals(oldItem);
                }
            });
            // The diff reads the old mDataSet, so it is computed and dispatched before mDataSet is
            // refilled; the list object itself is kept and only its contents are replaced.
            result.dispatchUpdatesTo(this);

            // Update mDataSet
            mDataSet.clear();
            mDataSet.addAll(list);
        }
    }

    // Paint that optionally inverts the colours
    public Paint createBitmapPaint(boolean negative)
    {
        Paint ret = new Paint();
        if (negative)
        {
            // Each colour channel becomes 255 minus its value while alpha is untouched; for
            // example, red 200 becomes 55.
            float mColorMatrix[] = {
                -1, 0, 0, 0, 255,
                0, -1, 0, 0, 255,
                0, 0, -1, 0, 255,
                0, 0, 0, 1, 0
            };
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.set(mColorMatrix);

            ColorMatrixColorFilter colorFilter =
                new ColorMatrixColorFilter(colorMatrix);
            ret.setColorFilter(colorFilter);
        }
        return ret;
    }

    /**
     * Runs the Export menu item as if it were tapped; mmode must be non-null, so this only works
     * while the action mode is open.
     */
    public void clickExport()
    {
        mmode.getMenu().performIdentifierAction(R.id.actionExport, 0);
    }
}
