// Stand-in for the Bukkit API (no registry serves it): only what PairLimitPlugin calls.
package org.bukkit;

public enum ChatColor {
    GREEN('a'), AQUA('b'), GOLD('6'), BOLD('l'), GRAY('7'), RED('c'), YELLOW('e');

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return "\u00a7" + code; }
}
