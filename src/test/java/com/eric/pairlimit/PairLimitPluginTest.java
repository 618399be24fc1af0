package com.eric.pairlimit;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Each job through the plugin as the stand-in server loads it: plugin.yml, events, ticks, typed commands. */
class PairLimitPluginTest {
    @TempDir
    File dir;
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private Host host;

    /** Starts a server that loads the plugin from plugin.yml on the classpath, its data folder in dir. */
    private String start() throws Exception {
        buf.reset();
        host = new Host(new PrintStream(buf, true, UTF_8));
        host.load(getClass().getClassLoader(), dir);
        return buf.toString(UTF_8);
    }

    /** Runs console lines and gives what they printed. */
    private String run(String... lines) {
        buf.reset();
        for (String line : lines) host.line(line);
        return buf.toString(UTF_8);
    }

    @Test
    void enableWritesDefaultConfigAndNextStartReadsIt() throws Exception {
        assertTrue(start().contains("[PairLimit] PairLimit enabled."));
        Path config = dir.toPath().resolve("PairLimit/config.yml");
        String text = Files.readString(config);
        for (String line : new String[]{"max-distance: 100", "countdown-seconds: 5", "damage-per-second: 2.0",
                "dimension-countdown-seconds: 60", "dimensional-damage: 5.0", "playtime: false"}) {
            assertTrue(text.contains(line + "\n"), line);
        }
        assertTrue(run("join Alice", "join Bob", "move Bob 11 64 0", "show Alice").contains("effects []"));
        run("stop");

        Files.writeString(config, text.replace("max-distance: 100", "max-distance: 10"));
        start();
        assertTrue(run("join Alice", "join Bob", "move Bob 11 64 0", "show Alice").contains("Alice bar Away from Bob RED 1.0"));
    }
}
