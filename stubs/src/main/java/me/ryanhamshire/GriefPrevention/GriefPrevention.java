// Stand-in for the GriefPrevention API (me.ryanhamshire.GriefPrevention.GriefPrevention): the running instance and its data store.
package me.ryanhamshire.GriefPrevention;

public class GriefPrevention {

    /** Set when GriefPrevention starts; null while it is not running. */
    public static GriefPrevention instance;

    public DataStore dataStore = new DataStore();

    public GriefPrevention() {
        instance = this;
    }
}
