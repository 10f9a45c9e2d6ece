/*
 * Shows the sketches on a seven-column calendar of days that loads more days as the list scrolls.
 * onViewCreated connects a CalendarAdapter to a paged list built from CalendarDataSourceFactory
 * and submits each new list to it. The thumbnail open action is a method reference on the host
 * activity, which onAttach casts to ThumbActionsListener, so onAttach must run before
 * onViewCreated. onDestroyView releases the bound views.
 */
package com.dortatix.vectordrawing.ui.list.cal;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dortatix.vectordrawing.R;
import com.dortatix.vectordrawing.data.ViewModel1;
import com.dortatix.vectordrawing.ui.list.ThumbActionsListener;

public class CalendarFgm extends Fragment{
    private Unbinder unbinder;
    @BindView(R.id.rvCalendar)
    RecyclerView rvItems;

    private ViewModel1 mModel;
    private ThumbActionsListener mListener;
    private LiveData<PagedList<CalendarItem>> calendarItems1;

    public CalendarFgm() {// Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fgm_calendar, container, false);
    }

    @Override//after onCreateView
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        unbinder = ButterKnife.bind(this, view);

        mModel = new ViewModelProvider(getActivity()).get(ViewModel1.class); // use this to get the model

        // Two days count as the same item, and as unchanged, when their start times are equal.
        // Their sketches are not compared.
        CalendarAdapter calendarAdapter = new CalendarAdapter(new DiffUtil.ItemCallback<CalendarItem>() {
            @Override
            public boolean areItemsTheSame(@NonNull CalendarItem oldItem, @NonNull CalendarItem newItem) {
                return oldItem.time==newItem.time;
            }

            @Override
            public boolean areContentsTheSame(@NonNull CalendarItem oldItem, @NonNull CalendarItem newItem) {
                return oldItem.time==newItem.time;
            }
        }, mListener::onThumbClick);
        rvItems.setAdapter(calendarAdapter);
        // Seven columns, one per weekday. The first load starts on a Monday and earlier pages add
        // seven days at a time before it, so each weekday stays in its column.
        rvItems.setLayoutManager(new GridLayoutManager(getActivity(), 7));

        CalendarDataSourceFactory adf = new CalendarDataSourceFactory(mModel);
        PagedList.Config config = new PagedList.Config.Builder()
                .setPageSize(7)// one week per page
                .setInitialLoadSizeHint(28)// four weeks initially
                .build();

        // Each view creation builds a new paged list, which starts again at the current week.
        calendarItems1 = new LivePagedListBuilder<>(adf, config).build();
        // Tied to the view lifecycle, so the adapter stops receiving lists once the view is gone.
        calendarItems1.observe(getViewLifecycleOwner(), list -> {
            Log.d("MyAppPage", "calendarItems1.observe " + list.size());
            calendarAdapter.submitList(list);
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
