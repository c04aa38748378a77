import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Poker Squares (game type 3, layout /g3) played through the menus, Level and SolitaireGame; the win comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RowPokerSquaresTest {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    @Test
    public void aTheStockCardGoesOnlyOntoAnEmptySquare() throws Exception {
        Phone.play(5, 3);
        Sprite stock = Phone.pile(1);
        boolean[] seen = new boolean[52];
        // The 25 cards of the stock are all different and face up; piles 2-26 are the 25 empty
        // squares.
        assertEquals(25, stock.pointCount);
        for (int k = 0; k < 25; k++) {
            assertEquals(0, stock.getPointY(k));
            assertTrue(!seen[stock.getPointX(k)]);
            seen[stock.getPointX(k)] = true;
        }
        for (int p = 2; p <= 26; p++) assertEquals(0, Phone.pile(p).pointCount);
        assertEquals(2, Phone.field(Level.stage, "selectedColumn"));

        // The top card, at the last index, is the one placed first.
        int top = stock.getPointX(24);
        place();
        assertEquals(1, Phone.pile(2).pointCount);
        assertEquals(top, Phone.pile(2).getPointX(0));
        assertEquals(24, stock.pointCount);
        place(); // the square is taken
        Phone.key(Phone.LEFT);
        // The cursor is on the stock now.
        place(); // the stock itself takes nothing and gives nothing
        assertEquals(1, Phone.pile(2).pointCount);
        assertEquals(24, stock.pointCount);
        assertEquals(0, Sprite.instances[0].pointCount);
    }

    @Test
    public void bAFullRowScoresAsAPokerHand() throws Exception {
        Phone.play(5, 3);
        // Four steps to the right take the cursor from pile 2 to pile 6, the last square of row 0.
        Phone.key(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        String[][] hands = { // row 0 in piles 2-5, the stock's card for pile 6, points, name (messages 22-29)
            { "7S 7H 2C 9D", "KS", "7", "22" }, { "AS AH 5C 9D", "JS", "15", "22" }, { "3S 3H 9C 9D", "KS", "17", "23" },
            { "AS 2H 3C 4D", "5S", "22", "25" }, { "TS JH QC KD", "AS", "22", "25" }, { "QS KH AC 2D", "3S", "0", "" },
            { "2H 5H 9H JH", "KH", "25", "26" }, { "KS KH KC 2D", "2S", "34", "27" } };
        for (String[] h : hands) {
            String[] row = h[0].split(" ");
            Phone.arrange(26, "1:" + h[1], "2:" + row[0], "3:" + row[1], "4:" + row[2], "5:" + row[3]);
            // A2345 and TJQKA both score 22, but a run through the Ace such as QKA23 scores 0.
            assertEquals(h[0] + " " + h[1], Integer.parseInt(h[2]), place());
            if (!h[3].isEmpty()) assertEquals(GameCanvas.messages[Integer.parseInt(h[3])], Phone.field(Level.stage, "comboName"));
        }
        // the card completes a row (Flush, 25) and a column (a pair of 7s, 7): both score, the better one is named
        Phone.arrange(26, "1:KH", "2:2H", "3:5H", "4:9H", "5:JH", "11:7S", "16:7D", "21:3C", "26:9S");
        assertEquals(32, place());
        assertEquals(GameCanvas.messages[26], Phone.field(Level.stage, "comboName"));
    }

    @Test
    public void cTheTwentyFifthCardWins() throws Exception {
        Phone.play(5, 3);
        for (int r = 0; r < 5; r++) {
            for (int k = 0; k < 5; k++) {
                // Rows are filled in a snake, so the cursor never has to jump back to the row's
                // start.
                if (k > 0) Phone.key(r % 2 == 0 ? Phone.RIGHT : Phone.LEFT);
                place();
                // The game ends only with the 25th card, at index 24.
                assertEquals(r * 5 + k < 24 ? Boolean.FALSE : Boolean.TRUE, Phone.field(Level.stage, "gameOver"));
            }
            if (r < 4) Phone.key(Phone.DOWN);
        }
        for (int p = 2; p <= 26; p++) assertEquals(1, Phone.pile(p).pointCount);
        assertEquals(0, Phone.pile(1).pointCount);
        assertEquals(Boolean.TRUE, Phone.field(Level.stage, "passed"));
    }

    /** Presses 5 on the square at the cursor, waits until the stock's card has landed; returns the points. */
    private static int place() throws Exception {
        int before = (Integer) Phone.field(Level.stage, "score");
        Phone.key(Phone.FIRE);
        // extraPiles[0] carries the stock's card in flight.
        Sprite fly = ((Sprite[]) Phone.field(Level.stage, "extraPiles"))[0];
        Phone.waitFor(() -> !fly.inFlight && !fly.moving);
        Thread.sleep(100); // the card lands on the game thread just after the flight ends
        return (Integer) Phone.field(Level.stage, "score") - before;
    }
}
