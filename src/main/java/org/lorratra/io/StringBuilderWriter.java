package org.lorratra.io;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes straight into the builder, which can be taken as text and emptied for the next use.
 */
public class StringBuilderWriter extends Writer {
    public final StringBuilder sb = new StringBuilder();

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        sb.append(cbuf, off, len);
    }

    @Override
    public void write(int c) throws IOException {
        sb.append((char) c);
    }

    @Override
    public void write(String str, int off, int len) throws IOException {
        sb.append(str, off, off + len);
    }

    public void clear() {
        sb.setLength(0);
    }

    public String clearToString() {
        var s = sb.toString();
        clear();
        return s;
    }

    @Override
    public String toString() {
        return sb.toString();
    }

    /**
     * Flushing and closing do nothing, so the writer can be cleared and reused.
     */
    @Override
    public void flush() throws IOException {}

    @Override
    public void close() throws IOException {}
}
