// Stand-in for the Paper server (not the real server): players, worlds, plug-ins, commands and the
// main thread that ticks 20 times a second. What players are sent is printed as plain lines.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.minecraft.server.MinecraftServer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler(this);
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final Map<UUID, Player> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, World> worlds = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, String> permissionDefaults = new java.util.concurrent.ConcurrentHashMap<>();
    /** Every player who ever joined, by UUID, and the whitelist. */
    private final Map<UUID, String> knownPlayers = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Set<UUID> whitelist = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** What the server saves of each player who left, loaded again when he rejoins. */
    private final Map<UUID, Player> playerData = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<NamespacedKey, Recipe> recipes = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Where each player who left stood when he left. */
    private final Map<UUID, Location> lastLocations = new java.util.concurrent.ConcurrentHashMap<>();
    /** Listens for players on Netty's in-VM transport from the start. */
    private final MinecraftServer minecraftServer;
    /** Off: the server itself does not check accounts with the session service. */
    private volatile boolean onlineMode;
    private final File pluginsFolder;
    private final List<String> output = new ArrayList<>();
    private final Consumer<String> printer;
    private final Logger logger;
    private volatile Thread mainThread;
    private volatile boolean running;
    private volatile long currentTick;
    private final org.bukkit.craftbukkit.TickMeter tickMeter = new org.bukkit.craftbukkit.TickMeter();
    private final org.bukkit.plugin.messaging.Messenger messenger = new org.bukkit.plugin.messaging.Messenger();
    private final org.bukkit.scoreboard.ScoreboardManager scoreboardManager = new org.bukkit.scoreboard.ScoreboardManager();

    public Server(File pluginsFolder, Consumer<String> printer) {
        this.pluginsFolder = pluginsFolder;
        this.printer = printer;
        this.logger = newLogger("Server", null);
        worlds.put("world", new World("world"));
        // The default world is flat: grass at height 63 under every column, so the spawn (64)
        // stands on it.
        worlds.get("world").setFloor(63, Material.GRASS_BLOCK);
        // The server's own shield recipe, which players craft at a crafting table.
        addRecipe(new org.bukkit.inventory.ShapedRecipe(NamespacedKey.fromString("minecraft:shield"), new org.bukkit.inventory.ItemStack(Material.SHIELD))
                .shape("WiW", "WWW", " W ").setIngredient('W', Material.OAK_PLANKS).setIngredient('i', Material.IRON_INGOT));
        Bukkit.setServer(this);
        minecraftServer = new MinecraftServer(this);
    }

    // ------------------------------------------------------------- output

    /** Prints one line and keeps it, so tests can read what was printed. */
    public void print(String line) {
        synchronized (output) {
            output.add(line);
            output.notifyAll();
        }
        printer.accept(line);
    }

    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    public static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** A logger whose lines are printed as "[LEVEL] [prefix] message". */
    public Logger newLogger(String name, String prefix) {
        Logger newLogger = Logger.getAnonymousLogger();
        newLogger.setUseParentHandlers(false);
        newLogger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String text = (prefix == null ? "" : "[" + prefix + "] ") + record.getMessage();
                if (record.getThrown() != null) {
                    text += " (" + record.getThrown() + ")";
                    record.getThrown().printStackTrace();
                }
                print("[" + record.getLevel().getName() + "] " + text);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return newLogger;
    }

    public Logger getLogger() {
        return logger;
    }

    // ------------------------------------------------------------- plug-ins

    /** Loads every jar in the plugins folder with its own class loader, as a server does. */
    public void loadPlugins() throws Exception {
        File[] jars = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) {
            return;
        }
        for (File jar : jars) {
            loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
        }
    }

    /** Reads plugin.yml from the loader, creates the main class and calls onLoad. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("No plugin.yml");
            }
            description = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        String name = String.valueOf(description.get("name"));
        if (description.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((permission, spec) -> permissionDefaults.put(String.valueOf(permission),
                    spec instanceof Map<?, ?> map && map.get("default") != null ? String.valueOf(map.get("default")) : "op"));
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, String.valueOf(description.get("version")), new File(pluginsFolder, name), loader);
        pluginManager.addPlugin(plugin);
        plugin.onLoad();
        return plugin;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    // ------------------------------------------------------------- main thread

    /** Enables the plug-ins on the main thread and starts ticking. */
    public void start() {
        running = true;
        mainThread = new Thread(this::tickLoop, "Server thread");
        mainThread.start();
        callSync(() -> {
            for (Plugin plugin : pluginManager.getPlugins()) {
                pluginManager.enablePlugin(plugin);
            }
            logger.info("Done! The server is running.");
            return null;
        });
    }

    private void tickLoop() {
        long next = System.nanoTime();
        while (running) {
            long start = System.nanoTime();
            currentTick++;
            tickMeter.startTick(currentTick, start);
            scheduler.heartbeat(currentTick);
            try {
                tickMeter.endTick(currentTick, start);
            } catch (InterruptedException ex) {
                return;
            }
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                } catch (InterruptedException ex) {
                    return;
                }
            } else {
                next = System.nanoTime();
            }
        }
    }

    public long getCurrentTick() {
        return currentTick;
    }

    /** Ticks per second over the last 1, 5 and 15 minutes. */
    public double[] getTPS() {
        return tickMeter.tps();
    }

    /** Mean milliseconds per tick over the last 100 ticks. */
    public double getAverageTickTime() {
        return tickMeter.averageTickMillis();
    }

    public org.bukkit.craftbukkit.TickMeter tickMeter() {
        return tickMeter;
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Runs the task on the main thread at the next tick and waits for its result. */
    public <T> T callSync(java.util.concurrent.Callable<T> task) {
        if (isPrimaryThread()) {
            try {
                return task.call();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        scheduler.runTask(null, () -> {
            try {
                result.complete(task.call());
            } catch (Throwable ex) {
                result.completeExceptionally(ex);
            }
        });
        return result.join();
    }

    /** Disables the plug-ins in reverse order on the main thread, then stops ticking. */
    public void shutdown() {
        if (!running) {
            return;
        }
        callSync(() -> {
            List<Plugin> loaded = new ArrayList<>(pluginManager.getPlugins());
            Collections.reverse(loaded);
            for (Plugin plugin : loaded) {
                pluginManager.disablePlugin(plugin);
            }
            return null;
        });
        running = false;
        try {
            mainThread.join(5000);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        scheduler.shutdown();
        minecraftServer.getConnection().stop();
        logger.info("Server stopped.");
    }

    // ------------------------------------------------------------- players and worlds

    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            return List.copyOf(players.values());
        }
    }

    public void addPlayer(Player player) {
        players.put(player.getUniqueId(), player);
    }

    public void removePlayer(Player player) {
        players.remove(player.getUniqueId());
    }

    public Player getPlayerExact(String name) {
        for (Player player : getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** Exact name first, else the only online player whose name starts with it. */
    public Player getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public World getWorld(UUID uid) {
        for (World world : getWorlds()) {
            if (world.getUID().equals(uid)) {
                return world;
            }
        }
        return null;
    }

    public int getMaxPlayers() {
        return 20;
    }

    public List<World> getWorlds() {
        synchronized (worlds) {
            return List.copyOf(worlds.values());
        }
    }

    /** Creates the world on first use, as the move verb's WORLD argument may name a new one. */
    public World worldOrCreate(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    /** The default that plugin.yml gives the permission: true, false, op or not op. */
    public String permissionDefault(String permission) {
        return permissionDefaults.getOrDefault(permission, "op");
    }

    /** A player logs in: he is created at the spawn and the join event fires. Main thread. */
    public Player join(String name, UUID uuid, String ip) {
        Player player = new org.bukkit.craftbukkit.entity.CraftPlayer(name, uuid, new InetSocketAddress(ip, 25565), getWorlds().get(0).getSpawnLocation());
        Player saved = playerData.remove(uuid);
        if (saved != null) {
            player.loadData(saved);
        }
        addPlayer(player);
        knownPlayers.put(uuid, name);
        PlayerJoinEvent event = new PlayerJoinEvent(player, Component.text(name + " joined the game"));
        pluginManager.callEvent(event);
        if (event.joinMessage() != null) {
            broadcast(event.joinMessage());
        }
        return player;
    }

    /** A player leaves: his open inventory closes, the quit event fires and he is removed. Main thread. */
    public void disconnect(Player player, Component reason) {
        if (!player.isOnline()) {
            return;
        }
        player.closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(player, Component.text(player.getName() + " left the game"));
        pluginManager.callEvent(event);
        removePlayer(player);
        player.setOnline(false);
        playerData.put(player.getUniqueId(), player);
        lastLocations.put(player.getUniqueId(), player.getLocation());
        minecraftServer.getConnection().disconnect(player.getUniqueId());
        if (event.quitMessage() != null) {
            broadcast(event.quitMessage());
        }
    }

    /** The online player, else a known one, else one with the offline UUID of that name. */
    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        if (online != null) {
            return online;
        }
        for (Map.Entry<UUID, String> known : knownPlayers.entrySet()) {
            if (known.getValue().equalsIgnoreCase(name)) {
                return offline(known.getKey(), known.getValue());
            }
        }
        return offline(offlineUuid(name), name);
    }

    /** The UUID an offline-mode server gives a name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player online = getPlayer(uuid);
        return online != null ? online : offline(uuid, knownPlayers.get(uuid));
    }

    private OfflinePlayer offline(UUID uuid, String name) {
        return new OfflinePlayer() {
            @Override public String getName() { return name; }
            @Override public UUID getUniqueId() { return uuid; }
            @Override public boolean isOnline() { return Server.this.getPlayer(uuid) != null; }
        };
    }

    /** Where the player stood when he last left; null if he never did. */
    public Location lastLocation(UUID uuid) {
        return lastLocations.get(uuid);
    }

    public boolean isWhitelisted(UUID uuid) {
        return whitelist.contains(uuid);
    }

    public void setWhitelisted(UUID uuid, boolean value) {
        if (value) {
            whitelist.add(uuid);
        } else {
            whitelist.remove(uuid);
        }
    }

    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, title);
    }

    /** False when a recipe already has the key. */
    public boolean addRecipe(Recipe recipe) {
        return recipes.putIfAbsent(recipe.getKey(), recipe) == null;
    }

    public boolean removeRecipe(NamespacedKey key) {
        return recipes.remove(key) != null;
    }

    public Recipe getRecipe(NamespacedKey key) {
        return recipes.get(key);
    }

    // ------------------------------------------------------------- messages and commands

    public int broadcast(Component message) {
        print("[broadcast] " + plain(message));
        return getOnlinePlayers().size();
    }

    public org.bukkit.scoreboard.ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public org.bukkit.plugin.messaging.Messenger getMessenger() {
        return messenger;
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        return commandMap.dispatch(sender, commandLine);
    }

    public String getMinecraftVersion() {
        return "1.21.4";
    }

    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    public boolean getOnlineMode() {
        return onlineMode;
    }

    public void setOnlineMode(boolean onlineMode) {
        this.onlineMode = onlineMode;
    }
}
