/*
 * Plays the moving objects of level 0 against the player by teleporting it with Level.put and
 * advancing 60 ms ticks. The tests read actor positions, frames and params after each step. Every
 * test restarts the level, so no state carries over between tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Platforms, the spring and the doors of level 0.
 */
public class ObjectsTest
{
    private Actor player;

    @Before
    public void start()
    {
        // Reloads level 0 so that object state left by the previous test is reset.
        Level.start();
        player = Level.player();
    }

    @Test
    public void ridesThePlatformOverThePit()
    {
        Actor platform = Level.find(2, 0);
        // The player is placed above the platform and drops onto it.
        Level.put(678, 330);
        int least = player.posX;
        int most = player.posX;
        // 3000 ms in 60 ms ticks is 50 ticks.
        for(int t = 0; t < 3000; t += 60)
        {
            assertEquals(0, Level.tick(0) & 2);
            // The player stays exactly 40 px above the platform and 18 px right of its posX on
            // every tick, so it is carried along without drifting.
            assertEquals("stands on it", platform.posY - 40, player.posY);
            assertEquals(18, player.posX - platform.posX);
            least = Math.min(least, player.posX);
            most = Math.max(most, player.posX);
        }
        // The player's x must spread over at least 60 px across the ride.
        assertTrue("carried both ways", most - least >= 60);
    }

    @Test
    public void theLiftWaitsToBeSteppedOnThenCarriesThePlayerUp()
    {
        Actor lift = Level.find(2, 3);
        int y = lift.posY;
        // With nobody on it, the lift holds its y for 2000 ms.
        Level.hold(0, 2000);
        assertEquals(y, lift.posY);

        Level.put(1716, 300);
        Level.hold(0, 3000);
        // The tower top is at y 96, so a 40 px tall player standing there has posY 56.
        assertEquals("at the top of the tower", 96 - 40, player.posY);
        Level.hold(0, 1000);
        assertEquals("stays while it waits there", 96 - 40, player.posY);
        Level.hold(Level.RIGHT, 600);
        assertTrue("on the tower", player.posX >= 1752);
        assertEquals(96 - 40, player.posY);
    }

    @Test
    public void theHiddenPlatformWakesWhenTheHoldSwitchFires()
    {
        Actor platform = Level.find(2, 2);
        Actor hold = Level.at(128, 1188);
        assertEquals(0, platform.flags & Actor.ALIVE);

        // Stepping off before 1500 ms undoes the hold.
        Level.put(1182, 344);
        // 600 ms on the switch, then a step away to x 1140 and back, then another 600 ms: 1200 ms
        // in total but never 1500 ms at a stretch.
        Level.hold(0, 600);
        Level.put(1140, 344);
        Level.put(1182, 344);
        Level.hold(0, 600);
        assertEquals(0, LevelScene.collected);
        assertEquals(0, platform.flags & Actor.ALIVE);

        // A further 1200 ms makes 1800 ms of unbroken standing, past 1500. The switch fires and
        // dies, and the platform comes alive.
        Level.hold(0, 1200);
        assertEquals(1, LevelScene.collected);
        assertEquals(0, hold.flags & Actor.ALIVE);
        assertTrue(0 != (platform.flags & Actor.ALIVE));
        int x = platform.posX;
        Level.hold(0, 2000);
        assertTrue("moves", platform.posX != x);
    }

    @Test
    public void theSpringLaunchesHigherThanAJump()
    {
        // Dropped onto the spring, the player is thrown up.
        Level.put(798, 300);
        int top = player.posY;
        for(int t = 0; t < 1500; t += 60)
        {
            Level.tick(0);
            top = Math.min(top, player.posY);
        }
        // Starting from the floor at 344, the player must reach above y 224, a rise of more than
        // 120 px.
        assertTrue("a jump rises 82 px at most", top < 344 - 120);
    }

    @Test
    public void theKeyedDoorIsAWallUntilItsSwitchOpensIt()
    {
        Actor door = Level.find(64, 0);
        Actor open = Level.find(64, 1);
        Level.put(1060, 344);
        Level.hold(Level.RIGHT, 1000);
        // The player's right edge must stay at or left of x 1104, where the door begins.
        assertTrue("stopped by the door", player.posX + player.width <= 1104);

        Level.put(1086, 200);
        assertEquals("the ledge's switch opened it", 0, door.params[5]);

        // Opened, its box is 48 px wide: its band, x 1104..1128, and 24 px before it.
        Level.put(1020, 344);
        int least = open.frame;
        for(int t = 0; t < 2000; t += 60)
        {
            Level.tick(Level.RIGHT);
            least = Math.min(least, open.frame);
            // Only ticks where the right edge is short of 1080, or the player is inside
            // 1104..1128, are checked. In between, the door may already be moving. For example, at
            // posX 1110 the door's frame must be below params[2].
            if(player.posX + player.width < 1080 || player.posX >= 1104 && player.posX < 1128)
            {
                assertEquals("gives way at its place, not before", player.posX >= 1104, door.frame < door.params[2]);
            }
        }
        assertTrue("through both doors", player.posX > 1250);
        // The open door's frame must have dipped below its params[2] at least once.
        assertTrue("the open door gave way", least < open.params[2]);
    }
}
