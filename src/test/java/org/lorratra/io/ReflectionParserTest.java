/*
 * Checks that ReflectionParser.parse fills a class's public fields by key name: an unknown key
 * with nested content is skipped, count becomes an int, big keeps a value beyond int range, ids
 * becomes a List of Long and inner becomes a nested object.
 */
package org.lorratra.io;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class ReflectionParserTest {

    public static class Inner {
        public String v;
    }

    public static class Rec {
        public String name;
        public int count;
        public long big;
        public boolean ok;
        public List<Long> ids;
        public Inner inner;
    }

    @Test
    public void fillsPublicFields() throws Exception {
        var p = new JsonParser();
        // The unknown key comes before known fields, so skipping it must leave the parser at the
        // next key.
        p.reset(new StringReader("{\"name\": \"n\", \"unknown\": {\"x\": [1, 2]}, \"count\": 3, \"big\": 12345678901,"
                + " \"ok\": true, \"ids\": [4, 5], \"inner\": {\"v\": \"w\"}}"));
        var r = ReflectionParser.parse(Rec.class, p);
        assertEquals("n", r.name);
        assertEquals(3, r.count);
        assertEquals(12345678901L, r.big);
        assertEquals(true, r.ok);
        assertEquals(List.of(4L, 5L), r.ids);
        assertEquals("w", r.inner.v);
    }
}
