package telvavio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import handson.LanguageTable;

// Loads, stores, and manages game resource data such as images, typed arrays, localized strings and record-store data.
public final class ResourceManager {
    /**
     * Per-slot tables indexed by resource id; the low 5 bits of flags hold the type, 64 marks an
     * empty entry and 128 a payload kept in its own file.
     */
    private static short[] widths;
    private static short[] heights;
    private static byte[] flags;
    private static Object[] resources;

    private static int capacity;
    private static int count;
    private static int index;
    public static String language;
    public static int langIndex;

    private static String[] strings;
    private static String[] templates;
    private static String[] names;

    private static int nameCount;
    private static String[] wrapped;
    private static int errorCode;
    private static String[] recordNames;
    private static byte[][] records;
    private static int loadedMask;
    private static int dirtyMask;

    private static final int[] tmpRect = new int[4];
    /**
     * -1 means no array is cached yet, so the first getTableValue call always fills the cache.
     */
    private static int cachedId = -1;
    private static int cachedType;
    private static int cachedStride;
    private static int[] cachedInts;
    private static short[] cachedShorts;
    private static byte[] cachedBytes;

    private static boolean readOnly;

    // Returns the total resource count.
    public static int getCount() {
        return count;
    }

    // Returns the index tied to the current resource load.
    public static int getIndex() {
        return index;
    }

    // Returns the loaded string at the given index.
    public static final String getString(int index) {
        if (strings == null) {return null;}
        // -1 means "no string" and must be tested before the mask, which would otherwise turn it
        // into slot 255.
        if (index == -1) {return null;}
        // A negative id other than -1 is taken as a sign-extended byte and masked back to 0..255,
        // so (byte) 200, seen as -56, reads slot 200.
        if (index < 0) {index &= 255;}
        return strings[index];
    }

    // Returns the label at the requested index.
    public static final String getLabel(int index) {
        if (index == -1) {return null;}
        return names[index];
    }

    // Reports whether a stored string belongs in the short-string band.
    public static final boolean isTemplate(int index) {
        if (index == -1) {return false;}
        if (index < 0) {index &= 255;}
        // Ids 0..24 are the template band that readStrings copies into templates.
        if (index < 25) {return true;}
        return false;
    }

    // Returns the number of strings currently loaded.
    public static final int getStringCount() {
        return strings.length;
    }

    // Returns the original short-band string for low indices, else the current string.
    public static final String getTemplate(int index) {
        if (index < 0) {index &= 255;}
        // The first 25 ids come from the unformatted copy, so a template whose placeholders
        // formatStrings already filled is still returned here as loaded.
        if (index < 25) {return templates[index];}
        return strings[index];
    }

    // Stores text in a slot, cut and ended with "..." when wider than maxWidth.
    public static final void setWrapped(String text, int slot, int maxWidth,
        int font) {
        // Up to 40 slots.
        if (wrapped == null) {wrapped = new String[40];}

        // Text that fits is stored as is; otherwise it is cut to leave room for three dots, e.g.
        // maxWidth 100 and a 4-pixel dot leave 88 pixels.
        if (TextMetrics.stringWidth(text, font) <= maxWidth) {
            wrapped[slot] = text;
        } else {
            int availableWidth = maxWidth
                - TextMetrics.charWidth('.', font) * 3;
            int length = text.length();
            int start = 0;

            // Stops at the first prefix whose width reaches the room left, or at the end of the
            // text.
            while (start < length
                && TextMetrics.stringWidthAt(text, 0, start, font) < availableWidth) {
                ++start;
            }

            // The prefix is one character shorter than where the loop stopped, so the kept part
            // stays below the room left.
            wrapped[slot] = new StringBuffer().append(text.substring
                (0, start - 1)).append("...").toString();
        }
    }

    // Returns the wrapped text prepared for the requested slot.
    public static final String getWrapped(int index) {return wrapped[index];}

