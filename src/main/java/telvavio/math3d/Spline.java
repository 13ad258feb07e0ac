/*
 * Builds a smooth 2D path through knot points and samples it. allocate sizes the storage, and
 * setPoint fills the knots. updateControlPoints must run after any knot change to derive the
 * Bezier handles and segment lengths. evaluate then maps an offset, 1024 units per segment, to a
 * point through one CubicCurve shared by all instances. Working vectors come from the Vec2 pool.
 */
package telvavio.math3d;

import telvavio.TextMetrics;

public final class Spline {
    private int tension;
    private boolean closed;
    private int segCount, totalLength;
    /**
     * Holds three entries per knot: knot k sits at 1 + 3k, with its incoming handle just before it
     * and its outgoing handle just after it.
     */
    private Vec2[] points;
    private int[] segLengths;
    private static CubicCurve evaluator = new CubicCurve();

    public Spline(int tension, boolean closed) {
        this.tension = tension;
        this.closed = closed;
    }

    public final void allocate(int pointCount) {
        // Needs at least two knots before the other methods are used; smaller counts return
        // without allocating anything.
        if (pointCount < 2) {
            return;
        }
        int totalPoints = pointCount * 3;
        points = new Vec2[totalPoints];
        segCount = pointCount - 1;
        // A closed path adds a segment from the last knot back to the first.
        if (closed) {
            segCount++;
        }
        segLengths = new int[segCount];
        for (int i = 0; i < totalPoints; i++) {
            points[i] = new Vec2();
        }
    }

    public final void setPoint(int index, int x, int y) {
        points[1 + index * 3].set(x, y);
    }

    public final void updateControlPoints() {
        int segments = segCount + 1;
        int pointCount = points.length;
        if (segments < 2) {
            return;
        }
        int tension = this.tension;
        // The Vec2 pool (type 3) must have four free entries: three taken here and one more inside
        // computeLengths.
        Vec2 current = Vec2.obtain();
        Vec2 prev = Vec2.obtain();
        Vec2 next = Vec2.obtain();
        for (int i = 0; i < segments; i++) {
            int pointIdx = TextMetrics.wrap(1 + i * 3, 0, pointCount);
            next.setDifference(points[TextMetrics.wrap(pointIdx + 3, 0, pointCount)], points[pointIdx]);
            prev.setDifference(points[TextMetrics.wrap(pointIdx - 3, 0, pointCount)], points[pointIdx]);
            // Handles lie along the chord from the previous knot to the next, scaled by tension
            // with 1024 as 1.0. With tension 256 and knots (0,0), (100,0), (200,100), the middle
            // knot gets outgoing handle (150,25) and incoming handle (50,-25).
            current.setDifference(next, prev);
            points[TextMetrics.wrap(pointIdx + 1, 0, pointCount)].copyFrom(points[pointIdx]);
            points[TextMetrics.wrap(pointIdx + 1, 0, pointCount)].addScaled(current, tension);
            current.setDifference(prev, next);
            points[TextMetrics.wrap(pointIdx - 1, 0, pointCount)].copyFrom(points[pointIdx]);
            points[TextMetrics.wrap(pointIdx - 1, 0, pointCount)].addScaled(current, tension);
        }
        // Open paths replace the end handles: the first knot's outgoing handle points toward the
        // second knot, and the last knot's incoming handle points toward the one before it.
        if (!closed) {
            current.setDifference(points[4], points[1]);
            current.scale(tension);
            points[2].copyFrom(points[1]);
            points[2].add(current);
            current.setDifference(points[pointCount - 5], points[pointCount - 2]);
            current.scale(tension);
            points[pointCount - 3].copyFrom(points[pointCount - 2]);
            points[pointCount - 3].add(current);
        }
        computeLengths();
        // Release order does not matter here, because recycle only steps the pool cursor back.
        Vec2.recycle(prev);
        Vec2.recycle(next);
        Vec2.recycle(current);
    }

    private void computeLengths() {
        Vec2 temp = Vec2.obtain();
        totalLength = 0;
        for (int segment = 0; segment < segCount; segment++) {
            int index = 1 + segment * 3;
            temp.setDifference(points[index + 1], points[index]);
            // A segment's length is taken as the sum of its three control-polygon legs, which is
            // never shorter than the curve itself.
            segLengths[segment] = temp.length();
            temp.setDifference(points[TextMetrics.wrap(index + 2, 0, points.length)], points[index + 1]);
            segLengths[segment] += temp.length();
            temp.setDifference(points[TextMetrics.wrap(index + 3, 0, points.length)], points[TextMetrics.wrap(index + 2, 0, points.length)]);
            segLengths[segment] += temp.length();
            totalLength += segLengths[segment];
        }
        Vec2.recycle(temp);
    }

    public final int getSegmentCount() {
        return segCount;
    }

    public final void evaluate(int offset, Vec2 output) {
        // Bits 10 and up give the segment and the low 10 bits the position within it, and the
        // offset is clamped to just before the end. Offset 2560 gives segment 2 at parameter 512,
        // its midpoint.
        offset = Math.max(Math.min(offset, (segCount << 10) - 1), 0);
        int segment = offset >> 10;
        int offsetWithin = offset & 1023;
        int base = 1 + segment * 3;
        evaluator.setControlPoints(points[base],
                points[base + 1],
                points[TextMetrics.wrap(base + 2, 0, points.length)],
                points[TextMetrics.wrap(base + 3, 0, points.length)]);
        evaluator.evaluate(offsetWithin, output);
    }
}
