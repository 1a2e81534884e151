package com.sorrent.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.AssetLookupTable;
import unnamed.Display;
import unnamed.LevelScene;
import unnamed.Messenger;

/**
 * The MIDlet: shows the game canvas and runs the game thread, which loads level 0 and then calls
 * LevelScene.updateFrame with the held keys and repaints what is dirty.
 */
public class GameMIDletECKO extends MIDlet implements Runnable
{
    /**
     * While LOADING, tick does nothing at all and paint draws only the loading screen.
     */
    public static final int LOADING = 0;
    public static final int PLAYING = 1;
    public static final int MESSAGE = 2;
    /**
     * Set by LevelScene when a stage ends. A new key press moves on to the next stage.
     */
    public static final int TRANSITION = 3;
    public static final int FINISHED = 4;

    /**
     * Set once from the "Cheats" application property. Only the exact text "true" turns cheats on,
     * and a missing property turns them off.
     */
    public static boolean cheatsEnabled;
    public static int gameState;
    public static String loadingText;
    public static int loadingStep;
    public static int loadingSteps;
    /**
     * Held keys: game actions as 1 << action, and the cheat keys.
     */
    public static int keys;
    /**
     * Counts key presses. A state that waits for a new press keeps the count it began with.
     */
    public static int presses;
    /**
     * The press count taken when the state was last set. tick compares it with presses to tell
     * whether a new press has come.
     */
    private static int pressesAtState;
    /**
     * The pickup message on screen, shown at the top or bottom, away from the player.
     */
    public static String message;
    /**
     * True when the player is in the lower half of the screen, so the box is drawn at the top.
     */
    private static boolean messageAtTop;
    /**
     * Reset at each run start and after each load, so a pause or a load never counts as elapsed
     * game time.
     */
    private static long lastTime;
    /**
     * Level 0 is loaded only on the first run. A later startApp resumes where the game stopped.
     */
    private static boolean started;
    /**
     * The loop runs only while this names its own thread. Clearing or replacing it ends the old
     * thread after its current pass.
     */
    private static Thread thread;

    /**
     * Recording the press count here means a press made before the change never ends the new
     * state.
     */
    public static final void setGameState(int state)
    {
        gameState = state;
        pressesAtState = presses;
    }

    protected void startApp()
    {
        // On a resume the canvas already exists, so only a new thread is started.
        if(Display.canvas == null)
        {
            Canvas canvas = new GameCanvas();
            canvas.setFullScreenMode(true);
            Messenger.display = javax.microedition.lcdui.Display.getDisplay(this);
            Messenger.display.setCurrent(canvas);
            Display.canvas = canvas;
            Display.screenWidth = canvas.getWidth();
            Display.screenHeight = canvas.getHeight();
            LevelScene.initBuffers();
            cheatsEnabled = "true".equals(getAppProperty("Cheats"));
        }

        thread = new Thread(this);
        thread.start();
    }

    protected void pauseApp()
    {
        thread = null;
    }

    protected void destroyApp(boolean unconditional)
    {
        thread = null;
    }

    public void run()
    {
        if(!started)
        {
            started = true;
            LevelScene.setLevelParams(0, 0, 0, 0);
            load(false);
        }

        // Time spent paused does not count.
        lastTime = System.currentTimeMillis();
        // The exit check also runs after pauseApp has cleared the thread.
        while(thread == Thread.currentThread())
        {
            long now = System.currentTimeMillis();
            int elapsed = (int)(now - lastTime);
            lastTime = now;
            tick(elapsed);
            Display.flush();
            try
            {
                // About 20 ms between passes, so there are at most about 50 passes a second.
                Thread.sleep(20);
            }
            catch(InterruptedException exception)
            {
            }
        }
    }

    /**
     * Loads the level, again after release when again is set. Loading time does not count.
     */
    static final void load(boolean again)
    {
        // LOADING is set before release, so a paint in between shows the loading screen and not a
        // released level.
        setGameState(LOADING);
        if(again)
        {
            LevelScene.release();
        }
        LevelScene.startLevel();
        setGameState(PLAYING);
        lastTime = System.currentTimeMillis();
        // The whole screen is marked dirty so the loading screen is painted over.
        Display.invalidate(0, 0, Display.screenWidth, Display.screenHeight);
    }

