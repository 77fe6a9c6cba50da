// Stand-in for YukiNoaAPI (pers.tany.yukinoaapi), a helper plugin, not the real one; see README.
package pers.tany.yukinoaapi.interfacepart.player;

import org.bukkit.block.Block;

import pers.tany.yukinoaapi.realizationpart.player.SelectBlock;

/** Waits for a player's next click; see SelectBlock. */
public interface ISelectBlock {
    void setQuitClose(boolean quitClose);

    SelectBlock.ClickSource getClickSource();

    Block getSelect();
}
