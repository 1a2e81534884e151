/*
 * Checks Display's single dirty rectangle: markDirty shifts by the offset, invalidate grows a
 * union, and flush empties it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DisplayTest
{
    @Test
    public void keepsOneDirtyRectangleInScreenCoordinates()
    {
        Display.flush();
        Display.setOffset(-100, -50);
        // 110 - 100 = 10 and 60 - 50 = 10.
        Display.markDirty(110, 60, 10, 10);
        assertEquals(10, Display.dirtyX);
        assertEquals(10, Display.dirtyY);
        // Right edge max(20, 5) = 20, bottom max(20, 30) = 30.
        Display.invalidate(0, 0, 5, 30);
        assertEquals(0, Display.dirtyX);
        assertEquals(0, Display.dirtyY);
        assertEquals(20, Display.dirtyW);
        assertEquals(30, Display.dirtyH);
        Display.flush();
        assertEquals(0, Display.dirtyW);
    }
}