    /**
     * One pass of the game loop: ends a held state on a new key press, advances the level and
     * acts on its result.
     */
    public static final void tick(int elapsed)
    {
        if(gameState == LOADING)
        {
            return;
        }

        // Every state but PLAYING and LOADING waits for a press made after the state was entered.
        if(gameState != PLAYING && presses != pressesAtState)
        {
            if(gameState == FINISHED)
            {
                // A new press after the level is finished starts it again.
                load(true);
                return;
            }

            if(gameState == TRANSITION)
            {
                // The stage that LevelScene.phase now names brings its own objects.
                LevelScene.loadEntities();
            } else
            {
                LevelScene.redraw = true;
            }
            message = null;
            setGameState(PLAYING);
        }

        // TRANSITION is not held here: without a new press, updateFrame keeps running. Only
        // MESSAGE and FINISHED freeze the level.
        if(gameState == MESSAGE || gameState == FINISHED)
        {
            return;
        }

        // Result bits are 8 for a message (its index sits in the top 16 bits), 4 for finished and
        // 2 for over. Only the first set bit in that order is acted on, so a result of 6 finishes
        // the level rather than restarting it.
        int result = LevelScene.updateFrame(keys, elapsed);

        if((result & 8) != 0)
        {
            // For example, a result of 0x10008 shows entries[1].
            message = AssetLookupTable.entries[result >>> 16];
            // On a 320-pixel screen, a depth above 160 puts the box at the top.
            messageAtTop = LevelScene.getPlayerDepth() > Display.screenHeight >> 1;
            setGameState(MESSAGE);
            Display.invalidate(0, 0, Display.screenWidth, Display.screenHeight);
        } else
        if((result & 4) != 0)
        {
            // Episode 0, as load set it.
            LevelScene.renderHudFrame(0, LevelScene.subLevel);
            setGameState(FINISHED);
            Display.invalidate(0, 0, Display.screenWidth, Display.screenHeight);
        } else
        if((result & 2) != 0)
        {
            load(true);
        }
    }

    static final class GameCanvas extends Canvas
    {
        protected void paint(Graphics g)
        {
            int w = getWidth();
            int h = getHeight();

            if(gameState == LOADING)
            {
                g.setColor(0);
                g.fillRect(0, 0, w, h);
                g.setColor(0xffffff);
                if(loadingText != null)
                {
                    g.drawString(loadingText, w >> 1, (h >> 1) - 4, Graphics.HCENTER | Graphics.BOTTOM);
                }
                // The bar starts a quarter of the way in, is half the width wide and 8 px high. On
                // a 240-pixel screen it runs from x 60 to 180. Step 2 of 4 fills 60 px.
                g.drawRect(w >> 2, h >> 1, w >> 1, 8);
                // Guards the division. The multiply comes first so the fill keeps its precision.
                if(loadingSteps > 0)
                {
                    g.fillRect(w >> 2, h >> 1, (w >> 1) * loadingStep / loadingSteps, 8);
                }
                return;
            }

            // LevelScene paints only the clip. The clip is then widened so the overlays are never
            // cut off.
            LevelScene.paint(g, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
            g.setClip(0, 0, w, h);

            if(gameState == FINISHED)
            {
                g.setColor(0xffffff);
                g.drawString(LevelScene.collected + "/" + LevelScene.switchTotal, LevelScene.hudX + 72, LevelScene.hudY + 66, Graphics.HCENTER | Graphics.TOP);
            }

            // Read once, because tick on the game thread can set message to null while this paint
            // runs.
            String text = message;
            if(text != null)
            {
                int lineHeight = Font.getDefaultFont().getHeight();
                // One line per newline, plus one. entries[1] has three newlines, so it takes 4
                // lines and a box of 4 * lineHeight + 8.
                int lines = 1;
                for(int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1))
                {
                    lines++;
                }
                int boxHeight = lines * lineHeight + 8;
                int y = messageAtTop ? 4 : h - boxHeight - 4;
                g.setColor(0x202060);
                g.fillRect(4, y, w - 8, boxHeight);
                g.setColor(0xffffff);
                // drawRect covers width + 1 by height + 1 pixels, so the outline matches the
                // filled area.
                g.drawRect(4, y, w - 9, boxHeight - 1);
                // Using <= lets a trailing newline give an empty last line, which matches the line
                // count.
                for(int start = 0; start <= text.length(); y += lineHeight)
                {
                    int end = text.indexOf('\n', start);
                    if(end < 0)
                    {
                        end = text.length();
                    }
                    g.drawString(text.substring(start, end), w >> 1, y + 4, Graphics.HCENTER | Graphics.TOP);
                    start = end + 1;
                }
            }
        }

        protected void keyPressed(int keyCode)
        {
            keys |= keyBit(keyCode);
            // Every press counts, cheat keys and keys without a game action included. Releases
            // never count.
            presses++;
        }

        /**
         * Any release also ends the cheat keys: on a PC keyboard * and # are shifted keys, and
         * their release comes as the unshifted key.
         */
        protected void keyReleased(int keyCode)
        {
            // Both cheat bits clear on every release, whichever key it is.
            keys &= ~(keyBit(keyCode) | 0x810000);
        }

        /**
         * Game actions as GameCanvas' key states (UP 0x2, LEFT 0x4, RIGHT 0x20, DOWN 0x40); * and
         * # are the cheat keys 0x10000 and 0x800000.
         */
        private int keyBit(int keyCode)
        {
            if(keyCode == KEY_STAR)
            {
                return 0x10000;
            }
            if(keyCode == KEY_POUND)
            {
                return 0x800000;
            }
            // A key with no game action gets action 0 and so sets bit 0x1.
            return 1 << getGameAction(keyCode);
        }
    }
}
