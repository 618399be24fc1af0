// Stand-in for the Bukkit API (no registry serves it): only what PairLimitPlugin calls.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class BossBar {
    public final String title;
    public final BarColor color;
    public double progress = 1.0;
    private final List<Player> players = new ArrayList<>();

    public BossBar(String title, BarColor color) { this.title = title; this.color = color; }

    /**
     * Takes any value, unlike Bukkit, which rejects progress outside 0 to 1.
     */
    public void setProgress(double progress) { this.progress = progress; }
    public void addPlayer(Player p) { if (!players.contains(p)) players.add(p); }
    public void removePlayer(Player p) { players.remove(p); }
    public List<Player> getPlayers() { return players; }
}
