/*
 * Callbacks for a thumbnail's primary click and secondary action, by filename.
 */
package com.dortatix.vectordrawing.ui.list;

public interface ThumbActionsListener{
    void onThumbClick(String filename);
    void onThumbSecondaryAction(String filename);
}
