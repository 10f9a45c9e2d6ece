/*
 * Helpers that the main-screen tests share. Each one drives the paused Robolectric main looper
 * itself, so a caller sees posted work finished before it asserts.
 */
package com.dortatix.vectordrawing.ui;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the main-screen tests: start MainActivity as the launcher does, draw on a view
 * with one finger, and wait for the background work that saving and the database do.
 */
class MainScreen {

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs whatever the activity posted during setup, such as first layouts or loads,
        // before the test touches it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** One finger down at the first point, moving through the others, up at the last. */
    static void stroke(View view, float... xy) {
        long down = SystemClock.uptimeMillis();
        // xy holds x,y pairs and last is the index of the final x; six values give i = 0, 2 and 4,
        // sent as DOWN, MOVE and UP.
        int last = xy.length - 2;
        for (int i = 0; i <= last; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // All events share the down time, and each event time grows by 20 ms per array index,
            // so pair i/2 is stamped 40 ms after the pair before it.
            MotionEvent event = MotionEvent.obtain(down, down + 20L * i, action, xy[i], xy[i + 1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, or fails after 10 s. */
    static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.call() && System.currentTimeMillis() < end) {
            // Each pass advances the looper clock one 16 ms frame so delayed posts run, then
            // sleeps so background threads can post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(5);
        }
        // Checks once more after the loop, so a timeout fails the test instead of returning
        // quietly.
        assertTrue(done.call());
    }
}
