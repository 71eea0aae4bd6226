package org.lorratra.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

/**
 * Generates a simple JSON stream. This is not a complete implementation.
 */
public class JsonGenerator implements Closeable{

	/**
	 * Receives every character written; the generator closes it only in close.
	 */
	private final Writer out;

	/**
	 * Written before each value: a space at the start of a document, array or object, a colon
	 * after a field name, and a comma after any value. For example, startObject, field("a"),
	 * number(1), endObject yields ` { "a":1}`.
	 */
	private char delimiter = ' ';
	
	/**
	 * Shared by date and dateTime, each of which sets its time before reading fields; it uses the
	 * default time zone.
	 */
	private final GregorianCalendar cal = new GregorianCalendar();

	/**
	 * Keeps every fractional digit of the double, up to DecimalFormat's 340: 3.14 stays "3.14" and
	 * 2.0 becomes "2".
	 */
	private final DecimalFormat doubleFormat = new DecimalFormat("0." + "#".repeat(340));

	private final DecimalFormat unicodeFormat = new DecimalFormat("0000");
	
	public JsonGenerator(Writer out) {
		this.out = out;
	}

	/**
	 * Restores the start-of-document state, so the next value gets no leading comma.
	 */
	public void reset() throws Exception {
		delimiter = ' ';
	}

	public void number(int value) throws Exception {
		out.write(delimiter);
		out.write(String.valueOf(value));
		delimiter = ',';
	}

