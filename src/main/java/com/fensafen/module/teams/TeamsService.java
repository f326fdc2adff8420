/*
 * Manages player teams for a Bukkit server: creation, invites, membership changes, leadership,
 * cosmetic settings (colour, text logo, image logo, banner) and wars between teams, mirroring each
 * team onto a team on the main scoreboard. Database work goes through TeamsDao inside tasks on an
 * executor that schedules Bukkit async tasks, while scoreboard changes and player messages are
 * routed back to the server thread through runSync. Two concurrent maps, team id to TeamDetails
 * and player UUID to team id, serve the fast lookups used by friendly-fire and war checks, tags
 * and most command guards, and each mutation reloads the team from the database and re-indexes it.
 * Invites and auto-war hit windows live only in memory, while war pairs are rebuilt from the
 * database by loadCache. Command failures surface as exceptionally completed futures whose
 * exception message is a short code such as "not-leader".
 */
package com.fensafen.module.teams;

import com.fensafen.FensaFenPlugin;
import com.fensafen.config.MessageService;
import com.fensafen.database.dao.TeamMemberRecord;
import com.fensafen.database.dao.TeamRecord;
import com.fensafen.database.dao.TeamsDao;
import com.fensafen.module.combatlog.CombatLogService;
import com.fensafen.module.teams.model.PendingInvite;
import com.fensafen.module.teams.model.TeamDetails;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.minimessage.tag.standard.StandardTags;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

public final class TeamsService {
    /**
     * Prefix that marks scoreboard teams as owned by this service; scoreboardId builds names with
     * it, and isInternalScoreboardTeam and decodeScoreboardTeamId rely on it to recognise and
     * parse them.
     */
    private static final String INTERNAL_SCOREBOARD_PREFIX = "sc_";
    /**
     * Accepts 3 to 16 ASCII letters, digits or underscores and nothing else; for example
     * "Red_Team1" matches while "ab" or "my team" fail.
     */
    private static final Pattern TEAM_NAME_PATTERN = Pattern.compile("^[A-Za-z0-9_]{3,16}$");
    /**
     * Full MiniMessage parser, used here only to read the plain symbol out of a stored logo in
     * extractLogoSymbol.
     */
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    /**
     * Restricted parser for displaying logos: only colour, decoration, gradient, rainbow, reset
     * and font tags resolve, so other tags in a leader-supplied logo are not interpreted as tags.
     */
    private static final MiniMessage LOGO_MESSAGE = MiniMessage.builder()
        .tags(TagResolver.resolver(
            StandardTags.color(),
            StandardTags.decorations(),
            StandardTags.gradient(),
            StandardTags.rainbow(),
            StandardTags.reset(),
            StandardTags.font()))
        .build();
    /**
     * Palette for teamColor, which picks an entry by hashing a team name; its length of 12 is the
     * modulus used there.
     */
    private static final NamedTextColor[] TEAM_COLORS = {
        NamedTextColor.AQUA,
        NamedTextColor.BLUE,
        NamedTextColor.GREEN,
        NamedTextColor.GOLD,
        NamedTextColor.LIGHT_PURPLE,
        NamedTextColor.RED,
        NamedTextColor.YELLOW,
        NamedTextColor.WHITE,
        NamedTextColor.DARK_AQUA,
        NamedTextColor.DARK_BLUE,
        NamedTextColor.DARK_GREEN,
        NamedTextColor.DARK_PURPLE
    };

    private final FensaFenPlugin plugin;
    private final TeamsDao teamsDao;
    private final TeamsConfig config;
    private final MessageService messages;
    /**
     * Runs every async stage of this service; see the constructor for how tasks are dispatched.
     */
    private final Executor asyncExecutor;
    /**
     * Team id to the latest loaded TeamDetails; written both from async DAO tasks and from the
     * server thread, hence a concurrent map.
     */
    private final Map<Long, TeamDetails> teamCache = new ConcurrentHashMap<>();
    /**
     * Player UUID to team id; indexMembers only adds entries, so every path that removes a member
     * or disbands a team must delete the matching entries itself.
     */
    private final Map<UUID, Long> playerTeamCache = new ConcurrentHashMap<>();
    /**
     * Target player UUID to a map from inviting team id to the invite; held only in memory, so a
     * restart drops all invites, and a team re-inviting the same player replaces its earlier
     * invite.
     */
    private final Map<UUID, Map<Long, PendingInvite>> pendingInvites = new ConcurrentHashMap<>();
    /**
     * Team id to the ids of teams it is at war with; updateWarCache keeps both directions, so
     * checking one side's set is enough.
     */
    private final Map<Long, Set<Long>> warCache = new ConcurrentHashMap<>();

    public TeamsService(FensaFenPlugin plugin, TeamsDao teamsDao, TeamsConfig config, MessageService messages) {
        this.plugin = plugin;
        this.teamsDao = teamsDao;
        this.config = config;
        this.messages = messages;
        // Each submitted task becomes a Bukkit asynchronous task, so async stages run off the
        // server thread and hand Bukkit calls back through runSync.
        this.asyncExecutor = task -> Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }

    /**
     * Exposes the executor so other code can run its own work on the same Bukkit async tasks.
     */
    public Executor asyncExecutor() {
        return asyncExecutor;
    }

    public int pageSize() { return config.pageSize(); }

    /**
     * Converts the configured seconds to milliseconds; multiplying by 1000L keeps the product in
     * long arithmetic, so 60 seconds gives 60000.
     */
    public long inviteTimeoutMillis() { return config.inviteTimeoutSeconds() * 1000L; }

    /**
     * Delegates schema creation to the DAO and runs on the calling thread.
     */
    public void initialize() { teamsDao.initializeSchema(); }

    /**
     * Fire-and-forget form of loadCache: a failure while loading is only logged with its message,
     * and the caches keep whatever they held.
     */
    public void bootstrap() {
        loadCache().exceptionally(ex -> {
            plugin.getLogger().warning("[Teams] Failed to bootstrap cache: " + ex.getMessage());
            return null;
        });
    }

    public CompletableFuture<Void> loadCache() {
        // Reads every team with its members and every war pair off the server thread into one
        // snapshot, with Map.entry used as a simple pair.
        return CompletableFuture.supplyAsync(() -> {
            List<TeamDetails> loaded = new ArrayList<>();
            for (TeamRecord team : teamsDao.listTeams()) {
                loaded.add(new TeamDetails(team, teamsDao.listMembers(team.teamId())));
            }
            List<long[]> wars = teamsDao.listAllWars();
            return Map.entry(loaded, wars);
        }, asyncExecutor).thenAccept(snapshot -> runSync(() -> {
            teamCache.clear();
            playerTeamCache.clear();
            for (TeamDetails team : snapshot.getKey()) {
                teamCache.put(team.team().teamId(), team);
                indexMembers(team);
                syncScoreboardTeam(team);
            }
            // War pairs are rebuilt from scratch after the teams, each pair [teamA, teamB] added
            // in both directions.
            warCache.clear();
            for (long[] war : snapshot.getValue()) {
                updateWarCache(war[0], war[1], true);
            }
            // Finally reapplies scoreboard membership for everyone online so players see the
            // reloaded teams.
            refreshOnlinePlayers();
        }));
    }

    /**
     * Drops expired invites from each player's map, then removes players left with no invites;
     * until this runs expired invites stay stored, though joinTeam checks expiry itself.
     */
    public void cleanupInvites() {
        long now = System.currentTimeMillis();
        for (Map<Long, PendingInvite> inviteMap : pendingInvites.values()) {
            inviteMap.values().removeIf(invite -> invite.expired(now));
        }
        pendingInvites.entrySet().removeIf(entry -> entry.getValue().isEmpty());
    }

    /**
     * Null is rejected before matching; names are not trimmed here, and createTeam trims through
     * normalize before calling this.
     */
    public boolean validateTeamName(String teamName) {
        return teamName != null && TEAM_NAME_PATTERN.matcher(teamName).matches();
    }

    public boolean isForceNoPvp() { return config.forceNoPvp(); }

    /**
     * Reads only the two caches, never the database; a player whose team id is indexed but whose
     * team is missing from teamCache yields empty.
     */
    public Optional<TeamDetails> cachedTeamByPlayer(UUID playerUuid) {
        Long teamId = playerTeamCache.get(playerUuid);
        return teamId == null ? Optional.empty() : Optional.ofNullable(teamCache.get(teamId));
    }

