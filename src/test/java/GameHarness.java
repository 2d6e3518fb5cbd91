import org.microemu.app.Headless;

/**
 * Starts the game as the host does: MicroEmulator's headless launcher runs the MIDlet "Midlet" with
 * in-memory RMS, on the system class loader so that tests see the running game's classes. Keys go
 * through MainGameCanvas.keyPressed/keyReleased as the emulator delivers them.
 */
final class GameHarness
{
    static final int KEY_UP = -1, KEY_DOWN = -2, KEY_LEFT = -3, KEY_RIGHT = -4, KEY_FIRE = -5;
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * The flag is guarded by the synchronized start(), so Headless.main runs only once per JVM.
     */
    private static boolean started;

    private GameHarness()
    {
    }

    /** Starts the MIDlet once for this test JVM and waits until its loop runs. */
    static synchronized void start() throws InterruptedException
    {
        if (!started)
        {
            started = true;
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Midlet"});
        }
        // Every call waits for the loop to pass frame 2, even when the MIDlet was already started.
        waitUntil(new Condition() { public boolean holds() { return MainGameCanvas.frameCount > 2; } }, 10000);
    }

    /** Starts a new game as the title does and waits until the world has loaded its first map. */
    static void newGame() throws InterruptedException
    {
        start();
        Game.getInstance().resetGame();
        MainGameCanvas.getInstance().setNextScene(BattleScene.getInstance());
        waitUntil(new Condition()
        {
            public boolean holds() { return Game.player != null && !BattleScene.getInstance().isLoading(); }
        }, 10000);
    }

    interface Condition
    {
        boolean holds();
    }

    /** Waits until the condition holds, failing after timeoutMillis. */
    static void waitUntil(Condition condition, long timeoutMillis) throws InterruptedException
    {
        // The condition is tested before the deadline, so one that already holds returns at once.
        // Polling runs every 10 ms.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for the game");
            Thread.sleep(10);
        }
    }

    /** Lets the game loop run n more ticks. */
    static void ticks(int n) throws InterruptedException
    {
        // The target is counted from the frame current at the call, not from when the wait begins.
        final int target = MainGameCanvas.frameCount + n;
        waitUntil(new Condition() { public boolean holds() { return MainGameCanvas.frameCount >= target; } }, 20000);
    }

    /** Presses and releases a key as the phone does, letting the game see it. */
    static void press(int keyCode) throws InterruptedException
    {
        MainGameCanvas.getInstance().keyPressed(keyCode);
        // The key stays down for two ticks so the loop sees it held. The two ticks after release
        // let its effect settle before the caller asserts.
        ticks(2);
        MainGameCanvas.getInstance().keyReleased(keyCode);
        ticks(2);
    }

    /** Holds a key down for n ticks. */
    static void hold(int keyCode, int n) throws InterruptedException
    {
        MainGameCanvas.getInstance().keyPressed(keyCode);
        ticks(n);
        MainGameCanvas.getInstance().keyReleased(keyCode);
        // Only one tick follows the release here, unlike press.
        ticks(1);
    }
}
