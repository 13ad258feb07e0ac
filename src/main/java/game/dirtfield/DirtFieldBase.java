package game.dirtfield;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import game.Tank;
import game.TankBattle;
import telvavio.ResourceManager;
import telvavio.TextMetrics;
import telvavio.math3d.Spline;
import telvavio.math3d.Vec2;

/**
 * Terrain field. Stored at fine internal dimensions ({@link #width} x
 * {@link #height}); coordinate conversion uses 22.10 fixed-point. Keeps
 * per-column cached heights and a scroll viewport.
 */
public abstract class DirtFieldBase {
	// internal (scaled) terrain dimensions
	protected int width;
	/**
	 * Pixel dimensions of the terrain buffer.
	 */
	protected int height;

	// original level dimensions
	protected int scaledWidth;
	/**
	 * Field size in level units, derived back from the pixel size.
	 */
	protected int scaledHeight;

	protected int viewX;
	protected int viewY;

	protected short[] heights;

	private int imageId;

	/**
	 * Shared scratch {start, length} from computeRange, so render methods are not reentrant.
	 */
	protected int[] range = new int[2];

	/** Resize the internal terrain buffers; the level-unit size is derived via {@code fromColumn}/{@code fromRow}. */
	public void setSize(final int w, final int h) {
		width = w;
		height = h;
		// Called before the scaled size is derived, which reads getWorldWidth.
		TankBattle.instance.setWorldWidth(w, h);
		scaledWidth = fromColumn(w);
		scaledHeight = fromRow(h);
		imageId = TankBattle.instance.pickRandomMap();
	}

	/** Allocate the per-column height array (size {@code w}, all zero). */
	protected final void allocHeights(final int w) {
		heights = new short[w];
		for (int i = 0; i < w; i++) {
			heights[i] = 0;
		}
	}

	/** Build a random smoothed terrain spline spanning {@link #width}. */
	protected final Spline buildTerrainMesh() {
		Spline spline = new Spline(450, false);

		// generate a mesh:
		int midry = 3 * height / 4;
		int horizy = height / 4;
		int lastX = 0;

		final int p0y = midry / 5 + TextMetrics.randomRange(0, 4 * midry / 10);
		int numPoints = 2 + TextMetrics.randomRange(0, 6);
		spline.allocate(numPoints + 1);
		spline.setPoint(0, 0, p0y);

		for (int i = 0; i < numPoints; i++) {
			// The last point is pinned to width, so the spline spans the whole field whatever the
			// division leaves.
			int cx = i == numPoints - 1 ? width : lastX + width / numPoints;
			// Later points are shifted down by a quarter of the height, below the first point.
			int y = horizy + (midry / 5 + TextMetrics.randomRange(0, 4 * midry / 10));
			spline.setPoint(i + 1, cx, y);
			lastX = cx;
		}

		// update the spline's control points
		spline.updateControlPoints();
		return spline;
	}

	public abstract void generate();

	public abstract void loadTexture(int id);

	public abstract boolean isSolidAt(int x, int y);

	public abstract int getColumnHeight(int posX);

	/** Top of the dirt in level units at level position {@code posX}. */
	public final int getGroundHeight(final int posX) {
		return fromRow(getHeightAt(toColumn(posX)));
	}

	/** Downsample the cached per-column heights into {@code outHeights}. */
	public final void sampleHeights(final int[] outHeights) {
		// outHeights.length must be at least 2, or this divides by zero; a last sample at width
		// reads the last column.
		final int sampleW = width / (outHeights.length - 1);
		for (int i = 0; i < outHeights.length; i++) {
			outHeights[i] = getHeightAt(Math.min(i * sampleW, width - 1));
		}
	}

	/** Angle of the least-squares line through the cached heights around {@code posX}. */
	public final int getSlopeAngle(final int posX) {
		int x0 = toColumn(posX);
		int range = 10;
		int minX = Math.max(0, x0 - range);
		int maxX = Math.min(x0 + range, width - 1);

		int n = 0;
		int Ex = 0;
		int Ey = 0;
		int Exx = 0;
		int Exy = 0;

		// Every second column across up to 20 columns; maxX itself is left out.
		for (int x = minX; x < maxX; x += 2) {
			n++;
			int y = getHeightAt(x);
			// Outside attract mode, heights are capped to a fixed profile in pixel columns.
			if (!TankBattle.instance.attractMode) {
				// cap heights to a fixed profile
				if (x >= 32 && x < 87 || x >= 393 && x < 448) {
					y = Math.min(y, 287);
				} else if (x >= 97 && x < 383) {
					y = Math.min(y, 297);
				} else if (x >= 87 && x < 97) {
					y = Math.min(y, 287 + x - 86);
				} else if (x >= 383 && x < 393) {
					y = Math.min(y, 680 - x);
				}
			}
			Ex += x;
			Ey += y;
			Exx += x * x;
			Exy += x * y;
		}

		// These are ints shifted before widening to long, so big sums can overflow first.
		final long sumX = Ex << 10;
		final long sumY = Ey << 10;
		final long sumXX = Exx << 10;
		final long sumXY = Exy << 10;

		// direction vector of the fitted line
		if (n > 0) {
			// Centred sums give the direction (var x, cov xy); with n = 1 both parts are 0.
			Vec2 v = Vec2.obtainAt((int) (sumXX - (sumX * sumX >> 10) / n), (int) (sumXY - (sumX * sumY >> 10) / n));

			v.normalize();
			// Angle in degrees of the fitted line; 0 if no sample fell in range.
			int w = TankBattle.atanDeg(v.y, v.x);
			Vec2.recycle(v);
			return w;
		}

		return 0;
	}

