/*
 * Holds one calendar day: its time in milliseconds and the sketches found for it. The sketch list
 * starts empty, so a day with no sketches still has a usable list. toString formats the day as
 * yy-MM-dd.
 */
package com.dortatix.vectordrawing.ui.list.cal;

import androidx.annotation.NonNull;

import com.dortatix.vectordrawing.data.SketchWithFolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class CalendarItem {
    long time;
    public List<SketchWithFolder> sketches;

    public CalendarItem(long time) {
        this.time = time;
        sketches = new ArrayList<>();
    }

    @NonNull
    @Override
    public String toString() {
        SimpleDateFormat formatter;
        formatter = new SimpleDateFormat("yy-MM-dd", Locale.ROOT);
        return formatter.format(new Date(time));
    }
}