    // Replaces %1..%9 placeholders in the buffer with the given values.
    private static int substituteArgs(StringBuffer buffer, String[] replacements) {
        int substitutions = 0;
        int replacementCount = replacements.length;

        // The limit is rechecked on each pass because every substitution changes the buffer
        // length, and scanning stops once every value has been used once.
        for (int i = 0; i < buffer.length() - 1 && substitutions < replacementCount;
            ++i) {
            if (buffer.charAt(i) == '%' && Character.isDigit(buffer.charAt(i + 1))) {
                // '%1' maps to replacements[0], '%9' to replacements[8]; the digit must not exceed
                // the number of values given.
                int index = buffer.charAt(i + 1) - 48 - 1;
                // Two deletes remove the '%' and the digit; a null value leaves the placeholder
                // removed with nothing in its place.
                buffer.deleteCharAt(i);
                buffer.deleteCharAt(i);

                if (replacements[index] != null) {
                    buffer.insert(i, replacements[index]);
                }

                ++substitutions;
            }
        }

        return substitutions;
    }

    // Formats a localized string for the requested id and values.
    public static final void formatString(int i, String s) {
        formatStrings(i, new String[] {
                s
            });
    }

    // Formats a localized string for the requested id and values.
    public static final void formatTwoStrings(int i, String s0, String s1) {
        formatStrings(i, new String[] {
                s0, s1
            });
    }

    // Formats a localized string for the requested id and values.
    public static final void formatStrings(int i, String[] args) {
        // Formatting always starts from the template copy, so formatting the same id again
        // replaces the earlier values instead of finding no placeholders left.
        StringBuffer sb = new StringBuffer(templates[i]);
        substituteArgs(sb, args);
        setString(i, sb.toString());
    }

    // Replaces the string at the given index with a new value.
    public static final void setString(int i, String s) {
        strings[i] = s;
    }

    // Starts a new name table with room for the given number of names.
    public static final void beginNames(int i) {
        nameCount = 0;
        // A count of 0 or less leaves names null, so addName must not be called before a positive
        // beginNames.
        names = (i > 0) ? new String[i] : null;
    }

    // Adds a name to the current name table and returns its index.
    public static final int addName(String s) {
        // Empty or null names take no slot and return -1, which getLabel treats as no label.
        if ((s == null) || (s.length() == 0)) {return -1;}
        names[nameCount] = s;
        return nameCount++;
    }

    // Selects the language code at the requested index.
    public static void setLanguageIndex(int i) {
        setLanguage(LanguageTable.languages[i]);
    }

