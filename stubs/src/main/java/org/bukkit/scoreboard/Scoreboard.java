// Stand-in for the Paper server API (not the real server): a scoreboard's teams, held in memory.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Scoreboard {
    private final Map<String, Team> teams = new LinkedHashMap<>();

    public synchronized Team getTeam(String name) {
        return teams.get(name);
    }

    public synchronized Team registerNewTeam(String name) {
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        }
        Team team = new Team(this, name);
        teams.put(name, team);
        return team;
    }

    public synchronized Set<Team> getTeams() {
        return Set.copyOf(teams.values());
    }

    /** The team the entry (a player name) is in; an entry is in one team at most. */
    public synchronized Team getEntryTeam(String entry) {
        for (Team team : teams.values()) {
            if (team.hasEntry(entry)) {
                return team;
            }
        }
        return null;
    }

    synchronized void remove(Team team) {
        teams.remove(team.getName());
    }
}
