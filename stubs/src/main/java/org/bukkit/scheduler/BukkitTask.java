// Stand-in for the Bukkit API (no registry serves it): only what PairLimitPlugin calls.
package org.bukkit.scheduler;

public class BukkitTask {
    public final Runnable task;
    public final long period;
    /** The server tick of the next run; period 0 runs once. */
    public long next;
    public boolean cancelled;

    public BukkitTask(Runnable task, long next, long period) {
        this.task = task; this.next = next; this.period = period;
    }

    public void cancel() { cancelled = true; }
}
