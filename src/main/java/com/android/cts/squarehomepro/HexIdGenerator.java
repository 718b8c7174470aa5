/*
 * Produces hexadecimal id strings from a counter incremented once per call.
 */
package com.android.cts.squarehomepro;

public class HexIdGenerator {
    private static long nextId = System.currentTimeMillis();

    public static String nextHexId() {
        return Long.toHexString(nextId++);
    }
}
