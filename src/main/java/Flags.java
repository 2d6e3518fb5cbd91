import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/** The background music: one track /m/<id>.mid looping through MMAPI, its volume and the sound switch. */
public final class Flags
{
    /** The track playing, or to play again after a pause (-1 none). */
    public static int value = -1;
    /** Volume step 0..8. */
    public static int volume = 5;
    /** The first scene's sound choice: 1 on, 0 off. */
    public static int sound = 1;
    /**
     * Null while silent: no track, sound off, or loading failed.
     */
    private static Player player;

    /** Stops the music; value keeps the track for set(value) to resume. */
    public static synchronized void clear()
    {
        if (player != null)
        {
            // close releases the MMAPI player. A later set creates a new one.
            player.close();
            player = null;
        }
    }

    /** Plays track id in a loop (-1 or sound off: silence). */
    public static synchronized void set(int id)
    {
        // The old player closes first, so two tracks never play together.
        clear();
        // Recorded even when nothing plays (sound off).
        value = id;
        if (sound == 0 || id < 0)
        {
            return;
        }
        try
        {
            player = Manager.createPlayer(Flags.class.getResourceAsStream("/m/" + id + ".mid"), "audio/midi");
            player.realize();
            // A loop count of -1 loops without end.
            player.setLoopCount(-1);
            // sound is nonzero here (the return above), so the level comes from volume.
            applyVolume(sound);
            player.start();
        }
        catch (Exception e)
        {
            // MediaException, IOException, or Java Sound's IllegalArgumentException where there is no audio device
            clear();
        }
    }

    /** Sets the player's level from volume (0..8 -> 0..100); sound 0 mutes. */
    public static void applyVolume(int sound)
    {
        if (player != null)
        {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null)
            {
                // For example, volume 5 gives 500 / 8 = 62, and volume 8 gives 100.
                control.setLevel(sound == 0 ? 0 : volume * 100 / 8);
            }
        }
    }
}
