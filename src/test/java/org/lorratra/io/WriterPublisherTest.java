/*
 * Checks that text written to WriterPublisher's writer reaches a Flow subscriber as UTF-8 bytes,
 * and that closing the writer completes the subscription.
 */
package org.lorratra.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class WriterPublisherTest {

    @Test
    public void subscriberReceivesTheTextAsUtf8() throws Exception {
        var wp = new WriterPublisher(16);
        var received = new ByteArrayOutputStream();
        var completed = new CompletableFuture<Void>();
        wp.publisher.subscribe(new Flow.Subscriber<ByteBuffer>() {
            private Flow.Subscription subscription;

            @Override
            public void onSubscribe(Flow.Subscription s) {
                subscription = s;
                // The subscriber asks for one buffer at a time and asks again in onNext, so
                // delivery follows demand.
                s.request(1);
            }

            @Override
            public void onNext(ByteBuffer b) {
                // Copies from the buffer's position for its remaining bytes, so a buffer whose
                // data does not start at index 0 is still copied correctly.
                received.write(b.array(), b.position(), b.remaining());
                subscription.request(1);
            }

            @Override
            public void onError(Throwable t) {
                completed.completeExceptionally(t);
            }

            @Override
            public void onComplete() {
                completed.complete(null);
            }
        });
        // Mixes one-, two-, three- and four-byte UTF-8 characters, the emoji being a surrogate
        // pair, and ends with a run of é, so multi-byte characters may fall across buffer
        // boundaries.
        var text = "plain ascii text, then é and € and 😀 ".repeat(3) + "ééééééééééééééé";
        wp.writer.write(text);
        wp.writer.close();
        // Waits at most five seconds; an onError makes get throw and fail the test.
        completed.get(5, TimeUnit.SECONDS);
        assertTrue(completed.isDone());
        assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), received.toByteArray());
    }
}
