package game.dirtfield;

import javax.microedition.lcdui.Graphics;

import game.TankBattle;
import telvavio.ResourceManager;
import telvavio.TextMetrics;
import telvavio.math3d.Spline;
import telvavio.math3d.Vec2;

/**
 * Concrete dirt field. Renders terrain by pixel manipulation.
 * ARGB pixel buffer with per-column limit tracking for smart gravity. Implements
 * {@link DirtFieldBase}.
 */
public final class DirtField extends DirtFieldBase {
	/**
	 * Row-major ARGB buffer, index is y * width + x with row 0 at the top; a pixel counts as solid
	 * when its alpha byte is non-zero.
	 */
	private int[] pixels;
	/**
	 * Per column, the lowest row settle() scans from; -1 marks a column where nothing moved on the
	 * last pass.
	 */
	private short[] columnLimits;
	private int generatedTextureId;
	private int dirtTextureId;

	/** Size the pixel buffer to {@code width * height}. */
	@Override
	public final void setSize(final int w, final int h) {
		// Heights must exist before super.setSize, since width and height are only assigned there.
		allocHeights(w);
		super.setSize(w, h);
		pixels = new int[w * h];
		dirtTextureId = 35;

		// smart gravity: per-column lowest limit used by settle()
		columnLimits = new short[width];
	}

	/** Reset limits to bottom of each column. */
	private void resetLimits() {
		for (int i = 0; i < columnLimits.length; i++) {
			// A full limit makes the next settle() pass scan the whole column.
			columnLimits[i] = (short) (height - 1);
		}
		// Rebuilds the cached heights from pixels, so it must run after the buffer is filled.
		resetHeights();
	}

	/**
	 * Draw a pixel of the given colour just above the cached height, at whichever
	 * of the three columns around {@code px} has the largest cached height.
	 */
	@Override
	public final void drawPeak(int px, int r, int g, int b) {
		// Out-of-range columns are ignored; the neighbours px - 1 and px + 1 may still lie
		// outside, where getHeightAt reports 0.
		if (px < 0 || px >= width) {
			return;
		}

		int prevH = getHeightAt(px - 1);
		int h = getHeightAt(px);
		int nextH = getHeightAt(px + 1);

		int x = px;
		int peakH = h;

		// On a tie between the two neighbours the left one wins; if neither beats the centre the
		// centre is used.
		if (prevH > h && (prevH >= nextH)) {
			peakH = prevH;
			x--;
		} else if (nextH > h && nextH >= prevH) {
			peakH = nextH;
			x++;
		}

		// One row above the cached height; a cached height of 0 gives -1 and nothing is drawn.
		peakH--;

		if (peakH >= 0) {
			int offset = peakH * width + x;
			pixels[offset] = (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF) << 0 | 0xFF000000;
		}

	}

	/** Fill the empty pixels inside a circle with dirt texture. */
	@Override
	public final void pileDirt(final int posX, final int posY, final int size) {
		int[] pixels = this.pixels;
		int tw = ResourceManager.getWidth(dirtTextureId);
		int th = ResourceManager.getHeight(dirtTextureId);
		int[] texture = ResourceManager.getInts(dirtTextureId);

		// flag tanks found within the affected range
		flagTanksInRange(posX, size);

		int sX = toColumn(posX);
		int sY = toRow(posY);
		// The radius is scaled with the horizontal factor, so the circle is round in columns and
		// rows.
		int sR = toColumn(size);

		int minX = Math.max(0, sX - sR);
		int maxX = Math.min(width - 1, sX + sR);
		final int minY = Math.max(0, sY - sR);
		final int maxY = Math.min(height - 1, sY + sR);

		// start at the bottom row of the first column
		int idx = maxY * width + minX;

		for (int x = minX; x <= maxX; x++) {

			boolean hasTransparent = false;

			// walk this column bottom-to-top
			for (int y = maxY, i = idx; y >= minY; y--, i -= width) {

				final int dx = x - sX;
				final int dy = y - sY;
				// The squared distance is lifted by 10 bits before the integer root and lowered
				// after, so the result stays in whole pixels.
				final int s1 = (dx * dx + dy * dy) << 10;
				final int dist = TextMetrics.sqrtScaled(s1) >> 10;

				// Strictly inside the radius only; for example, with sR = 5, a pixel at dx = 3, dy
				// = 4 is skipped.
				if (dist >= sR) {
					continue;
				}

				// -- pixel in range --

				// raise the cached height of this column to the filled row
				heights[x] = (short) Math.min(y, heights[x]);
				// Only the lowest in-range pixel of each column checks for a gap below the circle.
				if (!hasTransparent) {
					hasTransparent = true;

					// if the pixel below is empty, extend the limit down to the next solid pixel
					if (y < height - 1 && (pixels[i + width] & 0xFF000000) == 0) {
						for (int t = y + 1; t < height; t++) {
							if ((pixels[t * width + x] & 0xFF000000) != 0) {
								// Limits only grow downward, so settle() also reaches loose dirt
								// below the new fill.
								columnLimits[x] = (short) Math.max(columnLimits[x], t - 1);
								break;
							}
						}
					}
				}

				// fill empty pixels with dirt texture
				if ((pixels[i] & 0xFF000000) == 0) {
					// Already-solid pixels keep their colour; the texture tiles by x mod tw and y
					// mod th.
					pixels[i] = 0xFF000000 | texture[x % tw + y % th * tw];
				}
			}

			// The next column starts one index to the right on the same bottom row.
			idx++;
		}
	}