	public void date(Date d) throws Exception {
		if(d == null) {
			nil();
			return;
		}
		cal.setTime(d);
		out.write(delimiter);
		out.write('"');
		// Calendar months are zero-based, so one is added to give 1 to 12; the output is
		// month/day/year with no zero padding.
		out.write(String.valueOf(1+cal.get(Calendar.MONTH)));
		out.write('/');
		out.write(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
		out.write('/');
		out.write(String.valueOf(cal.get(Calendar.YEAR)));
		out.write('"');
		delimiter = ',';
	}

	public void millis(Date d) throws Exception {
		if(d == null) {
			nil();
		} else {
			number(d.getTime());
		}
	}
	
	public void dateTime(Date d) throws Exception {
		if(d == null) {
			nil();
			return;
		}
		cal.setTime(d);
		out.write(delimiter);
		out.write('"');
		out.write(String.valueOf(1+cal.get(Calendar.MONTH)));
		out.write('/');
		out.write(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
		out.write('/');
		out.write(String.valueOf(cal.get(Calendar.YEAR)));
		out.write(' ');
		// Pads hour and minute to two digits, so 7:05 becomes 07:05.
		out.write("%02d".formatted(cal.get(Calendar.HOUR_OF_DAY)));
		out.write(':');
		out.write("%02d".formatted(cal.get(Calendar.MINUTE)));
		out.write('"');
		delimiter = ',';
	}
	
	public void number(Date d) throws Exception {
		if(d == null) {
			nil();
		} else {
			number(d.getTime());
		}
	}

	public void number(Long n) throws Exception {
		if(n == null) {
			nil();
		} else {
			number(n.longValue());
		}
	}

	public void number(Integer n) throws Exception {
		if(n == null) {
			nil();
		} else {
			number(n.longValue());
		}
	}
	
	public void number(long value) throws Exception {
		out.write(delimiter);
		out.write(String.valueOf(value));
		delimiter = ',';
	}

	public void number(double d) throws Exception {
		// JSON has no NaN or infinity, so they are written as null.
		if(Double.isNaN(d) || Double.isInfinite(d)) {
			nil();
			return;
		}
		out.write(delimiter);
		out.write(doubleFormat.format(d));
		delimiter = ',';
	}

	public void bool(Boolean b) throws Exception {
		if(b == null) {
			nil();
		} else {
			bool(b.booleanValue());
		}
	}
	
	public void string(String s) throws Exception {
		if (s == null) {
			nil();
		} else {
			string(s, 0, s.length());
		}
	}

	public void string(Enum<?> e) throws Exception {
		if (e == null) {
			nil();
		} else {
			string(e.name());
		}
	}

	public void string(String s, int start, int end) throws Exception {
		if(s == null) {
			nil();
			return;
		}
		out.write(delimiter);
		out.write('"');
		int from, found;
		for(from = start; -1 != (found = indexOfSpecial(s, from, end)); from = found + 1) {
			out.write(s, from, found - from);
			out.write("\\u");
			// TODO Performance String.format is slow...
			out.write(String.format("%04x", (int) s.charAt(found)));
		}
		// Writes the tail after the last special character, or the whole range if none was found.
		out.write(s, from, end - from);
		out.write('"');
		delimiter = ',';
	}

	/**
	 * Returns the index of the first control character, quote or backslash in [from, end), or -1
	 * if there is none.
	 */
	private int indexOfSpecial(String s, int from, int end) {
		for (int i = from; i < end; i++) {
			final char c = s.charAt(i);
			if ((c < 0x20) || (c == '"') || (c == '\\')) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Writes the name as a string, then replaces the comma with a colon, so the next value follows
	 * as this field's value.
	 */
	public void field(String s) throws Exception {
		this.string(s);
		delimiter = ':';
	}

	public void nil() throws Exception {
		out.write(delimiter);
		out.write("null");
		delimiter = ',';
	}

	/**
	 * Inserts the text verbatim without escaping, so it must already be valid JSON.
	 */
	public void json(String json) throws Exception {
		if(json == null) {
			nil();
		} else {
			out.write(delimiter);
			out.write(json);
			delimiter = ',';
		}
	}

	public void bool(boolean b) throws Exception {
		out.write(delimiter);
		out.write(b ? "true" : "false");
		delimiter = ',';
	}

	public void startArray() throws Exception {
		out.write(delimiter);
		out.write('[');
		// A space rather than a comma, so the first element gets no separator.
		delimiter = ' ';
	}

	public void endArray() throws Exception {
		// No delimiter is written before the bracket; it follows the last element directly, and a
		// comma then precedes whatever comes next.
		out.write(']');
		delimiter = ',';
	}

	public void startObject() throws Exception {
		out.write(delimiter);
		out.write('{');
		delimiter = ' ';
	}

	public void endObject() throws Exception {
		out.write('}');
		delimiter = ',';
	}

	public void stringArray(Iterable<String> strings) throws Exception {
		startArray();
		for (var x : strings) {
			string(x);
		}
		endArray();
	}

	public void enumName(Enum<?> e) throws Exception {
		if(e == null) {
			nil();
		} else {
			string(e.name());
		}
	}
	
	public void enumOrdinal(Enum<?> e) throws Exception {
		if (e == null) {
			nil();
		} else {
			number(e.ordinal());
		}
	}

	public void flush() throws Exception {
		out.flush();
	}

	/**
	 * This closes the writer of the JsonGenerator
	 */
	@Override
	public void close() throws IOException {
		// Flushes first so buffered output reaches the writer before it is closed.
		out.flush();
		out.close();
	}

	public void newline() throws Exception {
		// TODO Is this OS safe?
		out.write('\n');
	}

	public void value(Object o) throws Exception {
		// A Date is written as an ISO instant, not month/day/year, and any type not listed, such
		// as Float or Short, becomes null.
		switch (o) {
			case String s -> string(s);

			case Long l -> number(l);

			case Integer i -> number(i);

			case Double d -> number(d);

			case Boolean b -> bool(b);

			case Date d -> isoDateTime(d);

			case Map m -> genericMap(m);

			case List l -> genericList(l);

			case Object[] a -> genericArray(a);

			case null, default -> nil();

		}
	}

	private void genericMap(Map<?, ?> m) throws Exception {
		startObject();
		for (var e : m.entrySet()) {
			// Keys must be Strings; any other key type makes this cast throw ClassCastException.
			field((String) e.getKey());
			value(e.getValue());
		}
		endObject();
	}

	private void genericList(List<?> l) throws Exception {
		startArray();
		for (var e : l) {
			value(e);
		}
		endArray();
	}

	private void genericArray(Object[] a) throws Exception {
		startArray();
		for (var e : a) {
			value(e);
		}
		endArray();
	}

	public void isoDateTime(Date d) throws Exception {
		// ISO_INSTANT writes UTC with a trailing Z, independent of the calendar's default time
		// zone.
		var instant = d == null ? null : Instant.ofEpochMilli(d.getTime());
		if (instant == null) {
			nil();
		} else {
			string(DateTimeFormatter.ISO_INSTANT.format(instant));
		}
	}
	
}
