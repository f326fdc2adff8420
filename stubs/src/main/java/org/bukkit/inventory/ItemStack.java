// Stand-in for the Paper server API (not the real server): a stack of one material with its meta.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.block.Banner;
import org.bukkit.inventory.meta.BannerMeta;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;
    /**
     * Enchantments are kept apart from the meta here, so getItemMeta and setItemMeta never carry
     * them; on the server they belong to the item's meta.
     */
    private java.util.Map<Enchantment, Integer> enchantments = new java.util.HashMap<>();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public boolean hasItemMeta() { return meta != null; }

    public boolean isEmpty() {
        return type == Material.AIR || amount <= 0;
    }

    /** A copy of the meta; changes take effect through setItemMeta. */
    public ItemMeta getItemMeta() {
        return type == Material.AIR ? null : meta == null ? newMeta(type) : meta.clone();
    }

    /** A shield carries a banner face, a banner its layers; other items plain meta. */
    private static ItemMeta newMeta(Material type) {
        if (type == Material.SHIELD) {
            return new BlockStateMeta(new Banner(type));
        }
        return type.name().endsWith("_BANNER") ? new BannerMeta() : new ItemMeta();
    }

    /** The stack as bytes: type, amount, enchantments and meta, read back by deserializeBytes. */
    public byte[] serializeAsBytes() {
        // This byte layout belongs to this stub and only its deserializeBytes reads it; Paper
        // writes the item as compressed NBT.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(type.name());
            out.writeInt(amount);
            out.writeInt(enchantments.size());
            for (java.util.Map.Entry<Enchantment, Integer> enchantment : enchantments.entrySet()) {
                out.writeUTF(enchantment.getKey().getKey().toString());
                out.writeInt(enchantment.getValue());
            }
            out.writeBoolean(meta != null);
            if (meta != null) {
                meta.write(out);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return bytes.toByteArray();
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            ItemStack item = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            for (int i = in.readInt(); i > 0; i--) {
                item.enchantments.put(Enchantment.getByKey(org.bukkit.NamespacedKey.fromString(in.readUTF())), in.readInt());
            }
            if (in.readBoolean()) {
                item.meta = newMeta(item.type);
                item.meta.read(in);
            }
            return item;
        } catch (IOException ex) {
            throw new IllegalArgumentException("Not an item stack's bytes", ex);
        }
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        // Accepts meta of any kind and always returns true, whereas the server returns false when
        // the meta does not fit the material.
        this.meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    /** 0 when the item lacks the enchantment. */
    public int getEnchantmentLevel(Enchantment enchantment) {
        return enchantments.getOrDefault(enchantment, 0);
    }

    /** Any level on any item, as the name says. */
    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        enchantments.put(enchantment, level);
    }

    /** Same material, meta and enchantments, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(other.meta, meta)
                && other.enchantments.equals(enchantments);
    }

    /** As the server writes it to YAML: the class under "==", the type and the amount (meta is not kept). */
    public Map<String, Object> serialize() {
        // Enchantments are lost as well, where the server's map keeps both meta and enchantments.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("==", ItemStack.class.getName());
        map.put("type", type.name());
        map.put("amount", amount);
        return map;
    }

    public static ItemStack deserialize(Map<?, ?> map) {
        return new ItemStack(Material.valueOf(String.valueOf(map.get("type"))), ((Number) map.get("amount")).intValue());
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        copy.enchantments = new java.util.HashMap<>(enchantments);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack stack && isSimilar(stack) && stack.amount == amount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public String toString() {
        return type + " x" + amount;
    }
}
