/*
 * Shows every configured block limit to one player in a paged 54-slot chest menu, and lets players
 * with the ccls.remove permission delete a limit by clicking it. Each instance registers itself as
 * a listener when it is built, draws the first view at once, and then redraws every 100 ticks on
 * the viewer's scheduler. Each redraw sorts the limit IDs, fills the top 45 slots with the current
 * page and the bottom row with frame and page buttons, and rebuilds the slot-to-ID map that clicks
 * rely on. Closing the menu cancels the timer and unregisters the listener.
 */
package com.caldato.customchunklimits.gui;

import com.caldato.customchunklimits.Main;
import com.caldato.customchunklimits.config.DataManager;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

import pers.tany.yukinoaapi.interfacepart.builder.IItemBuilder;
import pers.tany.yukinoaapi.interfacepart.item.IItem;
import pers.tany.yukinoaapi.interfacepart.other.IRandom;
import pers.tany.yukinoaapi.interfacepart.other.IString;
import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;
import pers.tany.yukinoaapi.interfacepart.serializer.ISerializer;
import pers.tany.yukinoaapi.realizationpart.builder.ItemBuilder;
import pers.tany.yukinoaapi.realizationpart.item.GlassPaneUtil;

public class ListInterface implements InventoryHolder, Listener {
    private final Main plugin;
    private final DataManager dataManager;

    private final Inventory inventory;
    private final Player viewer;
    /**
     * One-based page number; page 1 shows list indexes 0 to 44.
     */
    private int currentPage;
    /**
     * Every redraw recomputes these flags, and the click handler reads them, so a corner slot only
     * turns the page while it is drawn as a page button.
     */
    private boolean hasLastPage;
    private boolean hasNextPage;

    /**
     * Random tag that lets the close handler tell this menu apart from other open ListInterface
     * menus, since every instance receives every close event.
     */
    private final String serial;
    /**
     * Maps top slots 0 to 44 to the limit ID drawn there. A slot whose item could not be built has
     * no entry, so clicking it removes nothing.
     */
    private final Map<Integer, String> slotItemMap;

    private final IScheduler.Task refreshTask;

    /**
     * The top five rows hold 45 entries; the bottom row spans slots 45 to 53, with the page
     * buttons at its two ends.
     */
    private static final int ITEMS_PER_PAGE = 45;
    private static final int LAST_PAGE_SLOT = 45;
    private static final int NEXT_PAGE_SLOT = 53;

    public ListInterface(Main plugin, Player viewer, int page) {
        this.plugin = plugin;
        this.dataManager = plugin.getDataManager();
        this.viewer = viewer;
        this.currentPage = page;
        this.serial = IRandom.createRandomString(8);
        this.slotItemMap = new HashMap<>();

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("page", String.valueOf(page));
        String title = IString.color(plugin.getLanguageManager().getMessage("gui.title", placeholders));
        // The holder is this object, which the click and close handlers test with instanceof to
        // recognise the menu; the title is built only once, from the starting page.
        this.inventory = Bukkit.createInventory(this, 54, title);

        // Registered here and unregistered only by the close handler.
        Bukkit.getPluginManager().registerEvents(this, plugin);
        updateDisplay();
        refreshTask = IScheduler.runAtEntityTimer(plugin, viewer, t -> updateDisplay(), 100L, 100L); // 每 5 秒刷新一次 GUI
    }

    public String getSerial() {
        return serial;
    }

    /**
     * 用于排序的缓存 key
     */
    private static class SortKey {
        final String namespace;
        final String displayName;

        SortKey(String namespace, String displayName) {
            this.namespace = namespace;
            this.displayName = displayName;
        }
    }

    // Material#getKey，不存在时为 null
    private static final Method MATERIAL_GET_KEY = findMaterialGetKey();

