// Stand-in for the Bukkit API (no registry serves it): only what PairLimitPlugin calls.
package org.bukkit.scoreboard;

import java.util.HashSet;
import java.util.Set;

public class Team {
    public final Set<String> entries = new HashSet<>();
    public String prefix = "", suffix = "";

    public void addEntry(String entry) { entries.add(entry); }
    public void setPrefix(String prefix) { this.prefix = prefix; }
    public void setSuffix(String suffix) { this.suffix = suffix; }
}
