/*
 * Stroke keeps an ordered list of points with a width factor w and a colour c, and turns them into
 * a filled Android Path outline around the points. calcPoints builds that outline: it drops points
 * whose circle is nested in a neighbour's, gets edge offsets from StrokePoint, then walks one side
 * forward and the other back and closes the shape. calcPoints2 is a lighter variant that caches
 * each point's offsets through the calculated flag. The class also computes a bounding rect,
 * copies coordinates to and from a flat array, and serialises points with Gson and whole stroke
 * lists with Kryo through StrokeSerializer, which writes only w, c and points.
 */
package com.dortatix.drawingsketch.data;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.dortatix.drawingsketch.Utils;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Fields marked transient are skipped by Gson and are not written by StrokeSerializer either, so
 * after any load they hold their declared defaults.
 */
public class Stroke {
    /**
     * Marks tmpEraseId as unset; the copy constructor carries the current value over.
     */
    public static final int EMPTY_TMP_ERASE_ID = -1;
    /**
     * Cleared for a whole list by resetCalcStrokes; nothing in this class sets it to true.
     */
    public transient boolean tmpCalculate = false;
    public transient Path tmpPath;

    /**
     * Multiplied with each point's p to get the radius in getRect, and passed to every StrokePoint
     * calculation.
     */
    public float w = 0.0f;

    /**
     * Written and read by StrokeSerializer right after w, and compared in equals.
     */
    public int c = 0;
    /**
     * Order matters: the outline code pairs each point with its neighbours and equals compares
     * points position by position.
     */
    public List<StrokePoint> points;
    public transient long tmpEraseId = EMPTY_TMP_ERASE_ID;
    public transient boolean tmpMetOnErase = false;

    /**
     * Points 1 and 2 get their offsets against the point just before them; from index 3 on, each
     * point is measured against the one three places back. With 5 points, indices 1 and 2 use 0
     * and 1, index 3 uses 0 and index 4 uses 1. Points whose calculated flag is already set are
     * skipped, so repeated calls only compute new points; point 0 is never computed here and is
     * drawn with whatever offsets it holds.
     */
    public void calcPoints2(Path path){
        if(points.size() > 0){
            // Set to 3 here so the second loop starts where the first one stops.
            int i = 3;
            for(int j = 1;j<3 && j<points.size();j++){
                StrokePoint prev = points.get(j-1);
                StrokePoint next = points.get(j);
                if(!next.calculated) {
                    next.calcPerpendicular(prev, true, w);
                    next.calculated = true;
                }
            }
            for(;i<points.size();i++){
                StrokePoint prev = points.get(i-3);
                StrokePoint next = points.get(i);
                if(!next.calculated) {
                    next.calcPerpendicular(prev, true, w);
                    next.calculated = true;
                }
            }
            // Starts at the first point's centre, walks the mp1 side forward, and then returns
            // along the mp2 side backward; unlike calcPoints, the path is not closed.
            path.reset();
            StrokePoint point = points.get(0);
            path.moveTo(point.x, point.y);
            for (i = 0; i < points.size(); i++) {
                point = points.get(i);
                path.lineTo(
                        point.x + point.mp1.xp,
                        point.y + point.mp1.yp
                );
            }
            // Passing through the last point's centre puts a tip between the two sides at the end
            // of the stroke.
            path.lineTo(point.x, point.y);
            for (i = points.size() - 1; i >= 0; i--) {
                point = points.get(i);
                path.lineTo(
                        point.x + point.mp2.xp,
                        point.y + point.mp2.yp
                );
            }
        }
    }

