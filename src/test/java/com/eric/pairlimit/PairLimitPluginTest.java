/*
 * Runs the plugin end to end through Host: each test starts a fresh Host on a JUnit temporary
 * folder, types console lines such as join, move, tick, show, die, quit and slash commands, and
 * checks the text that players and the console printed. start has to run before run, since run
 * uses the host that start sets. Both clear the one shared buffer first, so each returned string
 * holds only the output of that call. Time passes only through "tick N" lines, except for the
 * playtime stopwatch, which needs a real pause.
 */
package com.eric.pairlimit;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Each feature through the plugin as the stand-in server loads it: plugin.yml, events, ticks, typed commands. */
class PairLimitPluginTest {
    /**
     * JUnit gives each test a new empty folder, so the plugin writes its default config.yml unless
     * the test has written one there first.
     */
    @TempDir
    File dir;
    /**
     * Shared by every Host a test starts; because start and run reset it, an assertion never sees
     * output from earlier calls.
     */
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private Host host;

    /** Starts a server that loads the plugin from plugin.yml on the classpath, its data folder in dir. */
    private String start() throws Exception {
        // Reset before the Host is built, so the returned text holds only what loading and
        // enabling printed.
        buf.reset();
        host = new Host(new PrintStream(buf, true, UTF_8));
        // The test class loader finds plugin.yml on the test classpath, and the data folder
        // becomes dir/<plugin name>, which is why the tests read PairLimit/config.yml.
        host.load(getClass().getClassLoader(), dir);
        return buf.toString(UTF_8);
    }

    /** Runs console lines and gives what they printed. */
    private String run(String... lines) {
        buf.reset();
        // Host.line prints a message for an unknown player or a malformed line instead of
        // throwing, so a typo in a test shows up in the output rather than as an exception.
        for (String line : lines) host.line(line);
        return buf.toString(UTF_8);
    }

    private static void assertContains(String out, String... parts) {
        // The message is a supplier, so it is built only on failure, and it prints the whole
        // output to show what came instead.
        for (String part : parts) assertTrue(out.contains(part), () -> "no \"" + part + "\" in:\n" + out);
    }

    private static int count(String out, String part) {
        // Counts non-overlapping matches by how much the text shrinks when they are removed: "x ab
        // ab" is 7 characters and "x  " is 3, and 4 / 2 gives 2. part must not be empty, or this
        // divides by zero.
        return (out.length() - out.replace(part, "").length()) / part.length();
    }

    @Test
    void enableWritesDefaultConfigAndNextStartReadsIt() throws Exception {
        assertContains(start(), "[PairLimit] PairLimit enabled.");
        Path config = dir.toPath().resolve("PairLimit/config.yml");
        String text = Files.readString(config);
        // Each key is matched with its trailing newline, so "max-distance: 100" could not also
        // pass on a longer number.
        assertContains(text, "max-distance: 100\n", "countdown-seconds: 5\n", "damage-per-second: 2.0\n",
                "dimension-countdown-seconds: 60\n", "dimensional-damage: 5.0\n", "playtime: false\n");
        // Under the default 100, Bob 11 blocks away leaves Alice with no effects.
        assertContains(run("join Alice", "join Bob", "move Bob 11 64 0", "show Alice"), "effects []");
        run("stop");

        // The saved file is edited and the plugin restarted on the same folder; the same 11 blocks
        // now trigger the bar, so the second start read the file instead of overwriting it.
        Files.writeString(config, text.replace("max-distance: 100", "max-distance: 10"));
        start();
        assertContains(run("join Alice", "join Bob", "move Bob 11 64 0", "show Alice"), "Alice bar Away from Bob RED 1.0");
    }

    @Test
    void joiningPlayerIsTold() throws Exception {
        start();
        assertContains(run("join Alice"), "Alice \u00a7aYou are connected with all players. Don't get too far away.");
    }

    @Test
    void playersApartGetCountdownThenDamageUntilTheyComeBack() throws Exception {
        start();
        run("join Alice", "join Bob");
        // 85 blocks is below 90 percent of 100, so no warning sound plays yet.
        assertFalse(run("move Bob 85 64 0").contains("sound"));
        // From 90% of max-distance the warning plays, with no countdown yet
        String near = run("move Bob 95 64 0", "show Alice");
        assertContains(near, "Alice sound BLOCK_NOTE_BLOCK_HAT", "Bob sound BLOCK_NOTE_BLOCK_HAT");
        assertFalse(near.contains(" bar "));
        // Just past 100 the bar appears at full progress and Alice glows, but her health is
        // untouched.
        assertContains(run("move Bob 101 64 0", "show Alice"),
                "Alice bar Away from Bob RED 1.0", "Alice health 20.0 effects [GLOWING]");
        assertContains(run("tick 20"), "Alice title GO BACK", "Bob title GO BACK",
                "Alice sound ENTITY_ELDER_GUARDIAN_CURSE", "Bob sound BLOCK_NOTE_BLOCK_HAT");
        String second = run("tick 20", "show Bob");
        assertContains(second, "Bob bar Away from Alice RED 0.8", "Alice sound BLOCK_NOTE_BLOCK_HAT");
        assertFalse(second.contains("CURSE"));
        // The 80 ticks after the bar first dropped still bring no damage; the next 20 below do.
        assertFalse(run("tick 80").contains("damage"));
        // Equal sums: one of the two is hurt each second
        assertEquals(1, count(run("tick 20"), "damage 2.0"));
        // Coming back to 60 blocks ends everything on that move: titles reset, the glow is gone
        // and no bar is shown.
        String back = run("move Bob 60 64 0", "show Alice");
        assertContains(back, "Alice title reset", "Bob title reset", "Alice health 20.0 effects []");
        assertFalse(back.contains(" bar "));
    }

