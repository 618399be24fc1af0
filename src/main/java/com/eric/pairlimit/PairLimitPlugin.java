/*
 * Enforces a maximum distance between every pair of online players and punishes pairs that stay
 * too far apart or in different worlds. Player movement events create or drop one state object per
 * unordered pair, stored in two maps under the same sorted pair key. A one-second repeating task
 * then ticks each state, which drives boss bars, sounds, titles, glowing and damage, and rebuilds
 * each player's private sidebar. A faster task draws red particle lines between pairs that are
 * over the limit. A shared stopwatch restarts shortly after any death, and two commands pause the
 * ticking of either kind of countdown.
 */
package com.eric.pairlimit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

public class PairLimitPlugin extends JavaPlugin implements Listener {

    /**
     * Distance countdowns keyed by makePairId, so each unordered pair has at most one entry;
     * entries exist only while the pair is in one world beyond maxDistance.
     */
    private final Map<String, CountdownState> countdowns = new HashMap<>();
    /**
     * Countdowns for pairs in different worlds, using the same pair keys as countdowns; onMove
     * removes a pair's entry here before it can add one to countdowns.
     */
    private final Map<String, DimensionCountdownState> dimensionCountdowns = new HashMap<>();

    /**
     * One private scoreboard per online player, keyed by the UUID string; entries for players no
     * longer online are pruned at the end of updateScoreboards.
     */
    private final Map<String, Scoreboard> playerScoreboards = new HashMap<>();

    // Timestamp (ms) de inicio del reloj de reset — todo el servidor lo comparte
    private long resetStartTime = -1;
    // Entradas fantasma para el cronómetro y el separador
    private static final String TIMER_ENTRY      = ChatColor.GREEN.toString();
    private static final String SEPARATOR_ENTRY  = ChatColor.AQUA.toString();

    /**
     * These initial values only last until onEnable calls loadConfig, which replaces them with the
     * config values or its own defaults.
     */
    private double maxDistance = 50.0;
    private double maxDistanceSq = maxDistance * maxDistance;
    private double thresholdDistanceSq = maxDistance * maxDistance * 0.81;
    private int countdownSeconds = 5;
    private double damagePerSecond = 3.0;

    private int dimensionCountdownSeconds = 60;
    private double dimensionalDamage = 3.0;
    /**
     * Kept so onDisable can cancel both repeating tasks.
     */
    private BukkitTask globalTask;
    private BukkitTask particleTask;
    private ScoreboardManager scoreboardManager;

    /**
     * Set by /dtime and /ptime; while true the matching process method returns before ticking, so
     * states stay in their maps with frozen timers and boss bars.
     */
    private boolean dimensionCountdownPaused = false;
    private boolean playerCountdownPaused = false;
    /**
     * Read from the config; when true each sidebar also shows the stopwatch line and a blank
     * separator.
     */
    private boolean playtime = false;

