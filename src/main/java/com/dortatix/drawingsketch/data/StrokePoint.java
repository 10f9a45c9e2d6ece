/*
 * Models one sampled stroke point (x, y, pressure p) as a circle whose radius is p times a scale,
 * and computes outline offsets around that circle. calcPerpendicular or calcTangent, run against a
 * neighbouring point, fill the positive fields (xp, yp, ap) or negative fields (xn, yn, an) of mp1
 * and mp2. calcFirst and calcLast fill the side an end point lacks from the opposite direction.
 * StrokeMiddlePoint.calcMiddlePoint then adds arc points between a middle point's two angles. Only
 * x, y and p are serialized.
 */
package com.dortatix.drawingsketch.data;

import android.graphics.PointF;

import com.dortatix.drawingsketch.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class StrokePoint implements Serializable {

    static final long serialVersionUID = -1714871107364973460L;

    public float x = 0;
    public float y = 0;
    public float p = 0;

    /**
     * Only x, y and p are serialized. After deserialization these fields hold defaults, because
     * initializers do not run then; readObject builds mp1 and mp2 again.
     */
    public transient float ap;
    public transient float ad;
    public transient float an;

    public transient float pa;
    public transient float na;
    public transient PointF n1;
    public transient PointF n2;
    public transient PointF p1;
    public transient PointF p2;

    public transient StrokeMiddlePoint mp1 = new StrokeMiddlePoint();
    public transient StrokeMiddlePoint mp2 = new StrokeMiddlePoint();

    public transient boolean skip;
    public transient boolean calculated = false;

    /**
     * Package-private so createRandom can build a point before setting its fields.
     */
    StrokePoint() {
    }

    public StrokePoint(float x, float y, float p) {
        this();
        this.x = x;
        this.y = y;
        this.p = p;
    }

    public StrokePoint(StrokePoint copy) {
        this(copy.x, copy.y, copy.p);
    }

    /**
     * defaultReadObject restores only x, y and p; without the two assignments mp1 and mp2 would
     * stay null and every calc method would throw.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        mp1 = new StrokeMiddlePoint();
        mp2 = new StrokeMiddlePoint();
    }

    /**
     * Ranges: x in [500, 1100), y in [500, 2000), p in [50, 250).
     */
    static StrokePoint createRandom() {
        StrokePoint sp = new StrokePoint();
        Random r = new Random();
        sp.x = 500 + r.nextFloat() * 600;
        sp.y = 500 + r.nextFloat() * 1500;
        sp.p = 50 + r.nextFloat() * 200;
        return sp;
    }

    /**
     * Radius grows linearly with pressure; p = 100 at scale 0.5 gives 50.
     */
    public float getR(float scaleX) {
        return p * scaleX;
    }

    /**
     * Wraps by one turn only, so it suits a sum or difference of two angles already in range; 4
     * becomes about -2.28, but 10 stays outside.
     */
    public static float normalizeAngle(float angle) {
        if (angle > +Math.PI)
            return (float) (angle - 2 * Math.PI);
        if (angle < -Math.PI)
            return (float) (angle + 2 * Math.PI);
        return angle;
    }

    /**
     * Places offsets at radius R, 90 degrees either side of the direction to cp. With cp straight
     * to the right and R = 10, the positive case puts mp1 at (0, 10) and mp2 at (0, -10); mul = -1
     * swaps which offset mp1 gets.
     */
    void calcPerpendicular(StrokePoint cp, boolean isPositive, float scaleXpressure) {
        float theAngle = (float) Math.atan2(cp.y - y, cp.x - x);
        int mul = isPositive ? 1 : -1;

        float CR = getR(scaleXpressure);
        float xPos = (float) (CR * Math.cos(theAngle + mul * Math.PI / 2));
        float yPos = (float) (CR * Math.sin(theAngle + mul * Math.PI / 2));
        float xNeg = (float) (CR * Math.cos(theAngle - mul * Math.PI / 2));
        float yNeg = (float) (CR * Math.sin(theAngle - mul * Math.PI / 2));

        // Positive and negative results go into separate fields, so one point can hold both sides
        // at once.
        if (mul == 1) {
            ap = theAngle;
            mp1.xp = xPos;
            mp1.yp = yPos;
            mp1.ap = (float) (theAngle + mul * Math.PI / 2);
            mp2.xp = xNeg;
            mp2.yp = yNeg;
            mp2.ap = (float) (theAngle - mul * Math.PI / 2);
        } else {
            an = theAngle;
            mp1.xn = xPos;
            mp1.yn = yPos;
            mp1.an = (float) (theAngle + mul * Math.PI / 2);
            mp2.xn = xNeg;
            mp2.yn = yNeg;
            mp2.an = (float) (theAngle - mul * Math.PI / 2);
        }
    }

    /**
     * Computes the outer tangent of this circle and cp's circle; acos((R1 - R2) / d) is the angle
     * from the centre line to the touch point. Equal radii give acos(0) = 90 degrees, which is the
     * same as the perpendicular case.
     */
    boolean calcTangent(StrokePoint cp, boolean isPositive, float sXp) {
        float m0 = (float) Math.atan2(cp.y - y, cp.x - x);
        float CR = getR(sXp);
        float nCR = cp.getR(sXp);
        double t = Math.hypot(cp.x - x, cp.y - y);
        // one circle contains the other: no outer tangent exists
        if (t <= Math.abs(nCR - CR))
            return false;

        // The containment check keeps the acos argument strictly inside (-1, 1).
        double theAngle = Math.acos((CR - nCR) / t);
        float xPos = (float) (CR * Math.cos(m0 + theAngle));
        float yPos = (float) (CR * Math.sin(m0 + theAngle));
        float xNeg = (float) (CR * Math.cos(m0 - theAngle));
        float yNeg = (float) (CR * Math.sin(m0 - theAngle));

        if (isPositive) {
            ap = m0;
            mp1.xp = xPos;
            mp1.yp = yPos;
            mp1.ap = normalizeAngle((float) (m0 + theAngle));
            mp2.xp = xNeg;
            mp2.yp = yNeg;
            mp2.ap = normalizeAngle((float) (m0 - theAngle));
        } else {
            an = m0;
            // The negative case gives mp1 the minus-angle point, mirroring how mul swaps sides in
            // calcPerpendicular.
            mp1.xn = xNeg;
            mp1.yn = yNeg;
            mp1.an = normalizeAngle((float) (m0 - theAngle));
            mp2.xn = xPos;
            mp2.yn = yPos;
            mp2.an = normalizeAngle((float) (m0 + theAngle));
        }
        return true;
    }

    /**
     * Reads an, so it must follow a negative-side calc. It puts both positive offsets at the
     * single point facing directly away from that direction.
     */
    public void calcFirst(float scaleX) {
        mp1.ap = mp2.ap = normalizeAngle((float) (an + Math.PI));
        float r = getR(scaleX);
        mp1.xp = mp2.xp = (float) (r * Math.cos(mp1.ap));
        mp1.yp = mp2.yp = (float) (r * Math.sin(mp1.ap));
    }

    /**
     * Mirror of calcFirst: reads ap and fills both negative offsets.
     */
    public void calcLast(float scaleX) {
        mp1.an = mp2.an = normalizeAngle((float) (ap + Math.PI));
        float r = getR(scaleX);
        mp1.xn = mp2.xn = (float) (r * Math.cos(mp1.an));
        mp1.yn = mp2.yn = (float) (r * Math.sin(mp1.an));
    }

    public static PointF copyPointF(PointF s) {
        PointF r = new PointF();
        r.x = s.x;
        r.y = s.y;
        return r;
    }

    public StrokePoint copy() {
        return new StrokePoint(x, y, p);
    }

    class StrokeMiddlePoint {
        float xp;
        float yp;
        float ap;
        float xn;
        float yn;
        float an;
        List<PointF> m2 = new ArrayList<>();
        public PointF outsideIntersection;

        /**
         * Step count comes from the short sweep's size: at least 3π/4 gives 6, at least π/2 gives
         * 3, at least π/4 gives 2, otherwise 1. The loop adds step - 1 points. For example, ap = 0
         * and an = π/2 with zero rate gives step 3, d = π/6, and points at π/6 and π/3.
         */
        public void calcMiddlePoint(float R, float radianPerSecond, boolean isCornerCycle, int corner) {
            m2.clear();
            float full = normalizeAngle(an - ap);
            float fullPl = Math.abs(full);
            // number of arc segments between the two angles
            float step;
            if (isCornerCycle) {
                step = 4;
            } else {
                step = fullPl >= 3 * Math.PI / 4 ? 6
                        : fullPl >= Math.PI / 2 ? 3 : fullPl >= Math.PI / 4 ? 2 : 1;
            }
            full = normalizeAngle(an - ap);
            if (!isCornerCycle) {
                // Makes the sweep run against the sign of radianPerSecond, going the long way if
                // needed. With full = π/2 and a positive rate, full becomes -3π/2 and d = -π/2.
                if (radianPerSecond > 0 && full > 0) {
                    full -= (float) (2 * Math.PI);
                } else if (radianPerSecond < 0 && full < 0) {
                    full += (float) (2 * Math.PI);
                }
                // A corner code that matches the turning sign forces step 1, so no arc points are
                // added.
                if (radianPerSecond > 0 && corner == 1)
                    step = 1;
                if (radianPerSecond < 0 && corner == 2)
                    step = 1;
            }
            float d = full / step;
            for (int i = 1; i < step; i++) {
                float theAngle = ap + i * d;
                float x = (float) (R * Math.cos(theAngle));
                float y = (float) (R * Math.sin(theAngle));
                PointF p = new PointF(x, y);
                m2.add(p);
            }
        }

        @Override
        public String toString() {
            return String.format(Utils.LCLFMT, "(%d)", m2.size());
        }
    }

    @Override
    public String toString() {
        return String.format(Utils.LCLFMT, "(%.2f, %.2f) _ %.2f", x, y, p);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StrokePoint))
            return super.equals(o);
        StrokePoint sp = (StrokePoint) o;
        return sp.x == x && sp.y == y && sp.p == p;
    }
}