    /**
     * Works on a copy of the list so that dropping points leaves the stored stroke intact, but the
     * StrokePoint objects are shared, so the computed angles and offsets are written onto the
     * stroke's own points.
     */
    public void calcPoints(Path path) {
        if (points.size() > 0) {
            List<StrokePoint> calcList = new ArrayList<>(points);
            // drop points whose circle lies completely inside the neighbour's circle
            int i = 1;
            while (i < calcList.size()) {
                StrokePoint prevPoint = calcList.get(i - 1);
                StrokePoint point = calcList.get(i);
                float dist = (float) Math.hypot(point.x - prevPoint.x, point.y - prevPoint.y);
                float pointRadius = point.getR(w);
                float prevPointRadius = prevPoint.getR(w);
                // Example: previous radius 5, this radius 2, distance 1 gives dif = -3; 1 <= 3, so
                // this point is dropped.
                float dif = pointRadius - prevPointRadius;
                // dif is this point's radius minus the previous one's. If dist <= -dif, this
                // circle lies inside the previous one, so it is dropped and i stays, so the next
                // point is compared with the same previous point. Equal radii at equal positions
                // take this branch, so the later duplicate goes. If dist <= dif, the previous
                // circle lies inside this one; it is dropped and i steps back, so this point is
                // compared with the one before the dropped point too.
                if (dist <= -dif) {
                    calcList.remove(i);
                } else if (dist <= dif) {
                    calcList.remove(i - 1);
                    if (i > 1) i--;
                } else {
                    i++;
                }
            }

            // The removal loop never removes the last remaining point, so the list holds at least
            // one point here and the else branch gets at least two.
            if (calcList.size() == 1) {
                StrokePoint point = calcList.get(0);
                // a lone point gets fixed opposite angles, middle points spread by pi/8 around them
                final double deviation = Math.PI / 8;

                point.ap = -2.3561945f;
                point.mp1.ap = (float) (point.ap - deviation);
                point.mp2.ap = (float) (point.ap + deviation);
                point.an = 0.7853982f;
                point.mp1.an = (float) (point.an + deviation);
                point.mp2.an = (float) (point.an - deviation);

                // Each offset is the radius times the cosine or sine of its angle, so all eight
                // edge ends lie on the point's circle.
                float radius = point.getR(w);
                point.mp1.xp = (float) (radius * Math.cos(point.mp1.ap));
                point.mp1.yp = (float) (radius * Math.sin(point.mp1.ap));
                point.mp2.xp = (float) (radius * Math.cos(point.mp2.ap));
                point.mp2.yp = (float) (radius * Math.sin(point.mp2.ap));
                point.mp1.xn = (float) (radius * Math.cos(point.mp1.an));
                point.mp1.yn = (float) (radius * Math.sin(point.mp1.an));
                point.mp2.xn = (float) (radius * Math.cos(point.mp2.an));
                point.mp2.yn = (float) (radius * Math.sin(point.mp2.an));
            } else {
                // Each neighbour pair is handled both ways, so every inner point is computed
                // against both its predecessor and its successor; the two ends are then finished
                // by calcFirst and calcLast.
                for (i = 1; i < calcList.size(); i++) {
                    StrokePoint prevPoint = calcList.get(i - 1);
                    StrokePoint point = calcList.get(i);
                    prevPoint.calcTangent(point, false, w);
                    point.calcTangent(prevPoint, true, w);
                }
                if (calcList.size() > 1) {
                    calcList.get(0).calcFirst(w);
                    calcList.get(calcList.size() - 1).calcLast(w);
                }

                // The sign of ad decides below which side of a point is drawn rounded and which
                // gets a single corner.
                for (StrokePoint point : calcList) {
                    point.ad = StrokePoint.normalizeAngle(point.an - point.ap);
                }
            }

            // For each inner point, the line from the previous point's n-end to this point's p-end
            // is crossed with the line from this point's n-end to the next point's p-end. The
            // crossing serves as one corner vertex on the side that is not rounded, and it is null
            // when Utils.getLineIntersection reports no hit. The two ends are never set here, but
            // they always take the rounded branch below.
            for (i = 1; i < calcList.size() - 1; i++) {
                StrokePoint prevPoint = calcList.get(i - 1);
                StrokePoint point = calcList.get(i);
                StrokePoint nextPoint = calcList.get(i + 1);
                float prevPosX = prevPoint.x + prevPoint.mp1.xn;
                float prevPosY = prevPoint.y + prevPoint.mp1.yn;
                float posX = point.x + point.mp1.xp;
                float posY = point.y + point.mp1.yp;
                float secondPosX = point.x + point.mp1.xn;
                float secondPosY = point.y + point.mp1.yn;
                float nextPosX = nextPoint.x + nextPoint.mp1.xp;
                float nextPosY = nextPoint.y + nextPoint.mp1.yp;
                // The same PointF is reused for both sides, which is why each hit is copied before
                // being stored.
                PointF intersectionPoint = new PointF();

                if (Utils.getLineIntersection(prevPosX, prevPosY, posX, posY, secondPosX, secondPosY, nextPosX, nextPosY, intersectionPoint)) {
                    point.mp1.outsideIntersection = Utils.copyPointF(intersectionPoint);
                } else {
                    point.mp1.outsideIntersection = null;
                }

                prevPosX = prevPoint.x + prevPoint.mp2.xn;
                prevPosY = prevPoint.y + prevPoint.mp2.yn;
                posX = point.x + point.mp2.xp;
                posY = point.y + point.mp2.yp;
                secondPosX = point.x + point.mp2.xn;
                secondPosY = point.y + point.mp2.yn;
                nextPosX = nextPoint.x + nextPoint.mp2.xp;
                nextPosY = nextPoint.y + nextPoint.mp2.yp;

                if (Utils.getLineIntersection(prevPosX, prevPosY, posX, posY, secondPosX, secondPosY, nextPosX, nextPosY, intersectionPoint)) {
                    point.mp2.outsideIntersection = Utils.copyPointF(intersectionPoint);
                } else {
                    point.mp2.outsideIntersection = null;
                }
            }

            for (StrokePoint point : calcList) {
                // The first and last points count as ends and are given full rounded caps.
                boolean isLast = calcList.indexOf(point) == 0 || calcList.indexOf(point) == calcList.size() - 1;
                float radius = point.getR(w);
                point.mp1.calcMiddlePoint(radius, point.ad, isLast, 1);
                point.mp2.calcMiddlePoint(radius, point.ad, isLast, 2);
            }

            // toPoints gathers the mp1 side from start to end and fromPoints gathers the mp2 side;
            // the path walks the first forward and the second backward.
            List<PointF> toPoints = new ArrayList<>();
            List<PointF> fromPoints = new ArrayList<>();

            for (i = 0; i < calcList.size(); i++) {
                StrokePoint point = calcList.get(i);
                boolean isLast = i == 0 || i == calcList.size() - 1;
                // Side 1 is rounded (p-end, the m2 arc points, n-end) when ad <= 0 or at an end;
                // otherwise it uses the corner or both ends. Side 2 mirrors this with ad >= 0, so
                // ad of 0 rounds both sides, and ad of 0.3 gives side 1 a corner while side 2
                // stays rounded.
                if (point.ad <= 0 || isLast) {
                    toPoints.add(new PointF(
                            point.x + point.mp1.xp,
                            point.y + point.mp1.yp)
                    );
                    for (PointF pointF : point.mp1.m2) {
                        toPoints.add(new PointF(
                                point.x + pointF.x,
                                point.y + pointF.y)
                        );
                    }
                    toPoints.add(new PointF(
                            point.x + point.mp1.xn,
                            point.y + point.mp1.yn)
                    );
                } else {
                    if (point.mp1.outsideIntersection != null) {
                        toPoints.add(Utils.copyPointF(point.mp1.outsideIntersection));
                    } else {
                        toPoints.add(new PointF(
                                point.x + point.mp1.xp,
                                point.y + point.mp1.yp)
                        );
                        toPoints.add(new PointF(
                                point.x + point.mp1.xn,
                                point.y + point.mp1.yn)
                        );
                    }
                }


                if (point.ad >= 0 || isLast) {
                    fromPoints.add(new PointF(
                            point.x + point.mp2.xp,
                            point.y + point.mp2.yp)
                    );
                    for (PointF pointF : point.mp2.m2) {
                        fromPoints.add(new PointF(
                                point.x + pointF.x,
                                point.y + pointF.y)
                        );
                    }
                    fromPoints.add(new PointF(
                            point.x + point.mp2.xn,
                            point.y + point.mp2.yn)
                    );
                } else {
                    if (point.mp2.outsideIntersection != null) {
                        fromPoints.add(Utils.copyPointF(point.mp2.outsideIntersection));
                    } else {
                        fromPoints.add(new PointF(
                                point.x + point.mp2.xp,
                                point.y + point.mp2.yp)
                        );
                        fromPoints.add(new PointF(
                                point.x + point.mp2.xn,
                                point.y + point.mp2.yn)
                        );
                    }
                }
            }

            // toPoints is never empty here, because at least one point remains and each point adds
            // at least one vertex.
            path.reset();
            PointF point = toPoints.get(0);
            path.moveTo(point.x, point.y);
            for (i = 1; i < toPoints.size(); i++) {
                point = toPoints.get(i);
                path.lineTo(
                        point.x,
                        point.y
                );
            }
            for (i = fromPoints.size() - 1; i >= 0; i--) {
                point = fromPoints.get(i);
                path.lineTo(
                        point.x,
                        point.y
                );
            }
            // Closing joins the first vertex of the mp2 side back to the path's start, which seals
            // the polygon.
            path.close();
        }
    }

