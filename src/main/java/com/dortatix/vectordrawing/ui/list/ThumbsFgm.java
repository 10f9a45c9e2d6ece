/*
 * Shows the sketches as a grid of thumbnails, with full-width section rows between groups.
 * onAttach takes the host activity as the click listener, and onViewCreated builds the grid and
 * adapter, then observes the activity-scoped model's sketch list and rebuilds the adapter's rows
 * on every emission. The adapter's callbacks are method references on that listener, so onAttach
 * must run before onViewCreated. onDestroyView releases the bound views.
 */
package com.dortatix.vectordrawing.ui.list;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dortatix.vectordrawing.R;
import com.dortatix.vectordrawing.Utils;
import com.dortatix.vectordrawing.data.SketchWithFolder;
import com.dortatix.vectordrawing.data.ViewModel1;

import java.util.ArrayList;
import java.util.List;

public class ThumbsFgm extends Fragment {

    private Unbinder unbinder;
    @BindView(R.id.rvThumbs)
    RecyclerView rvThumbs;

    private ViewModel1 mModel;
    private ThumbActionsListener mListener;
    ThumbsAdapter thumbsAdapter;

    public ThumbsFgm() {// Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fgm_thumbs, container, false);
    }

    @Override//after onCreateView
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        unbinder = ButterKnife.bind(this, view);

        mModel = new ViewModelProvider(getActivity()).get(ViewModel1.class); // use this to get the model

        GridLayoutManager mgr = new GridLayoutManager(getContext(), ThumbsActivity.thumbColumns);
        // The lookup runs at layout time, after thumbsAdapter has been assigned below. For
        // example, with 3 columns a section header takes all 3 and each thumbnail takes 1.
        mgr.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (thumbsAdapter.getItemViewType(position) == ThumbsAdapter.SECTION_TYPE) // section header spans the full row
                    return ThumbsActivity.thumbColumns;
                return 1; // each item in grid view takes one column's space
            }
        });
        rvThumbs.setLayoutManager(mgr);

        // Creating mListener::onThumbClick throws at once if mListener is null, which is why
        // onAttach has to have run first.
        thumbsAdapter = new ThumbsAdapter(getActivity(), mModel, mListener::onThumbClick, mListener::onThumbSecondaryAction);
        thumbsAdapter.setFileDir(Utils.getDefaultRootFolder(getActivity()));
        rvThumbs.setAdapter(thumbsAdapter);

        // Observing with the view lifecycle owner stops updates once the view is destroyed, so the
        // observer never touches a released rvThumbs.
        mModel.getSketches().observe(getViewLifecycleOwner(), sketchesWithFolders -> {
            List<ThumbsAdapter.DataItem> dataItems = new ArrayList<>();
            for (SketchWithFolder sf : sketchesWithFolders) {
                dataItems.add(new ThumbsAdapter.DataItem(sf, null));
            }
            // Section rows are inserted among the sketch items, grouped according to the model's
            // calendar flag.
            ThumbsAdapter.DataItem.addSections(dataItems, mModel.isCalendar.getValue());

            thumbsAdapter.setDataSet(dataItems);
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface gets a ClassCastException that names
            // the context instead of the bare cast message.
            mListener = (ThumbActionsListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ThumbActionsListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
