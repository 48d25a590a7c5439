/*
 * Orders two UUIDs by compareTo so a pair gives the same first and second whichever order they
 * arrive in.
 */
package com.torvovio.utils;

import java.util.UUID;

public final class PairKey {
    private PairKey() {}

    public static UUID first(UUID a, UUID b) {
        return a.compareTo(b) <= 0 ? a : b;
    }

    public static UUID second(UUID a, UUID b) {
        return a.compareTo(b) <= 0 ? b : a;
    }
}
