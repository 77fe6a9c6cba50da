/*
 * Tests each job of the plugin end to end through PluginHarness. A test may first write config.yml
 * or data.yml into the temporary plugins folder, then starts a server with or without Folia mode.
 * It then feeds console lines to the example host and checks the captured output, the DataManager
 * cache and the block_limits rows. Replies that can come from another thread are checked with
 * await, which polls the output, and wait lines give scheduled work time to run before state is
 * read. JUnit gives each test a new folder, and stop runs after each test.
 */
package com.caldato.customchunklimits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caldato.customchunklimits.config.DataManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

/** One test for each job of the plugin, as the host loads it and players use it. */
class JobsTest extends PluginHarness {
    @Test
    void enableAndDisable() throws Exception {
        start(false);
        await("Plugin enabled");
        // A set getMetrics and a bStats/config.yml under the plugins folder show that the Metrics
        // class was built during enable.
        assertNotNull(main().getMetrics());
        assertTrue(new File(plugins, "bStats/config.yml").isFile());
        // stop also runs after each test; because it sets server to null, that later call only
        // restores System.out.
        stop();
        assertTrue(printed().contains("Plugin disabled"));
        assertFalse(plugin.isEnabled());
    }

    @Test
    void firstInstallWritesConfigAndLanguageFiles() throws Exception {
        // With an empty data folder, the start writes config.yml with the current ConfigVersion
        // and both language files.
        start(false);
        assertTrue(Files.readString(data("config.yml").toPath()).contains("ConfigVersion: '1.0.0'"));
        assertTrue(data("lang/en_us.yml").isFile());
        assertTrue(data("lang/zh_cn.yml").isFile());
    }

    @Test
    void languageSettingPicksTheLanguageFile() throws Exception {
        // config prepends ConfigVersion '1.0.0' so the file is kept, and the zh_cn setting must
        // make the enable message come out in Chinese.
        config("Language: zh_cn\n");
        start(false);
        await("插件已启用");
    }

    @Test
    void invalidSettingsWarnAndFallBack() throws Exception {
        // Three settings are bad at once: a negative CheckChunk, an unknown mode, and Min 10 above
        // Max 5. Each gets its own warning, and the height fallback resets both bounds to 0 and
        // 256 rather than only the bad one.
        config("CheckChunk: -1\nWorldListMode: foo\nMin: 10\nMax: 5\n");
        start(false);
        await("CheckChunk must not be negative, using 0");
        await("WorldListMode must be whitelist or blacklist, using whitelist");
        await("Min must be lower than Max, using 0 and 256");
        assertEquals(0, main().getConfigManager().getCheckChunk());
        assertEquals("whitelist", main().getConfigManager().getWorldListMode());
        assertEquals(0, main().getConfigManager().getMinHeight());
        assertEquals(256, main().getConfigManager().getMaxHeight());
    }

    @Test
    void foliaWithMultithreadingWarns() throws Exception {
        // With the default config, a Folia start must print the warning that multithreading is not
        // used there.
        start(true);
        await("Multithreading is not used on Folia");
    }

    @Test
    void legacyDataIsImported() throws Exception {
        // Entry a is complete, b lacks Type and c lacks ItemStack; only one entry is counted as
        // imported, so an entry missing either field is skipped.
        write("data.yml", "BlockList:\n  a:\n    Number: 3\n    ItemStack: material=STONE\n    Type: STONE\n    Data: 2\n"
                + "    TileID: x:y\n    SubTileName: z\n  b:\n    ItemStack: material=DIRT\n  c:\n    Type: DIRT\n");
        start(false);
        await("Imported 1 block limit(s) from data.yml");
        DataManager.BlockLimitData a = main().getDataManager().getBlockLimit("a");
        // Every field of a is read back, and the absent IgnoreData key becomes false.
        assertEquals(List.of(3, "material=STONE", false, "STONE", 2, "x:y", "z"), List.of(a.getNumber(),
                a.getItemStack(), a.isIgnoreData(), a.getBlockType(), a.getBlockData(), a.getTileID(), a.getSubTileName()));
        assertEquals(List.of("a"), main().getDataManager().getBlockIdList());
        // The legacy file is renamed to data.yml.imported, not deleted.
        assertFalse(data("data.yml").exists());
        assertTrue(data("data.yml.imported").exists());
    }

