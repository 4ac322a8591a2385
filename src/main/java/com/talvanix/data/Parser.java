/*
 * Decodes fixed-width strings, 4-byte ints in either byte order and length-prefixed HTML blocks
 * from an InputStreamEx, advancing its cursor. Most ints take their byte order from
 * DataFile.getActive(), so the active data file decides how everything after the header is
 * decoded.
 */
package com.talvanix.data;

import java.io.IOException;

public class Parser {
    // Endian format
    private static final int BIG_ENDIAN = 0;
    private static final int LITTLE_ENDIAN = 1;

    public static int time = 0;

    /**
     * 0 means big-endian and 1 little-endian; any other value throws. Bytes 00 00 01 02 give 258
     * big-endian and 33619968 little-endian. The top byte is not masked, so it carries the sign.
     */
    private static int getInt(InputStreamEx bis, int endianFormat) throws IOException {
        int i;
        byte[] b = new byte[4];
        bis.read(b);
        switch (endianFormat) {
            case Parser.BIG_ENDIAN:
                i = b[0] << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
                break;
            case Parser.LITTLE_ENDIAN:
                i = b[3] << 24 | (b[2] & 0xFF) << 16 | (b[1] & 0xFF) << 8 | (b[0] & 0xFF);
                break;
            default:
                throw new IOException("Endianness not set correctly: " + bis.getOffset());
        }

        return i;
    }

    /**
     * Offset 13 with align 4 skips 3 bytes to reach 16; an offset that is already aligned is left
     * as it is.
     */
    public static void byteAlign(InputStreamEx bis, int align) throws IOException {
        if (bis.getOffset() % align != 0) {
            bis.skip(align - (bis.getOffset() % align));
        }
    }

    public static int getInt(InputStreamEx bis) throws IOException {
        return getInt(bis, DataFile.getActive().endianFormat);
    }

    /**
     * Fixed little-endian, independent of the active file's endian format, so it can be read
     * before that format is known.
     */
    public static int getDataVersion(InputStreamEx bis) throws IOException {
        return getInt(bis, Parser.LITTLE_ENDIAN);
    }

    public static int getEndianFormat(InputStreamEx bis) throws IOException {
        return getInt(bis, Parser.LITTLE_ENDIAN);
    }

    public static int getFileOffset(InputStreamEx bis) throws IOException {
        return getInt(bis);
    }

    /**
     * Reads exactly size bytes and cuts at the first zero byte. ISO-8859-1 maps each byte to one
     * char, so the cut lands at the same byte position.
     */
    private static String getString(InputStreamEx bis, int size) throws IOException {
        byte[] b = new byte[size];
        bis.read(b);
        String s = new String(b, "ISO-8859-1");
        if (s.indexOf(0) != -1) {
            s = s.substring(0, s.indexOf(0));
        }
        return s;
    }

    public static final int NAME_BIG_SIZE = 128;

    public static String getNameBig(InputStreamEx bis) throws IOException {
        return getString(bis, Parser.NAME_BIG_SIZE);
    }

    public static final int NAME_MEDIUM_SIZE = 64;

    public static String getNameMedium(InputStreamEx bis) throws IOException {
        return getString(bis, Parser.NAME_MEDIUM_SIZE);
    }

    public static final int NAME_SMALL_SIZE = 48;

    public static String getNameSmall(InputStreamEx bis) throws IOException {
        return getString(bis, Parser.NAME_SMALL_SIZE);
    }


    public static final int RESERVED_BIG_SIZE = 256;

    public static void getReservedBig(InputStreamEx bis) throws IOException {
        bis.skip(Parser.RESERVED_BIG_SIZE);
    }

    public static final int RESERVED_MEDIUM_SIZE = 128;

    public static void getReservedMedium(InputStreamEx bis) throws IOException {
        bis.skip(Parser.RESERVED_MEDIUM_SIZE);
    }

    public static final int RESERVED_SMALL_SIZE = 48;

    public static void getReservedSmall(InputStreamEx bis) throws IOException {
        bis.skip(Parser.RESERVED_SMALL_SIZE);
    }

    public static void getReserved(InputStreamEx bis, long n) throws IOException {
        bis.skip(n);
    }

    /**
     * A 4-byte size, then that many bytes padded to a 4-byte boundary; a zero size is followed by
     * 4 more bytes, which are skipped. For example, size 5 with its int at 100 puts the text at
     * 104 to 108, and the cursor ends at 112.
     */
    public static String getHtmlData(InputStreamEx bis) throws IOException {
        String s;
        int size = getInt(bis);
        // A negative size, or one larger than the bytes left, throws IOException before any array
        // is allocated.
        if (size < 0 || size > remaining(bis)) {
            throw new IOException("Invalid data size " + size + " at offset " + bis.getOffset());
        }
        if (size == 0) {
            bis.skip(4);
            s = "";
        } else {
            s = Parser.getString(bis, size);
            byteAlign(bis, 4);
        }
        return s;
    }

    /**
     * Measures by skipping to the end, then puts the cursor back where it was.
     */
    private static long remaining(InputStreamEx bis) throws IOException {
        int start = bis.getOffset();
        long remaining = bis.skip(Integer.MAX_VALUE);
        bis.setOffset(start);
        return remaining;
    }

    /**
     * Seeks to offset, reads one HTML block there, then restores the previous cursor so sequential
     * reading is unaffected.
     */
    public static String getTopic(InputStreamEx bis, int offset) throws IOException {
        int oldOffset = bis.getOffset();
        bis.setOffset(offset);
        String s = getHtmlData(bis);
        bis.setOffset(oldOffset);
        return s;
    }

    public static String getKeyword(InputStreamEx bis) throws IOException {
        return bis.getKeyword();
    }
}