    public Stroke() {
        points = new ArrayList<>();
    }

    public Stroke(float w, int c) {
        this();

        this.w = w;
        this.c = c;
    }

    /**
     * Points are duplicated with copy(); tmpCalculate and tmpPath are not carried over and keep
     * their defaults.
     */
    public Stroke(Stroke other) {
        this(other.w, other.c);

        this.tmpMetOnErase = other.tmpMetOnErase;
        this.tmpEraseId = other.tmpEraseId;
        for (StrokePoint point : other.points) {
            points.add(point.copy());
        }
    }

    /**
     * Clears only the flag on each stroke and leaves the points and cached paths untouched.
     */
    public static void resetCalcStrokes(List<Stroke> strokes) {
        for (Stroke stroke : strokes) {
            stroke.tmpCalculate = false;
        }
    }

    @Override
    public String toString() {
        // A new stroke with 3 points and width 2 prints as "-1 - [3] 2.0".
        return tmpEraseId + " " + (tmpMetOnErase ? "+" : "-") + " " + "[" + points.size() + "] " + w;
    }

    /**
     * Grows the given rect, or starts from an inverted infinite rect so that the first point sets
     * every edge; with no points and a null argument, that inverted rect is returned. Example:
     * point (10,10), p 0.5, w 4 gives radius 2 and edges 8 to 12.
     */
    public RectF getRect(RectF rect) {
        if (rect == null) {
            rect = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
        }

        for (StrokePoint point : points) {
            float pointRadius = point.p * w;
            float recentLeft = point.x - pointRadius;
            float recentTop = point.y - pointRadius;
            float recentRight = point.x + pointRadius;
            float recentBottom = point.y + pointRadius;
            if (recentLeft < rect.left) {
                rect.left = recentLeft;
            }
            if (rect.right < recentRight) {
                rect.right = recentRight;
            }
            if (recentTop < rect.top) {
                rect.top = recentTop;
            }
            if (rect.bottom < recentBottom) {
                rect.bottom = recentBottom;
            }
        }
        return rect;
    }

