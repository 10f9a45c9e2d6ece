/*
 * Renders a paged list of calendar days, each as a card with a date label and a two-column grid of
 * that day's sketch thumbnails. The paging library feeds CalendarItem pages in through submitList.
 * onBindViewHolder writes the label and hands the day's sketches to the holder's own
 * ThumbsAdapter2, which diffs them against what the recycled holder showed before. Tapping a
 * thumbnail passes the sketch's full file path to openAction.
 */
package com.dortatix.vectordrawing.ui.list.cal;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dortatix.vectordrawing.R;
import com.dortatix.vectordrawing.Utils;
import com.dortatix.vectordrawing.data.Sketch;
import com.dortatix.vectordrawing.data.SketchWithFolder;
import com.dortatix.vectordrawing.ui.list.ThumbAction;
import com.google.android.material.chip.ChipGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

public class CalendarAdapter extends PagedListAdapter<CalendarItem, CalendarAdapter.ViewHolder> {
    /**
     * Receives the full file path of a tapped thumbnail. If it is null, taps do nothing.
     */
    private final ThumbAction openAction;

    protected CalendarAdapter(@NonNull DiffUtil.ItemCallback<CalendarItem> diffCallback, ThumbAction openAction) {
        super(diffCallback);
        this.openAction = openAction;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_calendar, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CalendarItem ci = getItem(position);
        LocalDate ld = new LocalDate(ci.time);
        String date;
        // Day 1 of January shows the full yy-MM-dd string, and day 1 of any other month shows the
        // month name followed by 1. Any other day shows only its number, such as 15.
        if (ld.getDayOfMonth() == 1) {
            if (ld.getMonthOfYear() == 1)
                date = ci.toString();
            else
                date = ld.monthOfYear().getAsText() + " " + ld.getDayOfMonth();
        } else {
            date = String.valueOf(ld.getDayOfMonth());
        }
        holder.tv1.setText(date);

        // The listener is replaced on each bind, so it always reports the day that this recycled
        // card now shows.
        holder.cv1.setOnClickListener(v -> {
            Toast.makeText(v.getContext(), "click day" + ci.toString() + " " + ci.sketches.size(), Toast.LENGTH_LONG).show();
        });

        // Because holders are recycled, this diffs the new day's sketches against those of
        // whatever day the holder showed last.
        holder.thumbsAdapter2.setDataSet(ci.sketches);
    }

    /**
     * Each holder owns one inner grid and adapter, created once and reused for every day bound to
     * it.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.rvThumbs2)
        RecyclerView rvThumbs2;
        @BindView(R.id.tvThumb)
        TextView tv1;
        @BindView(R.id.chipGroup)
        ChipGroup chipGroup;
        @BindView(R.id.cv1)
        CardView cv1;
        ThumbsAdapter2 thumbsAdapter2;

        ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            GridLayoutManager mgr = new GridLayoutManager(itemView.getContext(), 2);
            rvThumbs2.setLayoutManager(mgr);
            thumbsAdapter2 = new ThumbsAdapter2();
            rvThumbs2.setAdapter(thumbsAdapter2);
        }

        /**
         * Declared inside the holder, so its click handler can reach the outer adapter's
         * openAction.
         */
        class ThumbsAdapter2 extends RecyclerView.Adapter<ThumbsAdapter2.ViewHolder3> {
            /**
             * Null until the first setDataSet. getItemCount treats null as empty.
             */
            private List<SketchWithFolder> mDataSet;

            @NonNull
            @Override
            public ThumbsAdapter2.ViewHolder3 onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_thumb, parent, false);
                return new ThumbsAdapter2.ViewHolder3(view);
            }

            @Override
            public void onBindViewHolder(@NonNull ThumbsAdapter2.ViewHolder3 holder, int position) {
                Sketch ts = mDataSet.get(position).sketch;
                // Thumbnails are square at one sixteenth of the screen width, using integer
                // division. A width of 1080 gives 1080 / 8 = 135, then 135 / 2 = 67.
                int sizePixel = holder.itemView.getContext().getResources().getDisplayMetrics().widthPixels / 8 / 2;
                Utils.setImg(Utils.mediaStorageDir + File.separator + ts.filename, holder.ivThumb, sizePixel, sizePixel);
                holder.ivThumb.setOnClickListener(v -> {
                    if (position >= 0 && openAction != null) {
                        openAction.action(Utils.mediaStorageDir + File.separator + ts.filename);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return mDataSet == null ? 0 : mDataSet.size();
            }

            public void setDataSet(List<SketchWithFolder> newList) {
                // A null list leaves the current items as they are.
                if (newList == null)
                    return;

                // On the first call nothing is on screen yet, so every item is announced as
                // inserted.
                if (mDataSet == null) {
                    // own copy, so later clear() never touches the caller's list
                    mDataSet = new ArrayList<>(newList);
                    notifyItemRangeInserted(0, newList.size());
                } else {
                    // The callbacks read mDataSet as the old list, so the diff must be computed
                    // and dispatched before mDataSet is replaced below. calculateDiff runs on the
                    // calling thread.
                    DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                        @Override
                        public int getOldListSize() {
                            return mDataSet.size();
                        }

                        @Override
                        public int getNewListSize() {
                            return newList.size();
                        }

                        @Override
                        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                            // Sketches are matched by filename. When either side has no sketch,
                            // SketchWithFolder.equals decides.
                            SketchWithFolder newItem = newList.get(newItemPosition);
                            SketchWithFolder oldItem = mDataSet.get(oldItemPosition);
                            if (newItem.sketch != null && oldItem.sketch!=null)
                                return newItem.sketch.filename.equals(oldItem.sketch.filename);
                            else
                                return newItem.equals(oldItem);
                        }

                        @Override
                        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                            // Contents use the same test as identity, so a sketch whose filename
                            // is unchanged produces no change event and its holder is not rebound.
                            SketchWithFolder newItem = newList.get(newItemPosition);
                            SketchWithFolder oldItem = mDataSet.get(oldItemPosition);
                            if (newItem.sketch != null && oldItem.sketch!=null)
                                return newItem.sketch.filename.equals(oldItem.sketch.filename);
                            return newItem.equals(oldItem);
                        }

                    });
                    result.dispatchUpdatesTo(this);
                    // Refilled in place, so mDataSet stays this adapter's own list.
                    mDataSet.clear();
                    mDataSet.addAll(newList);
                }
            }

            class ViewHolder3 extends RecyclerView.ViewHolder {
                @BindView(R.id.tvThumb)
                TextView tvThumb;
                @BindView(R.id.ivThumb)
                ImageView ivThumb;
                @BindView(R.id.cvThumb)
                CardView cvThumb;

                public ViewHolder3(View itemView) {
                    super(itemView);
                    ButterKnife.bind(this, itemView);
                    // Only the image is shown in the calendar grid; the caption view is hidden.
                    tvThumb.setVisibility(View.GONE);
                }
            }
        }
    }
}
