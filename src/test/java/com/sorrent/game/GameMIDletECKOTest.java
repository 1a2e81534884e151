/*
 * Drives GameMIDletECKO's static game loop on level 0, as Level.start sets it up fresh before each
 * test. Most tests call tick and GameCanvas.paint directly on a 240x320 image instead of running
 * the game thread; one test starts the MIDlet and watches its thread instead. A new key press is
 * simulated by incrementing presses, which tick compares with the count that setGameState saved.
 */
package com.sorrent.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import unnamed.Actor;
import unnamed.AssetLookupTable;
import unnamed.Level;
import unnamed.LevelScene;

/**
 * The game loop's side: loading, keys, and what it does with updateFrame's results.
 */
public class GameMIDletECKOTest
{
    private GameMIDletECKO.GameCanvas canvas;
    private Image screen;
    private Actor player;

    @Before
    public void start()
    {
        Level.start();
        player = Level.player();
        canvas = new GameMIDletECKO.GameCanvas();
        screen = Image.createImage(240, 320);
        // keys is static, so a value left by an earlier test would otherwise stay held.
        GameMIDletECKO.keys = 0;
    }

    /**
     * Passes of the game loop with the keys held, each 60 ms and followed by a paint.
     */
    private void play(int keys, int ms)
    {
        GameMIDletECKO.keys = keys;
        // One pass per started 60 ms: 600 gives 10 passes, 60 or less gives one.
        for(int t = 0; t < ms; t += 60)
        {
            GameMIDletECKO.tick(60);
            canvas.paint(screen.getGraphics());
        }
    }

    /**
     * Plays with the keys held until the condition holds, for at most 20 s.
     */
    private void playUntil(int keys, java.util.function.BooleanSupplier condition)
    {
        // The condition is checked before each pass, so the loop fails once 334 passes have gone
        // by without it.
        for(int t = 0; !condition.getAsBoolean(); t += 60)
        {
            assertTrue("in time", t < 20000);
            play(keys, 60);
        }
    }

    private int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha so that colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void showsTheLoadingBarThenLevelZero()
    {
        GameMIDletECKO.setGameState(GameMIDletECKO.LOADING);
        // loadingSteps keeps the value from the last level start; with 4 steps on a 240-wide
        // screen the fill covers x 60 to 119, so x 116 is filled and x 124, inside the outline, is
        // not.
        GameMIDletECKO.loadingStep = 2;
        canvas.paint(screen.getGraphics());
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        assertEquals("half the bar", 0xffffff, pixel(screen, w / 2 - 4, h / 2 + 4));
        assertEquals(0, pixel(screen, w / 2 + 4, h / 2 + 4));

        // load(true) releases and restarts level 0, leaving the loading fields at their last step.
        GameMIDletECKO.load(true);
        assertEquals(GameMIDletECKO.PLAYING, GameMIDletECKO.gameState);
        assertEquals(AssetLookupTable.entries[108], GameMIDletECKO.loadingText);
        assertEquals(4, GameMIDletECKO.loadingStep);
        play(0, 60);
        assertEquals("the player, in view", 0xe0e0e0, pixel(screen, 60, 220));
    }

    @Test
    public void runsWhileStartedAndPausedTimeDoesNotCount() throws Exception
    {
        GameMIDletECKO midlet = new GameMIDletECKO();
        try
        {
            midlet.startApp();
            // Waits up to 10 s for the thread's first run to load level 0 and start advancing
            // gameTime.
            for(int t = 0; GameMIDletECKO.gameState != GameMIDletECKO.PLAYING || Level.getInt("gameTime") == 0; t += 20)
            {
                assertTrue("loads level 0", t < 10000);
                Thread.sleep(20);
            }
            assertEquals(240, unnamed.Display.screenWidth);
            assertEquals(320, unnamed.Display.screenHeight);

            // pauseApp clears thread, so the loop's identity check ends it; the 200 ms lets the
            // pass in progress finish.
            midlet.pauseApp();
            Thread.sleep(200);
            int time = Level.getInt("gameTime");
            Thread.sleep(600);
            assertEquals("stopped", time, Level.getInt("gameTime"));

            // A new thread skips loading, since started stays set, and run resets lastTime, so the
            // first elapsed leaves out the pause.
            midlet.startApp();
            Thread.sleep(400);
            int passed = Level.getInt("gameTime") - time;
            assertTrue("runs again", passed > 0);
            assertTrue("the pause left out", passed < 600);
        }
        finally
        {
            // Stops the thread and clears the shared fields, so the next startApp builds a new
            // canvas.
            midlet.destroyApp(true);
            Thread.sleep(200);
            unnamed.Display.canvas = null;
            unnamed.Messenger.display = null;
        }
    }

