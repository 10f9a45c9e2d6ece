/*
 * Keeps a linear history of UndoAction objects with a cursor, undoPostition, at the newest applied
 * action; the cursor is -1 once everything is undone. addAction drops actions past the cursor,
 * appends the new one, trims the oldest beyond the limit and moves the cursor to the end. undo and
 * redo step the cursor, call the action and then toggle the view's undo and redo callbacks. Each
 * action class snapshots the strokes or rectangles it needs and replays them through
 * VectorDrawableView methods.
 */
package com.dortatix.drawingsketch;

import android.graphics.RectF;

import com.dortatix.drawingsketch.data.Layer;
import com.dortatix.drawingsketch.data.Stroke;
import com.dortatix.drawingsketch.data.VectorData;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UndoManager {
    /**
     * The limit is enforced only when an action is added, so setLimit does not trim existing
     * history.
     */
    private int undoLimit;
    /**
     * Starts at 0 on an empty list, which canUndo still rejects through its size check.
     */
    private int undoPostition;
    private VectorDrawableView vdv;
    private ArrayList<UndoAction> actions;

    UndoManager(VectorDrawableView vdv) {
        this.vdv = vdv;
        actions = new ArrayList<>();
        undoPostition = 0;
        undoLimit = 100;
    }

    public void addAction(UndoAction action) {
        // Discards everything after the cursor, because a new action makes those redo steps
        // unreachable. Example: five actions with the cursor at 2 lose indexes 4 and 3, and with
        // the cursor at -1 the whole list goes.
        while (actions.size() > 0 && undoPostition < actions.size() - 1) {
            actions.remove(actions.size() - 1);
        }
        actions.add(action);
        // Dropping from the front shifts every index, which is why the cursor is recomputed from
        // the size afterwards.
        while (actions.size() > undoLimit) {
            actions.remove(0);
        }
        undoPostition = actions.size() - 1;
        if (vdv.undoCallback != null) {
            vdv.undoCallback.positive();
        }
        if (vdv.redoCallback != null) {
            vdv.redoCallback.negative();
        }
    }

    public void undo() {
        if (canUndo()) {
            // The cursor moves back before the step below, so it then points at the action before
            // the undone one.
            UndoAction lastUndo = actions.get(undoPostition);
            undoPostition--;
            lastUndo.undo();
            if (undoPostition >= 0) {
                UndoAction next = actions.get(undoPostition);
                // A selection-type action left at the cursor restores its saved selection, so the
                // view's selection matches the state that action produced; UndoSelect does this by
                // redoing its selection.
                if (next instanceof UndoSelect) {
                    next.redo();
                }
                else if (next instanceof UndoMoveSelection) {
                    ((UndoMoveSelection)next).reselectBeforeUndo();
                }
                else if (next instanceof UndoTransformSelection) {
                    ((UndoTransformSelection)next).reselectBeforeUndo();
                }
                else if (next instanceof UndoRotateSelection) {
                    ((UndoRotateSelection)next).reselectBeforeUndo();
                }
            }
        }
        // These callbacks run whether or not a step happened, keeping the view's buttons in line
        // with canUndo and canRedo.
        if (!canUndo() && vdv.undoCallback != null) {
            vdv.undoCallback.negative();
        }
        if (canRedo() && vdv.redoCallback != null) {
            vdv.redoCallback.positive();
        }
    }

    public void redo() {
        if (canRedo()) {
            undoPostition++;
            UndoAction lastUndo = actions.get(undoPostition);
            lastUndo.redo();
        }
        if (!canRedo() && vdv.redoCallback != null) {
            vdv.redoCallback.negative();
        }
        if (canUndo() && vdv.undoCallback != null) {
            vdv.undoCallback.positive();
        }
    }

    public boolean canUndo() {
        return actions.size() > 0 && undoPostition >= 0;
    }

    public boolean canRedo() {
        // True when an action exists past the cursor; with five actions this holds for cursors up
        // to 3.
        return undoPostition + 1 <= actions.size() - 1;
    }

    public void setLimit(int undoLimit) {
        this.undoLimit = undoLimit;
    }

    /**
     * undoPostition is left as it was, and the next addAction sets it again from the list size.
     */
    public void clear() {
        actions.clear();
        if (vdv.undoCallback != null) {
            vdv.undoCallback.negative();
        }
        if (vdv.redoCallback != null) {
            vdv.redoCallback.negative();
        }
    }

    public void addUndoPaste(Layer layer, List<Stroke> selectedStrokes, RectF selectionRect) {
        addAction(new UndoPaste(layer, selectedStrokes, selectionRect));
    }

    public void addUndoCut(Layer layer, List<Stroke> selectedStrokes, RectF selectionRect) {
        addAction(new UndoCut(layer, selectedStrokes, selectionRect));
    }

    public void addUndoSelect(Layer layer, RectF selectionRect, boolean selectionHardMode) {
        addAction(new UndoSelect(layer, selectionRect, selectionHardMode));
    }

    public void addUndoTransformSelection(Layer layer, RectF fromRect, RectF currentVisualRect, RectF toRect, List<Stroke> selectedStrokes) {
        addAction(new UndoTransformSelection(layer, fromRect, currentVisualRect, toRect, selectedStrokes));
    }

    public void addUndoRotateSelection(Layer layer, double angl1, double angl2, RectF fromRect, RectF currentVisualRect, List<Stroke> selectedStrokes) {
        addAction(new UndoRotateSelection(layer, angl1, angl2, fromRect, currentVisualRect, selectedStrokes));
    }

    public void addUndoClearSelection(RectF selectionRect, List<Stroke> selectedStrokes) {
        addAction(new UndoClearSelection(selectionRect, selectedStrokes));
    }

    public void addUndoStroke(Layer layer, Stroke stroke) {
        addAction(new UndoStroke(layer, stroke));
    }

    public void addUndoChangeColor(Layer layer, List<Stroke> selectedStrokes, int mColor, float mWidth) {
        addAction(new UndoChangeColor(layer, selectedStrokes, mColor, mWidth));
    }

    /**
     * The action is returned without being recorded, and its end fields stay 0 until setEndPoint
     * is called.
     */
    public UndoMoveSelection createUndoMoveSelection(Layer layer, float x, float y, List<Stroke> selectedStrokes) {
        return new UndoMoveSelection(x, y, layer, selectedStrokes);
    }

    public UndoErase createUndoErase(Layer layer) {
        return new UndoErase(layer);
    }

    /**
     * undo reverts one user step against the current layer state, redo reapplies it, and
     * getDetails returns a text summary.
     */
    public interface UndoAction {
        void undo();
        void redo();
        String getDetails();
    }

    private class UndoPaste implements UndoAction {
        private final Layer layer;
        private RectF pasteSelectionRect;
        private final List<Stroke> pasteStrokes;

        UndoPaste(Layer layer, List<Stroke> selectedStrokes, RectF selectionRect) {
            this.layer = layer;
            // The rectangle is copied with RectF's copy constructor, so later edits to the
            // caller's rectangle do not reach this one; the strokes go through
            // VectorData.copyStrokes into a new list.
            pasteSelectionRect = new RectF(selectionRect);
            pasteStrokes = new ArrayList<>();
            VectorData.copyStrokes(selectedStrokes, pasteStrokes);
        }

        @Override
        public void undo() {
            vdv.removeStrokesByID(layer, pasteStrokes);
        }

        @Override
        public void redo() {
            vdv.restoreSelectedStrokes(layer, pasteSelectionRect, pasteStrokes);
        }

        @Override
        public String getDetails() {
            return "Paste, " + StringUtils.join(pasteStrokes, ", ");
        }
    }

    private class UndoCut implements UndoAction {
        private final Layer layer;
        private final RectF cutSelectionRect;
        private final List<Stroke> cutStrokes;

        UndoCut(Layer layer, List<Stroke> selectedStrokes, RectF selectionRect) {
            this.layer = layer;
            cutSelectionRect = new RectF(selectionRect);
            cutStrokes = new ArrayList<>();
            VectorData.copyStrokes(selectedStrokes, cutStrokes);
        }

        @Override
        public void undo() {
            // Mirrors UndoPaste: undo restores the cut strokes with their rectangle, and redo
            // removes them again through removeStrokesByID.
            vdv.restoreSelectedStrokes(layer, cutSelectionRect, cutStrokes);
        }

        @Override
        public void redo() {
            vdv.removeStrokesByID(layer, cutStrokes);
        }

        @Override
        public String getDetails() {
            return "Cut, no details";
        }
    }

    public class UndoSelect implements UndoAction {
        private final Layer layer;
        private final RectF lastSelectionRect;
        private final boolean selectionHardMode;

        public UndoSelect(Layer layer, RectF lastSelectionRect, boolean hardMode) {
            this.layer = layer;
            // Keeps the caller's RectF object itself, unlike paste and cut, which copy theirs.
            this.lastSelectionRect = lastSelectionRect;
            selectionHardMode = hardMode;
        }

        @Override
        public void undo() {
            // Undo only calls fix_drag_selection. The selection is rebuilt by redo, which
            // UndoManager.undo also calls when this action ends up at the cursor.
            vdv.fix_drag_selection();
        }

        @Override
        public void redo() {
            vdv.makeSelection(layer, lastSelectionRect, selectionHardMode);
        }

        @Override
        public String getDetails() {
            return "Select, " + lastSelectionRect;
        }
    }

    public class UndoMoveSelection implements UndoAction {
        private float start_x;
        private float start_y;
        private float end_x;
        private float end_y;
        private final Layer layer;
        List<Long> strokes;
        private RectF lastSelectionRect;

        UndoMoveSelection(float x, float y, Layer layer, List<Stroke> selectedStrokes) {
            start_x = x;
            start_y = y;
            this.layer = layer;
            strokes = new ArrayList<>();
            // saveSelection fills strokes with Long values from the layer and the selection, and
            // reselectBeforeUndo later hands them to restoreSelection.
            vdv.saveSelection(layer.strokes, selectedStrokes, strokes);
        }

        public void setEndPoint(float x2, float y2, RectF lastSelectionRect) {
            end_x = x2;
            end_y = y2;
            // Also sets the rectangle that reselectBeforeUndo uses; it is null until this call.
            this.lastSelectionRect = lastSelectionRect;
        }

        @Override
        public void undo() {
            // Once the selection was dropped, the moved strokes are selected again first.
            if (vdv.selectedStrokes.isEmpty()) reselectBeforeUndo();
            // Undo shifts by start minus end and redo by end minus start. Example: start (10,10)
            // and end (30,15) give an undo shift of (-20,-5) and a redo shift of (20,5).
            vdv.shiftSelection(start_x - end_x, start_y - end_y);
        }

        void reselectBeforeUndo() {
            vdv.restoreSelection(layer, lastSelectionRect, strokes);
        }

        @Override
        public void redo() {
            vdv.shiftSelection(-start_x + end_x, -start_y + end_y);
        }

        @Override
        public String getDetails() {
            return "Move, (" + start_x + "," + start_y + ") -> (" + end_x + "," + end_y + ")";
        }
    }

    public class UndoRotateSelection implements UndoAction {
        private final double startAngle;
        private final double finishAngle;
        private final RectF finalSelectionRect;
        private final Layer layer;
        List<Long> strokes;
        private final RectF originalSelectionRect;

        public UndoRotateSelection(Layer layer, double startAngle, double finishAngle, RectF originalSelectionRect, RectF finalSelectionRect, List<Stroke> selectedStrokes) {
            this.layer = layer;
            this.startAngle = startAngle;
            this.finishAngle = finishAngle;
            this.originalSelectionRect = originalSelectionRect;
            this.finalSelectionRect = finalSelectionRect;
            strokes = new ArrayList<>();
            vdv.saveSelection(layer.strokes, selectedStrokes, strokes);
        }

        @Override
        public void undo() {
            if (vdv.selectedStrokes.isEmpty()) reselectBeforeUndo();
            vdv.undoRedoRotate(startAngle, finishAngle, originalSelectionRect, finalSelectionRect);
        }

        @Override
        public void redo() {
            // Redo passes the same values with the angles swapped and the original and final
            // rectangles swapped.
            vdv.undoRedoRotate(finishAngle, startAngle, finalSelectionRect, originalSelectionRect);
        }

        void reselectBeforeUndo() {
            // The final rectangle is used because the strokes are in their rotated place when undo
            // begins.
            vdv.restoreSelection(layer, finalSelectionRect, strokes);
        }

        @Override
        public String getDetails() {
            return "Rotate, no details";
        }
    }

    public class UndoTransformSelection implements UndoAction {
        private final RectF originalSelectionRect;
        private final RectF finalSelectionRect;
        private final Layer layer;
        List<Long> strokes;
        private final RectF transformationRect;

        public UndoTransformSelection(Layer layer, RectF originalSelectionRect, RectF finalSelectionRect, RectF transformationRect, List<Stroke> selectedStrokes) {
            this.layer = layer;
            this.originalSelectionRect = originalSelectionRect;
            this.finalSelectionRect = finalSelectionRect;
            this.transformationRect = transformationRect;
            strokes = new ArrayList<>();
            vdv.saveSelection(layer.strokes, selectedStrokes, strokes);
        }

        @Override
        public void undo() {
            if (vdv.selectedStrokes.isEmpty()) reselectBeforeUndo();
            // Undo needs only the original and transformation rectangles, while redo also needs
            // the final one.
            vdv.undoTransform(originalSelectionRect, transformationRect);
        }

        @Override
        public void redo() {
            vdv.redoTransform(originalSelectionRect, finalSelectionRect, transformationRect);
        }

        void reselectBeforeUndo() {
            vdv.restoreSelection(layer, finalSelectionRect, strokes);
        }

        @Override
        public String getDetails() {
            return "Transform, no details";
        }
    }

    public class UndoClearSelection implements UndoAction {
        private final RectF lastSelectionRect;
        private final List<Stroke> lastSelectedStrokes;

        UndoClearSelection(RectF selectionRect, List<Stroke> selectedStrokes) {
            lastSelectionRect = selectionRect;
            lastSelectedStrokes = new ArrayList<>();
            // This is a shallow copy: the list is new, but it holds the same Stroke objects, so
            // later changes to those strokes show here.
            lastSelectedStrokes.addAll(selectedStrokes);
        }

        @Override
        public void undo() {
            vdv.restoreClearedStrokes(lastSelectionRect, lastSelectedStrokes);
        }

        @Override
        public void redo() {
            vdv.clearSelection2();
        }

        @Override
        public String getDetails() {
            return "Clear selection, no details";
        }
    }

    public class UndoChangeColor implements UndoAction {
        private Layer layer;
        private List<Stroke> originalStrokes;
        private final int newColor;
        private float newWidth;

        UndoChangeColor(Layer layer, List<Stroke> selectedStrokes, int mColor, float mWidth) {
            this.layer = layer;
            this.originalStrokes = new ArrayList<>();
            this.newColor = mColor;
            this.newWidth = mWidth;

            // numerateStrokes runs on the layer and the selection first, and undo later matches
            // the copies to layer strokes by tmpEraseId.
            VectorData.numerateStrokes(layer.strokes, selectedStrokes);
            // Create full copy of original strokes
            for (Stroke stroke : selectedStrokes) {
                // The copies capture w and c when this object is built, so undo restores the
                // values present at construction time.
                originalStrokes.add(new Stroke(stroke));
            }
        }

        @Override
        public void undo() {
            for (Stroke stroke : originalStrokes) {
                // Strokes with the empty id are skipped, every layer stroke sharing a matching id
                // gets the saved width and color, and ids no longer in the layer match nothing.
                if (stroke.tmpEraseId != Stroke.EMPTY_TMP_ERASE_ID) {
                    for (Stroke originalStroke : layer.strokes) {
                        if (originalStroke.tmpEraseId == stroke.tmpEraseId) {
                            originalStroke.w = stroke.w;
                            originalStroke.c = stroke.c;
                        }
                    }
                }
            }
        }

        @Override
        public void redo() {
            // Redo recolors whatever the view has selected at that moment, using the width and
            // color given at construction.
            vdv.recolorSelection(newWidth, newColor);
        }

        @Override
        public String getDetails() {
            return "Change color, no details";
        }
    }

    public class UndoErase implements UndoAction {
        private Layer layer;
        private List<Stroke> initialStrokes;
        private List<Stroke> finalStrokes;

        UndoErase(Layer layer) {
            this.layer = layer;
            // Erase marks are reset before every layer stroke is snapshotted, and postProcessing
            // later narrows this snapshot.
            VectorData.resetEraseStrokes(layer.strokes);
            initialStrokes = new ArrayList<>();
            VectorData.copyStrokes(layer.strokes, initialStrokes);
            finalStrokes = new ArrayList<>();
        }

        @Override
        public void undo() {
            for (Stroke stroke : finalStrokes) {
                VectorDrawableView.removeById(layer.strokes, stroke.tmpEraseId);
            }
            // Restored strokes are appended, so they land after the layer's other strokes.
            layer.strokes.addAll(initialStrokes);
        }

        @Override
        public void redo() {
            for (Stroke stroke : initialStrokes) {
                VectorDrawableView.removeById(layer.strokes, stroke.tmpEraseId);
            }
            layer.strokes.addAll(finalStrokes);
        }

        /**
         * Marks the removed stroke and its replacement, if any; only marked strokes count as part
         * of the erase in postProcessing.
         */
        public void markDown(Stroke removeStroke, Stroke addStroke) {
            removeStroke.tmpMetOnErase = true;
            if (addStroke != null) {
                addStroke.tmpMetOnErase = true;
            }
        }

        /**
         * This works on the layer passed in, not the field, and it has to run after the markDown
         * calls and before any undo or redo. Example: with snapshot A, B, C, erasing removes B and
         * marks its pieces D and E. Unmarked A and C then leave initialStrokes by tmpEraseId,
         * leaving B, and finalStrokes gets copies of D and E.
         */
        public void postProcessing(Layer layer) {
            // remove all strokes without mark
            for (Stroke stroke : layer.strokes) {
                if (!stroke.tmpMetOnErase) {
                    VectorDrawableView.removeById(initialStrokes, stroke.tmpEraseId);
                }
            }
            // keep all strokes with mark
            for (Stroke stroke : layer.strokes) {
                if (stroke.tmpMetOnErase) {
                    finalStrokes.add(new Stroke(stroke));
                }
            }
        }

        @Override
        public String getDetails() {
            return "Erase, init " + StringUtils.join(initialStrokes, ", ") +
                    ", final " + StringUtils.join(finalStrokes, ", ");
        }
    }

    public class UndoStroke implements UndoAction {
        private final Layer layer;
        private final Stroke stroke;

        UndoStroke(Layer layer, Stroke stroke) {
            this.layer = layer;
            // A copy is stored, and after redo that same copy is in the layer, so a following undo
            // finds it through indexOf.
            this.stroke = new Stroke(stroke);
        }

        @Override
        public void undo() {
            if (layer.strokes.indexOf(stroke) >= 0) {
                layer.strokes.remove(stroke);
            } else {
                // When the copy itself isn't in the layer, the stroke is removed by its tmpEraseId
                // instead.
                VectorDrawableView.removeById(layer.strokes, stroke.tmpEraseId);
            }
        }

        @Override
        public void redo() {
            vdv.fix_drag_selection();
            layer.strokes.add(stroke);
        }

        @Override
        public String getDetails() {
            return "Stroke, " + stroke;
        }
    }
}