    /**
     * Only the point list is turned into JSON; width and colour are not part of the string.
     */
    public String getPoints() {
        return new Gson().toJson(points);
    }

    /**
     * Replaces the list with whatever Gson builds, discarding any offsets computed on the old
     * points.
     */
    void setPoints(String points) {
        this.points = new Gson().fromJson(points, new TypeToken<ArrayList<StrokePoint>>() {
        }.getType());
    }

    /**
     * Registration order and the references setting must match writeStrokes, because Kryo numbers
     * registered classes in the order they are registered.
     */
    public static List<Stroke> readStrokes(byte[] bytes) {
        Kryo kryo = new Kryo();
        kryo.register(ArrayList.class);
        kryo.register(Stroke.class, new StrokeSerializer());
        kryo.register(StrokePoint.class);
        kryo.setReferences(false);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);

        Input input = new Input(inputStream);
        List<Stroke> strokes = kryo.readObject(input, ArrayList.class);
        input.close();
        return strokes;
    }

    public static byte[] writeStrokes(List<Stroke> strokes) {
        Kryo kryo = new Kryo();
        kryo.register(ArrayList.class);
        kryo.register(Stroke.class, new StrokeSerializer());
        kryo.register(StrokePoint.class);
        kryo.setReferences(false);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        Output output = new Output(outputStream);
        // Written as the list's own class with no class tag, which readStrokes reads back as an
        // ArrayList.
        kryo.writeObject(output, strokes);
        // Closing flushes Kryo's buffer into the byte stream; without it, toByteArray could miss
        // the tail of the data.
        output.close();
        return outputStream.toByteArray();
    }

    /**
     * Coordinates are interleaved as x then y: 3 points give 6 floats, with point 2 at indices 4
     * and 5.
     */
    public float[] getArrayCoords() {
        final int size = 2;
        float[] data = new float[points.size() * size];
        for (int i = 0; i < points.size(); i++) {
            StrokePoint point = points.get(i);
            int bufferPos = i * size;
            data[bufferPos] = point.x;
            data[bufferPos + 1] = point.y;
        }
        return data;
    }

    /**
     * An array shorter than two floats per point is ignored entirely, and any extra values are
     * unused.
     */
    public void setArrayCoords(float[] data) {
        final int size = 2;
        if (data.length >= points.size() * size) {
            for (int i = 0; i < points.size(); i++) {
                StrokePoint point = points.get(i);
                int bufferPos = i * size;
                point.x = data[bufferPos];
                point.y = data[bufferPos + 1];
            }
        }
    }

    /**
     * Only p changes, so the radius p times w used in getRect scales by the factor; the calculated
     * flags used by calcPoints2 are not reset.
     */
    public void scaleRadius(float newRationRadius) {
        for(StrokePoint point : points){
            point.p *= newRationRadius;
        }
    }

    /**
     * The fields are written as w, c, then points, and read back in the same order.
     */
    public static class StrokeSerializer extends Serializer<Stroke> {
        @Override
        public void write(Kryo kryo, Output output, Stroke object) {
            output.writeFloat(object.w);
            output.writeInt(object.c);
            kryo.writeObject(output, object.points);
        }

        @Override
        public Stroke read(Kryo kryo, Input input, Class<Stroke> type) {
            float width = input.readFloat();
            int color = input.readInt();
            Stroke stroke = new Stroke(width, color);
            stroke.points = kryo.readObject(input, ArrayList.class);
            return stroke;
        }
    }

    /**
     * Points are compared in order with StrokePoint.equals, then w and c with ==; a non-Stroke
     * argument falls through to Object.equals, which returns false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Stroke) {
            Stroke objStroke = (Stroke) obj;
            if (objStroke.points.size() != this.points.size()) {
                return false;
            }
            for(int i=0;i<this.points.size();i++){
                if(!objStroke.points.get(i).equals(this.points.get(i))){
                    return false;
                }
            }
            boolean isEqual = true;
            isEqual &= objStroke.w == w;
            isEqual &= objStroke.c == c;
            return isEqual;
        }
        return super.equals(obj);
    }

    /**
     * Returns the mean of p over all points, or 0 for an empty stroke.
     */
    public float DEBUGgetAvgP() {
        if(points.size()>0) {
            float sum = 0.0f;
            for (StrokePoint point : points) {
                sum += point.p;
            }
            return sum / points.size();
        }
        return 0.0f;
    }
}
