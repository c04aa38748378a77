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
        play();
        int[] dealt = new int[55];
        int n = 0;
        for (int p = 1; p <= 36; p++) {
            Sprite s = Phone.pile(p);
            assertEquals(p <= 7 ? 0 : p <= 35 ? 1 : 27, s.pointCount);
            for (int k = 0; k < s.pointCount; k++) {
                assertEquals(p == 36 && k < 26 ? 1 : 0, s.getPointY(k));
                dealt[n++] = s.getPointX(k);
            }
        }
        int at = Tables.tableOffsets[1], aces = 0;
        int[] pool = Arrays.copyOfRange(Tables.tableData, at + 1, at + 1 + Tables.tableData[at]);
        for (int code : pool) aces += code % 13 == 0 ? 1 : 0;
        assertEquals(7, aces);
        Arrays.sort(dealt);
        Arrays.sort(pool);
        assertEquals(Arrays.toString(pool), Arrays.toString(dealt));
        assertEquals(8, Phone.field(Level.stage, "selectedColumn"));
    }

    @Test
    public void bCardsClimbOneRowIntoEmptyPlacesAndTheTopRowFallsToAnAce() throws Exception {
        play();
        arrange("1:KS", "2:AH", "8:2C", "9:QD", "15:5H", "22:9S", "29:7C", "36:3D*,6D");
        key(Phone.FIRE); // 2C: onto the higher KS or an empty place of the top row, not onto the Ace
        assertEquals("1 3 4 5 6 7", offers());
        key(Phone.UP, Phone.FIRE);
        assertEquals("KS 2C", cards(1));
        assertEquals(12, Phone.field(Level.stage, "score"));
        key(Phone.FIRE); // the top row keeps its cards
        assertEquals(0, Sprite.instances[0].pointCount);

        key(Phone.DOWN, Phone.RIGHT, Phone.FIRE); // QD from pile 9
        assertEquals("3 4 5 6 7", offers());
        key(Phone.UP, Phone.FIRE);
        assertEquals("QD", cards(3));
        assertEquals(12, Phone.field(Level.stage, "score")); // a Queen scores nothing

        key(Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.DOWN, Phone.FIRE); // 5H from row 2: row 1 only
        assertEquals("8 9 10 11 12 13 14", offers());
        key(Phone.UP, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE); // then 9S from row 3: row 2 only
        assertEquals("15 16 17 18 19 20 21", offers());
        key(Phone.UP, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE); // 7C from row 4: row 3, not row 4
        assertEquals("22 23 24 25 26 27 28", offers());
        key(Phone.UP, Phone.FIRE, Phone.DOWN, Phone.LEFT, Phone.FIRE); // the hand's 6D: row 4 only
        assertEquals("29 30 31 32 33 34 35", offers());
        key(Phone.LEFT, Phone.FIRE);
        assertEquals("5H 9S 7C 6D 3D", cards(8) + " " + cards(15) + " " + cards(22) + " " + cards(35) + " " + cards(36));
        assertEquals(0, Phone.pile(36).getPointY(0)); // the hand's next card turned up
    }

    @Test
    public void cTheSeventhAceInTheTopRowWins() throws Exception {
        play();
        arrange("8:AS", "9:AH", "10:AD", "11:AC", "12:AS", "13:AH", "14:AD", "36:KC");
        String gained = "";
        for (int p = 8; p <= 14; p++) {
            if (p > 8) key(Phone.RIGHT);
            gained += sendHome() + " ";
        }
        // 15 an Ace, 25 more for the fourth, 100 more for the seventh, which wins
        assertEquals("15 15 15 40 15 15 115 ", gained);
        assertEquals("AS AH AD AC AS AH AD", cards(1) + " " + cards(2) + " " + cards(3) + " " + cards(4) + " " + cards(5) + " " + cards(6) + " " + cards(7));
        assertEquals(Boolean.TRUE, Phone.field(Level.stage, "won"));
        assertEquals(Boolean.TRUE, Phone.field(Level.stage, "passed"));
    }

    /** Starts Ace Climb from the quick game list, quitting a game in play through the pause menu. */
    private static void play() throws Exception {
        GameCanvas c = GameCanvas.instance;
        if (c.state == 1) {
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitFor(() -> c.state != 1 && !c.currentPanel.slideActive);
            Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
            Phone.waitFor(() -> !c.currentPanel.slideActive);
            Phone.press(Phone.SOFT_LEFT);
            Phone.waitFor(() -> c.currentPanel == c.mainMenu && !c.currentPanel.slideActive);
        }
        Phone.quickGame(4);
        assertEquals(2, SolitaireGame.gameType);
    }

    /** Presses each key and waits until the cursor has stopped moving. */
    private static void key(int... keys) throws Exception {
        for (int k : keys) {
            Phone.press(k);
            Phone.waitFor(() -> !Sprite.instances[0].moving);
        }
    }

    /** The piles offered for the picked card (highlighted: an empty pile's timer or the top card's mark 4). */
    private static String offers() throws Exception {
        String s = "";
        for (int p = 1; p <= 36; p++) {
            Sprite pile = Phone.pile(p);
            if (p != (Integer) Phone.field(Level.stage, "pickedColumn")
                    && (pile.pointCount == 0 ? pile.timer == 4 : pile.getPointY(pile.pointCount - 1) == 4)) s += " " + p;
        }
        return s.trim();
    }

    /** Empties all piles, then fills them as "pile:card,card*" (* face down), cards like 9C, TH. */
    private static void arrange(String... piles) {
        for (int p = 1; p <= 36; p++) {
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

    /** Two quick presses of 5: the card at the cursor goes to its best pile; waits until it has landed, returns the points. */
    private static int sendHome() throws Exception {
        int before = (Integer) Phone.field(Level.stage, "score");
        GameCanvas c = GameCanvas.instance;
        for (int i = 0; i < 2; i++) {
            c.keyPressed(Phone.FIRE);
            c.keyReleased(Phone.FIRE);
        }
        Sprite fly = ((Sprite[]) Phone.field(Level.stage, "extraPiles"))[0];
        Phone.waitFor(() -> !fly.flipY && !fly.moving && !Sprite.instances[0].moving);
        Thread.sleep(100); // the card lands on the game thread just after the flight ends
        return (Integer) Phone.field(Level.stage, "score") - before;
    }
}
