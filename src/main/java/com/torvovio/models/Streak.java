package com.torvovio.models;

import java.util.UUID;

/**
 * A daily-interaction streak between two specific players.
 */
public class Streak {

    /**
     * The pair is stored in the order given; nothing here normalises A and B, so the same two
     * players could form two streak objects if callers swap them.
     */
    private final UUID uuidA;
    private final UUID uuidB;
    private int count;
    private int longest;
    /** Day number of the last interaction that counted toward the streak. */
    private long lastDay;
    /**
     * UUID of the player who sent an interaction on the current day;
     * null if neither player has interacted yet today.
     */
    private UUID senderToday;
    /** Day of the last missed-day warning. 0 = never warned. */
    private long warnedDay;

    public Streak(UUID uuidA, UUID uuidB) {
        this.uuidA = uuidA;
        this.uuidB = uuidB;
        this.count = 0;
        this.longest = 0;
        // Zero means no counted interaction yet; day numbers are assumed to start above zero.
        this.lastDay = 0;
        this.senderToday = null;
        // Zero is reserved for never warned, so day 0 cannot be recorded as a warning day.
        this.warnedDay = 0;
    }

    public UUID getUuidA() {
        return uuidA;
    }

    public UUID getUuidB() {
        return uuidB;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getLongest() {
        return longest;
    }

    /**
     * Longest is not raised automatically when count grows; callers must update it.
     */
    public void setLongest(int longest) {
        this.longest = longest;
    }

    public long getLastDay() {
        return lastDay;
    }

    public void setLastDay(long lastDay) {
        this.lastDay = lastDay;
    }

    public UUID getSenderToday() {
        return senderToday;
    }

    public void setSenderToday(UUID senderToday) {
        this.senderToday = senderToday;
    }

    public long getWarnedDay() {
        return warnedDay;
    }

    public void setWarnedDay(long warnedDay) {
        this.warnedDay = warnedDay;
    }

    /** Returns the partner of the given player in this streak. */
    public UUID other(UUID self) {
        // Any UUID that is not A, including null or a stranger, returns A, so callers must pass a
        // member of the pair.
        return uuidA.equals(self) ? uuidB : uuidA;
    }
}
