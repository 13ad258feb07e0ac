/*
 * Renders and measures text with bitmap fonts whose glyphs are cut from a sprite image. load must
 * run first. It reads a table resource whose rows each pair an image id with a font data block,
 * and it precomputes the absolute offset of every glyph record into static arrays that all later
 * calls share. Each character is resolved by a binary search over a sorted code table, or once per
 * string through a small scratch cache. drawString then places each glyph's spans on the baseline,
 * and the measuring methods add up advances plus the font's spacing.
 */
package telvavio;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    /**
     * Raw data block per font, indexed by font id. Header bytes 3 to 7 hold metrics, the 16-bit
     * glyph count is read at byte 8, and the code table starts at byte 12.
     */
    private static byte[][] glyphs;
    /**
     * Glyph count per font, kept in a byte and read back masked with 0xff, so it covers 0 to 255.
     */
    private static byte[] mapCounts;
    private static short[][] charOffsets;
    private static int[] imageIds;
    /**
     * Shared result buffer of cacheGlyphs. Its contents hold only until the next cacheGlyphs call.
     */
    private static final short[] scratch = new short[32];

    /**
     * Each row i of table resource id is one font: column 1 names its data block and column 0 its
     * sprite image. The font id passed to every other method is therefore a row index.
     */
    public static final void load(int id) {
        glyphs = new byte[ResourceManager.getHeight(id)][];
        imageIds = new int[glyphs.length];
        mapCounts = new byte[glyphs.length];
        charOffsets = new short[glyphs.length][];
        for (int i = 0; i < glyphs.length; i++) {
            glyphs[i] = ResourceManager.getBytes(ResourceManager.getTableValue(id, i, 1));
            imageIds[i] = ResourceManager.getTableValue(id, i, 0);
            int count = ResourceManager.readShortAt(glyphs[i], 8);
            mapCounts[i] = (byte) count;
            charOffsets[i] = new short[count];
            for (int j = 0; j < count; j++) {
                // Turns a relative offset into an absolute index past the 12-byte header and the
                // two tables of count shorts. For example, count 10 puts a record with relative
                // offset 0 at byte 52. Entry j of the offset table is read from 12 + (count + j) *
                // 2.
                charOffsets[i][j] = (short) ((count << 2) + 12 +
                        ResourceManager.readShortAt(glyphs[i], 12 + (count + j << 1)));
            }
        }
    }

    /**
     * Byte 7 is the gap added after every character's advance. Java bytes are signed, so a stored
     * 255 comes back as -1 and pulls characters closer.
     */
    private static int getSpacing(int fontId) {
        int baseline;
        byte[] data = glyphs[fontId];
        if ((baseline = data[7]) > 0 && (baseline & 128) != 0) {
            baseline = -(256 - baseline);
        }
        return baseline;
    }

    public static final void drawString(Graphics graphics, int fontId, String text, int x, int y, int flags) {
        short[] cachedGlyphs;
        byte[] data = glyphs[fontId];
        int count = mapCounts[fontId] & 0xff;
        int lineHeight = data[4];
        // cachedGlyphs may be the shared scratch array, so nothing in this method may call
        // cacheGlyphs again before the loop ends.
        cachedGlyphs = cacheGlyphs(count, data, text);
        // A BASELINE anchor lifts by the ascent (byte 4).
        if (flags != 0) {
            // HCENTER shifts x left by half the measured width and RIGHT by all of it; a width of
            // 41 with HCENTER moves x left by 20.
            if ((flags & Graphics.HCENTER) != 0) {
                x -= measureGlyphs(fontId, text, cachedGlyphs) >> 1;
            } else if ((flags & Graphics.RIGHT) != 0) {
                x -= measureGlyphs(fontId, text, cachedGlyphs);
            }
            // BOTTOM lifts y by the full line height and VCENTER by half of it.
            if ((flags & Graphics.BOTTOM) != 0) {
                y -= getLineHeight(fontId);
            } else if ((flags & Graphics.BASELINE) != 0) {
                y -= lineHeight;
            } else if ((flags & Graphics.VCENTER) != 0) {
                y -= getLineHeight(fontId) >> 1;
            }
        }
        // Turns the top edge into the baseline, because spans are placed upward from y; a top of
        // 10 with ascent 8 gives a baseline of 18.
        y += lineHeight;
        int spacing = getSpacing(fontId);
        char[] chars = text.toCharArray();
        int imageId = imageIds[fontId];
        short[] offsets = charOffsets[fontId];
        // Paired with the popClip after the loop, so the two calls must stay together.
        TextMetrics.pushClip(graphics);
        for (int i = 0; i < chars.length; i++) {
            int glyphIdx = cachedGlyphs == null ? findGlyph(count, data, chars[i]) : cachedGlyphs[i];
            // -2 is a blank: the pen advances by the default width at byte 6 plus spacing.
            if (glyphIdx == -2) {
                x += data[6] + spacing;
            } else if (glyphIdx == -1) {
                // -1 means the code is not in the table: a red box of default width and ascent
                // height marks the spot, then the pen advances as for a blank.
                if (TextMetrics.clipIntersects(graphics, x, y - lineHeight, data[6], lineHeight)) {
                    graphics.setColor(0xFFFF0000);
                    graphics.fillRect(x, y - lineHeight, data[6], lineHeight);
                }
                x += data[6] + spacing;
            } else if (glyphIdx == -3) {
                // zero-width character: nothing drawn, no advance
            } else {
                // A glyph record holds an advance byte and a span count byte, then six bytes per
                // span: unsigned source x and y in the image, signed x and y offsets, and unsigned
                // width and height.
                int dataIdx = offsets[glyphIdx];
                int advance = data[dataIdx + 0];
                int spanCount = data[dataIdx + 1];
                dataIdx += 2;
                for (int j = 0; j < spanCount; j++) {
                    int sx = data[dataIdx + 0] & 0xff;
                    int sy = data[dataIdx + 1] & 0xff;
                    int ox = data[dataIdx + 2];
                    int oy = data[dataIdx + 3];
                    int w = data[dataIdx + 4] & 0xff;
                    int h = data[dataIdx + 5] & 0xff;
                    int rx = x + ox;
                    // Spans rest on the baseline and grow upward; with baseline 18, h 6 and oy 0,
                    // the span's top is at 12.
                    int ry = y - h - oy;
                    if (TextMetrics.clipIntersects(graphics, rx, ry, w, h)) {
                        // Places the whole image so that its source point (sx, sy) falls on (rx,
                        // ry). Spans that miss the clip are not drawn.
                        TextMetrics.drawSpriteAt(graphics, imageId, rx - sx, ry - sy, Graphics.TOP | Graphics.LEFT);
                    }
                    dataIdx += 6;
                }
                x += advance + spacing;
            }
        }
        TextMetrics.popClip(graphics);
    }

    /**
     * Full line height is the sum of header bytes 3, 4 and 5. drawString uses only byte 4 to reach
     * the baseline.
     */
    public static final int getLineHeight(int fontId) {
        byte[] data = glyphs[fontId];
        return data[4] + data[5] + data[3];
    }

    public static final int getStringWidth(int fontId, String text) {
        return measureRange(fontId, text, 0, text.length());
    }

    /**
     * end is added to start, so it works as a character count, and the sum is capped at the string
     * length. Start 3 and end 10 on a 7-character string measure characters 3 to 6.
     */
    public static final int measureRange(int fontId, String text, int start, int end) {
        int width = 0;
        int length = text.length();
        if ((end = start + end) > length) {
            end = length;
        }
        int spacing = getSpacing(fontId);
        // Spacing is counted for every character up front. '{' and '}' take it back below and add
        // no advance, so they measure as zero width.
        width += spacing * (end - start);
        byte[] data = glyphs[fontId];
        int count = mapCounts[fontId] & 0xff;
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if (c != '{' && c != '}') {
                int glyphIdx = findGlyph(count, data, c);
                if (glyphIdx != -3) {
                    // Blank and unknown characters use the default width at byte 6; real glyphs
                    // use byte 0 of their record.
                    int dataIdx = glyphIdx == -1 || glyphIdx == -2 ? 6 :
                            charOffsets[fontId][glyphIdx] + 0;
                    width += data[dataIdx];
                }
            } else {
                width -= spacing;
            }
        }
        return width;
    }

    /**
     * Sums widths like measureRange over the whole string, with no special case for braces. When
     * given, it reuses the indices from cacheGlyphs.
     */
    private static final int measureGlyphs(int fontId, String text, short[] cachedGlyphs) {
        int width = 0;
        byte[] data = glyphs[fontId];
        int length = text.length();
        width += getSpacing(fontId) * length;
        if (cachedGlyphs == null) {
            int count = mapCounts[fontId] & 0xff;
            for (int i = 0; i < length; i++) {
                int glyphIdx = findGlyph(count, data, text.charAt(i));
                if (glyphIdx != -3) {
                    int dataIdx = glyphIdx == -1 || glyphIdx == -2 ? 6 :
                            charOffsets[fontId][glyphIdx] + 0;
                    width += data[dataIdx];
                }
            }
        } else {
            for (int i = 0; i < length; i++) {
                if (cachedGlyphs[i] != -3) {
                    int dataIdx = cachedGlyphs[i] == -1 || cachedGlyphs[i] == -2 ? 6 :
                            charOffsets[fontId][cachedGlyphs[i]] + 0;
                    width += data[dataIdx];
                }
            }
        }
        return width;
    }

    private static short[] cacheGlyphs(int count, byte[] data, String text) {
        int length = text.length();
        // Fills at most 31 entries of the shared scratch array. Longer strings return null, so
        // callers fall back to findGlyph for each character.
        if (length < 32) {
            for (int i = 0; i < length; i++) {
                scratch[i] = (short) findGlyph(count, data, text.charAt(i));
            }
            return scratch;
        }
        return null;
    }

    /**
     * Returns the bare advance without spacing: 0 for zero-width characters, byte 6 for blank or
     * unknown ones, and otherwise byte 0 of the glyph record.
     */
    public static final int getCharWidth(int fontId, char c) {
        byte[] data = glyphs[fontId];
        int count = mapCounts[fontId] & 0xff;
        int dataIdx = 0;
        int glyphIdx;
        if ((glyphIdx = findGlyph(count, data, c)) == -1 || glyphIdx == -2) {
            dataIdx = 6;
        } else if (glyphIdx == -3) {
            return dataIdx;
        } else {
            dataIdx = charOffsets[fontId][glyphIdx] + 0;
        }
        return data[dataIdx];
    }

    // binary search over the sorted character table; -1 unknown, -2 blank, -3 zero-width
    private static final int findGlyph(int count, byte[] data, char c) {
        // Codes 32 and 147 are treated as blanks and 146 as zero-width before any table lookup, so
        // these codes are never searched.
        switch (c) {
            case 32:
            case 147:
                return -2;
            case 146:
                return -3;
            default:
                int start = 0;
                int end = count;
                do {
                    if (start >= end) {
                        return -1;
                    }
                    // Each entry is a big-endian 16-bit code at 12 + mid * 2; with count 5 the
                    // first probe is mid 2 at byte 16. An empty table returns -1 at once. A hit
                    // returns mid, which also indexes charOffsets.
                    int mid = end + start >> 1;
                    int offset = 12 + (mid << 1);
                    int val;
                    if ((val = (data[offset++] & 0xff) << 8 | data[offset] & 0xff) == c) {
                        return mid;
                    }
                    if (c < val) {
                        end = mid;
                        continue;
                    }
                    start = mid + 1;
                } while (true);
        }
    }

    public static final boolean isReady() {
        return false;
    }
}
