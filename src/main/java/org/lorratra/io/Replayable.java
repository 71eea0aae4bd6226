/*
 * Rewinds a source to its start and returns it for rereading.
 */
package org.lorratra.io;

public interface Replayable<T> {
    T replay();
}
