/*
 * Checks what lowers attemptsLeft from its starting 6 on level 0: drones, a spawner's homing
 * drone, camera shots, a burning beam and the bottom edge; it also checks the cheat keys.
 * Level.put moves the player and brings nearby objects into play, Level.tick runs 60 ms passes,
 * and Level.find picks actors by kind and index.
 */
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
    /**
     * The flags bit these tests expect cleared once a drone is spent.
     */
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
        // cheatsEnabled is static and would otherwise carry into later tests.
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
        // Kind 1024 appears where the drone was destroyed.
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
        // Counts 60 ms passes, giving up after 5000 ms.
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
    public void aCameraBeamSweepsBetweenItsAnglesAndTurnsAfterItsWait()
    {
        // Out of the range of the camera at x 912.
        Level.put(800, 344);
        Actor beam = Level.find(4096, 0);
        int start = beam.params[4];
        int end = beam.params[5];
        int reached = 0;
        String ends = "";
        for(int ms = 0; ms < 4000; ms += 60)
        {
            int before = beam.fracX;
            Level.tick(0);
            int now = Level.getInt("gameTime");
            assertTrue("within its angles", start <= beam.fracX && beam.fracX <= end);
            // Records the game time whenever the beam newly arrives at either end, so a later
            // departure can be checked against params[7].
            if(beam.fracX == start || beam.fracX == end)
            {
                if(beam.fracX != before)
                {
                    reached = now;
                    ends += beam.fracX == end ? "end " : "start ";
                }
            } else
            if(before == start || before == end)
            {
                assertTrue("turns after its wait", now - reached > beam.params[7]);
                assertEquals("turns back", before == start, beam.fracX > before);
            }
        }
        // Within 4000 ms, 67 passes, the beam reaches the end, goes back to the start, then
        // returns to the end.
        assertEquals("end start end ", ends);
    }

    @Test
    public void aCameraShootsAtThePlayerInItsBeamAtMostOneAttemptPer3s()
    {
        // The beam of the camera at x 912 starts pointing down to x 891 on the ground, left of
        // the player, and locks on when its sweep crosses the player.
        Level.put(930, 344);
        Actor beam = Level.find(4096, 0);
        Actor shot;
        // Waits up to 2000 ms for a shot, kind 32768, to appear.
        for(int ms = 0; (shot = Level.find(32768, 0)) == null && ms < 2000; ms += 60)
        {
            Level.tick(0);
        }
        assertNotNull(shot);
        assertTrue("swept from its start angle", beam.fracX > beam.params[4]);
        Level.tick(0);
        assertTrue("flies at the player", shot.posY > 264 && (shot.flags & 0x20) != 0);

        int ms = 0;
        while(attempts() == 6 && ms < 3000)
        {
            Level.tick(0);
            ms += 60;
        }
        assertEquals(5, attempts());
        // 2900 ms after the first hit, further hits are free; 1200 ms more, past 3 s, costs
        // another attempt.
        Level.hold(0, 2900);
        assertEquals("hits within 3 s are free", 5, attempts());
        Level.hold(0, 1200);
        assertEquals(4, attempts());
    }

    @Test
    public void aBurningCameraCostsAnAttemptAfterASecondInItsBeam()
    {
        // The beam of the camera at x 1332 starts ending near x 1258 on the ground, left of the
        // player, and locks on when its sweep crosses the player.
        Level.put(1300, 344);
        Actor beam = Level.find(4096, 2);
        for(int ms = 0; beam.state == 0 && ms < 4000; ms += 60)
        {
            Level.tick(0);
        }
        // State 3 is the locked-on state this test expects; 4 follows once the penalty is taken.
        assertEquals(3, beam.state);
        assertTrue("swept from its start angle", beam.fracX > beam.params[4]);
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
        // Bit 2 set and bit 4 clear: game over, not finished.
        assertEquals(2, result & 6);
        assertEquals("over from then on", 2, Level.tick(0));
    }

    @Test
    public void cheatsSkipToTheEndAndStopThePenaltyOnlyWhenEnabled()
    {
        // Without cheats enabled, the star key does not change the stage.
        Level.tick(0x10000);
        assertEquals(0, LevelScene.phase);

        GameMIDletECKO.cheatsEnabled = true;
        Level.tick(0x800000);
        Level.put(940, 282);
        assertEquals("no attempt lost", 6, attempts());

        // The last stage starts with nothing pending: the level is finished at once.
        Level.tick(0x10000);
        assertEquals(3, LevelScene.phase);
        // 6 sets bits 2 and 4; GameMIDletECKO.tick checks 4 first, so it finishes the level
        // instead of restarting it.
        assertEquals(6, Level.tick(0));
    }
}
