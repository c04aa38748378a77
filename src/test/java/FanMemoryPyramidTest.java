import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The fan game (type 5, /g5), Memory (type 6, /g6) and Pyramid (type 7, /g7) played through the menus, Level and SolitaireGame. */
public class FanMemoryPyramidTest {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    @Test
    public void fanGameBuildsUpInSuitRedealsAndWins() throws Exception {
        Phone.play(7, 5);
        // The deal puts the four Aces on piles 2-5.
        assertEquals("AS|AH|AD|AC", cards(2) + "|" + cards(3) + "|" + cards(4) + "|" + cards(5));
        assertEquals(52, Phone.pile(1).getPointX(0)); // the redeal pile shows a card back
        // Twelve fans from pile 6 with four face-up cards each: 48 codes, the 52 less the four
        // Aces home.
        assertDeal(6, 12, 4, 0, 48);

        // 2H goes only home onto AH (5 points); home cards stay home; 3H follows, not onto 4H or 2D
        arrange("3:AH", "6:3H", "7:2H", "8:2D", "9:4H", "10:", "11:3D", "12:", "13:", "14:", "15:", "16:", "17:");
        Phone.key(Phone.RIGHT, Phone.FIRE);
        assertEquals("3", lit());
        Phone.key(Phone.UP, Phone.FIRE);
        assertEquals("AH 2H", cards(3));
        assertEquals(5, score());
        Phone.key(Phone.FIRE);
        // The second press on the home pile picked nothing up: the cursor holds no card.
        assertEquals(0, Sprite.instances[0].pointCount);
        Phone.key(Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE);
        assertEquals("3", lit());
        Phone.key(Phone.UP, Phone.FIRE);
        // 10 = 5 for 2H + 5 for 3H.
        assertEquals(10, score());
        // a fan takes the card one rank up in its suit; an empty fan takes nothing; no points
        Phone.key(Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        // Only 2D's fan is framed; the empty fans 10 and 12 are not.
        assertEquals("8", lit());
        Phone.key(Phone.LEFT, Phone.FIRE);
        assertEquals("2D 3D", cards(8));
        assertEquals(10, score());

        // the redeal gathers the fans and deals them again, four a fan from the first
        arrange("6:5S,6S,7S,8S", "8:", "9:", "12:9S,TS", "17:JS,QS,KS,2C");
        Phone.key(Phone.UP, Phone.LEFT, Phone.FIRE);
        // The 10 cards of fans 6, 12 and 17 (4 + 2 + 4) dealt again four a fan from pile 6: 4, 4,
        // 2, and fan 9 empty.
        assertDeal(6, 3, -1, 0, 10);
        assertEquals("4 4 2 0", Phone.pile(6).pointCount + " " + Phone.pile(7).pointCount + " "
                + Phone.pile(8).pointCount + " " + Phone.pile(9).pointCount);

        // the fourth King home wins: 50 for each King, 150 more for the last
        arrange("2:" + suit('S', 12), "3:" + suit('H', 12), "4:" + suit('D', 12), "5:" + suit('C', 12),
                "6:KS", "7:", "8:KH", "9:KD", "10:KC");
        Phone.key(Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE); // KS from fan 6 onto QS, then down from each foundation
        for (int f = 2; f < 5; f++) {
            Phone.key(Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE);
        }
        // 360 = the earlier 10 + 4 * 50 for the Kings + 150 for the last.
        assertEquals(10 + 4 * 50 + 150, score());
        assertTrue(won(true));
    }

    @Test
    public void memoryTurnsMismatchesBackAndWinsWithTwentyOnePairs() throws Exception {
        Phone.play(8, 6);
        // 42 piles of one face-down card with 21 codes: every code twice, in pairs.
        assertDeal(1, 42, 1, 1, 21);

        // two different cards turn face down again after a moment; the cursor waits meanwhile
        arrange("1:2S*", "2:3S*");
        Phone.key(Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        // Both cards face up right after the second press.
        assertEquals("0 0", Phone.pile(1).getPointY(0) + " " + Phone.pile(2).getPointY(0));
        Phone.key(Phone.RIGHT);
        // The cursor stays on pile 2 while the mismatch is showing.
        assertEquals(2, selected());
        Phone.waitFor(() -> Phone.pile(1).getPointY(0) == 1 && Phone.pile(2).getPointY(0) == 1);
        assertEquals(0, score());

        // 21 pairs side by side: each pair goes on a third press and scores 4 + rank, an Ace 4 + 13
        String[] piles = new String[42];
        for (int p = 0; p < 42; p++) {
            // Piles 2k+1 and 2k+2 share code k, so codes 0-20 (AS-KS, AH-8H) lie side by side.
            piles[p] = (p + 1) + ":" + name(p / 2) + "*";
        }
        arrange(piles);
        // Back from pile 2 to pile 1.
        Phone.key(Phone.LEFT);
        for (int p = 1; p <= 42; p++) {
            fast(Phone.FIRE);
            if (p % 2 == 0) {
                fast(Phone.FIRE);
            }
            if (p < 42) {
                fast(Phone.RIGHT);
            }
            // Seven piles a row: a DOWN after every seventh pile but the last.
            if (p % 7 == 0 && p < 42) {
                fast(Phone.DOWN);
            }
        }
        // With code % 13 as the rank and an Ace as 13: spades 17 + (5..16) = 143, hearts 17 +
        // (5..11) = 73, 216 in all.
        assertEquals(216, score());
        assertTrue(won(true));
    }

    @Test
    public void pyramidPairsFreeCardsToThirteenAndWinsOnTheTopCard() throws Exception {
        Phone.play(9, 7);
        // 52 - 28 in the pyramid = 24 in the stock.
        assertEquals(24, Phone.pile(1).pointCount);
        // Piles 2-29, one face-up card each, 28 codes.
        assertDeal(2, 28, 1, 0, 28);
        Phone.key(Phone.FIRE); // the stock turns one card onto the waste
        assertEquals("23 1 0", Phone.pile(1).pointCount + " " + Phone.pile(30).pointCount + " " + Phone.pile(30).getPointY(0));

        // Piles 2-30 emptied so only the arranged cards count.
        clear(2, 30);
        arrange("17:6S", "23:7S", "28:KC", "29:7H", "30:7C,6H");
        Phone.key(Phone.RIGHT, Phone.FIRE); // 6H from the waste pairs with a free 7
        assertEquals("23 29", lit());
        Phone.key(Phone.RIGHT, Phone.FIRE);
        // The 7H pile and the 6H are gone, 7C is left on the waste, and the pair scored 3.
        assertEquals("0 1 3", Phone.pile(29).pointCount + " " + Phone.pile(30).pointCount + " " + score());
        // 6S is covered: by 7S, and by the held 7S itself
        Phone.key(Phone.LEFT, Phone.DOWN, Phone.FIRE);
        assertEquals("30 ", selected() + " " + lit());
        Phone.key(Phone.FIRE, Phone.LEFT, Phone.DOWN, Phone.FIRE);
        assertEquals("23 ", selected() + " " + lit());
        // a King goes alone
        Phone.key(Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        // 6 = 3 for the pair + 3 for the King alone.
        assertEquals("0 6", Phone.pile(28).pointCount + " " + score());

        // the top card cleared wins, also when it is the card picked up and the stock is out
        arrange("1:", "2:6S", "17:", "23:7S", "30:2C");
        Phone.key(Phone.LEFT, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertTrue(won(true));

        // column 0 half a cell right on a plain row: the flag is read, not taken for column 4096
        Phone.pile(2).setPosition(0 | 4096, 0, 0, 0);
        assertEquals(Sprite.cellWidth / 2 + " 0", Phone.pile(2).posX + " " + Phone.pile(2).posY);
    }

    @Test
    public void pyramidLosesWhenTheStockIsOutAndNoPairIsLeft() throws Exception {
        Phone.play(9, 7);
        clear(1, 30);
        arrange("2:3H", "17:JD", "23:5S", "29:8H", "30:2S");
        // a quick second press sends 5S to 8H; while it flies the game is not lost, and JD is free after it
        Phone.key(Phone.DOWN);
        GameCanvas c = GameCanvas.instance;
        c.keyPressed(Phone.FIRE);
        c.keyReleased(Phone.FIRE);
        c.keyPressed(Phone.FIRE);
        c.keyReleased(Phone.FIRE);
        // The flying card is drawn by the first extra pile.
        Sprite fly = ((Sprite[]) Phone.field(Level.stage, "extraPiles"))[0];
        Phone.waitFor(() -> !fly.inFlight && !fly.moving);
        // 5S and 8H both gone, 3 points, and the game goes on.
        assertEquals("0 0 3", Phone.pile(23).pointCount + " " + Phone.pile(29).pointCount + " " + score());
        assertTrue(!won(false));
        // 2S from the waste pairs with JD; then only 3H is left: lost
        Phone.key(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals("17", lit());
        Phone.key(Phone.LEFT, Phone.FIRE);
        assertTrue(won(false));
    }

    /** A key handled at once (no pause for a quick second press to be told apart), then waits until the cursor stands still. */
    private static void fast(int k) throws InterruptedException {
        GameCanvas.instance.keyPressed(k);
        GameCanvas.instance.keyReleased(k);
        Phone.waitFor(() -> !Sprite.instances[0].moving);
    }

    /** Piles first.. (count of them) hold 'each' cards (-1: any), the first 'down' face down, 'distinct' codes in all. */
    private static void assertDeal(int first, int count, int each, int down, int distinct) {
        java.util.Set<Integer> codes = new java.util.HashSet<>();
        for (int p = first; p < first + count; p++) {
            Sprite s = Phone.pile(p);
            assertTrue(each < 0 || s.pointCount == each);
            for (int k = 0; k < s.pointCount; k++) {
                // Y 1 is face down, 0 face up.
                assertEquals(k < down ? 1 : 0, s.getPointY(k));
                codes.add(s.getPointX(k));
            }
        }
        assertEquals(distinct, codes.size());
    }

    private static void clear(int from, int to) {
        for (int p = from; p <= to; p++) {
            arrange(p + ":");
        }
    }

    /** Fills piles as "pile:card,card*" (* face down; "pile:" empties it), cards like 9C, TH. */
    private static void arrange(String... piles) {
        for (String pile : piles) {
            // The limit -1 keeps the empty text after "pile:", so kv[1] exists and the pile is
            // only emptied.
            String[] kv = pile.split(":", -1);
            Sprite s = Phone.pile(Integer.parseInt(kv[0]));
            // Removing from the top down keeps the lower indexes valid while points go.
            for (int k = s.pointCount - 1; k >= 0; k--) {
                s.removePoint(k);
            }
            for (String card : kv[1].isEmpty() ? new String[0] : kv[1].split(",")) {
                // Code = rank index + 13 * suit index, so TH is 9 + 13 = 22; Y 1 is face down, 0
                // face up.
                s.addPoint("A23456789TJQK".indexOf(card.charAt(0)) + 13 * "SHDC".indexOf(card.charAt(1)), card.endsWith("*") ? 1 : 0);
            }
        }
    }

    private static String name(int code) {
        // The inverse of arrange(): code 22 gives TH.
        return "" + "A23456789TJQK".charAt(code % 13) + "SHDC".charAt(code / 13);
    }

    /** Ace up to the given count of cards of one suit, as arrange() reads them. */
    private static String suit(char suit, int count) {
        StringBuilder b = new StringBuilder();
        for (int r = 0; r < count; r++) {
            b.append(r == 0 ? "" : ",").append("A23456789TJQK".charAt(r)).append(suit);
        }
        return b.toString();
    }

    private static String cards(int pile) {
        Sprite s = Phone.pile(pile);
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < s.pointCount; k++) {
            b.append(k == 0 ? "" : " ").append(name(s.getPointX(k)));
        }
        return b.toString();
    }

    /** The piles framed as allowed drops for the held card. */
    private static String lit() throws Exception {
        StringBuilder b = new StringBuilder();
        for (int p = 1; p <= (Integer) Phone.field(Level.stage, "numColumns"); p++) {
            Sprite s = Phone.pile(p);
            // Y 4 on the top card, or mark 4 on an empty pile, frames the pile; && binds before
            // ||.
            if (s.pointCount > 0 && s.getPointY(s.pointCount - 1) == 4 || s.pointCount == 0 && s.mark == 4) {
                b.append(b.length() > 0 ? " " : "").append(p);
            }
        }
        return b.toString();
    }

    private static int score() throws Exception {
        return (Integer) Phone.field(Level.stage, "score");
    }

    private static int selected() throws Exception {
        return (Integer) Phone.field(Level.stage, "selectedColumn");
    }

    /** Whether the game is over with this outcome. */
    private static boolean won(boolean passed) throws Exception {
        // True only when the game is over and its outcome matches.
        return (Boolean) Phone.field(Level.stage, "gameOver") && passed == (Boolean) Phone.field(Level.stage, "passed");
    }
}