    // Loads all string resources for the currently selected language.
    private static void readStrings(DataInputStream in) {
        String requestedLanguage = language;

        try {
            // Header: language count (unsigned byte), string count (short), then four bytes per
            // language, of which the first two are skipped.
            int languageCount = in.readUnsignedByte();
            int stringCount = in.readShort();
            boolean languageFound = false;

            for (int i = 0; i < languageCount; ++i) {
                // two bytes per language entry are skipped
                in.readByte();
                in.readByte();

                // A file with one language always matches, whatever language is requested.
                if ((languageCount != 1)
                    && !requestedLanguage.equals(LanguageTable.languages[i])) {
                    in.read();
                    in.read();
                } else {
                    languageFound = true;
                    langIndex = i;
                    // The last matching entry wins and sets langIndex.
                    in.readShort();
                }
            }

            if (languageFound) {
                // strings is only allocated when null; setLanguage and loadLanguage null it so a
                // new language gets a fresh array.
                if (strings == null) {strings = new String[stringCount];}

                // String blocks follow in language order, so the blocks of other languages are
                // read and dropped to reach the chosen one.
                for (int i = 0; i < languageCount; ++i) {
                    if (i == langIndex) {
                        for (int j = 0; j < stringCount; ++j) {
                            strings[j] = in.readUTF();
                        }
                    } else {
                        for (int j = 0; j < stringCount; ++j) {
                            in.readUTF();
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        // Runs even after a read failure, so the first 25 strings are copied whenever strings
        // exists.
        templates = new String[25];
        System.arraycopy(strings, 0, templates, 0, 25);
    }

    // Selects the language resources that future loads should use.
    public static void setLanguage(String code) {
        // Choosing the current language again keeps the loaded strings.
        if ((language != null) && language.equals(code)) {return;}
        strings = null;
        templates = null;
        language = code;
    }

    // Selects the language at the given index and loads its strings from the resource package.
    public static void loadLanguage(int i) {
        String requestedLanguage = LanguageTable.languages[i];
        // Same early exit as setLanguage, so the package is not reread for the current language.
        if ((language != null) && language.equals(requestedLanguage)) {return;}
        strings = null;
        templates = null;
        language = requestedLanguage;
        DataInputStream in = openResource("/res/iShoot");

        try {
            // Skips the resource count and the type byte of the first entry, reading that entry as
            // the string table.
            in.readShort();
            in.readByte();
            readStrings(in);
            return;
        } catch (Exception e) {
            return;
        } finally {
            closeQuietly(in);
        }
    }

    // Returns a resource image by index.
    public static final Image getImage(int i) {return (Image) getResource(i);}

    // Decodes an encoded image blob into a game image.
    private static final Image decodeImage(byte[] bytes) {
        return Image.createImage(bytes, 0, bytes.length);
    }

    // Returns the packed resource type for the given index.
    public static final int getResourceType(int i) {
        return flags[i] & 31;
    }

    // Returns a resource byte array by index.
    public static final byte[] getBytes(int i) {return (byte[]) getResource(i);}

    // Returns a resource short array by index.
    public static final short[] getShorts(int i) {
        return (short[]) getResource(i);
    }

    // Returns a resource int array by index.
    public static final int[] getInts(int i) {return (int[]) getResource(i);}

    // Reports whether the resource at the given index is loaded.
    public static final boolean isLoaded(int resourceIndex) {
        if ((resourceIndex < 0) || (resources == null)
            || (resources[resourceIndex] == null)) {return false;}
        return true;
    }

    // Returns the raw resource object at the given index, loading it on demand.
    private static final Object getResource(int i) {
        Object resource = resources[i];

        // Only entries flagged 128 are read from their own file on demand; other entries come from
        // the package load.
        if ((resource == null) && ((flags[i] & 128) != 0)) {
            String path = resourcePath(i);
            loadResourceFile(path, i);
            resource = resources[i];
        }

        return resource;
    }

    // Ensures the resource at the requested index is available.
    public static final void ensureLoaded(int i) {
        // Allows a single resource to be loaded before the package header has sized the tables.
        if (flags == null) {initArrays();}

        if (resources[i] == null) {
            String path = resourcePath(i);
            loadResourceFile(path, i);
        }
    }

    // Returns the resource file path for the given resource index.
    private static String resourcePath(int i) {
        return buildPath(i, ".bin");
    }

    // Builds the package resource path for the requested resource index.
    private static String buildPath(int i, String s) {
        // Resource 12 with ".bin" gives "/res/r12.bin".
        return new StringBuffer().append("/res/r").append(i).
            append(s).toString();
    }

    // Drops the cached resource payload for the given index.
    public static final void unload(int i) {
        resources[i] = null;
        // getTableValue looks the slot up again.
        cachedId = -1;
        // Clearing the slot lets getResource or ensureLoaded read it again from its file later.
        System.gc();
    }

    // Returns the loaded resource width.
    public static final int getWidth(int i) {return widths[i] & 65535;}

    // Returns the loaded resource height.
    public static final int getHeight(int i) {return heights[i] & 65535;}

    // Initializes the resource bookkeeping arrays to a default capacity.
    private static void initArrays() {
        capacity = 94;
        flags = new byte[capacity];
        widths = new short[capacity];
        heights = new short[capacity];
        resources = new Object[capacity];
        index = 0;
    }

    // Loads all resources listed in the package header.
    protected static final void loadResources() {
        DataInputStream in = openResource("/res/iShoot");

        try {
            count = in.readShort();

            // Slots are sized to the package count plus 16 spare slots, and the tables are kept
            // when that size already matches.
            if ((resources == null) || (((count + 16) != resources.length))) {
                capacity = count + 16;
                flags = new byte[capacity];
                widths = new short[capacity];
                heights = new short[capacity];
                resources = new Object[capacity];
            }

            // ResourceIndex is told the total before entries are read and gets the running count
            // after each one.
            ResourceIndex.setLoadTotal(count);
            index = 0;
            readResourceEntries(in, count);
        } catch (OutOfMemoryError e) {
        } catch (Exception e) {
        } finally {
            closeQuietly(in);
        }

        // Exceptions and out-of-memory errors stop the load without being rethrown, so entries
        // read up to that point stay loaded.
        System.gc();
        ResourceIndex.advanceAfterLoad();
    }

    // Reads sequential resource entries from the package stream.
    private static void readResourceEntries(DataInputStream in, int count)
        throws IOException {
        for (int i = 0; i < count; ++i) {
            // Entries take consecutive slots starting at 0, in file order.
            int id = index;
            byte packedType = in.readByte();
            readResource(in, id, packedType);
            ++index;
            ResourceIndex.setLoadProgress(index);
        }
    }

    // Reads one resource payload and caches it at the given slot.
    private static final void loadResourceFile(String s, int i) {
        DataInputStream in = openResource(s);

        try {
            byte packedType = in.readByte();
            readResource(in, i, packedType);
        } catch (Exception e) {
        } finally {
            closeQuietly(in);
        }
    }

    // Reads and decodes one packed resource record from the stream.
    private static final void readResource(DataInputStream in, int i,
        byte packedType) throws IOException {
        int dataSize = 0;
        byte decodedType = packedType;
        int imageWidth = 0;
        int imageHeight = 0;
        Image image = null;

        // An entry flagged 64 has no payload; its flags are only set if the slot is still empty.
        if ((decodedType & 64) != 0) {
            if (resources[i] == null) {flags[i] = decodedType;}
            return;
        } else if ((decodedType & 128) == 0) {
            // Bit 0x20 is dropped before the type is compared, so 0x21 is read as an image like 1.
            if ((decodedType &= ~0x20) == 1) {
                int imageSize = in.readInt();
                byte[] imageData = new byte[imageSize];
                readFully(in, imageData);
                image = decodeImage(imageData);
                imageWidth = image.getWidth();
                imageHeight = image.getHeight();
                resources[i] = image;
            }

            // Type 2 is signed bytes and 9 unsigned bytes; both share a byte array.
            if ((decodedType == 2) || (decodedType == 9)) {
                dataSize = readDimensions(in, i);
                byte[] bytes = new byte[dataSize];
                readFully(in, bytes);
                resources[i] = bytes;
            }

            // Type 3 is signed shorts and 15 unsigned shorts; both share a short array.
            if ((decodedType == 3) || (decodedType == 15)) {
                dataSize = readDimensions(in, i);
                short[] shorts = new short[dataSize];
                readShorts(in, shorts);
                resources[i] = shorts;
            }

            if (decodedType == 4) {
                dataSize = readDimensions(in, i);
                int[] intArray = new int[dataSize];
                readInts(in, intArray);
                resources[i] = intArray;
            }

            // Types 7 and 10 store no payload in the slot; they fill shared tables and the string
            // table.
            if (decodedType == 7) {readTables(in);}
            if (decodedType == 10) {readStrings(in);}
        } else {
            // An entry flagged 128 only records its flags; the data is read from its own file on
            // first use.
            flags[i] = decodedType;
        }

        // Values already set are kept, so reloading a payload from its own file leaves the flags
        // and the sizes from readDimensions unchanged.
        if (flags[i] == 0) {flags[i] = decodedType;}
        if (widths[i] == 0) {widths[i] = (short) imageWidth;}
        if (heights[i] == 0) {heights[i] = (short) imageHeight;}
    }

    // Reads and stores the stream dimensions for the active resource.
    private static final int readDimensions(DataInputStream in, int i) throws IOException {
        short w = in.readShort();
        short h = in.readShort();
        widths[i] = w;
        heights[i] = h;
        return computeSize(w, h);
    }

    // Computes the backing array length for a 16-bit dimension pair.
    private static final int computeSize(short w, short h) {
        // With the top bit of w set, w and h together form a 31-bit length: w 0x8001 and h 0x0002
        // give 65538 elements.
        if ((w & -32768) != 0) {
            return ((w & 32767) << 16) | (h & 65535);
        } else {
            // Otherwise the length is width times height, read unsigned: 10 by 20 gives 200.
            return (w & 65535) * (h & 65535);
        }
    }

    // Reads the shared byte tables and hands them to TextMetrics and ResourceIndex.
    private static void readTables(DataInputStream in) throws IOException {
        // Table counts are unsigned bytes except the page count below, which is read signed.
        int count = in.readUnsignedByte();
        byte[][] softKeys = new byte[count][4];

        for (int i = 0; i < count; ++i) {
            readFully(in, softKeys[i]);
        }

        int count1 = in.readUnsignedByte();
        byte[] heightTable = new byte[count1];
        readFully(in, heightTable);
        int count2 = in.readUnsignedByte();
        byte[][] alternateTableLocal = new byte[count2][2];

        for (int i = 0; i < count2; ++i) {
            readFully(in, alternateTableLocal[i]);
        }

        int pageCount = in.readByte();
        byte[][] pages = new byte[pageCount][5];

        for (int i = 0; i < pageCount; ++i) {
            readFully(in, pages[i]);
        }

        byte[][][] pageItems = new byte[pageCount][][];

        // Each page has its own list of 6-byte item records, in page order.
        for (int i = 0; i < pageCount; ++i) {
            int itemCount = in.readByte();
            pageItems[i] = new byte[itemCount][6];

            for (int j = 0; j < itemCount; ++j) {
                readFully(in, pageItems[i][j]);
            }
        }

        // Only the first table block read is kept; later ones are parsed to move past them and
        // then dropped.
        if (ResourceIndex.pageData == null) {
            TextMetrics.softKeys = softKeys;
            ResourceIndex.pageInfo = pages;
            ResourceIndex.pageData = pageItems;
        }
    }

    // Reads one signed 16-bit value from a byte array.
    public static final int readShortAt(byte[] data, int offset) {
        // The high byte keeps its sign, so 0xFF 0xFE gives -2.
        return (data[offset] << 8) | (data[offset + 1] & 255);
    }

    // Reads as many bytes as the destination array accepts.
    private static int readFully(DataInputStream in, byte[] buffer) throws IOException {
        return readFullyRange(in, buffer, 0, buffer.length);
    }

    // Reads from the stream until the requested byte range is filled.
    private static int readFullyRange(DataInputStream in, byte[] buffer, int offset,
        int length) throws IOException {
        int totalRead = 0;
        int bytesRead;

        // length is the end offset, not a count; the loop stops at the end offset or at end of
        // stream and returns how far it got.
        while ((bytesRead = in.read(buffer, offset, length - offset)) != -1) {
            if ((offset += bytesRead) >= length) {break;}
        }

        return offset;
    }

    // Reads big-endian ints from the stream into the destination array.
    private static void readInts(DataInputStream in, int[] values) throws IOException {
        int valueCount = values.length;

        for (int i = 0; i < valueCount; ++i) {
            values[i] = in.readInt();
        }
    }

    // Reads big-endian shorts from the stream into the destination array.
    private static void readShorts(DataInputStream in, short[] values) throws IOException {
        int valueCount = values.length;

        for (int i = 0; i < valueCount; ++i) {
            values[i] = in.readShort();
        }
    }

    // Opens a packaged resource stream relative to the application's class.
    private static DataInputStream openResource(String path) {
        InputStream in = Tinlet.instance.getClass().getResourceAsStream(path);
        return new DataInputStream(in);
    }

    // Returns one element of a typed 2D array resource, caching the last resource looked up.
    public static final int getTableValue(int resourceId, int row, int column) {
        // Type, width and array are looked up again only when the id changes.
        if (cachedId != resourceId) {
            int type = getResourceType(resourceId);
            cachedStride = getWidth(resourceId);
            cachedId = resourceId;
            cachedType = type;

            switch (type) {
                case 2:
                case 9:
                    cachedBytes = (byte[]) getResource(resourceId);
                    break;

                case 3:
                case 15:
                    cachedShorts = (short[]) getResource(resourceId);
                    break;

                case 4:
                    cachedInts = (int[]) getResource(resourceId);
                    break;
            }
        }

        int stride = cachedStride;
        // Each row is the stored width long.
        int index = row * stride + column;

        switch (cachedType) {
            case 2:
                return cachedBytes[index];

            case 3:
                return cachedShorts[index];

            case 4:
                return cachedInts[index];

            case 9:
                // Types 9 and 15 are read unsigned; types 2 and 3 keep their sign.
                return cachedBytes[index] & 255;

            case 15:
                return cachedShorts[index] & 65535;

            // Types without an array give 0.
            default:
                return 0;
        }
    }

    // Reads one element from the backing array for the resource type.
    private static int getElement(int type, Object resourceData, int index) {
        switch (type) {
            case 2:
                return ((byte[]) resourceData)[index];

            case 3:
                return ((short[]) resourceData)[index];

            case 4:
                return ((int[]) resourceData)[index];

            case 9:
                return ((byte[]) resourceData)[index] & 255;

            case 15:
                return ((short[]) resourceData)[index] & 65535;

            default:
                return 0;
        }
    }

    // Reads a raw indexed sample from the target resource.
    public static final int getValue(int i, int j) {
        int type = getResourceType(i);
        Object o = getResource(i);
        return getElement(type, o, j);
    }

    // Writes one value into an int array resource at the given row and column.
    public static final void setTableValue(int i, int row, int column, int value) {
        int[] values = getInts(i);
        int width = getWidth(i);
        // Same row-major layout as getTableValue.
        int index = row * width + column;
        values[index] = value;
    }

    // Wraps a byte array in a data input stream for decoding.
    private static DataInputStream byteStream(byte[] data) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        return new DataInputStream(bais);
    }

    // Closes a read stream and ignores cleanup failures.
    public static final void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    // Closes a write stream and ignores cleanup failures.
    private static void closeOutput(OutputStream out) {
        try {
            out.close();
        } catch (Exception e) {
        }
    }

    // Registers the record store names used by the current build.
    public static final void setRecordNames(String[] names) {
        recordNames = names;
        int recordCount = recordNames.length;
        records = new byte[recordCount][];
    }

    // Marks a record slot as modified so it will be rewritten.
    public static final void markDirty(int i) {
        // One bit per slot in an int mask, so at most 32 record slots.
        dirtyMask |= 1 << i;
    }

    // Clears one cached record and its dirty/loaded state.
    private static void clearRecord(int i) {
        records[i] = null;
        int flag = 1 << i;
        dirtyMask &= ~flag;
        loadedMask &= ~flag;
    }

    // Returns and clears the last record-store error code.
    public static final int takeErrorCode() {
        int code = errorCode;
        errorCode = 0;
        return code;
    }

    // Loads one record store slot and optionally marks it dirty.
    private static byte[] loadRecord(int i, boolean markDirtyNow) {
        int flag = 1 << i;

        // The loaded bit is only set on success, so a failed read is tried again on the next call.
        if ((loadedMask & flag) == 0) {
            records[i] = readRecordStore(recordNames[i]);

            if (errorCode == 0) {loadedMask |= flag;}
        }

        if (markDirtyNow) {markDirty(i);}
        return records[i];
    }

    // Loads one record store slot and decodes its bytes as int data.
    public static final int[] getRecordInts(int i) {
        byte[] data = loadRecord(i, false);
        int[] result = null;

        // On a read error the method returns null instead of decoding.
        if (errorCode == 0) {
            DataInputStream in = byteStream(data);
            // Four bytes per int; trailing bytes beyond a multiple of 4 are not decoded.
            result = new int[data.length >> 2];

            try {
                readInts(in, result);
            } catch (Exception e) {
            } finally {
                closeQuietly(in);
            }

            // The cached bytes are released after decoding, unless they still wait to be written, so
            // the next call reads the store again.
            if (!isDirty(i)) {clearRecord(i);}
        }

        return result;
    }

    // Stores one record slot and marks it dirty when the contents changed.
    private static void storeRecord(int i, byte[] data) {
        int flag = 1 << i;
        boolean changed = false;
        // The slot counts as changed on null versus data, a length change, or any differing byte.
        if ((records[i] == null) && (data != null))
            changed = true;
        if ((records[i] != null) && (data == null))
            changed = true;
        if ((records[i] != null) && (data != null)
            && (records[i].length != data.length))
            changed = true;

        if (!changed && (records[i] != null) && (data != null)
            && (records[i].length == data.length)) {
            for (int j = 0; j < data.length; ++j) {
                if (records[i][j] != data[j]) {
                    changed = true;
                    break;
                }
            }
        }

        records[i] = data;

        if (changed) {dirtyMask |= flag;}
        // The slot is marked loaded even when unchanged, so a later load does not replace it from
        // storage.
        loadedMask |= flag;
    }

    // Stores one record slot using int-encoded bytes.
    public static final void setRecordInts(int i, int[] values) {
        byte[] data = (values != null) ? intsToBytes(values) : null;
        storeRecord(i, data);
    }

    // Serializes int data into the byte layout used by records.
    private static byte[] intsToBytes(int[] values) {
        int valueCount = values.length;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(valueCount << 2);
        DataOutputStream out = new DataOutputStream(baos);

        try {
            for (int i = 0; i < valueCount; ++i) {
                out.writeInt(values[i]);
            }
        } catch (Exception e) {
        } finally {
            closeOutput(out);
        }

        return baos.toByteArray();
    }

    // Flushes the selected record slot when it has pending changes.
    public static final void flushRecord(int i) {
        if (isDirty(i)) {
            saveRecordStore(recordNames[i], records[i]);

            // The dirty bit is cleared only when the write succeeded, so a failed save is retried
            // on the next flush.
            if (errorCode == 0) {dirtyMask &= ~(1 << i);}
        }
    }

    // Returns whether a loaded record slot has unsaved changes.
    private static boolean isDirty(int i) {
        // Only slots that are both loaded and dirty are written.
        return (dirtyMask & loadedMask & (1 << i)) != 0;
    }

    // Writes one record store entry to persistent storage.
    private static final void saveRecordStore(String name, byte[] data) {
        if (readOnly) {return;}
        errorCode = 0;
        RecordStore store = null;
        // A null slot leaves the store untouched, with the error code already reset to 0.
        if (data == null)
            return;

        try {
            store = RecordStore.openRecordStore(name, true);

            // Each store holds one record: it is added when the store is empty and otherwise the
            // first record found is overwritten.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                RecordEnumeration enumR = store.enumerateRecords(null, null,
                        false);
                int recordId = enumR.nextRecordId();
                enumR.destroy();
                store.setRecord(recordId, data, 0, data.length);
            }
        } catch (RecordStoreFullException e) {
            // Error codes: 1 no store or no data, 2 storage full, 3 any other failure.
            errorCode = 2;
        } catch (Exception e) {
            errorCode = 3;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    // Reads one record store entry from persistent storage.
    private static final byte[] readRecordStore(String name) {
        errorCode = 0;
        byte[] bytes = null;
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(name, false);

            if (store.getNumRecords() == 0) {
                errorCode = 1;
            } else {
                // The data is taken from record id 1, the id of the first record added to a new
                // store.
                bytes = store.getRecord(1);
            }
        } catch (RecordStoreNotFoundException e) {
            errorCode = 1;
        } catch (RecordStoreFullException e) {
            errorCode = 2;
        } catch (Exception e) {
            errorCode = 3;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }

        return bytes;
    }

    // Deletes a named record store when it exists.
    private static final void deleteRecordStore(String name) {
        if (name != null) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
        }
    }

    // Flushes all dirty persistent record slots.
    public static final void flushAll() {
        int recordCount = recordNames.length;

        for (int i = 0; i < recordCount; ++i) {flushRecord(i);}
    }

    // Deletes a named record store and resets its cached data.
    public static final void deleteRecord(int i) {
        deleteRecordStore(recordNames[i]);
        // The cache is reset even when the delete fails or the store does not exist.
        clearRecord(i);
    }

    // Deletes and resets every registered persistent record slot.
    public static final void deleteAll() {
        int recordCount = recordNames.length;

        for (int i = 0; i < recordCount; ++i) {deleteRecord(i);}
    }

    // Moves a quadruple (x0, y0, x1, y1) by the given delta.
    public static final void moveRect(int[] rect, int dx, int dy) {
        // Rects are int[4] laid out as x0, y0, x1, y1.
        rect[0] += dx;
        rect[1] += dy;
        rect[2] += dx;
        rect[3] += dy;
    }

    // Stores the bounding-box edges for an AABB.
    public static final void setRect(int[] rect, int x, int y, int width, int height) {
        rect[0] = x;
        rect[2] = x + width;
        rect[1] = y;
        rect[3] = y + height;
    }

    // Copies one AABB into another slot.
    public static final void copyRect(int[] dest, int[] src) {
        dest[3] = src[3];
        dest[2] = src[2];
        dest[1] = src[1];
        dest[0] = src[0];
    }

    // Clears an AABB back to the identity bounding box.
    public static final void setEmptyRect(int[] rect) {
        // Min edges start at the largest int and max edges at the smallest, so the first union
        // takes the other rect's edges.
        rect[0] = Integer.MAX_VALUE;
        rect[1] = Integer.MAX_VALUE;
        rect[2] = Integer.MIN_VALUE;
        rect[3] = Integer.MIN_VALUE;
    }

    // Moves each edge of a bounding-box quadruple outward by the given margins.
    public static final void growRect(int[] rect, int dw, int dh, int margin1,
        int margin2) {
        rect[0] -= dw;
        rect[1] -= dh;
        rect[2] += margin1;
        rect[3] += margin2;
    }

    // Intersects the active AABB with a caller-supplied region.
    public static final void intersectRect(int[] rect, int x1, int y1, int width,
        int height) {
        setRect(tmpRect, x1, y1, width, height);
        intersectInPlace(rect, tmpRect);
    }

    // Intersects a (source + offset) AABB with a target rect.
    public static final void intersectAt(int[] rect, int x, int dx, int dy,
        int width, int height) {
        setRect(tmpRect, dx, dy, width, height);
        // x is the offset of the rect within the array being clipped.
        intersectAtOffset(rect, x, tmpRect, 0);
    }

    // Reports whether a caller-supplied point falls within this AABB.
    public static final boolean containsPoint(int[] rect, int offset, int px, int py) {
        // Both edges count as inside.
        return (px >= rect[offset + 0]) && (px <= rect[offset + 2])
        && (py >= rect[offset + 1]) && (py <= rect[offset + 3]);
    }

    // Reports whether the second AABB lies inside the first one.
    public static final boolean contains(int[] rect, int[] otherRect) {
        // Tests that otherRect lies within rect, with the left and top edges inclusive and the
        // right and bottom edges exclusive.
        if (otherRect[0] < rect[0]) {return false;}
        if (otherRect[2] >= rect[2]) {return false;}
        if (otherRect[1] < rect[1]) {return false;}
        if (otherRect[3] >= rect[3]) {return false;}
        return true;
    }

    // Clips this AABB into its overlap with a second one, in place.
    public static final void intersectInPlace(int[] rect, int[] otherRect) {
        if (rect[0] < otherRect[0]) {rect[0] = otherRect[0];}
        if (rect[1] < otherRect[1]) {rect[1] = otherRect[1];}
        if (rect[2] > otherRect[2]) {rect[2] = otherRect[2];}
        if (rect[3] > otherRect[3]) {rect[3] = otherRect[3];}
    }

    // Clips an AABB by another rect supplied at an arbitrary offset, in place.
    private static void intersectAtOffset(int[] rect, int offset, int[] other, int otherOffset) {
        if (rect[offset + 0] < other[otherOffset + 0]) {rect[offset + 0] = other[otherOffset + 0];}
        if (rect[offset + 1] < other[otherOffset + 1]) {rect[offset + 1] = other[otherOffset + 1];}
        if (rect[offset + 2] > other[otherOffset + 2]) {rect[offset + 2] = other[otherOffset + 2];}
        if (rect[offset + 3] > other[otherOffset + 3]) {rect[offset + 3] = other[otherOffset + 3];}
    }

    // Reports whether two AABBs overlap (edge-touching counts).
    public static final boolean overlaps(int[] rect, int[] other) {
        return (rect[2] >= other[0])
        && (rect[3] >= other[1])
        && (rect[0] <= other[2])
        && (rect[1] <= other[3]);
    }

    // Grows this AABB so it encompasses a second one, in place.
    public static final void unionInPlace(int[] rect, int[] other) {
        if (rect[0] > other[0]) {rect[0] = other[0];}
        if (rect[1] > other[1]) {rect[1] = other[1];}
        if (rect[2] < other[2]) {rect[2] = other[2];}
        if (rect[3] < other[3]) {rect[3] = other[3];}
    }

    // Returns the width of an AABB.
    public static final int getRectWidth(int[] rect) {return rect[2] - rect[0];}

    // Returns the height of an AABB.
    public static final int getRectHeight(int[] rect) {return rect[3] - rect[1];}

    // Reports whether an AABB has no area.
    public static final boolean isEmptyRect(int[] rect) {
        // A rect with zero or negative width or height counts as empty, including one reset by
        // setEmptyRect.
        return !((rect[2] > rect[0]) && (rect[3] > rect[1]));
    }

    // Reports whether an AABB occupying (rect[offset+0..3]) has no area.
    public static final boolean isEmptyRectAt(int[] rect, int offset) {
        return !((rect[offset + 2] > rect[offset + 0]) && (rect[offset + 3] > rect[offset + 1]));
    }

    // Copies n shorts from src[srcOff..] to dest[dstOff..].
    public static final void copyShorts(short[] src, int srcOff, short[] dest,
        int dstOff, int n) {
        // n of 0 copies nothing.
        while (n-- != 0) {dest[dstOff++] = src[srcOff++];}
    }
}
