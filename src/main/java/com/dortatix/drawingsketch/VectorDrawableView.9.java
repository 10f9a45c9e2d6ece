package com.dortatix.drawingsketch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.dortatix.drawingsketch.data.Layer;
import com.dortatix.drawingsketch.data.ScreenLayout;
import com.dortatix.drawingsketch.data.Stroke;
import com.dortatix.drawingsketch.data.StrokePoint;
import com.dortatix.drawingsketch.data.VectorData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class VectorDrawableView extends View {

    public interface DrawingBoardListener
    {
        void zoom_on(float ratio);
        void zoom_off();
    }

    public interface ButtonBackclickListener
    {
        void select();
    }

    public interface ChangeBackgroundColorCallback
    {
        void onChange(int color);
    }

    private boolean selectionRectEmpty;
    private RectF selectionRect;

    private List<Stroke> selectedStrokes;
    protected Context context;

    private boolean eraserSoft;

    //vector data
    private List<Layer> vectorData;

    protected float density_scale;
    protected int width,height;

    protected ScreenLayout sl;


    private List<Stroke> strokesCache;

    public void EXPERIMENTALbuildStrokesCache()
    {
        strokesCache.clear();

        RectF rectF=getScreenRect();

        final Layer layerActive = getActiveLayer();
        if(layerActive.visible) {
            for (Stroke stroke : layerActive.strokes) {
                boolean lineIntersects = false;
                // Strokes with fewer than two points have no segment and are never cached. A
                // hidden active layer leaves the cache empty.
                if (stroke.points.size() > 1) {
                    StrokePoint lastPoint = stroke.points.get(0);
                    float px = absolute_to_screen(lastPoint.x, sl.x, sl.zoom, width);
                    float py = absolute_to_screen(lastPoint.y, sl.y, sl.zoom, height);

                    for (int i2 = 1; i2 < stroke.points.size(); i2++) {
                        StrokePoint currentPoint = stroke.points.get(i2);
                        float cpx = absolute_to_screen(currentPoint.x, sl.x, sl.zoom, width);
                        float cpy = absolute_to_screen(currentPoint.y, sl.y, sl.zoom, height);

                        // Points are compared in screen coordinates against the screen rect. The
                        // first crossing segment is enough to cache the stroke.
                        if (Utils.segmentCrossesRect(rectF, px, py, cpx, cpy)) {
                            lineIntersects = true;
                            break;
                        }
                        px = cpx;
                        py = cpy;
                    }
                }

                if (lineIntersects) {
                    strokesCache.add(stroke);
                }

            }
        }
    }

    void removeStrokesByID(Layer layer, List<Stroke> strokes)
    {
        setActiveLayer(layer);
        fix_drag_selection();
        int i=0;
        while(i<layer.strokes.size())
        {
            boolean found=false;
            Iterator<Stroke> iterator=strokes.iterator();
            while(iterator.hasNext())
            {
                if(iterator.next().tmpEraseId==layer.strokes.get(i).tmpEraseId)
                {
                    found=true;
                    break;
                }
            }
            // Strokes are matched by tmpEraseId, not by identity. Only a non-match advances i,
            // because remove shifts the following strokes down.
            if(found) layer.strokes.remove(i);
            else i++;
        }
    }

    void restoreSelectedStrokes(Layer layer, RectF rect, List<Stroke> strokes)
    {
        setActiveLayer(layer);
        fix_drag_selection();
        VectorData.copyStrokes(strokes, selectedStrokes);
        restoreSelectionRect(rect);
        saveSelectionBitmap(selectionRect);
        feedbackSelectionButtons();
        renderScreen();
    }

    void recolorSelection(float strokeWidth, int color)
    {
        for(Stroke stroke:selectedStrokes)
        {
            // Width and color are overwritten on every selected stroke, and then the drag
            // selection is fixed.
            stroke.w=strokeWidth;
            stroke.c=color;
        }
        fix_drag_selection();
    }

    // removes every stroke carrying the given id; -1 means no id
    static void removeById(List<Stroke> strokes, long id)
    {
        if(id!=-1L)
        {
            int i=0;
            while(i<strokes.size())
            {
                Stroke stroke=strokes.get(i);
                if(stroke.tmpEraseId==id)
                {
                    // The index is not advanced after a removal, because the next stroke shifts
                    // into slot i; this way adjacent matches are all removed.
                    strokes.remove(stroke);
                    continue;
                }
                i++;
            }
        }
    }

    void makeSelection(Layer layer, RectF rect, boolean keepOriginal)
    {
        fix_drag_selection();
        setActiveLayer(layer);
        // Rectangles are passed in absolute units and converted with the current pan and zoom.
        // This keeps undo and redo correct after the view has moved.
        selectionRect=absoluteToScreen(rect);
        selectionRectEmpty=false;
        init_drag_selection(selectionRect, keepOriginal);
        setModeHard(3);
    }

    void saveSelection(List<Stroke> strokes, List<Stroke> numbered, List<Long> ids)
    {
        VectorData.numerateStrokes(strokes, numbered);
        for(Stroke stroke:numbered)
        {
            // ids is appended to, not cleared, and it lists the ids in the order of numbered.
            ids.add(Long.valueOf(stroke.tmpEraseId));
        }
    }

    void restoreSelection(Layer layer, RectF rect, List<Long> ids)
    {
        fix_drag_selection();
        setActiveLayer(layer);
        selectionRect=absoluteToScreen(rect);
        selectionRectEmpty=false;
        selectedStrokes.clear();
        // For each id, the first matching stroke moves out of the layer into the selection. Ids
        // with no match are skipped, and the selection follows the order of ids.
        for(Long id:ids)
        {
            for(int i=0;i<layer.strokes.size();i++)
            {
                Stroke stroke=layer.strokes.get(i);
                if(id.longValue()==stroke.tmpEraseId)
                {
                    selectedStrokes.add(stroke);
                    layer.strokes.remove(i);
                    break;
                }
            }
        }
        saveSelectionBitmap(selectionRect);
        feedbackSelectionButtons();
    }

    void restoreClearedStrokes(RectF rect, List<Stroke> strokes)
    {
        // Appends to any strokes already selected instead of replacing them.
        selectedStrokes.addAll(strokes);
        selectionRect=absoluteToScreen(rect);
        selectionRectEmpty=false;
        saveSelectionBitmap(selectionRect);
        feedbackSelectionButtons();
        setModeHard(3);
    }

    void clearSelection2()
    {
        // The selection is emptied before fix_drag_selection runs.
        selectedStrokes.clear();
        fix_drag_selection();
    }

    void undoTransform(RectF rectBefore, RectF rectAfter)
    {
        // The arguments are reversed relative to redoTransform: the matrix maps the
        // after-rectangle back onto the before-rectangle.
        transformSelectedStrokes(getTransformMatrix(true, absoluteToScreen(rectAfter), absoluteToScreen(rectBefore)));
        selectionRect.set(absoluteToScreen(rectBefore));
        saveSelectionBitmap(selectionRect);
        renderScreen();
    }

    void redoTransform(RectF from, RectF selection, RectF to)
    {
        transformSelectedStrokes(getTransformMatrix(true, absoluteToScreen(from), absoluteToScreen(to)));
        selectionRect.set(absoluteToScreen(selection));
        saveSelectionBitmap(selectionRect);
        renderScreen();
    }

    void undoRedoRotate(double angleFrom, double angleTo, RectF selection, RectF rotationRect)
    {
        // One method serves both directions. The rotation goes from angleTo to angleFrom, so the
        // caller chooses the direction by the order of the angles.
        transformSelectedStrokes(getRotationMatrix(true, angleTo, angleFrom, absoluteToScreen(rotationRect)));
        selectionRect=absoluteToScreen(selection);
        saveSelectionBitmap(selectionRect);
        renderScreen();
    }

    private String drawingName="points";

    /**
     * The embedded-object hooks do nothing here. false or null means no embedded object is
     * involved.
     */
    protected void dynamicRepaintEmbeddedObjects(float tx,float ty,float scale){

    }

    protected void repaintEmbeddedObjects(float tx,float ty,float scale){

    }

    protected boolean processDragEmbeddedObject(int pointer_N, float x,float y,MotionEvent event) {
        return false;
    }

    protected EmbeddedObject isEmbeddedObjectDragged(float x,float y) {
        return null;
    }

    protected EmbeddedObject getSelectedEmbeddedObject() {
        return null;
    }

    protected boolean checkAnyEmbeddedObjectOnScreen(PointF focusPoint) {
        return false;
    }

    public void loadStep2() {

    }

    public void set_pen_friendly(boolean enabled) {

    }

    private void storeImage(Bitmap bitmap) {

    }

    private double calcualte_mean_distance() {
        return 0.0;
    }

    static class PenState{
        static final String LAST_ERASER="LastEraser";
        int color;
        float requestedWidth;
        boolean eraserActive;
        boolean eraserSoft;

        PenState(int color, float width, boolean eraserActive, boolean eraserSoft) {
            super();
            this.color = color;
            this.requestedWidth=width;
            this.eraserActive = eraserActive;
            this.eraserSoft = eraserSoft;
        }

        public static PenState load(SharedPreferences sp)
        {
            // The pen state is stored as JSON under the LastEraser key.
            return Utils.gson.fromJson( sp.getString(LAST_ERASER, ""), PenState.class);
        }
        public void save(SharedPreferences sp)
        {
            sp.edit().putString(LAST_ERASER, Utils.gson.toJson(this)).apply();
        }
    }

    private PenState lastPen;

    public interface IGiveNewName
    {
        String newName();
    }

    private int lastCounter;

    List<Stroke> debugLastUnsimplifiedStrokes;

    private boolean showDynamicDebugInfo=false;
    public void DEBUGswitchDrawDynamicInfo()
    {
        showDynamicDebugInfo=!showDynamicDebugInfo;
        Toast.makeText(getContext(),"Dynamic debug info ["+(showDynamicDebugInfo?"displayed":"off")+"]",Toast.LENGTH_LONG).show();
        invalidate();
    }

    public void DEBUGcopyLastUnsimplifiedStrokes()
    {
        if(debugLastUnsimplifiedStrokes.size()>0)
        {
            Utils.clipboardStrokes.clear();
            // The clipboard receives the same stroke objects, not copies.
            Utils.clipboardStrokes.addAll(debugLastUnsimplifiedStrokes);

            // The bounds start inverted, +infinity to -infinity, so any real stroke rectangle
            // replaces them.
            RectF boundsXddd=new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
            for(Stroke stroke:Utils.clipboardStrokes){
                stroke.getRect( boundsXddd);
            }
            Utils.clipboardSelectionRect=boundsXddd;

            if(pasteCallback!=null) pasteCallback.positive();

            Toast.makeText(context, "Unsimplified strokes are copied to the clipboard",Toast.LENGTH_LONG).show();
        }
    }

    private Utils.ButtonCallbackListener pasteCallback;

    public void TESTdrawRandomSketch()
    {
        Random random=new Random();
        // The columns are width/16 apart and the rows three columns apart; for example, width 1600
        // gives a 100 px column and 300 px row spacing.
        float subs=width/16f;

        for(float y=0;y<height;y+=subs*3){
            for(float x=0;x<width;x+= subs)
            {
                float inc=random.nextFloat()*0.4f+0.3f;
                float e=random.nextFloat()*3+5;
                float l=random.nextFloat();
                int color=Color.argb(255,random.nextInt(256), random.nextInt(256),random.nextInt(256));
                setPen(color,lastPen.requestedWidth);
                record_line((float)(x+subs*Math.cos(l*5)),(float)(y+subs*Math.sin(l*5)),inc,0,false);
                // l starts in [0,1) and e in [5,8), so each stroke gets roughly 40 to 80 points
                // spaced 0.1 apart.
                while(l<e)
                {
                    l+=0.1f;
                    // This advances the outer loop's x as well, so the next stroke in the row
                    // starts after where this one ended.
                    x+=subs*0.1f*(1.2f*random.nextFloat()+0.4f);
                    record_line((float)(x+subs*Math.cos(l*5)),(float)(y+subs*Math.sin(l*5)),inc,2,false);
                }
                record_line((float)(x+subs*Math.cos(l*5)),(float)(y+subs*Math.sin(l*5)),inc,1,false);
            }
        }

        invalidate();
    }


    public void doPrint() {
        // Printing exists from API 19 on. On older versions the call silently does nothing.
        if(Build.VERSION.SDK_INT>=19)
        {
            PrintManager printManager=(PrintManager)context.getSystemService(Context.PRINT_SERVICE);

            String jobName="VD_"+new File(drawingName).getName();

            printManager.print(jobName,new MyPrintDocumentAdapter(context),null);

        }
    }

    private class MyPrintDocumentAdapter extends PrintDocumentAdapter{
        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancel, WriteResultCallback callback) {
            // The page is started before the cancel check, so a cancelled write still opened a
            // page before the document is closed.
            PdfDocument.Page page = pdfDocument.startPage(0);

            if(cancel.isCanceled()){
                // respond to the cancellation request
                callback.onWriteCancelled();
                pdfDocument.close();
                // The document is nulled after closing, so only a later onLayout can provide a new
                // one to write.
                pdfDocument = null;
                return;
            }

            Canvas canvas = page.getCanvas();
            Rect rectPage = page.getInfo().getContentRect();
            Rect src = new Rect(0,0,width,height);
            RenderUtils.renderSinglePath3Print(
                    canvas,
                    rectPage,
                    src,
                    vectorData,
                    sl.x+width/2.0f,height/2.0f+sl.y,
                    sl.zoom);

            pdfDocument.finishPage(page);

            try {
                pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
            } catch (IOException e) {
                callback.onWriteFailed(e.toString());
                return;
            } finally {
                pdfDocument.close();
                pdfDocument = null;
            }

            // Exactly one page is ever rendered, whatever range was requested, and the requested
            // ranges are reported back as written.
            callback.onWriteFinished(pages);
        }

        private final Context context;
        private PrintedPdfDocument pdfDocument;

        public MyPrintDocumentAdapter(Context context) {
            this.context = context;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {

            // Create a new PdfDocument with the requested page attributes
            pdfDocument = new PrintedPdfDocument(context, newAttributes);

            // Respond to cancellation request
            if (cancellationSignal.isCanceled() ) {
                callback.onLayoutCancelled();
                return;
            }

            String jobName="VD_"+new File(drawingName).getName();
            PrintDocumentInfo info = new PrintDocumentInfo.Builder(jobName)
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                            .setPageCount(1)
                            .build();

            // Content layout reflow is complete
            callback.onLayoutFinished(info, true);

        }


    }

    private void initKeymapping()
    {
        keyMapping=new KeyMapping();
        // The pan step is 25 density-independent units, for example 50 px at density 2.
        final float moveVal=25.0f*density_scale;

        keyMapping.addKey(1, "Up", KeyEvent.KEYCODE_DPAD_UP, 0, new KeyMapping.KeyAction(){@Override
        public void action() {
            sl.y-=moveVal;
            renderScreen();
        }});
        keyMapping.addKey(2, "", KeyEvent.KEYCODE_DPAD_DOWN, 0, new KeyMapping.KeyAction(){@Override
        public void action() {
            sl.y+=moveVal;
            renderScreen();
        }});
        keyMapping.addKey(3, "", KeyEvent.KEYCODE_DPAD_LEFT, 0, new KeyMapping.KeyAction(){@Override
        public void action() {
            sl.x-=moveVal;
            renderScreen();
        }});
        keyMapping.addKey(4, "", KeyEvent.KEYCODE_DPAD_RIGHT, 0, new KeyMapping.KeyAction(){@Override
        public void action() {
            sl.x+=moveVal;
            renderScreen();
        }});
        keyMapping.addKey(5, "", KeyEvent.KEYCODE_EQUALS, 0, new KeyMapping.KeyAction(){@Override
        public void action() {
            // Zooming in and then out by the same 1.20 factor returns to the previous zoom, apart
            // from float rounding.
            sl.zoom*=1.20f;
            renderScreen();
        }});
        keyMapping.addKey(6, "", KeyEvent.KEYCODE_MINUS, 0, new KeyMapping.KeyAction(){@Override
        public void action() {
            sl.zoom/=1.20f;
            renderScreen();
        }});
    }

    private KeyMapping keyMapping;

    public boolean processKeymapping(KeyEvent event)
    {
        return keyMapping.processKeymapping(event);
    }


    public class UndoAddLayer implements UndoManager.UndoAction{
        private final Layer layer;
        private final int index;

        UndoAddLayer(Layer layer,int index){
            this.layer=layer;
            this.index=index;
        }

        @Override
        public void undo() {
            deleteLayer(false);
        }

        @Override
        public void redo() {

            addLayer(false, layer,index);

        }

        @Override
        public String getDetails() {
            return "Add layer, no details";
        }

    }

    public class UndoDeleteLayer implements UndoManager.UndoAction{
        private final Layer layer;
        private final int index;
        private final List<Layer> vectorData;

        UndoDeleteLayer(List<Layer> vectorData,Layer layer){
            this.vectorData=vectorData;
            this.layer=layer;
            // The index is captured at construction, so this must be built while the layer is
            // still in the list; afterwards indexOf would give -1.
            this.index=vectorData.indexOf(layer);
        }

        @Override
        public void undo() {

            addLayer(false, layer,index);


        }

        @Override
        public void redo() {
            deleteLayer(false);
        }

        @Override
        public String getDetails() {
            return "Delete layer, no details";
        }

    }

    public class UndoLayerVisibility implements UndoManager.UndoAction{
        private final boolean visible;
        private final int index;

        UndoLayerVisibility(int index,boolean visible){
            this.index=index;
            this.visible=visible;
        }

        @Override
        public void undo() {
            // visible holds the state after the change, so undo applies its negation.
            switchLayerVisibility(false,index,!visible);
        }

        @Override
        public void redo() {
            switchLayerVisibility(false,index,visible);
        }

        @Override
        public String getDetails() {
            return "Layer visibility, no details";
        }
    }

    public class UndoMoveLayers implements UndoManager.UndoAction{
        private final int newIndex,oldIndex;

        UndoMoveLayers(int oldIndex, int newIndex){
            this.oldIndex=oldIndex;
            this.newIndex=newIndex;
        }

        @Override
        public void undo() {
            // Undo moves the layer back from newIndex to oldIndex; redo repeats the original move.
            moveLayers(false,newIndex,oldIndex);
        }

        @Override
        public void redo() {
            moveLayers(false,oldIndex,newIndex);
        }

        @Override
        public String getDetails() {
            return "Move layers, no details";
        }
    }

    /**
     * Maps an absolute coordinate to the view: zoom*value+offset+size/2. For example, value 10,
     * zoom 2, offset 5 and size 100 give 20+5+50=75.
     */
    protected static float absolute_to_screen(float value, float offset, float zoom, float size)
    {
        return zoom*value+offset+size/2.0f;
    }

    /**
     * Exact inverse of absolute_to_screen with the same offset, zoom and size: (75-5-50)/2 gives
     * back 10.
     */
    protected static float screen_to_absolute(float value, float offset, float zoom, float size)
    {
        return (value-offset-size/2.0f)/zoom;
    }

    /**
     * Unlike screen_to_absolute, the offset is scaled by zoom and nothing is divided. For example,
     * value 75, offset 5, zoom 2 and size 100 give 75-10-50=15.
     */
    protected static float adjust_bm(float value, float offset, float zoom, float size)
    {
        return value-offset*zoom-size/2.0f;
    }

    private RectF screenToAbsolute(RectF rectF)
    {
        RectF rectF2=new RectF();
        rectF2.left=screen_to_absolute(rectF.left, sl.x, sl.zoom, width);
        rectF2.right=screen_to_absolute(rectF.right, sl.x, sl.zoom, width);
        rectF2.top=screen_to_absolute(rectF.top, sl.y, sl.zoom, height);
        rectF2.bottom=screen_to_absolute(rectF.bottom, sl.y, sl.zoom, height);
        return rectF2;
    }

    private RectF absoluteToScreen(RectF rectF)
    {
        RectF rectF2=new RectF();
        rectF2.left=absolute_to_screen(rectF.left, sl.x, sl.zoom, width);
        rectF2.right=absolute_to_screen(rectF.right, sl.x, sl.zoom, width);
        rectF2.top=absolute_to_screen(rectF.top, sl.y, sl.zoom, height);
        rectF2.bottom=absolute_to_screen(rectF.bottom, sl.y, sl.zoom, height);
        return rectF2;
    }


    public void sendSelectedStrokes(String pkg,String cls)
    {
        if(!Utils.isPackageInstalled(pkg,context))
        {
            Toast.makeText(context,"package "+pkg+" is not installed",Toast.LENGTH_LONG).show();
            return;
        }

        // The selection takes precedence; the clipboard is used only when nothing is selected.
        List<Stroke> strokes1=(this.selectedStrokes.size()>0?this.selectedStrokes:Utils.clipboardStrokes);

        if(strokes1.size()==0)
        {
            Toast.makeText(context,"no strokes to send",Toast.LENGTH_LONG).show();
            return;
        }



        Intent intent=new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setPackage(pkg);
        // The class name is pkg concatenated with cls, so cls must carry its own leading
        // separator, for example pkg "a.b" with cls ".Main" gives "a.b.Main".
        intent.setClassName(pkg,pkg+cls);

        intent.putExtra("Strokes", Stroke.writeStrokes(strokes1));
        intent.setType("application/vectordrawingsketch-stream");

        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);

        ((Activity) context).startActivity(intent);
    }

    public void processIntent(Intent intent)
    {
        String action=intent.getAction();

        String type=intent.getType();
        try {
            // Any exception thrown here, including one from a missing type or an unreadable
            // payload, is turned into a toast by the catch below.
            if(Intent.ACTION_SEND.equals(action) && type.equals("application/vectordrawingsketch-stream"))
            {
                if(intent.hasExtra("Strokes"))
                {
                    String msg="";
                    List<Stroke> strokes=Stroke.readStrokes(intent.getByteArrayExtra("Strokes"));

                    if(strokes.size()>0)
                    {
                        // The bounds start inverted, +infinity to -infinity, so the first stroke's
                        // rectangle replaces them outright.
                        RectF boundsXddd=new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
                        for(Stroke stroke:strokes){
                            RectF rectF=stroke.getRect(null);
                            if(boundsXddd.left>rectF.left)boundsXddd.left=rectF.left;
                            if(boundsXddd.right<rectF.right)boundsXddd.right=rectF.right;
                            if(boundsXddd.top>rectF.top)boundsXddd.top=rectF.top;
                            if(boundsXddd.bottom<rectF.bottom)boundsXddd.bottom=rectF.bottom;
                        }

                        Utils.clipboardSelectionRect=screenToAbsolute(boundsXddd);
                        Utils.clipboardStrokes.clear();
                        VectorData.copyStrokes(strokes,Utils.clipboardStrokes);
                        // Numbering continues from lastCounter, and the returned counter is kept
                        // for the next paste.
                        lastCounter=VectorData.numerateStrokesContinue(Utils.clipboardStrokes,lastCounter);

                        if(pasteCallback!=null) pasteCallback.positive();

                        msg=strokes.size()+" strokes copied to the clipboard";
                    }
                    else
                    {
                        msg="No strokes received";
                    }
                    Toast.makeText(context,msg,Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            Toast.makeText(context,e.toString(),Toast.LENGTH_LONG).show();
        }
    }


}
