/*
 * Reads four text files from the source directory (strings, menus, tables and art) into one shared
 * map of numbered resource slots, then writes every slot in id order into a single package file,
 * plus a separate file for each resource flagged own. Each reader takes its lines from lines,
 * updates the shared file and lineNo fields so fail can name the position, encodes payloads
 * big-endian with DataOutputStream and registers them through put, which rejects an id used twice.
 * All readers must run before writing, because the slot count comes from the highest id
 * registered.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/*
 * Build step: turns the text source of the resource package (src/main/package) into the files
 * telvavio.ResourceManager reads from the jar: the package file that loadResources opens and, for resources marked
 * "own", r<id>.bin.
 *
 *   java src/build/PackResources.java src/main/package target/classes/res
 *
 * Package: short count, then one entry per slot 0..count-1: a type byte and its payload
 * (1 image: int length + PNG; 2/9 bytes, 3/15 shorts, 4 ints: short width, short height, values;
 * 7 menu tables; 10 strings; 64 an empty slot, no payload). An "own" resource is the type byte
 * with 128 added and no payload; its file holds the plain type byte and the payload.
 */
public class PackResources {

    /**
     * One slot: its type code, its fully encoded payload, and whether the payload goes to its own
     * file instead of the package.
     */
    record Entry(int type, byte[] payload, boolean own) { }

    /**
     * Sorted by id so lastKey gives the highest slot; filled by every reader and read by main.
     */
    static final TreeMap<Integer, Entry> entries = new TreeMap<>();
    /**
     * Context for fail messages: lines sets the file name and each reader sets lineNo before
     * parsing a line.
     */
    static String file;
    static int lineNo;

    public static void main(String[] args) throws Exception {
        // Headless mode lets png draw with AWT where no display exists.
        System.setProperty("java.awt.headless", "true");
        Path src = Path.of(args[0]);
        Path out = Path.of(args[1]);
        // Each reader adds to entries, so an id defined in two files stops the build at the second
        // file read.
        readStrings(src.resolve("strings.txt"));
        readMenus(src.resolve("menus.txt"));
        readTables(src.resolve("tables.txt"));
        readArt(src.resolve("art.txt"));

        Files.createDirectories(out);
        // Ids with no entry become empty slots; for example ids 0, 3 and 5 give 6 slots, three of
        // them written as 64.
        int count = entries.lastKey() + 1;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream pkg = new DataOutputStream(bytes);
        pkg.writeShort(count);
        for (int id = 0; id < count; id++) {
            Entry e = entries.get(id);
            if (e == null) {
                pkg.writeByte(64);
            } else if (e.own) {
                // The payload stays out of the package; for example an own type 9 is written as
                // 137.
                pkg.writeByte(e.type | 128);
                // The own file is the plain type byte followed by the payload, so a 40-byte
                // payload gives a 41-byte file.
                byte[] own = new byte[e.payload.length + 1];
                own[0] = (byte) e.type;
                System.arraycopy(e.payload, 0, own, 1, e.payload.length);
                Files.write(out.resolve("r" + id + ".bin"), own);
            } else {
                pkg.writeByte(e.type);
                pkg.write(e.payload);
            }
        }
        Files.write(out.resolve("iShoot"), bytes.toByteArray());
        System.out.println("PackResources: " + count + " slots, " + bytes.size() + " bytes -> " + out);
    }

    // ---- text source ----

    /** The lines of a file with comments ("#" to the end of the line) and blank lines dropped. */
    static List<String[]> lines(Path path, boolean comments) throws IOException {
        file = path.getFileName().toString();
        List<String[]> result = new ArrayList<>();
        List<String> all = Files.readAllLines(path, StandardCharsets.UTF_8);
        for (int i = 0; i < all.size(); i++) {
            String line = all.get(i);
            // With comments off (strings.txt) a '#' stays in the text; only a line that starts
            // with '#' is skipped.
            if (comments && line.indexOf('#') >= 0) line = line.substring(0, line.indexOf('#'));
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // Keeps the 1-based line number as text for the caller's lineNo; the third line of the
            // file is stored as "3".
            result.add(new String[] {String.valueOf(i + 1), line});
        }
        return result;
    }

