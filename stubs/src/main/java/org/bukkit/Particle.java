// Stand-in for the Bukkit API (no registry serves it): only what PairLimitPlugin calls.
package org.bukkit;

public enum Particle {
    REDSTONE;

    public static class DustOptions {
        public DustOptions(Color color, float size) {}
    }
}
