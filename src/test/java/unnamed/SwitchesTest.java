/*
 * Drives the player across level 0's switches with Level.put and ticks. It checks
 * LevelScene.collected, the DRAWN and ALIVE flags of the switch actors, and the tile layers a
 * switch rewrites. Each test restarts the level, so collected begins at 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Switches of level 0: a single one clearing its block, an ordered group and a timed group.
 */
public class SwitchesTest
{
    @Before
    public void start()
    {
        Level.start();
    }

    @Test
    public void aSingleSwitchClearsAndRevealsItsBlock()
    {
        // Layers are indexed [layer][row][column].
        short[][][] layers = (short[][][])Level.get("tileLayers");
        // Pixel coordinates 264, 288 fall in column 11, row 12, the first cell of the barrier,
        // which starts with flags 15.
        assertEquals(15, LevelScene.getTileFlags(11 * 24, 12 * 24));
        assertEquals(0, layers[0][12][11] & 0x200);

        // The switch at x 228 lies on the way to the barrier of column 11, rows 12-15.
        Actor player = Level.player();
        // Running right past x 300 crosses the switch at x 228.
        while(player.posX < 300)
        {
            Level.tick(Level.RIGHT);
        }
        assertEquals(1, LevelScene.collected);
        // Each of rows 12 to 15 loses its flags and gains bit 0x200 in layer 0.
        for(int row = 12; row <= 15; row++)
        {
            assertEquals(0, LevelScene.getTileFlags(11 * 24, row * 24));
            assertEquals(0x200, layers[0][row][11] & 0x200);
        }
        assertEquals("the cells beside it stay", 0, layers[0][12][10] & 0x200);
    }

    @Test
    public void anOrderedGroupResetsWhenPressedOutOfOrder()
    {
        // The three switches sit 72 px apart, and each put lands the player 6 px left of one of
        // them.
        Actor first = Level.at(128, 900);
        Actor second = Level.at(128, 972);
        Actor last = Level.at(128, 1044);

        Level.put(1038, 200);
        assertEquals("the last first: nothing", 0, LevelScene.collected);
        // Pressing the last switch first counts for nothing and leaves it drawn.
        assertTrue((last.flags & Actor.DRAWN) != 0);

        Level.put(894, 200);
        assertEquals(1, LevelScene.collected);
        Level.put(1038, 200);
        // Skipping the middle switch undoes the first, and collected drops back to 0.
        assertEquals("the second skipped: the first is undone", 0, LevelScene.collected);
        assertTrue((first.flags & Actor.DRAWN) != 0);

        Level.put(894, 200);
        Level.put(966, 200);
        Level.put(1038, 200);
        assertEquals(3, LevelScene.collected);
        // Once all three are pressed in order, none of them is alive.
        assertEquals("the group is done", 0, (first.flags | second.flags | last.flags) & Actor.ALIVE);
    }

    @Test
    public void aTimedGroupResetsWhenTooSlow()
    {
        Actor first = Level.at(128, 1380);
        Actor second = Level.at(128, 1452);

        // The first switch counts at once, then the player waits clear of both switches.
        Level.put(1374, 344);
        assertEquals(1, LevelScene.collected);
        Level.put(1416, 344);
        Level.hold(0, 3600);
        // Too long has passed, so the first switch is reset and drawn again.
        assertEquals("4000 ms passed", 0, LevelScene.collected);
        assertTrue((first.flags & Actor.DRAWN) != 0);

        // Pressed back to back, both switches count and then both die.
        Level.put(1374, 344);
        Level.put(1446, 344);
        assertEquals(2, LevelScene.collected);
        assertEquals(0, (first.flags | second.flags) & Actor.ALIVE);
    }
}