	public abstract boolean settle();

	public abstract boolean isEmpty();

	/** Blit the visible map subregion into {@code graphics}. */
	public final void drawView(final Graphics graphics) {
		int x0 = TankBattle.instance.getViewLeft();
		int y0 = TankBattle.instance.getViewTop();
		int sx = viewX;
		int sy = viewY;

		Image image = ResourceManager.getImage(imageId);
		computeRange(sx, TankBattle.instance.getViewWidth(), image.getWidth(), range);
		sx = range[0];
		int w = range[1];
		computeRangeCopy(sy, TankBattle.instance.getViewHeight(), Math.min(image.getHeight(), height), range);
		sy = range[0];
		int h = range[1];

		graphics.drawRegion(image, sx, sy, w, h, Sprite.TRANS_NONE, x0, y0, 0);
	}

	public abstract void render(Graphics graphics);

	/** Mark a coloured pixel above the cached height near column x. */
	public abstract void drawPeak(int x, int r, int g, int b);

	public abstract void pileDirt(int posX, int posY, int size);

	public abstract void erodeArea(int posX, int posY, int size, int r2);

	public abstract void fillBelow(int posX, int r);

	/** Set the settled flag on every tank whose horizontal span overlaps
	 * {@code [posX-size, posX+size]}. */
	public static void flagTanksInRange(int posX, int size) {
		// flag every tank whose x-span intersects the region
		final TankBattle g = TankBattle.instance;
		Tank[] objects = g.tanks;
		for (int i = 0; i < objects.length; i++) {

			final Tank object = objects[i];
			if (object != null) {
				int x = object.posX;
				int w = object.getWidth() / 2;
				int minX = x - w;
				int maxX = x + w;
				int min = posX - size;
				int max = posX + size;

				// Overlap test: either edge inside the region, or the tank covering all of it.
				if (minX >= min && minX <= max || maxX >= min && maxX <= max || minX <= min && maxX >= max) {
					object.settled = true;
				}
			}
		}
	}

	protected static void computeRange(int sx, final int w, final int width, final int[] range) {
		// The start is clamped so the span fits; when w > width this gives 0.
		sx = Math.max(0, Math.min(sx, width - w));
		int W = Math.min(width, w);
		if (W + sx > width) {
			W = width - sx;
		}
		range[0] = sx;
		range[1] = W;
	}

	protected final void computeRangeCopy(final int sx, final int w, final int width, final int[] range) {
		computeRange(sx, w, width, range);
	}

	public final void setView(final int x, final int y) {
		// Keeps the view inside the field; depends on TextMetrics.clamp when the field is smaller
		// than the view.
		int px = TextMetrics.clamp(x, 0, width - TankBattle.instance.getViewWidth());
		int py = TextMetrics.clamp(y, 0, height - TankBattle.instance.getViewHeight());
		viewX = px;
		viewY = py;
	}

	public final int getViewX() {
		return viewX;
	}

	public final int getViewY() {
		return viewY;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final int getScaledWidth() {
		return scaledWidth;
	}

	public final int getScaledHeight() {
		return scaledHeight;
	}

	public final int toScreenX(int posX) {
		int column = toColumn(posX);
		return column - viewX + TankBattle.instance.getViewLeft();
	}

	public final int toScreenY(int posY) {
		int row = toRow(posY);
		return row - viewY + TankBattle.instance.getViewTop();
	}

	/** Convert original width to play-view column via 22.10 fixed-point scaling. */
	public final int toColumn(final int width) {
		final long g = (long) width << 10;
		// Level x scales by width / getWorldWidth, in 10-bit fixed point; the long keeps the shift
		// from overflowing.
		return (int) ((g / TankBattle.instance.getWorldWidth()) * this.width >> 10);
	}

	/** Convert original height to play-view row via 22.10 fixed-point scaling. */
	public final int toRow(final int height) {
		final long g = (long) height << 10;
		// Level y 102400 maps to height; for example, with height 300, 51200 maps to row 150.
		return (int) ((g / 102400L) * this.height >> 10);
	}

	/** Inverse of {@link #toColumn(int)}. */
	public final int fromColumn(final int width) {
		// Int arithmetic, so the rounding is not an exact inverse of toColumn.
		return (width << 10) / this.width
				* TankBattle.instance.getWorldWidth() >> 10;
	}

	/** Inverse of {@link #toRow(int)}. */
	public final int fromRow(final int height) {
		// (h << 10) / height * 100 is the exact inverse of toRow's divide by 102400 at full
		// height.
		return (height << 10) / this.height * 100;
	}

	/** Cache, per column, the row of the lowest transparent pixel (-1 if none). */
	public final void resetHeights() {
		for (int i = 0; i < width; i++) {
			// One less than getColumnHeight, i.e. the row of the lowest empty pixel; -1 for a full
			// column.
			heights[i] = (short) (getColumnHeight(i) - 1);
		}
	}

	/** Cached effective column height at column {@code i}, or zero out of range. */
	public final int getHeightAt(final int i) {
		if (i >= 0 && i < width) {
			return heights[i];
		}
		return 0;
	}
}
