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
        Phone.play(1, 14);
        // Yukon deals 1 + 6 + 7 + 8 + 9 + 10 + 11 = 52 cards onto piles 5-11, with 0 to 6 of them
        // face down.
        assertDeal(5, new int[] { 1, 6, 7, 8, 9, 10, 11 }, new int[] { 0, 1, 2, 3, 4, 5, 6 });

        // 9C takes the unordered 4D 3S along onto TH; TS (same colour) and the empty pile (no King) are refused
        Phone.arrange(11, "6:2S*,9C,4D,3S", "7:TH", "8:TS");
        // Two steps up put the cursor on 9C, so the 4D and 3S above it are carried along: three
        // cards.
        Phone.key(Phone.RIGHT, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(3, Sprite.instances[0].pointCount);
        // Mark 4 highlights a pile that is offered for the carried cards.
        assertEquals(4, Phone.top(7)[1]);
        assertEquals(0, Phone.top(8)[1]);
        assertEquals(0, Phone.pile(11).mark);
        Phone.key(Phone.RIGHT, Phone.FIRE);
        assertEquals("TH 9C 4D 3S", Phone.cards(7));
        assertEquals(0, Phone.top(6)[1]); // the face-down card under the group turns up

        // the first King home sets the tableau in order: from then on the cursor goes to the next card by itself
        Phone.arrange(11, "1:" + suit('S', 12), "2:" + suit('H', 12), "3:" + suit('D', 12), "4:" + suit('C', 12),
                "5:KS", "6:KH", "7:KD", "8:KC");
        Phone.key(Phone.LEFT, Phone.LEFT);
        String gained = Phone.sendHome() + "";
        Phone.key(Phone.RIGHT);
        for (int i = 0; i < 3; i++) gained += " " + Phone.sendHome(); // KH, then KD and KC
        assertEquals("20 20 20 60", gained); // 6 + 14 a King, 40 more for the fourth
        assertEquals(Boolean.TRUE, Phone.field(Level.stage, "gameOver"));
    }

    @Test
    public void freeCellFinishesWithFewerPointsAsFreeCellsFill() throws Exception {
        Phone.play(2, 0);
        // FreeCell deals 4 × 7 + 4 × 6 = 52 face-up cards from pile 9 on; free cells and homes
        // (piles 1-8) start empty.
        assertDeal(9, new int[] { 7, 7, 7, 7, 6, 6, 6, 6 }, new int[8]);

        // QC home first sets the tableau in order: from then on the cursor goes to the next card by itself
        Phone.arrange(16, "5:" + suit('S', 12), "6:" + suit('H', 12), "7:" + suit('D', 12), "8:" + suit('C', 11),
                "1:KS", "2:KH", "3:KD", "9:KC", "10:QC");
        Phone.key(Phone.RIGHT);
        String gained = Phone.sendHome() + "";
        Phone.key(Phone.LEFT);
        for (int i = 0; i < 4; i++) gained += " " + Phone.sendHome(); // KC, then KS, KH, KD from the free cells
        // 10 for a Queen, 10 + 15 for a King, less 7, 7, 7, 5, 3 for 1, 1, 1, 2, 3 empty free cells; the last King adds 100
        assertEquals("3 18 18 20 122", gained);
        assertEquals(Boolean.TRUE, Phone.field(Level.stage, "gameOver"));
    }

    @Test
    public void freeCellRunIsNoLongerThanEmptyFreeCellsPlusOne() throws Exception {
        Phone.play(2, 0);
        Phone.arrange(16, "1:2C", "2:3C", "9:KS,9H,8S,7H,6S", "10:TC");
        Phone.key(Phone.RIGHT, Phone.LEFT, Phone.FIRE); // the cursor lands on 9H, the head of the run
        assertEquals(0, Sprite.instances[0].pointCount); // four cards, two empty free cells: refused
        assertEquals(5, Phone.pile(9).pointCount);

        // Emptying a second free cell leaves three empty, so a run of 3 + 1 = 4 cards may move.
        Phone.pile(2).removePoint(0);
        // The left arrow left the cursor on 9H, so FIRE picks up the run and the right arrow leads
        // to TC.
        Phone.key(Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        assertEquals("TC 9H 8S 7H 6S", Phone.cards(10));
        assertEquals("KS", Phone.cards(9));
    }

    /** Piles from 'first' on hold these counts, the first so many face down; the other piles are empty; 52 cards. */
    private static void assertDeal(int first, int[] counts, int[] down) {
        boolean[] seen = new boolean[52];
        // Free cells and homes, or Yukon's homes, hold nothing after the deal.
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

    /** Ace up to the given count of cards of one suit, as Phone.arrange() reads them. */
    private static String suit(char suit, int count) {
        StringBuilder b = new StringBuilder();
        // suit('S', 3) gives "AS,2S,3S".
        for (int r = 0; r < count; r++) b.append(r == 0 ? "" : ",").append("A23456789TJQK".charAt(r)).append(suit);
        return b.toString();
    }
}
