/*
 * Robolectric unit tests for point reduction by Simplify.simplify2 at a tolerance of 1, and for
 * the outline fields that Stroke.calcPoints sets on each point. The helpers take floats in groups
 * of three, x, y and p, where p sets the size of a point's circle. The checks cover which points
 * survive and the values left in ap and an.
 */
package com.dortatix.drawingsketch;

import android.graphics.Path;

import com.dortatix.drawingsketch.data.Stroke;
import com.dortatix.drawingsketch.data.StrokePoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SimplifyTest {

    /**
     * The floats must come in whole triples; the stroke is simplified in place and then returned.
     */
    private static Stroke stroke(float... xyp) {
        Stroke stroke = new Stroke(1, 0);
        for (int i = 0; i < xyp.length; i += 3) {
            stroke.points.add(new StrokePoint(xyp[i], xyp[i + 1], xyp[i + 2]));
        }
        Simplify.simplify2(stroke, 1);
        return stroke;
    }

    @Test
    public void shortStrokesKeepTheirEndPoints() {
        // A single point stays a single point.
        assertEquals(1, stroke(5, 5, 1).points.size());
        Stroke line = stroke(0, 0, 1, 10, 0, 1);
        assertEquals(2, line.points.size());
        assertEquals(10, line.points.get(1).x, 0);
    }

    @Test
    public void tailInsideAnotherPointsCircleIsTrimmedUpToTheLastUncoveredPoint() {
        // the last point lies inside the wide middle point's circle; the middle point stays as the end
        Stroke stroke = stroke(0, 0, 1, 20, 0, 6, 21, 0, 1);
        assertEquals(2, stroke.points.size());
        assertEquals(20, stroke.points.get(1).x, 0);
    }

    @Test
    public void duplicatesCollapseAndStraightRunsReduceToTheirEnds() {
        // (0,0,1) and (0,0,2) collapse into one point that keeps p 2. (10, 0.1) is 0.1 off the
        // line from (0,0) to (20,0), under the tolerance of 1, so it goes. The corner (20,0) and
        // the end (20,30) stay, leaving 3 points.
        Stroke stroke = stroke(0, 0, 1, 0, 0, 2, 10, 0.1f, 1, 20, 0, 1, 20, 30, 1);
        assertEquals(3, stroke.points.size());
        assertEquals(2, stroke.points.get(0).p, 0);
        assertEquals(20, stroke.points.get(1).x, 0);
        assertEquals(30, stroke.points.get(2).y, 0);
    }

    /**
     * Runs calcPoints into a throwaway Path; the tests read the results back from the points' own
     * fields.
     */
    private static void outline(StrokePoint... points) {
        Stroke stroke = new Stroke(1, 0);
        for (StrokePoint point : points) {
            stroke.points.add(point);
        }
        stroke.calcPoints(new Path());
    }

    @Test
    public void outlineDropsCirclesThatANeighbourHolds() {
        // the wide last point holds both points before it, so it is outlined alone
        StrokePoint wide = new StrokePoint(2, 0, 10);
        outline(new StrokePoint(0, 0, 1), new StrokePoint(1, 0, 1), wide);
        assertEquals(-3 * Math.PI / 4, wide.ap, 1e-6);
        // the last point repeats the first and lies inside the wide one: it goes, the first stays
        StrokePoint first = new StrokePoint(8, 0, 1);
        // The last point, (8,0), is 2 units from (10,0), whose p is 5, so it is removed, while the
        // first point at the same place stays.
        outline(first, new StrokePoint(0, 0, 1), new StrokePoint(10, 0, 5), new StrokePoint(8, 0, 1));
        assertEquals(Math.PI, first.an, 1e-6);
    }

    @Test
    public void pointReadBackFromSerializationIsOutlined() throws Exception {
        // A point that has gone through Java serialization must still be outlined; alone, it gives
        // the same ap as the wide point above.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new StrokePoint(1, 2, 3));
        }
        StrokePoint point = (StrokePoint) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        outline(point);
        assertEquals(-3 * Math.PI / 4, point.ap, 1e-6);
    }
}
