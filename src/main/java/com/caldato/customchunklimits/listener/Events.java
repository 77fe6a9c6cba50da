/*
 * Enforces block limits over an area of chunks when a player places a block. The handler lets the
 * placement pass in worlds excluded by the world list, for players with the bypass or a per-ID
 * ignore permission, and for blocks with no configured limit. Otherwise it scans the surrounding
 * chunks for matching blocks, drops the placed block from that count, and compares the rest with a
 * limit raised by permission bonuses. Over the limit, it either cancels the placement or breaks
 * existing matching blocks, depending on config. On Folia, only chunks owned by the current region
 * are scanned, one after another on the calling thread.
 */
package com.caldato.customchunklimits.listener;

import com.caldato.customchunklimits.Main;
import com.caldato.customchunklimits.config.ConfigManager;
import com.caldato.customchunklimits.config.DataManager;

import de.tr7zw.nbtapi.NBTItem;
import de.tr7zw.nbtapi.NBTTileEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.permissions.PermissionAttachmentInfo;

import pers.tany.yukinoaapi.interfacepart.chunk.IChunk;
import pers.tany.yukinoaapi.interfacepart.item.IItem;
import pers.tany.yukinoaapi.interfacepart.other.IString;
import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;
import pers.tany.yukinoaapi.interfacepart.stream.IParallel;

public class Events implements Listener {
    private final Main plugin;
    private final ConfigManager configManager;
    private final DataManager dataManager;

    /**
     * Makes the foreign-chunk warning appear at most once for the life of this listener.
     */
    private volatile boolean foreignChunkWarned = false;

    public Events(Main plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        this.dataManager = plugin.getDataManager();
    }

