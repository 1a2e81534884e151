package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's use of the phone: vibration and backlight through the MIDlet's display, and sound.
 * A sound id is type << 16 | index of a sound resource, and -1 is a short tone. A phone that
 * cannot play stays silent.
 */
public final class Messenger
{
    /**
     * The MIDlet's lcdui Display, set when the MIDlet starts.
     */
    public static javax.microedition.lcdui.Display display;
    public static Player effect;
    public static Player tune;

    public static final void vibrate(int ms)
    {
        if(display != null)
        {
            display.vibrate(ms);
        }
    }

    /**
     * Flashes the backlight.
     */
    public static final void alert(int ms)
    {
        if(display != null)
        {
            display.flashBacklight(ms);
        }
    }

    /**
     * Plays an effect at once, in place of the effect before it.
     */
    public static final void playSound(int id)
    {
        effect = play(effect, id);
    }

    /**
     * Starts a tune, in place of the tune before it.
     */
    public static final void post(int id)
    {
        tune = play(tune, id);
    }

    private static Player play(Player previous, int id)
    {
        if(previous != null)
        {
            // The previous player is closed first, so at most one effect and one tune exist at a
            // time.
            previous.close();
        }

        try
        {
            if(id == -1)
            {
                // Note 84 for 100 ms at volume 60.
                Manager.playTone(84, 100, 60);
                // A tone has no Player, so the next call has nothing to close.
                return null;
            }

            // For example, id 0x20003 plays resource /2/3.
            Player player = Manager.createPlayer(Resources.openStream(id >>> 16, id & 0xffff), "audio/x-wav");
            player.start();
            return player;
        }
        catch(Exception exception)
        {
            // MediaException or IOException, or the host's own error when it has no audio line.
        }

        // On any failure the slot is left empty and the game goes on silently.
        return null;
    }
}
