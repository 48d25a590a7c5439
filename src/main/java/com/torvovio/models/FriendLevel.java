package com.torvovio.models;

/**
 * Snapshot of a player's friendship level. Progress is {@code into/needed},
 * and 1.0 once maxed.
 */
public class FriendLevel {

    private final int points;
    private final int level;
    private final int into;
    private final int needed;
    private final boolean maxed;

    /**
     * No consistency between into, needed and maxed is checked here; the caller supplies all five
     * values as a finished snapshot.
     */
    public FriendLevel(int points, int level, int into, int needed, boolean maxed) {
        this.points = points;
        this.level = level;
        this.into = into;
        this.needed = needed;
        this.maxed = maxed;
    }

    public int getPoints() {
        return points;
    }

    public int getLevel() {
        return level;
    }

    public int getInto() {
        return into;
    }

    public int getNeeded() {
        return needed;
    }

    public boolean isMaxed() {
        return maxed;
    }

    /**
     * @return fraction toward next level, capped at 1.0; 1.0 when maxed or when nothing is needed.
     */
    public double getProgress() {
        // A zero or negative needed would divide by zero or yield a negative fraction, so it is
        // treated as complete.
        if (maxed || needed <= 0) {
            return 1.0;
        }
        // Integer division would truncate to 0, so both operands are widened to double; for
        // example, into 30 and needed 120 gives 0.25. The min guards against into exceeding
        // needed.
        return Math.min(1.0, (double) into / needed);
    }
}
