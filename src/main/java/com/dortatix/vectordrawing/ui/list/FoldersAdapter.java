/*
 * Shows folders as cards in a RecyclerView and forwards user actions to ViewModel1. Each card's
 * thumbnail is the folder sketch found at fileDir plus the folder's filename. Tapping a card
 * filters the model by that folder and moves the accent highlight, and a long press opens a menu
 * for the sketch and the folder. Each card also accepts drags whose local state is a view tagged
 * with a drawing path, and a drop assigns that drawing to the folder. setDataSet must come before
 * setSelected, and setFileDir before binding, since those read mDataSet and fileDir.
 */
package com.dortatix.vectordrawing.ui.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dortatix.drawingsketch.data.VectorData;
import com.dortatix.pentoolbar.ColorPickerDialog;
import com.dortatix.vectordrawing.R;
import com.dortatix.vectordrawing.Utils;
import com.dortatix.vectordrawing.data.Folder;
import com.dortatix.vectordrawing.data.ViewModel1;

import java.io.File;
import java.util.List;

public class FoldersAdapter extends RecyclerView.Adapter<FoldersAdapter.ViewHolder> {

    private final Context context;
    private List<Folder> mDataSet;
    private final ViewModel1 mModel;
    /**
     * Called with the sketch path when the user asks to add or change a folder sketch.
     */
    private final ThumbAction openAction;
    /**
     * Directory joined with each folder's filename to locate that folder's sketch.
     */
    private String fileDir;

    /**
     * Adapter position that gets the accent background; it starts at 0, the first card.
     */
    private int selected;

    FoldersAdapter(Context context, ViewModel1 model, ThumbAction openAction) {
        this.context = context;
        mModel = model;
        this.openAction = openAction;
        selected = 0;
    }

    public void setFileDir(String fileDir) {
        this.fileDir = fileDir;
    }

    /**
     * Matches by folder filename. Every match is selected in turn, so with duplicates the last one
     * ends up highlighted. No match leaves the selection and the filter unchanged.
     */
    public void setSelected(String filename) {
        for (int i = 0; i < mDataSet.size(); i++)
            if (mDataSet.get(i).filename.equals(filename))
                selectTopic(i, filename);
    }