	/**
	 * Generate a procedural terrain from a spline and draw it in pixels.
	 */
	@Override
	public final void generate() {
		Spline spline = buildTerrainMesh();
		clearPixels();

		// generate filled height pixel map
		int lastX = 0;
		int lastSplineY = 0;
		int lastY = 0;
		int max = spline.getSegmentCount();
		generatedTextureId = TextMetrics.randomRange(TankBattle.instance.getLevelValue(20), TankBattle.instance.getLevelValue(21));
		int tw = ResourceManager.getWidth(generatedTextureId);
		int th = ResourceManager.getHeight(generatedTextureId);
		int[] texture = ResourceManager.getInts(generatedTextureId);
		int[] pixels = this.pixels;
		Vec2 vec = new Vec2();
		// The parameter advances by 10 over (segments + 1) * 1024, so each segment is sampled
		// about 102 times.
		for (int i = 0; i < (max + 1) << 10; i += 10) {

			spline.evaluate(i, vec);

			// If the spline turns back in x, the last good y is reused so the fill never uses a
			// backwards step.
			if (vec.x < lastX) {
				lastY = lastSplineY;
			} else {
				lastSplineY = vec.y;
				// The fill row is clamped into the field; the raw y is kept so later back-steps
				// can reuse it.
				lastY = Math.max(0, Math.min(vec.y, height - 1));
			}

			// don't draw off-screen segments
			if (vec.x < 0 || vec.x >= width) {
				lastX = vec.x;
				continue;
			}

			// fill in segment
			for (int x = lastX; x < vec.x; x++) {
				// Each column is filled from lastY down to the bottom row; y only drives the
				// texture lookup.
				for (int y = 0, idx = lastY * width + x; y < height - lastY; y++, idx += width) {

					pixels[idx] = 0xFF000000 | texture[x % tw + y % th * tw];
				}
			}
			lastX = vec.x;
		}

		// finish up last segment
		for (int x = lastX; x < width; x++) {
			for (int y = 0, idx = lastY * width + x; y < height - lastY; y++, idx += width) {

				pixels[idx] = 0xFF000000 | texture[x % tw + y % th * tw];
			}
		}

		// Heights and limits come from the finished pixels.
		resetLimits();
	}

