/*
 * Reduces the number of points in a drawn stroke by rewriting the stroke's own point list in
 * place. simplify hands the work to the goebl simplify library, using an extractor that exposes
 * each StrokePoint's x and y. simplify2 runs three passes over the same list in a fixed order.
 * First it merges adjacent duplicates, then it cuts head and tail points that
 * isCircleNSegmentInside reports as covered. Last, an iterative Douglas-Peucker keeps only points
 * that stray more than the tolerance from the line between kept neighbours.
 */
package com.dortatix.drawingsketch;

import com.dortatix.drawingsketch.data.Stroke;
import com.dortatix.drawingsketch.data.StrokePoint;
import com.goebl.simplify.PointExtractor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

public class Simplify {
    private static PointExtractor<StrokePoint> strokePointExtractor = new PointExtractor<StrokePoint>() {
        @Override
        public double getX(StrokePoint point) {
            return point.x;
        }

        @Override
        public double getY(StrokePoint point) {
            return point.y;
        }
    };

    static void simplify(Stroke stroke, double tolerance) {
        // The empty array is the library's sample array for the element type. The result replaces
        // the stroke's points, so any holder of this Stroke sees the shorter list.
        com.goebl.simplify.Simplify<StrokePoint> simplify = new com.goebl.simplify.Simplify<>(new StrokePoint[0], strokePointExtractor);
        StrokePoint[] simplified = simplify.simplify(stroke.points.toArray(new StrokePoint[0]), tolerance, false);
        stroke.points.clear();
        stroke.points.addAll(Arrays.asList(simplified));
    }

    /**
     * Optimizes stroke to reduce number of points while keeping it pretty much the same
     */
    public static void simplify2(Stroke stroke, double tolerance) {
        List<StrokePoint> list = stroke.points;

        // 1. if there are two same adjacent points, remove one with smaller p
        op1Dupes(list);

        // 2. find end parts, remove if they are covered by circle n segment of point inside
        op2Tails(list);

        // 3. Apply Douglas-Peucker
        op3DouglasPeucker(list, tolerance);
    }

    /**
     * For a run of neighbours with equal coordinates, one point with the largest p is kept, and on
     * equal p the earlier one survives. Example: three points at one spot with p 1, 2, 2 lose the
     * p=1 point first, then the second p=2 point, which leaves the first p=2.
     */
    private static void op1Dupes(List<StrokePoint> list) {
        int i = 1;
        while (i < list.size()) {
            StrokePoint prev = list.get(i - 1);
            StrokePoint curr = list.get(i);
            if (prev.x == curr.x && prev.y == curr.y) {
                if (prev.p < curr.p) {
                    list.remove(i - 1);
                }
                else {
                    list.remove(i);
                }
                // no adjacent items inc so we tatkle next item with current index again
            }
            else {
                i++;
            }
        }
    }

    /**
     * Both scans read the untouched list, so their indexes refer to the same positions. fromTail
     * ends at the last index to keep, and fromHead ends at the count of points to drop from the
     * front.
     */
    private static void op2Tails(List<StrokePoint> list) {
        int fromTail = list.size() - 1;
        while (fromTail >= 1 + 0) {
            if (isCircleNSegmentInside(list.get(fromTail), list.get(fromTail - 1), list)) {
                fromTail--;
            }
            else {
                break;
            }
        }
        int fromHead = 0;
        while (fromHead < list.size() - 1 - 1) {
            if (isCircleNSegmentInside(list.get(fromHead), list.get(fromHead + 1), list)) {
                fromHead++;
            }
            else {
                break;
            }
        }
        // Tail trimming runs first so the front removals below can't shift the fromTail index.
        // Example: with five points, fromTail 2 and fromHead 1 remove indexes 4 and 3 and then the
        // first point, leaving original points 1 and 2.
        while (fromTail < list.size() - 1) {
            list.remove(list.size() - 1);
        }
        for (int i = 0; i < fromHead; i++) {
            // When the two scans overlap, the list can run out before all fromHead removals are
            // done, and this check keeps remove(0) off an empty list.
            if (i < list.size()) {
                list.remove(0);
            }
        }
    }

