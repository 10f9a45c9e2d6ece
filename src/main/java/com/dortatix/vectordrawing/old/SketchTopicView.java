/*
 * Declares what a drawing view offers its callers: pens and eraser, interaction modes, selection
 * edits, saving, and preloading either by topic or through a name supplier.
 */
package com.dortatix.vectordrawing.old;

public interface SketchTopicView {
    /**
     * Mode codes passed to setMode.
     */
    int MODE_NOTHING=0;
    int MODE_DRAWING=1;
    int MODE_DRAG_CANVAS=2;
    int MODE_SELECTION=3;
    int MODE_DRAG_SELECTION=4;

    public void setPen(int pen, float width);
    public void set_pen_friendly(boolean friendly);
    public void setEraser(float width);
    public void repaint();
    public void setMode(int mode);
    public void save(boolean keepOpen);
    public void preload(String topic, boolean simple, boolean synced);
    public void read_settings();
    public boolean file_exists();

    public void changePenOfSelection(int pen, float width);
    void clearSelection();

    public void fix_drag_selection();

    public void preload(IGiveNewName giveNewName);

    /**
     * Supplies a name to the preload overload that takes no topic string.
     */
    public interface IGiveNewName {
        String newName();
    }
}
