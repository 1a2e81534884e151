package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.app.Headless;

import com.sorrent.game.GameMIDletECKO;

/**
 * Test helper: level 0 on the headless MicroEmulator device, played as the game loop plays it,
 * one 60 ms updateFrame and a paint of a 240x320 screen per tick.
 */
public final class Level
{
    /**
     * These match keyBit's 1 << getGameAction: UP is 0x2, LEFT 0x4, RIGHT 0x20 and DOWN 0x40.
     */
    public static final int UP = GameCanvas.UP_PRESSED;
    public static final int LEFT = GameCanvas.LEFT_PRESSED;
    public static final int RIGHT = GameCanvas.RIGHT_PRESSED;
    public static final int DOWN = GameCanvas.DOWN_PRESSED;

    private static Graphics screen;

    /**
     * Sets up the device once, then (re)starts level 0.
     */
    public static void start()
    {
        // screen doubles as the mark that the device is already set up. The device is started only
        // once per run.
        if(screen == null)
        {
            Headless.main(new String[] {"--resizableDevice", "240", "320"});
            Display.screenWidth = 240;
            Display.screenHeight = 320;
            LevelScene.initBuffers();
            screen = Image.createImage(240, 320).getGraphics();
        } else
        if(get("player") != null)
        {
            LevelScene.release();
        }
        LevelScene.setLevelParams(0, 0, 0, 0);
        LevelScene.startLevel();
        // Also resets the press baseline, so no earlier press ends a state.
        GameMIDletECKO.setGameState(GameMIDletECKO.PLAYING);
        GameMIDletECKO.message = null;
        // One tick, so the level has been updated and painted once before a test looks at it.
        tick(0);
    }

    public static int tick(int keys)
    {
        int result = LevelScene.updateFrame(keys, 60);
        LevelScene.paint(screen, 0, 0, 240, 320);
        return result;
    }

    /**
     * Ticks with the keys held for ms, and returns the results or'ed together.
     */
    public static int hold(int keys, int ms)
    {
        // The results are or'ed, so a bit set on any tick shows in the result.
        int result = 0;
        for(int t = 0; t < ms; t += 60)
        {
            result |= tick(keys);
        }
        return result;
    }

    public static Actor player()
    {
        return (Actor)get("player");
    }

    /**
     * Moves the player to (x, y) at rest.
     */
    public static void place(int x, int y)
    {
        Actor player = player();
        // The previous position is set as well, so the move leaves no gap between old and new.
        player.prevPosX = player.posX = x;
        player.prevPosY = player.posY = y;
        player.speedX = 0;
        player.speedY = 0;
    }

    /**
     * Moves the player to (x, y) at rest, lets the camera settle there and, as a stage start does,
     * has the next tick take the objects in view into play.
     */
    public static void put(int x, int y)
    {
        place(x, y);
        // 600 ms lets the camera settle on the new place.
        hold(0, 600);
        set("prevCameraX", getInt("cameraX") - 1);
        tick(0);
    }

    /**
     * The n-th (from 0) actor or object of the kind, in list order (objects are sorted by y, then x).
     */
    public static Actor find(int kind, int n)
    {
        // Actors are searched before objects, and n counts across both lists.
        Actor[] lists[] = {(Actor[])get("actors"), (Actor[])get("objects")};
        for(int l = 0; l < 2; l++)
        {
            for(int i = 0; i < lists[l].length; i++)
            {
                // n is decremented only when the kind matches, because && stops early.
                if(lists[l][i] != null && lists[l][i].kind == kind && n-- == 0)
                {
                    return lists[l][i];
                }
            }
        }
        return null;
    }

    /**
     * The object of the kind that spans x.
     */
    public static Actor at(int kind, int x)
    {
        Actor actor;
        for(int n = 0; (actor = find(kind, n)) != null; n++)
        {
            if(actor.posX <= x && x < actor.posX + actor.width)
            {
                return actor;
            }
        }
        return null;
    }

    public static Object get(String name)
    {
        try
        {
            Field field = LevelScene.class.getDeclaredField(name);
            field.setAccessible(true);
            // The fields are static, so there is no instance.
            return field.get(null);
        }
        catch(Exception exception)
        {
            // A missing or inaccessible field fails the test.
            throw new AssertionError(exception);
        }
    }

    public static void set(String name, int value)
    {
        try
        {
            Field field = LevelScene.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setInt(null, value);
        }
        catch(Exception exception)
        {
            throw new AssertionError(exception);
        }
    }

    public static int getInt(String name)
    {
        // The field must hold an int, since the boxed value is cast to Integer.
        return ((Integer)get(name)).intValue();
    }
}