	/** Load a 4444-packed level image into the pixel buffer, bottom-aligned and horizontally centred. */
	@Override
	public final void loadTexture(final int id) {
		int iw = ResourceManager.getWidth(id);
		int ih = ResourceManager.getHeight(id);
		clearPixels();
		// the image is bottom-aligned and covers at most 80% of the field height
		int idxHeight = height * 80 / 100;
		// Rows above the image are empty; adding the 20% band makes the image start at row height
		// - min(ih, 240).
		int nexcess = Math.max(0, idxHeight - ih);
		nexcess += Math.max(0, height - idxHeight);

		int idx = nexcess * width;
		int cidx = 0;

		// When widths differ, each row is centred: the wider side is cropped by half the
		// difference, and the narrower side is offset by it.
		if (iw != width) {

			final short[] map = ResourceManager.getShorts(id);
			final int limit = Math.min(ih, idxHeight);
			for (int y = 0; y < limit; y++) {

				int dx = Math.max(0, iw - width >> 1);
				int dy = Math.max(0, width - iw >> 1);
				int size = Math.min(iw, width);

				int getId = cidx + dx;
				int putId = idx + dy;

				for (int i = 0; i < size; i++) {

					int col = map[getId++] & 0xffff;
					// Each 4-bit channel goes to the high nibble of its byte; ORing in a copy
					// shifted right by 4 repeats it, so 0xF becomes 0xFF.
					int a = (col & 0xf000) << 16 | (col & 0xf00) << 12;
					int b = (col & 0xf0) << 8 | (col & 0xf) << 4;
					pixels[putId++] = a | b | a >> 4 | b >> 4;
				}

				idx += width;
				cidx += iw;
			}
		} else {

			// Same widths allow one flat copy of every row at once.
			int size = Math.min(iw, width) * Math.min(ih, idxHeight);
			final short[] map = ResourceManager.getShorts(id);
			for (int i = 0; i < size; i++) {

				int col = map[cidx++] & 0xffff;
				int a = (col & 0xf000) << 16 | (col & 0xf00) << 12;
				int b = (col & 0xf0) << 8 | (col & 0xf) << 4;
				pixels[idx++] = a | b | a >> 4 | b >> 4;
			}
		}

		resetLimits();
	}

	/** Fill every empty pixel in a band of columns centred on {@code posX} with dirt texture. */
	@Override
	public final void fillBelow(final int posX, final int r) {
		final int tw = ResourceManager.getWidth(dirtTextureId);
		final int th = ResourceManager.getHeight(dirtTextureId);
		final int[] texture = ResourceManager.getInts(dirtTextureId);
		final int[] pixels = this.pixels;
		int sX = toColumn(posX);
		int sR = toColumn(r);
		// Half of r in columns on each side, so the band is about r wide and not 2r.
		int minX = Math.max(0, sX - sR / 2);
		int maxX = Math.min(width - 1, sX + sR / 2);
		int maxY = height - 1;
		for (int x = minX; x <= maxX; x++) {
			for (int y = maxY; y >= 0; y--) {
				int idx = y * width + x;
				if ((pixels[idx] & 0xFF000000) != 0) {
					continue;
				}
				pixels[idx] = 0xFF000000 | texture[x % tw + y % th * tw];
				// Cached height set to the bottom row for every filled pixel, whatever row it was.
				heights[x] = (short) maxY;
			}
		}
	}

	/** Clear solid pixels within {@code size}; darken those in the ring up to {@code size + r2}. */
	@Override
	public final void erodeArea(final int posX, final int posY, final int size, final int r2) {
		int[] pixels = this.pixels;

		// flag tanks found within the erosion range
		flagTanksInRange(posX, size);

		int sX = toColumn(posX);
		int sY = toRow(posY);
		int sR = toColumn(size);
		// The darkened ring ends at size + r2, and the scan covers the whole outer square.
		int sRa = toColumn(size + r2);

		int minX = Math.max(0, sX - sRa);
		int maxX = Math.min(width - 1, sX + sRa);
		int minY = Math.max(0, sY - sRa);
		int maxY = Math.min(height - 1, sY + sRa);

		// start at the bottom row of the first column
		int idx = maxY * width + minX;

		for (int x = minX; x <= maxX; x++) {
			boolean hasSolid = false;

			for (int y = maxY, i = idx; y >= minY; y--, i -= width) {
				int dx = x - sX;
				int dy = y - sY;
				int s1 = (dx * dx + dy * dy) << 10;
				int dist = TextMetrics.sqrtScaled(s1) >> 10;

				if (dist < sR) {
					// inner circle: 100% transparent
					if (!hasSolid) {
						hasSolid = true;
						// The lowest affected row widens the column's limit so settle() sees the
						// pixels above the hole.
						columnLimits[x] = (short) Math.max(columnLimits[x], y);
					}

					if ((pixels[i] & 0xFF000000) != 0) {
						pixels[i] = 0;
					}
				} else if (dist < sRa) {
					// outer ring: darken by halving the colour, keep alpha
					if (!hasSolid) {
						hasSolid = true;
						columnLimits[x] = (short) Math.max(columnLimits[x], y);
					}

					if ((pixels[i] & 0xFF000000) != 0) {
						// Clearing the low bit of each channel keeps the shift from spilling into
						// the next channel; alpha stays.
						pixels[i] = pixels[i] & 0xFF000000 | (pixels[i] & 0xFEFEFE) >> 1;
					}
				}
			}
			idx++;
		}
	}

