/*
 * Renders vector drawings, which are layers of strokes made of pressure-weighted points, onto
 * Android canvases for selection display, thumbnails and printed pages, and writes strokes out as
 * filled SVG outlines. There are two drawing routes. renderStroke3 fills each stroke's cached Path
 * after a Matrix transform, and the selection, thumbnail and print methods use it. renderFull
 * instead draws every segment through draw_line2 as a quad with round ends, and batch thumbnails
 * use it. Thumbnail methods load a VectorData by key, derive the area to show from its
 * ScreenLayout, draw into a bitmap and save it as PNG through saveBitmap. Stroke.tmpPath and
 * tmpCalculate form a lazy cache that both renderStroke3 and generateSVG2 fill on first use.
 */
package com.dortatix.drawingsketch;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.dortatix.drawingsketch.data.Layer;
import com.dortatix.drawingsketch.data.ScreenLayout;
import com.dortatix.drawingsketch.data.Stroke;
import com.dortatix.drawingsketch.data.StrokePoint;
import com.dortatix.drawingsketch.data.VectorData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RenderUtils
{
    /**
     * Multiplies the three factors, so pressure 0.5, p 4 and width 2 give 4; draw_line2 uses the
     * result as a radius, or half the line width.
     */
    static float pressureToWidth( float pressure, float p, float width)
    {
        return pressure * p * width;
    }

    /**
     * Fits rrB into the bitmap size with one uniform factor, the smaller of the two axis ratios,
     * so all of rrB fits. Its top-left corner maps to the origin, and viewOffsetScaled then shifts
     * everything. For example, rrB 200x100 at (50,20) and sizeBmp 400x400 give factor min(2,4)=2,
     * and (50,20) lands on viewOffsetScaled. A null canvas draws nothing.
     */
    public static void drawSelectedStrokes2(Canvas wndCanvas, List<Stroke>selectedStrokes, RectF rrB, PointF sizeBmp, PointF viewOffsetScaled, boolean redMarkers)
    {
        if( wndCanvas == null)
            return;
        float factor =  Math.min( sizeBmp.x/rrB.width(), sizeBmp.y/rrB.height());
        Matrix transform=new Matrix();
        transform.postScale(factor, factor, 0, 0);
        transform.postTranslate(-rrB.left * factor, -rrB.top * factor);
        transform.postTranslate(viewOffsetScaled.x, viewOffsetScaled.y);

        {
            Paint paintDefault=defaultStrokePaint();
            // STROKE style with a 2 px width traces the outline of the stroke path in magenta over
            // the filled stroke instead of filling it.
            Paint paintMarker=new Paint(){{
                setAntiAlias( false);
                setStyle(Paint.Style.STROKE);
                setStrokeWidth(2);
                setColor( 0xFFFF00FF);
            }};
            for( int ist=0; ist < selectedStrokes.size(); ist++)
            {
                Stroke stroke=selectedStrokes.get( ist);
                // Selection colours go through Utils.getColor, while renderVisibleLayers sets the
                // raw stroke.c.
                paintDefault.setColor( Utils.getColor( stroke.c, false));
                renderStroke3( wndCanvas, stroke, paintDefault, transform);
                if( redMarkers)
                    renderStroke3( wndCanvas, stroke, paintMarker, transform);
            }
        }

    }
    /**
     * Uses the same uniform fit as drawSelectedStrokes2 but with no extra offset, so the top-left
     * of rrB sits at the bitmap origin; saveThumb draws its thumbnails through this.
     */
    static void renderSinglePath3st(Canvas wndCanvas, List<Layer> vectorData, RectF rrB, PointF sizeBmp)
    {
        if( wndCanvas == null)
            return;
        float factor =  Math.min( sizeBmp.x/rrB.width(), sizeBmp.y/rrB.height());
        Matrix transform=new Matrix();
        transform.postScale( factor,factor, 0,0);
        transform.postTranslate(-rrB.left *factor, -rrB.top*factor);
        {
            Paint paintDefault=defaultStrokePaint();
            renderVisibleLayers( wndCanvas, vectorData, paintDefault, transform);
        }

    }

    /**
     * The page scale is the smaller of the media-box to page-rect ratios. Stroke coordinates are
     * scaled by that ratio times imageSizePt, but the margins only by the ratio. For example, a
     * 612x792 media box over a 1224x1584 page gives 0.5, imageSizePt 2 gives scale 1.0, and a 36
     * pt margin becomes an 18 unit shift.
     */
    static void renderSinglePath3Print(Canvas canvas, Rect mediaBox, Rect pageRect, List<Layer> layers,
                                       float marginPoints, float marginVPoints, float imageSizePt)
    {
        float imageToMediaRatio = Math.min((float) mediaBox.right / pageRect.right, (float) mediaBox.bottom / pageRect.bottom);
        Matrix m = new Matrix();
        float imageToOnPageRatio = imageToMediaRatio * imageSizePt;
        m.postScale(imageToOnPageRatio, imageToOnPageRatio, 0, 0);
        m.postTranslate(marginPoints * imageToMediaRatio, marginVPoints * imageToMediaRatio);
        Paint paintDefault=defaultStrokePaint();
        renderVisibleLayers( canvas, layers, paintDefault, m);
    }

    /**
     * Returns a new Paint on each call because callers change its colour per stroke; FILL style
     * means the cached stroke paths are filled rather than traced.
     */
    static private Paint defaultStrokePaint()
    {
        return new Paint(){{
            setPathEffect( null);
            setStrokeJoin( Paint.Join.ROUND);
            setStrokeCap(Paint.Cap.ROUND);
            setAntiAlias( false);
            setStyle(Paint.Style.FILL);
        }};
    }

    /**
     * Layers are drawn in list order, so later layers paint over earlier ones, and hidden layers
     * are skipped. The caller's paint is left holding the colour of the last stroke drawn.
     */
    public static void renderVisibleLayers(Canvas canvas, List<Layer> vectorData, Paint paintDefault, Matrix transform)
    {
        for( Layer layer: vectorData) {
            if( !layer.visible)
                continue;
            for( int ist=0; ist < layer.strokes.size(); ist++)
            {
              Stroke stroke = layer.strokes.get( ist);
              paintDefault.setColor( stroke.c);
              renderStroke3( canvas, stroke, paintDefault, transform);
            }
        }
    }

    public static void renderStroke3(Canvas wndCanvas, Stroke stroke, Paint paintDefault, Matrix transform)
    {
        renderStroke3( wndCanvas, stroke, paintDefault, transform, null);
    }
    /**
     * A stroke with fewer than two points draws nothing. The first call builds stroke.tmpPath
     * through calcPoints and sets tmpCalculate, and later calls reuse it. When basic is given,
     * transform is applied first and basic after it, because of postConcat.
     */
    public static void renderStroke3(Canvas wndCanvas, Stroke stroke, Paint paintDefault, Matrix transform, Matrix basic)
    {
        if( stroke.points.size() <= 1)
            return;
        if( !stroke.tmpCalculate)
        {
            stroke.tmpPath = new Path();
            stroke.calcPoints( stroke.tmpPath);
            stroke.tmpCalculate = true;
        }
        if( stroke.tmpPath != null){
            // Transforms a copy, so the cached path stays in stroke coordinates and can be reused
            // under any later matrix.
            Path path=new Path( stroke.tmpPath);

            if( basic == null)
                path.transform(transform);
            else {
                Matrix m=new Matrix( transform);
                m.postConcat( basic);
                path.transform(m);
            }
            wndCanvas.drawPath( path, paintDefault);
        }
    }

    /**
     * Derives the square thumbnail side from preferences. For example, CircleRadius 20 mm at 10 px
     * per mm gives 200 px and a radius of 100, and size0 = 200 * 2.5 / 2 = 250 with the default
     * ratios.
     */
    public static void batchGenerateThumbs(Context context, String FreeForm_path)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        {
            double mmToPixels = Utils.convertMmToPixel( context, 1);
            double defaultValue = Utils.StrToFloat( prefs.getString("CircleRadius","20"), 20) * mmToPixels;
            float thumbRadiusFromCircleRadius = (float) defaultValue/2;
            float DrawMapRatio=Utils.StrToFloat( prefs.getString("DrawMapRatio","2"), 2);
            float DrawingAreaRatio=Utils.StrToFloat( prefs.getString("DrawingAreaRatio","2.5"), 2.5f);
            final boolean experimentalSvg=prefs.getBoolean("ExperimentalSVG",false);
            Paint thumbPaint=new Paint(){{
                        setPathEffect( null);
                        setStrokeJoin( Join.ROUND);
                        setStrokeCap(Cap.ROUND);
                        setAntiAlias( true);
                        setStyle(Style.FILL);
                    }};
            int size0 = (int) ((thumbRadiusFromCircleRadius * 2) * DrawingAreaRatio/DrawMapRatio);
            batchGenerateOneThumb( FreeForm_path, size0, thumbPaint,DrawMapRatio, experimentalSvg);
        }
    }

    /**
     * Does nothing unless the key's vector file exists. Otherwise it loads the drawing, rebuilds
     * its screen layout and shrinks the layout zoom by DrawMapRatio. It then renders with
     * renderFull into a size x size ARGB bitmap, saves it as PNG and, when experimentalSvg is set,
     * writes an SVG of the same area. Any exception is logged and not rethrown, so a batch caller
     * goes on with other keys.
     */
    static private void batchGenerateOneThumb(String key, final int size, Paint thumbPaint, float DrawMapRatio, boolean experimentalSvg)
    {
        try {
            String pathMap0 = VectorData.getFilenameWithSuffix(key, VectorData.FILETYPE_THUMBNAIL);
            String pathSvg = VectorData.getFilenameWithSuffix(key, Utils.FILETYPE_SVG);
            String ser= VectorData.getFilenameWithSuffix( key, VectorData.FILETYPE_VECTOR);
            // Without the vector file nothing is written; the thumbnail and the SVG stay
            // as they were.
            if( !new File(ser).exists()) {
                Log.e("MyApp", "batch thumb - vector file is missing " + key);
                return;
            }
            long millis = System.currentTimeMillis();
            {
                VectorData dbinfo = new VectorData();
                dbinfo.load( key);
                List<Layer> vectorData = dbinfo.vectorData;
                ScreenLayout sl = new ScreenLayout();
                ScreenLayout.fileToScreen(dbinfo.layout, sl);
                float screenScale = sl.zoom;
                float panX = sl.x;
                float panY = sl.y;
                // With DrawMapRatio 2, PagedRatio is 0.5 and zoomBack is half the layout zoom. For
                // size 250, offset and offsetOrigin are both 62.5.
                final float PagedRatio = 1/DrawMapRatio;
                float zoomBack = screenScale;
                zoomBack *= PagedRatio;
                {
                    float offset = (1 - PagedRatio) * size / 2;
                    float offsetOrigin = PagedRatio * size / 2;
                    // The pan passes through screen_to_absolute at the layout zoom and then
                    // through adjust_bm at zoomBack, which yields the translation renderFull
                    // applies to this smaller bitmap.
                    float mapX = VectorDrawableView.screen_to_absolute(offsetOrigin, offset + panX, screenScale, size);
                    float mapY = VectorDrawableView.screen_to_absolute(offsetOrigin, offset + panY, screenScale, size);

                    float offsetX = VectorDrawableView.adjust_bm(offsetOrigin, mapX, zoomBack, size);
                    float offsetY = VectorDrawableView.adjust_bm(offsetOrigin, mapY, zoomBack, size);
                    RectF thumbBounds = new RectF(0, 0, size, size);
                    Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(result);
                    renderFull(canvas, false, thumbBounds, vectorData, offsetX, offsetY, zoomBack, size, size, thumbPaint);
                    RenderUtils.saveBitmap(result, pathMap0);
                    if( experimentalSvg) {
                        // The SVG bounds are the absolute rectangle that the bitmap shows under
                        // the same offsets and zoom.
                        RectF bounds2 = getScreenRectAbsolute(offsetX, offsetY, zoomBack, size, size);
                        RenderUtils.generateSVG2(new File(pathSvg), vectorData, bounds2);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("MyApp", "batch thumb - error: " + key + " - " + e.toString());
        }
    }

    /**
     * The matrix scales by globalZoom, then shifts by (xx,yy) and then by half the canvas size, an
     * integer half. For example, zoom 0.5, xx 10 and widthPx 250 map world x 100 to 50+10+125=185.
     * Each stroke is walked as consecutive point pairs, and rrB is tested against the mapped
     * points, so it is in canvas pixels.
     */
    static void renderFull(Canvas canvas, boolean selectionDisplay, RectF rrB, List<Layer> layers,
            float xx, float yy, float globalZoom, int widthPx, int heightPx, Paint paintStroke)
    {
        int ist;
        StrokePoint t1, t2;
        float p1,p2;
        Matrix t=new Matrix();
        t.postScale( globalZoom,globalZoom);
        t.postTranslate(xx, yy);
        t.postTranslate( widthPx / 2, heightPx / 2);
        float[] pa=new float[2];
        float[] pb=new float[2];
        for( Layer layer: layers) {
            if( !layer.visible)
                continue;
            for ( ist=0; ist < layer.strokes.size(); ist++)
            {
                Stroke stroke=layer.strokes.get( ist);
                if( stroke.points.size() <= 1)
                    continue;
                int stroke_color = Utils.getColor(stroke.c, false);
                // The stroke width goes to draw_line2 together with each point's pressure and
                // globalZoom, which sets the on-canvas radius.
                float inch_units = stroke.w;

                {
                    t1 = stroke.points.get( 0);
                    t.mapPoints( pa, new float[]{t1.x, t1.y});
                    p1 = stroke.points.get( 0).p;
                }
                for ( int i=1; i < stroke.points.size(); i++)
                {
                    t2 = stroke.points.get( i);
                    t.mapPoints( pb, new float[]{t2.x, t2.y});
                    p2 = stroke.points.get( i).p;
                    {
                        // only segments touching the visible area are drawn
                        if( Utils.segmentCrossesRect( rrB, pa[0], pa[1], pb[0], pb[1]))
                            draw_line2( canvas, pa[0], pa[1], p1, pb[0], pb[1], p2, inch_units, stroke_color, paintStroke, !selectionDisplay, globalZoom);
                    }
                    // The end of this segment becomes the start of the next, so each point is
                    // mapped only once.
                    pa[0] = pb[0];
                    pa[1] = pb[1];
                    p1 = p2;
                }
            }
        }
    }

    /**
     * Writes an SVG sized to bounds and shifted by -left and -top, so the bounds' corner becomes
     * (0,0). Each visible stroke with two or more points becomes one filled path: n1 forward, then
     * n2 backward, then closed. calcPoints runs first if needed, because the side points read
     * below belong to the stroke's points. An IOException is logged and the file may be left
     * partial.
     */
    static void generateSVG2(File path, List<Layer> vectorData, RectF bounds)
    {
        try (FileWriter fw = new FileWriter(path);
             BufferedWriter out = new BufferedWriter(fw))
        {
            float w = bounds.right - bounds.left;
            float h = bounds.bottom - bounds.top;
            float offset_x = -bounds.left;
            float offset_y = -bounds.top;
            out.write( String.format( Utils.LCLFMT,
                    "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%f\" height=\"%f\">\n", w, h));
            int ist;

            // outline of a stroke: n1 holds one side, n2 the other side
            List<PointF> n1=new ArrayList<>();
            List<PointF> n2=new ArrayList<>();
            Iterator<Layer> itrLayers=vectorData.iterator();

            for( ;itrLayers.hasNext(); )
            {
                Layer layer = itrLayers.next();
                if( !layer.visible)
                    continue;

                for( ist = 0; ist < layer.strokes.size(); ist++)
                {
                    Stroke stroke = layer.strokes.get( ist);
                    if( stroke.points.size() <= 1)
                        continue;
                    if( !stroke.tmpCalculate)
                    {
                        stroke.tmpPath = new Path();
                        stroke.calcPoints( stroke.tmpPath);
                        stroke.tmpCalculate = true;
                    }

                    {
                        n1.clear();
                        n2.clear();

                        StrokePoint p1;
                        StrokePoint p2 = stroke.points.get(0);
                        // The starting point sits w*p away from the first point along angle na, on
                        // the n1 side only, which closes the start of the outline.
                        double w1 = stroke.w * p2.p;
                        float w1_perp_d0= p2.na;
                        n1.add( new PointF( p2.x - (float) (w1 * Math.cos(w1_perp_d0)), p2.y- (float) (w1 * Math.sin(w1_perp_d0))));
                        {
                            // Each segment adds p1's n1/n2 points and p2's p1/p2 points, so k
                            // points give n1 2(k-1)+1 entries and n2 2(k-1) entries, plus any turn
                            // points.
                            for( int ix = 1; ix< stroke.points.size(); ix++)
                            {
                                p1 = p2;
                                p2 = stroke.points.get(ix);
                                n1.add( new PointF( p1.n1.x, p1.n1.y));
                                n2.add( new PointF( p1.n2.x, p1.n2.y));
                                n1.add( new PointF( p2.p1.x, p2.p1.y));
                                n2.add( new PointF( p2.p2.x, p2.p2.y));
                                // a sharp turn gets an extra point on the bisecting angle
                                if( Math.abs( p2.pa - p2.na) >= Math.PI / 2)
                                {
                                    double w2 = p2.p * stroke.w;
                                    float h_d0= (float) ((p2.pa + p2.na + Math.PI) / 2);
                                    if( p2.pa < p2.na - Math.PI)
                                    {
                                        float a3 = (float) (h_d0 + Math.PI);
                                        n1.add( new PointF( p2.x + (float) (w2 * Math.cos(a3)), p2.y+ (float) (w2 * Math.sin(a3))));
                                    }
                                    else
                                    {
                                        n2.add( new PointF( p2.x - (float) (w2 * Math.cos(h_d0)), p2.y-(float) (w2 * Math.sin(h_d0))));
                                    }
                                }
                            }
                        }

                        // Each stroke is a fill with no outline, in its own colour from
                        // Utils.colorToHtml; all numbers are formatted with Utils.LCLFMT.
                        out.write( String.format( Utils.LCLFMT, "     <path stroke=\"none\" fill=\"%s\" d=\"", Utils.colorToHtml( stroke.c)));
                        PointF a0 = n1.get( 0);
                        out.write( String.format( Utils.LCLFMT, "M%f,%f ", a0.x+offset_x, a0.y+offset_y));
                        for( int i1 = 1; i1 < n1.size(); i1++)
                        {
                            a0 = n1.get( i1);
                            out.write( String.format( Utils.LCLFMT, "L%f,%f ", a0.x+offset_x, a0.y+offset_y));
                        }
                        // Walking n2 backwards brings the path back along the other side, so n1
                        // and n2 form one closed polygon.
                        for( int i1 = n2.size()-1; i1 >=0; i1--)
                        {
                            a0 = n2.get( i1);
                            out.write( String.format( Utils.LCLFMT, "L%f,%f ", a0.x+offset_x, a0.y+offset_y));
                        }
                        out.write( "z\" />\n");
                    }
                }
            }
            out.write( "</svg>\n");
        }
        catch (IOException e) { Log.e("MyApp",  "saveStrToFile error: " + e.getMessage()); }
    }
/**
 * Maps the canvas corners (0,0) and (widthPx,heightPx) back to absolute coordinates with
 * screen_to_absolute, giving the drawing area a canvas of this size shows at this offset and zoom.
 */
static RectF getScreenRectAbsolute(float x_dst,float y_dst,float globalZoom,int widthPx,int heightPx)
{

  return new RectF
  (
          VectorDrawableView.screen_to_absolute( 0.0f, x_dst, globalZoom, widthPx),
          VectorDrawableView.screen_to_absolute( 0.0f, y_dst, globalZoom, heightPx),
          VectorDrawableView.screen_to_absolute( widthPx, x_dst, globalZoom, widthPx),
          VectorDrawableView.screen_to_absolute( heightPx, y_dst, globalZoom, heightPx)
  );
}
    /**
     * An empty path or a null bitmap writes nothing. Parent folders are created before the stream
     * opens. Failures are logged and not thrown. PNG is lossless, so the quality value 90 has no
     * effect.
     */
    static void saveBitmap( Bitmap result, String path)
    {

    if( path.compareTo("") == 0 || result == null)
        return;

    Utils.createParentDir( path);
    try
    {
        FileOutputStream out = new FileOutputStream( path);
        result.compress(Bitmap.CompressFormat.PNG, 90, out);
        out.close();
    }
    catch (FileNotFoundException e) {
        Log.e("MyApp",  "File not found: " + e.getMessage());
    }
    catch (IOException e) {
        Log.e("MyApp",  "Error accessing file: " + e.getMessage());
    }

    }
    /**
     * Below scale 0.5 it draws a plain line twice the end-point radius wide, using only p2.
     * Otherwise it fills a quad whose corners sit perpendicular to the segment at each end's
     * radius, and adds a circle at each end for round joins. For example, (0,0) to (10,0) gives
     * tha = PI and corners (10,-r2), (10,r2), (0,r1), (0,-r1).
     */
    static void draw_line2(Canvas wndC, float x1, float y1, float p1, float x2, float y2, float p2, float inch_units, int color, Paint paint, boolean redMarkers, float scale)
    {
        paint.setColor( color);
        // small scale: a plain line; otherwise a quad between both widths with round ends
        if( scale < 0.5)
        {
            paint.setStrokeWidth( 2*RenderUtils.pressureToWidth( p2, inch_units, scale) );
            wndC.drawLine( x1, y1, x2, y2, paint );
        }
            else
            {
            Path path2 = new Path();
            double tha = Math.atan2( y1 - y2, x1 - x2);
            double t2 = x2 - RenderUtils.pressureToWidth( p2, inch_units, scale) * Math.sin( tha);
            double u2 = y2 + RenderUtils.pressureToWidth( p2, inch_units, scale) * Math.cos( tha);
            double t3 = x2+RenderUtils.pressureToWidth( p2, inch_units, scale) * Math.sin( tha);
            double u3=y2- RenderUtils.pressureToWidth( p2, inch_units, scale) * Math.cos( tha);
            double t4=x1+RenderUtils.pressureToWidth( p1, inch_units, scale) * Math.sin( tha);
            double u4=y1-RenderUtils.pressureToWidth( p1, inch_units, scale) * Math.cos( tha);
            double t1 =x1-RenderUtils.pressureToWidth( p1, inch_units, scale) * Math.sin( tha);
            double u1 = y1 + RenderUtils.pressureToWidth( p1, inch_units, scale) * Math.cos( tha);
            path2.moveTo( (float) t2, (float) u2);
            path2.lineTo( (float) t3, (float) u3);
            path2.lineTo( (float) t4, (float) u4);
            path2.lineTo( (float) t1, (float) u1);
            path2.close();
            wndC.drawPath( path2, paint);
            wndC.drawCircle( x2, y2,RenderUtils.pressureToWidth( p2, inch_units, scale), paint);
            wndC.drawCircle( x1, y1,RenderUtils.pressureToWidth( p1, inch_units, scale), paint);
        }
    }

    /**
     * Writes the SVG at the key's SVG file name, using bounds the caller gives in absolute
     * coordinates.
     */
    public static void saveTopicSVG( String key, List<Layer> vectorData, RectF boundsAbsolute) {
        String pathSvg = VectorData.getFilenameWithSuffix( key, Utils.FILETYPE_SVG);
        RenderUtils.generateSVG2( new File( pathSvg), vectorData, boundsAbsolute);
    }

    /**
     * Loads the drawing by key and renders a thumbnail as if it were shown on the device's full
     * display size.
     */
    public static void saveThumb2( String _file) {
        VectorData dbinfo = new VectorData();
        dbinfo.load( _file);
        List<Layer> vectorData = dbinfo.vectorData;
        ScreenLayout sl = new ScreenLayout();
        ScreenLayout.fileToScreen( dbinfo.layout, sl);
        RenderUtils.saveThumb( _file, sl, vectorData, new Point(Resources.getSystem().getDisplayMetrics().widthPixels,
                Resources.getSystem().getDisplayMetrics().heightPixels));
    }

    /**
     * Without a stored thumbRect, it uses the area a screen of screenSize shows around the pan at
     * the layout zoom. For example, a 1080x1920 screen with pan 0 and zoom 2 shows
     * (-270,-480,270,480). The bitmap height is half the smaller screen side, and the width
     * follows the aspect ratio: 540 * 0.5625 = 303.75, so the bitmap is 303x540. It is filled with
     * the background colour before the strokes are drawn.
     */
    public static void saveThumb( String _file, ScreenLayout sl, List<Layer> vectorData, Point screenSize) {
        RectF rrB;
        if( sl.thumbRect.isEmpty()) {
            rrB = new RectF(
                    (-sl.x-screenSize.x/2f)/sl.zoom,
                    (-sl.y-screenSize.y/2f)/sl.zoom,
                    (-sl.x+screenSize.x/2f)/sl.zoom,
                    (-sl.y+screenSize.y/2f)/sl.zoom
            );
        } else {
            rrB = new RectF( sl.thumbRect);
        }
        float aspectRatio = rrB.width() / rrB.height();
        float thumbRadiusMax = Math.min( screenSize.x/2f, screenSize.y/2f);
        PointF sizeBmp = new PointF( thumbRadiusMax * aspectRatio, thumbRadiusMax);
        if( sizeBmp.x == 0 || sizeBmp.y == 0)
            return;
        Bitmap result = Bitmap.createBitmap( (int) (sizeBmp.x),
                (int) (sizeBmp.y),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas( result);
        canvas.drawColor( sl.backgroundColor);
        RenderUtils.renderSinglePath3st( canvas, vectorData, rrB, sizeBmp);
        RenderUtils.saveBitmap( result, VectorData.getFilenameWithSuffix( _file, VectorData.FILETYPE_THUMBNAIL) );
    }
}
