import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode inside the test JVM and presses its keys.
 * Each test class runs in a JVM of its own (see the pom), so each one starts from a fresh phone.
 */
public final class Phone {

    /**
     * Negative codes for the arrows, fire and soft keys as keyPressed receives them; digits, '*'
     * and '#' are passed as their characters.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Phone() {
    }

    /** Starts GMIDlet and waits until it has booted to a menu. */
    public static GameCanvas start() throws InterruptedException {
        // The emulator is started once per JVM. Memory RMS keeps stores inside this JVM, and the
        // system class loader lets the tests see the MIDlet's own statics.
        if (GameCanvas.instance == null) {
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GMIDlet",
                    "--propertiesjad", System.getProperty("midlet.properties") });
        }
        // gamePhase 3 alone is not enough; the first menu must exist before keys can be pressed.
        waitFor(() -> GameCanvas.instance != null && GameCanvas.instance.gamePhase == 3
                && GameCanvas.instance.currentPanel != null);
        return GameCanvas.instance;
    }

    public interface Condition { boolean holds(); }

    public static void waitFor(Condition c) throws InterruptedException {
        // Polls every 20 ms for up to 20 s, then fails the test with an AssertionError.
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key, then gives the game loop time to handle it. */
    public static void press(int key) throws InterruptedException {
        // Keys go straight to the canvas and do not pass through the emulator's key handling.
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
        // FIRE picks English, the right soft key turns sound off, and FIRE passes the intro, the
        // same steps as the start test.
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
        // Pile numbers are shifted by one slot: pile 1 is instances[2]. Slot 0 is the cursor,
        // which holds the cards being carried.
        return Sprite.instances[n + 1];
    }

    /** Reads a private field of the game, such as "score". */
    public static Object field(Object o, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Leaves a game in play through the pause menu (quit, confirmed), then starts the game at this list position. */
    public static SolitaireGame play(int position, int type) throws InterruptedException {
        GameCanvas c = GameCanvas.instance;
        if (c.state == 1) {
            press(SOFT_RIGHT);
            waitFor(() -> c.state != 1 && !c.currentPanel.slideActive);
            // In the pause menu, four steps down reach quit; the left soft key then confirms it.
            press(DOWN, DOWN, DOWN, DOWN, FIRE);
            waitFor(() -> !c.currentPanel.slideActive);
            press(SOFT_LEFT);
            waitFor(() -> c.currentPanel == c.mainMenu && !c.currentPanel.slideActive);
        }
        SolitaireGame game = quickGame(position);
        org.junit.Assert.assertEquals(type, SolitaireGame.gameType);
        return game;
    }

    /** Presses each key and waits until it has taken effect (see still()). */
    public static void key(int... keys) throws InterruptedException {
        for (int k : keys) {
            press(k);
            still();
        }
    }

    /** Waits until menus stand still and, in play, the cursor and the cards in flight (extraPiles[0]) are at rest. */
    public static void still() throws InterruptedException {
        GameCanvas c = GameCanvas.instance;
        // In play it also waits for the cursor and the card in flight to come to rest.
        waitFor(() -> (c.currentPanel == null || !c.currentPanel.slideActive) && (c.state != 1
                || !Sprite.instances[0].moving && !flight().moving && !flight().inFlight));
    }

    private static Sprite flight() {
        try {
            return ((Sprite[]) field(Level.stage, "extraPiles"))[0];
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Lays these cards on pile n, the first `down` face down. */
    public static void lay(int n, int down, int... cards) {
        Sprite p = pile(n);
        while (p.pointCount > 0) p.removePoint(p.pointCount - 1);
        // The second value is 1 for a face-down card and 0 for a face-up one.
        for (int i = 0; i < cards.length; i++) p.addPoint(cards[i], i < down ? 1 : 0);
    }

    /** Empties piles 1 to n, then lays cards such as "7:KS,QH*" (pile 7, * face down; ranks A23456789TJQK, suits SHDC). */
    public static void arrange(int n, String... piles) {
        for (int p = 1; p <= n; p++) {
            Sprite s = pile(p);
            for (int k = s.pointCount - 1; k >= 0; k--) s.removePoint(k);
        }
        for (String pile : piles) {
            String[] kv = pile.split(":");
            for (String card : kv[1].split(",")) {
                // Code = rank + 13 × suit: "QH" is 11 + 13 × 1 = 24. Piles from 1 to n that are
                // not named stay empty.
                int code = "A23456789TJQK".indexOf(card.charAt(0)) + 13 * "SHDC".indexOf(card.charAt(1));
                pile(Integer.parseInt(kv[0])).addPoint(code, card.endsWith("*") ? 1 : 0);
            }
        }
    }

    /** The cards of a pile as text, bottom first: "AS 2H". */
    public static String cards(int pile) {
        Sprite s = pile(pile);
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < s.pointCount; k++) {
            int c = s.getPointX(k);
            // Inverse of arrange(): 24 gives rank 24 % 13 = 11 (Q) and suit 24 / 13 = 1 (H), so
            // "QH".
            b.append(k == 0 ? "" : " ").append("A23456789TJQK".charAt(c % 13)).append("SHDC".charAt(c / 13));
        }
        return b.toString();
    }

    /** The top card of a pile: its code and 1 when face down. */
    public static int[] top(int pile) {
        Sprite s = pile(pile);
        // The pile must not be empty.
        return new int[] { s.getPointX(s.pointCount - 1), s.getPointY(s.pointCount - 1) };
    }

    /** A quick second press sends the card under the cursor to the best pile; returns the points it scored. */
    public static int sendHome() throws ReflectiveOperationException, InterruptedException {
        int before = (Integer) field(Level.stage, "score");
        GameCanvas c = GameCanvas.instance;
        // Presses made while the cursor moves would be dropped.
        waitFor(() -> !Sprite.instances[0].moving);
        // Two presses without the 250 ms pause of press() count as a quick double press.
        for (int i = 0; i < 2; i++) {
            c.keyPressed(FIRE);
            c.keyReleased(FIRE);
        }
        still();
        Thread.sleep(100); // the card lands on the game thread just after the flight ends
        return (Integer) field(Level.stage, "score") - before;
    }

    /** The screen shown now: the low byte of the current menu's flags (GameCanvas.buildScreen ids). */
    public static int screen() {
        // -1 while no menu is shown, as in play.
        return GameCanvas.instance.currentPanel == null ? -1 : GameCanvas.instance.currentPanel.flags & 0xff;
    }
}