    @Test
    void countdownDrawsParticleLine() throws Exception {
        start();
        run("join Alice", "join Bob");
        // While both players stand together, no particle line is drawn.
        assertFalse(run("tick 5").contains("particles"));
        // 400 blocks would be 200 steps: capped at 150, plus the end point
        assertContains(run("move Bob 400 64 0", "tick 5"),
                "particles REDSTONE x151 from world 400.0 65.0 0.0 to world 0.0 65.0 0.0");
    }

    @Test
    void differentWorldsGetDimensionCountdownThenDamage() throws Exception {
        start();
        run("join Alice", "join Bob");
        assertContains(run("move Bob 8 64 8 world_nether", "show Alice"), "Alice sound ENTITY_WITHER_SPAWN",
                "Bob sound ENTITY_WITHER_SPAWN", "Alice bar Diferent dimension: Bob YELLOW 1.0");
        // 1220 ticks is 61 runs of 20, enough for every alarm down to zero, yet the damage only
        // comes in the next 20.
        String countdown = run("tick 1220");
        // The alarm at 60, 50, ... 0 seconds left
        assertEquals(7, count(countdown, "Alice sound ENTITY_WITHER_SPAWN"));
        assertFalse(countdown.contains("damage"));
        assertContains(run("tick 20"), "Alice damage 5.0", "Bob damage 5.0");
        // "world" is the world every join starts in, so this move puts both players in one world
        // again.
        assertFalse(run("move Bob 0 64 0 world", "show Alice").contains(" bar "));
    }

    @Test
    void ptimeStopsAndResumesWhereItStopped() throws Exception {
        start();
        run("join Alice", "join Bob", "move Bob 101 64 0", "tick 40");
        assertContains(run("Alice /ptime stop"), "Alice \u00a7aPlayer countdown stopped.");
        // 200 stopped ticks leave the bar at 0.8 and the glow on with no damage, so stop freezes
        // the countdown and does not reset it.
        String stopped = run("tick 200", "show Alice");
        assertContains(stopped, "Alice bar Away from Bob RED 0.8", "effects [GLOWING]");
        assertFalse(stopped.contains("damage"));
        // Another player can resume it, and one more second takes the bar from 0.8 to 0.6.
        assertContains(run("Bob /ptime continue", "tick 20", "show Alice"),
                "Bob \u00a7aPlayer countdown resumed.", "Alice bar Away from Bob RED 0.6");
    }

    @Test
    void dtimeStopsAndResumesWhereItStopped() throws Exception {
        start();
        run("join Alice", "join Bob", "move Bob 8 64 8 world_nether", "tick 20");
        // Sent from the console, so the answer goes to the CONSOLE line, not to a player.
        assertContains(run("/dtime stop"), "CONSOLE \u00a7aDimension countdown stopped.");
        String stopped = run("tick 2000", "show Alice");
        assertContains(stopped, "Alice bar Diferent dimension: Bob YELLOW 1.0");
        assertFalse(stopped.contains("damage") || stopped.contains("sound"));
        // "resume" is accepted as well as "continue"; assertContains only needs the printed double
        // to begin with 0.983, which 59/60 = 0.98333 does.
        assertContains(run("/dtime resume", "tick 20", "show Alice"),
                "CONSOLE \u00a7aDimension countdown resumed.", "Alice bar Diferent dimension: Bob YELLOW 0.983");
    }

    @Test
    void commandsAnswerWrongArguments() throws Exception {
        start();
        run("join Alice");
        // A missing argument and an extra one both give the usage line, so it is counted twice; an
        // unknown single word gives the other message.
        String out = run("Alice /ptime", "Alice /ptime stop now", "Alice /ptime go", "/dtime", "/dtime go");
        assertEquals(2, count(out, "Alice \u00a7eUse: /ptime stop|continue"));
        assertContains(out, "Alice \u00a7cUnknown argument. Use stop|continue.",
                "CONSOLE \u00a7eUse: /dtime stop|continue", "CONSOLE \u00a7cUnknown argument. Use stop|continue.");
    }

