// Stand-in for the Bukkit/Spigot/Folia server API (org.bukkit), not the real one; see README.
package org.bukkit.entity;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;

/** A player: messages are printed with the player's name; permissions are the set value, else op. */
public class Player extends HumanEntity implements CommandSender {
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private volatile boolean op;

    public Player(String name, Location location) {
        super(name, location);
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print("[to " + getName() + "] " + message);
    }

    @Override
    public boolean hasPermission(String node) {
        Boolean value = permissions.get(node.toLowerCase(Locale.ROOT));
        // An unset node falls back to op alone here; Bukkit uses the default declared for a
        // registered permission and also resolves child permissions.
        return value != null ? value : op;
    }

    public boolean isPermissionSet(String node) {
        return permissions.containsKey(node.toLowerCase(Locale.ROOT));
    }

    public void setPermission(String node, boolean value) {
        permissions.put(node.toLowerCase(Locale.ROOT), value);
    }

    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> result = new LinkedHashSet<>();
        permissions.forEach((node, value) -> result.add(new PermissionAttachmentInfo(node, value)));
        return result;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }
}
