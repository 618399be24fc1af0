// Stand-in for the Bukkit API (no registry serves it): only what PairLimitPlugin calls.
package org.bukkit.configuration.file;

import java.util.Map;

public class FileConfiguration {
    private final Map<String, Object> values;

    public FileConfiguration(Map<String, Object> values) { this.values = values == null ? Map.of() : values; }

    public double getDouble(String key, double def) { return values.get(key) instanceof Number n ? n.doubleValue() : def; }
    public int getInt(String key, int def) { return values.get(key) instanceof Number n ? n.intValue() : def; }
    public boolean getBoolean(String key, boolean def) { return values.get(key) instanceof Boolean b ? b : def; }
}
