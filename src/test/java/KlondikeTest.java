import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Klondike (type 13, /g13) and the flow around a game, one boot in the order a user meets them: play, the rules
 * Klondike rests on, the end of a game, career, the in-game menus, hiding the app, the cheat codes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KlondikeTest {

    /**
     * A card is its suit offset plus a rank from 0 (Ace) to 12 (King), so S + 6 = 6 is the seven
     * of spades and H + 7 = 20 the eight of hearts.
     */
    static final int S = 0, H = 13, D = 26, C = 39, KING = 12, QUEEN = 11;
    static GameCanvas c;

    @BeforeClass
    public static void boot() throws Exception {
        c = Phone.boot();
        Phone.still(); // keys pressed while the main menu slides in are dropped
    }



    /** Select twice at once: the quick second press that sends the picked cards to the best pile. */
    static void quickPress() throws InterruptedException {
        // Raw press and release without Phone.key's waiting, so both presses fall inside the quick
        // second press window.
        for (int i = 0; i < 2; i++) {
            c.keyPressed(Phone.FIRE);
            c.keyReleased(Phone.FIRE);
        }
        Phone.still();
        Thread.sleep(100); // the cards land on the game thread just after the flight ends
    }

    /** Main menu, Quick game, Klondike. */
    static void startQuick() throws InterruptedException {
        open(81);
        Phone.key(Phone.FIRE);
        // Cards may only be laid once the level exists and the stage is playing.
        Phone.waitFor(() -> c.state == 1 && Level.current != null && Level.stage.playing);
    }

    /** Moves the focus down to the item tagged with this action and fires it. */
    static void open(int actionId) throws InterruptedException {
        // At most 20 steps, so a missing item fails at the assert instead of looping.
        for (int i = 0; i < 20 && c.currentPanel.focusedItem.actionId != actionId; i++) Phone.key(Phone.DOWN);
        assertEquals(actionId, c.currentPanel.focusedItem.actionId);
        Phone.key(Phone.FIRE);
    }



    /**
     * The card codes of a pile from bottom to top; X holds the card and Y is 1 face down, 0 face
     * up.
     */
    static int[] cards(Sprite p) {
        int[] a = new int[p.pointCount];
        for (int i = 0; i < a.length; i++) a[i] = p.getPointX(i);
        return a;
    }

    /** A private int or boolean (1/0) of the game in play. */
    static int get(String field) {
        try {
            Object v = Phone.field(Level.stage, field);
            // Booleans come back as 1 or 0, so one helper reads both kinds of field.
            return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : (Integer) v;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The first text of the screen shown. */
    static String firstText() {
        return (String) ((Widget) c.currentPanel.items.elementAt(0)).content;
    }

    static void assertPile(Sprite p, int... cards) {
        // Compared as strings so a failure prints both piles.
        assertEquals(java.util.Arrays.toString(cards), java.util.Arrays.toString(cards(p)));
    }

    /** Pause menu, quit, confirm: back on the main menu. */
    static void quit() throws Exception {
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(6, Phone.screen());
        open(5);
        assertEquals(2, Phone.screen());
        Phone.key(Phone.SOFT_LEFT);
        assertTrue(c.currentPanel == c.mainMenu);
        assertTrue(GameCanvas.currentScreen == null);
    }

    @Test
    public void a_quickKlondikeDealsMovesPicksDropsScoresAndScrolls() throws Exception {
        Phone.quickGame(0);
        assertEquals(13, SolitaireGame.gameType);
        Set<Integer> dealt = new HashSet<>();
        // 24 cards in the stock, all face down.
        assertEquals(24, Phone.pile(1).pointCount);
        for (int i = 0; i < 24; i++) {
            assertEquals(1, Phone.pile(1).getPointY(i));
            dealt.add(Phone.pile(1).getPointX(i));
        }
        for (int n = 2; n <= 6; n++) assertEquals(0, Phone.pile(n).pointCount);
        for (int p = 0; p < 7; p++) {
            assertEquals(p + 1, Phone.pile(7 + p).pointCount);
            for (int i = 0; i <= p; i++) {
                // Each column shows only its top card face up.
                assertEquals(i < p ? 1 : 0, Phone.pile(7 + p).getPointY(i));
                dealt.add(Phone.pile(7 + p).getPointX(i));
            }
        }
        // 24 in the stock plus 28 in the columns make 52 distinct codes, so no card is dealt
        // twice.
        assertEquals(52, dealt.size());

        // the cursor starts on the stock and goes to the layout's neighbours on the arrows and on 2/4/6/8
        assertEquals(1, get("selectedColumn"));
        Phone.key(Phone.DOWN);
        assertEquals(7, get("selectedColumn"));
        // Right, right, then left: one column to the right in all.
        Phone.key('6', Phone.RIGHT, '4');
        assertEquals(8, get("selectedColumn"));
        Phone.key(Phone.UP);
        assertEquals(2, get("selectedColumn"));
        Phone.key('8', '2', Phone.LEFT);
        assertEquals(1, get("selectedColumn"));

        // the stock turns one card onto the waste
        int top = Phone.pile(1).getPointX(23);
        Phone.key(Phone.FIRE);
        assertPile(Phone.pile(2), top);
        assertEquals(0, Phone.pile(2).getPointY(0));
        assertEquals(23, Phone.pile(1).pointCount);

        // pick 7S, drop it on 8H: the card under it turns up and the points show and add up
        Phone.lay(7, 0, H + 7);
        // The second argument is the number of face-down cards at the bottom; the 2D here should
        // turn up once the 7S leaves.
        Phone.lay(8, 1, D + 1, S + 6);
        Phone.key(Phone.DOWN, Phone.RIGHT, Phone.FIRE, Phone.LEFT, Phone.FIRE);
        assertPile(Phone.pile(7), H + 7, S + 6);
        assertPile(Phone.pile(8), D + 1);
        assertEquals(0, Phone.pile(8).getPointY(0));
        assertEquals(4, get("score"));
        assertEquals("+4", Phone.field(Level.stage, "scoreAddMessage"));

        // a quick second press sends the Ace home
        Phone.lay(9, 0, H);
        Phone.key(Phone.RIGHT, Phone.RIGHT);
        quickPress();
        assertPile(Phone.pile(3), H);
        assertEquals(0, Phone.pile(9).pointCount);
        // The +10 for the Ace going home on top of the 4 from the first move.
        assertEquals(14, get("score"));
        assertEquals("+10", Phone.field(Level.stage, "scoreAddMessage"));

        // a column running below the screen scrolls the view while the cursor is down there
        int[] tall = new int[19];
        // 19 cards with 18 face down; only the height counts, so every code is 0.
        Phone.lay(13, 18, tall);
        Phone.key(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(13, get("selectedColumn"));
        // 20 is where the view rests; it is below 20 only while scrolled down.
        Phone.waitFor(() -> get("originY") < 20);
        Phone.key(Phone.UP);
        Phone.waitFor(() -> get("originY") == 20);

        // a game without moves is left from the menus
        quit();
    }

    @Test
    public void b_aDropOnlyPassesWhereTheRulesAllowAndOnlyAKingFillsAnEmptyPile() throws Exception {
        startQuick();
        Phone.lay(7, 0, H + 7);
        Phone.lay(8, 0, S + 6);
        Phone.lay(9, 0, C + 8);
        Phone.lay(10, 0);
        Phone.lay(11, 0, D + KING);
        Phone.lay(12, 0, S + QUEEN);
        Phone.lay(13, 0, C + QUEEN);
        // 7S only goes onto the 8H: moving right skips the 9C and the empty pile and wraps round to pile 7
        Phone.key(Phone.DOWN, Phone.RIGHT, Phone.FIRE, Phone.RIGHT);
        assertEquals(7, get("selectedColumn"));
        // the target changed under the held card: the drop is refused and the card stays in hand
        Phone.lay(7, 0, C + 8);
        Phone.key(Phone.FIRE);
        assertPile(Phone.pile(7), C + 8);
        // Sprite.instances[0] holds the card in hand.
        assertEquals(1, Sprite.instances[0].pointCount);
        Phone.key(Phone.RIGHT, Phone.FIRE);
        assertPile(Phone.pile(8), S + 6);

        // a Queen is not offered the empty pile 10, a King goes there
        Phone.key(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(12, get("pickedColumn"));
        // Mark 4 flags a pile offered as a drop target.
        assertFalse(Phone.pile(10).mark == 4);
        Thread.sleep(400); // slower than a quick second press: the Queen goes back
        Phone.key(Phone.FIRE, Phone.LEFT, Phone.FIRE);
        assertTrue(Phone.pile(10).mark == 4);
        Phone.key(Phone.LEFT, Phone.FIRE);
        assertPile(Phone.pile(10), D + KING);
        assertEquals(0, Phone.pile(11).pointCount);
        quit();
    }

    @Test
    public void c_theEmptyStockTurnsTheWasteBackFaceDownInItsFirstOrder() throws Exception {
        // Reset at the end of this test so later tests turn one card at a time; a failure before
        // then leaves it set.
        GameCanvas.setSaveFlag(32, 1); // Options: three cards at a time
        startQuick();
        // A stock of five, all face down, with 4 on top.
        Phone.lay(1, 5, 0, 1, 2, 3, 4);
        Phone.lay(2, 0);
        Phone.key(Phone.FIRE);
        assertPile(Phone.pile(2), 4, 3, 2);
        Phone.key(Phone.FIRE);
        assertPile(Phone.pile(2), 1, 0);
        assertPile(Sprite.instances[1], 4, 3, 2);
        assertEquals(0, Phone.pile(1).pointCount);
        Phone.key(Phone.FIRE);
        // Turning the waste back restores the first order face down and costs one move penalty.
        assertPile(Phone.pile(1), 0, 1, 2, 3, 4);
        for (int i = 0; i < 5; i++) assertEquals(1, Phone.pile(1).getPointY(i));
        assertEquals(0, Phone.pile(2).pointCount);
        assertEquals(0, Sprite.instances[1].pointCount);
        assertEquals(1, get("movePenalty"));
        Phone.key(Phone.FIRE);
        assertPile(Phone.pile(2), 4, 3, 2);
        GameCanvas.setSaveFlag(32, 0);
        quit();
    }

    @Test
    public void d_withAllCardsOpenEachQuickPressSendsTheLowestCardHomeAndFourKingsWin() throws Exception {
        startQuick();
        Phone.lay(1, 0);
        for (int s = 0; s < 4; s++) {
            // Spades go up to the Jack and the other suits to the Queen, so the QS on pile 7
            // completes spades and leaves four Kings.
            int[] home = new int[s == 0 ? 11 : 12];
            for (int r = 0; r < home.length; r++) home[r] = s * 13 + r;
            Phone.lay(3 + s, 0, home);
        }
        Phone.lay(7, 0, H + KING, S + QUEEN);
        Phone.lay(8, 0, D + KING);
        Phone.lay(9, 0, C + KING);
        Phone.lay(10, 0, S + KING);
        for (int n = 11; n <= 13; n++) Phone.lay(n, 0);
        // QS home by hand: now nothing is hidden and the automatic finish starts
        Phone.key(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE);
        assertPile(Phone.pile(7), H + KING);
        // 0 here means no hidden card is left and the game finishes by itself.
        assertEquals(0, get("needsGesture"));
        Phone.key(Phone.DOWN);
        for (int i = 0; i < 4; i++) quickPress();
        for (int s = 0; s < 4; s++) assertEquals(13, Phone.pile(3 + s).pointCount);
        assertEquals(1, get("gameOver"));
        assertEquals(1, get("passed"));
        assertEquals(GameCanvas.messages[21], Phone.field(Level.stage, "endMessage"));
        assertTrue(get("score") > 100);
    }

    @Test
    public void e_aScoreForTheTableOpensTheNewHighScoreScreenAndAnEmptyNameGetsTheDefault() throws Exception {
        // Runs on the won game left by the test before; the fixed method order keeps it so.
        int score = get("score");
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() == 33);
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(34, Phone.screen());
        Phone.key(Phone.SOFT_LEFT);
        assertTrue(c.currentPanel == c.mainMenu);
        int rank = 0;
        while (c.highScores[13][rank] != score) rank++;
        // An empty name gets strings[64] followed by the rank counted from 1.
        String name = GameCanvas.strings[64] + (rank + 1);
        assertEquals(name, c.highScoreNames[13][rank]);
        // Clearing and reloading proves the entry was stored, not just held in memory.
        c.resetScores();
        c.loadSaveData();
        assertEquals(score, c.highScores[13][rank]);
        assertEquals(name, c.highScoreNames[13][rank]);

        // a score too low for the table goes straight back to the main menu; 21* without a profile does nothing
        startQuick();
        // #78* loses the game, and its low score skips the new high score screen.
        Phone.key('#', '2', '1', '*', '#', '7', '8', '*', Phone.FIRE);
        Phone.waitFor(() -> c.currentPanel == c.mainMenu);
    }

    @Test
    public void f_careerGamesShowTheProfileAndAWinAddsItsScoreKeptAfterARestart() throws Exception {
        open(88);
        assertEquals(27, Phone.screen());
        // Creates profile 0 named A and selects it.
        Phone.key(Phone.SOFT_LEFT, Phone.FIRE, Phone.RIGHT, Phone.FIRE, '2', Phone.SOFT_LEFT);
        assertEquals(0, c.selectedProfile);
        open(88);
        assertEquals(20, Phone.screen());
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> c.state == 1 && Level.current != null && Level.stage.playing);
        assertFalse(SolitaireGame.hidePanel);
        assertEquals(1, c.profileStats[0][1]);
        assertEquals("A", c.profileNames[0]);
        Phone.lay(7, 0, H + 7);
        Phone.lay(8, 1, D + 1, S + 6);
        // Preset so the win shows as an addition: 497 plus the 4 from this move gives 501.
        c.profileStats[0][0] = 497;
        Phone.key(Phone.DOWN, Phone.RIGHT, Phone.FIRE, Phone.LEFT, Phone.FIRE, '#', '4', '5', '*', Phone.FIRE);
        Phone.waitFor(() -> c.currentPanel == c.mainMenu);
        assertEquals(501, c.profileStats[0][0]);
        // Slot 4 + game type holds a count for that type, 17 for Klondike.
        assertEquals(1, c.profileStats[0][4 + 13]);
        assertEquals(0x02, c.profileStats[0][3]);

        // Cleared in memory so the reload must bring them back from the save.
        c.profileStats[0] = new int[19];
        c.profileNames[0] = null;
        c.loadSaveData();
        assertEquals(501, c.profileStats[0][0]);
        assertEquals(1, c.profileStats[0][4 + 13]);
        assertEquals("A", c.profileNames[0]);
        assertEquals(0, c.selectedProfile);
    }

    @Test
    public void g_theSoftKeysOpenTheGameMenuAndThePauseMenu() throws Exception {
        startQuick();
        // Kept to check that resuming returns to the same level and a new game gives another one.
        Level level = GameCanvas.currentScreen;
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(31, Phone.screen());
        open(83);
        assertEquals(GameCanvas.messages[0], c.currentPanel.title);
        assertTrue(GameCanvas.messages[62].startsWith(firstText()));
        Phone.key(Phone.SOFT_RIGHT);
        open(84);
        assertTrue(GameCanvas.messages[91].startsWith(firstText()));
        Phone.key(Phone.SOFT_RIGHT);
        open(16);
        assertEquals(1, c.state);
        assertTrue(GameCanvas.currentScreen == level);

        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(6, Phone.screen());
        open(101);
        assertEquals(31, Phone.screen());
        Phone.key(Phone.SOFT_RIGHT);
        open(7);
        assertEquals(3, Phone.screen());
        // Flag 16 is toggled twice so it ends as it was.
        int background = GameCanvas.readSaveFlag(16);
        open(94);
        assertEquals(1 - background, GameCanvas.readSaveFlag(16));
        open(94);
        Phone.key(Phone.SOFT_RIGHT);
        open(96);
        assertEquals(30, Phone.screen());
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(6, Phone.screen());
        open(96);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(() -> c.state == 1 && GameCanvas.currentScreen != level && Level.stage.playing);
        assertEquals(0, get("score"));
        quit();
    }

    @Test
    public void h_minimisingThePhonePausesTheGameAndRestoringItOffersTheGameAgain() throws Exception {
        startQuick();
        String table = Phone.cards(7) + Phone.cards(13);
        org.microemu.MIDletAccess host = org.microemu.MIDletBridge.getMIDletAccess(GMIDlet.midlet);
        // While paused a key does nothing, so the cursor stays on the stock.
        host.pauseApp(); // what the host does when its window is minimised
        assertEquals(1, (Boolean) Phone.field(GameCanvas.currentScreen, "paused") ? 1 : 0);
        c.keyPressed(Phone.DOWN);
        c.keyReleased(Phone.DOWN);
        assertEquals(1, get("selectedColumn"));
        host.startApp();
        Phone.waitFor(() -> Phone.screen() == 6);
        open(16);
        assertEquals(1, c.state);
        // Resuming keeps the table as it was before the pause.
        assertEquals(table, Phone.cards(7) + Phone.cards(13));
        Phone.key(Phone.DOWN);
        assertEquals(7, get("selectedColumn"));
        quit();
    }

    @Test
    public void i_cheatCodesLetAnyMovePassWinLoseAndGiveTheNextBadge() throws Exception {
        open(88);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> c.state == 1 && Level.current != null && Level.stage.playing);
        Phone.lay(7, 0, S + 6);
        Phone.lay(8, 0, C + 9);
        // #12* switches allowAnyMove on and off.
        Phone.key('#', '1', '2', '*');
        assertTrue(SolitaireGame.allowAnyMove);
        Phone.key(Phone.DOWN, Phone.FIRE, Phone.RIGHT);
        Thread.sleep(400); // slower than a quick second press, which would pick a foundation
        Phone.key(Phone.FIRE);
        // Rank 6 on rank 9 of another suit only passes because any move is allowed.
        assertPile(Phone.pile(8), C + 9, S + 6);
        Phone.key('#', '1', '2', '*');
        assertFalse(SolitaireGame.allowAnyMove);

        // Slot 3 of the profile holds badge bits; these values follow on from the 0x02 the career
        // win left.
        Phone.key('#', '2', '1', '*');
        assertEquals(0x02, c.profileStats[0][3]);
        Phone.key('#', '2', '1', '*');
        assertEquals(0x03, c.profileStats[0][3]);

        // #78* ends the game lost and #45* ends it won.
        Phone.key('#', '7', '8', '*');
        assertEquals(1, get("gameOver"));
        assertEquals(0, get("passed"));
        assertEquals(GameCanvas.messages[20], Phone.field(Level.stage, "endMessage"));
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> c.currentPanel == c.mainMenu);
        open(88);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> c.state == 1 && Level.current != null && Level.stage.playing);
        Phone.key('#', '4', '5', '*');
        assertEquals(1, get("gameOver"));
        assertEquals(1, get("passed"));
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> c.currentPanel == c.mainMenu);
    }
}
