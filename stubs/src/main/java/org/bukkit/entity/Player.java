// Stand-in for the Bukkit API (no registry serves it): only what PairLimitPlugin calls.
package org.bukkit.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;

public class Player implements CommandSender {
    private final String name;
    private final UUID id;
    public Location location;
    public double health = 20;
    public boolean dead, online = true;
    public Scoreboard scoreboard;
    public final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();

    public Player(String name, Location location) {
        this.name = name;
        // The same name gets the same id on every join, as an account would
        this.id = UUID.nameUUIDFromBytes(name.getBytes());
        this.location = location;
    }

    public UUID getUniqueId() { return id; }
    public String getName() { return name; }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location; }
    public boolean isOnline() { return online; }
    public boolean isDead() { return dead; }
    public void setScoreboard(Scoreboard board) { scoreboard = board; }
    public void addPotionEffect(PotionEffect effect) { effects.put(effect.type, effect); }
    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }

    public void sendMessage(String message) { tell(message); }
    public void sendTitle(String title, String subtitle, int in, int stay, int out) { tell("title " + title + " | " + subtitle); }
    public void resetTitle() { tell("title reset"); }
    public void playSound(Location at, Sound sound, float volume, float pitch) { tell("sound " + sound); }

    /**
     * Takes the whole amount off health with no armour and no damage event, unlike Bukkit, where
     * damage passes through an EntityDamageEvent and armour can reduce it.
     */
    public void damage(double amount) {
        health = Math.max(0, health - amount);
        tell("damage " + amount + ", health " + health);
        if (health > 0 || dead) return;
        dead = true;
        tell("died");
        Bukkit.host.fire(new PlayerDeathEvent(this));
    }

    /** Prints what this player gets, one line each. */
    private void tell(String line) { Bukkit.host.out.println(name + " " + line); }
}
