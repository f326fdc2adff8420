package com.fensafen.module.stats;

import com.fensafen.FensaFenPlugin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Per-metric leaderboards over {@code player_stats}. {@link #refreshAll()} re-reads the top rows
 * of every {@link StatMetric} (it runs on an async timer) and caches them; {@link #getTop} serves
 * the cache, so the boards show stored totals as of the last refresh, not live counts.
 */
public final class StatsLeaderboard
{

    /** Rows kept per board. */
    private static final int TOP_SIZE = 10;

    private final FensaFenPlugin plugin;
    private final DataSource dataSource;
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /** Replaced whole on each refresh; read from the main thread by commands. */
    private volatile Map<StatMetric, List<Entry>> boards = new EnumMap<>(StatMetric.class);

    public record Entry(String username, long value)
    {
    }

    public StatsLeaderboard(FensaFenPlugin plugin)
    {
        this.plugin = plugin;
        this.dataSource = plugin.database().dataSource();
    }

    /** Reads every metric's board. A metric whose read fails keeps its previous board. */
    public void refreshAll()
    {
        Map<StatMetric, List<Entry>> fresh = new EnumMap<>(boards);
        for (StatMetric metric : StatMetric.values())
        {
            List<Entry> top = readTop(metric);
            if (top != null)
            {
                fresh.put(metric, top);
            }
        }
        boards = fresh;
    }

    private List<Entry> readTop(StatMetric metric)
    {
        // The column name comes from the enum, never from input; the row count is a parameter.
        String sql = "SELECT username, " + metric.column() + " FROM player_stats ORDER BY "
                + metric.column() + " DESC LIMIT ?";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql))
        {
            statement.setInt(1, TOP_SIZE);
            List<Entry> top = new ArrayList<>();
            try (ResultSet rs = statement.executeQuery())
            {
                while (rs.next())
                {
                    top.add(new Entry(rs.getString(1), rs.getLong(2)));
                }
            }
            return List.copyOf(top);
        }
        catch (SQLException ex)
        {
            plugin.getLogger().warning("[Stats] Failed to read the " + metric.key() + " leaderboard: " + ex.getMessage());
            return null;
        }
    }

    /** The cached board in rank order; empty before the first refresh. */
    public List<Entry> getTop(StatMetric metric)
    {
        return boards.getOrDefault(metric, List.of());
    }

    /**
     * Posts the cached board to a Discord webhook as one embed. Returns false, sending nothing,
     * when the webhook is blank or not a usable URL; otherwise the post is sent off the main thread
     * and a failure is only logged.
     */
    public boolean publishToDiscord(StatMetric metric, String webhookUrl)
    {
        if (webhookUrl == null || webhookUrl.isBlank())
        {
            return false;
        }
        List<Entry> top = getTop(metric);
        StringBuilder description = new StringBuilder();
        for (int i = 0; i < top.size(); i++)
        {
            Entry entry = top.get(i);
            description.append("**").append(i + 1).append(".** ").append(entry.username())
                    .append(" - ").append(metric.formatValue(entry.value())).append('\n');
        }
        JsonObject embed = new JsonObject();
        embed.addProperty("title", "Top " + top.size() + " - " + metric.display());
        embed.addProperty("description", top.isEmpty() ? "No entries yet." : description.toString().trim());
        embed.addProperty("color", 0xF1C40F);
        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        JsonObject body = new JsonObject();
        body.add("embeds", embeds);

        HttpRequest request;
        try
        {
            request = HttpRequest.newBuilder(URI.create(webhookUrl.trim()))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                    .build();
        }
        catch (IllegalArgumentException ex)
        {
            plugin.getLogger().warning("[Stats] Invalid stats.leaderboard-webhook: " + ex.getMessage());
            return false;
        }
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.discarding()).whenComplete((response, error) ->
        {
            if (error != null)
            {
                plugin.getLogger().warning("[Stats] Leaderboard post failed: " + error.getMessage());
            }
            else if (response.statusCode() >= 300)
            {
                plugin.getLogger().warning("[Stats] Leaderboard post answered HTTP " + response.statusCode());
            }
        });
        return true;
    }
}
