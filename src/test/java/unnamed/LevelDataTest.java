package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * startLevel reads level 0's map and its first entity file.
 */
public class LevelDataTest
{
    @Test
    public void startLevelLoadsLevelZero()
    {
        Level.start();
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
        assertEquals(16, Level.getInt("enemyCount"));
        assertEquals(11, LevelScene.enemyTotal);
        assertEquals("the exit", 1, LevelScene.pendingCount);
    }
}
