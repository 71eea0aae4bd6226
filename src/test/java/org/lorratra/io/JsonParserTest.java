/*
 * Exercises JsonParser over in-memory and slow readers: whole values read into maps and lists,
 * step-by-step navigation with bracket and skip calls, the nullable and default readers, dates in
 * several forms, and error messages that give the character offset. Whole numbers come back as
 * Long and decimals as Double.
 */
package org.lorratra.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.FilterReader;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JsonParserTest {

    /**
     * A parser reads nothing until reset gives it a reader.
     */
    private static JsonParser parser(String json) {
        var p = new JsonParser();
        p.reset(new StringReader(json));
        return p;
    }

    @Test
    public void valueReadsANestedDocument() throws Exception {
        var p = parser("{\"a\": [1, \"x\\n\\u0041\", {\"b\": null}], \"c\": true, \"d\": {\"e\": -2, \"f\": 1.5}}");
        var expected = Map.of(
                "a", List.of(1L, "x\nA", Collections.singletonMap("b", null)),
                "c", true,
                "d", Map.of("e", -2L, "f", 1.5));
        assertEquals(expected, p.value());
    }

    @Test
    public void readsWordsFromAReaderThatGivesOneCharacterAtATime() throws Exception {
        var p = new JsonParser();
        // Returning at most one character per read forces words such as true, null and false and
        // the number to be put together across reads.
        p.reset(new FilterReader(new StringReader("[true, null, false, 1]")) {
            @Override
            public int read(char[] cbuf, int off, int len) throws IOException {
                return super.read(cbuf, off, Math.min(len, 1));
            }
        });
        assertEquals(Arrays.asList(true, null, false, 1L), p.value());
    }

    @Test
    public void decimalsKeepTheirSign() throws Exception {
        // An exponent makes a Double even when the value is whole (1.5e2 gives 150.0), while a
        // plain 7 stays Long.
        assertEquals(List.of(-1.5, -0.25, 3.14159, 150.0, -0.0025, 7L), parser("[-1.5, -0.25, 3.14159, 1.5e2, -2.5E-3, 7]").value());
        assertEquals(-0.25, parser("-0.25").doubleValue(), 0);
        assertEquals(-1.5, parser("-1.5").numberValue());
    }

    @Test
    public void skipsDownToOneValue() throws Exception {
        var p = parser("{\"header\": {\"q\": [1, {\"x\": 2}]}, \"response\": {\"start\": 0, \"numFound\": 3,"
                + " \"docs\": [{\"id\": \"a\"}]}}");
        p.bracket('{');
        // Skipping into response passes over the whole header object, including its nested array
        // and object.
        p.skipIntoObject("response");
        p.skipToKey("numFound");
        assertEquals(3, p.longValue());
        p.skipIntoArray("docs");
        p.bracket('{');
        // string() reads keys as well as values.
        assertEquals("id", p.string());
        assertEquals("a", p.string());
        // At the end of the object trySkipToKey returns false instead of throwing as skipToKey
        // does.
        assertFalse(p.trySkipToKey("other"));
    }

    @Test
    public void nullableReadersGiveNullOrTheDefault() throws Exception {
        // Each of the eight calls below takes one null; the closing bracket then proves exactly
        // eight were consumed.
        var p = parser("[null, null, null, null, null, null, null, null]");
        p.bracket('[');
        assertNull(p.stringOrNull());
        assertNull(p.longOrNull());
        assertNull(p.intOrNull());
        assertNull(p.boolOrNull());
        assertNull(p.enumOrNull(Thread.State::valueOf));
        assertNull(p.indexedOrNull(new String[] {"a"}));
        assertEquals(7, p.longOrDefault(7));
        assertEquals(true, p.boolOrDefault(true));
        assertEquals(true, p.tryBracket(']'));
    }

    @Test
    public void readsDates() throws Exception {
        // The ISO string without milliseconds, the m/d/yyyy form read by date2 in the default time
        // zone, the ISO string with milliseconds and the epoch number all resolve; the last two
        // give the same Timestamp.
        var p = parser("[\"2021-03-05T10:15:30Z\", \"3/5/2021\", \"2021-03-05T10:15:30.250Z\", 1614939330250, null]");
        p.bracket('[');
        assertEquals(new Date(1614939330000L), p.date());
        assertEquals(new GregorianCalendar(2021, 2, 5).getTimeInMillis(), p.date2().getTime());
        assertEquals(new Timestamp(1614939330250L), p.timestamp());
        assertEquals(new Timestamp(1614939330250L), p.timestamp());
        assertNull(p.timestamp());
    }

    @Test
    public void malformedInputFailsWithItsPosition() {
        // Offsets count the characters before the offending token: three spaces put 12 at 3, the
        // exponent runs out at 4, and the closing brace of {"a": 1} is at 7.
        assertEquals("At 0: expected '{' but found '['",
                assertThrows(RuntimeException.class, () -> parser("[1]").bracket('{')).getMessage());
        assertEquals("At 3: expected a string but found a number",
                assertThrows(RuntimeException.class, () -> parser("   12").string()).getMessage());
        assertEquals("At 4: expected a digit but found the end of input",
                assertThrows(RuntimeException.class, () -> parser("1.5e").doubleValue()).getMessage());
        var p = parser("{\"a\": 1}");
        // A failed skipToKey puts "Key not found: b" where the expected token would go.
        assertEquals("At 7: expected Key not found: b but found '}'",
                assertThrows(RuntimeException.class, () -> {
                    p.bracket('{');
                    p.skipToKey("b");
                }).getMessage());
    }
}
