// Stand-in for YukiNoaAPI (pers.tany.yukinoaapi), a helper plugin, not the real one; see README.
package pers.tany.yukinoaapi.interfacepart.chunk;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.Location;

public interface IChunk {
    /** The (2 * range + 1)^2 chunks around the location's chunk, the location's chunk among them. */
    static List<Chunk> getChunks(Location location, int range) {
        int centerX = location.getBlockX() >> 4;
        int centerZ = location.getBlockZ() >> 4;
        List<Chunk> chunks = new ArrayList<>();
        for (int x = centerX - range; x <= centerX + range; x++) {
            for (int z = centerZ - range; z <= centerZ + range; z++) {
                chunks.add(location.getWorld().getChunkAt(x, z));
            }
        }
        return chunks;
    }
}
