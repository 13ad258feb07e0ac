package telvavio.render2d.sprites.midp20;

import javax.microedition.lcdui.Graphics;

import telvavio.ResourceManager;
import telvavio.math3d.Vec2;

/*
*	Draws the rotated, tinted parts described by a part table resource: an ints table (type 4)
*	with one row per part and 5 columns: width, height, pivot x (pixels from the left edge),
*	pivot y (pixels up from the bottom edge) and ARGB colour. Each part is a rectangle of that
*	colour. Parts are queued by drawPart and drawn with Graphics.drawRGB by flush/end.
*/
public final class SpriteBatch
	{
	//The part table: sizes, pivots and pixels of every part
	private int[] widths, heights, pivotsX, pivotsY;
	/**
	 * One ARGB table per part, filled with the part's colour once in init.
	 */
	private int[][] pixels;

	//The graphics drawn to between begin and end
	private Graphics graphics;

	//Queued parts, 6 ints each: part, rotation x, rotation y, origin x, origin y, tint
	private int[] queue = new int[6 * 16];
	/**
	 * The number of ints used in queue, always a multiple of 6.
	 */
	private int queued;

	//The buffer a rotated part is drawn into
	private int[] buffer = new int[256];

	/*
	*	Reads the part table resource
	*/
	public final void init(int resourceId)
		{
		// The table's height is the part count; each row holds the 5 columns.
		int count = ResourceManager.getHeight(resourceId);
		widths = new int[count];
		heights = new int[count];
		pivotsX = new int[count];
		pivotsY = new int[count];
		pixels = new int[count][];
		for(int i = 0; i < count; ++i)
			{
			int w = widths[i] = ResourceManager.getTableValue(resourceId, i, 0);
			int h = heights[i] = ResourceManager.getTableValue(resourceId, i, 1);
			pivotsX[i] = ResourceManager.getTableValue(resourceId, i, 2);
			pivotsY[i] = ResourceManager.getTableValue(resourceId, i, 3);
			int colour = ResourceManager.getTableValue(resourceId, i, 4);
			int[] p = pixels[i] = new int[w * h];
			for(int j = p.length - 1; j >= 0; --j) p[j] = colour;
			}
		}

	public final void begin(Graphics g)
		{
		graphics = g;
		queued = 0;
		}

	public final void end()
		{
		flush();
		graphics = null;
		}

	/*
	*	Draws the queued parts
	*/
	public final void flush()
		{
		if(graphics != null)
			{
			for(int i = 0; i < queued; i += 6) render(graphics, queue[i], queue[i + 1], queue[i + 2], queue[i + 3], queue[i + 4], queue[i + 5]);
			}
		queued = 0;
		}

	/*
	*	Queues a part: rotated by the (cos, sin) unit vector sinCos (1024 = 1.0, (1024, 0) leaves
	*	it upright, turning clockwise on screen), its pivot placed at the screen point origin, its
	*	colours multiplied by the ARGB tint (-1 leaves them as they are)
	*/
	public final void drawPart(int part, Vec2 sinCos, Vec2 origin, int tint)
		{
		// A part number outside the table is dropped without error.
		if(part < 0 || part >= widths.length) return;
		// The queue doubles when it is full and never shrinks.
		if(queued + 6 > queue.length)
			{
			int[] q = new int[queue.length * 2];
			System.arraycopy(queue, 0, q, 0, queued);
			queue = q;
			}
		int[] q = queue;
		int i = queued;
		q[i] = part;
		q[i + 1] = sinCos.x;
		q[i + 2] = sinCos.y;
		q[i + 3] = origin.x;
		q[i + 4] = origin.y;
		q[i + 5] = tint;
		queued = i + 6;
		}

	public final int getPartWidth(int part){return widths[part];}

	public final int getPartHeight(int part){return heights[part];}

	/*
	*	The pivot's height above the part's bottom edge, in pixels
	*/
	public final int getPivotY(int part){return pivotsY[part];}

	private final void render(Graphics g, int part, int rx, int ry, int ox, int oy, int tint)
		{
		int w = widths[part];
		int h = heights[part];
		if(w <= 0 || h <= 0) return;
		int[] src = pixels[part];

		//The pivot in part pixels, from the top left corner
		int px = pivotsX[part];
		// pivotsY counts up from the bottom edge: h = 10 with pivot y 2 gives row 8.
		int py = h - pivotsY[part];

		//Bounds of the rotated rectangle around the pivot
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		for(int c = 0; c < 4; ++c)
			{
			int u = ((c & 1) == 0 ? -px : w - px);
			int v = ((c & 2) == 0 ? -py : h - py);
			// Forward rotation of each corner around the pivot; results are in pixels × 1024.
			int x = u * rx - v * ry;
			int y = u * ry + v * rx;
			if(x < minX) minX = x;
			if(x > maxX) maxX = x;
			if(y < minY) minY = y;
			if(y > maxY) maxY = y;
			}
		// These shifts round toward negative infinity (-3584 >> 10 = -4), and adding 1023 rounds
		// the max up, so the box covers every pixel the part touches.
		minX >>= 10;
		minY >>= 10;
		maxX = (maxX + 1023) >> 10;
		maxY = (maxY + 1023) >> 10;
		int bw = maxX - minX;
		int bh = maxY - minY;
		if(bw <= 0 || bh <= 0) return;

		if(buffer.length < bw * bh) buffer = new int[bw * bh];
		int[] dst = buffer;

		//Each destination pixel centre is turned back into the part to pick its source pixel. Row by
		//row, only the span the part covers is drawn, cut to the clip: some hosts' drawRGB neither
		//clips nor leaves transparent pixels alone
		int o = 0;
		int clipX = g.getClipX(), clipY = g.getClipY(), clipR = clipX + g.getClipWidth(), clipB = clipY + g.getClipHeight();
		for(int by = 0; by < bh; ++by)
			{
			// Pixel centres in units of 1/1024 pixel.
			int y = ((minY + by) << 10) + 512;
			int first = -1, last = -1;
			for(int bx = 0; bx < bw; ++bx)
				{
				int x = ((minX + bx) << 10) + 512;
				// The inverse (transposed) rotation gives pixels × 2^20, hence the shift by 20.
				// The products fit in an int only while the box lies within about 2047 pixels of
				// the pivot, and the mapping assumes sinCos has length 1024.
				int sx = ((x * rx + y * ry) >> 20) + px;
				int sy = ((y * rx - x * ry) >> 20) + py;
				int colour = 0;
				if(sx >= 0 && sx < w && sy >= 0 && sy < h)
					{
					colour = src[sy * w + sx];
					if(tint != -1) colour = multiply(colour, tint);
					if(first < 0) first = bx;
					last = bx;
					}
				dst[o++] = colour;
				}
			int row = oy + minY + by, x0 = Math.max(ox + minX + first, clipX), x1 = Math.min(ox + minX + last + 1, clipR);
			// o - bw is the start of this row in the buffer; adding x0 - ox - minX moves to the
			// first visible column.
			if(first >= 0 && x1 > x0 && row >= clipY && row < clipB) g.drawRGB(dst, o - bw + x0 - ox - minX, bw, x0, row, x1 - x0, 1, true);
			}
		}

	//Multiplies each ARGB channel of the colour by the tint's
	private static final int multiply(int colour, int tint)
		{
		int result = 0;
		for(int s = 0; s < 32; s += 8)
			{
			int c = (colour >>> s) & 255;
			int t = (tint >>> s) & 255;
			// Using t + 1 makes 255 keep the channel exactly: 200 tinted by 128 gives 200 * 129 >>
			// 8 = 100.
			result |= ((c * (t + 1)) >> 8) << s;
			}
		return result;
		}
	}