    @Test
    public void theCanvasSendsHeldGameActionsAndTheCheatKeys()
    {
        int presses = GameMIDletECKO.presses;
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
        assertEquals(Level.RIGHT | Level.UP, GameMIDletECKO.keys);
        canvas.keyReleased(canvas.getKeyCode(Canvas.UP));
        assertEquals(Level.RIGHT, GameMIDletECKO.keys);
        canvas.keyPressed(Canvas.KEY_STAR);
        canvas.keyPressed(Canvas.KEY_POUND);
        assertEquals(Level.RIGHT | 0x10000 | 0x800000, GameMIDletECKO.keys);
        // Any release also clears 0x810000, so both cheat bits drop with RIGHT.
        canvas.keyReleased(canvas.getKeyCode(Canvas.RIGHT));
        assertEquals(0, GameMIDletECKO.keys);
        // Only the four presses count; releases do not.
        assertEquals(presses + 4, GameMIDletECKO.presses);
    }

    @Test
    public void aPickupShowsItsMessageUntilANewKeyPress()
    {
        playUntil(Level.RIGHT, () -> GameMIDletECKO.message != null);
        assertEquals(AssetLookupTable.entries[1], GameMIDletECKO.message);
        assertEquals(GameMIDletECKO.MESSAGE, GameMIDletECKO.gameState);
        int x = player.posX;
        // In MESSAGE, tick returns before updateFrame, so the held RIGHT does not move the player.
        play(Level.RIGHT, 600);
        assertEquals("held", x, player.posX);

        GameMIDletECKO.presses++;
        // This one pass clears the message, returns to PLAYING and still runs updateFrame, so the
        // player moves.
        play(Level.RIGHT, 60);
        assertNull(GameMIDletECKO.message);
        assertEquals(GameMIDletECKO.PLAYING, GameMIDletECKO.gameState);
        assertTrue(player.posX > x);
    }

    @Test
    public void stagesEndOnANewKeyPressAndTheLastFinishesTheLevel()
    {
        // Up the lift to the exit on the tower.
        Level.put(1716, 300);
        play(0, 3000);
        playUntil(Level.RIGHT, () -> GameMIDletECKO.gameState == GameMIDletECKO.TRANSITION);
        assertEquals(1, LevelScene.phase);
        // Without a new press, TRANSITION holds however long the loop runs.
        play(0, 1200);
        assertEquals("held until a new press", GameMIDletECKO.TRANSITION, GameMIDletECKO.gameState);

        GameMIDletECKO.presses++;
        // The new press makes tick load the entities of the stage that phase names.
        play(0, 60);
        assertEquals(GameMIDletECKO.PLAYING, GameMIDletECKO.gameState);
        assertEquals("stage 1's switches", 3, Level.getInt("objectCount"));
        assertEquals(3, LevelScene.pendingCount);

        // Its switches lie left of the exit; each reveals a third of the HUD picture.
        Image hud = LevelScene.hudBuffer;
        playUntil(Level.LEFT, () -> player.posX <= 1800);
        play(0, 600);
        assertEquals(0x404080, pixel(hud, 6 * 16 + 8, 8));
        assertEquals("not yet", 0, pixel(hud, 8, 8));
        playUntil(Level.LEFT, () -> GameMIDletECKO.gameState == GameMIDletECKO.TRANSITION);
        assertEquals(0x404080, pixel(hud, 8, 8));

        GameMIDletECKO.presses++;
        play(0, 60);
        assertEquals(2, LevelScene.phase);
        Level.put(1434, 344);
        Level.put(1530, 344);
        Level.put(1626, 344);
        play(0, 1200);
        // 1200 ms is 20 passes; the FINISHED branch also renders the HUD frame that the pixel
        // check reads.
        assertEquals(GameMIDletECKO.FINISHED, GameMIDletECKO.gameState);
        assertEquals("the picture, in its own colours", 0x8080ff, pixel(hud, 8, 8));

        GameMIDletECKO.presses++;
        // Two passes: the first sees the new press in FINISHED and calls load(true).
        play(0, 120);
        assertEquals("started again", 0, LevelScene.phase);
        assertEquals(72, Level.player().posX);
    }

    @Test
    public void gameOverStartsTheLevelAgain()
    {
        playUntil(Level.RIGHT, () -> GameMIDletECKO.message != null);
        GameMIDletECKO.presses++;
        playUntil(Level.RIGHT, () -> player.posX >= 300);
        assertEquals("the barrier is gone", 0, LevelScene.getTileFlags(11 * 24, 13 * 24));

        Level.place(700, 400);
        // Landing on the bottom edge ends the game; result bit 2 makes tick call load(true),
        // restoring the barrier and the attempts.
        play(0, 1500);
        assertEquals(GameMIDletECKO.PLAYING, GameMIDletECKO.gameState);
        assertEquals(15, LevelScene.getTileFlags(11 * 24, 13 * 24));
        assertEquals(6, Level.getInt("attemptsLeft"));
        assertEquals(72, Level.player().posX);
    }
}
