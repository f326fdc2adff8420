package com.fensafen.module.stats;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * The tracked leaderboard metrics. Each maps to a {@code player_stats}
 * column, a short key, and a display string (playtime is stored as
 * millis but rendered in a readable duration format).
 */
public enum StatMetric
{
    /**
     * key is what fromKey matches and keyList prints; column must match a player_stats column
     * name. Only PLAYTIME sets duration, so only its values go through formatDuration.
     */
    KILLS("kills", "kills", "Kills", false),
    DEATHS("deaths", "deaths", "Deaths", false),
    PLAYTIME("playtime", "playtime", "Playtime", true),
    SLEPT("slept", "times_slept", "Times Slept", false),
    BRED("bred", "animals_bred", "Animals Bred", false);

    private final String key;
    private final String column;
    private final String display;
    private final boolean duration;

    StatMetric(String key, String column, String display, boolean duration)
    {
        this.key = key;
        this.column = column;
        this.display = display;
        this.duration = duration;
    }

    public String key()
    {
        return key;
    }

    public String column()
    {
        return column;
    }

    public String display()
    {
        return display;
    }

    /** Formats a raw stored value for display on this metric. */
    public String formatValue(long value)
    {
        return duration ? formatDuration(value) : Long.toString(value);
    }

    /** Resolves a metric by its key (case-insensitive), if any. */
    public static Optional<StatMetric> fromKey(String key)
    {
        if (key == null)
        {
            return Optional.empty();
        }
        for (StatMetric metric : values())
        {
            // Declaration order decides which metric wins if two keys ever differ only by case.
            if (metric.key.equalsIgnoreCase(key))
            {
                return Optional.of(metric);
            }
        }
        return Optional.empty();
    }

    /** Comma-separated list of all metric keys. */
    public static String keyList()
    {
        return Arrays.stream(values()).map(m -> m.key).collect(Collectors.joining(", "));
    }

    /** Renders millis as a compact "3d 4h 12m" / "4h 12m" / "12m" string. */
    public static String formatDuration(long millis)
    {
        // Negative input clamps to zero and any part of a minute is dropped. For example,
        // 90_061_000 ms is 1501 minutes, which prints "1d 1h 1m", and 59_999 ms prints "0m".
        long totalMinutes = Math.max(0, millis) / 60_000L;
        long days = totalMinutes / 1440;
        long hours = (totalMinutes % 1440) / 60;
        long minutes = totalMinutes % 60;
        StringBuilder sb = new StringBuilder();
        if (days > 0)
        {
            sb.append(days).append("d ");
        }
        // Hours are printed whenever days are, so exactly one day gives "1d 0h 0m" rather than "1d
        // 0m".
        if (days > 0 || hours > 0)
        {
            sb.append(hours).append("h ");
        }
        sb.append(minutes).append("m");
        return sb.toString().trim();
    }

    /** The metric key in lower case. */
    public String normalizedKey()
    {
        return key.toLowerCase(Locale.ROOT);
    }
}
