/*
 * Checks that ReaderInputStream, StringReader and StringBuilderReader can replay from the start,
 * and that TeeReader copies exactly the characters read. readAll drains a reader into a
 * StringBuilderWriter and returns the text.
 */
package org.lorratra.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class TextStreamsTest {

    private static String readAll(Reader r) throws Exception {
        var w = new StringBuilderWriter();
        r.transferTo(w);
        return w.clearToString();
    }

    @Test
    public void readerInputStreamGivesUtf8AgainAfterReplay() throws Exception {
        // é and € take two and three bytes in UTF-8, so the encoder output is longer than the
        // text.
        var text = "héllo € ".repeat(100);
        var in = new ReaderInputStream(new StringReader(text), StandardCharsets.UTF_8.newEncoder());
        var bytes = text.getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(bytes, in.readAllBytes());
        // A replay after a full read gives the same bytes again.
        assertArrayEquals(bytes, in.replay().readAllBytes());
        // A replay after a partial read starts from the beginning too.
        assertEquals(3, in.replay().read(new byte[3]));
        assertArrayEquals(bytes, in.replay().readAllBytes());
    }

    @Test
    public void readersReplay() throws Exception {
        var s = new StringReader("abc");
        assertEquals("abc", readAll(s));
        assertEquals("abc", readAll(s.replay()));
        var sb = new StringBuilder("de");
        var sbr = new StringBuilderReader(sb);
        assertEquals("de", readAll(sbr));
        // Text appended after the first read shows up on replay, so replay reads the builder as it
        // is then.
        sb.append("f");
        assertEquals("def", readAll(sbr.replay()));
    }

    @Test
    public void teeReaderCopiesWhatWasRead() throws Exception {
        var copy = new StringBuilderWriter();
        var tee = new TeeReader(new StringReader("abcdef"), copy);
        var buf = new char[3];
        assertEquals(3, tee.read(buf, 0, 3));
        // The single-character read is copied too, and nothing beyond what was read: the copy
        // holds "abcd".
        assertEquals('d', tee.read());
        assertEquals("abcd", copy.toString());
    }
}