    /**
     * Runs at HIGHEST priority and skips placements that other handlers have already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent evt) {
        Player player = evt.getPlayer();
        World world = player.getWorld();

        boolean worldInList = configManager.getWorlds().contains(world.getName());
        // Whitelist mode limits only listed worlds, and blacklist mode limits only unlisted ones;
        // any other mode value leaves every world unlimited.
        boolean shouldApplyLimit =
                (configManager.getWorldListMode().equalsIgnoreCase("whitelist") && worldInList) ||
                        (configManager.getWorldListMode().equalsIgnoreCase("blacklist") && !worldInList);

        if (!shouldApplyLimit) {
            if (configManager.isEnableLogging()) {
                plugin.sendMessage(plugin.getLanguageManager()
                        .getMessage("log.world-not-in-list", "world", world.getName()));
            }
            return;
        }

        if (player.hasPermission("ccls.bypass")) {
            if (configManager.isEnableLogging()) {
                plugin.sendMessage(plugin.getLanguageManager()
                        .getMessage("log.player-has-bypass", "player", player.getName()));
            }
            return;
        }

        // The item in hand may carry an NBT string named type, which is passed on to choose the
        // block ID; otherwise the ID is derived from the block alone.
        if (IItem.isEmpty(evt.getItemInHand())) return;
        NBTItem nbtItem = new NBTItem(evt.getItemInHand());
        Block block = evt.getBlock();
        String id;

        if (nbtItem.hasKey("type")) {
            id = plugin.getBlockID(block, nbtItem.getString("type"));
        } else {
            id = plugin.getBlockID(block);
        }

        // No ID means the block is not tracked, so the placement goes ahead.
        if (id == null) return;

        String ignoreNode = "ccls.ignore." + id;
        // The ignore node counts only when it is set on the player and true, so a permission that
        // merely defaults to true does not exempt them.
        if (player.isPermissionSet(ignoreNode) && player.hasPermission(ignoreNode)) {
            if (configManager.isEnableLogging()) {
                plugin.sendMessage(plugin.getLanguageManager()
                        .getMessage("log.player-has-ignore", "player", player.getName()));
            }
            return;
        }

        DataManager.BlockLimitData limitData = dataManager.getBlockLimit(id);
        if (limitData == null) return;

        // The scan area is centred on the chunk of the placed block and reaches getCheckChunk
        // chunks in each direction.
        List<Chunk> chunkList = IScheduler.isFolia() ? getOwnedChunks(block, configManager.getCheckChunk()) : IChunk.getChunks(block.getLocation(), configManager.getCheckChunk());
        // Vector's synchronized methods let the parallel scan add matches from several threads
        // into one list.
        List<Block> blockList = new Vector<>();

        if (configManager.isMultithreading() && !IScheduler.isFolia()) {
            IParallel.parallel(chunkList).forEach(chunk -> scanChunkForTarget(chunk, limitData, blockList));
        } else {
            for (Chunk chunk : chunkList) {
                scanChunkForTarget(chunk, limitData, blockList);
            }
        }

        // During BlockPlaceEvent the new block is already in the world, so the scan can count it;
        // removing it leaves only the blocks that existed before.
        blockList.remove(block);

        int totalLimit = calculateTotalLimit(player, id, limitData);

        // Example with limit 3: two existing matches allow the placement and log current as 3,
        // while three existing matches exceed the limit.
        if (blockList.size() >= totalLimit) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("number", String.valueOf(totalLimit));
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("limit.exceed", placeholders)));

            if (configManager.isBreakBlock()) {
                // Breaks the first size - limit + 1 matches in scan order. With limit 3 and four
                // existing, indexes 0 and 1 break, which leaves two plus the new block, and the
                // placement itself stands. A limit of zero or below breaks every match and leaves
                // no room for the new block either, so that placement is cancelled.
                for (int i = 0; i <= blockList.size() - totalLimit && i < blockList.size(); i++) {
                    blockList.get(i).breakNaturally();
                }
                if (totalLimit <= 0) evt.setCancelled(true);
            } else {
                evt.setCancelled(true);
            }

            if (configManager.isEnableLogging()) {
                Map<String, String> logPlaceholders = new HashMap<>();
                logPlaceholders.put("player", player.getName());
                logPlaceholders.put("world", world.getName());
                logPlaceholders.put("location", block.getLocation().toString());
                logPlaceholders.put("limit", String.valueOf(totalLimit));
                plugin.sendMessage(plugin.getLanguageManager().getMessage("log.place-failed", logPlaceholders));
            }
        } else {
            if (configManager.isEnableLogging()) {
                Map<String, String> logPlaceholders = new HashMap<>();
                logPlaceholders.put("player", player.getName());
                logPlaceholders.put("world", world.getName());
                logPlaceholders.put("location", block.getLocation().toString());
                logPlaceholders.put("current", String.valueOf(blockList.size() + 1));
                logPlaceholders.put("limit", String.valueOf(totalLimit));
                plugin.sendMessage(plugin.getLanguageManager().getMessage("log.place-success", logPlaceholders));
            }
        }
    }

    private List<Chunk> getOwnedChunks(Block block, int range) {
        World world = block.getWorld();
        // Shifting by 4 turns block coordinates into chunk coordinates, rounding down for
        // negatives, so x = -1 lies in chunk -1.
        int centerX = block.getX() >> 4;
        int centerZ = block.getZ() >> 4;
        List<Chunk> chunks = new ArrayList<>();

        for (int x = -range; x <= range; x++) {
            for (int z = -range; z <= range; z++) {
                int chunkX = centerX + x;
                int chunkZ = centerZ + z;

                // Ownership is tested at the centre column of each chunk, at the placed block's
                // height; a range of 1 tests 9 chunks.
                if (IScheduler.isOwnedByCurrentRegion(new Location(world, (chunkX << 4) + 8, block.getY(), (chunkZ << 4) + 8))) {
                    chunks.add(world.getChunkAt(chunkX, chunkZ));
                } else if (!foreignChunkWarned) {
                    foreignChunkWarned = true;
                    plugin.sendWarning(plugin.getLanguageManager().getMessage("folia.foreign-chunk-skipped"));
                }
            }
        }
        return chunks;
    }

    private void scanChunkForTarget(Chunk chunk, DataManager.BlockLimitData targetLimit, List<Block> blockList) {
        String targetType = targetLimit.getBlockType();
        boolean ignoreData = targetLimit.isIgnoreData();

        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // Heights run from the configured minimum, inclusive, to the maximum, exclusive.
                for (int y = configManager.getMinHeight(); y < configManager.getMaxHeight(); y++) {
                    Block b = chunk.getBlock(x, y, z);

                    // Matches by comparing the name of the block's Material with the stored type
                    // string.
                    if (b.getType().toString().equals(targetType)) {
                        if (ignoreData) {
                            blockList.add(b);
                        } else if (b.getData() == targetLimit.getBlockData()) {
                            String targetTileID = targetLimit.getTileID();
                            if (targetTileID != null) {
                                try {
                                    NBTTileEntity nbt = new NBTTileEntity(b.getState());

                                    if (!nbt.getString("id").equals(targetTileID)) continue;

                                    String targetSubTile = targetLimit.getSubTileName();
                                    if (targetSubTile != null) {
                                        if (!nbt.hasKey("subTileName") || !nbt.getString("subTileName").equals(targetSubTile)) {
                                            continue;
                                        }
                                    } else {
                                        if (nbt.hasKey("subTileName")) {
                                            continue;
                                        }
                                    }
                                } catch (Exception e) {
                                    // Blocks whose tile data cannot be read are left out of the
                                    // count.
                                    continue;
                                }
                            }
                            blockList.add(b);
                        }
                    }
                }
            }
        }
    }

    private int calculateTotalLimit(Player player, String id, DataManager.BlockLimitData limitData) {
        // Starts from the configured number and adds bonuses from every effective permission whose
        // value is true.
        int totalLimit = limitData.getNumber();
        String entryPrefix = ("ccls.number." + id + ".").toLowerCase(Locale.ROOT);

        for (PermissionAttachmentInfo permInfo : player.getEffectivePermissions()) {
            if (!permInfo.getValue()) continue;

            String permission = permInfo.getPermission().toLowerCase(Locale.ROOT);

            // Generic bonus: ccls.number.<n> adds n to the limit of every ID; nodes with further
            // dots are skipped here.
            if (permission.startsWith("ccls.number.")) {
                try {
                    String numberStr = permission.replace("ccls.number.", "");
                    if (!numberStr.contains(".")) {
                        int bonus = Integer.parseInt(numberStr);
                        totalLimit += bonus;
                    }
                } catch (NumberFormatException ignored) {}
            }

            // Per-ID bonus, with the ID lowercased: for ID chest, ccls.number.chest.3 adds 3, so a
            // base of 5 plus ccls.number.2 and ccls.number.chest.3 gives 10. parseInt accepts a
            // minus sign, so a negative bonus lowers the limit, and non-numeric tails are ignored.
            if (permission.startsWith(entryPrefix)) {
                try {
                    String numberStr = permission.substring(entryPrefix.length());
                    int bonus = Integer.parseInt(numberStr);
                    totalLimit += bonus;
                } catch (NumberFormatException ignored) {}
            }
        }
        return totalLimit;
    }
}
