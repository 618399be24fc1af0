// Stand-in for the Bukkit API (no registry serves it): only what PairLimitPlugin calls.
package org.bukkit.boss;

public enum BarColor { RED, YELLOW }
