package unnamed;

/**
 * The game's texts, looked up by number: [108] is the loading text, and the level's pickups name
 * their messages by index.
 */
public final class AssetLookupTable
{
    /**
     * Sized 109 so that index 108 exists. Entries never set stay null.
     */
    public static final String[] entries = new String[109];

    static
    {
        entries[1] = "A note, half burnt:\nthe cameras lock on\nto whatever crosses\ntheir beams.";
        entries[108] = "Loading";
    }
}
