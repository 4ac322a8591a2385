/*
 * Holds a byte array and a cursor, and provides the sequential reads, clamped skips and seeks that
 * Parser and DataFile use to walk a loaded file.
 */
package com.talvanix.data;

import java.io.IOException;

public class InputStreamEx {
    private byte[] _in;
    private int offset;

    public InputStreamEx(byte[] in) {
        this._in = in;
        offset = 0;
    }

    /**
     * Copies as many bytes as both fit and remain; on a short read the tail of b is left as it
     * was, and the smaller count is returned.
     */
    public int read(byte[] b) throws IOException {
        int len = Math.min(_in.length - offset, b.length);

        System.arraycopy(_in, offset, b, 0, len);
        offset += len;

        return len;
    }

    /**
     * Clamped to the bytes left, it returns how far it moved, so skip(Integer.MAX_VALUE) reports
     * the bytes remaining.
     */
    public long skip(long n) throws IOException {
        int len = Math.min(_in.length - offset, (int) n);

        offset += len;

        return len;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * Bytes c,a,t,0 give "cat" and move the cursor by 4, past the terminator.
     */
    public String getKeyword() throws IOException {
        int i;
        for (i = 0; i < _in.length - offset; i++) {
            if (_in[offset + i] == 0) {
                break;
            }
        }
        byte[] bytes = new byte[i];
        System.arraycopy(_in, offset, bytes, 0, i);
        String kw = new String(bytes, "ISO-8859-1");
        offset += i + 1;
        return kw;
    }

    public void setOffset(int newOffset) {
        offset = newOffset;
    }
}