    /**
     * Create new views (invoked by the layout manager)
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Create a new view, which defines the UI of the list item
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.li_tag, viewGroup, false);

        return new ViewHolder(view);
    }

    /**
     * Replace the contents of a view (invoked by the layout manager)
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        // A null entry is drawn as a red placeholder.
        Folder folderEntry = mDataSet.get(position);
        viewHolder.foldersPanel.setBackgroundColor(selected == position ? Utils.getThemeAccentColor(context) : Color.TRANSPARENT);
        if (folderEntry == null) {
            viewHolder.ivFolderThumb.setImageBitmap(null);
            viewHolder.ivFolderThumb.setBackgroundColor(Color.RED);
            viewHolder.tvFolder.setVisibility(View.GONE);
            viewHolder.ivColorBall.setVisibility(View.GONE);
            // A recycled view must not keep acting on the folder it showed before.
            viewHolder.ivFolderThumb.setOnClickListener(null);
            viewHolder.ivFolderThumb.setOnLongClickListener(null);
            viewHolder.cvFolder.setTag(null);
            viewHolder.cvFolder.setOnDragListener(null);
            return;
        }
        // Half the thumbnail size, truncated. For example, 301 becomes 150.
        int currentThumbSize = ThumbsActivity.thumbSize / 2;
        // For example, fileDir /d and folder f1 give /d/f1; whether a drawing exists there decides
        // between the label and the thumbnail.
        String filename = fileDir + File.separator + folderEntry.filename;
        boolean drawingExists = VectorData.checkDrawingExists(filename);
        Utils.setImg(filename, viewHolder.ivFolderThumb, currentThumbSize, currentThumbSize);
        // Without a sketch the card shows its text label, and the ALL_FOLDERS entry is labelled
        // All. With a sketch, the thumbnail alone identifies the card.
        if (!drawingExists) {
            viewHolder.tvFolder.setText(folderEntry.filename.equals("ALL_FOLDERS")
                    ? "All" : folderEntry.text);
            viewHolder.tvFolder.setVisibility(View.VISIBLE);
        } else
            viewHolder.tvFolder.setVisibility(View.GONE);

        // getAdapterPosition is read at tap time, so the highlight lands on the card's current
        // position even after items move.
        viewHolder.ivFolderThumb.setOnClickListener(view -> {
            selectTopic(viewHolder.getAdapterPosition(), folderEntry.filename);
        });
        // The sketch items come first on every card. The first card then adds main-folder items,
        // including selecting "-1" at position 0 for sketches outside folders, while other cards
        // add folder items. position here is the value captured at bind time.
        viewHolder.ivFolderThumb.setOnLongClickListener(view -> {
            Utils.MenuBuilder mb = new Utils.MenuBuilder(context)
                    .setTitle("Main folder")
                    .add(drawingExists ? "Change folder sketch" : "Add a folder sketch", () -> {
                        openAction.action(filename);
                    })
                    .add(drawingExists, "Remove folder sketch", () -> {
                        // After the delete, the card is rebound so that the label replaces the
                        // thumbnail.
                        VectorData.deleteDrawing(filename);
                        notifyItemChanged(viewHolder.getAdapterPosition());
                    });
            if (position == 0) {
                mb.setTitle("Main folder")
                        .add("Add a new folder", mModel::addFolder)
                        .add("Sketches outside folders", () -> selectTopic(0, "-1"))
                        .show();
            } else {
                PreferenceManager.getDefaultSharedPreferences(context);
                mb.setTitle("Folder")
                        .add("Remove folder", () -> mModel.removeFolder(folderEntry.filename))
                        .add(false, folderEntry.isCalendar ? "Unmark as calendar" : "Mark as calendar",
                                () -> mModel.changeFolderCalendar(folderEntry.filename, !folderEntry.isCalendar))
                        .add(false, "Change color",
                                () -> {
                                    // A folder with color 0 opens the picker at red; confirming
                                    // stores the picked color through the model.
                                    new ColorPickerDialog(context)
                                            .setInitialColor(folderEntry.color == 0 ? Color.RED : folderEntry.color)
                                            .addButton(R.drawable.ic_color_hide_dialog, "Cancel")
                                            .addButton(R.drawable.ic_color_confirm, "Ok", color -> {
                                                mModel.changeFolderColor(folderEntry.filename, color);
                                            })
                                            .show();
                                })
                        .show();
            }
            return true;
        });
        // The tag is the folder filename, read back as the drop target's name.
        viewHolder.cvFolder.setTag(folderEntry.filename);
        // Every event except location updates is logged. Entering turns the card red, start and
        // exit turn it green, and end clears the tint. Each state uses a background color when the
        // thumbnail has no bitmap and a DARKEN color filter otherwise. The casts require the
        // thumbnail's drawable to be a BitmapDrawable.
        viewHolder.cvFolder.setOnDragListener((view, event) -> {
            int action = event.getAction();
            if (action != DragEvent.ACTION_DRAG_LOCATION) {
                String str = "action3 " + action + " view " + view + " tag " + view.getTag() + " state " + event.getLocalState();
                if (event.getLocalState() != null)
                    str += " tag2 " + ((View) event.getLocalState()).getTag();
                Log.d("MyApp", str);
            }
            ImageView v = view.findViewById(R.id.ivFolderThumb);
            switch (action) {
                case DragEvent.ACTION_DRAG_ENTERED: {
                    Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
                    if (b == null)
                        v.setBackgroundColor(context.getResources().getColor(R.color.md_red_A700));
                    else
                        v.setColorFilter(context.getResources().getColor(R.color.md_red_A700), PorterDuff.Mode.DARKEN);
                    view.invalidate();
                    return true;
                }
                case DragEvent.ACTION_DRAG_ENDED: {
                    Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
                    if (b == null)
                        v.setBackgroundColor(Color.WHITE);
                    else
                        v.clearColorFilter();
                    return true;
                }
                // The dragged view's tag is taken as a file path, and only its last name segment
                // is passed on. With no local state, fromName stays null and is passed on as null.
                case DragEvent.ACTION_DROP: {
                    String fromName = null;
                    if (event.getLocalState() != null) {
                        String fromPath = (String) ((View) event.getLocalState()).getTag();
                        File fromFile = new File(fromPath);
                        fromName = fromFile.getName();
                    }
                    String toName = (String) view.getTag();

                    // The All card's tag, ALL_FOLDERS, means the drawing is removed from its folder.
                    Toast toast = Toast.makeText(context, "ALL_FOLDERS".equals(toName) ?
                            "Removed from the folder" : "Moved to the folder", Toast.LENGTH_LONG);
                    toast.show();
                    assignTag(fromName, toName);
                    return true;
                }
                case DragEvent.ACTION_DRAG_STARTED:
                case DragEvent.ACTION_DRAG_EXITED: {
                    Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
                    if (b == null)
                        v.setBackgroundColor(context.getResources().getColor(R.color.md_light_green_500));
                    else
                        v.setColorFilter(context.getResources().getColor(R.color.md_light_green_500), PorterDuff.Mode.DARKEN);
                    view.invalidate();
                    return true;
                }
                default:
                    return true;
            }
        });
        // The dot is hidden on the first card and for color 0; otherwise the folder color is
        // multiplied into its drawable.
        if (position == 0 || folderEntry.color == 0) {
            viewHolder.ivColorBall.setVisibility(View.GONE);
        } else{
            viewHolder.ivColorBall.setVisibility(View.VISIBLE);
            viewHolder.ivColorBall.getDrawable().setColorFilter(folderEntry.color, PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Both the old and the new positions are rebound so the highlight moves, and the folder name
     * is saved under lastTag.
     */
    private void selectTopic(int position, String folderName) {
        mModel.filterByFolder(folderName);
        int prevSelected = selected;
        selected = position;
        notifyItemChanged(position);
        notifyItemChanged(prevSelected);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lastTag", folderName).apply();
    }

