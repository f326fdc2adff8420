// Stand-in for the Paper server's console (not the real server): each line is a console command
// ("/grace start 1h") or the host's part, doing what the server does when a player acts.
package org.bukkit.craftbukkit;

import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.Recipe;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.view.AnvilView;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.CraftingInventory;

public final class Console {
    private final Server server;
    /** The stand-in clients' channels, by lower-cased player name. */
    private final Map<String, Channel> clients = new ConcurrentHashMap<>();

    public Console(Server server) {
        this.server = server;
    }

    /** Runs one line and waits for it; false for "stop". */
    public boolean handle(String rawLine) throws Exception {
        String line = rawLine.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return true;
        }
        if (line.startsWith("/op ")) {
            server.callSync(() -> {
                Player player = player(line.substring(4).trim());
                player.setOp(true);
                server.print("[console] Made " + player.getName() + " a server operator");
                return null;
            });
            return true;
        }
        if (line.startsWith("/")) {
            server.callSync(() -> command(server.getConsoleSender(), line.substring(1)));
            return true;
        }
        String[] args = line.split(" +");
        switch (args[0]) {
            case "stop" -> {
                return false;
            }
            case "join" -> join(args[1], args.length > 2 && !args[2].equals("tamper") ? args[2] : "127.0.0.1", line.endsWith(" tamper"));
            case "quit" -> server.callSync(() -> {
                server.disconnect(player(args[1]), Component.text("Disconnected"));
                return null;
            });
            case "as" -> server.callSync(() -> playerCommand(player(args[1]), line.substring(line.indexOf('/'))));
            case "chat" -> chat(player(args[1]), line.substring(line.indexOf(args[1]) + args[1].length()).trim());
            case "hit" -> server.callSync(() -> hit(player(args[1]), player(args[2]), Double.parseDouble(args[3])));
            case "shoot" -> server.callSync(() -> strike(new Projectile(player(args[1]).getLocation(), player(args[1])),
                    player(args[1]), player(args[2]), DamageCause.PROJECTILE, Double.parseDouble(args[3])));
            case "splash" -> server.callSync(() -> splash(player(args[1]), args));
            case "hold" -> server.callSync(() -> hold(player(args[1]), Material.valueOf(args[2]), args.length > 3 ? Integer.parseInt(args[3]) : 1));
            case "use" -> server.callSync(() -> use(player(args[1])));
            case "craft" -> server.callSync(() -> craft(player(args[1]), NamespacedKey.fromString(args[2])));
            case "effect" -> server.callSync(() -> effect(player(args[1]), args));
            case "attribute" -> server.callSync(() -> attribute(player(args[1]), Attribute.valueOf(args[2]), args));
            case "move" -> server.callSync(() -> move(player(args[1]), args));
            case "click" -> server.callSync(() -> click(player(args[1]), Integer.parseInt(args[2])));
            case "close" -> server.callSync(() -> {
                player(args[1]).closeInventory();
                return null;
            });
            case "die" -> server.callSync(() -> die(player(args[1]),
                    args.length > 2 ? DamageCause.valueOf(args[2].toUpperCase()) : DamageCause.CUSTOM));
            case "respawn" -> server.callSync(() -> {
                Player player = player(args[1]);
                player.setHealth(player.getMaxHealth());
                return player.teleport(player.getWorld().getSpawnLocation());
            });
            case "sleep" -> server.callSync(() -> {
                server.getPluginManager().callEvent(new PlayerBedEnterEvent(player(args[1])));
                return null;
            });
            case "breed" -> server.callSync(() -> {
                Player player = player(args[1]);
                server.getPluginManager().callEvent(new EntityBreedEvent(animal(player.getLocation()), player));
                return null;
            });
            case "place" -> server.callSync(() -> {
                player(args[1]).getWorld().getBlockAt(Integer.parseInt(args[3]), Integer.parseInt(args[4]),
                        Integer.parseInt(args[5])).setType(Material.valueOf(args[2]));
                return null;
            });
            case "explode" -> server.callSync(() -> explode(args));
            case "piston" -> server.callSync(() -> piston(server.getWorld(args[1]), Integer.parseInt(args[2]),
                    Integer.parseInt(args[3]), Integer.parseInt(args[4]), BlockFace.valueOf(args[5])));
            case "slot" -> server.callSync(() -> slot(player(args[1]), Integer.parseInt(args[2])));
            case "enchant" -> server.callSync(() -> {
                player(args[1]).getInventory().getItemInMainHand().addUnsafeEnchantment(
                        Enchantment.getByKey(NamespacedKey.fromString(args[2])), Integer.parseInt(args[3]));
                return null;
            });
            case "anvil" -> server.callSync(() -> anvil(player(args[1]), Integer.parseInt(args[2])));
            case "spawn" -> spawn(args);
            case "lag" -> server.tickMeter().setLagMillis(Long.parseLong(args[1]));
            case "account" -> AccountServices.current().addAccount(args[1]);
            case "movepacket" -> movePacket(args[1], Double.parseDouble(args[2]), Double.parseDouble(args[3]), Double.parseDouble(args[4]));
            case "attackpacket" -> attackPacket(player(args[1]), player(args[2]), Double.parseDouble(args[3]));
            case "tick" -> waitTicks(Long.parseLong(args[1]));
            case "wait" -> Thread.sleep((long) (Double.parseDouble(args[1]) * 1000));
            case "discord", "discord-reply" -> discord().messageCreate(args[1], args[2], line.split(" +", 4)[3], args[0].equals("discord-reply"));
            case "discord-role" -> discord().giveRole(args[1], args[2]);
            case "payload" -> server.callSync(() -> payload(player(args[1]), args[2], line.split(" +", 4)[3]));
            default -> server.print("[console] Unknown line: " + line);
        }
        return true;
    }

    private static DiscordStandIn discord() {
        if (DiscordStandIn.current() == null) {
            throw new IllegalStateException("The Discord stand-in is not running (--discord-port)");
        }
        return DiscordStandIn.current();
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("No player online named " + name);
        }
        return player;
    }

    /**
     * The player's client logs in over the server's channel; waits until he joined or the
     * connection closed. The login needs the main thread, so a join run on it joins at once,
     * without the network login.
     */
    private void join(String name, String ip, boolean tamper) throws Exception {
        if (server.isPrimaryThread()) {
            server.join(name, Server.offlineUuid(name), ip);
            return;
        }
        Channel channel = StandInClient.login(server, name, ip, tamper);
        if (channel != null) {
            clients.put(name.toLowerCase(Locale.ROOT), channel);
        }
    }

    /** The player's client sends a move packet; waits a few ticks for the server to handle it. */
    private void movePacket(String name, double x, double y, double z) throws Exception {
        clients.get(name.toLowerCase(Locale.ROOT)).writeAndFlush(new ServerboundMovePlayerPacket(x, y, z)).sync();
        waitTicks(3);
    }

    /**
     * The attacker's client sends an attack packet on the victim; once the channels' event loop has
     * read it, the host does the melee hit (see hit) if it reached packet_handler.
     */
    private void attackPacket(Player attacker, Player victim, double damage) throws Exception {
        Channel client = clients.get(attacker.getName().toLowerCase(Locale.ROOT));
        client.writeAndFlush(new ServerboundInteractPacket(victim.getEntityId(), ServerboundInteractPacket.Action.ATTACK)).sync();
        client.eventLoop().submit(() -> { }).sync();
        if (((CraftPlayer) attacker).getHandle().connection.connection.attacks.poll() != null) {
            server.callSync(() -> hit(attacker, victim, damage));
        }
    }

    /** The command preprocess event fires first; a cancelled command does not run. */
    private Void playerCommand(Player player, String message) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message);
        server.getPluginManager().callEvent(event);
        return event.isCancelled() ? null : command(player, event.getMessage().substring(1));
    }

    private Void command(CommandSender sender, String commandLine) {
        if (!server.dispatchCommand(sender, commandLine)) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        }
        return null;
    }

    /** Chat fires off the main thread; an uncancelled message is shown as rendered for the console. */
    private void chat(Player player, String text) {
        AsyncChatEvent event = new AsyncChatEvent(true, player, Component.text(text));
        CompletableFuture.runAsync(() -> server.getPluginManager().callEvent(event)).join();
        if (!event.isCancelled()) {
            server.print("[chat] " + Server.plain(event.renderer().render(player, Component.text(player.getName()),
                    event.message(), server.getConsoleSender())));
        }
    }

    /** A melee hit (see strike). */
    private Void hit(Player attacker, Player victim, double damage) {
        ((CraftPlayer) attacker).sendToViewers(new ClientboundAnimatePacket(attacker.getEntityId(),
                ClientboundAnimatePacket.SWING_MAIN_HAND));
        strike(attacker, attacker, victim, DamageCause.ENTITY_ATTACK, damage);
        attacker.resetCooldown();
        return null;
    }

    /**
     * The damager (the player, or his projectile) hurts the victim: the damage event fires, and
     * unless cancelled the victim loses the damage; a hit that brings him to 0 health kills him,
     * with the player as his killer.
     */
    private Void strike(Entity damager, Player player, Player victim, DamageCause cause, double damage) {
        boolean alive = !victim.isDead();
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(damager, victim, cause, damage);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            victim.damage(event.getFinalDamage());
            if (alive && victim.isDead()) {
                kill(victim, player, Component.text(victim.getName() + " was slain by " + player.getName()));
            }
        }
        return null;
    }

    /**
     * splash NAME TYPE SECONDS [AMPLIFIER]: the player throws a splash potion at his feet. The living
     * within 4 blocks are in its reach, at an intensity of 1 less a quarter of their distance; unless
     * the splash event is cancelled, each gets the effect for its duration times his intensity.
     */
    private Void splash(Player thrower, String[] args) {
        PotionEffect effect = new PotionEffect(PotionEffectType.valueOf(args[2]), Integer.parseInt(args[3]) * 20,
                args.length > 4 ? Integer.parseInt(args[4]) : 0);
        Location at = thrower.getLocation();
        Map<LivingEntity, Double> affected = new LinkedHashMap<>();
        for (Player player : at.getWorld().getPlayers()) {
            double distance = Math.sqrt(player.getLocation().distanceSquared(at));
            if (distance < 4.0) {
                affected.put(player, 1.0 - distance / 4.0);
            }
        }
        PotionSplashEvent event = new PotionSplashEvent(new ThrownPotion(at, thrower, List.of(effect)), affected);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            for (LivingEntity entity : event.getAffectedEntities()) {
                int duration = (int) (event.getIntensity(entity) * effect.getDuration() + 0.5);
                if (duration > 20) {
                    entity.addPotionEffect(effect.withDuration(duration));
                }
            }
        }
        return null;
    }

    /**
     * explode WORLD X Y Z POWER: a primed TNT explodes. The blocks within POWER of the point that
     * are not air, in shuffled order, form the event's list; unless cancelled they become air, each
     * dropping its item at the yield's chance, and a container drops its contents.
     */
    private Void explode(String[] args) {
        World world = server.getWorld(args[1]);
        double x = Double.parseDouble(args[2]), y = Double.parseDouble(args[3]), z = Double.parseDouble(args[4]);
        double power = Double.parseDouble(args[5]);
        Location centre = new Location(world, x, y, z);
        List<Block> blocks = new ArrayList<>();
        int reach = (int) Math.ceil(power);
        for (int bx = centre.getBlockX() - reach; bx <= centre.getBlockX() + reach; bx++) {
            for (int by = centre.getBlockY() - reach; by <= centre.getBlockY() + reach; by++) {
                for (int bz = centre.getBlockZ() - reach; bz <= centre.getBlockZ() + reach; bz++) {
                    double dx = bx + 0.5 - x, dy = by + 0.5 - y, dz = bz + 0.5 - z;
                    if (dx * dx + dy * dy + dz * dz <= power * power && !world.typeAt(bx, by, bz).isAir()) {
                        blocks.add(world.getBlockAt(bx, by, bz));
                    }
                }
            }
        }
        Collections.shuffle(blocks);
        EntityExplodeEvent event = new EntityExplodeEvent(new TNTPrimed(centre), centre, blocks, 1.0F);
        server.getPluginManager().callEvent(event);
        String where = "[" + world.getName() + "] explosion at " + args[2] + " " + args[3] + " " + args[4];
        if (event.isCancelled()) {
            server.print(where + " was cancelled");
            return null;
        }
        int dropped = 0;
        for (Block block : event.blockList()) {
            if (ThreadLocalRandom.current().nextFloat() < event.getYield()) {
                dropped++;
            }
            if (block.getState() instanceof Container container) {
                for (ItemStack item : container.getInventory().getContents()) {
                    dropped += item == null ? 0 : 1;
                }
            }
            block.setType(Material.AIR);
        }
        server.print(where + " destroyed " + event.blockList().size() + " block(s), dropped " + dropped + " item(s)");
        return null;
    }

    /**
     * piston WORLD X Y Z FACE: the piston at X Y Z, facing FACE, extends. The blocks in a row in
     * front of it (12 at most) are the event's list; unless cancelled they move one step along FACE.
     */
    private Void piston(World world, int x, int y, int z, BlockFace face) {
        Block piston = world.getBlockAt(x, y, z);
        String where = "[" + world.getName() + "] piston at " + x + " " + y + " " + z;
        List<Block> pushed = new ArrayList<>();
        for (Block next = piston.getRelative(face); !next.getType().isAir(); next = next.getRelative(face)) {
            if (pushed.size() == 12) {
                server.print(where + " cannot push more than 12 blocks");
                return null;
            }
            pushed.add(next);
        }
        BlockPistonExtendEvent event = new BlockPistonExtendEvent(piston, List.copyOf(pushed), face);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.print(where + " did not move");
            return null;
        }
        for (int i = pushed.size() - 1; i >= 0; i--) {
            Block block = pushed.get(i);
            block.getRelative(face).setType(block.getType());
            block.setType(Material.AIR);
        }
        server.print(where + " pushed " + pushed.size() + " block(s) " + face);
        return null;
    }

    /** slot NAME SLOT: the held-item event fires; unless cancelled the hotbar slot changes. */
    private Void slot(Player player, int slot) {
        ItemStack before = player.getInventory().getItemInMainHand();
        PlayerItemHeldEvent event = new PlayerItemHeldEvent(player, player.getInventory().getHeldItemSlot(), slot);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            player.getInventory().setHeldItemSlot(slot);
            if (!player.getInventory().getItemInMainHand().isSimilar(before)) {
                player.resetCooldown();
            }
        }
        return null;
    }

    /**
     * anvil NAME COST: the held item in an anvil, whose result (a copy) costs COST levels. After
     * the prepare event the player sees the result and cost, or "Too expensive!", which the client
     * shows for a cost of 40 or more.
     */
    private Void anvil(Player player, int cost) {
        ItemStack held = player.getInventory().getItemInMainHand();
        AnvilView view = new AnvilView(player, cost);
        PrepareAnvilEvent event = new PrepareAnvilEvent(view, held.isEmpty() ? null : held.clone());
        server.getPluginManager().callEvent(event);
        if (event.getResult() == null) {
            player.receive("anvil: no result");
        } else if (view.getRepairCost() >= 40) {
            player.receive("anvil: Too expensive!");
        } else {
            player.receive("anvil: " + event.getResult() + " for " + view.getRepairCost() + " levels");
        }
        return null;
    }

    /**
     * The player picks the first stack of the material in his inventory into his main hand (what
     * he held goes to its slot), which restarts his attack charge; without one, he is first given
     * a stack of COUNT, as by /give.
     */
    private Void hold(Player player, Material material, int count) {
        PlayerInventory inventory = player.getInventory();
        if (inventory.getItemInMainHand().getType() == material) {
            return null;
        }
        int slot = slotOf(inventory, material);
        if (slot < 0) {
            inventory.addItem(new ItemStack(material, count));
            slot = slotOf(inventory, material);
        }
        ItemStack picked = inventory.getItem(slot);
        inventory.setItem(slot, inventory.getItemInMainHand());
        inventory.setItemInMainHand(picked);
        player.resetCooldown();
        return null;
    }

    private static int slotOf(PlayerInventory inventory, Material material) {
        ItemStack[] storage = inventory.getStorageContents();
        for (int slot = 0; slot < storage.length; slot++) {
            if (storage[slot] != null && storage[slot].getType() == material) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * A right-click in the air with the item in the main hand; an empty hand fires nothing. Food
     * that the interact event lets him use is eaten: the consume event fires, and unless cancelled
     * one is gone.
     */
    private Void use(Player player) {
        ItemStack item = player.getInventory().getItemInMainHand();
        if (!item.isEmpty()) {
            PlayerInteractEvent interact = new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, item, EquipmentSlot.HAND);
            server.getPluginManager().callEvent(interact);
            if (!interact.isCancelled() && item.getType().isEdible()) {
                PlayerItemConsumeEvent eat = new PlayerItemConsumeEvent(player, item, EquipmentSlot.HAND);
                server.getPluginManager().callEvent(eat);
                if (!eat.isCancelled()) {
                    item.setAmount(item.getAmount() - 1);
                    player.getInventory().setItemInMainHand(item);
                }
            }
        }
        return null;
    }

    /**
     * Crafts by the registered recipe (its ingredients laid in the grid): the grid shows the result
     * and the prepare event fires; the result it leaves goes to the inventory.
     */
    private Void craft(Player player, NamespacedKey key) {
        Recipe recipe = server.getRecipe(key);
        if (recipe == null) {
            server.print("[console] No recipe " + key);
            return null;
        }
        CraftingInventory grid = new CraftingInventory(player);
        grid.setResult(recipe.getResult());
        server.getPluginManager().callEvent(new PrepareItemCraftEvent(grid, new InventoryView(grid, player), false));
        if (grid.getResult() != null) {
            player.getInventory().addItem(grid.getResult());
        }
        return null;
    }

    /** "effect NAME TYPE SECONDS [AMPLIFIER]" gives an effect, as /effect give does; "effect NAME" lists them. */
    private Void effect(Player player, String[] args) {
        if (args.length > 2) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.valueOf(args[2]), Integer.parseInt(args[3]) * 20,
                    args.length > 4 ? Integer.parseInt(args[4]) : 0));
        } else {
            server.print("[console] " + player.getName() + " effects: " + player.getActivePotionEffects());
        }
        return null;
    }

    /** "attribute NAME ATTRIBUTE VALUE" sets the base value, as /attribute does; without VALUE it prints the value. */
    private Void attribute(Player player, Attribute attribute, String[] args) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (args.length > 3) {
            instance.setBaseValue(Double.parseDouble(args[3]));
        } else {
            server.print("[console] " + player.getName() + " " + attribute + ": " + instance.getValue());
        }
        return null;
    }

    /** move NAME [WORLD] X Y Z: the move event fires, and unless cancelled the player moves. */
    private Void move(Player player, String[] args) {
        Location from = player.getLocation();
        int at = args.length > 5 ? 3 : 2;
        World world = args.length > 5 ? server.worldOrCreate(args[2]) : from.getWorld();
        Location to = new Location(world, Double.parseDouble(args[at]), Double.parseDouble(args[at + 1]),
                Double.parseDouble(args[at + 2]), from.getYaw(), from.getPitch());
        player.move(to);
        return null;
    }

    /**
     * The lethal damage of the cause fires first; unless cancelled the player dies: the death event
     * fires with his items as drops, its message is broadcast and his inventory is emptied.
     */
    private Void die(Player player, DamageCause cause) {
        EntityDamageEvent damage = new EntityDamageEvent(player, cause, player.getHealth());
        server.getPluginManager().callEvent(damage);
        if (damage.isCancelled()) {
            return null;
        }
        player.setHealth(0);
        return kill(player, null, Component.text(player.getName() + " died"));
    }

    /** He dies at 0 health, killed by the killer (null for none). */
    private Void kill(Player player, Player killer, Component deathMessage) {
        player.setKiller(killer);
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null) {
                drops.add(item);
            }
        }
        PlayerDeathEvent event = new PlayerDeathEvent(player, drops, deathMessage);
        server.getPluginManager().callEvent(event);
        player.getInventory().clear();
        if (event.deathMessage() != null) {
            server.broadcast(event.deathMessage());
        }
        return null;
    }

    /**
     * A left click on a raw slot of the open view: the click event fires, and unless cancelled the
     * slot's stack and the cursor's swap, or merge when they are alike.
     */
    private Void click(Player player, int rawSlot) {
        InventoryView view = player.getOpenInventory();
        if (view.getTopInventory().getHolder() == player) {
            server.print("[console] " + player.getName() + " has no inventory open");
            return null;
        }
        Inventory inventory = view.getInventory(rawSlot);
        int slot = view.convertSlot(rawSlot);
        ItemStack current = inventory.getItem(slot);
        ItemStack cursor = player.getItemOnCursor();
        InventoryAction action = current == null ? (cursor == null ? InventoryAction.NOTHING : InventoryAction.PLACE_ALL)
                : cursor == null ? InventoryAction.PICKUP_ALL
                : current.isSimilar(cursor) ? InventoryAction.PLACE_ALL : InventoryAction.SWAP_WITH_CURSOR;
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, action);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || action == InventoryAction.NOTHING) {
            return null;
        }
        if (action == InventoryAction.PLACE_ALL && current != null) {
            int moved = Math.min(64 - current.getAmount(), cursor.getAmount());
            current.setAmount(current.getAmount() + moved);
            cursor.setAmount(cursor.getAmount() - moved);
            player.setItemOnCursor(cursor);
        } else {
            inventory.setItem(slot, cursor);
            player.setItemOnCursor(current);
        }
        return null;
    }

    /** The baby animal a breeding brings (the stand-in has no mobs; this one only exists in the event). */
    private static LivingEntity animal(Location location) {
        return new LivingEntity(UUID.randomUUID(), location) {
            @Override
            public String getName() {
                return "Cow";
            }
        };
    }

    /** payload NAME CHANNEL TEXT: the player's client sends a plugin message, registering the channel first. */
    private Void payload(Player player, String channel, String text) {
        player.addChannel(channel);
        server.getMessenger().dispatchIncomingMessage(player, channel, text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return null;
    }

    /**
     * spawn WORLD TYPE X Y Z [COUNT]: COUNT mobs (default 1) of the entity class TYPE (Zombie, Cow)
     * appear at X Y Z; their chunk is loaded first.
     */
    private void spawn(String[] args) throws Exception {
        World world = server.getWorld(args[1]);
        Class<? extends org.bukkit.entity.Entity> type = Class.forName("org.bukkit.entity." + args[2])
                .asSubclass(org.bukkit.entity.Entity.class);
        Location location = new Location(world, Double.parseDouble(args[3]), Double.parseDouble(args[4]), Double.parseDouble(args[5]));
        world.getChunkAtAsync(location.getBlockX() >> 4, location.getBlockZ() >> 4).join();
        server.callSync(() -> {
            for (int i = args.length > 6 ? Integer.parseInt(args[6]) : 1; i > 0; i--) {
                world.spawn(location, type);
            }
            return null;
        });
    }

    private void waitTicks(long ticks) throws InterruptedException {
        long target = server.getCurrentTick() + ticks;
        while (server.getCurrentTick() < target) {
            Thread.sleep(5);
        }
    }

}
