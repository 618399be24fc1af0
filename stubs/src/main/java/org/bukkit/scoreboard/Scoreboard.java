// Stand-in for the Bukkit API (no registry serves it): only what PairLimitPlugin calls.
package org.bukkit.scoreboard;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Scoreboard {
    public final Map<String, Objective> objectives = new HashMap<>();
    public final Map<String, Team> teams = new HashMap<>();

    public Objective getObjective(String name) { return objectives.get(name); }
    public Team getTeam(String name) { return teams.get(name); }

    /**
     * A name already registered is silently replaced, unlike Bukkit, which throws
     * IllegalArgumentException for it; registerNewTeam does the same.
     */
    public Objective registerNewObjective(String name, String criteria, String displayName) {
        Objective o = new Objective(displayName);
        objectives.put(name, o);
        return o;
    }

    public Team registerNewTeam(String name) {
        Team t = new Team();
        teams.put(name, t);
        return t;
    }

    /** Every entry that has a score in some objective. */
    public Set<String> getEntries() {
        Set<String> entries = new HashSet<>();
        for (Objective o : objectives.values()) entries.addAll(o.scores.keySet());
        return entries;
    }

    public void resetScores(String entry) {
        for (Objective o : objectives.values()) o.scores.remove(entry);
    }
}
