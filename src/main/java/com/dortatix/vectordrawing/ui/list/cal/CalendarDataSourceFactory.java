/*
 * Gives the paged list builder a new CalendarDataSource over the shared model each time it needs a
 * source, such as after the current one is invalidated.
 */
package com.dortatix.vectordrawing.ui.list.cal;

import androidx.annotation.NonNull;
import androidx.paging.DataSource;

import com.dortatix.vectordrawing.data.ViewModel1;

class CalendarDataSourceFactory extends DataSource.Factory<Long, CalendarItem> {
    private final ViewModel1 mModel;

    public CalendarDataSourceFactory(ViewModel1 model) {
        mModel = model;
    }

    @NonNull
    @Override
    public DataSource<Long, CalendarItem> create() {
        return new CalendarDataSource(mModel);
    }
}
