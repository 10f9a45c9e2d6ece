package com.dortatix.drawingsketch;

import com.dortatix.drawingsketch.data.Stroke;
import com.dortatix.drawingsketch.data.StrokePoint;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SimplifyTest {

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
        Stroke stroke = stroke(0, 0, 1, 0, 0, 2, 10, 0.1f, 1, 20, 0, 1, 20, 30, 1);
        assertEquals(3, stroke.points.size());
        assertEquals(2, stroke.points.get(0).p, 0);
        assertEquals(20, stroke.points.get(1).x, 0);
        assertEquals(30, stroke.points.get(2).y, 0);
    }
}