    /**
     * Returns rather than throws, so callers write throw fail(...) and the compiler sees the
     * branch end; the message reads like "menus.txt:12: page twice".
     */
    static RuntimeException fail(String message) {
        return new IllegalArgumentException(file + ":" + lineNo + ": " + message);
    }

    static int number(String s) {
        try {
            // Parsed as a long and then cast, so values up to 0xFFFFFFFF fit; 0xFF00FF00 becomes
            // -16711936.
            if (s.startsWith("0x")) return (int) Long.parseLong(s.substring(2), 16);
            // The magnitude is parsed and then negated, so -0x10 gives -16.
            if (s.startsWith("-0x")) return -(int) Long.parseLong(s.substring(3), 16);
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw fail("not a number: " + s);
        }
    }

    static void put(int id, int type, byte[] payload, boolean own) {
        if (entries.containsKey(id)) throw fail("resource " + id + " is defined twice");
        entries.put(id, new Entry(type, payload, own));
    }

    /** strings.txt: "<id> <text>", one language; resource 0 (type 10). */
    static void readStrings(Path path) throws IOException {
        TreeMap<Integer, String> texts = new TreeMap<>();
        for (String[] l : lines(path, false)) {
            lineNo = Integer.parseInt(l[0]);
            // A limit of 2 keeps the spaces inside the text; a line holding only an id gets an
            // empty string.
            String[] parts = l[1].split("\\s+", 2);
            String text = parts.length > 1 ? parts[1] : "";
            // lines strips each line, so quotes are the only way to keep leading or trailing
            // spaces; a lone quote is left as it is.
            if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
                text = text.substring(1, text.length() - 1);
            }
            // The two characters backslash and n become a newline; no other escape is handled.
            text = text.replace("\\n", "\n");
            if (texts.put(number(parts[0]), text) != null) throw fail("string " + parts[0] + " twice");
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Missing ids are written as empty strings; an empty strings.txt makes lastKey throw
        // NoSuchElementException.
        int count = texts.lastKey() + 1;
        d.writeByte(1);                 // languages
        d.writeShort(count);            // strings
        d.writeBytes("en");             // the language's code (read and skipped)
        d.writeShort(0);                // read and dropped
        // writeUTF writes a 2-byte length and then modified UTF-8, and throws
        // UTFDataFormatException above 65535 encoded bytes.
        for (int i = 0; i < count; i++) d.writeUTF(texts.getOrDefault(i, ""));
        put(0, 10, b.toByteArray(), false);
    }

