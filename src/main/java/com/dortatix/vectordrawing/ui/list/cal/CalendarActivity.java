/*
 * Serves as the ThumbActionsListener for the calendar's thumbnails. A tap ends the screen with
 * RESULT_OK and the path, which ThumbsActivity then passes on to its own caller; the secondary
 * action does nothing here.
 */
package com.dortatix.vectordrawing.ui.list.cal;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dortatix.vectordrawing.R;
import com.dortatix.vectordrawing.Utils;
import com.dortatix.vectordrawing.ui.list.ThumbActionsListener;

/**
 * Calendar screen hosting CalendarFgm. A tapped sketch is returned in DRAWING2OPEN.
 */
public class CalendarActivity extends AppCompatActivity implements ThumbActionsListener {
    /**
     * Filled by ButterKnife.bind in onCreate and null before that call.
     */
    @BindView(R.id.rvCalendar)
    RecyclerView rvItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so that the inflated views pick it up.
        Utils.setTheme(this, true);
        // The calendar cells read thumbnails and paths from here, so it is set before they show.
        Utils.mediaStorageDir = Utils.getDefaultRootFolder(this);
        setContentView(R.layout.activity_calendar);
        // The fragment's view is made during setContentView, so its list is found here.
        ButterKnife.bind(this);
    }

    @Override
    public void onThumbClick(String path) {
        // RESULT_OK is required, because ThumbsActivity ignores any other result code.
        setResult(RESULT_OK, new Intent().putExtra(Utils.DRAWING2OPEN, path));
        finish();
    }

    @Override
    public void onThumbSecondaryAction(String path) {
        // The calendar offers no secondary action.
    }
}