    public Optional<TeamDetails> cachedTeamById(long teamId) { return Optional.ofNullable(teamCache.get(teamId)); }

    /**
     * False when either player has no team, so two teamless players are not teammates.
     */
    public boolean areTeammates(UUID a, UUID b) {
        Long ta = playerTeamCache.get(a);
        Long tb = playerTeamCache.get(b);
        return ta != null && ta.equals(tb);
    }

    /**
     * Database lookup on the async executor that neither reads nor updates the caches.
     */
    public CompletableFuture<Optional<TeamDetails>> loadTeamByName(String teamName) {
        return CompletableFuture.supplyAsync(() -> teamsDao.findTeamByName(teamName).map(this::loadDetail), asyncExecutor);
    }

    public CompletableFuture<Optional<TeamDetails>> loadTeamByPlayer(UUID playerUuid) {
        return CompletableFuture.supplyAsync(() -> teamsDao.findTeamByMember(playerUuid).map(this::loadDetail), asyncExecutor);
    }

    /**
     * Loads every team and its members from the database, one member query per team.
     */
    public CompletableFuture<List<TeamDetails>> loadAllTeams() {
        return CompletableFuture.supplyAsync(() ->
            teamsDao.listTeams().stream().map(this::loadDetail).collect(Collectors.toList()),
            asyncExecutor);
    }

    /**
     * Validation runs in order: name format, leader already in a team (checked in the database,
     * not the cache), then name taken; the first failure completes the future exceptionally with
     * that code.
     */
    public CompletableFuture<Void> createTeam(Player leader, String rawTeamName) {
        final UUID leaderUuid = leader.getUniqueId();
        return CompletableFuture.supplyAsync(() -> {
            // Trims the raw name and turns null into an empty string, which the pattern then
            // rejects; "  Wolves " becomes "Wolves".
            String teamName = normalize(rawTeamName);
            if (!validateTeamName(teamName)) {
                throw new IllegalArgumentException("Invalid team name");
            }
            if (teamsDao.findTeamByMember(leaderUuid).isPresent()) {
                throw new IllegalStateException("already-in-team");
            }
            if (teamsDao.findTeamByName(teamName).isPresent()) {
                throw new IllegalStateException("team-exists");
            }
            TeamRecord created = teamsDao.createTeam(teamName, leaderUuid, false, null);
            // Members are re-read through loadDetail so the cached details match what the database
            // stored for the new team.
            TeamDetails details = loadDetail(created);
            teamCache.put(created.teamId(), details);
            indexMembers(details);
            // Scoreboard team creation and the leader's scoreboard refresh need the server thread,
            // so they are queued there.
            runSync(() -> {
                syncScoreboardTeam(details);
                refreshPlayerTeam(leader);
            });
            return details;
        }, asyncExecutor).thenAccept(details -> runSync(() ->
            leader.sendMessage(messages.parse("<green>Team <white>" + details.team().teamName() + "</white> created. You are now the leader.</green>"))
        ));
    }

    /**
     * Only the leader of a team that is not full may invite, and only a player with no team in the
     * cache may be invited.
     */
    public CompletableFuture<Void> invitePlayer(Player inviter, Player target) {
        final UUID inviterUuid = inviter.getUniqueId();
        final UUID targetUuid = target.getUniqueId();
        // Player data is captured on the calling thread before the work moves to the executor.
        final String targetName = target.getName();
        return CompletableFuture.supplyAsync(() -> {
            TeamDetails team = loadTeamForPlayer(inviterUuid).orElseThrow(() -> new IllegalStateException("not-in-team"));
            if (!team.isLeader(inviterUuid)) {
                throw new IllegalStateException("not-leader");
            }
            if (team.memberCount() >= config.maxTeamSize()) {
                throw new IllegalStateException("team-full");
            }
            if (loadTeamForPlayer(targetUuid).isPresent()) {
                throw new IllegalStateException("target-in-team");
            }
            // The invite expires at now plus the configured timeout, so one created at time t with
            // a 60-second timeout is valid until t + 60000.
            PendingInvite invite = new PendingInvite(team.team().teamId(), team.team().teamName(), inviterUuid, System.currentTimeMillis() + inviteTimeoutMillis());
            // Stored under the team id inside the target's map, so invites from different teams
            // coexist and a repeat invite from one team overwrites the old one.
            pendingInvites.computeIfAbsent(targetUuid, ignored -> new ConcurrentHashMap<>()).put(team.team().teamId(), invite);
            runSync(() -> {
                inviter.sendMessage(messages.parse("<green>Invitation sent to <white>" + targetName + "</white>.</green>"));
                // The message carries a click action that runs the join command with the inviting
                // team's name.
                target.sendMessage(messages.parse("<yellow>You have been invited to <white>" + team.team().teamName() + "</white>. "
                    + "<click:run_command:/team join " + team.team().teamName() + ">[Click here to join " + team.team().teamName() + "]</click></yellow>"));
            });
            return null;
        }, asyncExecutor);
    }

    public CompletableFuture<Void> joinTeam(Player player, String teamName) {
        final UUID playerUuid = player.getUniqueId();
        return CompletableFuture.supplyAsync(() -> {
            // The team is looked up by name in the database, not the cache, and the invite is then
            // matched by that team's id; getOrDefault with an empty map covers players without
            // invites.
            TeamDetails team = loadTeamByNameSync(teamName).orElseThrow(() -> new IllegalStateException("team-not-found"));
            PendingInvite invite = pendingInvites.getOrDefault(playerUuid, Map.of()).get(team.team().teamId());
            // An expired invite is refused here even if cleanupInvites has not removed it yet.
            if (invite == null || invite.expired(System.currentTimeMillis())) {
                throw new IllegalStateException("no-invite");
            }
            if (loadTeamForPlayer(playerUuid).isPresent()) {
                throw new IllegalStateException("already-in-team");
            }
            // Size is checked again at join time because the team may have filled since the invite
            // was sent.
            if (team.memberCount() >= config.maxTeamSize()) {
                throw new IllegalStateException("team-full");
            }
            // The membership insert happens before the invite is consumed, so a failing insert
            // leaves the invite usable.
            teamsDao.addMember(team.team().teamId(), playerUuid);
            // The per-player invite map is dropped once empty, matching what cleanupInvites does.
            Map<Long, PendingInvite> inviteMap = pendingInvites.get(playerUuid);
            if (inviteMap != null) {
                inviteMap.remove(team.team().teamId());
                if (inviteMap.isEmpty()) {
                    pendingInvites.remove(playerUuid);
                }
            }
            // Re-reads the team from the database so the cache reflects the new member list.
            TeamDetails updated = reloadTeam(team.team().teamId());
            teamCache.put(updated.team().teamId(), updated);
            indexMembers(updated);
            runSync(() -> {
                syncScoreboardTeam(updated);
                refreshPlayerTeam(player);
                player.sendMessage(messages.parse("<green>You joined <white>" + updated.team().teamName() + "</white>.</green>"));
            });
            return null;
        }, asyncExecutor);
    }

    /**
     * A leader may leave only as the sole member, which disbands the team; otherwise leadership
     * has to be transferred first.
     */
    public CompletableFuture<Void> leaveTeam(Player player) {
        final UUID playerUuid = player.getUniqueId();
        return CompletableFuture.supplyAsync(() -> {
            TeamDetails current = loadTeamForPlayer(playerUuid).orElseThrow(() -> new IllegalStateException("not-in-team"));
            long teamId = current.team().teamId();
            boolean leaderLeaving = current.team().leaderUuid().equals(playerUuid);
            if (leaderLeaving) {
                // Counts members from the database rather than from the cached details.
                if (teamsDao.listMembers(teamId).size() > 1) {
                    throw new IllegalStateException("leader-must-transfer");
                }
                teamsDao.disbandTeam(teamId);
                teamCache.remove(teamId);
                // Only the leader's entry is removed, since the database showed no other member.
                playerTeamCache.remove(playerUuid);
                runSync(() -> {
                    removeScoreboardTeam(teamId);
                    refreshPlayerTeam(player);
                    player.sendMessage(messages.parse("<green>You left and disbanded the team.</green>"));
                });
                return null;
            }
            // Non-leader path: delete the membership row, then the player's cache entry;
            // reindexing the reloaded team would not remove it because indexMembers only adds.
            teamsDao.removeMember(playerUuid);
            playerTeamCache.remove(playerUuid);
            TeamDetails updated = reloadTeam(teamId);
            teamCache.put(teamId, updated);
            indexMembers(updated);
            runSync(() -> {
                syncScoreboardTeam(updated);
                refreshPlayerTeam(player);
                player.sendMessage(messages.parse("<green>You left your team.</green>"));
            });
            return null;
        }, asyncExecutor);
    }

