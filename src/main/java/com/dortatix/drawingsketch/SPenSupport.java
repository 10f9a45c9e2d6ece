/*
 * Reports whether one vendor's stylus is available, which here is always no. It also maps that
 * pen's own down, up and move action codes onto the standard MotionEvent actions, so touch
 * handling can treat both kinds of event alike.
 */
package com.dortatix.drawingsketch;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Stand-in: the bridge to one vendor's stylus, whose device support is not here. It reports the
 * stylus as unsupported; the action mapping converts that pen's own codes.
 */
public class SPenSupport {
    private static final int SPEN_ACTION_DOWN = 211;
    private static final int SPEN_ACTION_UP = 212;
    private static final int SPEN_ACTION_MOVE = 213;

    public static boolean isSPenSupported(Context context) {
        return false;
    }

    /**
     * Other codes are returned unchanged.
     */
    public static int convertSPenEventAction(int action) {
        switch (action) {
            case SPEN_ACTION_DOWN:
                return MotionEvent.ACTION_DOWN;
            case SPEN_ACTION_UP:
                return MotionEvent.ACTION_UP;
            case SPEN_ACTION_MOVE:
                return MotionEvent.ACTION_MOVE;
            default:
                return action;
        }
    }
}
