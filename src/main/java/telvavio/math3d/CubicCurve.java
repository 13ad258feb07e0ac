/*
 * Evaluates one cubic Bezier segment in integer fixed point from four control points, which it
 * holds by reference.
 */
package telvavio.math3d;

public final class CubicCurve {
    Vec2[] controlPoints = new Vec2[4];

    public final void setControlPoints(Vec2 p0, Vec2 p1, Vec2 p2, Vec2 p3) {
        controlPoints[0] = p0;
        controlPoints[1] = p1;
        controlPoints[2] = p2;
        controlPoints[3] = p3;
    }

    // cubic Bezier with t given in 10-bit and computed in 14-bit fixed point
    public final void evaluate(int x, Vec2 output) {
        // x runs from 0 to 1023, and shifting it by 4 puts it on the scale where 16384 is 1.0. At
        // x 0 the result is the first point. At x 512 the weights are 2048, 6144, 6144 and 2048,
        // which gives (P0 + 3P1 + 3P2 + P3) / 8.
        int t = x << 4;
        long t2 = t * t >> 14;
        long t3 = t2 * t >> 14;
        long u = 16384 - t;
        long u2 = u * u >> 14;
        long u3 = u2 * u >> 14;
        output.x = (int) (u3 * ((long) controlPoints[0].x << 4) + (3 * t * u2 >> 14) * ((long) controlPoints[1].x << 4)
                + (3L * t2 * u >> 14) * ((long) controlPoints[2].x << 4) + t3 * ((long) controlPoints[3].x << 4) >> 14 >> 4);
        output.y = (int) (u3 * ((long) controlPoints[0].y << 4) + (3 * t * u2 >> 14) * ((long) controlPoints[1].y << 4)
                + (3L * t2 * u >> 14) * ((long) controlPoints[2].y << 4) + t3 * ((long) controlPoints[3].y << 4) >> 14 >> 4);
    }
}
