package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Running, jumping, wall-jumping, crouching and slopes on level 0, with the keys the canvas sends.
 */
public class MovementTest
{
    private Actor player;

    @Before
    public void start()
    {
        Level.start();
        player = Level.player();
    }

    @Test
    public void runsBrakesTurnsAndTheCameraLeads()
    {
        Level.hold(Level.RIGHT, 1200);
        assertEquals(1, player.state);
        // Speed keeps 12 fraction bits: 187 * 4096 = 765952.
        assertEquals("top speed 187 px/s", 765952, player.speedX);
        // Facing right, the player keeps to the left quarter of the view: the camera leads.
        assertEquals(player.posX - 60, Level.getInt("cameraX"));

        Level.hold(Level.LEFT, 120);
        assertEquals("brakes first", 2, player.state);
        assertTrue((player.flags & 0x10) == 0);

        // This loop has no bound, so it hangs if the player never turns.
        while((player.flags & 0x10) == 0)
        {
            Level.tick(Level.LEFT);
        }
        assertEquals("turned", 1, player.state);
        // The camera eases across to lead to the left, at most 22.4 px a tick.
        for(int t = 0; t < 1200; t += 60)
        {
            int cameraX = Level.getInt("cameraX");
            Level.tick(Level.LEFT);
            // Positions are whole pixels, so one tick may move 23 px when 22.4 px of easing rounds
            // up.
            assertTrue(cameraX - Level.getInt("cameraX") <= 23);
        }
        // Leading left, the player's right edge stays 60 px inside a 240 px view, and the view
        // stops at the map's left edge, 0.
        assertEquals(Math.max(0, player.posX + player.width + 60 - 240), Level.getInt("cameraX"));
    }

    /**
     * The highest point (least y) of a jump with the key held for ms, after which the player lands.
     */
    private int apex(int ms)
    {
        int top = player.posY;
        for(int t = 0; t < 2400; t += 60)
        {
            // Ticks are 60 ms, and the key is held for each tick that starts before ms, so 60
            // holds one tick.
            Level.tick(t < ms ? Level.UP : 0);
            top = Math.min(top, player.posY);
        }
        // Every call ends on the ground at y 344, so calls can follow one another.
        assertEquals("landed", 344, player.posY);
        assertEquals(0, player.state);
        return top;
    }

    @Test
    public void jumpRisesWhileHeldForUpTo300ms()
    {
        int tap = apex(60);
        int held = apex(360);
        assertTrue(held < tap);
        // A 360 ms hold already covers the tick at 300 ms, so a longer hold adds nothing.
        assertEquals("held past 300 ms rises no more", held, apex(900));
    }

    @Test
    public void slidesDownAWallAndJumpsOffIt()
    {
        Level.hold(Level.LEFT, 300);
        Level.hold(Level.UP, 180);
        for(int t = 0; t < 1200 && player.state != 4; t += 60)
        {
            Level.tick(Level.LEFT);
        }
        assertEquals("sliding on the left wall", 4, player.state);
        // The wall fills column 0, which is 24 px wide.
        assertEquals(24, player.posX);
        assertTrue("turned away from the wall", (player.flags & 0x10) == 0);

        Level.hold(0, 180);
        int y = player.posY;
        Level.hold(Level.UP, 240);
        assertEquals(5, player.state);
        assertTrue("pushed off to the right", player.posX > 40);
        assertTrue(player.posY < y);
    }

    @Test
    public void crouchesUnderALowCeiling()
    {
        while(player.posX < 290)
        {
            Level.tick(Level.RIGHT);
        }
        Level.hold(Level.DOWN, 420);
        assertEquals(3, player.state);
        assertEquals(24, player.height);

        // Under the ceiling (columns 14-16) the crouch holds without the key and keeps its speed.
        Level.hold(0, 120);
        assertEquals(3, player.state);
        int x = player.posX;
        Level.tick(0);
        assertTrue(player.posX > x);

        // 408 = 17 * 24 ends column 16, the last one under the ceiling. One more tick stands the
        // player up.
        while(player.posX <= 408)
        {
            Level.tick(0);
        }
        Level.tick(0);
        assertEquals("stands up once out", 40, player.height);
        assertEquals(344, player.posY);
    }

    @Test
    public void runsUpAndDownTheHill()
    {
        Level.put(420, 344);
        int top = player.posY;
        while(player.posX < 570)
        {
            Level.tick(Level.RIGHT);
            top = Math.min(top, player.posY);
        }
        // Row 15's top is 15 * 24 = 360, so a 40 px tall player standing there has y 320.
        assertTrue("up on the hill, row 15", top <= 360 - 40);
        Level.hold(Level.RIGHT, 300);
        // The floor is row 16: 16 * 24 - 40 = 344.
        assertEquals("down again", 344, player.posY);
    }
}
