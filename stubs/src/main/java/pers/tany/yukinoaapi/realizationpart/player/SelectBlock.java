// Stand-in for YukiNoaAPI (pers.tany.yukinoaapi), a helper plugin, not the real one; see README.
package pers.tany.yukinoaapi.realizationpart.player;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import pers.tany.yukinoaapi.interfacepart.player.ISelectBlock;

/** One selection: getClickSource blocks until the player clicks a block or the air, or quits. */
public class SelectBlock implements ISelectBlock, Listener {
    /** What ended the selection; only a block click counts as a click. */
    public enum ClickSource {
        block, air, quit;

        public boolean isClick() {
            return this == block;
        }
    }

    private final Player player;
    private final CompletableFuture<ClickSource> result = new CompletableFuture<>();
    private volatile boolean quitClose;
    private volatile Block select;

    public SelectBlock(Player player) {
        this.player = player;
    }

    /** With true, the player quitting ends the selection with quit. */
    @Override
    public void setQuitClose(boolean quitClose) {
        this.quitClose = quitClose;
    }

    @Override
    public ClickSource getClickSource() {
        Bukkit.getPluginManager().registerEvents(this, null);
        try {
            return result.join();
        } finally {
            HandlerList.unregisterAll(this);
        }
    }

    /** The clicked block, null before a block click. */
    @Override
    public Block getSelect() {
        return select;
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (event.getPlayer() == player && !result.isDone()) {
            select = event.getClickedBlock();
            result.complete(select == null ? ClickSource.air : ClickSource.block);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        if (event.getPlayer() == player && quitClose) {
            result.complete(ClickSource.quit);
        }
    }
}
