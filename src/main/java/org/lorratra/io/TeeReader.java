/*
 * Passes reads through to r and writes each character actually returned to w, so w gets a copy of
 * exactly what was read; closing closes both.
 */
package org.lorratra.io;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public class TeeReader extends Reader {
	public Reader r;
	public Writer w;

	public TeeReader(Reader r, Writer w) {
		this.r = r;
		this.w = w;
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		var n = r.read(cbuf, off, len);
		if (n > 0) w.write(cbuf, off, n);
		return n;
	}

	@Override
	public int read() throws IOException {
		var c = r.read();
		if (c != -1) w.write(c);
		return c;
	}

	@Override
	public void close() throws IOException {
		r.close();
		w.close();
	}
}