    @Test
    void unrestorableItemsArePurged() throws Exception {
        // old carries an item string whose material cannot be restored; blank has an ItemStack of
        // '' but a valid Type.
        write("data.yml", "BlockList:\n  old:\n    ItemStack: material=OLD_BLOCK\n    Type: OLD_BLOCK\n"
                + "  blank:\n    ItemStack: ''\n    Type: STONE\n");
        start(false);
        // The purge warns and prints the removed item string. The entry is then gone from both the
        // cache and data.db, while the blank entry stays.
        await("WARNING: Removed");
        assertTrue(printed().contains("material=OLD_BLOCK"));
        assertNull(main().getDataManager().getBlockLimit("old"));
        assertEquals(0, rows("old"));
        assertNotNull(main().getDataManager().getBlockLimit("blank"));
    }

    @Test
    void addStoresTheClickedBlock() throws Exception {
        start(false);
        // The block has data 2 and sub tile name orechid, and the held item carries an NBT type of
        // orechid. add 2 only opens a selection and asks for a click.
        run("op alice true", "setblock world 1 64 1 BOTANIA_SPECIALFLOWER:2 sub=orechid",
                "hold alice BOTANIA_SPECIALFLOWER nbt:type=orechid", "as alice ccl add 2");
        await("[to alice] Hold the block's item and click the block to limit");
        // Clicking the block completes the selection; the entry is read only after the Limit ID
        // reply has appeared.
        run("wait 5", "click alice world 1 64 1");
        await("[to alice] Limit ID: ");
        // Only one limit exists, so the first one from getAllBlockLimits is the new entry.
        DataManager.BlockLimitData entry = main().getDataManager().getAllBlockLimits().iterator().next();
        await("[to alice] Block limit added");
        assertTrue(printed().contains("Limit ID: " + entry.getId()));
        // Generated ids are eight characters long.
        assertEquals(8, entry.getId().length());
        // add keeps the block's data value 2 and its sub tile name, sets ignoreData false and
        // stores the tile id taken from the block.
        assertEquals(List.of(2, false, "BOTANIA_SPECIALFLOWER", 2, "botania:specialflower", "orechid"), List.of(entry.getNumber(),
                entry.isIgnoreData(), entry.getBlockType(), entry.getBlockData(), entry.getTileID(), entry.getSubTileName()));
        // The stored item string holds the material and the held NBT key written as nbt.type.
        assertTrue(entry.getItemStack().contains("material=BOTANIA_SPECIALFLOWER"));
        assertTrue(entry.getItemStack().contains("nbt.type=orechid"));
    }

    @Test
    void addallIgnoresDataAndTile() throws Exception {
        start(false);
        // The chest has data 3, yet addall stores data 0 with ignoreData true and no tile id or
        // sub tile name.
        run("op alice true", "setblock world 1 64 1 CHEST:3", "hold alice CHEST", "as alice ccl addall 4");
        await("[to alice] Hold the block's item");
        run("wait 5", "click alice world 1 64 1");
        await("[to alice] Limit ID: ");
        DataManager.BlockLimitData entry = main().getDataManager().getAllBlockLimits().iterator().next();
        assertEquals(List.of(4, true, "CHEST", 0), List.of(entry.getNumber(), entry.isIgnoreData(), entry.getBlockType(),
                entry.getBlockData()));
        assertNull(entry.getTileID());
        assertNull(entry.getSubTileName());
    }

    @Test
    void listShowsRemovesAndRedrawsUntilClosed() throws Exception {
        start(false);
        // Both entries are added straight to DataManager before the 54-slot menu is opened.
        entry("stone", 1, false, "STONE", 0, null, null);
        entry("chest", 2, true, "CHEST", 0, null, null);
        run("op alice true", "as alice ccl list");
        Inventory menu = menu("alice");
        assertEquals(54, menu.getSize());
        // The ignoreData chest entry fills slot 0 and stone fills slot 1, although stone was added
        // first. Lore is compared after stripping colour codes, and shows Data: all for
        // ignoreData.
        assertEquals(Material.CHEST, menu.getItem(0).getType());
        assertTrue(menu.getItem(0).getLore().toString().replaceAll("§.", "").contains("Data: all"));
        assertTrue(menu.getItem(1).getLore().toString().replaceAll("§.", "").contains("Data: 0"));
        // A click by the op in slot 1 is cancelled, removes stone from the cache and from data.db,
        // and empties that slot at once.
        run("gui alice click 1");
        assertTrue(printed().contains("click cancelled"));
        await("[to alice] Block limit removed");
        assertNull(main().getDataManager().getBlockLimit("stone"));
        assertEquals(0, rows("stone"));
        assertNull(menu.getItem(1));

        // An entry added while the menu is open shows up in slot 1 after wait 105, so the open
        // menu is redrawn.
        entry("furnace", 1, false, "FURNACE", 0, "minecraft:furnace", null);
        run("wait 105");
        assertEquals(Material.FURNACE, menu.getItem(1).getType());
        // After the close, a further entry leaves the menu unchanged, so redrawing stops. A click
        // fired by hand through server.sync is then no longer cancelled.
        run("gui alice close");
        entry("dirt", 1, true, "DIRT", 0, null, null);
        run("wait 105");
        assertEquals(Material.FURNACE, menu.getItem(1).getType());
        InventoryClickEvent click = new InventoryClickEvent(server.getPlayer("alice"), menu, 0);
        server.sync(null, () -> server.getPluginManager().callEvent(click));
        assertFalse(click.isCancelled());
    }

