package org.lorratra.io;

import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Flow;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Provides a {@link Writer} that allows a content producer to push content,
 * which is obtained by subscribing to the provided {@link Flow.Publisher}.
 *
 */
public class WriterPublisher {
    private final CharsetEncoder encoder = StandardCharsets.UTF_8.newEncoder();
    private final CharBuffer temp;
    private Flow.Subscriber<? super ByteBuffer> subscriber;
    private long requested;
    private final Lock lock = new ReentrantLock();
    private final Condition moreRequests = lock.newCondition();
    private boolean cancelled;

    public WriterPublisher(int capacity) {
        temp = CharBuffer.allocate(capacity);
    }

    /** Subscription controlling request for content to push */
    public final Flow.Subscription subscription = new Flow.Subscription() {
        @Override
        public void request(long n) {
            lock.lock();
            try {
                // E.g. requested Long.MAX_VALUE plus 1 wraps negative, so max keeps Long.MAX_VALUE.
                requested = Math.max(requested, requested + n); // guards against overflow
                if (n > 0) moreRequests.signalAll();
            } finally {
                lock.unlock();
            }
        }
        @Override
        public void cancel() {
            cancelled = true;
            lock.lock();
            try {
                // wake a writer waiting for a request so it can see the cancellation
                moreRequests.signalAll();
            } finally {
                lock.unlock();
            }
        }
    };

    /** Publisher for the content buffers */
    public final Flow.Publisher<ByteBuffer> publisher = subscriber -> {
        if (this.subscriber != null) {
            subscriber.onError(new IllegalStateException("Can only subscribe once"));
            return;
        }
        this.subscriber = subscriber;
        subscriber.onSubscribe(subscription);
    };

    /** Character buffering writer pushing to the subscriber */
    public final Writer writer = new Writer() {
        @Override
        public void write(char[] cbuf, int off, int len) throws IOException {
            if (cancelled)
                return;
            while (len > 0) {
                int l = Math.min(temp.remaining(), len);
                temp.put(cbuf, off, l);
                off += l;
                len -= l;
                if (!temp.hasRemaining())
                    push();
                if (cancelled)
                    return;
            }
        }
        @Override
        public void flush() throws IOException {
            // One buffer may not hold the bytes of every buffered character, so this pushes until
            // the encoder no longer overflows.
            while (push());
        }
        @Override
        public void close() throws IOException {
            // Remaining buffered characters are pushed before completion is signalled.
            flush();
            subscriber.onComplete();
        }
    };

    /**
     * The push method encodes the leading portion of the shared character
     * buffer into bytes, acquires a request for one buffer and passes the
     * encoded buffer to the Subscriber, and finally compacts the character
     * buffer so it is ready for adding further characters. It tells whether
     * characters are left that did not fit the buffer.
     */
    private boolean push() throws IOException {
        if (cancelled)
            return false;
        temp.flip();
        // The byte buffer holds as many bytes as temp holds chars, but UTF-8 needs up to 3 bytes
        // per char, so encoding may stop early; e.g. capacity 4 fits one 3-byte char, and the rest
        // stays in temp for the next push.
        ByteBuffer b = ByteBuffer.allocate(temp.capacity());
        // endOfInput is false because more characters may follow, so a high surrogate at the end
        // is held back until its pair arrives.
        CoderResult r = encoder.encode(temp, b, false);
        quietlyThrowIfError(r);

        // Blocks the writing thread until the subscriber has demand; each request unit pays for
        // exactly one buffer.
        acquireRequest();
        if (cancelled)
            return false;
        b.flip();
        subscriber.onNext(b);
        // keeps any characters that were not encoded yet
        temp.compact();
        return r.isOverflow();
    }

    /**
     * The acquireRequest method acquires a request for one buffer, if there 
     * was one requested, otherwise, if there wasn't any, awaits one to be 
     * made.
     */
    private void acquireRequest() {
        lock.lock();
        try {
            // Loop rather than single wait, covering spurious wakeups and rechecking cancellation.
            while (requested <= 0 && !cancelled) {
                try {
                    moreRequests.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before wrapping, since callers only expect
                    // IOException.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                }
            }
            if (!cancelled)
                requested--;
        } finally {
            lock.unlock();
        }
    }

    private static void quietlyThrowIfError(CoderResult r) {
        try {
            // The encoder reports malformed input, such as a lone surrogate, instead of replacing
            // it.
            if (r.isError())
                r.throwException();
        } catch (CharacterCodingException e) {
            throw new RuntimeException("Error encoding text", e);
        }
    }
}