    private static class Range2 {
        int first;
        int last;

        private Range2(int first, int last) {
            this.first = first;
            this.last = last;
        }
    }

    private static void op3DouglasPeucker(List<StrokePoint> list, double epsilon) {
        if (list.size() == 0) {
            return;
        }

        int size = list.size();
        StrokePoint[] mySource = new StrokePoint[size];
        for (int i = 0; i < list.size(); i++) {
            mySource[i] = list.get(i);
        }

        // Squared distances are compared against a squared tolerance, so no square root is needed
        // per point.
        epsilon *= epsilon;
        BitSet keepBits = new BitSet(size);
        keepBits.set(0);
        keepBits.set(size - 1);
        List<Range2> workStack = new ArrayList<Range2>();
        workStack.add(new Range2(0, size - 1));
        while (!workStack.isEmpty()) {
            Range2 work = workStack.remove(workStack.size() - 1);
            int idx = -1;
            double maxDist = 0;
            // A span with no interior point leaves maxDist at 0, so it is never split, and idx is
            // read only after some interior point has set it.
            for (int i = work.first + 1; i < work.last; i++) {
                double sqDist = getSqDist(mySource, work, i);
                if (sqDist > maxDist) {
                    idx = i;
                    maxDist = sqDist;
                }
            }
            if (maxDist > epsilon) {
                // continue simplification while maxDist > tolerance
                keepBits.set(idx);
                workStack.add(new Range2(work.first, idx));
                // Both halves share idx as an end point, and idx is already marked as kept.
                workStack.add(new Range2(idx, work.last));
            }
        }

        List<StrokePoint> res = new ArrayList<StrokePoint>(keepBits.cardinality());
        // Set bits are walked in increasing order, so the survivors keep their original stroke
        // order.
        for (int i = keepBits.nextSetBit(0); i >= 0; i = keepBits.nextSetBit(i + 1)) {
            res.add(mySource[i]);
        }
        list.clear();
        list.addAll(res);
    }

    private static double getSqDist(StrokePoint[] mySource, Range2 work, int i) {
        // start, end, point coords
        double _x1 = mySource[work.first].x, _y1 = mySource[work.first].y,
                _x2 = mySource[work.last].x, _y2 = mySource[work.last].y,
                _px = mySource[i].x, _py = mySource[i].y;

        double x = _x1, y = _y1;

        double dx = _x2 - x;
        double dy = _y2 - y;

        if (dx != 0.0 || dy != 0) {
            // direction sign of projection point
            double dirSign = ((_px - x) * dx + (_py - y) * dy) / (dx * dx + dy * dy);

            if (dirSign > 1) {
                x = _x2;
                y = _y2;
            } else if (dirSign > 0) {
                x += dx * dirSign;
                y += dy * dirSign;
            }
        }

        dx = _px - x;
        dy = _py - y;

        return dx * dx + dy * dy;
    }

    /**
     * Returns true once some point other than p1 (compared by reference) has its circle of radius
     * pt.p holding p1's circle of radius p1.p, and some point has both p1 and p2 within distance
     * pt.p. Both flags persist across iterations, so two different points may satisfy them.
     */
    private static boolean isCircleNSegmentInside(StrokePoint p1, StrokePoint p2, List<StrokePoint> points) {
        boolean pt1Inside = false;
        boolean pt2Inside = false;
        for (StrokePoint pt : points) {
            if (p1 != pt) {
                if (Math.hypot(p1.x - pt.x, p1.y - pt.y) <= pt.p - p1.p) {
                    pt1Inside = true;
                }
                if (Math.hypot(p1.x - pt.x, p1.y - pt.y) <= pt.p &&
                    Math.hypot(p2.x - pt.x, p2.y - pt.y) <= pt.p) {
                    pt2Inside = true;
                }
                if (pt1Inside && pt2Inside) {
                    return true;
                }
            }
        }
        return false;
    }
}
