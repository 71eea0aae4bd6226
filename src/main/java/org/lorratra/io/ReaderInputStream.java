/*
 * Turns a Reader into a byte stream by encoding its characters with a CharsetEncoder through two
 * 512-slot buffers. The char buffer cc stays in write mode and holds characters the encoder has
 * not taken yet. The byte buffer bb stays in read mode between calls, and replay() rewinds the
 * whole chain when the reader can replay too.
 */
package org.lorratra.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;

public class ReaderInputStream extends InputStream implements Replayable<InputStream> {
	public Reader reader;
	public CharsetEncoder charset;

	private final CharBuffer cc = CharBuffer.allocate(512);
	private final ByteBuffer bb = ByteBuffer.allocate(512);

	public ReaderInputStream(Reader r, CharsetEncoder encoder) {
		reader = r;
		charset = encoder;
		bb.flip();
	}

	@Override
	public InputStream replay() {
		charset.reset();
		// Drops what was buffered but not read yet, leaving bb empty in read mode.
		cc.clear();
		bb.clear().flip();
		if (reader instanceof Replayable<?> r) {
			r.replay();
		}
		return this;
	}

	private boolean fill() throws IOException {
		var read = reader.read(cc);
		// Both buffers flip to the modes encoding needs and flip back afterwards; passing read ==
		// -1 tells the encoder that input has ended.
		bb.compact();
		cc.flip();
		var result = charset.encode(cc, bb, read == -1);
		// Text the encoder cannot take, such as a lone surrogate, fails the read.
		if (result.isError()) result.throwException();
		bb.flip();
		cc.compact();
		return bb.hasRemaining();
	}

	@Override
	public int read() throws IOException {
		if (!bb.hasRemaining() && !fill()) return -1;
		return bb.get() & 0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (!bb.hasRemaining() && !fill()) return -1;
		var n = 0;
		while (len > 0 && (bb.hasRemaining() || fill())) {
			var l = Math.min(len, bb.remaining());
			bb.get(b, off, l);
			n += l;
			len -= l;
			off += l;
		}
		return n;
	}
}
