package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Resource (type, index) is the file /type/index in the JAR. Types: 1 image (an indexed-colour
 * PNG), 2 and 9 sound, 5 data, 6 palette (a whole PNG PLTE chunk). Raw bytes stay cached by type
 * and index until they are released.
 */
public final class Resources
{
    private static final Hashtable cache = new Hashtable();

    /**
     * The raw bytes, read from the file unless cached. Null when there is no such resource.
     */
    private static byte[] bytes(int type, int index)
    {
        // The index must fit in 16 bits, or keys of different types collide. For example, (1, 5)
        // becomes 0x10005.
        Integer key = new Integer(type << 16 | index);
        byte[] data = (byte[])cache.get(key);
        if(data != null)
        {
            return data;
        }

        // For example, (1, 5) is read from /1/5.
        InputStream in = Resources.class.getResourceAsStream("/" + type + "/" + index);
        if(in == null)
        {
            return null;
        }

        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Stops at end of stream (-1), and also on a read of 0.
            for(int n; (n = in.read(buffer)) > 0;)
            {
                out.write(buffer, 0, n);
            }
            in.close();
            data = out.toByteArray();
        }
        catch(IOException exception)
        {
            // Nothing is cached on failure, so a later call reads the file again.
            return null;
        }

        // Every caller gets this same array until it is released.
        cache.put(key, data);
        return data;
    }

    /**
     * Reads the raw bytes of resources first..first+count-1 into the cache, and into into when it
     * is given. release drops them from the cache again.
     */
    public static final void preload(Object[] into, int type, int first, int count, boolean release)
    {
        for(int i = 0; i < count; i++)
        {
            byte[] data = bytes(type, first + i);
            if(into != null)
            {
                // into must hold count entries. A missing resource leaves null there.
                into[i] = data;
            }
            if(release)
            {
                // With release set, the bytes stay only in into and are not kept in the cache.
                release(type, first + i);
            }
        }
    }

    public static final void release(int type, int index)
    {
        cache.remove(new Integer(type << 16 | index));
    }

    public static final void releaseRange(int type, int first, int count)
    {
        for(int i = count - 1; i >= 0; i--)
        {
            release(type, first + i);
        }
    }

    /**
     * A stream over the resource's bytes. It stays readable after the resource is released.
     */
    public static final DataInputStream openStream(int type, int index) throws IOException
    {
        byte[] data = bytes(type, index);
        if(data == null)
        {
            throw new IOException("no resource " + type + "/" + index);
        }

        // The stream keeps its own reference to the array, so a later release does not cut it off.
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    public static final Image loadImage(int index)
    {
        return loadImageVariant(index, 0);
    }

    /**
     * Image index decoded with palette resource (6, palette) in place of its own PLTE chunk.
     * Palette 0 is the image's own.
     */
    public static final Image loadImageVariant(int index, int palette)
    {
        byte[] png = bytes(1, index);
        if(palette != 0)
        {
            byte[] plte = bytes(6, palette);
            // Chunks follow the 8-byte signature: length, type, data, then a 4-byte CRC.
            // 0x504c5445 is the type PLTE.
            int pos = 8;
            while(readInt(png, pos + 4) != 0x504c5445)
            {
                pos += 12 + readInt(png, pos);
            }
            int length = readInt(png, pos);

            // The old PLTE chunk (12 + length bytes) is swapped for the whole palette resource.
            // For example, a 1000-byte PNG with 48 bytes of PLTE data and a 72-byte resource gives
            // 1000 - 60 + 72 = 1012.
            byte[] spliced = new byte[png.length - (12 + length) + plte.length];
            System.arraycopy(png, 0, spliced, 0, pos);
            // The palette resource must be a whole chunk, with its length, type and CRC, because
            // it replaces the chunk as written.
            System.arraycopy(plte, 0, spliced, pos, plte.length);
            // Everything after the old chunk's CRC, copied unchanged.
            System.arraycopy(png, pos + 12 + length, spliced, pos + plte.length, png.length - pos - 12 - length);
            png = spliced;
        }

        // The cached bytes are never changed, because splicing works on a new array.
        return Image.createImage(png, 0, png.length);
    }

    /**
     * Images first..first+count-1 in the palette, into into when it is long enough, else into a
     * new array. release drops their raw bytes after decoding.
     */
    public static final Image[] loadImages(Image[] into, int first, int count, int palette, boolean release)
    {
        // A caller must use the returned array, since a short or null into is replaced.
        if(into == null || into.length < count)
        {
            into = new Image[count];
        }

        for(int i = 0; i < count; i++)
        {
            into[i] = loadImageVariant(first + i, palette);
            if(release)
            {
                release(1, first + i);
            }
        }

        return into;
    }

    private static int readInt(byte[] data, int pos)
    {
        // Big-endian, as PNG stores its integers.
        return (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | (data[pos + 3] & 0xff);
    }
}
