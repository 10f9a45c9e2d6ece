/*
 * Matches key events against a list of key codes with exact modifier masks and runs the action of
 * the first entry that fits. Entries are checked in the order they were added, and registration
 * and lookup share only that list.
 */
package com.dortatix.drawingsketch;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Keys registered with their modifiers; a key event runs the action of the first matching key.
 */
public class KeyMapping {

    public interface KeyAction {
        void action();
    }

    private static class Key {
        int keyCode;
        int meta;
        KeyAction action;
    }

    /**
     * Duplicates are kept, so when two entries share a key code and modifiers, the one added first
     * always wins.
     */
    private final List<Key> keys = new ArrayList<>();

    /**
     * id and name only label the key for its caller; they are not needed to match it.
     */
    public void addKey(int id, String name, int keyCode, int meta, KeyAction action) {
        Key key = new Key();
        key.keyCode = keyCode;
        key.meta = meta;
        key.action = action;
        keys.add(key);
    }

    /**
     * The modifiers must match exactly (0: none pressed); lock states such as Num Lock are
     * ignored. Returns true when an action ran.
     */
    public boolean processKeymapping(KeyEvent event) {
        for (Key key : keys) {
            // For example, a meta of META_CTRL_ON matches Ctrl+Z, but not Ctrl+Shift+Z or plain Z.
            if (key.keyCode == event.getKeyCode() && event.hasModifiers(key.meta)) {
                key.action.action();
                return true;
            }
        }
        return false;
    }
}
