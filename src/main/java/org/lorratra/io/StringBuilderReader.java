/*
 * Reads characters from a StringBuilder by index i and checks its current length on each call, so
 * text appended later is still read; replay() rewinds to 0.
 */
package org.lorratra.io;

import java.io.IOException;
import java.io.Reader;

public class StringBuilderReader extends Reader implements Replayable<Reader> {
    public StringBuilder sb;
    public int i;

    public StringBuilderReader(StringBuilder sb) {
        reset(sb);
    }

    public void reset(StringBuilder s) {
        sb = s;
        replay();
    }

    @Override
    public Reader replay() {
        i = 0;
        return this;
    }

    @Override
    public int read() throws IOException {
        if (i < sb.length()) return sb.charAt(i++);
        return -1;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        // Returns -1 only at the end and only when len is positive; a len of 0 returns 0.
        if (i >= sb.length() && len > 0) return -1;
        var l = Math.min(sb.length() - i, len);
        sb.getChars(i, i + l, cbuf, off);
        i += l;
        return l;
    }

    @Override
    public void close() throws IOException {}
}
