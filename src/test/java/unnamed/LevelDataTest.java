package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;

import org.junit.Test;

/**
 * startLevel reads level 0's map and its first entity file; the map's layers are run-length
 * encoded.
 */
public class LevelDataTest
{
    @Test
    public void startLevelLoadsLevelZero()
    {
        Level.start();
        // Sizes are in pixels: 80 columns of 24 px tiles give 1920, and 20 rows give 480.
        assertEquals(80 * 24, Level.getInt("mapWidth"));
        assertEquals(20 * 24, Level.getInt("mapHeight"));
        assertEquals(4, Level.getInt("layerCount"));

        Actor player = Level.player();
        assertEquals(72, player.posX);
        assertEquals(344, player.posY);
        assertEquals("facing right", 0, player.flags & 0x10);

        assertEquals(3, Level.getInt("maxStage"));
        // The marker, 4 platforms, a drone and its spark, a spawner, 3 cameras and their beams.
        assertEquals(14, Level.getInt("actorCount"));
        // A spring, 2 doors, 11 switches, a pickup and the exit.
        assertEquals(16, Level.getInt("objectCount"));
        assertEquals(11, LevelScene.switchTotal);
        assertEquals("the exit", 1, LevelScene.pendingCount);
    }

    /**
     * A run of 20000 empty cells needs three length bytes, 7 bits each, low bits first.
     */
    @Test
    public void aRunLengthOfThreeBytesIsDecodedWhole() throws Exception
    {
        // One layer of 20001 x 1 cells and no tile flags: 20000 cells of tile 0, then tile 5.
        byte[] map = {0, 0, 0, 1, 0, 0, 0x4e, 0x21, 0, 0, 0, 1, 0, 0, 0, 0,
            (byte)(0x80 | 20000 & 0x7f), (byte)(0x80 | 20000 >> 7 & 0x7f), (byte)(0x80 | 20000 >> 14), 0, 5};
        // The private cache is filled under key 5 << 16 | 6, the map's resource, so loadMapData
        // reads this array instead of the file.
        Field cache = Resources.class.getDeclaredField("cache");
        cache.setAccessible(true);
        ((Hashtable)cache.get(null)).put(new Integer(5 << 16 | 6), map);
        Method loadMapData = LevelScene.class.getDeclaredMethod("loadMapData");
        loadMapData.setAccessible(true);
        loadMapData.invoke(null);

        // Layers are indexed [layer][row][column].
        short[] row = ((short[][][])Level.get("tileLayers"))[0][0];
        // The length bytes hold 0x20 + 28 * 128 + 1 * 16384 = 20000 cells. A dropped byte would
        // end the run early and move tile 5.
        assertEquals(0, row[19999]);
        assertEquals(5, row[20000]);
    }
}
