import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Ace Climb (game type 2, layout /g2, pool 1) played through the menus, Level and SolitaireGame; the win comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RowPokerAceClimbTest {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    @Test
    public void aDealsPoolOneIntoTheFourRowsAndTheHand() throws Exception {
        Phone.play(4, 2);
        // 28 one-card places plus a hand of 27 make 55 cards, the whole pool.
        int[] dealt = new int[55];
        int n = 0;
        for (int p = 1; p <= 36; p++) {
            Sprite s = Phone.pile(p);
            // Piles 1-7 (top row) start empty, piles 8-35 hold one card each in four rows of
            // seven, and the hand (36) holds 27 cards.
            assertEquals(p <= 7 ? 0 : p <= 35 ? 1 : 27, s.pointCount);
            for (int k = 0; k < s.pointCount; k++) {
                // All but the top card of the hand are face down.
                assertEquals(p == 36 && k < 26 ? 1 : 0, s.getPointY(k));
                dealt[n++] = s.getPointX(k);
            }
        }
        int at = Tables.tableOffsets[1], aces = 0;
        // tableData[at] holds the pool's length, followed by its card codes.
        int[] pool = Arrays.copyOfRange(Tables.tableData, at + 1, at + 1 + Tables.tableData[at]);
        for (int code : pool) aces += code % 13 == 0 ? 1 : 0;
        // The pool holds seven Aces, more than one deck, so repeated cards are allowed.
        assertEquals(7, aces);
        Arrays.sort(dealt);
        Arrays.sort(pool);
        assertEquals(Arrays.toString(pool), Arrays.toString(dealt));
        // The cursor starts on the first place of row 1.
        assertEquals(8, Phone.field(Level.stage, "selectedColumn"));
    }

    @Test
    public void bCardsClimbOneRowIntoEmptyPlacesAndTheTopRowFallsToAnAce() throws Exception {
        Phone.play(4, 2);
        Phone.arrange(36, "1:KS", "2:AH", "8:2C", "9:QD", "15:5H", "22:9S", "29:7C", "36:3D*,6D");
        Phone.key(Phone.FIRE); // 2C: onto the higher KS or an empty place of the top row, not onto the Ace
        assertEquals("1 3 4 5 6 7", offers());
        Phone.key(Phone.UP, Phone.FIRE);
        assertEquals("KS 2C", Phone.cards(1));
        assertEquals(12, Phone.field(Level.stage, "score"));
        // A second press on the top row picks nothing up.
        Phone.key(Phone.FIRE); // the top row keeps its cards
        assertEquals(0, Sprite.instances[0].pointCount);

        Phone.key(Phone.DOWN, Phone.RIGHT, Phone.FIRE); // QD from pile 9
        assertEquals("3 4 5 6 7", offers());
        Phone.key(Phone.UP, Phone.FIRE);
        assertEquals("QD", Phone.cards(3));
        assertEquals(12, Phone.field(Level.stage, "score")); // a Queen scores nothing

        Phone.key(Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.DOWN, Phone.FIRE); // 5H from row 2: row 1 only
        assertEquals("8 9 10 11 12 13 14", offers());
        Phone.key(Phone.UP, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE); // then 9S from row 3: row 2 only
        assertEquals("15 16 17 18 19 20 21", offers());
        Phone.key(Phone.UP, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE); // 7C from row 4: row 3, not row 4
        assertEquals("22 23 24 25 26 27 28", offers());
        Phone.key(Phone.UP, Phone.FIRE, Phone.DOWN, Phone.LEFT, Phone.FIRE); // the hand's 6D: row 4 only
        assertEquals("29 30 31 32 33 34 35", offers());
        Phone.key(Phone.LEFT, Phone.FIRE);
        assertEquals("5H 9S 7C 6D 3D", Phone.cards(8) + " " + Phone.cards(15) + " " + Phone.cards(22) + " " + Phone.cards(35) + " " + Phone.cards(36));
        assertEquals(0, Phone.pile(36).getPointY(0)); // the hand's next card turned up
    }

    @Test
    public void cTheSeventhAceInTheTopRowWins() throws Exception {
        Phone.play(4, 2);
        // Duplicates such as AS twice are possible because the pool holds seven Aces.
        Phone.arrange(36, "8:AS", "9:AH", "10:AD", "11:AC", "12:AS", "13:AH", "14:AD", "36:KC");
        String gained = "";
        for (int p = 8; p <= 14; p++) {
            // The cursor walks along row 1, from pile 8 to pile 14.
            if (p > 8) Phone.key(Phone.RIGHT);
            gained += Phone.sendHome() + " ";
        }
        // 15 an Ace, 25 more for the fourth, 100 more for the seventh, which wins
        assertEquals("15 15 15 40 15 15 115 ", gained);
        assertEquals("AS AH AD AC AS AH AD", Phone.cards(1) + " " + Phone.cards(2) + " " + Phone.cards(3) + " " + Phone.cards(4) + " " + Phone.cards(5) + " " + Phone.cards(6) + " " + Phone.cards(7));
        assertEquals(Boolean.TRUE, Phone.field(Level.stage, "gameOver"));
        assertEquals(Boolean.TRUE, Phone.field(Level.stage, "passed"));
    }

    /** The piles offered for the picked card (highlighted: an empty pile's mark or the top card's mark 4). */
    private static String offers() throws Exception {
        String s = "";
        for (int p = 1; p <= 36; p++) {
            Sprite pile = Phone.pile(p);
            if (p != (Integer) Phone.field(Level.stage, "pickedColumn")
                    && (pile.pointCount == 0 ? pile.mark == 4 : pile.getPointY(pile.pointCount - 1) == 4)) s += " " + p;
        }
        return s.trim();
    }
}
