// Stand-in for the Bukkit API (no registry serves it): only what PairLimitPlugin calls.
package org.bukkit.scoreboard;

import java.util.HashMap;
import java.util.Map;

public class Objective {
    public final String displayName;
    public DisplaySlot slot;
    public final Map<String, Integer> scores = new HashMap<>();

    public Objective(String displayName) { this.displayName = displayName; }

    public void setDisplaySlot(DisplaySlot slot) { this.slot = slot; }
    public Score getScore(String entry) { return score -> scores.put(entry, score); }
}