    @Override
    public void onEnable() {
        // Writes the bundled config only when none exists, so loadConfig below always has a file
        // to read.
        saveDefaultConfig();
        loadConfig();

        scoreboardManager = Bukkit.getScoreboardManager();

        Bukkit.getPluginManager().registerEvents(this, this);

        // Tarea de 1 segundo: cuentas regresivas + sidebars
        globalTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            processCountdowns();
            processDimensionCountdowns();
            updateScoreboards();
        }, 20L, 20L);

        // Partículas cada 5 ticks (~4 actualizaciones/seg)
        particleTask = Bukkit.getScheduler().runTaskTimer(this, this::drawAllParticleLines, 5L, 5L);

        // Starts the stopwatch at enable time, so the sidebar counts from server start until the
        // first death.
        startResetTimer();
        getLogger().info("PairLimit enabled.");
    }

    @Override
    public void onDisable() {
        // Tasks are cancelled first so no tick can recreate boss bars or effects while the maps
        // are being cleared.
        if (globalTask != null) globalTask.cancel();
        if (particleTask != null) particleTask.cancel();
        for (CountdownState cs : countdowns.values()) cs.cancelEffects();
        countdowns.clear();
        for (DimensionCountdownState dcs : dimensionCountdowns.values()) dcs.cancelEffects();
        dimensionCountdowns.clear();
        playerScoreboards.clear();
        // Restaurar scoreboard principal para todos
        if (scoreboardManager != null) {
            Scoreboard mainScoreboard = scoreboardManager.getMainScoreboard();
            if (mainScoreboard != null) {
                // Players otherwise keep the private boards from updateScoreboards after the
                // plugin is gone.
                for (Player p : Bukkit.getOnlinePlayers()) p.setScoreboard(mainScoreboard);
            }
        }
        getLogger().info("PairLimit disabled.");
    }

    private void loadConfig() {
        maxDistance = getConfig().getDouble("max-distance", 100.0);
        maxDistanceSq = maxDistance * maxDistance;
        // The comparison uses squared distances, so 0.81 = 0.9² of the squared limit is 90% of the
        // linear limit: max-distance 100 gives maxDistanceSq 10000 and a threshold of 8100,
        // reached at 90 blocks.
        thresholdDistanceSq = maxDistanceSq * 0.81; // 90% de la distancia máxima
        countdownSeconds = getConfig().getInt("countdown-seconds", 5);
        damagePerSecond = getConfig().getDouble("damage-per-second", 2.0);
        dimensionCountdownSeconds = getConfig().getInt("dimension-countdown-seconds", 60);
        dimensionalDamage = getConfig().getDouble("dimensional-damage", 5.0);
        playtime = getConfig().getBoolean("playtime", false);
    }

    // ================= SCOREBOARD =================

    private void updateScoreboards() {
        // Rebuilds every sidebar from scratch each second; currentPlayerIds records who is online
        // so boards of departed players can be dropped afterwards.
        Collection<? extends Player> onlinePlayers = Bukkit.getOnlinePlayers();
        Set<String> currentPlayerIds = new HashSet<>();
        String timerText = buildTimerText();

        for (Player player : onlinePlayers) {
            String playerId = player.getUniqueId().toString();
            currentPlayerIds.add(playerId);

            Scoreboard board = playerScoreboards.get(playerId);

            if (board == null) {
                board = scoreboardManager.getNewScoreboard();
                playerScoreboards.put(playerId, board);
            }

            // The objective is created only once per board; afterwards every entry is reset so
            // names of players who left or changed colour do not linger.
            Objective obj = board.getObjective("Distances");
            if (obj == null) {
                obj = board.registerNewObjective(
                        "Distances",
                        "dummy",
                        ChatColor.GOLD.toString() + ChatColor.BOLD + "Distances"
                );
                obj.setDisplaySlot(DisplaySlot.SIDEBAR);
            } else {
                // Iterates over a copy of the entries so resetting scores does not change the set
                // being looped over. This also clears the timer and separator lines, which are
                // added back below only when playtime is on.
                for (String entry : new ArrayList<>(board.getEntries())) {
                    board.resetScores(entry);
                }
            }

            if(playtime) {
                // ── Cronómetro ──
                Team timerTeam = board.getTeam("timer");
                // The entry is a bare colour code, which shows as an empty line; the visible
                // stopwatch text comes from the team prefix, so it can change every second without
                // creating new entries.
                if (timerTeam == null) { timerTeam = board.registerNewTeam("timer"); timerTeam.addEntry(TIMER_ENTRY); }
                timerTeam.setPrefix(timerText);
                timerTeam.setSuffix("");
                obj.getScore(TIMER_ENTRY).setScore(0);

                // ── Separador ──
                Team sepTeam = board.getTeam("sep");
                if (sepTeam == null) { sepTeam = board.registerNewTeam("sep"); sepTeam.addEntry(SEPARATOR_ENTRY); }
                sepTeam.setPrefix(""); sepTeam.setSuffix("");
                obj.getScore(SEPARATOR_ENTRY).setScore(0);
            }

            for (Player other : onlinePlayers) {
                if (other.getUniqueId().equals(player.getUniqueId())) continue;

                String label;
                int dist;

                // A player in another world gets a grey name and the score -1, which sorts them
                // below anyone with a real distance.
                if (!other.getWorld().equals(player.getWorld())) {
                    label = ChatColor.GRAY + other.getName();
                    dist = -1;
                } else {
                    // Distance is truncated to whole blocks. With max-distance 100, 80 is red
                    // (over 75), 60 is yellow (over 50), and exactly 50 stays green because the
                    // tests are strict.
                    dist = (int) player.getLocation().distance(other.getLocation());

                    if (dist > maxDistance * 0.75) {
                        label = ChatColor.RED + other.getName();
                    } else if (dist > maxDistance * 0.5) {
                        label = ChatColor.YELLOW + other.getName();
                    } else {
                        label = ChatColor.GREEN + other.getName();
                    }
                }

                // The coloured name is the entry itself, so each colour of the same name counts as
                // a separate entry; the reset above keeps only the current one.
                obj.getScore(label).setScore(dist);
            }

            player.setScoreboard(board);
        }

        // Limpiar scoreboards de jugadores desconectados
        playerScoreboards.keySet().removeIf(id -> !currentPlayerIds.contains(id));
    }

    private String buildTimerText() {
        // A negative start time means the stopwatch is stopped, shown as all zeros.
        if (resetStartTime < 0) return ChatColor.AQUA.toString() + ChatColor.BOLD + "⏱ 00:00:00";
        // Whole seconds since the start, split into hours, minutes and seconds: 3725 s gives 1 h,
        // (3725 % 3600) / 60 = 2 min and 3725 % 60 = 5 s, shown as 01:02:05.
        long elapsed = (System.currentTimeMillis() - resetStartTime) / 1000L;
        long h = elapsed / 3600;
        long m = (elapsed % 3600) / 60;
        long s = elapsed % 60;
        return String.format(ChatColor.AQUA.toString() + ChatColor.BOLD + "⏱ %02d:%02d:%02d", h, m, s);
    }

    // ================= PARTÍCULAS =================

    // REDSTONE con color rojo y tamaño 1.5
    private static final Particle.DustOptions DUST_RED =
            new Particle.DustOptions(Color.RED, 1.5f);

    /**
     * Lines are drawn only for pairs in a distance countdown, which means they are beyond the
     * limit; pairs that have lost a member or are in different worlds are skipped.
     */
    private void drawAllParticleLines() {
        for (CountdownState cs : countdowns.values()) {
            Player pa = Bukkit.getPlayer(cs.a);
            Player pb = Bukkit.getPlayer(cs.b);
            if (pa == null || pb == null) continue;
            if (!pa.isOnline() || !pb.isOnline()) continue;
            if (!pa.getWorld().equals(pb.getWorld())) continue;
            drawParticleLine(pa, pb);
        }
    }

    private void drawParticleLine(Player pa, Player pb) {
        Location locA = pa.getLocation();
        Location locB = pb.getLocation();

        double dx = locB.getX() - locA.getX();
        double dy = locB.getY() - locA.getY();
        double dz = locB.getZ() - locA.getZ();
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);

        // Un punto cada 2 bloques de distancia, máximo 150; nada si están demasiado cerca
        int steps = (int) Math.min(distance / 2.0, 150);
        if (steps < 1) return;

        // Un bloque por encima de los pies de ambos jugadores
        double eyeA = locA.getY() + 1.0;
        double eyeB = locB.getY() + 1.0;

        dx /= steps;
        // The vertical step comes from the two raised heights; the horizontal deltas are simply
        // divided, so point i lies i/steps of the way from A to B.
        dy = (eyeB - eyeA) / steps;
        dz /= steps;

        for (int i = 0; i <= steps; i++) {
            locA.getWorld().spawnParticle(
                    Particle.REDSTONE,
                    locA.getX() + dx * i,
                    eyeA + dy * i,
                    locA.getZ() + dz * i,
                    1, 0, 0, 0, 0,
                    DUST_RED
            );
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // Avisar al jugador
        e.getPlayer().sendMessage(ChatColor.GREEN + "You are connected with all players. Don't get too far away.");
    }

    // ================= RESET TIMER =================

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent e) {
        Player muerto = e.getPlayer();

        // Título para todos
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Timing arguments are ticks: 10 fade-in, 70 on screen, 20 fade-out.
            p.sendTitle(ChatColor.RED.toString() + ChatColor.BOLD + muerto.getName() + " HAS DIED", ChatColor.GRAY + "You will respawn in 5 seconds...", 10, 70, 20);
        }

        // Reiniciar el cronómetro tras 40 ticks (2 segundos)
        Bukkit.getScheduler().runTaskLater(this, () -> {
            stopResetTimer();
            startResetTimer();
        }, 40L);
    }

    private void startResetTimer() {
        resetStartTime = System.currentTimeMillis();
    }

    private void stopResetTimer() {
        resetStartTime = -1;
    }

    // ================= JUGADOR SALE =================

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();

        // Each state is cancelled before removal so its boss bars and, for distance countdowns,
        // the glowing and titles are taken off the players who remain.
        countdowns.values().removeIf(cs -> {
            if (cs.involves(id)) { cs.cancelEffects(); return true; }
            return false;
        });

        dimensionCountdowns.values().removeIf(dcs -> {
            if (dcs.involves(id)) { dcs.cancelEffects(); return true; }
            return false;
        });

        playerScoreboards.remove(id.toString());

        if (scoreboardManager != null) {
            Scoreboard main = scoreboardManager.getMainScoreboard();
            // Gives the leaving player the main scoreboard again in place of their private one.
            if (main != null) e.getPlayer().setScoreboard(main);
        }
    }

    // ================= MOVIMIENTO =================

    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        UUID id = p.getUniqueId();

        Location to = e.getTo();
        Location from = e.getFrom();

        // Moves within the same block, such as turning the head, are ignored; only block changes
        // re-check the pairs.
        if (to.getBlockX() == from.getBlockX()
                && to.getBlockY() == from.getBlockY()
                && to.getBlockZ() == from.getBlockZ()) return;

        for (Player other : Bukkit.getOnlinePlayers()) {
            if (other.equals(p)) continue;

            UUID oid = other.getUniqueId();
            // The key is the same whichever player moved, so both players' move events update one
            // shared state.
            String pairId = makePairId(id, oid);

            if (!other.getWorld().equals(p.getWorld())) {
                // computeIfAbsent builds the state, and so plays its alarm and shows its boss
                // bars, only the first time the pair is seen apart.
                dimensionCountdowns.computeIfAbsent(pairId, k -> new DimensionCountdownState(id, oid));
                continue;
            }

            // Back in one world, any dimension countdown for the pair ends and its boss bars are
            // removed before the distance check.
            DimensionCountdownState dcs = dimensionCountdowns.remove(pairId);
            if (dcs != null) dcs.cancelEffects();

            double distSq = p.getLocation().distanceSquared(other.getLocation());

            if (distSq > maxDistanceSq) {
                // As with the dimension map, the constructor's boss bars and glowing happen only
                // when the pair first goes over the limit; later moves leave the running countdown
                // alone.
                countdowns.computeIfAbsent(pairId, k -> new CountdownState(id, oid));
            } else {
                // Coming back within range ends the countdown at once and clears its glowing,
                // title and boss bars.
                CountdownState cs = countdowns.remove(pairId);
                if (cs != null) cs.cancelEffects();
                // From 90% of max-distance on, the warning sound plays before any countdown.
                if (distSq >= thresholdDistanceSq) { CountdownState.playWarningSound(p); CountdownState.playWarningSound(other); }
            }
        }
    }

    private String makePairId(UUID a, UUID b) {
        // Sorting the two UUIDs gives one key per unordered pair: (a, b) and (b, a) both become
        // the smaller UUID, a bar, then the larger.
        return a.compareTo(b) < 0
                ? a.toString() + "|" + b.toString()
                : b.toString() + "|" + a.toString();
    }

    // ================= COUNTDOWN DISTANCIA =================

    private void processCountdowns() {
        if(playerCountdownPaused) return;
        // Keys to drop are collected first and removed after the loop, because removing from a
        // HashMap while iterating over its entry set throws ConcurrentModificationException. A
        // state that returns false has already cancelled its own effects.
        List<String> toRemove = new ArrayList<>();

        for (Map.Entry<String, CountdownState> entry : countdowns.entrySet()) {
            boolean keep = entry.getValue().tick();
            if (!keep) toRemove.add(entry.getKey());
        }

        toRemove.forEach(countdowns::remove);
    }

    // ================= COUNTDOWN DIMENSION =================

    private void processDimensionCountdowns() {
        // Same pattern as processCountdowns, for pairs in different worlds.
        if(dimensionCountdownPaused) return;
        List<String> toRemove = new ArrayList<>();

        for (Map.Entry<String, DimensionCountdownState> entry : dimensionCountdowns.entrySet()) {
            boolean keep = entry.getValue().tick();
            if (!keep) toRemove.add(entry.getKey());
        }

        toRemove.forEach(dimensionCountdowns::remove);
    }

    /** Sonido de alarma dimensional al inicio del contador */
    private void playDimensionalAlarm(UUID a, UUID b) {
        // Plays louder and lower than the periodic alarm in tick. Members who are not found or not
        // online are skipped, and any IllegalArgumentException from the sound call is ignored.
        for (UUID uid : new UUID[]{a, b}) {
            Player p = Bukkit.getPlayer(uid);
            if (p == null || !p.isOnline()) continue;
            try {
                p.playSound(p.getLocation(), Sound.ENTITY_WITHER_SPAWN, 1.0f, 0.7f);
            } catch (IllegalArgumentException ignored) {}
        }
    }

    // ================= CLASES INTERNAS =================

    private class DimensionCountdownState {
        final UUID a, b;
        int remaining;
        boolean isDamaging = false;
        BossBar bossBarA, bossBarB;

        /**
         * Alarms sound whenever remaining is a multiple of this. Java's % gives 0 for negative
         * multiples too, so the alarm keeps sounding every 10 seconds during the damage phase.
         */
        private static final int ALARM_FREQUENCY = 10;

        DimensionCountdownState(UUID a, UUID b) {
            this.a = a; this.b = b;
            this.remaining = dimensionCountdownSeconds;

            Player pa = Bukkit.getPlayer(a);
            Player pb = Bukkit.getPlayer(b);

            // When either player cannot be found, no boss bars or alarm are created here; tick
            // creates the bars on its first run.
            if (pa != null && pb != null && pa.isOnline() && pb.isOnline()) {
                bossBarA = Bukkit.createBossBar("Diferent dimension: " + pb.getName(), BarColor.YELLOW, BarStyle.SOLID);
                bossBarA.setProgress(1.0);
                bossBarA.addPlayer(pa);

                bossBarB = Bukkit.createBossBar("Diferent dimension: " + pa.getName(), BarColor.YELLOW, BarStyle.SOLID);
                bossBarB.setProgress(1.0);
                bossBarB.addPlayer(pb);

                // Sonido al detectar que están en dimensiones distintas
                playDimensionalAlarm(a, b);
            }
        }

        boolean involves(UUID u) { return a.equals(u) || b.equals(u); }

        /**
         * Returns false, after cancelling the effects, once a member is missing or offline or both
         * are in one world again. With 60 seconds, ticks show 60 down to 1 with alarms at 60, 50
         * and so on; the tick with remaining 0 sets isDamaging without damage, and every later
         * tick damages both players.
         */
        boolean tick() {
            Player pa = Bukkit.getPlayer(a);
            Player pb = Bukkit.getPlayer(b);

            if (pa == null || pb == null || !pa.isOnline() || !pb.isOnline()) {
                cancelEffects(); return false;
            }

            if (pa.getWorld().equals(pb.getWorld())) {
                cancelEffects(); return false;
            }

            // Recreates bars that are missing because the constructor skipped them or
            // cancelEffects cleared them.
            if (bossBarA == null) {
                bossBarA = Bukkit.createBossBar(
                        "Dimensión diferente: " + pb.getName(),
                        BarColor.YELLOW, BarStyle.SOLID
                );
                bossBarA.addPlayer(pa);
            }

            if (bossBarB == null) {
                bossBarB = Bukkit.createBossBar(
                        "Dimensión diferente: " + pa.getName(),
                        BarColor.YELLOW, BarStyle.SOLID
                );
                bossBarB.addPlayer(pb);
            }

            if (!isDamaging) {
                if (remaining % ALARM_FREQUENCY == 0) {
                    playDimensionAlarmSound(pa);
                    playDimensionAlarmSound(pb);
                }

                // Clamped to the 0–1 range that boss bar progress accepts; 30 of 60 seconds shows
                // a half bar.
                double progress = Math.max(0, Math.min(1.0, (double) remaining / dimensionCountdownSeconds));
                if (bossBarA != null) bossBarA.setProgress(progress);
                if (bossBarB != null) bossBarB.setProgress(progress);

                if (remaining <= 0) {
                    isDamaging = true;
                } else {
                    remaining--;
                }
            } else {
                if (bossBarA != null) bossBarA.setProgress(0.0);
                if (bossBarB != null) bossBarB.setProgress(0.0);

                if (remaining % ALARM_FREQUENCY == 0) {
                    playDimensionAlarmSound(pa);
                    playDimensionAlarmSound(pb);
                }
                // remaining keeps falling below zero here only so the modulo alarm above stays on
                // a 10-second rhythm.
                remaining--;

                // Unlike the distance countdown, both players take damage each second.
                if (pa.isOnline() && !pa.isDead()) pa.damage(dimensionalDamage);
                if (pb.isOnline() && !pb.isDead()) pb.damage(dimensionalDamage);
            }

            return true;
        }

        private void playDimensionAlarmSound(Player p) {
            try {
                p.playSound(p.getLocation(), Sound.ENTITY_WITHER_SPAWN, 0.5f, 1.2f);
            } catch (IllegalArgumentException ignored) {}
        }

        void cancelEffects() {
            // Players are removed from a copy of the bar's player list; the field is then nulled,
            // so a later tick would create a fresh bar.
            if (bossBarA != null) { new ArrayList<>(bossBarA.getPlayers()).forEach(bossBarA::removePlayer); bossBarA = null; }
            if (bossBarB != null) { new ArrayList<>(bossBarB.getPlayers()).forEach(bossBarB::removePlayer); bossBarB = null; }
        }
    }

    private class CountdownState {
        final UUID a, b;
        int remaining;
        boolean isDamaging = false;
        BossBar bossBarA, bossBarB;

        CountdownState(UUID a, UUID b) {
            this.a = a; this.b = b;
            this.remaining = countdownSeconds;

            Player pa = Bukkit.getPlayer(a);
            Player pb = Bukkit.getPlayer(b);

            // Effects start only if both players are online and in the same world; otherwise tick
            // applies them on its first run.
            if (pa != null && pb != null && pa.isOnline() && pb.isOnline() && pa.getWorld().equals(pb.getWorld())) {
                bossBarA = Bukkit.createBossBar("Away from " + pb.getName(), BarColor.RED, BarStyle.SOLID);
                bossBarA.setProgress(1.0);
                bossBarA.addPlayer(pa);

                bossBarB = Bukkit.createBossBar("Away from " + pa.getName(), BarColor.RED, BarStyle.SOLID);
                bossBarB.setProgress(1.0);
                bossBarB.addPlayer(pb);

                applyGlowing(pa);
                applyGlowing(pb);
            }
        }

        boolean involves(UUID u) { return a.equals(u) || b.equals(u); }

        /**
         * Returns false, after cancelling the effects, when a member is missing or offline, the
         * pair is in different worlds, or they are back within maxDistance. With countdownSeconds
         * 5 the bars show 1.0, 0.8, 0.6, 0.4, 0.2; the sixth tick shows 0 and starts the damage
         * phase, and damage begins on the seventh tick.
         */
        boolean tick() {
            Player pa = Bukkit.getPlayer(a);
            Player pb = Bukkit.getPlayer(b);

            if (pa == null || pb == null || !pa.isOnline() || !pb.isOnline()) {
                cancelEffects(); return false;
            }

            if (!pa.getWorld().equals(pb.getWorld())) {
                cancelEffects(); return false;
            }

            double distSq = pa.getLocation().distanceSquared(pb.getLocation());

            if (distSq <= maxDistanceSq) {
                cancelEffects(); return false;
            }

            // Sonido de advertencia a partir del 90% de la distancia máxima
            if (distSq >= thresholdDistanceSq) {
                playWarningSound(pa);
                playWarningSound(pb);
            }

            // The effect lasts 60 seconds but is reapplied every second, so it does not run out
            // while the countdown lasts.
            applyGlowing(pa);
            applyGlowing(pb);

            // Shown with no fades for 25 ticks, a little longer than the 20-tick period, so the
            // title stays on screen between ticks.
            pa.sendTitle(TITLE_GO_BACK, "", 0, 25, 0);
            pb.sendTitle(TITLE_GO_BACK, "", 0, 25, 0);

            if (bossBarA == null) {
                bossBarA = Bukkit.createBossBar("Away from " + pb.getName(), BarColor.RED, BarStyle.SOLID);
                bossBarA.addPlayer(pa);
            }

            if (bossBarB == null) {
                bossBarB = Bukkit.createBossBar("Away from " + pa.getName(), BarColor.RED, BarStyle.SOLID);
                bossBarB.addPlayer(pb);
            }

            if (!isDamaging) {
                // remaining equals the start value only on the first tick, so the danger sound
                // plays once per countdown.
                if (remaining == countdownSeconds) {
                    playDangerSound(pa);
                    playDangerSound(pb);
                }

                double progress = Math.max(0, Math.min(1.0, (double) remaining / countdownSeconds));
                if (bossBarA != null) bossBarA.setProgress(progress);
                if (bossBarB != null) bossBarB.setProgress(progress);

                if (remaining <= 0) {
                    isDamaging = true;
                } else {
                    remaining--;
                }
            } else {
                if (bossBarA != null) bossBarA.setProgress(0.0);
                if (bossBarB != null) bossBarB.setProgress(0.0);

                // Only one player is damaged per second. remaining no longer changes in this
                // phase, so damage continues until the pair is back in range.
                Player offender = pickMostIsolatedPlayer(pa, pb);
                if (offender != null && offender.isOnline() && !offender.isDead()) {
                    offender.damage(damagePerSecond);
                }
            }

            return true;
        }

        /**
         * The volume is low because onMove can call this on every block change for pairs between
         * 90% and 100% of the limit.
         */
        private static void playWarningSound(Player p) {
            if (p == null || !p.isOnline()) return;
            try {
                p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 0.25f, 1.2f);
            } catch (IllegalArgumentException ignored) {}
        }

        private void playDangerSound(Player p) {
            if (p == null || !p.isOnline()) return;
            try {
                p.playSound(p.getLocation(), Sound.ENTITY_ELDER_GUARDIAN_CURSE, 1.0f, 1.0f);
            } catch (IllegalArgumentException ignored) {}
        }

        /**
         * Removes glowing and clears the title for each member still online, whatever other pairs
         * they are in, then detaches and drops both boss bars.
         */
        void cancelEffects() {
            Player pa = Bukkit.getPlayer(a);
            Player pb = Bukkit.getPlayer(b);

            if (pa != null && pa.isOnline()) {
                pa.removePotionEffect(PotionEffectType.GLOWING);
                pa.resetTitle();
            }

            if (pb != null && pb.isOnline()) {
                pb.removePotionEffect(PotionEffectType.GLOWING);
                pb.resetTitle();
            }

            if (bossBarA != null) { new ArrayList<>(bossBarA.getPlayers()).forEach(bossBarA::removePlayer); bossBarA = null; }
            if (bossBarB != null) { new ArrayList<>(bossBarB.getPlayers()).forEach(bossBarB::removePlayer); bossBarB = null; }
        }

        private void applyGlowing(Player p) {
            // 20 * 60 = 1200 ticks, or 60 seconds, at amplifier 0, with no ambient flag and no
            // particles but with the icon shown.
            p.addPotionEffect(new PotionEffect(
                    PotionEffectType.GLOWING,
                    20 * 60,
                    0,
                    false,
                    false,
                    true
            ));
        }

        /**
         * The player whose summed distance to everyone else in their world is larger takes the
         * damage, and pa wins ties. With A at 0, B at 120 and C at 10 on one line, A sums 130 and
         * B sums 230, so B is hit.
         */
        private Player pickMostIsolatedPlayer(Player pa, Player pb) {
            double sumA = totalDistanceToOthers(pa);
            double sumB = totalDistanceToOthers(pb);
            return sumA >= sumB ? pa : pb;
        }

        private double totalDistanceToOthers(Player reference) {
            // A missing or offline player counts as 0, so the other member is picked unless they
            // also total 0.
            if (reference == null || !reference.isOnline()) return 0.0;

            double total = 0.0;
            Location refLoc = reference.getLocation();
            UUID refId = reference.getUniqueId();

            for (Player other : Bukkit.getOnlinePlayers()) {
                if (other.getUniqueId().equals(refId)) continue;
                if (!other.getWorld().equals(reference.getWorld())) continue;
                total += refLoc.distance(other.getLocation());
            }

            return total;
        }
    }

    /**
     * Shared title text sent every second to both members of a pair over the limit.
     */
    private static final String TITLE_GO_BACK = "GO BACK";

    // ================= COMANDOS =================

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Matches on the command's registered name, not the alias typed, so aliases reach the same
        // branches.
        String cmd = command.getName().toLowerCase(Locale.ROOT);

        if (cmd.equals("dtime")) {
            if (args.length != 1) {
                sender.sendMessage(ChatColor.YELLOW + "Use: /dtime stop|continue");
                return true;
            }

            // Pausing only stops ticking; onMove still creates and removes dimension countdowns,
            // and new ones start frozen at full time.
            if (args[0].equalsIgnoreCase("stop")) {
                dimensionCountdownPaused = true;
                sender.sendMessage(ChatColor.GREEN + "Dimension countdown stopped.");
            } else if (args[0].equalsIgnoreCase("continue") || args[0].equalsIgnoreCase("resume")) {
                dimensionCountdownPaused = false;
                sender.sendMessage(ChatColor.GREEN + "Dimension countdown resumed.");
            } else {
                sender.sendMessage(ChatColor.RED + "Unknown argument. Use stop|continue.");
            }

            return true;
        }

        if (cmd.equals("ptime")) {
            if (args.length != 1) {
                sender.sendMessage(ChatColor.YELLOW + "Use: /ptime stop|continue");
                return true;
            }

            // Same handling for distance countdowns; while paused, pairs keep their glowing and
            // boss bars, but no damage is dealt and no titles are sent.
            if (args[0].equalsIgnoreCase("stop")) {
                playerCountdownPaused = true;
                sender.sendMessage(ChatColor.GREEN + "Player countdown stopped.");
            } else if (args[0].equalsIgnoreCase("continue") || args[0].equalsIgnoreCase("resume")) {
                playerCountdownPaused = false;
                sender.sendMessage(ChatColor.GREEN + "Player countdown resumed.");
            } else {
                sender.sendMessage(ChatColor.RED + "Unknown argument. Use stop|continue.");
            }

            return true;
        }

        // Returning false for any other command makes Bukkit send that command's usage message.
        return false;
    }
}
