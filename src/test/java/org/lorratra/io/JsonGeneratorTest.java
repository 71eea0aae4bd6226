package org.lorratra.io;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;

import org.junit.Test;

public class JsonGeneratorTest {

    @Test
    public void valueWritesAMap() throws Exception {
        var m = new LinkedHashMap<String, Object>();
        m.put("text", "a\"b\\c\nd");
        m.put("long", 12L);
        m.put("flag", true);
        m.put("none", null);
        m.put("when", new Date(1000));
        m.put("list", Arrays.asList(1, "x", null));
        var w = new StringBuilderWriter();
        new JsonGenerator(w).value(m);
        assertEquals(" { \"text\":\"a\\u0022b\\u005cc\\u000ad\",\"long\":12,\"flag\":true,\"none\":null,"
                + "\"when\":\"1970-01-01T00:00:01Z\",\"list\":[ 1,\"x\",null]}", w.toString());
    }

    @Test
    public void decimalsRoundTrip() throws Exception {
        var p = new JsonParser();
        p.reset(new StringReader("[-1.5, -0.25, 3.14159, 0.125, 2.0, 1.5e2, -2.5E-3]"));
        var w = new StringBuilderWriter();
        var json = new JsonGenerator(w);
        json.value(p.value());
        json.number(Double.NaN);
        assertEquals(" [ -1.5,-0.25,3.14159,0.125,2,150,-0.0025],null", w.toString());
    }

    @Test
    public void writesDatesAsMonthDayYear() throws Exception {
        var d = new GregorianCalendar(2021, 2, 5, 9, 7).getTime();
        var w = new StringBuilderWriter();
        var json = new JsonGenerator(w);
        json.startArray();
        json.date(d);
        json.dateTime(d);
        json.date(null);
        json.endArray();
        assertEquals(" [ \"3/5/2021\",\"3/5/2021 09:07\",null]", w.toString());
    }
}
