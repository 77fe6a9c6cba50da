/*
 * Handles the plugin command by running its work in an async task. reload works from any sender
 * with permission, while list, add and addall need a player. add and addall parse a positive
 * limit, then repeatedly wait for the player to click a block while holding an item. On the
 * block's location thread they store a new limit entry under a random id, with the held item
 * serialized, the block type and, for add only, the data value and the tile NBT id and
 * subTileName. Any other input gets help text chosen by permission.
 */
package com.caldato.customchunklimits.command;

import com.caldato.customchunklimits.Main;
import com.caldato.customchunklimits.config.DataManager;
import com.caldato.customchunklimits.gui.ListInterface;

import de.tr7zw.nbtapi.NBTTileEntity;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import pers.tany.yukinoaapi.interfacepart.inventory.IInventory;
import pers.tany.yukinoaapi.interfacepart.item.IItem;
import pers.tany.yukinoaapi.interfacepart.other.IRandom;
import pers.tany.yukinoaapi.interfacepart.other.IString;
import pers.tany.yukinoaapi.interfacepart.player.ISelectBlock;
import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;
import pers.tany.yukinoaapi.interfacepart.serializer.ISerializer;
import pers.tany.yukinoaapi.realizationpart.player.SelectBlock;

public class Commands implements CommandExecutor {

    private final Main plugin;
    /**
     * Cached once at construction, so Main must have created its DataManager before this object is
     * built.
     */
    private final DataManager dataManager;

    public Commands(Main plugin) {
        this.plugin = plugin;
        this.dataManager = plugin.getDataManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // onCommand returns true right away, so the server never prints the command's usage text;
        // all replies come from this task.
        IScheduler.runAsync(plugin, () -> {
            // 处理 reload 命令（不需要玩家）
            if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
                handleReloadCommand(sender);
                return;
            }

            // 其他命令需要玩家
            if (!(sender instanceof Player)) {
                sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.player-only")));
                // Non-players also get the help text after the refusal.
                sendHelp(sender);
                return;
            }

            Player player = (Player) sender;

            if (args.length == 1 && args[0].equalsIgnoreCase("list")) {
                handleListCommand(player);
                return;
            }

            if (args.length == 2 && args[0].equalsIgnoreCase("add")) {
                handleAddCommand(player, args[1], false);
                return;
            }

            if (args.length == 2 && args[0].equalsIgnoreCase("addall")) {
                handleAddCommand(player, args[1], true);
                return;
            }

            // 其他情况发送帮助
            sendHelp(sender);
        });
        return true;
    }

    private void handleReloadCommand(CommandSender sender) {
        if (!sender.hasPermission("ccls.reload")) {
            sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.no-permission")));
            return;
        }

        try {
            // 重载语言、配置和数据
            plugin.getLanguageManager().loadLanguage();
            plugin.getConfigManager().loadConfig();
            plugin.getDataManager().reloadData();

            sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.reload-success")));
        } catch (Exception e) {
            // The exception message fills the "error" placeholder for the sender, and the console
            // gets the full stack trace.
            sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.reload-failed",
                    "error", e.getMessage())));
            plugin.sendError(plugin.getLanguageManager().getMessage("error.reload-exception") + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void handleListCommand(Player player) {
        if (!player.hasPermission("ccls.list")) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.no-permission")));
            return;
        }
        IInventory.openInventory(new ListInterface(plugin, player, 1), player);
    }

    private void handleAddCommand(Player player, String limitStr, boolean ignoreData) {
        if (!player.hasPermission("ccls.add")) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.no-permission")));
            return;
        }

        int limit;
        try {
            // Non-numeric input such as "abc", or a value beyond int range such as "99999999999",
            // is rejected here.
            limit = Integer.parseInt(limitStr);
        } catch (NumberFormatException e) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.invalid-number")));
            return;
        }
        // Zero and negative limits are refused, for example "0" or "-3".
        if (limit <= 0) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.limit-must-positive")));
            return;
        }

        player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.select-block-prompt")));

        // Each round builds a new selection: a click with an empty hand asks again, a click with
        // an item stores the entry and leaves, a quit leaves without adding, and any other source
        // asks the player to reselect.
        while (true) {
            ISelectBlock selectBlock = new SelectBlock(player);
            selectBlock.setQuitClose(true);

            SelectBlock.ClickSource clickSource = selectBlock.getClickSource();
            if (clickSource.isClick()) {
                if (IItem.isEmptyHand(player)) {
                    player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.must-hold-item")));
                    continue;
                }

                Block block = selectBlock.getSelect();
                // The held item is captured at click time, before the task is scheduled.
                ItemStack itemStack = player.getItemInHand();

                // 在 Block 对应的线程中执行所有操作
                // Block state and NBT are read on the thread that owns the block's location, so
                // the entry is built there and not on the async command thread.
                IScheduler.runAtLocation(plugin, block.getLocation(), () -> {
                    // This 8-character string becomes the entry id and is shown to the player in
                    // the success message.
                    String id = IRandom.createRandomString(8);
                    String itemStackData = ISerializer.serializerItemStack(itemStack, true);

                    // addall entries store data 0 and null tile fields; Main's loose pass matches
                    // them by block type alone.
                    if (ignoreData) {
                        // addall 命令
                        dataManager.addBlockLimit(id, limit, itemStackData, true,
                                block.getType().toString(), 0, null, null);
                    } else {
                        // add 命令 - 提取 NBT 数据
                        String tileID = null;
                        String subTileName = null;
                        // If reading NBT fails, tileID and subTileName stay null, and
                        // Main.getBlockID matches such an entry only when its own NBT read also
                        // fails.
                        try {
                            NBTTileEntity nbtTileEntity = new NBTTileEntity(block.getState());
                            tileID = nbtTileEntity.getString("id");
                            if (nbtTileEntity.hasKey("subTileName")) {
                                subTileName = nbtTileEntity.getString("subTileName");
                            }
                        } catch (Exception e) {
                            // 忽略 NBT 错误
                        }

                        dataManager.addBlockLimit(id, limit, itemStackData, false,
                                block.getType().toString(), block.getData(), tileID, subTileName);
                    }

                    player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.add-success")));
                    player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.add-success-id",
                            "id", id)));
                });
                // The loop ends as soon as the task is scheduled; the success messages are sent
                // later from inside that task.
                break;
            } else if (clickSource.equals(SelectBlock.ClickSource.quit)) {
                break;
            } else {
                player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.reselect-block")));
            }
        }
    }

    private void sendHelp(CommandSender sender) {
        List<String> helpMessages;
        // Holders of the add permission get the admin help list; everyone else gets the player
        // list.
        if (sender.hasPermission("ccls.add")) {
            helpMessages = plugin.getLanguageManager().getMessageList("command.help-admin");
        } else {
            helpMessages = plugin.getLanguageManager().getMessageList("command.help-player");
        }
        helpMessages.forEach(msg -> sender.sendMessage(IString.color(msg)));
    }
}
