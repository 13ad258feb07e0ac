/*
 * 2D integer vector whose scaling methods treat 1024 as 1.0. Instances are normally borrowed from
 * and returned to ObjectPool type 3.
 */
package telvavio.math3d;

import telvavio.TextMetrics;

public final class Vec2 {
	public int x, y;
	public final static Vec2 UNIT_X = new Vec2(1 << 10, 0);
	
	public final static Vec2 obtain() {
		// Needs ObjectPool.preallocate(3, n) first. The vector keeps whatever values its last user
		// left in it.
		return (Vec2) ObjectPool.take(3);
	}

	public final static Vec2 obtainAt(int x, int y) {
		Vec2 vec = (Vec2) ObjectPool.take(3);
		vec.set(x, y);
		return vec;
	}
	
	public final static void recycle(Vec2 vector) {
		ObjectPool.release(3);
	}
	
	private Vec2(int x, int y) {
		set(x, y);
	}

	public final void set(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final void copyFrom(Vec2 other) {
		this.x = other.x;
		this.y = other.y;
	}

	public final void setDifference(Vec2 a, Vec2 b) {
		this.x = a.x - b.x;
		this.y = a.y - b.y;
	}

	public final void normalize() {
		// Short vectors are first scaled up by the integer factor 1024 / largest, so (3,4) becomes
		// (768,1024). Long ones are shifted down by 8, 12 or 16 bits before being divided by
		// TextMetrics.sqrtScaled of their squared length, and a zero root is replaced by 1.
		int largest = x < 0 ? -x : x, absY = y < 0 ? -y : y;
		if ((largest = largest < absY ? absY : largest) == 0) {
			return;
		}
		else if (largest < 500) {
			largest = 1024 / largest;
			x *= largest;
			y *= largest;
		}
        long vx=x, vy=y;
		if (Math.abs(x) > 1000000000 || Math.abs(y) > 1000000000) {
			vx = x >>= 16;
			vy = y >>= 16;
		} else if (Math.abs(x) > 10000000 || Math.abs(y) > 10000000) {
			vx = x >>= 12;
			vy = y >>= 12;
		} else if (Math.abs(x) > 1000000 || Math.abs(y) > 1000000) {
			vx = x >>= 8;
			vy = y >>= 8;
		}
		if ((largest = TextMetrics.sqrtScaled((int) ((vx * vx + vy * vy) >> 10))) == 0)
			largest = 1;
		x = (int) ((vx << 10) / largest);
		y = (int) ((vy << 10) / largest);
	}
	
	public final void add(Vec2 v) {
		x += v.x;
		y += v.y;
	}
	
	public final void addScaled(Vec2 v, int w) {
		// w is fixed point with 1024 as 1.0: w 1024 adds v unchanged, and w 512 adds half of it.
		x += (int) ((long)v.x * (long)w >> 10);
		y += (int) ((long)v.y * (long)w >> 10);
	}
	
	public final void scale(int w) {
		x = (int) ((long)x * (long)w >> 10);
		y = (int) ((long)y * (long)w >> 10);
	}
	
	public final int length() {
		return TextMetrics.sqrtScaled((int) ((x*(long)x + y*(long)y) >> 10));
	}
	
	public Vec2() {}
}
