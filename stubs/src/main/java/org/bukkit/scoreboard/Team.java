// Stand-in for the Paper server API (not the real server): a scoreboard team, its entries and options.
package org.bukkit.scoreboard;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public class Team {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);
    private Component displayName;
    private Component prefix = Component.empty();
    private Component suffix = Component.empty();
    private NamedTextColor color;
    private boolean allowFriendlyFire = true;
    private boolean canSeeFriendlyInvisibles = true;
    private boolean registered = true;

    Team(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = Component.text(name);
    }

    /**
     * Only addEntry and unregister check that the team is registered, while in Bukkit almost every
     * call on an unregistered team, including reading its name or entries, throws
     * IllegalStateException.
     */
    public String getName() { return name; }
    public void displayName(Component displayName) { this.displayName = displayName; }
    public void prefix(Component prefix) { this.prefix = prefix; }
    public void suffix(Component suffix) { this.suffix = suffix; }
    public void color(NamedTextColor color) { this.color = color; }
    public boolean allowFriendlyFire() { return allowFriendlyFire; }
    public void setAllowFriendlyFire(boolean enabled) { this.allowFriendlyFire = enabled; }
    public void setCanSeeFriendlyInvisibles(boolean enabled) { this.canSeeFriendlyInvisibles = enabled; }
    public OptionStatus getOption(Option option) { return options.getOrDefault(option, OptionStatus.ALWAYS); }
    public void setOption(Option option, OptionStatus status) { options.put(option, status); }

    public Set<String> getEntries() {
        synchronized (scoreboard) {
            return Set.copyOf(entries);
        }
    }

    public boolean hasEntry(String entry) {
        synchronized (scoreboard) {
            return entries.contains(entry);
        }
    }

    /** An entry joining this team leaves the team it was in. */
    public void addEntry(String entry) {
        checkRegistered();
        synchronized (scoreboard) {
            Team current = scoreboard.getEntryTeam(entry);
            if (current != null && current != this) {
                current.removeEntry(entry);
            }
            entries.add(entry);
        }
    }

    public boolean removeEntry(String entry) {
        synchronized (scoreboard) {
            return entries.remove(entry);
        }
    }

    /** Removes the team from its scoreboard; its entries are left without a team. */
    public void unregister() {
        checkRegistered();
        registered = false;
        synchronized (scoreboard) {
            entries.clear();
            scoreboard.remove(this);
        }
    }

    private void checkRegistered() {
        if (!registered) {
            throw new IllegalStateException("Unregistered scoreboard component");
        }
    }

    public enum Option { NAME_TAG_VISIBILITY, DEATH_MESSAGE_VISIBILITY, COLLISION_RULE }

    public enum OptionStatus { ALWAYS, NEVER, FOR_OTHER_TEAMS, FOR_OWN_TEAM }
}
