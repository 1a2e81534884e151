package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sorrent.game.GameMIDletECKO;

/**
 * What costs the player attempts on level 0, and the cheats.
 */
public class HazardsTest
{
    private static final int ALIVE = 0x2;

    private Actor player;

    @Before
    public void start()
    {
        Level.start();
        player = Level.player();
    }

    @After
    public void cheatsOff()
    {
        GameMIDletECKO.cheatsEnabled = false;
    }

    private int attempts()
    {
        return Level.getInt("attemptsLeft");
    }

    @Test
    public void aDroneCostsOneAttemptAndExplodes()
    {
        Actor drone = Level.find(4, 0);
        Level.put(940, 282);
        assertEquals(5, attempts());
        assertEquals(0, drone.flags & ALIVE);
        assertNotNull("an explosion", Level.find(1024, 0));
    }

    @Test
    public void aSpawnerTouchedReleasesADroneThatHomesIn()
    {
        Level.put(1508, 344);
        Actor drone = Level.find(4, 1);
        assertNotNull(drone);
        assertEquals("homing", 2, drone.state);
        assertSame(player, drone.owner);
        int ms = 0;
        while(attempts() == 6 && ms < 5000)
        {
            Level.tick(0);
            ms += 60;
        }
        assertEquals(5, attempts());
        assertEquals(0, drone.flags & ALIVE);
    }

    @Test
    public void aCameraShootsAtThePlayerInItsBeamAtMostOneAttemptPer3s()
    {
        // The beam of the camera at x 912 points down to x 895 on the ground.
        Level.put(889, 344);
        Actor shot = Level.find(32768, 0);
        assertNotNull(shot);
        assertTrue("flies at the player", shot.posY > 264 && (shot.flags & 0x20) != 0);

        int ms = 0;
        while(attempts() == 6 && ms < 3000)
        {
            Level.tick(0);
            ms += 60;
        }
        assertEquals(5, attempts());
        Level.hold(0, 2900);
        assertEquals("hits within 3 s are free", 5, attempts());
        Level.hold(0, 1200);
        assertEquals(4, attempts());
    }

    @Test
    public void aBurningCameraCostsAnAttemptAfterASecondInItsBeam()
    {
        // The beam of the camera at x 1332 ends near x 1258 on the ground.
        Level.put(1256, 344);
        Actor beam = Level.find(4096, 2);
        assertEquals(3, beam.state);
        assertEquals(6, attempts());
        int since = beam.stamp;
        while(attempts() == 6)
        {
            Level.tick(0);
        }
        assertEquals(4, beam.state);
        assertTrue(Level.getInt("gameTime") - since > 1000);
    }

    @Test
    public void landingOnTheBottomEdgeIsGameOver()
    {
        Level.place(700, 400);
        int result = Level.hold(0, 1500);
        assertEquals(0, attempts());
        assertEquals(2, result & 6);
        assertEquals("over from then on", 2, Level.tick(0));
    }

    @Test
    public void cheatsSkipToTheEndAndStopThePenaltyOnlyWhenEnabled()
    {
        Level.tick(0x10000);
        assertEquals(0, LevelScene.phase);

        GameMIDletECKO.cheatsEnabled = true;
        Level.tick(0x800000);
        Level.put(940, 282);
        assertEquals("no attempt lost", 6, attempts());

        // The last stage starts with nothing pending: the level is finished at once.
        Level.tick(0x10000);
        assertEquals(3, LevelScene.phase);
        assertEquals(6, Level.tick(0));
    }
}