	/** Return effective column height (first transparent pixel from bottom). */
	@Override
	public final int getColumnHeight(final int posX) {
		int[] pixels = this.pixels;
		if (posX < 0 || posX >= width) {
			return 0;
		}

		// Scans up from the bottom row; a bottom pixel that is empty returns height.
		int idx = (height - 1) * width + posX;
		int n = width;
		for (int i = height - 1; i >= 0; i--, idx -= n) {

			if ((pixels[idx] & 0xFF000000) == 0) {
				// Returns the row just below the lowest empty pixel; a full column returns 0.
				return 1 + i;
			}
		}

		return 0;
	}

	/** Check whether every column limit indicates nothing left falling. */
	@Override
	public final boolean isEmpty() {
		for (int i = 0; i < width; i++) {
			int limit = columnLimits[i];
			if (limit != -1) {
				return false;
			}
		}
		return true;
	}

	/** True if the pixel at (x, y) is solid. Above the field is empty, below it is
	 *  solid, and off the sides is empty. */
	@Override
	public final boolean isSolidAt(final int x, final int y) {

		// Level units are turned to pixels before the test.
		final int sX = toColumn(x);
		final int sY = toRow(y);

		if (sY < 0) {
			return false;
		}

		// Below the field counts as solid, so things fall no further than the floor.
		if (sY >= height) {
			return true;
		}

		if (sX >= 0 && sX < width) {
			if ((pixels[sY * width + sX] & 0xFF000000) != 0) {
				return true;
			}
			return false;
		}

		return false;

	}

	/** Draw the pixel terrain into {@code graphics} with 1:1 pixels. */
	@Override
	public final void render(final Graphics graphics) {
		int sx = viewX;
		int sy = viewY;

		// The horizontal source span is clamped so drawRGB never reads past a row.
		computeRange(sx, TankBattle.instance.getViewWidth(), width, range);
		sx = range[0];
		int w = range[1];
		computeRangeCopy(sy, TankBattle.instance.getViewHeight(), height, range);
		sy = range[0];
		int h = range[1];

		// The start offset is the view's top-left pixel; the scan length is the full row width.
		graphics.drawRGB(pixels, sy * width + sx, width, TankBattle.instance.getViewLeft(), TankBattle.instance.getViewTop(), w, h, true);
	}

	/**
	 * Move each unsupported solid pixel down by one row, scanning each column upward
	 * from its limit. Honours {@code columnLimits}; returns whether anything changed.
	 */
	@Override
	public final boolean settle() {
		int w = width;
		int h = height;
		int[] pixels = this.pixels;
		boolean hasFloating = false;

		for (int x = 0; x < w; x++) {

			boolean waitTransparent = false;
			boolean columnMoved = false;
			// smart gravity: track moved range
			int moveMin = h;
			int moveMax = -1;

			// only go as low as the last active limit
			int limit = Math.min(columnLimits[x], h - 1);
			int idx = limit * w + x;

			for (int y = limit, i = idx; y >= 0; y--, i -= w) {

				boolean tr = (pixels[i] & 0xFF000000) == 0;

				// pixel is solid, and there's a transparent one below it
				if (!tr && waitTransparent) {
					// move it down one row
					pixels[i + w] = pixels[i];
					pixels[i] = 0;

					moveMin = Math.min(moveMin, y);
					moveMax = Math.max(moveMax, y + 1);
					columnMoved = true;
				} else {
					// pixel is transparent and there's an underlying solid:
					// update the cached height of this column
					if (tr && !waitTransparent && (y == h - 1 || (pixels[i + w] & 0xFF000000) != 0)) {
						heights[x] = (short) y;
					}

					waitTransparent = tr;
				}
			}

			// no pixel moved in this column: mark it as settled for isEmpty()
			if (!columnMoved) {
				// Only columns with no movement are marked done; isEmpty() needs every one to be
				// -1.
				columnLimits[x] = -1;
			}
			hasFloating |= columnMoved;
		}

		return hasFloating;
	}

	/** Fill the pixel buffer fully transparent. */
	private void clearPixels() {
		int[] pixels = this.pixels;
		for (int i = 0; i < height * width; i++) {

			pixels[i] = 0;
		}
	}
}
