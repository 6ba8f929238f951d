// Stand-in for the WorldGuard plug-in: only what GUI4ProtectionStones calls; not the real WorldGuard.
package com.sk89q.worldguard.protection.flags;

/** A flag that either allows or denies something in a region. */
public class StateFlag extends Flag<StateFlag.State> {

    public enum State {
        ALLOW,
        DENY
    }

    public StateFlag(String name) {
        super(name);
    }
}
