import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Yukon (game type 14, layout /g14) and FreeCell (type 0, /g0) played through the menus, Level and SolitaireGame. */
public class YukonFreeCellTest {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    @Test
    public void yukonDealsMovesAnyFaceUpGroupAndFinishes() throws Exception {
        play(1, 14);
        assertDeal(5, new int[] { 1, 6, 7, 8, 9, 10, 11 }, new int[] { 0, 1, 2, 3, 4, 5, 6 });

        // 9C takes the unordered 4D 3S along onto TH; TS (same colour) and the empty pile (no King) are refused
        arrange(11, "6:2S*,9C,4D,3S", "7:TH", "8:TS");
        keys(Phone.RIGHT, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(3, Sprite.instances[0].pointCount);
        assertEquals(4, top(7)[1]);
        assertEquals(0, top(8)[1]);
        assertEquals(0, Phone.pile(11).timer);
        keys(Phone.RIGHT, Phone.FIRE);
        assertEquals("TH 9C 4D 3S", cards(7));
        assertEquals(0, top(6)[1]); // the face-down card under the group turns up

        // the first King home sets the tableau in order: from then on the cursor goes to the next card by itself
        arrange(11, "1:" + suit('S', 12), "2:" + suit('H', 12), "3:" + suit('D', 12), "4:" + suit('C', 12),
                "5:KS", "6:KH", "7:KD", "8:KC");
        keys(Phone.LEFT, Phone.LEFT);
        String gained = sendHome() + "";
        keys(Phone.RIGHT);
        for (int i = 0; i < 3; i++) gained += " " + sendHome(); // KH, then KD and KC
        assertEquals("20 20 20 60", gained); // 6 + 14 a King, 40 more for the fourth
        assertEquals(Boolean.TRUE, Phone.field(Level.stage, "won"));
    }

    @Test
    public void freeCellFinishesWithFewerPointsAsFreeCellsFill() throws Exception {
        play(2, 0);
        assertDeal(9, new int[] { 7, 7, 7, 7, 6, 6, 6, 6 }, new int[8]);

        // QC home first sets the tableau in order: from then on the cursor goes to the next card by itself
        arrange(16, "5:" + suit('S', 12), "6:" + suit('H', 12), "7:" + suit('D', 12), "8:" + suit('C', 11),
                "1:KS", "2:KH", "3:KD", "9:KC", "10:QC");
        keys(Phone.RIGHT);
        String gained = sendHome() + "";
        keys(Phone.LEFT);
        for (int i = 0; i < 4; i++) gained += " " + sendHome(); // KC, then KS, KH, KD from the free cells
        // 10 for a Queen, 10 + 15 for a King, less 7, 7, 7, 5, 3 for 1, 1, 1, 2, 3 empty free cells; the last King adds 100
        assertEquals("3 18 18 20 122", gained);
        assertEquals(Boolean.TRUE, Phone.field(Level.stage, "won"));
    }

    @Test
    public void freeCellRunIsNoLongerThanEmptyFreeCellsPlusOne() throws Exception {
        play(2, 0);
        arrange(16, "1:2C", "2:3C", "9:KS,9H,8S,7H,6S", "10:TC");
        keys(Phone.RIGHT, Phone.LEFT, Phone.FIRE); // the cursor lands on 9H, the head of the run
        assertEquals(0, Sprite.instances[0].pointCount); // four cards, two empty free cells: refused
        assertEquals(5, Phone.pile(9).pointCount);

        Phone.pile(2).removePoint(0);
        keys(Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        assertEquals("TC 9H 8S 7H 6S", cards(10));
        assertEquals("KS", cards(9));
    }

    /** Starts the game at this position of the quick game list, quitting a game in play through the pause menu. */
    private static void play(int position, int type) throws Exception {
        GameCanvas c = GameCanvas.instance;
        if (c.state == 1) {
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitFor(() -> c.state != 1 && !c.currentPanel.slideActive);
            Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
            Phone.waitFor(() -> !c.currentPanel.slideActive);
            Phone.press(Phone.SOFT_LEFT);
            Phone.waitFor(() -> c.currentPanel == c.mainMenu && !c.currentPanel.slideActive);
        }
        Phone.quickGame(position);
        assertEquals(type, SolitaireGame.gameType);
    }

    /** Piles from 'first' on hold these counts, the first so many face down; the other piles are empty; 52 cards. */
    private static void assertDeal(int first, int[] counts, int[] down) {
        boolean[] seen = new boolean[52];
        for (int p = 1; p < first; p++) assertEquals(0, Phone.pile(p).pointCount);
        for (int i = 0; i < counts.length; i++) {
            Sprite s = Phone.pile(first + i);
            assertEquals(counts[i], s.pointCount);
            for (int k = 0; k < s.pointCount; k++) {
                assertEquals(k < down[i] ? 1 : 0, s.getPointY(k));
                assertTrue(!seen[s.getPointX(k)]);
                seen[s.getPointX(k)] = true;
            }
        }
    }

    /** Empties piles 1..n, then fills them as "pile:card,card*" (* face down), cards like 9C, TH. */
    private static void arrange(int n, String... piles) {
        for (int p = 1; p <= n; p++) {
            Sprite s = Phone.pile(p);
            for (int k = s.pointCount - 1; k >= 0; k--) s.removePoint(k);
        }
        for (String pile : piles) {
            String[] kv = pile.split(":");
            for (String card : kv[1].split(",")) {
                int code = "A23456789TJQK".indexOf(card.charAt(0)) + 13 * "SHDC".indexOf(card.charAt(1));
                Phone.pile(Integer.parseInt(kv[0])).addPoint(code, card.endsWith("*") ? 1 : 0);
            }
        }
    }

    /** Ace up to the given count of cards of one suit, as arrange() reads them. */
    private static String suit(char suit, int count) {
        StringBuilder b = new StringBuilder();
        for (int r = 0; r < count; r++) b.append(r == 0 ? "" : ",").append("A23456789TJQK".charAt(r)).append(suit);
        return b.toString();
    }

    private static String cards(int pile) {
        Sprite s = Phone.pile(pile);
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < s.pointCount; k++) {
            int c = s.getPointX(k);
            b.append(k == 0 ? "" : " ").append("A23456789TJQK".charAt(c % 13)).append("SHDC".charAt(c / 13));
        }
        return b.toString();
    }

    private static int[] top(int pile) {
        Sprite s = Phone.pile(pile);
        return new int[] { s.getPointX(s.pointCount - 1), s.getPointY(s.pointCount - 1) };
    }

    /** Presses keys in play, each once the cursor stands still (a key is lost while it moves). */
    private static void keys(int... keys) throws Exception {
        for (int k : keys) {
            Phone.waitFor(() -> !Sprite.instances[0].moving);
            Phone.press(k);
        }
    }

    /** Two quick presses of 5: the card at the cursor goes to its best pile; waits until it has landed, returns the points. */
    private static int sendHome() throws Exception {
        int before = (Integer) Phone.field(Level.stage, "score");
        GameCanvas c = GameCanvas.instance;
        Phone.waitFor(() -> !Sprite.instances[0].moving);
        c.keyPressed(Phone.FIRE);
        c.keyReleased(Phone.FIRE);
        c.keyPressed(Phone.FIRE);
        c.keyReleased(Phone.FIRE);
        Sprite fly = ((Sprite[]) Phone.field(Level.stage, "extraPiles"))[0];
        Phone.waitFor(() -> !fly.flipY && !fly.moving && !Sprite.instances[0].moving);
        return (Integer) Phone.field(Level.stage, "score") - before;
    }
}
