/** Start-up settings read from /config.hy by ShopMenu.loadConfig. */
public final class Settings
{
    /** The first scene's default sound choice: 0 sound on, 1 off. */
    public static int option;

    /**
     * This sets only the default; Options.init copies it whenever that scene opens.
     */
    public static void setOption(int option)
    {
        Settings.option = option;
    }
}
