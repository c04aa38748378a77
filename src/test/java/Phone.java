import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode inside the test JVM and presses its keys.
 * Each test class runs in a JVM of its own (see the pom), so each one starts from a fresh phone.
 */
public final class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Phone() {
    }

    /** Starts GMIDlet and waits until it has booted to a menu. */
    public static GameCanvas start() throws InterruptedException {
        if (GameCanvas.instance == null) {
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GMIDlet",
                    "--propertiesjad", System.getProperty("midlet.properties") });
        }
        waitFor(() -> GameCanvas.instance != null && GameCanvas.instance.gamePhase == 3
                && GameCanvas.instance.currentPanel != null);
        return GameCanvas.instance;
    }

    public interface Condition { boolean holds(); }

    public static void waitFor(Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key, then gives the game loop time to handle it. */
    public static void press(int key) throws InterruptedException {
        GameCanvas.instance.keyPressed(key);
        GameCanvas.instance.keyReleased(key);
        Thread.sleep(250);
    }

    public static void press(int... keys) throws InterruptedException {
        for (int k : keys) press(k);
    }

    /** From a first start to the main menu: English, sound off, past the intro screen. */
    public static GameCanvas boot() throws InterruptedException {
        GameCanvas c = start();
        press(FIRE, SOFT_RIGHT, FIRE);
        waitFor(() -> c.currentPanel == c.mainMenu);
        return c;
    }

    /** From the main menu: Quick game, then the game at this position of the list (0 Klondike, 1 Yukon, 2-9 types 0-7). */
    public static SolitaireGame quickGame(int position) throws InterruptedException {
        GameCanvas c = GameCanvas.instance;
        press(FIRE);
        // keys pressed while a menu slides in are dropped: wait for the game list to stand still
        waitFor(() -> c.currentPanel != c.mainMenu && !c.currentPanel.slideActive);
        for (int i = 0; i < position; i++) press(DOWN);
        press(FIRE);
        waitFor(() -> c.state == 1 && Level.stage.playing && Level.current != null);
        return Level.stage;
    }

    /** Pile n of the game in play, counted from 1 as the layouts count them. */
    public static Sprite pile(int n) {
        return Sprite.instances[n + 1];
    }

    /** Reads a private field of the game, such as "score". */
    public static Object field(Object o, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The screen shown now: the low byte of the current menu's flags (GameCanvas.buildScreen ids). */
    public static int screen() {
        return GameCanvas.instance.currentPanel == null ? -1 : GameCanvas.instance.currentPanel.flags & 0xff;
    }
}
