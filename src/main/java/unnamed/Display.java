package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * The game's screen as LevelScene and Actor see it: its size, the offset of the level view and
 * one dirty rectangle in screen coordinates. It holds the game canvas, which repaints that
 * rectangle, because Canvas.serviceRepaints is final and cannot be taken over here.
 */
public final class Display
{
    public static int screenWidth;
    public static int screenHeight;
    public static Canvas canvas;
    /**
     * The offset is added only by markDirty, never by invalidate.
     */
    private static int offsetX;
    private static int offsetY;
    /**
     * The dirty rectangle. A width of 0 means nothing is dirty.
     */
    public static int dirtyX;
    public static int dirtyY;
    public static int dirtyW;
    public static int dirtyH;

    /**
     * The shift from level to screen coordinates that markDirty applies from now on.
     */
    public static final void setOffset(int x, int y)
    {
        offsetX = x;
        offsetY = y;
    }

    /**
     * Adds a rectangle in level coordinates.
     */
    public static final void markDirty(int x, int y, int w, int h)
    {
        invalidate(x + offsetX, y + offsetY, w, h);
    }

    /**
     * Adds a rectangle in screen coordinates: the dirty rectangle grows to cover it.
     */
    public static final void invalidate(int x, int y, int w, int h)
    {
        // An empty or negative rectangle never starts or grows the dirty rectangle.
        if(w <= 0 || h <= 0)
        {
            return;
        }

        // When nothing is dirty, the new rectangle is taken as it is.
        if(dirtyW == 0)
        {
            dirtyX = x;
            dirtyY = y;
            dirtyW = w;
            dirtyH = h;
            return;
        }

        // The union of both. For example, (10,10,10,10) with (0,0,5,30) gives (0,0,20,30).
        int right = Math.max(dirtyX + dirtyW, x + w);
        int bottom = Math.max(dirtyY + dirtyH, y + h);
        dirtyX = Math.min(dirtyX, x);
        dirtyY = Math.min(dirtyY, y);
        dirtyW = right - dirtyX;
        dirtyH = bottom - dirtyY;
    }

    /**
     * Repaints the dirty rectangle, waits for the paint and clears the rectangle.
     */
    public static final void flush()
    {
        if(dirtyW > 0 && canvas != null)
        {
            canvas.repaint(dirtyX, dirtyY, dirtyW, dirtyH);
            // This blocks until paint has run, so the rectangle is cleared only after it has been
            // painted.
            canvas.serviceRepaints();
        }

        // Cleared even when there is no canvas, so marks made before the canvas exists are
        // dropped.
        dirtyW = 0;
    }

    /**
     * Repaints the whole screen and waits for the paint.
     */
    public static final void serviceRepaints()
    {
        if(canvas != null)
        {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }
}
