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
        Phone.play(3, 1);
        // Stock 16 face down, waste 1, seven fans of 5 face up.
        assertDeal(new int[] { 16, 1, 5, 5, 5, 5, 5, 5, 5 }, new int[] { 16, 0, 0, 0, 0, 0, 0, 0, 0 });

        Phone.arrange(9, "1:KD*", "2:5H", "3:6S", "4:7C", "5:8D", "6:9S", "7:TH", "8:JC", "9:QD");
        Phone.key(Phone.LEFT, Phone.FIRE); // QD is no rank next to 5H: the waste is not offered, the card goes back
        // Neither the waste's top card nor its empty mark is framed.
        assertEquals(0, Phone.top(2)[1] | Phone.pile(2).mark);
        Phone.key(Phone.FIRE);
        assertEquals("QD", Phone.cards(9));

        Phone.key(Phone.RIGHT);
        String gained = "";
        for (int p = 3; p <= 9; p++) {
            gained += (p == 3 ? "" : " ") + Phone.sendHome();
            if (p < 9) Phone.key(Phone.RIGHT);
        }
        // the 3rd card in a row scores 1, then 2, 3, 5, 6; each cleared fan 15, the seventh 100 more
        assertEquals("15 15 16 17 18 20 121", gained);
        assertEquals("5H 6S 7C 8D 9S TH JC QD", Phone.cards(2));
        assertEquals(Boolean.TRUE, Phone.field(Level.stage, "gameOver"));
        assertEquals(Boolean.TRUE, Phone.field(Level.stage, "passed"));
    }

    @Test
    public void golfIsLostWhenTheStockIsEmptyAndNoFanCardIsOneRankFromTheWaste() throws Exception {
        Phone.play(3, 1);
        Phone.arrange(9, "1:QH*", "2:5H", "3:AC", "4:KS");
        Phone.key(Phone.DOWN, Phone.FIRE); // the stock deals its last card, KS still fits on QH
        // KS went onto QH from the stock, leaving it empty.
        assertEquals("5H QH", Phone.cards(2));
        assertEquals(0, Phone.top(2)[1]);
        assertEquals(Boolean.FALSE, Phone.field(Level.stage, "gameOver"));

        Phone.key(Phone.UP, Phone.RIGHT);
        Phone.sendHome(); // KS onto QH: AC is left, and Ace and King do not connect
        assertEquals("AC", Phone.cards(3));
        assertEquals(Boolean.TRUE, Phone.field(Level.stage, "gameOver"));
        assertEquals(Boolean.FALSE, Phone.field(Level.stage, "passed"));
    }

    @Test
    public void acesUpDealsFourAtATimeAndWinsWithAnAceOnTopOfEachPile() throws Exception {
        Phone.play(6, 4);
        assertDeal(new int[] { 48, 0, 1, 1, 1, 1 }, new int[] { 48, 0, 0, 0, 0, 0 });

        Sprite stock = Phone.pile(1);
        // The stock's top is index 47; its top four go to piles 3 to 6 in that order.
        int first = stock.getPointX(47), last = stock.getPointX(44);
        Phone.key(Phone.FIRE); // the cursor starts on the stock
        assertEquals(44, stock.pointCount);
        for (int p = 3; p <= 6; p++) assertEquals(2, Phone.pile(p).pointCount);
        assertEquals(first, Phone.top(3)[0]);
        assertEquals(last, Phone.top(6)[0]);
        // The dealt cards lie face up.
        assertEquals(0, Phone.top(6)[1]);

        Phone.arrange(6, "1:2C*,3C*,4C*,5C*", "3:AH,3S", "4:AD", "5:AC", "6:KS,AS");
        Phone.key(Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.FIRE); // 3S discarded onto AS: Aces are high
        assertEquals("AH", Phone.cards(3));
        assertEquals("KS AS", Phone.cards(6));
        assertEquals(101, Phone.field(Level.stage, "score")); // 1 for the discard, 100 for the win
        assertEquals(Boolean.TRUE, Phone.field(Level.stage, "passed"));

        Phone.play(6, 4); // the same last discard with the quick second press: the bonus once
        Phone.arrange(6, "1:2C*,3C*,4C*,5C*", "3:KH,AH,3S", "4:AD", "5:AC", "6:KS,AS");
        Phone.key(Phone.RIGHT, Phone.RIGHT);
        // sendHome() returns the points of that move: 1 + 100 once, with no second bonus.
        assertEquals(101, Phone.sendHome());
        assertEquals("KH AH", Phone.cards(3));
    }

    @Test
    public void acesUpDiscardsOnlyOntoAHigherCardOfTheSuitAndLaysSpareCardsOnTop() throws Exception {
        Phone.play(6, 4);
        Phone.arrange(6, "1:2C*,3C*,4C*,5C*", "3:KH", "4:5H", "5:5S", "6:AS");
        Phone.key(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals("4 0 0", Phone.top(3)[1] + " " + Phone.top(5)[1] + " " + Phone.top(6)[1]); // KH takes 5H, 5S and AS do not
        assertEquals("0 4", Phone.pile(1).mark + " " + Phone.pile(2).mark); // the spare pile does, the stock not
        Phone.key(Phone.LEFT, Phone.FIRE);
        assertEquals("KH", Phone.cards(3));
        assertEquals("", Phone.cards(4));
        // 1 point for the discard.
        assertEquals(1, Phone.field(Level.stage, "score"));

        Phone.key(Phone.RIGHT, Phone.RIGHT, Phone.FIRE); // 5S: not onto KH; onto AS (Aces high) or the empty pile
        // 5S frames AS and the empty pile 4, not KH.
        assertEquals("0 4 4", Phone.top(3)[1] + " " + Phone.top(6)[1] + " " + Phone.pile(4).mark);
        Phone.key(Phone.LEFT, Phone.FIRE);
        assertEquals("5S", Phone.cards(4));

        Phone.key(Phone.FIRE, Phone.LEFT, Phone.FIRE); // onto the spare pile; from there any pile takes it and keeps it
        assertEquals("5S", Phone.cards(2));
        Phone.key(Phone.FIRE);
        // From the spare pile 5S may go onto KH.
        assertEquals(4, Phone.top(3)[1]);
        Phone.key(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals("AS 5S", Phone.cards(6));
        assertEquals("", Phone.cards(2) + Phone.cards(4));
        // Moves to and from the spare pile score nothing.
        assertEquals(1, Phone.field(Level.stage, "score"));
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
                // No code twice across all piles.
                assertTrue(!seen[s.getPointX(k)]);
                seen[s.getPointX(k)] = true;
            }
        }
        // Every one of the 52 cards was dealt.
        assertEquals(52, total);
    }
}
