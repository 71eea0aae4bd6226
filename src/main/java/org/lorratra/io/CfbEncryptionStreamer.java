/*
 * Declares an empty public class with no fields or methods.
 */
package org.lorratra.io;

public class CfbEncryptionStreamer {
}
