/*
 * Pulls JSON values one at a time from a Reader and keeps one character of lookahead in
 * currentChar. Callers ask token() what comes next, then call the matching reader (bracket,
 * string, number, bool, nil) or skip it; value() builds whole lists and maps. Nesting is tracked
 * in a small byte stack: brackets push and pop, and each value read flips the low bit of the top
 * entry, which tells a key from a value inside objects. Commas, colons and whitespace are all
 * skipped the same way, so the stack decides structure, not the separators.
 */
package org.lorratra.io;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class JsonParser implements AutoCloseable {
	/**
	 * Each table is sized one past the highest character it maps ('f', 't' and ':'), so a
	 * character can index it directly after a bounds check.
	 */
	private static final byte[] HEX_LOOKUP = new byte[103];
	private static final byte[] ESCAPE_LOOKUP = new byte[117];
	private static final byte[] SKIP_LOOKUP = new byte[59];

	static {
		// The escape table starts as identity, so escapes such as \" \\ and \/ give the escaped
		// character itself; only the five letters below are remapped.
		for (var i = 0; i < ESCAPE_LOOKUP.length; i++) {
			ESCAPE_LOOKUP[i] = (byte) i;
		}
		ESCAPE_LOOKUP['n'] = '\n';
		ESCAPE_LOOKUP['r'] = '\r';
		ESCAPE_LOOKUP['t'] = '\t';
		ESCAPE_LOOKUP['b'] = '\b';
		ESCAPE_LOOKUP['f'] = '\f';

		HEX_LOOKUP['0'] = 0;
		HEX_LOOKUP['1'] = 1;
		HEX_LOOKUP['2'] = 2;
		HEX_LOOKUP['3'] = 3;
		HEX_LOOKUP['4'] = 4;
		HEX_LOOKUP['5'] = 5;
		HEX_LOOKUP['6'] = 6;
		HEX_LOOKUP['7'] = 7;
		HEX_LOOKUP['8'] = 8;
		HEX_LOOKUP['9'] = 9;
		HEX_LOOKUP['A'] = 10;
		HEX_LOOKUP['B'] = 11;
		HEX_LOOKUP['C'] = 12;
		HEX_LOOKUP['D'] = 13;
		HEX_LOOKUP['E'] = 14;
		HEX_LOOKUP['F'] = 15;
		HEX_LOOKUP['a'] = 10;
		HEX_LOOKUP['b'] = 11;
		HEX_LOOKUP['c'] = 12;
		HEX_LOOKUP['d'] = 13;
		HEX_LOOKUP['e'] = 14;
		HEX_LOOKUP['f'] = 15;

		SKIP_LOOKUP[' '] = 1;
		SKIP_LOOKUP['\t'] = 1;
		SKIP_LOOKUP['\n'] = 1;
		SKIP_LOOKUP['\r'] = 1;
		SKIP_LOOKUP[','] = 1;
		SKIP_LOOKUP[':'] = 1;
	}

	public Reader reader;

	/**
	 * Lookahead character, already read but not yet consumed, or -1 at end of input. Starting as a
	 * space makes the first _token() call read from the reader.
	 */
	private int currentChar = ' ';
	/**
	 * Counts consumed characters, so the lookahead sits at offset charPosition - 1; error messages
	 * report these offsets.
	 */
	private int charPosition = 0;

	private final StringBuilder tempBuilder = new StringBuilder();
	private final char[] scratch = new char[5];

	/**
	 * Set by readNumber() and its helpers, and read back right afterwards by longValue(),
	 * doubleValue() and numberValue().
	 */
	private int numDigits;
	private long significand;
	private long fraction;
	private int fractionLength;
	private int exponent;

	/**
	 * Nesting stack with entry 0 as the top level: an object pushes 2 and an array pushes 0. The
	 * low bit flips per value, so inside an object 2 means a key is next and 3 means a value is
	 * next. Twenty entries allow 19 levels.
	 */
	private final byte[] state = new byte[20];
	private int stateI = 0;

	/**
	 * Rebinds to a new reader and clears lookahead, position and depth so the instance can be
	 * reused.
	 */
	public void reset(Reader r) {
		reader = r;
		currentChar = ' ';
		charPosition = 0;
		stateI = 0;
	}

	/**
	 * Drains the rest of the reader into a string and swaps in a StringReader over it, so parsing
	 * can go on from the same place. The returned text begins after the lookahead already held in
	 * currentChar.
	 */
	public String readerContent() throws Exception {
		var sw = new StringWriter();
		reader.transferTo(sw);

		var s = sw.toString();
		reader = new StringReader(s);
		return s;
	}

	private int readChar() throws IOException {
		var c = reader.read();
		charPosition += (c < 0) ? 0 : 1;
		return c;
	}

	/**
	 * Returns the count read, which is below n or -1 near end of input; bool() and nil() treat a
	 * short count as end of input.
	 */
	private int readCharsIntoScratch(int n) throws IOException {
		var read = reader.read(scratch, 0, n);
		// A reader may give fewer characters than asked, so this reads on until n or the end.
		for (int r; read > 0 && read < n && (r = reader.read(scratch, read, n - read)) > 0; read += r);
		charPosition += Math.max(read, 0);
		return read;
	}

	/**
	 * Skips separators, then classifies the lookahead without consuming it: brackets, 'n' and -1
	 * come back as themselves, 'b' for true or false, '0' for a number, ':' for a string in an
	 * object's key position and '"' for any other string. Any other character throws.
	 */
	public int token() throws Exception {
		_token();
		return _currentCharType(true);
	}

	/**
	 * With doThrow false an unknown character is returned as itself, which lets expected()
	 * describe it.
	 */
	private int _currentCharType(boolean doThrow) {
		return switch (currentChar) {
			case -1, '{', '}', '[', ']', 'n' -> currentChar;
			case '"' -> (state[stateI] == 2) ? ':' : '"';
			case 't', 'f' -> 'b'; // boolean
			default -> {
				if (Character.isDigit(currentChar) || currentChar == '-') {
					yield '0'; // number
				} else {
					if (doThrow) throw new RuntimeException("At %d: Unexpected character: '%c'".formatted(charPosition, currentChar));
					yield currentChar;
				}
			}
		};
	}

	private void _token() throws IOException {
		while (currentChar != -1 && currentChar < SKIP_LOOKUP.length && SKIP_LOOKUP[currentChar] == 1) {
			currentChar = readChar();
		}
	}

	// SKIP

	public void skipToken() throws Exception {
		// Brackets are consumed one at a time, so a whole container is skipped only through
		// skipObj(); at end of input nothing is consumed.
		switch (token()) {
			case '{', '[', '}', ']':
				_bracket((char) 0);
				break;
			case 'n':
				nil();
				break;
			case 'b':
				bool();
				break;
			case '0':
				readNumber();
				break;
			case '"', ':':
				skipString();
				break;
			default:
				break;
		}
	}

	public void skipObj() throws Exception {
		// Records the depth first; if the first token opened a container, tokens are skipped until
		// that depth returns. For "[1,[2]]" from depth 0: '[' gives 1, then 1, '[' gives 2, then
		// 2, ']' gives 1, ']' gives 0 and the loop ends.
		var currentStateI = stateI;
		skipToken();
		while (stateI > currentStateI) {
			skipToken();
		}
	}

	// BRACKET

	public char bracket() throws Exception {
		return bracket((char) 0);
	}

	public char bracket(char e) throws Exception {
		_token();
		return _bracket(e);
	}

	/**
	 * An e of 0 accepts any bracket; otherwise the lookahead must equal e.
	 */
	private char _bracket(char e) throws Exception {
		var b = currentChar;
		if (e != 0 && b != e) {
			expected("'" + e + "'");
		}
		switch (b) {
			case '{':
				checkDepth();
				state[++stateI] = 2;
				break;
			case '[':
				checkDepth();
				state[++stateI] = 0;
				break;
			case '}':
			case ']':
				if (stateI <= 0) throw new RuntimeException("At %d: Unexpected character: '%c'".formatted(charPosition, b));
				// Pops, then flips the parent's low bit so the closed container counts as one
				// value in the parent.
				state[--stateI] ^= 1;
				break;
			default:
				expected("a bracket");
		}
		currentChar = readChar();
		return (char) b;
	}

	/**
	 * Keeps stateI at 19 or below with the 20-entry stack, since index 0 is the top level.
	 */
	private void checkDepth() {
		if (stateI + 1 >= state.length) {
			throw new RuntimeException("At %d: nesting deeper than %d levels".formatted(charPosition, state.length - 1));
		}
	}

	// BOOLEAN

	public Boolean boolOrNull() throws Exception {
		return switch (token()) {
			case 'n' -> _nil();
			case 'b' -> bool();
			default -> expected("a boolean or null");
		};
	}

	public Boolean boolOrDefault(boolean def) throws Exception {
		return switch (token()) {
			case 'n' -> { nil(); yield def; }
			case 'b' -> bool();
			default -> expected("a boolean or null");
		};
	}

	public boolean bool() throws Exception {
		_token();
		if (_currentCharType(false) != 'b') expected("a boolean");
		state[stateI] ^= 1;

		// The lookahead is the 't' or 'f'. Reading 4 or 5 more characters takes the rest of the
		// literal plus the character after it, which becomes the new lookahead; a short read means
		// the input ended.
		var ret = currentChar == 't';
		var n = (ret) ? 4 : 5;
		var read = readCharsIntoScratch(n);
		if (read < n) currentChar = -1;
		else currentChar = scratch[n - 1];

		return ret;
	}

	public void nil() throws Exception {
		_token();
		if (_currentCharType(false) != 'n') expected("null");
		state[stateI] ^= 1;

		// The lookahead is the 'n'; four more reads take the rest of the literal and the character
		// that follows it.
		var read = readCharsIntoScratch(4);
		if (read < 4) currentChar = -1;
		else currentChar = scratch[3];
	}

	// NUMBER

	public long longValue() throws Exception {
		// Uses only the integer part, multiplied by ten once per positive exponent: "12e2" gives
		// 12 * 10 * 10 = 1200, while "1.9" gives 1.
		_token();
		readNumber();
		var n = significand;
		for (var e = exponent; e > 0; e--) {
			n *= 10;
		}
		return n;
	}

	public double doubleValue() throws Exception {
		_token();
		readNumber();
		// For "-0.5e2" the parts are significand 0, fraction -5, fractionLength 1 and exponent 2,
		// giving 0 * 100 + -5 * 10^1 = -50.0.
		return significand * Math.pow(10, exponent) + fraction * Math.pow(10, exponent - fractionLength);
	}

	public Number numberValue() throws Exception {
		_token();
		readNumber();
		// A plain integer such as "42" comes back as a Long; anything with a fraction or exponent,
		// even "1.0", comes back as a Double.
		if (exponent == 0 && fractionLength == 0) {
			return significand;
		} else {
			return significand * Math.pow(10, exponent) + fraction * Math.pow(10, exponent - fractionLength);
		}
	}

	private void readNumber() throws Exception {
		// A number counts as one value, so the low bit flips as it does for any other scalar.
		state[stateI] ^= 1;

		fraction = 0;
		fractionLength = 0;
		exponent = 0;

		// The fraction takes the number's sign, which integer() keeps only for a non-zero part.
		var negative = currentChar == '-';
		significand = integer();

		if (currentChar == '.') {
			currentChar = readChar();
			// numDigits counts leading zeros, so "0.05" gives fraction 5 with fractionLength 2,
			// which is 5 * 10^-2.
			fraction = negative ? -digits() : digits();
			fractionLength = numDigits;
		}

		if (currentChar == 'e' || currentChar == 'E') {
			currentChar = readChar();

			var e = integer();
			// Clamping before the narrowing cast keeps a huge exponent from wrapping: "1e5000"
			// keeps exponent 1023.
			e = Math.min(e, 1023);
			e = Math.max(e, -1022);

			exponent = (int) e;
		}
	}

	/**
	 * Reads an optional sign and then the digits: "-7" gives -7 and "+7" gives 7.
	 */
	private long integer() throws Exception {
		var sign = 1;

		if (currentChar == '-') {
			sign = -1;
			currentChar = readChar();
		} else if (currentChar == '+') {
			currentChar = readChar();
		}

		return sign * digits();
	}

	/**
	 * Needs a digit at the lookahead, then accumulates digits until a non-digit, which becomes the
	 * new lookahead; numDigits ends as the count of digits read.
	 */
	private long digits() throws Exception {
		numDigits = 1;
		if (currentChar < '0' || '9' < currentChar) expected("a digit");

		var n = (long) (currentChar - '0');
		int c;
		while (true) {
			c = readChar();
			if (c < '0' || '9' < c) break;
			numDigits++;
			n = n * 10 + c - '0';
		}
		currentChar = c;
		return n;
	}

	// STRING

	public String string() throws Exception {
		_token();
		if (currentChar != '"') expected("a string");
		state[stateI] ^= 1;

		// The builder is shared across calls; toString() copies the result out before the next
		// call clears it.
		tempBuilder.setLength(0);
		while (true) {
			var x = readChar();
			if (x == -1 || x == '"') break;
			if (x == '\\') {
				x = readChar();
				if (x == 'u') {
					x = 0;
					for (var i = 0; i < 4; i++) {
						x <<= 4;
						var c = readChar();
						if (c < 0 || c >= HEX_LOOKUP.length) throw new Exception("Unexpected hex character: " + (char) c);
						x |= HEX_LOOKUP[c];
					}
				} else if (x < ESCAPE_LOOKUP.length) {
					x = ESCAPE_LOOKUP[x];
				}
			}
			tempBuilder.append((char) x);
		}

		// Reads past the closing quote so the lookahead becomes the character after the string.
		currentChar = readChar();
		return tempBuilder.toString();
	}

	/**
	 * The generic return type lets callers use it in switch expressions of any result type,
	 * although it always throws.
	 */
	@SuppressWarnings("SameReturnValue")
	private <T> T expected(String thing) throws Exception {
		// charPosition already counts the lookahead, so the lookahead's own offset is one less; at
		// end of input nothing was counted for it, hence the increment back.
		var pos = charPosition - 1;
		var found = switch (_currentCharType(false)) {
			case 'n' -> "null";
			case '"', ':' -> "a string";
			case '0' -> "a number";
			case 'b' -> "a boolean";
			case -1 -> {
				pos++;
				yield "the end of input";
			}
			default -> "'" + (char) currentChar + "'";
		};
		throw new RuntimeException("At %d: expected %s but found %s".formatted(pos, thing, found));
	}

	private void skipString() throws Exception {
		state[stateI] ^= 1;

		while (true) {
			var x = readChar();
			if (x == -1 || x == '"') break;
			if (x == '\\') {
				x = readChar();
				if (x == 'u') {
					readCharsIntoScratch(4);
				}
			}
		}
		currentChar = readChar();
	}

	// SKIP INDEXING

	public boolean trySkipToKey(String key) throws Exception {
		// Called with the object already open. Reads each key and skips the value when the key
		// does not match; on a match the key is consumed and its value comes next. On '}' or end
		// of input it returns false, with the '}' still unread.
		int t;
		while ((t = token()) != -1 && t != '}') {
			if (string().equals(key)) return true;
			skipObj();
		}
		return false;
	}

	public void skipToKey(String key) throws Exception {
		if (!trySkipToKey(key)) expected("Key not found: " + key);
	}

	public void skipIntoObject(String key) throws Exception {
		skipToKey(key);
		bracket('{');
	}

	public void skipIntoArray(String key) throws Exception {
		skipToKey(key);
		bracket('[');
	}

	public boolean trySkipIntoObject(String key) throws Exception {
		if (!trySkipToKey(key)) {
			return false;
		}
		bracket('{');
		return true;
	}

	// TRY BRACKET

	public boolean tryBracket(char c) throws Exception {
		// Consumes c and returns true when c is next. End of input also returns true, so loops
		// ending on it stop on truncated input; any other token is left in place and gives false.
		var t = token();
		if (t != c) {
			return t == -1;
		}
		bracket();
		return true;
	}

	/**
	 * Unlike tryBracket, end of input gives false here.
	 */
	public boolean tryBracketNotEOF(char c) throws Exception {
		var t = token();
		if (t != c) {
			return false;
		}
		bracket();
		return true;
	}

	// NULLABLE

	private <T> T _nil() throws Exception {
		nil();
		return null;
	}

	public String stringOrNull() throws Exception {
		return switch (token()) {
			case 'n' -> _nil();
			// End of input also gives null and consumes nothing.
			case -1 -> null;
			default -> string();
		};
	}

	public <T> T enumOrNull(Function<String, T> valueOf) throws Exception {
		return switch (token()) {
			case 'n' -> _nil();
			case -1 -> null;
			default -> valueOf.apply(string());
		};
	}

	public <T> T indexedOrNull(T[] array) throws Exception {
		return switch (token()) {
			case 'n' -> _nil();
			case -1 -> null;
			default -> {
				var index = longValue();
				// The number is read as a long and must index the array, in the range 0 to length
				// - 1.
				if (index < 0 || index >= array.length) {
					throw new RuntimeException("At %d: index out of range: %d".formatted(charPosition, index));
				}
				yield array[(int) index];
			}
		};
	}

	public Integer intOrNull() throws Exception {
		var l = longOrNull();
		// The cast keeps only the low 32 bits of a value outside the int range.
		return (l == null) ? null : (int) (long) l;
	}

	public Long longOrNull() throws Exception {
		return switch (token()) {
			case 'n' -> _nil();
			case -1 -> null;
			default -> longValue();
		};
	}

	public long longOrDefault(long def) throws Exception {
		return switch (token()) {
			// End of input and null both give def.
			case -1 -> def;
			case 'n' -> { nil(); yield def; }
			default -> longValue();
		};
	}

	// SQL

	public Date date2() throws Exception {
		String str = stringOrNull();
		if (str == null) return null;

		// Expects month/day/year with a 1-based month, and GregorianCalendar takes months 0-based,
		// hence the - 1. Text without two slashes gives null; the result is midnight in the
		// default time zone.
		int i = str.indexOf('/');
		int j = str.indexOf('/', i + 1);
		int k = str.length();
		if (i != -1 && j != -1) {
			int m = Integer.parseInt(str, 0, i, 10) - 1;
			int d = Integer.parseInt(str, i + 1, j, 10);
			int y = Integer.parseInt(str, j + 1, k, 10);
			return new Date(new GregorianCalendar(y, m, d).getTimeInMillis());
		} else {
			return null;
		}
	}

	// DATE TIME

	public java.util.Date date() throws Exception {
		var str = stringOrNull();
		if (str == null) return null;

		// Parses ISO-8601 instant text; text that does not match throws DateTimeParseException.
		var ta = DateTimeFormatter.ISO_INSTANT.parse(str);

		var milli = Instant.from(ta).toEpochMilli();
		return new java.util.Date(milli);
	}

	public Timestamp timestamp() throws Exception {
		var t = token();
		// A number is taken as epoch milliseconds; otherwise the value must be an ISO instant
		// string, and null or end of input gives null.
		if (t == '0') return new Timestamp(longValue());

		var str = stringOrNull();
		if (str == null) return null;

		var ta = DateTimeFormatter.ISO_INSTANT.parse(str);

		var milli = Instant.from(ta).toEpochMilli();
		return new Timestamp(milli);
	}

	@Override
	public void close() throws Exception {
		reader.close();
	}

	/**
	 * Drains and closes the reader, then sets the lookahead to end of input and the depth to 0, so
	 * later token() calls return -1.
	 */
	public void consume() throws Exception {
		reader.transferTo(Writer.nullWriter());
		reader.close();
		currentChar = -1;
		stateI = 0;
	}

	public <T> T nilWithReturn() throws Exception {
		nil();
		return null;
	}

	public void skipToObjEnd() throws Exception {
		// Each entry is a key and a value, hence two skips per round; the loop stops after
		// consuming '}' or at end of input.
		while (!tryBracket('}')) {
			skipObj();
			skipObj();
		}
	}

	public void skipToArrayEnd() throws Exception {
		while (!tryBracket(']')) {
			skipObj();
		}
	}

	public Object primitive() throws Exception {
		return switch (token()) {
			case '0' -> numberValue();
			case 'b' -> bool();
			case 'n' -> nilWithReturn();
			case '"' -> string();
			default -> expected("A string, null, number, or boolean");
		};
	}

	/**
	 * Builds values recursively: Long or Double, Boolean, null, String, List and Map.
	 */
	public Object value() throws Exception {
		return switch (token()) {
			case '0' -> numberValue();
			case 'b' -> bool();
			case 'n' -> nilWithReturn();
			case '"' -> string();
			case '[' -> valueList();
			case '{' -> valueObject();
			default -> expected("A string, null, number, boolean, array, or object");
		};
	}

	private List<Object> valueList() throws Exception {
		var l = new ArrayList<>();
		bracket('[');
		while (!tryBracket(']')) {
			l.add(value());
		}
		return l;
	}

	private Map<String, Object> valueObject() throws Exception {
		var m = new HashMap<String, Object>();
		bracket('{');
		while (!tryBracket('}')) {
			// A repeated key keeps its last value.
			m.put(string(), value());
		}
		return m;
	}

	public String primitiveToString() throws Exception {
		var o = primitive();
		return (o == null) ? null : o.toString();
	}
}
