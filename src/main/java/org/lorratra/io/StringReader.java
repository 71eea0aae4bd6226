/*
 * Reads the characters of a String from index i up to end e, where reset() sets e to the string's
 * length; replay() rewinds i to 0.
 */
package org.lorratra.io;

import java.io.IOException;
import java.io.Reader;

public class StringReader extends Reader implements Replayable<Reader> {
    public String s;
    public int i;
    public int e;

    public StringReader(String s) {
        reset(s);
    }

    /**
     * Leaves s unset, so reset() must be called before any read.
     */
    public StringReader() {}

    public void reset(String s) {
        this.s = s;
        this.i = 0;
        this.e = s.length();
    }

    @Override
    public Reader replay() {
        i = 0;
        return this;
    }

    @Override
    public int read() throws IOException {
        if (i < e) return s.charAt(i++);
        else return -1;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        // A len of 0 returns 0 even at the end.
        if (i >= e && len > 0) return -1;
        var r = Math.min(e - i, len);
        s.getChars(i, i + r, cbuf, off);
        i += r;
        return r;
    }

    @Override
    public void close() throws IOException {}
}