    /** menus.txt: soft key rows, pages and their items (type 7). */
    static void readMenus(Path path) throws IOException {
        // Slot id from the last "resource" line read.
        int id = -1;
        List<int[]> softkeys = new ArrayList<>();
        TreeMap<Integer, int[]> pages = new TreeMap<>();
        TreeMap<Integer, List<int[]>> items = new TreeMap<>();
        int page = -1;
        for (String[] l : lines(path, true)) {
            lineNo = Integer.parseInt(l[0]);
            String[] w = l[1].split("\\s+");
            // Every word after the keyword is parsed with number, so a non-numeric word fails even
            // where its value is never used.
            int[] v = new int[w.length - 1];
            for (int i = 1; i < w.length; i++) v[i - 1] = number(w[i]);
            switch (w[0]) {
                case "resource" -> id = v[0];
                case "softkey" -> {
                    // The row's position in the output is its number, so rows must be declared 0,
                    // 1, 2 and so on.
                    if (v[0] != softkeys.size()) throw fail("soft key rows must come in order");
                    softkeys.add(new int[] {v[1], v[2]});
                }
                case "page" -> {
                    page = v[0];
                    // Page values are title, type, left and right soft key row; later item lines
                    // attach to the most recent page.
                    if (pages.put(page, new int[] {v[1], v[2], v[3], v[4]}) != null) throw fail("page twice");
                    items.put(page, new ArrayList<>());
                }
                case "item" -> {
                    if (page < 0) throw fail("item before any page");
                    // An item holds label, action, argument and enable tag; words past the fourth
                    // are not written.
                    items.get(page).add(v);
                }
                default -> throw fail("unknown line: " + w[0]);
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Counts are single bytes, so a count above 255 keeps only its low 8 bits.
        d.writeByte(softkeys.size());
        for (int[] s : softkeys) {
            d.writeShort(s[0]);         // label string
            d.writeByte(0xFF);          // 0xFF: the label is text
            d.writeByte(s[1]);          // action
        }
        d.writeByte(0);                 // a block that is read and dropped: no bytes
        d.writeByte(0);                 // another: no pairs
        // The page count is the highest page + 1; with no page lines, lastKey throws
        // NoSuchElementException.
        int pageCount = pages.lastKey() + 1;
        d.writeByte(pageCount);
        for (int p = 0; p < pageCount; p++) {
            // A missing page gets no title, type 0 and soft key rows of -1, which writeByte stores
            // as 0xFF.
            int[] info = pages.getOrDefault(p, new int[] {-1, 0, -1, -1});
            d.writeShort(info[0]);      // title string or -1
            d.writeByte(info[1]);       // page type
            d.writeByte(info[2]);       // left soft key row
            d.writeByte(info[3]);       // right soft key row
        }
        // The item lists come after all page headers, in page order; a page with no items writes
        // only a 0 count.
        for (int p = 0; p < pageCount; p++) {
            List<int[]> list = items.getOrDefault(p, List.of());
            d.writeByte(list.size());
            for (int[] it : list) {
                d.writeShort(it[0]);    // label string
                d.writeByte(it[1]);     // action
                d.writeByte(it[2]);     // argument
                d.writeByte(1);         // enabled (recomputed from the tag on each visit)
                d.writeByte(it[3]);     // enable tag
            }
        }
        put(id, 7, b.toByteArray(), false);
    }

    /** tables.txt: "table <id> <kind> <columns>" and rows of numbers. */
    static void readTables(Path path) throws IOException {
        // State of the table being read; rows stays null until the first "table" line.
        int id = -1, type = 0, cols = 0;
        List<int[]> rows = null;
        for (String[] l : lines(path, true)) {
            lineNo = Integer.parseInt(l[0]);
            String[] w = l[1].split("\\s+");
            if (w[0].equals("table")) {
                // A new header closes the previous table; the last table is closed after the loop.
                if (rows != null) putTable(id, type, cols, rows);
                id = number(w[1]);
                type = switch (w[2]) {
                    case "bytes" -> 2; case "ubytes" -> 9; case "shorts" -> 3; case "ushorts" -> 15;
                    case "ints" -> 4;
                    default -> throw fail("unknown table kind " + w[2]);
                };
                cols = number(w[3]);
                rows = new ArrayList<>();
            } else if (rows == null) {
                throw fail("row before any table");
            } else if (w[0].startsWith("@")) {
                // Pads with zero rows so the next row lands at index n; after 3 rows, "@5" adds
                // rows 3 and 4, and "@3" adds nothing.
                int to = number(w[0].substring(1));
                if (to < rows.size()) throw fail("row " + to + " is already written");
                while (rows.size() < to) rows.add(new int[cols]);
            } else {
                if (w.length != cols) throw fail("row has " + w.length + " values, table has " + cols + " columns");
                int[] row = new int[cols];
                for (int i = 0; i < cols; i++) row[i] = number(w[i]);
                rows.add(row);
            }
        }
        if (rows != null) putTable(id, type, cols, rows);
    }

    static void putTable(int id, int type, int cols, List<int[]> rows) throws IOException {
        int[] values = new int[cols * rows.size()];
        // Flattens row-major: value (r, c) goes to r * cols + c.
        for (int r = 0; r < rows.size(); r++) System.arraycopy(rows.get(r), 0, values, r * cols, cols);
        put(id, type, array(type, cols, rows.size(), values), false);
    }

    /** Payload of types 2/9, 3/15 and 4: short width, short height, the values. */
    static byte[] array(int type, int w, int h, int[] values) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Width is checked against the signed short range and height against 16 unsigned bits; the
        // values themselves are not checked, and writeByte of 300 stores 44.
        if (w > 32767 || h > 65535) throw fail("table too large: " + w + "x" + h);
        d.writeShort(w);
        d.writeShort(h);
        for (int v : values) {
            if (type == 2 || type == 9) d.writeByte(v);
            else if (type == 3 || type == 15) d.writeShort(v);
            else d.writeInt(v);
        }
        return b.toByteArray();
    }

    // ---- generated placeholders ----

    /** art.txt: placeholder images, pixel tables, the level map, the sine table and sounds. */
    static void readArt(Path path) throws IOException {
        for (String[] l : lines(path, true)) {
            lineNo = Integer.parseInt(l[0]);
            List<String> w = new ArrayList<>(List.of(l[1].split("\\s+")));
            // An optional trailing "own" word sends the resource to its own file.
            boolean own = w.get(w.size() - 1).equals("own");
            if (own) w.remove(w.size() - 1);
            int id = number(w.get(0));
            switch (w.get(1)) {
                case "png" -> {
                    // Words after the size are the fill colour and then one shape per frame.
                    int[] size = size(w.get(2));
                    put(id, 1, png(size[0], size[1], w.get(3), w.subList(4, w.size())), own);
                }
                case "pixels" -> {
                    int[] size = size(w.get(2));
                    int[] values = new int[size[0] * size[1]];
                    // One ARGB colour repeated over every cell, stored as ints.
                    java.util.Arrays.fill(values, colour(w.get(3)));
                    put(id, 4, array(4, size[0], size[1], values), own);
                }
                case "map" -> {
                    int[] size = size(w.get(2));
                    // Terrain from hills, stored as shorts.
                    put(id, 3, array(3, size[0], size[1], hills(size[0], size[1])), own);
                }
                case "sine" -> {
                    int n = number(w.get(2));
                    int[] values = new int[n];
                    for (int i = 0; i < n; i++) {
                        // A quarter sine from sin 0 to sin(pi/2), scaled by 1024; n = 3 gives 0,
                        // 724, 1024.
                        values[i] = (int) Math.round(Math.sin(i * Math.PI / 2 / (n - 1)) * 1024);
                    }
                    put(id, 3, array(3, n, 1, values), own);
                }
                case "wav" -> {
                    // The whole WAV file, header included, becomes an unsigned byte table one row
                    // high and as wide as the file.
                    byte[] wav = wav(number(w.get(2)), w.get(3).split(","));
                    put(id, 9, array(9, wav.length, 1, toInts(wav)), own);
                }
                default -> throw fail("unknown kind " + w.get(1));
            }
        }
    }

    static int[] size(String s) {
        // "16x8" gives {16, 8}.
        String[] p = s.split("x");
        return new int[] {number(p[0]), number(p[1])};
    }

    static int colour(String s) {
        if (s.equals("none")) return 0;
        // Six hex digits of RGB with full alpha added; "ff0000" gives 0xFFFF0000, and "none" is
        // fully transparent.
        return 0xFF000000 | Integer.parseInt(s, 16);
    }

    /** Payload of type 1: an int length and a PNG of one w x h frame per shape, stacked. */
    static byte[] png(int w, int h, String fill, List<String> shapes) throws IOException {
        // With no shapes there is still one frame, filled with the fill colour.
        int frames = Math.max(1, shapes.size());
        // Frames are stacked down the image: frame f covers rows f*h to f*h+h-1.
        BufferedImage image = new BufferedImage(w, h * frames, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(colour(fill), true));
        g.fillRect(0, 0, w, h * frames);
        for (int f = 0; f < shapes.size(); f++) {
            // A shape reads "kind/colour", for example "oval/00ff00".
            String[] p = shapes.get(f).split("/");
            g.setColor(new Color(colour(p[1]), true));
            int y = f * h;
            switch (p[0]) {
                case "rect" -> g.fillRect(0, y, w, h);
                case "oval" -> g.fillOval(0, y, w, h);
                // Each triangle points the way its name says, with its apex at the middle of that
                // edge.
                case "up" -> g.fillPolygon(new Polygon(new int[] {0, w / 2, w}, new int[] {y + h, y, y + h}, 3));
                case "down" -> g.fillPolygon(new Polygon(new int[] {0, w / 2, w}, new int[] {y, y + h, y}, 3));
                case "left" -> g.fillPolygon(new Polygon(new int[] {w, 0, w}, new int[] {y, y + h / 2, y + h}, 3));
                case "right" -> g.fillPolygon(new Polygon(new int[] {0, w, 0}, new int[] {y, y + h / 2, y + h}, 3));
                default -> throw fail("unknown shape " + p[0]);
            }
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // The length prefix tells the reader how many PNG bytes follow.
        d.writeInt(png.size());
        d.write(png.toByteArray());
        return b.toByteArray();
    }

    /** A w x h ARGB 4444 map: clear sky above rolling hills of dirt with a rim of grass. */
    static int[] hills(int w, int h) {
        int[] map = new int[w * h];
        for (int x = 0; x < w; x++) {
            double t = 2 * Math.PI * x / w;
            // The ground top is 0.45 of the height plus two sine terms, so it lies between about
            // 0.15h and 0.75h.
            int top = (int) (h * (0.45 + 0.2 * Math.sin(t * 1.5 + 0.7) + 0.1 * Math.sin(t * 4.3)));
            for (int y = Math.max(0, top); y < h; y++) {
                // The top 3 ground rows are grass (0xF4A2) and the rest dirt (0xF852); cells above
                // stay 0, the clear sky.
                map[y * w + x] = y < top + 3 ? 0xF4A2 : 0xF852;
            }
        }
        return map;
    }

    /** An 8 kHz 8-bit mono WAV playing each tone in turn for ms / tones milliseconds. */
    static byte[] wav(int ms, String[] tones) throws IOException {
        int rate = 8000;
        // For example, 250 ms gives 2000 samples.
        int n = rate * ms / 1000;
        byte[] samples = new byte[n];
        for (int i = 0; i < n; i++) {
            // Splits the samples evenly between the tones; with 2 tones and 2000 samples, the
            // first 1000 use the first tone.
            double hz = number(tones[i * tones.length / n]);
            // The factor is 1 until the last 160 samples (20 ms at 8 kHz), then falls linearly
            // toward 0.
            double fade = Math.min(1, (n - i) / (rate * 0.02));     // a short fade-out, no click
            // Unsigned 8-bit PCM centred on 128 with amplitude 60, so samples stay within 68..188.
            samples[i] = (byte) (128 + Math.round(60 * fade * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        // The RIFF size counts the 36 header bytes after this field plus the n data bytes.
        b.write(le(36 + n, 4));
        b.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        b.write(le(16, 4));             // fmt chunk size
        b.write(le(1, 2));              // PCM
        b.write(le(1, 2));              // mono
        b.write(le(rate, 4));
        // One byte per mono sample, so bytes per second equal the sample rate.
        b.write(le(rate, 4));           // bytes per second
        b.write(le(1, 2));              // block align
        b.write(le(8, 2));              // bits per sample
        b.write("data".getBytes(StandardCharsets.US_ASCII));
        b.write(le(n, 4));
        b.write(samples);
        return b.toByteArray();
    }

    static byte[] le(int v, int n) {
        byte[] r = new byte[n];
        // Little-endian, low byte first: le(8000, 4) gives 0x40, 0x1F, 0, 0.
        for (int i = 0; i < n; i++) r[i] = (byte) (v >> (8 * i));
        return r;
    }

    static int[] toInts(byte[] b) {
        int[] r = new int[b.length];
        // Masking undoes sign extension: a sample of 200, held as byte -56, comes back as 200.
        for (int i = 0; i < b.length; i++) r[i] = b[i] & 0xFF;
        return r;
    }
}
