// Stand-in for the server that loads a Bukkit plugin (no registry serves one): the plugin's
// plugin.yml, data folder, events, ticks, players, worlds, commands, and the console in main.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;
import org.yaml.snakeyaml.Yaml;

public class Host {
    public final PrintStream out;
    public final ScoreboardManager scoreboards = new ScoreboardManager();
    public final List<Player> online = new ArrayList<>();
    public final List<BossBar> bars = new ArrayList<>();
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<String, World> worlds = new HashMap<>();
    private final CommandSender console;
    private Map<String, Map<String, Object>> commands;
    private JavaPlugin plugin;
    private long tick;

    public Host(PrintStream out) {
        this.out = out;
        console = message -> out.println("CONSOLE " + message);
        Bukkit.host = this;
    }

    /** Loads the plugin that plugin.yml in loader names, with its data folder in dir, and enables it. */
    @SuppressWarnings("unchecked")
    public void load(ClassLoader loader, File dir) throws Exception {
        Map<String, Object> yml = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        String name = (String) yml.get("name");
        commands = (Map<String, Map<String, Object>>) yml.get("commands");
        plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(dir, name), out);
        plugin.onEnable();
    }

    public void registerEvents(Listener listener, Object plugin) { listeners.add(listener); }

    /** Calls each @EventHandler method whose one parameter takes the event. */
    public void fire(Object event) {
        // Handlers run in registration order, and only public methods are found, unlike Bukkit,
        // which orders handlers by EventPriority and also registers non-public declared handlers.
        for (Listener l : listeners) {
            for (Method m : l.getClass().getMethods()) {
                if (!m.isAnnotationPresent(EventHandler.class) || m.getParameterCount() != 1
                        || !m.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    m.invoke(l, event);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    public BukkitTask runTaskTimer(Object plugin, Runnable task, long delay, long period) {
        BukkitTask t = new BukkitTask(task, tick + delay, period);
        tasks.add(t);
        return t;
    }

    public BukkitTask runTaskLater(Object plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    /** One server tick: the tasks that are due run, then the tick's particles are printed. */
    private void tick() {
        // Advances only when a tick line asks, unlike a Bukkit server, which ticks on its own
        // about twenty times a second.
        tick++;
        for (BukkitTask t : new ArrayList<>(tasks)) {
            if (t.cancelled || t.next != tick) continue;
            t.task.run();
            if (t.period > 0) t.next += t.period;
            else t.cancel();
        }
        tasks.removeIf(t -> t.cancelled);
        for (World w : worlds.values()) w.flush(out);
    }

    /** One world object per name, made when first named. */
    private World world(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    /** Runs one console line; a mistyped one gets one line saying so. */
    public void line(String line) {
        String[] w = line.trim().split("\\s+");
        String verb = w[0], who = w.length > 1 ? w[1] : "";
        if (w.length > 1 && w[1].startsWith("/")) {
            verb = "/";
            who = w[0];
        }
        Player p = null;
        for (Player o : online) if (o.getName().equals(who)) p = o;
        // In the branches below, stop only calls onDisable and keeps the plugin's listeners and
        // tasks, unlike Bukkit, which unregisters the listeners and cancels the tasks of a plugin
        // it disables.
        try {
            if (w[0].startsWith("/")) command(console, line.trim().substring(1));
            else if (verb.equals("stop") && w.length == 1) plugin.onDisable();
            else if (verb.equals("tick") && w.length == 2) for (int i = Integer.parseInt(who); i > 0; i--) tick();
            else if (verb.equals("join") && w.length == 2) {
                p = new Player(who, new Location(world("world"), 0, 64, 0));
                online.add(p);
                fire(new PlayerJoinEvent(p));
            } else if (p == null) out.println("Unknown player or line: " + line);
            else if (verb.equals("/")) command(p, line.trim().substring(who.length()).trim().substring(1));
            else if (verb.equals("move") && (w.length == 5 || w.length == 6)) {
                // The player stands at the new place before the event, as on a server
                Location from = p.location;
                World world = w.length == 6 ? world(w[5]) : from.getWorld();
                p.location = new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                fire(new PlayerMoveEvent(p, from, p.location));
            } else if (verb.equals("die") && w.length == 2) p.damage(p.health);
            else if (verb.equals("quit") && w.length == 2) {
                fire(new PlayerQuitEvent(p));
                online.remove(p);
                p.online = false;
            } else if (verb.equals("show") && w.length == 2) show(p);
            else out.println("Unknown line: " + line);
        } catch (NumberFormatException e) {
            out.println("Unknown line: " + line);
        }
    }

    /** A typed command reaches onCommand when plugin.yml declares it; false gives its usage. */
    private void command(CommandSender sender, String text) {
        String[] a = text.split("\\s+");
        String name = a[0].toLowerCase();
        // Only names declared under commands match, unlike Bukkit, which also accepts a command's
        // aliases.
        if (commands == null || !commands.containsKey(name)) {
            sender.sendMessage("Unknown command: " + a[0]);
        } else if (!plugin.onCommand(sender, new Command(name), a[0], Arrays.copyOfRange(a, 1, a.length))) {
            // The usage is sent as written in one message, unlike Bukkit, which replaces <command>
            // with the typed label and sends each line of the usage separately.
            sender.sendMessage(String.valueOf(commands.get(name).get("usage")));
        }
    }

    /** Health, effects, the bars shown to p and p's sidebar, highest score first. */
    private void show(Player p) {
        String n = p.getName();
        out.println(n + " health " + p.health + (p.dead ? " dead" : "") + " effects " + p.effects.keySet());
        for (BossBar b : bars) {
            if (b.getPlayers().contains(p)) out.println(n + " bar " + b.title + " " + b.color + " " + b.progress);
        }
        Scoreboard board = p.scoreboard;
        if (board == null) return;
        for (Objective o : board.objectives.values()) {
            if (o.slot != DisplaySlot.SIDEBAR) continue;
            out.println(n + " sidebar " + o.displayName);
            o.scores.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).forEach(e -> {
                String entry = e.getKey();
                for (Team t : board.teams.values()) {
                    if (t.entries.contains(entry)) entry = t.prefix + entry + t.suffix;
                }
                out.println(n + "   " + entry + " " + e.getValue());
            });
        }
    }

    /** The console: loads the plugin jar in args[0], then runs lines from standard input until stop. */
    public static void main(String[] args) throws Exception {
        File jar = new File(args[0]).getAbsoluteFile();
        Host host = new Host(new PrintStream(System.out, true, StandardCharsets.UTF_8));
        host.load(new URLClassLoader(new URL[]{jar.toURI().toURL()}, Host.class.getClassLoader()), jar.getParentFile());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank()) host.line(line);
        }
        host.line("stop");
    }
}
