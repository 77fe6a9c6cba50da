/*
 * Pins the rules beneath the jobs, section by section. Block matching covers how a block is mapped
 * to an entry, and limit tests cover how the limit is counted and enforced. Config and language
 * tests cover how config.yml and the language files are read, upgraded or backed up, data tests
 * cover how legacy data is merged, and command tests cover how commands and the list menu check
 * input, permissions and pages. As in JobsTest, each test prepares files or entries, starts a
 * server through PluginHarness, drives it with host console lines, and asserts on block types,
 * captured output and stored data. restart keeps the same folder, so file handling across starts
 * can be checked.
 */
package com.caldato.customchunklimits;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caldato.customchunklimits.config.ConfigManager;
import com.caldato.customchunklimits.config.LanguageManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

/** The rules that the jobs rest on: block matching, the limit, the config, the language, the data and the menu. */
class RulesTest extends PluginHarness {
    /**
     * Limits only the world named world and counts only the placement's own chunk; every test
     * block lies at z 1 with x from 1 to 8, all inside chunk 0, 0.
     */
    private static final String LIMITED = "Worlds: [world]\nCheckChunk: 0\n";

    // Start

    @Test
    void enableWithoutTheSchedulerClassDisablesThePlugin() throws Exception {
        // The parent loader refuses the plugin's own package and any class ending in .IScheduler.
        // The parent cannot supply the plugin's classes and the scheduler interface cannot be
        // found, so enable must report the missing dependency and leave the plugin disabled.
        start(false, new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith("com.caldato.") || name.endsWith(".IScheduler")) {
                    throw new ClassNotFoundException(name);
                }
                return super.loadClass(name, resolve);
            }
        });
        await("YukiNoaAPI is missing or outdated");
        assertFalse(plugin.isEnabled());
        assertFalse(printed().contains("Plugin enabled"));
    }

    // Block matching

    @Test
    void blockIdPrefersExactEntriesAndMatchesSubTileNames() throws Exception {
        // exact and loose both fit STONE, but exact only with data 2; plain and orechid share the
        // tile id and differ only in sub tile name.
        start(false);
        entry("exact", 1, false, "STONE", 2, null, null);
        entry("loose", 1, true, "STONE", 0, null, null);
        entry("plain", 5, false, "BOTANIA_SPECIALFLOWER", 0, "botania:specialflower", null);
        entry("orechid", 1, false, "BOTANIA_SPECIALFLOWER", 0, "botania:specialflower", "orechid");
        run("setblock world 1 64 1 STONE:2", "setblock world 2 64 1 STONE:5", "setblock world 3 64 1 BOTANIA_SPECIALFLOWER",
                "setblock world 4 64 1 BOTANIA_SPECIALFLOWER sub=orechid", "setblock world 5 64 1 BOTANIA_SPECIALFLOWER sub=other",
                "setblock world 6 64 1 BOTANIA_SPECIALFLOWER tile=other:flower");
        // STONE:2 picks exact over loose, STONE:5 falls to loose, a flower with no sub name picks
        // plain and one with orechid picks orechid. Sub name other fits neither entry, so an entry
        // without a sub name does not match a block that has another one. A different tile id
        // matches nothing.
        assertEquals(Arrays.asList("exact", "loose", "plain", "orechid", null, null), Arrays.asList(main().getBlockID(block(1)),
                main().getBlockID(block(2)), main().getBlockID(block(3)), main().getBlockID(block(4)),
                main().getBlockID(block(5)), main().getBlockID(block(6))));
        // A second argument replaces the block's own sub name: orechid turns the plain flower into
        // orechid, and null turns the orechid flower into plain.
        assertEquals("orechid", main().getBlockID(block(3), "orechid"));
        assertEquals("plain", main().getBlockID(block(4), null));

        // An item NBT string "type" picks the subTileName of the placed block's entry.
        run("hold bob BOTANIA_SPECIALFLOWER", "place bob world 7 64 1 BOTANIA_SPECIALFLOWER",
                "hold bob BOTANIA_SPECIALFLOWER nbt:type=orechid", "place bob world 8 64 1 BOTANIA_SPECIALFLOWER");
        // Without NBT, the place counts against plain, whose limit is 5. With type orechid it
        // counts against orechid, whose limit of 1 the flower at x 4 already fills, so it is
        // cancelled.
        assertEquals(Material.BOTANIA_SPECIALFLOWER, type("world", 7, 64, 1));
        assertEquals(Material.AIR, type("world", 8, 64, 1));
    }

    /**
     * Blocks in these tests sit at y 64, z 1 in world, so x alone picks one.
     */
    private Block block(int x) {
        return server.getWorld("world").getBlockAt(x, 64, 1);
    }

    // The limit

    @Test
    void limitLeavesOutThePlacedBlockAndAddsTrueNumericBonuses() throws Exception {
        config(LIMITED + "EnableLogging: true\n");
        start(false);
        entry("Stone1", 1, false, "STONE", 0, null, null);
        // The limit is 1 + 2 - 1 = 2. ccls.number.2 adds 2, and ccls.number.stone1.-1 takes 1 for
        // this entry even though its id is written Stone1. The false grant and the non-numeric x
        // and y grants add nothing.
        run("perm bob ccls.number.2 true", "perm bob ccls.number.stone1.-1 true", "perm bob ccls.number.5 false",
                "perm bob ccls.number.x true", "perm bob ccls.number.stone1.y true",
                "setblock world 1 64 1 STONE", "hold bob STONE", "place bob world 2 64 1 STONE", "place bob world 3 64 1 STONE");
        // With one stone counted and the placed block left out, the place at x 2 is allowed and
        // logged as (2/2). At x 3 two stones are counted, which reaches 2, so it is cancelled and
        // logged as exceeded.
        assertEquals(Material.STONE, type("world", 2, 64, 1));
        assertEquals(Material.AIR, type("world", 3, 64, 1));
        assertTrue(printed().contains("bob placed a block in world at "));
        assertTrue(printed().contains("(2/2)"));
        assertTrue(printed().contains("[to bob] This block is limited to 2 in the nearby chunks"));
        assertTrue(printed().contains("bob exceeded the limit of 2 in world"));
    }

    @Test
    void breakBlockBreaksTheFirstMatchesOverTheLimit() throws Exception {
        config(LIMITED + "BreakBlock: true\n");
        start(false);
        entry("stone", 2, false, "STONE", 0, null, null);
        // Four stones plus the placed fifth make 5 against a limit of 2, so 3 are broken: the
        // first matches, x 1 to 3, go, while x 4 and the placed block stay.
        run("setblock world 1 64 1 STONE", "setblock world 2 64 1 STONE", "setblock world 3 64 1 STONE",
                "setblock world 4 64 1 STONE", "hold bob STONE", "place bob world 5 64 1 STONE");
        assertEquals(List.of(Material.AIR, Material.AIR, Material.AIR, Material.STONE, Material.STONE),
                List.of(type("world", 1, 64, 1), type("world", 2, 64, 1), type("world", 3, 64, 1),
                        type("world", 4, 64, 1), type("world", 5, 64, 1)));
        assertTrue(printed().contains("[to bob] This block is limited to 2"));

        // A limit of zero breaks every match and cancels the placement too.
        entry("dirt", 0, false, "DIRT", 0, null, null);
        run("setblock world 6 64 1 DIRT", "hold bob DIRT", "place bob world 7 64 1 DIRT");
        assertEquals(List.of(Material.AIR, Material.AIR), List.of(type("world", 6, 64, 1), type("world", 7, 64, 1)));
    }

    @Test
    void worldListModesPickTheLimitedWorlds() throws Exception {
        config(LIMITED + "EnableLogging: true\n");
        start(false);
        entry("stone", 1, true, "STONE", 0, null, null);
        // Under whitelist only world is limited, so the nether place is allowed and logged, while
        // in world the stone at x 1 fills the limit. Rewriting config with blacklist and reloading
        // flips this: world is exempt, and the nether's stones at x 1 and x 2 now block the third.
        run("setblock world 1 64 1 STONE", "setblock nether 1 64 1 STONE", "hold bob STONE",
                "place bob nether 2 64 1 STONE", "place bob world 2 64 1 STONE");
        assertEquals(Material.STONE, type("nether", 2, 64, 1));
        assertEquals(Material.AIR, type("world", 2, 64, 1));
        assertTrue(printed().contains("World nether is not limited"));

        config(LIMITED + "WorldListMode: blacklist\n");
        run("ccl reload");
        await("CustomChunkLimits reloaded");
        run("place bob world 3 64 1 STONE", "place bob nether 3 64 1 STONE");
        assertEquals(Material.STONE, type("world", 3, 64, 1));
        assertEquals(Material.AIR, type("nether", 3, 64, 1));
    }

    @Test
    void heightsRunFromMinInclusiveToMaxExclusive() throws Exception {
        config(LIMITED + "Min: 10\nMax: 20\n");
        start(false);
        entry("stone", 1, false, "STONE", 0, null, null);
        // Stones at y 20 and y 9 are outside the range, so the count is 0 and y 15 is allowed.
        // Once that block is cleared, a stone at y 10 counts and the next place is cancelled.
        run("setblock world 1 20 1 STONE", "setblock world 1 9 1 STONE", "hold bob STONE", "place bob world 2 15 1 STONE");
        assertEquals(Material.STONE, type("world", 2, 15, 1));
        run("setblock world 2 15 1 AIR", "setblock world 1 10 1 STONE", "place bob world 3 15 1 STONE");
        assertEquals(Material.AIR, type("world", 3, 15, 1));
    }

    @Test
    void bypassAndExplicitIgnoreExempt() throws Exception {
        config(LIMITED);
        start(false);
        entry("stone", 1, false, "STONE", 0, null, null);
        // An op with ccls.bypass set to false is limited like anyone else. An explicit
        // ccls.ignore.stone grant of true exempts, one set to false does not, and ccls.bypass true
        // exempts.
        run("setblock world 1 64 1 STONE", "op alice true", "perm alice ccls.bypass false", "hold alice STONE",
                "place alice world 2 64 1 STONE", "perm alice ccls.ignore.stone true", "place alice world 3 64 1 STONE",
                "perm bob ccls.ignore.stone false", "hold bob STONE", "place bob world 4 64 1 STONE",
                "perm carol ccls.bypass true", "hold carol STONE", "place carol world 5 64 1 STONE",
                "place dave world 6 64 1 STONE");
        assertEquals(List.of(Material.AIR, Material.STONE, Material.AIR, Material.STONE, Material.STONE),
                List.of(type("world", 2, 64, 1), type("world", 3, 64, 1), type("world", 4, 64, 1),
                        type("world", 5, 64, 1), type("world", 6, 64, 1)));
    }

    // Commands

    @Test
    void addRefusesBadNumbersAndFollowsTheSelection() throws Exception {
        start(false);
        // abc and a value beyond int range both get the whole-number reply, counted twice; 0
        // parses but is refused as not greater than 0.
        run("op alice true", "setblock world 1 64 1 STONE", "as alice ccl add abc", "as alice ccl add 99999999999");
        run("as alice ccl add 0");
        await("[to alice] The limit must be greater than 0");
        assertEquals(2, count("[to alice] Please enter a whole number"));

        run("as alice ccl add 1");
        await("[to alice] Hold the block's item and click");
        // Clicking the block with nothing held asks for another click, and clicking air asks for a
        // block, so the selection stays open. After quitting, nothing more is printed and no limit
        // is stored.
        run("wait 5", "click alice world 1 64 1");
        await("[to alice] Hold the block's item in your hand, then click the block again");
        run("wait 5", "click alice air");
        await("[to alice] No block was clicked, please click a block");
        run("wait 5", "quit alice", "wait 5");
        assertEquals(1, count("No block was clicked"));
        assertTrue(main().getDataManager().getBlockIdList().isEmpty());
    }

    @Test
    void commandsNeedTheirPermissions() throws Exception {
        start(false);
        entry("stone", 1, false, "STONE", 0, null, null);
        // A player with no permissions is refused by add, list and reload, which makes three
        // replies.
        run("as bob ccl add 1", "as bob ccl list", "as bob ccl reload", "wait 5");
        assertEquals(3, count("[to bob] You don't have permission to do that"));

        // ccls.list alone opens the menu without the remove hint, and a click there is cancelled
        // without removing anything.
        run("perm bob ccls.list true", "as bob ccl list");
        Inventory menu = menu("bob");
        assertFalse(menu.getItem(0).getLore().toString().contains("Click to remove"));
        run("gui bob click 0");
        assertTrue(printed().contains("click cancelled"));
        assertNotNull(main().getDataManager().getBlockLimit("stone"));

        run("perm bob ccls.reload true", "as bob ccl reload");
        await("[to bob] CustomChunkLimits reloaded");
    }

    @Test
    void pageButtonsWorkOnlyWhereAPageExists() throws Exception {
        start(false);
        // 46 entries fill page one's 45 slots, 0 to 44, and leave one for page two; the bottom row
        // holds the buttons at 45 and 53.
        for (int i = 0; i < 46; i++) {
            entry("e" + i, 1, true, "STONE", 0, null, null);
        }
        run("op alice true", "as alice ccl list");
        Inventory menu = menu("alice");
        assertTrue(menu.getItem(53).getDisplayName().contains("Next page"));
        assertTrue(menu.getItem(45).getDisplayName().contains("CustomChunkLimits"));
        // On page one, slot 45 shows the title and clicking it changes nothing. Next page moves to
        // page two, where only slot 0 is filled and 45 becomes Previous page. Next page there
        // stays put, Previous page returns to page one, and paging leaves the cached count at 46.
        run("gui alice click 45");
        assertNotNull(menu.getItem(44));
        run("gui alice click 53");
        assertNotNull(menu.getItem(0));
        assertNull(menu.getItem(1));
        assertTrue(menu.getItem(45).getDisplayName().contains("Previous page"));
        run("gui alice click 53");
        assertNull(menu.getItem(1));
        run("gui alice click 45");
        assertNotNull(menu.getItem(44));
        assertEquals(46, main().getDataManager().getCachedLimitCount());
    }

    // Config

    @Test
    void settingsAreReadAndEachBadValueWarns() throws Exception {
        // Every setting is read as written, WorldListMode keeps its case, and no warning is
        // printed.
        config("CheckChunk: 2\nBreakBlock: true\nEnableLogging: true\nWorldListMode: BlackList\nWorlds: [a]\n"
                + "Min: 3\nMax: 4\nMultithreading: false\n");
        start(false);
        ConfigManager settings = main().getConfigManager();
        assertEquals(List.of(2, true, true, "BlackList", List.of("a"), 3, 4, false), List.of(settings.getCheckChunk(),
                settings.isBreakBlock(), settings.isEnableLogging(), settings.getWorldListMode(), settings.getWorlds(),
                settings.getMinHeight(), settings.getMaxHeight(), settings.isMultithreading()));
        assertFalse(printed().contains("[WARNING]"));

        // Equal heights also fail, since Min must be lower than Max. The warning count covers all
        // output since start, so this is the only warning.
        config("Min: 5\nMax: 5\n");
        run("ccl reload");
        await("Min must be lower than Max, using 0 and 256");
        assertEquals(1, count("[WARNING]"));

        // An unclosed YAML list makes the whole file fail to load, and built-in defaults are used.
        config("CheckChunk: [\n");
        run("ccl reload");
        await("Failed to load config.yml, using built-in defaults");
    }

    @Test
    void configWithoutVersionGetsItPrependedAfterTheBom() throws Exception {
        // The old file starts with the bom bytes and has no ConfigVersion.
        byte[] bom = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
        data("").mkdirs();
        Files.write(data("config.yml").toPath(), concat(bom, "CheckChunk: 2\n".getBytes(StandardCharsets.UTF_8)));
        start(false);
        await("Old config.yml kept, ConfigVersion 1.0.0 added");
        String separator = System.lineSeparator();
        // The start keeps the old settings and writes a comment line, the version line and a blank
        // line right after the bom, joined with the system line separator. The old text keeps its
        // own newline.
        byte[] expected = concat(bom, ("# Configuration file version - DO NOT MODIFY!" + separator + "ConfigVersion: '1.0.0'"
                + separator + separator + "CheckChunk: 2\n").getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(expected, Files.readAllBytes(data("config.yml").toPath()));
        assertTrue(data("lang/en_us.yml").isFile());
    }

    /**
     * Joins two byte arrays into a new one, with first before second.
     */
    private static byte[] concat(byte[] first, byte[] second) {
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }

    @Test
    void otherMajorVersionIsBackedUpAndOverwritten() throws Exception {
        write("config.yml", "ConfigVersion: '0.9'\nCheckChunk: 5\n");
        write("lang/en_us.yml", "plugin:\n  enabled: old\n");
        start(false);
        // Major version 0 differs from 1, so the old file is kept byte for byte as
        // config-0.9.yml.bak and replaced by the default, whose CheckChunk is 1. The standard
        // enable message shows that the old en_us.yml text is not used.
        assertEquals("ConfigVersion: '0.9'\nCheckChunk: 5\n", Files.readString(data("config-0.9.yml.bak").toPath()));
        assertTrue(Files.readString(data("config.yml").toPath()).contains("ConfigVersion: '1.0.0'"));
        assertEquals(1, main().getConfigManager().getCheckChunk());
        await("Plugin enabled");
    }

    @Test
    void sameMajorVersionKeepsFilesAndRestoresDeletedLanguages() throws Exception {
        write("config.yml", "ConfigVersion: '1.2'\nCheckChunk: 5\n");
        write("lang/zh_cn.yml", "plugin:\n  enabled: kept\n");
        start(false);
        // Version 1.2 shares major 1, so config.yml and the edited zh_cn.yml stay untouched, the
        // missing en_us.yml is written again and no backup is made.
        assertEquals("ConfigVersion: '1.2'\nCheckChunk: 5\n", Files.readString(data("config.yml").toPath()));
        assertEquals("plugin:\n  enabled: kept\n", Files.readString(data("lang/zh_cn.yml").toPath()));
        assertTrue(data("lang/en_us.yml").isFile());
        assertFalse(new File(data(""), "config-1.2.yml.bak").exists());
    }

    // Language

    @Test
    void languageCodesFallBackAndMissingKeysAreMarked() throws Exception {
        // The language code is accepted in upper case.
        config("Language: ZH_CN\n");
        start(false);
        await("插件已启用");

        config("Language: fr_fr\n");
        // An unknown code falls back to en_us; restart reuses the same folder.
        restart();
        await("Failed to load language file 'fr_fr', using default");
        assertEquals("en_us", main().getLanguageManager().getCurrentLanguage());

        Locale locale = Locale.getDefault();
        // With the default locale set to Taiwan, Language default is detected as zh_cn; the
        // finally block restores the locale for later tests.
        Locale.setDefault(Locale.TAIWAN);
        try {
            config("Language: default\n");
            restart();
            await("Auto-detected system language: zh_cn");
        } finally {
            Locale.setDefault(locale);
        }

        config("Language: en_us\n");
        // A language file holding only plugin.enabled uses that text, while other keys fall back
        // to the built-in English.
        write("lang/en_us.yml", "plugin:\n  enabled: Custom on\n");
        restart();
        await("Custom on");
        LanguageManager language = main().getLanguageManager();
        assertEquals("§c[CustomChunkLimits] Plugin disabled", language.getMessage("plugin.disabled"));
        // Missing keys come back as a colour-coded Missing marker, or as a one-element list from
        // getMessageList. Placeholders given in the map are filled in, and {location}, which is
        // not given, is left as written.
        assertEquals("§c[Missing: no.such]", language.getMessage("no.such"));
        assertEquals(List.of("§c[Missing: no.list]"), language.getMessageList("no.list"));
        assertEquals("§7[CustomChunkLimits] bob placed a block in world at {location} (2/3)", language.getMessage(
                "log.place-success", Map.of("player", "bob", "world", "world", "current", "2", "limit", "3")));
    }

    // Data

    @Test
    void legacyImportKeepsStoredIdsAndFillsDefaults() throws Exception {
        start(false);
        // a is already stored with number 5 before data.yml lists it with 9.
        entry("a", 5, false, "STONE", 0, null, null);
        write("data.yml", "BlockList:\n  a:\n    Number: 9\n    ItemStack: material=STONE\n    Type: STONE\n"
                + "  b:\n    ItemStack: material=DIRT\n    Type: DIRT\n");
        restart();
        // Only b is imported, and the stored a keeps 5. b has no Number, Data or IgnoreData, so it
        // gets 1, 0 and false, and it has no tile id.
        await("Imported 1 block limit(s) from data.yml");
        assertEquals(5, main().getDataManager().getBlockLimit("a").getNumber());
        var b = main().getDataManager().getBlockLimit("b");
        assertEquals(List.of(1, 0, false), List.of(b.getNumber(), b.getBlockData(), b.isIgnoreData()));
        assertNull(b.getTileID());
    }
}
