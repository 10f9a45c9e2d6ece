/*
 * Supplies calendar days to the paging library, keyed by each day's start time in milliseconds.
 * All three load calls go through loadDays, which builds the days on a background thread, asks the
 * model for each day's sketches and returns the list through the paging callback. The first load
 * always starts at this week's Monday and ignores any requested initial key.
 */
package com.dortatix.vectordrawing.ui.list.cal;

import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.paging.ItemKeyedDataSource;

import com.dortatix.vectordrawing.data.ViewModel1;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;

class CalendarDataSource extends ItemKeyedDataSource<Long, CalendarItem> {
    private final ViewModel1 mModel;

    public CalendarDataSource(ViewModel1 model) {
        mModel = model;
    }

    @Override
    public void loadInitial(@NonNull LoadInitialParams<Long> params, @NonNull LoadInitialCallback<CalendarItem> callback) {
        Log.d("MyAppPage", "loadInitial " + params.requestedLoadSize);
        // With 28 requested, this yields this week's Monday and the 27 days after it, 28 items in
        // all.
        loadDays(0L, params.requestedLoadSize, callback);
    }

    @Override
    public void loadBefore(@NonNull LoadParams<Long> params, @NonNull LoadCallback<CalendarItem> callback) {
        Log.d("MyAppPage", "loadBefore key " + printDate(params.key) + " size " + params.requestedLoadSize);
        // The negated size makes loadDays load the days before the key.
        loadDays(params.key, -params.requestedLoadSize, callback);
    }

    @Override
    public void loadAfter(@NonNull LoadParams<Long> params, @NonNull LoadCallback<CalendarItem> callback) {
        Log.d("MyAppPage", "loadAfter key " + printDate(params.key) + " size " + params.requestedLoadSize);
        // Returns one day fewer than requested: with key K and size 7 it loads K+1 through K+6.
        loadDays(params.key, params.requestedLoadSize, callback);
    }

    @NonNull
    @Override
    public Long getKey(@NonNull CalendarItem item) {
        // The key is the day's time, so later pages continue from the first or last day already
        // loaded.
        return item.time;
    }

    private void loadDays(long startTime, int spanLength, @NonNull LoadCallback<CalendarItem> callback) {
        // startTime 0 starts at this week's Monday and includes it; otherwise the key day itself is excluded.
        // A negative spanLength loads the days before startTime.
        AsyncTask.execute(() -> {
            long time;
            if (startTime == 0L)
                time = new LocalDate().withDayOfWeek(DateTimeConstants.MONDAY).toDate().getTime();
            else
                time = startTime;
            List<CalendarItem> dates = new ArrayList<>();
            if (startTime == 0L)
                dates.add(new CalendarItem(time));
            if (spanLength > 0) {
                for (int i = 1; i < spanLength; i++)
                    dates.add(new CalendarItem(new DateTime(time).plusDays(i).getMillis()));
            } else {
                // With spanLength -7, i runs from -7 to -1, so seven days come back oldest first,
                // the order needed for items placed before the key.
                for (int i = spanLength; i < 0; i++)
                    dates.add(new CalendarItem(new DateTime(time).plusDays(i).getMillis()));
            }
            // findSketches runs here on the background thread, once for each day.
            for (CalendarItem h : dates)
                h.sketches = mModel.findSketches(h.time);
            callback.onResult(dates);
        });
    }

    String printDate(long unixTime) {
        SimpleDateFormat formatter;
        formatter = new SimpleDateFormat("yy-MM-dd", Locale.ROOT);
        return formatter.format(new Date(unixTime));
    }
}
