/*
 * Shared numeric defaults and limits, kept as compile-time constants on a class that cannot be
 * instantiated.
 */
package com.torvovio.utils;

public final class Constants {
    public static final int DEFAULT_CACHE_SIZE = 1000;
    public static final int DEFAULT_CONNECTION_TIMEOUT = 5000;
    public static final int DEFAULT_READ_TIMEOUT = 5000;
    public static final int DEFAULT_FRIEND_LIMIT = 100;
    public static final int DEFAULT_PARTY_SIZE = 8;
    public static final int PROXIMITY_RANGE = 50;
    public static final int MAX_FRIEND_REQUESTS = 50;
    public static final int MAX_MESSAGE_SIZE = 32768;
    public static final long FRIEND_ADD_COOLDOWN = 1000;
    public static final long FRIEND_REQUEST_COOLDOWN = 5000;
    
    /**
     * Being the only constructor and private, it stops any instance from being created outside the
     * class.
     */
    private Constants() {}
}