    @Test
    void sidebarShowsDistancesInColourBands() throws Exception {
        start();
        // Carl at 75.9 shows 75 in yellow and Dave at 76 shows 76 in red, so the fraction is
        // dropped from the score and the red band starts above 75.9; Eve, in another world, scores
        // -1 in gray.
        run("join Alice", "join Bob", "join Carl", "join Dave", "join Eve",
                "move Bob 50 64 0", "move Carl 75.9 64 0", "move Dave 76 64 0", "move Eve 1 64 1 world_nether");
        String out = run("tick 20", "show Alice");
        assertContains(out, "Alice sidebar \u00a76\u00a7lDistances\n", "Alice   \u00a7aBob 50\n",
                "Alice   \u00a7eCarl 75\n", "Alice   \u00a7cDave 76\n", "Alice   \u00a77Eve -1\n");
        // playtime is false in the default config, so no stopwatch line appears.
        assertFalse(out.contains("\u23f1"));
    }

    @Test
    void deathShowsTitleAndRestartsPlaytime() throws Exception {
        Path config = dir.toPath().resolve("PairLimit/config.yml");
        Files.createDirectories(config.getParent());
        // Written before start, so saveDefaultConfig finds a file and leaves it as it is; the
        // other keys are absent from it.
        Files.writeString(config, "playtime: true\n");
        start();
        run("join Alice", "join Bob");
        // The stopwatch counts wall-clock time rather than ticks, so a real pause of just over a
        // second is needed before it shows 00:00:01.
        Thread.sleep(1100);
        assertContains(run("tick 20", "show Bob"), "Bob   \u00a7b\u00a7l\u23f1 00:00:01\u00a7a 0");
        String title = "title \u00a7c\u00a7lAlice HAS DIED | \u00a77You will respawn in 5 seconds...";
        assertContains(run("die Alice"), "Alice " + title, "Bob " + title);
        // A death brings the stopwatch back to 00:00:00.
        assertContains(run("tick 40", "tick 20", "show Bob"), "Bob   \u00a7b\u00a7l\u23f1 00:00:00\u00a7a 0");
    }

    @Test
    void quitEndsCountdownsOfTheLeavingPlayer() throws Exception {
        start();
        run("join Alice", "join Bob", "join Carl", "move Bob 101 64 0", "move Carl 0 64 9 world_nether", "tick 20");
        // Kept before the quit, since quitting removes Alice from host.online but her scoreboard
        // is still checked afterwards.
        Player alice = host.online.get(0);
        String out = run("quit Alice", "show Bob", "show Carl");
        // Bob's distance countdown with Alice ends, while Bob and Carl keep their dimension bars
        // with each other.
        assertContains(out, "Bob title reset", "Bob health 20.0 effects []", "Bob bar Diferent dimension: Carl",
                "Carl bar Diferent dimension: Bob");
        assertFalse(out.contains("from Alice") || out.contains("dimension: Alice"));
        assertSame(host.scoreboards.getMainScoreboard(), alice.scoreboard);
    }

    @Test
    void stopRemovesEverything() throws Exception {
        start();
        run("join Alice", "join Bob", "join Carl", "move Bob 101 64 0", "move Carl 0 64 9 world_nether", "tick 20");
        assertContains(run("stop"), "[PairLimit] PairLimit disabled.");
        // After disabling, 100 more ticks must bring back no bar, glow, sidebar or particles, and
        // every player is back on the main scoreboard.
        String out = run("tick 100", "show Alice", "show Bob", "show Carl");
        assertFalse(out.contains(" bar ") || out.contains("GLOWING") || out.contains("sidebar") || out.contains("particles"));
        for (Player p : host.online) assertSame(host.scoreboards.getMainScoreboard(), p.scoreboard);
    }

    @Test
    void mostIsolatedPlayerOfThePairIsDamaged() throws Exception {
        start();
        // Alice and Carl stand together, Bob alone: Bob is the second player of both pairs
        String out = run("join Alice", "join Bob", "join Carl", "move Alice -101 64 0", "move Carl -101 64 1", "tick 140");
        assertEquals(2, count(out, "Bob damage 2.0"));
        assertFalse(out.contains("Alice damage") || out.contains("Carl damage"));
    }

    @Test
    void exactlyMaxDistanceIsAllowed() throws Exception {
        start();
        run("join Alice", "join Bob");
        // Exactly 100 blocks on z is still in range, even after a full second.
        assertFalse(run("move Bob 0 64 100", "tick 20", "show Alice").contains(" bar "));
        assertContains(run("move Bob 0 64 101", "show Alice"), "Alice bar Away from Bob");
        // Moving back to exactly 100 removes the bar on the move itself.
        assertFalse(run("move Bob 0 64 100", "show Alice").contains(" bar "));
    }

    @Test
    void moveInsideTheSameBlockChangesNothing() throws Exception {
        start();
        run("join Alice", "join Bob", "move Bob 100 64 0");
        // 100.9 lies in block 100 like the last position, and even a second later no countdown has
        // begun.
        assertFalse(run("move Bob 100.9 64 0", "tick 20", "show Alice").contains(" bar "));
        // Entering block 100 from 99 at 100.9, past max-distance, starts the countdown the next
        // lines see.
        run("move Bob 99 64 0", "move Bob 100.9 64 0");
        // Back within range inside the same block: only the next second's check ends it
        assertContains(run("move Bob 100 64 0", "show Alice"), "Alice bar Away from Bob");
        assertContains(run("tick 20", "show Alice"), "Alice title reset");
    }
}
