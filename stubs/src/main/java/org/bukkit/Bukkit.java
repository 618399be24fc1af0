// Stand-in for the Bukkit API (no registry serves it): only what PairLimitPlugin calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.ScoreboardManager;
import standin.Host;

public final class Bukkit {
    /** The running stand-in server; it plays the plugin manager and the scheduler too. */
    public static Host host;

    public static ScoreboardManager getScoreboardManager() { return host.scoreboards; }
    public static Host getPluginManager() { return host; }
    public static Host getScheduler() { return host; }
    public static Collection<Player> getOnlinePlayers() { return host.online; }

    public static Player getPlayer(UUID id) {
        for (Player p : host.online) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    public static BossBar createBossBar(String title, BarColor color, BarStyle style) {
        BossBar bar = new BossBar(title, color);
        host.bars.add(bar);
        return bar;
    }
}