    /**
     * Return the size of a dataset (invoked by the layout manager)
     */
    @Override
    public int getItemCount() {
        // Zero until the first setDataSet call.
        return mDataSet == null ? 0 : mDataSet.size();
    }

    /**
     * The first non-null list is kept by reference and announced as one inserted range. Later
     * lists are diffed against it, and both callbacks use Folder.equals, so an item counts as
     * either identical or a different item, never the same item with changed contents. The new
     * items are then copied into the kept list, so mDataSet stays the same list object. A null
     * list is ignored.
     */
    public void setDataSet(List<Folder> gridData) {
        if (null == gridData) {
            return;
        }
        if (mDataSet == null) {
            mDataSet = gridData;
            notifyItemRangeInserted(0, gridData.size());
        } else {
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return mDataSet.size();
                }

                @Override
                public int getNewListSize() {
                    return gridData.size();
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    Folder newProduct = gridData.get(newItemPosition);
                    Folder oldProduct = mDataSet.get(oldItemPosition);
                    return oldProduct.equals(newProduct);
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    Folder newProduct = gridData.get(newItemPosition);
                    Folder oldProduct = mDataSet.get(oldItemPosition);
                    return oldProduct.equals(newProduct);
                }
            });
            result.dispatchUpdatesTo(this);
            mDataSet.clear();
            mDataSet.addAll(gridData);
        }
    }

    private void assignTag(String fromName, String toName) {
        mModel.assignTag(fromName, toName);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.foldersPanel)
        View foldersPanel;
        @BindView(R.id.ivFolderThumb)
        ImageView ivFolderThumb;
        @BindView(R.id.ivColorBall)
        ImageView ivColorBall;
        @BindView(R.id.cvFolder)
        CardView cvFolder;
        @BindView(R.id.tvFolder)
        TextView tvFolder;

        ViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
        }
    }
}
