/*
 * Checks how Messenger turns a sound id into a resource to load and how it swaps the players held
 * in its static effect and tune fields. Players are stubbed with dynamic proxies that write their
 * name to one shared buffer when closed, so the order of the closes can be read back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.microedition.media.Player;

import org.junit.Test;

public class MessengerTest
{
    /**
     * Closes are appended in call order. JUnit makes a new instance for each test, so each test
     * starts with an empty log.
     */
    private final StringBuffer closed = new StringBuffer();

    /**
     * A player that notes when it is closed.
     */
    private Player player(final String name)
    {
        // Every call returns null, and only close leaves a trace.
        return (Player)Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, (proxy, method, args) -> {
            if(method.getName().equals("close"))
            {
                closed.append(name);
            }
            return null;
        });
    }

    @Test
    public void aSoundIdNamesTheResourceItPlays() throws Exception
    {
        Field field = Resources.class.getDeclaredField("cache");
        field.setAccessible(true);
        Hashtable cache = (Hashtable)field.get(null);
        // Dropping the cached entry first means the check below passes only if post loads it
        // again: 0x90001 splits into 9 and 1, giving the key 9 << 16 | 1.
        Resources.release(9, 1);
        Messenger.post(0x90001);
        assertTrue(cache.containsKey(new Integer(9 << 16 | 1)));
        Messenger.playSound(0x2007f);
        assertNull("no such sound: quiet", Messenger.effect);
    }

    @Test
    public void aNewEffectReplacesTheOneBeforeAndLeavesTheTune()
    {
        Messenger.effect = player("effect");
        Messenger.tune = player("tune");
        // Only the effect stub is closed; the tune stub is left alone.
        Messenger.playSound(0x20003);
        assertEquals("effect", closed.toString());
        Messenger.playSound(-1);
        // The tune is closed by post, not by playSound, so the log reads effect then tune.
        Messenger.post(0x20004);
        assertEquals("effecttune", closed.toString());
    }
}
