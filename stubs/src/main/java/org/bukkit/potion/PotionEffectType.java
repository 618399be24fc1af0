// Stand-in for the Bukkit API (no registry serves it): only what PairLimitPlugin calls.
package org.bukkit.potion;

public enum PotionEffectType { GLOWING }