    private static Method findMaterialGetKey() {
        try {
            return Material.class.getMethod("getKey");
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * 获取方块所属模组的命名空间
     */
    private String getModNamespace(String blockType) {
        // A null or empty type falls into the vanilla group.
        if (blockType == null || blockType.isEmpty()) return "minecraft";

        // Where Material has getKey, the namespace comes from the material's key. The key is read
        // reflectively because the method may be absent, and any failure drops through to the
        // string fallback.
        if (MATERIAL_GET_KEY != null) {
            try {
                Material material = Material.matchMaterial(blockType);
                if (material != null) {
                    Object key = MATERIAL_GET_KEY.invoke(material);
                    return (String) key.getClass().getMethod("getNamespace").invoke(key);
                }
            } catch (Exception ignored) {
            }
        }

        // The fallback takes the text before the first colon, so "thermal:machine" gives "thermal"
        // and a plain "STONE" gives "minecraft".
        String typeLower = blockType.toLowerCase();
        if (typeLower.contains(":")) {
            return typeLower.split(":")[0];
        }
        return "minecraft";
    }

    /**
     * 获取用于排序的显示名称
     */
    private String getDisplayNameForSort(DataManager.BlockLimitData limitData) {
        // Prefers the custom name of the stored item. If that name is missing, empty or fails to
        // deserialize, the raw block type is used, or an empty string when that is null too, so
        // the comparator never sees null.
        String itemStackData = limitData.getItemStack();
        if (itemStackData != null) {
            try {
                ItemStack item = ISerializer.deserializeItemStack(itemStackData);
                if (!IItem.isEmpty(item)) {
                    String name = IItem.getName(item);
                    if (name != null && !name.isEmpty()) {
                        return name;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return limitData.getBlockType() != null ? limitData.getBlockType() : "";
    }

    /**
     * 比较两个命名空间
     */
    private int compareNamespace(String ns1, String ns2) {
        // Puts the vanilla namespace ahead of all others, then orders the rest alphabetically
        // without regard to case, e.g. minecraft, then Botania, then thermal.
        boolean mc1 = "minecraft".equals(ns1);
        boolean mc2 = "minecraft".equals(ns2);

        if (mc1 && !mc2) return -1;
        if (!mc1 && mc2) return 1;

        return ns1.compareToIgnoreCase(ns2);
    }

    /**
     * 获取排序后的方块ID列表
     */
    private List<String> getSortedBlockIdList() {
        // The comparator below sorts the list returned by the data manager in place.
        List<String> ids = dataManager.getBlockIdList();

        // Keys are computed once per ID before sorting, so the comparator does not deserialize
        // items or query materials on every comparison.
        Map<String, SortKey> sortKeyCache = new HashMap<>();

        for (String id : ids) {
            DataManager.BlockLimitData data = dataManager.getBlockLimit(id);
            if (data != null) {
                String ns = getModNamespace(data.getBlockType());
                String displayName = getDisplayNameForSort(data);
                sortKeyCache.put(id, new SortKey(ns, displayName));
            } else {
                // IDs with no stored limit get the namespace zzz, which places them after
                // minecraft and after most mod namespaces.
                sortKeyCache.put(id, new SortKey("zzz", ""));
            }
        }

        ids.sort((id1, id2) -> {
            SortKey key1 = sortKeyCache.get(id1);
            SortKey key2 = sortKeyCache.get(id2);

            int nsCmp = compareNamespace(key1.namespace, key2.namespace);
            if (nsCmp != 0) return nsCmp;

            // Within one namespace, entries are ordered by display name, ignoring case.
            return key1.displayName.compareToIgnoreCase(key2.displayName);
        });

        return ids;
    }

    /**
     * Synchronized because both the repeating task and the click handler call it on this instance.
     */
    private synchronized void updateDisplay() {
        // Clearing both first means slots from the previous page or from removed limits never keep
        // stale items or IDs.
        inventory.clear();
        slotItemMap.clear(); // 清除旧的映射

        IItemBuilder frameItem = GlassPaneUtil.getStainedGlass(0);
        IItemBuilder lastPageItem = GlassPaneUtil.getStainedGlass(11);
        IItemBuilder nextPageItem = GlassPaneUtil.getStainedGlass(14);

        frameItem.setDisplayName(plugin.getLanguageManager().getMessage("gui.info-name"));
        frameItem.addLoreAll(plugin.getLanguageManager().getMessageList("gui.info-lore"));
        // The removal hint is added only for viewers allowed to remove.
        if (viewer.hasPermission("ccls.remove")) {
            frameItem.addLore("");
            frameItem.addLore(plugin.getLanguageManager().getMessage("gui.click-to-remove"));
        }
        lastPageItem.setDisplayName(plugin.getLanguageManager().getMessage("gui.last-page"));
        lastPageItem.addLoreAll(plugin.getLanguageManager().getMessageList("gui.last-page-lore"));
        nextPageItem.setDisplayName(plugin.getLanguageManager().getMessage("gui.next-page"));
        nextPageItem.addLoreAll(plugin.getLanguageManager().getMessageList("gui.next-page-lore"));

        List<String> blockList = getSortedBlockIdList();

        // Example with 100 IDs: page 2 gives hasLastPage true and hasNextPage true (100 > 90);
        // page 3 gives hasNextPage false (100 > 135 fails).
        hasLastPage = currentPage > 1;
        hasNextPage = blockList.size() > currentPage * ITEMS_PER_PAGE;

        // With no page in that direction, the corner slot shows the frame item instead, and the
        // click handler ignores it because the flag is false.
        if (hasLastPage) {
            inventory.setItem(LAST_PAGE_SLOT, lastPageItem.getItemStack());
        } else {
            inventory.setItem(LAST_PAGE_SLOT, frameItem.getItemStack());
        }

        // Slots 46 to 52 always hold frame items.
        for (int i = LAST_PAGE_SLOT + 1; i <= NEXT_PAGE_SLOT - 1; i++) {
            inventory.setItem(i, frameItem.getItemStack());
        }

        if (hasNextPage) {
            inventory.setItem(NEXT_PAGE_SLOT, nextPageItem.getItemStack());
        } else {
            inventory.setItem(NEXT_PAGE_SLOT, frameItem.getItemStack());
        }

        // Page 3 draws indexes 90 to 99 into slots 0 to 9; endIndex is clamped, so a short last
        // page leaves the remaining slots empty.
        int startIndex = (currentPage - 1) * ITEMS_PER_PAGE;
        int endIndex = Math.min(startIndex + ITEMS_PER_PAGE, blockList.size());

        for (int i = startIndex; i < endIndex; i++) {
            String id = blockList.get(i);
            int slot = i - startIndex;

            // A failure on one entry is logged and skipped, so the rest of the page still draws.
            try {
                ItemStack item = createBlockItem(id);
                if (item != null) {
                    inventory.setItem(slot, item);
                    slotItemMap.put(slot, id); // 保存槽位与ID的映射
                }
            } catch (Exception e) {
                plugin.sendError("Failed to create block item for ID: " + id);
                e.printStackTrace();
            }
        }
    }

    private ItemStack createBlockItem(String id) {
        // Returns null when the limit no longer exists or its stored item is empty; the caller
        // then leaves the slot blank and unmapped.
        DataManager.BlockLimitData limitData = dataManager.getBlockLimit(id);
        if (limitData == null) return null;

        ItemStack blockItem = ISerializer.deserializeItemStack(limitData.getItemStack());

        if (IItem.isEmpty(blockItem)) return null;
        IItemBuilder itemBuilder = new ItemBuilder(blockItem);

        // Exact-match limits list the type, the data value and any tile ID and sub-tile name;
        // data-ignoring limits show only the type plus the all-data line.
        if (!limitData.isIgnoreData()) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("type", limitData.getBlockType());
            placeholders.put("data", String.valueOf(limitData.getBlockData()));
            itemBuilder.addLore(plugin.getLanguageManager().getMessage("gui.type-lore", placeholders));
            itemBuilder.addLore(plugin.getLanguageManager().getMessage("gui.data-lore", placeholders));
            if (limitData.getTileID() != null)
                itemBuilder.addLore(plugin.getLanguageManager().getMessage("gui.tile-id-lore", "id", limitData.getTileID()));
            if (limitData.getSubTileName() != null)
                itemBuilder.addLore(plugin.getLanguageManager().getMessage("gui.sub-tile-name-lore", "subTileName", limitData.getSubTileName()));
        } else {
            itemBuilder.addLore(plugin.getLanguageManager().getMessage("gui.type-lore", "type", limitData.getBlockType()));
            itemBuilder.addLore(plugin.getLanguageManager().getMessage("gui.data-all-lore"));
        }
        itemBuilder.addLore(plugin.getLanguageManager().getMessage("gui.limit-lore", "number", String.valueOf(limitData.getNumber())));
        itemBuilder.addLore(plugin.getLanguageManager().getMessage("gui.id-lore", "id", limitData.getId()));
        if (viewer.hasPermission("ccls.remove")) {
            itemBuilder.addLore("");
            itemBuilder.addLore(plugin.getLanguageManager().getMessage("gui.click-to-remove"));
        }

        ItemStack result = itemBuilder.getItemStack();
        // Forces a stack size of one, whatever the amount in the stored item.
        result.setAmount(1);
        return result;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // The listener of every open menu receives every click, so each instance first filters for
        // its own viewer.
        if (!(event.getWhoClicked() instanceof Player) || !event.getWhoClicked().equals(viewer)) return;
        int rawSlot = event.getRawSlot();
        // -999 is Bukkit's raw slot for a click outside the window.
        if (rawSlot == -999) return;
        if (!(event.getInventory().getHolder() instanceof ListInterface)) return;
        // The click is cancelled whenever a menu of this kind is on top, including clicks in the
        // player's own inventory, so no items can be moved in or out.
        event.setCancelled(true);

        // After cancelling, only clicks on a non-empty slot inside the menu itself go on to the
        // page or remove actions.
        if (event.getClickedInventory() == null || !(event.getClickedInventory().getHolder() instanceof ListInterface))
            return;
        if (IItem.isEmpty(event.getCurrentItem())) return;

        // Page buttons act only when their flags say a page exists; slot 45 or 53 showing a frame
        // item does nothing.
        if (rawSlot == LAST_PAGE_SLOT && hasLastPage) {
            currentPage--;
            updateDisplay();
        } else if (rawSlot == NEXT_PAGE_SLOT && hasNextPage) {
            currentPage++;
            updateDisplay();
        } else if (rawSlot < LAST_PAGE_SLOT && viewer.hasPermission("ccls.remove")) {
            // 使用槽位映射获取ID
            String id = slotItemMap.get(rawSlot);
            // The ID comes from the map filled by the last redraw, not from the item, so a slot
            // whose item failed to build is ignored. Each removal is followed by a redraw that
            // reflows the page.
            if (id != null) {
                dataManager.removeBlockLimit(id);
                viewer.sendMessage(IString.color(plugin.getLanguageManager().getMessage("gui.remove-success")));
                updateDisplay();
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Each open menu receives every close event. The holder, viewer and serial checks make
        // sure only the instance whose own inventory closed cancels its timer and stops listening.
        if (!(event.getInventory().getHolder() instanceof ListInterface)) return;
        if (!(event.getPlayer() instanceof Player)) return;
        if (event.getPlayer().equals(viewer)) {
            ListInterface gui = (ListInterface) event.getInventory().getHolder();
            if (gui.getSerial().equals(serial)) {
                refreshTask.cancel();
                HandlerList.unregisterAll(this);
            }
        }
    }
}
