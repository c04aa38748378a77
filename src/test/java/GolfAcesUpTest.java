import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Golf (game type 1, layout /g1) and Aces Up (type 4, /g4) played through the menus, Level and SolitaireGame. */
public class GolfAcesUpTest {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    @Test
    public void golfPlaysRunsOntoTheWasteForMorePointsAndWinsByClearingTheFans() throws Exception {
        play(3, 1);
        assertDeal(new int[] { 16, 1, 5, 5, 5, 5, 5, 5, 5 }, new int[] { 16, 0, 0, 0, 0, 0, 0, 0, 0 });

        arrange(9, "1:KD*", "2:5H", "3:6S", "4:7C", "5:8D", "6:9S", "7:TH", "8:JC", "9:QD");
        key(Phone.LEFT, Phone.FIRE); // QD is no rank next to 5H: the waste is not offered, the card goes back
        assertEquals(0, top(2)[1] | Phone.pile(2).timer);
        key(Phone.FIRE);
        assertEquals("QD", cards(9));

        key(Phone.RIGHT);
        String gained = "";
        for (int p = 3; p <= 9; p++) {
            gained += (p == 3 ? "" : " ") + sendHome();
            if (p < 9) key(Phone.RIGHT);
        }
        // the 3rd card in a row scores 1, then 2, 3, 5, 6; each cleared fan 15, the seventh 100 more
        assertEquals("15 15 16 17 18 20 121", gained);
        assertEquals("5H 6S 7C 8D 9S TH JC QD", cards(2));
        assertEquals(Boolean.TRUE, Phone.field(Level.stage, "won"));
        assertEquals(Boolean.TRUE, Phone.field(Level.stage, "passed"));
    }

    @Test
    public void golfIsLostWhenTheStockIsEmptyAndNoFanCardIsOneRankFromTheWaste() throws Exception {
        play(3, 1);
        arrange(9, "1:QH*", "2:5H", "3:AC", "4:KS");
        key(Phone.DOWN, Phone.FIRE); // the stock deals its last card, KS still fits on QH
        assertEquals("5H QH", cards(2));
        assertEquals(0, top(2)[1]);
        assertEquals(Boolean.FALSE, Phone.field(Level.stage, "won"));

        key(Phone.UP, Phone.RIGHT);
        sendHome(); // KS onto QH: AC is left, and Ace and King do not connect
        assertEquals("AC", cards(3));
        assertEquals(Boolean.TRUE, Phone.field(Level.stage, "won"));
        assertEquals(Boolean.FALSE, Phone.field(Level.stage, "passed"));
    }

    @Test
    public void acesUpDealsFourAtATimeAndWinsWithAnAceOnTopOfEachPile() throws Exception {
        play(6, 4);
        assertDeal(new int[] { 48, 0, 1, 1, 1, 1 }, new int[] { 48, 0, 0, 0, 0, 0 });

        Sprite stock = Phone.pile(1);
        int first = stock.getPointX(47), last = stock.getPointX(44);
        key(Phone.FIRE); // the cursor starts on the stock
        assertEquals(44, stock.pointCount);
        for (int p = 3; p <= 6; p++) assertEquals(2, Phone.pile(p).pointCount);
        assertEquals(first, top(3)[0]);
        assertEquals(last, top(6)[0]);
        assertEquals(0, top(6)[1]);

        arrange(6, "1:2C*,3C*,4C*,5C*", "3:AH,3S", "4:AD", "5:AC", "6:KS,AS");
        key(Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.FIRE); // 3S discarded onto AS: Aces are high
        assertEquals("AH", cards(3));
        assertEquals("KS AS", cards(6));
        assertEquals(101, Phone.field(Level.stage, "score")); // 1 for the discard, 100 for the win
        assertEquals(Boolean.TRUE, Phone.field(Level.stage, "passed"));
    }

    @Test
    public void acesUpDiscardsOnlyOntoAHigherCardOfTheSuitAndLaysSpareCardsOnTop() throws Exception {
        play(6, 4);
        arrange(6, "1:2C*,3C*,4C*,5C*", "3:KH", "4:5H", "5:5S", "6:AS");
        key(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals("4 0 0", top(3)[1] + " " + top(5)[1] + " " + top(6)[1]); // KH takes 5H, 5S and AS do not
        assertEquals("0 4", Phone.pile(1).timer + " " + Phone.pile(2).timer); // the spare pile does, the stock not
        key(Phone.LEFT, Phone.FIRE);
        assertEquals("KH", cards(3));
        assertEquals("", cards(4));
        assertEquals(1, Phone.field(Level.stage, "score"));

        key(Phone.RIGHT, Phone.RIGHT, Phone.FIRE); // 5S: not onto KH; onto AS (Aces high) or the empty pile
        assertEquals("0 4 4", top(3)[1] + " " + top(6)[1] + " " + Phone.pile(4).timer);
        key(Phone.LEFT, Phone.FIRE);
        assertEquals("5S", cards(4));

        key(Phone.FIRE, Phone.LEFT, Phone.FIRE); // onto the spare pile; from there any pile takes it and keeps it
        assertEquals("5S", cards(2));
        key(Phone.FIRE);
        assertEquals(4, top(3)[1]);
        key(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals("AS 5S", cards(6));
        assertEquals("", cards(2) + cards(4));
        assertEquals(1, Phone.field(Level.stage, "score"));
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

    /** Presses each key and waits until the cursor has stopped moving. */
    private static void key(int... keys) throws Exception {
        for (int k : keys) {
            Phone.press(k);
            Phone.waitFor(() -> !Sprite.instances[0].moving);
        }
    }

    /** Piles 1.. hold these counts, the first so many face down; 52 different cards. */
    private static void assertDeal(int[] counts, int[] down) {
        boolean[] seen = new boolean[52];
        int total = 0;
        for (int i = 0; i < counts.length; i++) {
            Sprite s = Phone.pile(1 + i);
            assertEquals(counts[i], s.pointCount);
            for (int k = 0; k < s.pointCount; k++, total++) {
                assertEquals(k < down[i] ? 1 : 0, s.getPointY(k));
                assertTrue(!seen[s.getPointX(k)]);
                seen[s.getPointX(k)] = true;
            }
        }
        assertEquals(52, total);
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

    /** Two quick presses of 5: the card at the cursor goes to its best pile; waits until it has landed, returns the points. */
    private static int sendHome() throws Exception {
        int before = (Integer) Phone.field(Level.stage, "score");
        GameCanvas c = GameCanvas.instance;
        c.keyPressed(Phone.FIRE);
        c.keyReleased(Phone.FIRE);
        c.keyPressed(Phone.FIRE);
        c.keyReleased(Phone.FIRE);
        Sprite fly = ((Sprite[]) Phone.field(Level.stage, "extraPiles"))[0];
        Phone.waitFor(() -> !fly.flipY && !fly.moving && !Sprite.instances[0].moving);
        return (Integer) Phone.field(Level.stage, "score") - before;
    }
}
