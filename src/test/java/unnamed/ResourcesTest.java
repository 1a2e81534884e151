/*
 * Checks Resources: palette variants of images, streams that outlive their cache entry, and
 * re-reading a resource after it is released. Colours are read from the top-left pixel of each
 * image.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ResourcesTest
{
    private int colour(Image image)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        // Masking off alpha compares only the RGB part.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void aPaletteGivesTheImageItsColours()
    {
        Level.start();
        assertEquals("the life icon's own", 0x40ff40, colour(Resources.loadImageVariant(127, 0)));
        assertEquals("palette 2", 0xffff00, colour(Resources.loadImageVariant(127, 2)));
        // The array passed in has one slot, but two images are returned, so the result is a larger
        // array.
        Image[] tiles = Resources.loadImages(new Image[1], 265, 2, 7, false);
        assertEquals(2, tiles.length);
        assertEquals(0xff0000, colour(tiles[1]));
    }

    @Test
    public void aStreamReadsOnAfterItsResourceIsReleased() throws Exception
    {
        // The stream is opened before the release and still yields the map header, 4 layers and 80
        // columns.
        DataInputStream in = Resources.openStream(5, 6);
        Resources.release(5, 6);
        assertEquals("layers", 4, in.readInt());
        assertEquals("columns", 80, in.readInt());
    }

    @Test
    public void aReleasedResourceIsReadAgainFromItsFile()
    {
        Object[] first = new Object[1];
        Object[] again = new Object[1];
        Resources.preload(first, 6, 3, 1, false);
        Resources.preload(again, 6, 3, 1, false);
        assertSame("cached", first[0], again[0]);
        // The release drops entry 3's cached object, so the next preload builds a new one rather
        // than returning the first.
        Resources.releaseRange(6, 1, 16);
        Resources.preload(again, 6, 3, 1, false);
        assertNotSame(first[0], again[0]);
    }
}
