package org.lorratra.io;

import java.io.Reader;

/** Token lexer for CSV documents. */
public class CsvLexer {

	public static final int DELIMITER = 0;
	public static final int NEWLINE = 1;
	public static final int TEXT = 2;
	public static final int NEED_MORE = 3;
	public static final int END = 4;

	public final char delimiter;

	private final char quote;

	private final char escape;

	public final char[] array;

	// Start of the current token.
	public int i;

	// Current read position, end of the current token.
	public int j;

	// Number of valid chars in the array.
	public int l;

	private boolean inQuote;

	private boolean atEnd;

	// When a newline is found, a delimiter is returned first
	// and the newline on the following call.
	private int tokenSimState;

	// Used to read more text when needed.
	private Reader reader;

	public CsvLexer(
			char[] array,
			char delimiter,
			char quote,
			char escape) {
		this.array = array;
		this.delimiter = delimiter;
		this.quote = quote;
		this.escape = escape;
	}

	public void setReader(Reader reader) {
		this.reader = reader;
	}

	/**
	 * A newline is reported as DELIMITER and then NEWLINE on the following call, so every row's
	 * last field is closed by a delimiter token. NEED_MORE never reaches the caller, because more
	 * input is read until a real token or END appears.
	 */
	public int next() throws Exception {
		if (tokenSimState == NEWLINE) {
			tokenSimState = DELIMITER;
			return NEWLINE;
		}
		int tokenType = _next();
		while (tokenType == NEED_MORE) {
			read();
			tokenType = _next();
		}
		if (tokenType == NEWLINE) {
			tokenSimState = NEWLINE;
			return DELIMITER;
		}
		return tokenType;
	}

	private void read() throws Exception {
		// Moves the unconsumed tail to the front and then fills the rest from the reader. With
		// length 8, l = 8 and j = 5, three chars move to 0..2, l becomes 3 and up to 5 more are
		// read.
		System.arraycopy(array, j, array, 0, l - j);
		l -= j;
		i = 0;
		j = 0;
		int count = reader.read(array, l, array.length - l);
		// -1 marks end of input and adds nothing to l.
		atEnd = (count == -1);
		l += atEnd ? 0 : count;
	}

	private int _next() {
		i = j;
		do {
			if (j == l) {
				return atEnd ? END : NEED_MORE;
			}
			char c = array[j];
			// The escape char itself is dropped from the token. Two chars must be buffered, and an
			// escape as the very last char of the input ends lexing.
			if (c == escape) {
				if (j + 2 > l) {
					return atEnd ? END : NEED_MORE;
				}
				i = j + 1;
				j += 2;
			} else if (c == quote) {
				// The quote char is excluded from the token and flips quoted mode. Inside quotes,
				// delimiters and newlines are plain text.
				i = j + 1;
				j += 1;
				inQuote = !inQuote;
			} else if (!inQuote) {
				if (c == delimiter) {
					j += 1;
					return DELIMITER;
				}
				if ((c == '\n') || (c == '\r')) {
					if (c == '\r') {
						// CR needs one char of look-ahead to merge CRLF into one newline, except
						// at end of input.
						if (!atEnd) {
							if (j + 1 == l) {
								// Not enough look-ahead.
								return NEED_MORE;
							}
							if (array[j + 1] == '\n') {
								j += 2; // swallow DOS newlines.
							} else {
								j += 1; // standalone <cr> in Mac OS classic.
							}
						} else {
							j += 1;
						}
					} else {
						j += 1; // standalone <lf> in UNIX.
					}
					return NEWLINE;
				}
			}
			if (inQuote) {
				advanceToSpecialInQuote();
			} else {
				advanceToAnySpecial();
			}
		} while (i == j); // Continue if at start.

		return TEXT;
	}

	private void advanceToAnySpecial() {
		while (j < l) {
			char c = array[j];
			if ((c == quote) ||
					(c == escape) ||
					(c == delimiter) ||
					(c == '\n') ||
					(c == '\r')) {
				break;
			}
			j += 1;
		}
	}

	private void advanceToSpecialInQuote() {
		while (j < l) {
			char c = array[j];
			if ((c == quote) || (c == escape)) {
				break;
			}
			j += 1;
		}
	}

	/**
	 * Valid only until the next call that reads more input, since read() shifts the array.
	 */
	public String token() {
		return new String(array, i, j - i);
	}

	public void token(StringBuilder sb) {
		sb.append(array, i, j - i);
	}

}