    @Test
    void reloadRereadsConfigAndData() throws Exception {
        start(false);
        // The stone row is changed directly through a new connection, which try-with-resources
        // closes, so reload is seen rereading data.db. The cached number goes from 1 to 7, and
        // CheckChunk becomes 3 from the new config.yml.
        entry("stone", 1, false, "STONE", 0, null, null);
        config("CheckChunk: 3\n");
        try (var connection = main().getDataManager().getDatabaseManager().getConnection();
             var statement = connection.prepareStatement("UPDATE block_limits SET number = ? WHERE id = ?")) {
            statement.setInt(1, 7);
            statement.setString(2, "stone");
            statement.executeUpdate();
        }
        run("ccl reload");
        await("CustomChunkLimits reloaded");
        assertEquals(3, main().getConfigManager().getCheckChunk());
        assertEquals(7, main().getDataManager().getBlockLimit("stone").getNumber());
    }

    @Test
    void otherInputGetsHelp() throws Exception {
        start(false);
        // From the console, list is refused as player-only and followed by the full help,
        // including the add line. A player without permissions who gives an unknown subcommand
        // sees the list line. After wait 5 the test checks that the add line never reached that
        // player.
        run("ccl list");
        await("This command can only be used by a player");
        await("/ccl add <number> - limit the clicked block");
        run("as bob ccl foo");
        await("[to bob] /ccl list - show all block limits");
        run("wait 5");
        assertFalse(printed().contains("[to bob] /ccl add"));
    }

    @Test
    void placementOverTheLimitIsCancelled() throws Exception {
        start(false);
        // The stone at x 1 is in chunk 0, 0 and the place at x 20, z 20 is in chunk 1, 1. The
        // default CheckChunk of 1 takes in that neighbouring chunk, so the count is already 1 and
        // the place is cancelled with a message.
        entry("stone", 1, false, "STONE", 0, null, null);
        run("setblock world 1 64 1 STONE", "hold bob STONE", "place bob world 20 64 20 STONE");
        assertTrue(printed().contains("[to bob] This block is limited to 1 in the nearby chunks"));
        assertTrue(printed().contains("cancelled"));
        assertEquals(Material.AIR, type("world", 20, 64, 20));
    }

    @Test
    void foliaCountsOnlyOwnedChunks() throws Exception {
        // In Folia mode the stone at x 70 (chunk 4) is skipped as another region's chunk, so the
        // place at x 60 (chunk 3) succeeds. x 59 is in chunk 3 too, where the block at 60 now
        // fills the limit of 1. The skip warning is printed once over both places.
        start(true);
        entry("stone", 1, false, "STONE", 0, null, null);
        run("setblock world 70 64 1 STONE", "hold bob STONE", "place bob world 60 64 1 STONE",
                "place bob world 59 64 1 STONE");
        assertEquals(Material.STONE, type("world", 60, 64, 1));
        assertEquals(Material.AIR, type("world", 59, 64, 1));
        assertEquals(1, count("Chunks owned by another Folia region were skipped"));
    }

    @Test
    void publicApiAnswersFromTheSameData() throws Exception {
        // The public API on Main and DataManager uses the same cache and table as the commands.
        // reloadData still returns number 4, so addBlockLimit wrote to data.db. After
        // removeBlockLimit, getBlockID returns null and no row is left.
        start(false);
        DataManager dataManager = Main.getInstance().getDataManager();
        dataManager.addBlockLimit("api", 4, "material=DIRT", false, "DIRT", 0, null, null);
        run("setblock world 1 64 1 DIRT");
        Block block = server.getWorld("world").getBlockAt(1, 64, 1);
        assertEquals("api", Main.getInstance().getBlockID(block));
        assertEquals("api", Main.getInstance().getBlockID(block, null));
        assertTrue(dataManager.isTypeLimited("DIRT"));
        assertEquals("api", dataManager.getBlockLimitsByType("DIRT").get(0).getId());
        dataManager.reloadData();
        assertEquals(4, dataManager.getBlockLimit("api").getNumber());
        dataManager.removeBlockLimit("api");
        assertNull(Main.getInstance().getBlockID(block));
        assertEquals(0, rows("api"));
    }
}
