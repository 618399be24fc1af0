// Stand-in for the Bukkit API (no registry serves it): only what PairLimitPlugin calls.
package org.bukkit;

public enum Sound { ENTITY_WITHER_SPAWN, BLOCK_NOTE_BLOCK_HAT, ENTITY_ELDER_GUARDIAN_CURSE }
