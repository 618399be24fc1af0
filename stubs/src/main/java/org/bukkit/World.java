// Stand-in for the Bukkit API (no registry serves it): only what PairLimitPlugin calls.
package org.bukkit;

import java.io.PrintStream;

public class World {
    public final String name;
    // Particles of the current tick, summed into one line
    private Particle particle;
    private int count;
    private Location first, last;

    public World(String name) { this.name = name; }

    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
                                  double offsetX, double offsetY, double offsetZ, double extra, T data) {
        this.particle = particle;
        last = new Location(this, x, y, z);
        if (this.count == 0) first = last;
        this.count += count;
    }

    /** Prints the particles of the tick that ended, if any. */
    public void flush(PrintStream out) {
        if (count > 0) out.println("particles " + particle + " x" + count + " from " + first + " to " + last);
        count = 0;
    }
}
