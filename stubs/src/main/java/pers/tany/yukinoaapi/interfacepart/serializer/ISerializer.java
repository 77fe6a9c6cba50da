// Stand-in for YukiNoaAPI (pers.tany.yukinoaapi), a helper plugin, not the real one; see README.
package pers.tany.yukinoaapi.interfacepart.serializer;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Items as text a person can write by hand: fields separated by ";", such as
 * "material=CHEST;data=0;amount=1;name=&aBox;lore=first|second;nbt.type=orechid". Only material
 * is required; a name or lore line may not hold ";" or "|".
 */
public interface ISerializer {
    /** The flag is taken in the caller's form; this stand-in always writes the whole item. */
    static String serializerItemStack(ItemStack item, boolean full) {
        StringBuilder text = new StringBuilder("material=").append(item.getType().name())
                .append(";data=").append(item.getDurability()).append(";amount=").append(item.getAmount());
        if (item.getDisplayName() != null) {
            text.append(";name=").append(item.getDisplayName());
        }
        if (!item.getLore().isEmpty()) {
            text.append(";lore=").append(String.join("|", item.getLore()));
        }
        item.getTags().forEach((key, value) -> text.append(";nbt.").append(key).append('=').append(value));
        return text.toString();
    }

    /** The item, or null when its material is unknown to the server. */
    static ItemStack deserializeItemStack(String text) {
        Map<String, String> fields = fields(text);
        Material material = Material.matchMaterial(fields.getOrDefault("material", ""));
        if (material == null) {
            return null;
        }
        ItemStack item = new ItemStack(material, Integer.parseInt(fields.getOrDefault("amount", "1")),
                Short.parseShort(fields.getOrDefault("data", "0")));
        item.setDisplayName(fields.get("name"));
        if (fields.containsKey("lore")) {
            item.getLore().addAll(Arrays.asList(fields.get("lore").split("\\|", -1)));
        }
        fields.forEach((key, value) -> {
            if (key.startsWith("nbt.")) {
                item.getTags().put(key.substring(4), value);
            }
        });
        return item;
    }

    private static Map<String, String> fields(String text) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String field : text.split(";")) {
            int equals = field.indexOf('=');
            if (equals > 0) {
                fields.put(field.substring(0, equals).trim(), field.substring(equals + 1));
            }
        }
        return fields;
    }

    /** True when the stored item's material is unknown to the server, so it can't be restored. */
    static boolean isMissingItem(String text) {
        return Material.matchMaterial(fields(text).getOrDefault("material", "")) == null;
    }

    /** Logs that something holding this item was removed. */
    static void logRemovedItem(Plugin plugin, String what, String text) {
        plugin.getLogger().warning("Removed " + what + ": " + text);
    }
}