    /**
     * Resolves the target by exact online name on the calling thread; an offline or unknown name
     * fails at once with player-offline.
     */
    public CompletableFuture<Void> transferLeadership(Player leader, String targetName) {
        final UUID leaderUuid = leader.getUniqueId();
        Player target = Bukkit.getPlayerExact(targetName);
        if (target == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("player-offline"));
        }
        final UUID targetUuid = target.getUniqueId();
        return CompletableFuture.supplyAsync(() -> {
            TeamDetails team = loadTeamForPlayer(leaderUuid).orElseThrow(() -> new IllegalStateException("not-in-team"));
            if (!team.isLeader(leaderUuid)) {
                throw new IllegalStateException("not-leader");
            }
            // Membership is checked in the cache, and choosing oneself also counts as
            // target-not-in-team.
            Long targetTeam = playerTeamCache.get(targetUuid);
            if (targetUuid.equals(leaderUuid) || targetTeam == null || !targetTeam.equals(team.team().teamId())) {
                throw new IllegalStateException("target-not-in-team");
            }
            teamsDao.updateLeader(team.team().teamId(), targetUuid);
            // Only leadership changes, so the member index is left as is and just the team details
            // are replaced.
            TeamDetails updated = reloadTeam(team.team().teamId());
            teamCache.put(updated.team().teamId(), updated);
            runSync(() -> {
                syncScoreboardTeam(updated);
                leader.sendMessage(messages.get("teams.transfer-success"));
                target.sendMessage(messages.parse("<green>You are now the leader of <white>" + updated.team().teamName() + "</white>.</green>"));
            });
            return null;
        }, asyncExecutor);
    }

    /**
     * Uses the cached team's member list to clear each member's cache entry after the database
     * disband.
     */
    public CompletableFuture<Void> disbandOwnTeam(Player leader) {
        final UUID leaderUuid = leader.getUniqueId();
        return CompletableFuture.supplyAsync(() -> {
            TeamDetails team = loadTeamForPlayer(leaderUuid).orElseThrow(() -> new IllegalStateException("not-in-team"));
            if (!team.isLeader(leaderUuid)) {
                throw new IllegalStateException("not-leader");
            }
            long teamId = team.team().teamId();
            teamsDao.disbandTeam(teamId);
            teamCache.remove(teamId);
            for (TeamMemberRecord member : team.members()) {
                playerTeamCache.remove(member.playerUuid());
            }
            runSync(() -> {
                removeScoreboardTeam(teamId);
                // All online players are refreshed, not just the leader, so each former member
                // loses the team's scoreboard tag.
                refreshOnlinePlayers();
                leader.sendMessage(messages.get("teams.disband-success"));
            });
            return null;
        }, asyncExecutor);
    }

    public CompletableFuture<Void> kickMember(Player leader, String targetName) {
        final UUID leaderUuid = leader.getUniqueId();
        Player target = Bukkit.getPlayerExact(targetName);
        if (target == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("player-offline"));
        }
        final UUID targetUuid = target.getUniqueId();
        return CompletableFuture.supplyAsync(() -> {
            TeamDetails team = loadTeamForPlayer(leaderUuid).orElseThrow(() -> new IllegalStateException("not-in-team"));
            if (!team.isLeader(leaderUuid)) {
                throw new IllegalStateException("not-leader");
            }
            // The target must be cached as a member of the leader's own team and must not be the
            // leader.
            if (targetUuid.equals(leaderUuid) || !playerTeamCache.containsKey(targetUuid) || !playerTeamCache.get(targetUuid).equals(team.team().teamId())) {
                throw new IllegalStateException("target-not-in-team");
            }
            teamsDao.removeMember(targetUuid);
            playerTeamCache.remove(targetUuid);
            TeamDetails updated = reloadTeam(team.team().teamId());
            teamCache.put(updated.team().teamId(), updated);
            indexMembers(updated);
            runSync(() -> {
                syncScoreboardTeam(updated);
                // Both players are refreshed on the server thread; the kicked player finds no team
                // and is removed from every prefixed scoreboard team.
                refreshPlayerTeam(target);
                refreshPlayerTeam(leader);
                target.sendMessage(messages.parse("<red>You were kicked from <white>" + updated.team().teamName() + "</white>.</red>"));
                leader.sendMessage(messages.parse("<green>Player kicked.</green>"));
            });
            return null;
        }, asyncExecutor);
    }

    /**
     * Flips the cached friendly-fire flag, stores it, and reapplies the scoreboard rules, which
     * also depend on the forced no-PvP setting.
     */
    public CompletableFuture<Void> toggleFriendlyFire(Player leader) {
        final UUID leaderUuid = leader.getUniqueId();
        return CompletableFuture.supplyAsync(() -> {
            TeamDetails team = loadTeamForPlayer(leaderUuid).orElseThrow(() -> new IllegalStateException("not-in-team"));
            if (!team.isLeader(leaderUuid)) {
                throw new IllegalStateException("not-leader");
            }
            boolean newState = !team.team().friendlyFire();
            teamsDao.updateFriendlyFire(team.team().teamId(), newState);
            TeamDetails updated = reloadTeam(team.team().teamId());
            teamCache.put(updated.team().teamId(), updated);
            runSync(() -> {
                syncScoreboardTeam(updated);
                leader.sendMessage(messages.parse(newState ? "<green>Friendly fire enabled.</green>" : "<yellow>Friendly fire disabled.</yellow>"));
            });
            return null;
        }, asyncExecutor);
    }

    /**
     * With a name the team is read from the database; without one a player sender gets their own
     * cached team and any other sender gets team-not-found.
     */
    public CompletableFuture<Void> showInfo(CommandSender sender, String teamNameOrNull) {
        return CompletableFuture.supplyAsync(() -> {
            TeamDetails team = resolveTeamForInfo(sender, teamNameOrNull).orElseThrow(() -> new IllegalStateException("team-not-found"));
            runSync(() -> renderTeamInfo(sender, team));
            return null;
        }, asyncExecutor);
    }

    /**
     * Loads every team from the database and renders one page of them.
     */
    public CompletableFuture<Void> listTeams(CommandSender sender, int page) {
        return CompletableFuture.supplyAsync(() -> {
            List<TeamDetails> teams = teamsDao.listTeams().stream().map(this::loadDetail).collect(Collectors.toList());
            // Clamps the page size to at least 1 and the page into 1..totalPages; with 23 teams
            // and size 10 totalPages is 3, page 5 shows page 3 (indexes 20 to 22) and page 0 shows
            // page 1.
            int pageSize = Math.max(1, config.pageSize());
            // Zero teams still gives one page, whose slice is empty.
            int totalPages = Math.max(1, (int) Math.ceil((double) teams.size() / pageSize));
            int safePage = Math.min(Math.max(1, page), totalPages);
            int from = (safePage - 1) * pageSize;
            int to = Math.min(from + pageSize, teams.size());
            // The slice is a view of the freshly built list handed to the server thread for
            // rendering.
            List<TeamDetails> slice = teams.subList(from, to);
            runSync(() -> renderTeamList(sender, slice, safePage, totalPages));
            return null;
        }, asyncExecutor);
    }

    /**
     * Admin placement with no invite, leader or size check; the target first leaves any current
     * team through removeMemberPreservingTeam, which may pass leadership on or disband the old
     * team.
     */
    public CompletableFuture<Void> forceJoin(Player actor, Player target, String teamName) {
        final UUID targetUuid = target.getUniqueId();
        return CompletableFuture.supplyAsync(() -> {
            TeamDetails team = loadTeamByNameSync(teamName).orElseThrow(() -> new IllegalStateException("team-not-found"));
            removeMemberPreservingTeam(targetUuid);
            teamsDao.addMember(team.team().teamId(), targetUuid);
            TeamDetails updated = reloadTeam(team.team().teamId());
            teamCache.put(team.team().teamId(), updated);
            indexMembers(updated);
            runSync(() -> {
                syncScoreboardTeam(updated);
                refreshPlayerTeam(target);
                actor.sendMessage(messages.parse("<green>Force-joined player.</green>"));
                target.sendMessage(messages.parse("<green>You were placed into team <white>" + updated.team().teamName() + "</white>.</green>"));
            });
            return null;
        }, asyncExecutor);
    }

    public CompletableFuture<Void> forceKick(Player actor, Player target) {
        final UUID targetUuid = target.getUniqueId();
        return CompletableFuture.supplyAsync(() -> {
            // The team is captured before removal so its id is still known if the removal disbands
            // it.
            TeamDetails team = loadTeamForPlayer(targetUuid).orElseThrow(() -> new IllegalStateException("target-not-in-team"));
            Optional<TeamDetails> updated = removeMemberPreservingTeam(targetUuid);
            runSync(() -> {
                // A present result means the team survived and is re-synced; empty means it was
                // disbanded, and since removeMemberPreservingTeam queued the same removal,
                // whichever call runs second finds nothing to remove.
                updated.ifPresentOrElse(this::syncScoreboardTeam, () -> removeScoreboardTeam(team.team().teamId()));
                refreshPlayerTeam(target);
                actor.sendMessage(messages.parse("<green>Player removed from team.</green>"));
                target.sendMessage(messages.parse("<red>An admin removed you from your team.</red>"));
            });
            return null;
        }, asyncExecutor);
    }

    /**
     * Admin leadership change: like transferLeadership but with the team named explicitly and no
     * check that the actor leads it; the target must be cached as a member.
     */
    public CompletableFuture<Void> transfer(Player actor, String teamName, Player target) {
        final UUID targetUuid = target.getUniqueId();
        return CompletableFuture.supplyAsync(() -> {
            TeamDetails team = loadTeamByNameSync(teamName).orElseThrow(() -> new IllegalStateException("team-not-found"));
            if (!playerTeamCache.containsKey(targetUuid) || !playerTeamCache.get(targetUuid).equals(team.team().teamId())) {
                throw new IllegalStateException("target-not-in-team");
            }
            teamsDao.updateLeader(team.team().teamId(), targetUuid);
            TeamDetails updated = reloadTeam(team.team().teamId());
            teamCache.put(team.team().teamId(), updated);
            runSync(() -> {
                syncScoreboardTeam(updated);
                actor.sendMessage(messages.parse("<green>Leadership transferred.</green>"));
                target.sendMessage(messages.parse("<green>You are now the leader of <white>" + updated.team().teamName() + "</white>.</green>"));
            });
            return null;
        }, asyncExecutor);
    }

    /**
     * Admin disband by name; member cache entries are cleared from the database-loaded member list
     * read before the disband.
     */
    public CompletableFuture<Void> disband(Player actor, String teamName) {
        return CompletableFuture.supplyAsync(() -> {
            TeamDetails team = loadTeamByNameSync(teamName).orElseThrow(() -> new IllegalStateException("team-not-found"));
            teamsDao.disbandTeam(team.team().teamId());
            teamCache.remove(team.team().teamId());
            for (TeamMemberRecord member : team.members()) {
                playerTeamCache.remove(member.playerUuid());
            }
            runSync(() -> {
                removeScoreboardTeam(team.team().teamId());
                refreshOnlinePlayers();
                actor.sendMessage(messages.parse("<green>Team disbanded.</green>"));
            });
            return null;
        }, asyncExecutor);
    }

    /**
     * Always executes on the server thread: first clears a scoreboard membership left on a team no
     * longer cached, then either removes the player from all prefixed teams or adds them to their
     * team's entries.
     */
    public void refreshPlayerTeam(Player player) {
        runSync(() -> {
            cleanupOrphanedScoreboardMembershipNow(player);
            Optional<TeamDetails> team = loadTeamForPlayer(player.getUniqueId());
            if (team.isEmpty()) {
                removePlayerFromOurScoreboardTeams(player);
                return;
            }
            syncPlayerToTeam(player, team.get());
        });
    }

    public void refreshOnlinePlayers() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            refreshPlayerTeam(player);
        }
    }

    /**
     * Async variant of the orphan check: existence is tested in the database instead of teamCache,
     * and only a prefixed team name that decodes to an id is checked.
     */
    public CompletableFuture<Void> cleanupOrphanedScoreboardMembership(Player player) {
        String entryName = player.getName();
        Team currentTeam = player.getScoreboard().getEntryTeam(entryName);
        if (currentTeam == null || !isInternalScoreboardTeam(currentTeam.getName())) {
            return CompletableFuture.completedFuture(null);
        }
        final String scoreboardTeamName = currentTeam.getName();
        final Long teamId = decodeScoreboardTeamId(scoreboardTeamName);
        if (teamId == null) {
            return CompletableFuture.completedFuture(null);
        }
        return CompletableFuture.supplyAsync(() -> teamsDao.findTeamById(teamId).isPresent(), asyncExecutor)
            .thenAccept(exists -> runSync(() -> {
                // Nothing is done if the team still exists or the player logged off in the
                // meantime.
                if (exists || !player.isOnline()) {
                    return;
                }
                // The team is fetched again by name on the server thread because it may have
                // changed since the async check; unregistering removes the whole scoreboard team
                // with all its entries.
                Team liveTeam = player.getScoreboard().getTeam(scoreboardTeamName);
                if (liveTeam != null) {
                    liveTeam.unregister();
                }
            }));
    }

    /**
     * Blocks damage only between members of the same cached team, and then only when no-PvP is
     * forced or the team's friendly fire is off; same team with friendly fire on and no forcing
     * returns false.
     */
    public boolean shouldBlockFriendlyFire(UUID attackerUuid, UUID victimUuid) {
        Long teamId = playerTeamCache.get(attackerUuid);
        if (teamId == null || !teamId.equals(playerTeamCache.get(victimUuid))) {
            return false;
        }
        TeamDetails team = teamCache.get(teamId);
        return team != null && (config.forceNoPvp() || !team.team().friendlyFire());
    }

    /**
     * Reads only the caches, exactly like cachedTeamByPlayer, so the command methods that use it
     * check membership against cached state.
     */
    public Optional<TeamDetails> loadTeamForPlayer(UUID playerUuid) {
        Long teamId = playerTeamCache.get(playerUuid);
        return teamId == null ? Optional.empty() : Optional.ofNullable(teamCache.get(teamId));
    }

    /**
     * Blocking database read on the calling thread; the async command stages call it from the
     * executor.
     */
    public Optional<TeamDetails> loadTeamByNameSync(String teamName) {
        return teamsDao.findTeamByName(teamName).map(this::loadDetail);
    }

    /**
     * Fetches members off the server thread, then caches the given record with them on the server
     * thread.
     */
    public CompletableFuture<Void> syncNewTeam(TeamRecord team) {
        return supplyAsync(() -> teamsDao.listMembers(team.teamId()))
            .thenAccept(members -> runSync(() -> cacheTeam(team, members)));
    }

    /**
     * Blocking reload by id; a team that vanished from the database throws team-not-found, failing
     * the calling future.
     */
    public TeamDetails reloadTeam(long teamId) {
        return teamsDao.findTeamById(teamId).map(this::loadDetail).orElseThrow(() -> new IllegalStateException("team-not-found"));
    }

    /**
     * Queues caching of an already loaded snapshot on the server thread.
     */
    public void cacheTeamSnapshot(TeamDetails details) {
        runSync(() -> cacheTeam(details.team(), details.members()));
    }

    private <T> CompletableFuture<T> supplyAsync(Supplier<T> supplier) {
        return CompletableFuture.supplyAsync(supplier, asyncExecutor);
    }

    /**
     * Clears every player entry pointing at this team before reindexing, so members absent from
     * the new list are dropped, then syncs the scoreboard team.
     */
    private void cacheTeam(TeamRecord team, List<TeamMemberRecord> members) {
        TeamDetails details = new TeamDetails(team, members);
        teamCache.put(team.teamId(), details);
        playerTeamCache.entrySet().removeIf(entry -> entry.getValue().equals(team.teamId()));
        indexMembers(details);
        syncScoreboardTeam(details);
    }

    /**
     * Issues one member query per call.
     */
    private TeamDetails loadDetail(TeamRecord team) {
        return new TeamDetails(team, teamsDao.listMembers(team.teamId()));
    }

    /**
     * Removes a player from their cached team while keeping the team alive when others remain;
     * returns the reloaded team, or empty when the player had no team or the team was disbanded.
     */
    private Optional<TeamDetails> removeMemberPreservingTeam(UUID playerUuid) {
        Optional<TeamDetails> currentTeam = loadTeamForPlayer(playerUuid);
        if (currentTeam.isEmpty()) {
            return Optional.empty();
        }
        TeamDetails team = currentTeam.get();
        long teamId = team.team().teamId();
        boolean leaderLeaving = team.team().leaderUuid().equals(playerUuid);
        teamsDao.removeMember(playerUuid);
        playerTeamCache.remove(playerUuid);
        if (leaderLeaving) {
            // A departing leader is replaced by the first remaining member the DAO lists; with
            // none left the team is disbanded.
            List<TeamMemberRecord> remaining = teamsDao.listMembers(teamId);
            if (remaining.isEmpty()) {
                teamsDao.disbandTeam(teamId);
                teamCache.remove(teamId);
                playerTeamCache.remove(playerUuid);
                // Clears cache entries for everyone in the pre-removal snapshot.
                for (TeamMemberRecord member : team.members()) {
                    playerTeamCache.remove(member.playerUuid());
                }
                runSync(() -> removeScoreboardTeam(teamId));
                return Optional.empty();
            }
            UUID newLeader = remaining.get(0).playerUuid();
            teamsDao.updateLeader(teamId, newLeader);
        }
        TeamDetails updated = reloadTeam(teamId);
        teamCache.put(teamId, updated);
        indexMembers(updated);
        // Scoreboard updates are queued on the server thread, while the returned details are
        // already in the cache.
        runSync(() -> syncScoreboardTeam(updated));
        return Optional.of(updated);
    }

    /**
     * Adds or overwrites each member's entry and never deletes entries for former members.
     */
    private void indexMembers(TeamDetails details) {
        for (TeamMemberRecord member : details.members()) {
            playerTeamCache.put(member.playerUuid(), details.team().teamId());
        }
    }

    /**
     * Gets or registers the scoreboard team named from the team id, then applies display
     * properties and reconciles its entries.
     */
    private void syncScoreboardTeam(TeamDetails details) {
        Scoreboard scoreboard = getScoreboard();
        String scoreboardId = scoreboardId(details.team().teamId());
        Team scoreboardTeam = scoreboard.getTeam(scoreboardId);
        if (scoreboardTeam == null) {
            scoreboardTeam = scoreboard.registerNewTeam(scoreboardId);
        }
        applyScoreboardProperties(scoreboardTeam, details);
        syncPlayerEntries(scoreboardTeam, details);
    }

    /**
     * Also drops the team from the war cache on both sides, so removing a team ends its wars in
     * memory.
     */
    private void removeScoreboardTeam(long teamId) {
        purgeWarCache(teamId);
        Scoreboard scoreboard = getScoreboard();
        Team team = scoreboard.getTeam(scoreboardId(teamId));
        if (team != null) {
            team.unregister();
        }
    }

    private void applyScoreboardProperties(Team scoreboardTeam, TeamDetails details) {
        scoreboardTeam.displayName(Component.text(details.team().teamName()));
        // The tag and a trailing space form the prefix shown before each member's name.
        scoreboardTeam.prefix(buildTeamTag(details).append(Component.space()));
        scoreboardTeam.suffix(Component.empty());
        // Friendly fire is allowed only when no-PvP is not forced and the team flag is on.
        scoreboardTeam.setAllowFriendlyFire(!config.forceNoPvp() && details.team().friendlyFire());
        // Teammates always see each other while invisible.
        scoreboardTeam.setCanSeeFriendlyInvisibles(true);
        // Collision follows the same condition: FOR_OTHER_TEAMS when friendly fire is effectively
        // on, otherwise NEVER.
        scoreboardTeam.setOption(Team.Option.COLLISION_RULE, !config.forceNoPvp() && details.team().friendlyFire() ? Team.OptionStatus.FOR_OTHER_TEAMS : Team.OptionStatus.NEVER);
        scoreboardTeam.color(colorOf(details));
    }

    /**
     * Without a logo the tag is the bracketed team name in the team colour, such as "[Wolves]";
     * otherwise the stored logo text is rendered.
     */
    public Component buildTeamTag(TeamDetails details) {
        String logo = details.team().logo();
        if (logo == null || logo.isBlank()) {
            return Component.text("[" + details.team().teamName() + "]", colorOf(details));
        }
        // Logos are MiniMessage strings; only styling tags are applied.
        return LOGO_MESSAGE.deserialize(logo);
    }

    /**
     * Looks up the stored name case-insensitively among named text colours; blank or unknown
     * values fall back to gray, so "Dark_Aqua" resolves while "teal" gives gray.
     */
    public NamedTextColor colorOf(TeamDetails details) {
        String stored = details.team().color();
        if (stored == null || stored.isBlank()) {
            return NamedTextColor.GRAY;
        }
        NamedTextColor named = NamedTextColor.NAMES.value(stored.toLowerCase(Locale.ROOT));
        return named == null ? NamedTextColor.GRAY : named;
    }

    /**
     * Empty when the player has no cached team.
     */
    public Optional<Component> teamTag(UUID playerUuid) {
        return cachedTeamByPlayer(playerUuid).map(this::buildTeamTag);
    }

    /**
     * Checks run on the calling thread against the cache, and the item is serialized there too;
     * only the database write and reload are async.
     */
    public void setTeamBanner(Player leader, ItemStack banner) {
        UUID uuid = leader.getUniqueId();
        Optional<TeamDetails> teamOpt = cachedTeamByPlayer(uuid);
        if (teamOpt.isEmpty()) {
            leader.sendMessage(messages.get("teams.not-in-team"));
            return;
        }
        TeamDetails team = teamOpt.get();
        if (!team.isLeader(uuid)) {
            leader.sendMessage(messages.get("teams.leader-only"));
            return;
        }
        // Banner bytes are stored as Base64 text; bannerFor reverses this.
        String encoded = Base64.getEncoder().encodeToString(banner.serializeAsBytes());
        long teamId = team.team().teamId();
        CompletableFuture.runAsync(() -> {
            teamsDao.updateBanner(teamId, encoded);
            TeamDetails updated = reloadTeam(teamId);
            // The scoreboard is not re-synced because the banner is not part of it.
            runSync(() -> {
                teamCache.put(teamId, updated);
                leader.sendMessage(messages.get("teams.banner-set"));
            });
        }, asyncExecutor);
    }

    public void setTeamLogo(Player leader, String logoOrNull) {
        UUID uuid = leader.getUniqueId();
        Optional<TeamDetails> teamOpt = cachedTeamByPlayer(uuid);
        if (teamOpt.isEmpty()) {
            leader.sendMessage(messages.get("teams.not-in-team"));
            return;
        }
        TeamDetails team = teamOpt.get();
        if (!team.isLeader(uuid)) {
            leader.sendMessage(messages.get("teams.leader-only"));
            return;
        }
        long teamId = team.team().teamId();
        // Blank or null input clears the logo by storing null; otherwise surrounding whitespace is
        // trimmed.
        String logo = (logoOrNull == null || logoOrNull.isBlank()) ? null : logoOrNull.trim();
        CompletableFuture.runAsync(() -> {
            teamsDao.updateLogo(teamId, logo);
            TeamDetails updated = reloadTeam(teamId);
            runSync(() -> {
                teamCache.put(teamId, updated);
                syncScoreboardTeam(updated);
                leader.sendMessage(messages.get(logo == null ? "teams.logo-cleared" : "teams.logo-set"));
            });
        }, asyncExecutor);
    }

    /** Recolours the existing logo: keeps the stored symbol and wraps it in a MiniMessage colour tag. */
    public void setLogoColor(Player leader, String colorName) {
        // Leader and colour validation happen on the calling thread from the cache; an invalid
        // colour name gets a reply listing the valid names.
        UUID uuid = leader.getUniqueId();
        Optional<TeamDetails> teamOpt = cachedTeamByPlayer(uuid);
        if (teamOpt.isEmpty()) { leader.sendMessage(messages.get("teams.not-in-team")); return; }
        TeamDetails team = teamOpt.get();
        if (!team.isLeader(uuid)) { leader.sendMessage(messages.get("teams.leader-only")); return; }
        String normalized = colorName == null ? "" : colorName.toLowerCase(Locale.ROOT).trim();
        if (NamedTextColor.NAMES.value(normalized) == null) {
            leader.sendMessage(messages.get("teams.color-invalid", Map.of("colors", validColorNames())));
            return;
        }
        // Needs an existing logo with visible text, and formatting is discarded, so
        // "<red><bold>X</bold></red>" recoloured with "green" becomes "<green>X</green>".
        String symbol = extractLogoSymbol(team.team().logo());
        if (symbol.isEmpty()) { leader.sendMessage(messages.get("teams.logo-need-symbol-first")); return; }
        String recolored = "<" + normalized + ">" + symbol + "</" + normalized + ">";
        long teamId = team.team().teamId();
        CompletableFuture.runAsync(() -> {
            teamsDao.updateLogo(teamId, recolored);
            TeamDetails updated = reloadTeam(teamId);
            runSync(() -> {
                teamCache.put(teamId, updated);
                syncScoreboardTeam(updated);
                leader.sendMessage(messages.get("teams.logo-color-set", Map.of("color", normalized)));
            });
        }, asyncExecutor);
    }

    /** Stores a custom image logo (base64-encoded PNG), or clears it when blank, and
     *  re-publishes the image logos to all online players. */
    public void setTeamLogoImage(Player leader, String base64Png) {
        // The image string is stored as given, with only null or blank mapped to null to clear it.
        UUID uuid = leader.getUniqueId();
        Optional<TeamDetails> teamOpt = cachedTeamByPlayer(uuid);
        if (teamOpt.isEmpty()) { leader.sendMessage(messages.get("teams.not-in-team")); return; }
        TeamDetails team = teamOpt.get();
        if (!team.isLeader(uuid)) { leader.sendMessage(messages.get("teams.leader-only")); return; }
        long teamId = team.team().teamId();
        String image = (base64Png == null || base64Png.isBlank()) ? null : base64Png;
        CompletableFuture.runAsync(() -> {
            teamsDao.updateLogoImage(teamId, image);
            TeamDetails updated = reloadTeam(teamId);
            runSync(() -> {
                teamCache.put(teamId, updated);
                leader.sendMessage(messages.get(
                    image == null ? "teams.logo-image-cleared" : "teams.logo-image-set"));
                // Every online player receives the refreshed image logos after the cache update.
                pushLogosToAll();
            });
        }, asyncExecutor);
    }

    public void setTeamColor(Player leader, String colorName) {
        UUID uuid = leader.getUniqueId();
        Optional<TeamDetails> teamOpt = cachedTeamByPlayer(uuid);
        if (teamOpt.isEmpty()) {
            leader.sendMessage(messages.get("teams.not-in-team"));
            return;
        }
        TeamDetails team = teamOpt.get();
        if (!team.isLeader(uuid)) {
            leader.sendMessage(messages.get("teams.leader-only"));
            return;
        }
        String normalized = colorName == null ? "" : colorName.toLowerCase(Locale.ROOT).trim();
        if (NamedTextColor.NAMES.value(normalized) == null) {
            leader.sendMessage(messages.get("teams.color-invalid", Map.of("colors", validColorNames())));
            return;
        }
        long teamId = team.team().teamId();
        // Recolour the stored logo symbol together with the team colour.
        String logoSymbol = extractLogoSymbol(team.team().logo());
        // Colour and logo are written in one async task before a single reload, so the cache sees
        // both changes together; the symbol comes from the cached logo at call time.
        CompletableFuture.runAsync(() -> {
            teamsDao.updateColor(teamId, normalized);
            // Teams without a logo symbol only get the colour change.
            if (!logoSymbol.isEmpty()) {
                teamsDao.updateLogo(teamId, "<" + normalized + ">" + logoSymbol + "</" + normalized + ">");
            }
            TeamDetails updated = reloadTeam(teamId);
            runSync(() -> {
                teamCache.put(teamId, updated);
                syncScoreboardTeam(updated);
                leader.sendMessage(messages.get("teams.color-set", Map.of("color", normalized)));
            });
        }, asyncExecutor);
    }

    /** The symbol inside a MiniMessage logo, tags stripped. */
    private String extractLogoSymbol(String storedLogo) {
        // A blank logo gives an empty symbol, which setLogoColor treats as missing.
        if (storedLogo == null || storedLogo.isBlank()) return "";
        // Parses with the full parser, then keeps only the plain text, trimmed.
        return PlainTextComponentSerializer.plainText()
            .serialize(MINI_MESSAGE.deserialize(storedLogo)).trim();
    }

    /**
     * Lists all named colour names, comma separated, for the invalid-colour reply.
     */
    private String validColorNames() {
        return String.join(", ", NamedTextColor.NAMES.keys());
    }

    /** teamName → logo PNG (base64) for every team with an image logo. Pure cache read. */
    public Map<String, String> teamImageLogos() {
        // Builds a new map on each call, keyed by team name.
        Map<String, String> images = new HashMap<>();
        for (TeamDetails details : teamCache.values()) {
            String image = details.team().logoImage();
            if (image != null && !image.isBlank()) {
                images.put(details.team().teamName(), image);
            }
        }
        return images;
    }

    /** onlinePlayerName → teamName for online members of teams that have image logos. */
    private Map<String, String> onlineMembersOfImageTeams(Set<String> teamsWithImages) {
        // Includes only online players whose cached team name is in the given set.
        Map<String, String> members = new HashMap<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            cachedTeamByPlayer(player.getUniqueId()).ifPresent(details -> {
                if (teamsWithImages.contains(details.team().teamName())) {
                    members.put(player.getName(), details.team().teamName());
                }
            });
        }
        return members;
    }

    /** Sends all team image logos and their online members to one player. */
    public void pushLogosTo(Player player) {
        // Skipped entirely when the plugin has no client bridge.
        if (plugin.clientBridge() == null) return;
        Map<String, String> images = teamImageLogos();
        plugin.clientBridge().sendTeamLogos(player, images, onlineMembersOfImageTeams(images.keySet()));
    }

    /** Sends all team image logos and their online members to every online player. */
    public void pushLogosToAll() {
        if (plugin.clientBridge() == null) return;
        // Both maps are computed once and the same pair is sent to every online player.
        Map<String, String> images = teamImageLogos();
        Map<String, String> members = onlineMembersOfImageTeams(images.keySet());
        for (Player player : Bukkit.getOnlinePlayers()) {
            plugin.clientBridge().sendTeamLogos(player, images, members);
        }
    }

    /**
     * Decodes the stored Base64 banner; blank data or any throwable while decoding or
     * deserializing yields empty, with failures logged.
     */
    public Optional<ItemStack> bannerFor(UUID playerUuid) {
        return cachedTeamByPlayer(playerUuid)
            .map(team -> team.team().bannerData())
            .filter(data -> data != null && !data.isBlank())
            .map(encoded -> {
                try {
                    return ItemStack.deserializeBytes(Base64.getDecoder().decode(encoded));
                } catch (Throwable t) {
                    plugin.getLogger().warning("[Teams] Failed to deserialize team banner: " + t.getMessage());
                    return null;
                }
            })
            .filter(item -> item != null);
    }

    /**
     * False for teamless players or teammates; otherwise checks whether the first player's team
     * lists the second's as an enemy.
     */
    public boolean areTeamsAtWar(UUID a, UUID b) {
        Long ta = playerTeamCache.get(a);
        Long tb = playerTeamCache.get(b);
        if (ta == null || tb == null || ta.equals(tb)) return false;
        Set<Long> enemies = warCache.get(ta);
        return enemies != null && enemies.contains(tb);
    }

    /**
     * The DAO's toggle call returns whether the pair is at war afterwards, and that result picks
     * the declared or ended message.
     */
    public void declareWar(Player declarer, String enemyTeamName) {
        UUID uuid = declarer.getUniqueId();
        Optional<TeamDetails> ownOpt = cachedTeamByPlayer(uuid);
        if (ownOpt.isEmpty()) { declarer.sendMessage(messages.get("teams.not-in-team")); return; }
        TeamDetails own = ownOpt.get();
        if (!own.isLeader(uuid)) { declarer.sendMessage(messages.get("teams.leader-only")); return; }
        long ownId = own.team().teamId();
        String ownName = own.team().teamName();
        // The enemy lookup runs async, the checks on the server thread, then the war update async
        // again, with the cache update and broadcast back on the server thread.
        CompletableFuture.supplyAsync(() -> teamsDao.findTeamByName(enemyTeamName), asyncExecutor)
            .thenAccept(enemyOpt -> runSync(() -> {
                if (enemyOpt.isEmpty()) { declarer.sendMessage(messages.get("teams.team-not-found")); return; }
                long enemyId = enemyOpt.get().teamId();
                String enemyName = enemyOpt.get().teamName();
                // Declaring war on one's own team is refused.
                if (enemyId == ownId) { declarer.sendMessage(messages.get("teams.war-self")); return; }
                CompletableFuture.supplyAsync(() -> teamsDao.toggleWar(ownId, enemyId), asyncExecutor)
                    .thenAccept(nowAtWar -> runSync(() -> {
                        updateWarCache(ownId, enemyId, nowAtWar);
                        Map<String, String> placeholders = Map.of("team", ownName, "enemy", enemyName);
                        broadcastToTeams(nowAtWar ? "teams.war-declared" : "teams.war-ended", placeholders, ownId, enemyId);
                    }));
            }));
    }

    /**
     * Sends one pre-built line to every online player cached in either team.
     */
    private void broadcastToTeams(String messageKey, Map<String, String> placeholders, long teamA, long teamB) {
        Component line = messages.line(messageKey, placeholders);
        for (Player player : Bukkit.getOnlinePlayers()) {
            Long teamId = playerTeamCache.get(player.getUniqueId());
            // The boxed cached id is unboxed for these comparisons, so ids compare by value.
            if (teamId != null && (teamId == teamA || teamId == teamB)) {
                player.sendMessage(line);
            }
        }
    }

    /**
     * Tags members of teams at war with each other who stand within the proximity radius,
     * via CombatLogService.tagProximity. Does nothing while no wars exist.
     */
    public void scanProximityWars(CombatLogService combatLog) {
        if (combatLog == null || warCache.isEmpty()) return;
        double radius = config.warProximityBlocks();
        // Compares squared distances to avoid square roots; a radius of 16 blocks gives 256.
        double radiusSq = radius * radius;
        List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
        int size = online.size();
        // Visits each unordered pair of online players once because j starts after i; a player
        // near several enemies is tagged once per pair.
        for (int i = 0; i < size; i++) {
            Player a = online.get(i);
            Long teamA = playerTeamCache.get(a.getUniqueId());
            if (teamA == null) continue;
            Set<Long> enemies = warCache.get(teamA);
            // Skips players whose team has no live wars, including teams whose enemy set has been
            // emptied.
            if (enemies == null || enemies.isEmpty()) continue;
            for (int j = i + 1; j < size; j++) {
                Player b = online.get(j);
                Long teamB = playerTeamCache.get(b.getUniqueId());
                if (teamB == null || teamB.equals(teamA)) continue;
                if (!enemies.contains(teamB)) continue;
                // Players in different worlds are skipped before measuring, since Bukkit's
                // distanceSquared rejects locations in different worlds.
                if (!a.getWorld().equals(b.getWorld())) continue;
                if (a.getLocation().distanceSquared(b.getLocation()) > radiusSq) continue;
                combatLog.tagProximity(a);
                combatLog.tagProximity(b);
            }
        }
    }

    /* ─── Automatic war ──────────────────────────────────────── */

    /** Pairwise inter-team engagement tracking: key = lowId:highId, each side's hit timestamps. */
    private final Map<String, EngagementWindow> engagements = new ConcurrentHashMap<>();
    /**
     * Keys of engagements whose automatic war declaration is still running, so a pair triggers at
     * most once until that finishes.
     */
    private final Set<String> autoWarInFlight = ConcurrentHashMap.newKeySet();

    /**
     * Latest hit time per player for each side of a team pair; these plain HashMaps are only
     * touched while holding the window's lock.
     */
    private static final class EngagementWindow {
        private final Map<UUID, Long> lowSide = new HashMap<>();
        private final Map<UUID, Long> highSide = new HashMap<>();
    }

    /**
     * Registers a hit between members of different teams. Once both sides have enough hitters
     * within the window, war is declared automatically and the window is reset.
     */
    public void recordInterTeamHit(UUID attacker, UUID victim) {
        // Hits are ignored when auto war is disabled, when either player has no team, or when both
        // share a team.
        if (!config.autoWarEnabled()) return;
        Long teamA = playerTeamCache.get(attacker);
        Long teamB = playerTeamCache.get(victim);
        if (teamA == null || teamB == null || teamA.equals(teamB)) return;
        // Orders the ids so both directions of a fight share one key; teams 7 and 3 give "3:7".
        long low = Math.min(teamA, teamB);
        long high = Math.max(teamA, teamB);

        // Already at war → nothing to do.
        Set<Long> existingEnemies = warCache.get(low);
        // One direction is enough because the war cache is kept symmetric.
        if (existingEnemies != null && existingEnemies.contains(high)) return;

        String key = low + ":" + high;
        // The window is created on first contact and kept until a war is triggered for the pair.
        EngagementWindow window = engagements.computeIfAbsent(key, k -> new EngagementWindow());
        long now = System.currentTimeMillis();
        // A configured window of 30 seconds gives 30000 milliseconds.
        long windowMillis = config.autoWarWindowSeconds() * 1000L;
        int min = config.autoWarMinPerSide();
        synchronized (window) {
            // Prune hits outside the window.
            window.lowSide.values().removeIf(t -> now - t > windowMillis);
            window.highSide.values().removeIf(t -> now - t > windowMillis);
            // Attacker and victim are each filed under their own team's side; a repeat hit by the
            // same player only refreshes their timestamp, so side sizes count distinct players.
            Map<UUID, Long> attackerSide = teamA.equals(low) ? window.lowSide : window.highSide;
            Map<UUID, Long> victimSide = teamB.equals(low) ? window.lowSide : window.highSide;
            attackerSide.put(attacker, now);
            victimSide.put(victim, now);

            // With a minimum of 2, war fires once two distinct players from each team have been
            // involved in hits within the window; add on the in-flight set returns false for a
            // pair already being declared.
            if (window.lowSide.size() >= min && window.highSide.size() >= min
                    && autoWarInFlight.add(key)) {
                triggerAutoWar(low, high, key);
            }
        }
    }

    /**
     * Asks the DAO to declare the war only if absent, then on the server thread records it, resets
     * the pair's window and releases the in-flight key.
     */
    private void triggerAutoWar(long lowId, long highId, String key) {
        CompletableFuture.runAsync(() -> {
            boolean newlyDeclared = teamsDao.declareWarIfAbsent(lowId, highId);
            // Team names come from the cache, read on the async thread.
            TeamDetails lowTeam = teamCache.get(lowId);
            TeamDetails highTeam = teamCache.get(highId);
            runSync(() -> {
                updateWarCache(lowId, highId, true);
                engagements.remove(key);
                autoWarInFlight.remove(key);
                // The broadcast is sent only when the DAO reports a new war and both teams are
                // still cached.
                if (newlyDeclared && lowTeam != null && highTeam != null) {
                    broadcastToTeams("teams.war-declared-auto",
                        Map.of("team", lowTeam.team().teamName(), "enemy", highTeam.team().teamName()),
                        lowId, highId);
                }
            });
        }, asyncExecutor);
    }

    /* ─── War cache helpers ──────────────────────────────────── */

    private void updateWarCache(long teamA, long teamB, boolean atWar) {
        // Adds or removes both directions; removal leaves the sets in place even when emptied.
        if (atWar) {
            warCache.computeIfAbsent(teamA, k -> ConcurrentHashMap.newKeySet()).add(teamB);
            warCache.computeIfAbsent(teamB, k -> ConcurrentHashMap.newKeySet()).add(teamA);
        } else {
            Set<Long> setA = warCache.get(teamA);
            if (setA != null) setA.remove(teamB);
            Set<Long> setB = warCache.get(teamB);
            if (setB != null) setB.remove(teamA);
        }
    }

    /**
     * Removes the team's own enemy set and its id from each enemy's set.
     */
    private void purgeWarCache(long teamId) {
        Set<Long> enemies = warCache.remove(teamId);
        if (enemies == null) return;
        for (Long enemy : enemies) {
            Set<Long> back = warCache.get(enemy);
            if (back != null) back.remove(teamId);
        }
    }

    private void syncPlayerEntries(Team scoreboardTeam, TeamDetails details) {
        // Desired entries are member names, or the UUID string when the server knows no name for a
        // member.
        Set<String> desired = details.members().stream()
            .map(member -> {
                OfflinePlayer offline = Bukkit.getOfflinePlayer(member.playerUuid());
                return offline.getName() == null ? member.playerUuid().toString() : offline.getName();
            })
            .collect(Collectors.toSet());
        // Iterates over a copy so entries can be removed while looping.
        for (String entry : new ArrayList<>(scoreboardTeam.getEntries())) {
            if (!desired.contains(entry)) {
                scoreboardTeam.removeEntry(entry);
            }
        }
        for (String entry : desired) {
            // Adding an entry moves it off any other team on the same scoreboard.
            scoreboardTeam.addEntry(entry);
        }
    }

    /**
     * Creates the scoreboard team when missing; if it still cannot be found the player is left
     * unchanged.
     */
    private void syncPlayerToTeam(Player player, TeamDetails details) {
        Scoreboard scoreboard = getScoreboard();
        Team scoreboardTeam = scoreboard.getTeam(scoreboardId(details.team().teamId()));
        if (scoreboardTeam == null) {
            syncScoreboardTeam(details);
            scoreboardTeam = scoreboard.getTeam(scoreboardId(details.team().teamId()));
        }
        if (scoreboardTeam == null) {
            return;
        }
        // Switches the player onto the main scoreboard before adding their name to the team.
        player.setScoreboard(scoreboard);
        scoreboardTeam.addEntry(player.getName());
    }

    /**
     * Only prefixed teams are touched, so other scoreboard teams keep the player.
     */
    private void removePlayerFromOurScoreboardTeams(Player player) {
        Scoreboard scoreboard = getScoreboard();
        for (Team team : scoreboard.getTeams()) {
            if (isInternalScoreboardTeam(team.getName())) {
                team.removeEntry(player.getName());
            }
        }
    }

    /**
     * Online members are shown green and offline ones gray, with the leader marked; names fall
     * back to UUID strings.
     */
    private void renderTeamInfo(CommandSender sender, TeamDetails team) {
        List<String> memberLines = new ArrayList<>();
        for (TeamMemberRecord member : team.members()) {
            OfflinePlayer offline = Bukkit.getOfflinePlayer(member.playerUuid());
            boolean online = offline.isOnline();
            String name = offline.getName() == null ? member.playerUuid().toString() : offline.getName();
            memberLines.add((online ? "<green>" : "<gray>") + name + (team.team().leaderUuid().equals(member.playerUuid()) ? " <yellow>[Leader]</yellow>" : "") + (online ? "</green>" : "</gray>"));
        }
        // Shows a placeholder when no role id is stored.
        String discord = team.team().discordRoleId() == null || team.team().discordRoleId().isBlank()
            ? "<gray>Not linked yet</gray>"
            : "<aqua>Linked role:</aqua> <white>" + team.team().discordRoleId() + "</white>";
        String text = "<gold>Team Info: <white>" + team.team().teamName() + "</white></gold>\n"
            + "<yellow>Leader:</yellow> <white>" + nameOf(team.team().leaderUuid()) + "</white>\n"
            + "<yellow>Members:</yellow> <white>" + team.memberCount() + "</white>\n"
            + "<yellow>Friendly Fire:</yellow> " + (team.team().friendlyFire() ? "<green>Enabled</green>" : "<red>Disabled</red>") + "\n"
            + "<yellow>Discord:</yellow> " + discord + "\n"
            + "<yellow>Roster:</yellow> " + String.join("<gray>, </gray>", memberLines);
        sender.sendMessage(messages.parse(text));
    }

    /**
     * Prints the page header, then one line per team with a click action that runs the info
     * command for that team.
     */
    private void renderTeamList(CommandSender sender, List<TeamDetails> teams, int page, int totalPages) {
        sender.sendMessage(messages.parse("<gold><bold>Teams List</bold></gold> <gray>(Page " + page + "/" + totalPages + ")</gray>"));
        for (TeamDetails team : teams) {
            String line = "<white>" + team.team().teamName() + "</white> <gray>-</gray> "
                + "<yellow>Leader:</yellow> <white>" + nameOf(team.team().leaderUuid()) + "</white> <gray>-</gray> "
                + "<yellow>Members:</yellow> <white>[" + team.memberCount() + "/" + config.maxTeamSize() + "]</white> "
                + "<click:run_command:/team info " + team.team().teamName() + ">[View Info]</click>";
            sender.sendMessage(messages.parse(line));
        }
    }

    private Optional<TeamDetails> resolveTeamForInfo(CommandSender sender, String teamNameOrNull) {
        if (teamNameOrNull != null && !teamNameOrNull.isBlank()) {
            return loadTeamByNameSync(teamNameOrNull);
        }
        if (sender instanceof Player player) {
            return loadTeamForPlayer(player.getUniqueId());
        }
        return Optional.empty();
    }

    /**
     * Null becomes an empty string; otherwise whitespace is trimmed at both ends.
     */
    private String normalize(String input) {
        return input == null ? "" : input.trim();
    }

    private String nameOf(UUID uuid) {
        OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
        return offline.getName() == null ? uuid.toString() : offline.getName();
    }

    /**
     * Deterministic colour per name, ignoring case; floorMod keeps negative hash codes in the
     * range 0 to 11, so "Wolves" and "wolves" always share a colour.
     */
    public NamedTextColor teamColor(String teamName) {
        int index = Math.floorMod(teamName.toLowerCase(Locale.ROOT).hashCode(), TEAM_COLORS.length);
        return TEAM_COLORS[index];
    }

    /**
     * Uses the server's main scoreboard; a missing manager throws IllegalStateException.
     */
    private Scoreboard getScoreboard() {
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        if (manager == null) {
            throw new IllegalStateException("Scoreboard manager unavailable");
        }
        return manager.getMainScoreboard();
    }

    /**
     * Encodes the id in base 36, so team 100 becomes the prefix followed by "2s"; a non-negative
     * long needs at most 13 digits, keeping the name within 16 characters.
     */
    private String scoreboardId(long teamId) {
        return INTERNAL_SCOREBOARD_PREFIX + Long.toString(teamId, 36);
    }

    private boolean isInternalScoreboardTeam(String teamName) {
        return teamName != null && teamName.startsWith(INTERNAL_SCOREBOARD_PREFIX);
    }

    /**
     * Reverses scoreboardId; a name that is just the prefix, or whose remainder is not base-36
     * digits, returns null instead of throwing.
     */
    private Long decodeScoreboardTeamId(String teamName) {
        if (!isInternalScoreboardTeam(teamName)) {
            return null;
        }
        if (teamName.length() <= INTERNAL_SCOREBOARD_PREFIX.length()) {
            return null;
        }
        try {
            return Long.parseLong(teamName.substring(INTERNAL_SCOREBOARD_PREFIX.length()), 36);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Server-thread variant of the orphan check: a prefixed team whose decoded id is not in
     * teamCache is unregistered as a whole.
     */
    private void cleanupOrphanedScoreboardMembershipNow(Player player) {
        Team currentTeam = player.getScoreboard().getEntryTeam(player.getName());
        if (currentTeam == null || !isInternalScoreboardTeam(currentTeam.getName())) {
            return;
        }
        Long teamId = decodeScoreboardTeamId(currentTeam.getName());
        if (teamId == null) {
            return;
        }
        // Teams still cached are left alone; only unknown ids count as orphaned.
        if (teamCache.containsKey(teamId)) {
            return;
        }
        Team liveTeam = player.getScoreboard().getTeam(currentTeam.getName());
        if (liveTeam != null) {
            liveTeam.unregister();
        }
    }

    /**
     * Runs immediately when already on the server thread, otherwise schedules the task for the
     * next server tick, so calls made from the server thread finish before runSync returns.
     */
    private void runSync(Runnable runnable) {
        if (Bukkit.isPrimaryThread()) {
            runnable.run();
            return;
        }
        Bukkit.getScheduler().runTask(plugin, runnable);
    }
}
