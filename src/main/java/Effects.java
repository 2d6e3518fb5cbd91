/** Script op 22: stops the music. */
public final class Effects
{
    private static Effects instance;

    public static Effects getInstance()
    {
        if (instance == null)
        {
            instance = new Effects();
        }
        return instance;
    }

    public final void stop()
    {
        // Forgets the kept track before stopping, so a later Flags.set(Flags.value) plays nothing
        // instead of resuming.
        Flags.value = -1;
        Flags.clear();
    }
}
