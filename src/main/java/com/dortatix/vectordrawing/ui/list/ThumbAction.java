/*
 * Single-method callback taking a string, such as a sketch path.
 */
package com.dortatix.vectordrawing.ui.list;

public interface ThumbAction {
    void action(String param);
}
