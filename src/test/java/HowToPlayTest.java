import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * How to play: the game menu's item 97 lays a fixed deal (a Tables ...Demo array, SolitaireGame.startDemo) and runs the
 * game's script file step by step (Level.loadScripts/advanceScript), with message boxes that select pages through;
 * after the last step the real game is dealt. The Klondike demo end to end, then the ten script files.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HowToPlayTest {

    static GameCanvas c;

    @BeforeClass
    public static void boot() throws Exception {
        c = Phone.boot();
        // Keys pressed while the main menu slides in are dropped, so the quick game waits for the
        // slide to end.
        Phone.waitFor(() -> !c.currentPanel.slideActive);
        Phone.quickGame(0);
    }

    /** True while a demo runs. */
    static boolean demo() {
        try {
            return (Boolean) Phone.field(Level.stage, "demoRunning");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the next message box or the end of the demo. */
    static void nextBox() throws InterruptedException {
        Phone.waitFor(() -> Level.current.messages != null || !demo());
    }

    @Test
    public void a_klondikeDemoPlaysItsMovesThenTheRealGameIsDealt() throws Exception {
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> c.currentPanel != null && !c.currentPanel.slideActive);
        // At most 8 steps, so a menu without item 97 fails at the assert below instead of looping.
        for (int i = 0; i < 8 && c.currentPanel.focusedItem.actionId != 97; i++) Phone.press(Phone.DOWN);
        assertEquals(97, c.currentPanel.focusedItem.actionId);
        Phone.press(Phone.FIRE);

        // the fixed deal: the Ace of suit 0 alone on pile 7; the first box is longer than a page of three lines
        assertTrue(demo());
        assertEquals(1, Phone.pile(7).pointCount);
        assertEquals(0, Phone.pile(7).getPointX(0));
        String[] box = Level.current.messages;
        assertTrue(box.length > 3);
        Phone.press(Phone.FIRE);
        assertSame(box, Level.current.messages);
        assertEquals(3, Level.current.messageIndex);
        Phone.press(Phone.FIRE);
        assertNull(Level.current.messages);

        // the steps go on by themselves between the boxes; at the box over the framed empty pile 7 the moves are done
        boolean framed = false;
        // nextBox also returns when the demo ends, so the loop stops after the last box instead of
        // waiting for a box that never comes.
        for (nextBox(); demo(); nextBox()) {
            if (Phone.pile(7).mark == 8) {
                framed = true;
                assertEquals(0, Phone.pile(7).pointCount);
                assertEquals(2, Phone.pile(3).pointCount); // the Ace, then the 2 sent home by AUTO_MOVE
                assertEquals(1, Phone.pile(3).getPointX(1));
                // Cards are suit * 13 + rank with the Ace as 0, so 13 + 10 is rank 10 of suit 1, a
                // Jack.
                assertEquals(13 + 10, Phone.pile(13).getPointX(Phone.pile(13).pointCount - 1)); // a Jack off the waste
            }
            Phone.press(Phone.FIRE);
        }
        assertTrue(framed);

        // the real game: a full stock, empty foundations, 7 cards on pile 13, no box
        Phone.waitFor(() -> Level.current.messages == null);
        assertEquals(24, Phone.pile(1).pointCount);
        assertEquals(0, Phone.pile(3).pointCount);
        assertEquals(7, Phone.pile(13).pointCount);
        // After the last step the cursor stands one past the final script.
        assertEquals(Level.scripts.length + 1, Level.current.scriptCursor);
    }

    /** Each line of a script file is one step that ends by itself; its piles, texts and the deal fit the layout. */
    @Test
    public void b_everyScriptFileFitsItsLayoutAndDeal() throws Exception {
        // Game types in the same order as the deals below; the two arrays are read by the same
        // index.
        int[] types = { 13, 14, 0, 1, 2, 3, 4, 5, 6, 7 };
        int[][] deals = { Tables.klondikeDemo, Tables.yukonDemo, Tables.freeCellDemo, Tables.golfDemo, Tables.aceClimbDemo,
                Tables.pokerSquaresDemo, Tables.acesUpDemo, Tables.fansDemo, Tables.memoryDemo, Tables.pyramidDemo };
        for (int t = 0; t < types.length; t++) {
            int piles = Level.current.readIntArray(types[t])[0];
            int laid = 0;
            // Each pile record spans its first value plus two slots, so a record starting with 3
            // takes 5 entries; counting the jumps counts the piles.
            for (int i = 0; i < deals[t].length; i += deals[t][i] + 2) laid++;
            assertEquals("deal of type " + types[t], piles, laid);

            Level.current.loadScripts(types[t]);
            short[][] s = Level.scripts;
            assertTrue(s.length > 1);
            for (int k = 0; k < s.length; k++) {
                String at = "type " + types[t] + " script " + k;
                int cmd = s[k][7];
                // Commands 1, 2, 4 and 7 carry an argument in slot 9, so their rows are 10 long;
                // the others are 9.
                boolean arg = cmd == 1 || cmd == 2 || cmd == 4 || cmd == 7;
                assertTrue(at, cmd >= 1 && cmd <= 7);
                assertEquals(at, 1, s[k][5]);
                assertEquals(at, arg ? 10 : 9, s[k].length);
                if (cmd == 2 || cmd == 4) assertTrue(at, s[k][9] >= 0 && s[k][9] < piles);
                // A command 1 argument indexes GameCanvas.messages and must point at a non-empty
                // text.
                if (cmd == 1) assertTrue(at, GameCanvas.messages[s[k][9]].length() > 0);
            }
            // Every script ends with a command 1 step.
            assertEquals(1, s[s.length - 1][7]);
        }
    }
}
