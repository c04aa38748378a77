import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The power games (hard mode, types 8-12): each started from the main menu's Power games list with a profile,
 * its deal with the power-up cards of the Tables.power...Cards arrays, a power-up card picked and dropped on a slot, and
 * each power-up used from a slot: the effect, the name at the top, the countdown and the end of the effect.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HardModeTest {

    /**
     * Suit offsets of the card codes: code = suit base + rank index, so H + 12 is KH and S + 5 is
     * 6S.
     */
    static final int S = 0, H = 13, D = 26, C = 39;
    static GameCanvas c;

    @BeforeClass
    public static void boot() throws Exception {
        c = Phone.boot();
        // a profile, as the profile menu's confirm (GameCanvas case 60) makes it
        c.profileStats[0][1] = 0;
        c.profileNames[0] = "A";
        c.selectedProfile = 0;
    }




    static Sprite[] game() {
        try {
            return (Sprite[]) Phone.field(Level.stage, "columns");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(String name) throws Exception {
        return Phone.field(Level.stage, name);
    }

    /** Main menu, Power games, the game at this position of the list: types 8-12. */
    static void start(int position) throws Exception {
        // Walks down to the item with action 87, at most 20 presses, so a missing item fails the
        // next assert instead of looping.
        for (int i = 0; i < 20 && c.currentPanel.focusedItem.actionId != 87; i++) Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(20, Phone.screen());
        for (int i = 0; i < position; i++) Phone.key(Phone.DOWN);
        // The list item for this position shows messages[10 + position].
        assertEquals(GameCanvas.messages[10 + position], c.currentPanel.focusedItem.content);
        Phone.key(Phone.FIRE);
        // Waits until the canvas is in state 1 and a level is playing.
        Phone.waitFor(() -> c.state == 1 && Level.current != null && Level.stage.playing);
        // Position 0-4 gives game type 8-12.
        assertEquals(8 + position, SolitaireGame.gameType);
        Phone.still();
    }

    static void quit() throws Exception {
        Phone.key(Phone.SOFT_RIGHT);
        // Down to the item with action 5, then FIRE and the left soft key back to the main menu.
        for (int i = 0; i < 20 && c.currentPanel.focusedItem.actionId != 5; i++) Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE, Phone.SOFT_LEFT);
        assertTrue(c.currentPanel == c.mainMenu);
    }



    static List<Integer> cards(Sprite p) {
        List<Integer> a = new ArrayList<>();
        for (int i = 0; i < p.pointCount; i++) a.add(p.getPointX(i));
        return a;
    }

    /** The cursor onto pile n the way a how-to-play script moves it, then a frame for the label at the top. */
    static void go(int n) throws Exception {
        // The stage counts columns from 0, piles from 1.
        Level.stage.selectColumnDelayed(n - 1);
        Phone.still();
        // One frame for the power-up label at the top to follow the cursor.
        Thread.sleep(150);
    }

    /** Picks up at the cursor, waits past the quick second press. */
    static void pick() throws Exception {
        Phone.key(Phone.FIRE);
        // Long enough that the next FIRE is not read as a quick second press.
        Thread.sleep(200);
    }

    /** Whether pile n is marked as taking the held card. */
    static boolean marked(int n) {
        Sprite p = Phone.pile(n);
        // Tests bit 4 of the top card's Y, while an empty pile uses mark 4.
        return p.pointCount == 0 ? p.mark == 4 : (p.getPointY(p.pointCount - 1) & 4) != 0;
    }

    /** Picks the top card of pile from, tells whether pile to is marked for it, puts it back. */
    static boolean takes(int from, int to) throws Exception {
        go(from);
        pick();
        boolean m = marked(to);
        // A second FIRE on the same pile puts the card back.
        Phone.key(Phone.FIRE);
        assertFalse((Boolean) get("holdingCards"));
        return m;
    }

    /** Lays the power-up code into slot n and selects the slot: the name shown above is messages[name]. */
    static void use(int slot, int code, int name) throws Exception {
        Phone.lay(slot, 0, code);
        go(slot);
        assertEquals(GameCanvas.messages[name], get("powerupLabel"));
        Phone.key(Phone.FIRE);
        // Using a power-up empties its slot.
        assertEquals(0, Phone.pile(slot).pointCount);
    }

    static void assertShown(int name) throws Exception {
        assertEquals(GameCanvas.messages[name], get("statusBarMessage"));
    }

    /** Moves the start of a timed power-up back by ms, then lets the game loop run. */
    static void age(long ms) throws Exception {
        java.lang.reflect.Field f = SolitaireGame.class.getDeclaredField("powerupTimer");
        f.setAccessible(true);
        // Moving the timer's start back makes the game count that time as passed; the sleep lets
        // the loop see it.
        f.setLong(Level.stage, f.getLong(Level.stage) - ms);
        Thread.sleep(200);
    }

    /** The codes of piles from..to, and the power-up codes among them sorted. */
    static List<Integer> codes(int from, int to, List<Integer> powerUps) {
        List<Integer> all = new ArrayList<>();
        for (int n = from; n <= to; n++) all.addAll(cards(Phone.pile(n)));
        // Codes from 54 up are power-up cards.
        for (int x : all) if (x >= 54) powerUps.add(x);
        Collections.sort(powerUps);
        return all;
    }

    static List<Integer> sorted(int[] a, int from, int to) {
        List<Integer> l = new ArrayList<>();
        for (int i = from; i < to; i++) l.add(a[i]);
        Collections.sort(l);
        return l;
    }

    static void assertRealCardsOnce(List<Integer> all, int count) {
        List<Integer> real = new ArrayList<>();
        for (int x : all) if (x < 54) real.add(x);
        assertEquals(count, real.size());
        // Same size as a set: no real card twice.
        assertEquals(count, new java.util.HashSet<>(real).size());
    }

    static void assertSlots(int first) {
        for (int n = first; n < first + 3; n++) {
            // Three empty slots of path type 4, and they end the pile list.
            assertEquals(4, Phone.pile(n).pathType);
            assertEquals(0, Phone.pile(n).pointCount);
        }
        assertEquals(first + 2, game().length);
    }

    /**
     * The tests build on one another: NAME_ASCENDING runs them in letter order, and b_ goes on in
     * the game a_ started.
     */
    @Test
    public void a_powerKlondikeDealsPowerUpsAPickedOneGoesOnASlotAndPeekEnds() throws Exception {
        start(0);
        List<Integer> pu = new ArrayList<>();
        List<Integer> all = codes(1, 1, pu);
        // Stock 36 = 31 real + 5 power-ups; tableau 1 + 2 + ... + 7 = 28 = 21 real + 7 power-ups;
        // 31 + 21 = 52.
        assertEquals(36, all.size());
        for (int i = 0; i < 36; i++) assertEquals(1, Phone.pile(1).getPointY(i));
        assertEquals(sorted(Tables.powerKlondikeCards, 0, 5), pu);
        List<Integer> pu2 = new ArrayList<>();
        all.addAll(codes(7, 13, pu2));
        assertEquals(sorted(Tables.powerKlondikeCards, 5, 12), pu2);
        assertRealCardsOnce(all, 52);
        for (int p = 0; p < 7; p++) {
            assertEquals(p + 1, Phone.pile(7 + p).pointCount);
            // Only the top card of each tableau pile is face up.
            for (int i = 0; i <= p; i++) assertEquals(i < p ? 1 : 0, Phone.pile(7 + p).getPointY(i));
        }
        assertSlots(14);
        for (int n = 7; n <= 9; n++) {
            Sprite p = Phone.pile(n), slot = Phone.pile(n + 7);
            // Each slot sits below its pile's fanned cards and a card's height, with 2 pixels to
            // spare.
            assertTrue(slot.posY >= p.posY + (p.pointCount - 1) * Sprite.cellSpacing + GameCanvas.cellHeight - 2);
        }
        // The stock turns three cards at a time.
        assertEquals(3, get("movePileSize"));

        // the rules in the help: Klondike's and the power-up texts of GameData.powerUpTextIds[0]
        Phone.key(Phone.SOFT_LEFT);
        for (int i = 0; i < 20 && c.currentPanel.focusedItem.actionId != 83; i++) Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(GameCanvas.messages[10], c.currentPanel.title);
        StringBuilder help = new StringBuilder();
        for (Object o : c.currentPanel.items) help.append(((Widget) o).content);
        String shown = help.toString().replaceAll("\\s", "");
        for (int id : new int[] { 62, 72, 73, 74, 75, 76 }) {
            assertTrue(id + "", shown.contains(GameCanvas.messages[id].replaceAll("\\s", "")));
        }
        Phone.key(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        Phone.waitFor(() -> c.state == 1);

        // a power-up card is picked like a card and dropped on a slot, the only pile that takes it
        Phone.lay(7, 0, 56);
        go(7);
        assertEquals(GameCanvas.messages[32], get("powerupLabel"));
        pick();
        // Only slots 14-16 are framed for the power-up card.
        for (int n = 1; n <= 16; n++) assertEquals(n + "", n >= 14, marked(n));
        // DOWN from pile 7 lands on slot 14.
        Phone.key(Phone.DOWN);
        assertEquals(14, (int) (Integer) get("selectedColumn"));
        Phone.key(Phone.FIRE);
        assertEquals(Arrays.asList(56), cards(Phone.pile(14)));
        assertEquals(0, Phone.pile(7).pointCount);

        // Peek: face-down cards show for 5 seconds, counted down at the top, then the effect ends
        Phone.key(Phone.FIRE);
        assertEquals(0, Phone.pile(14).pointCount);
        assertShown(32);
        assertTrue((Boolean) get("peekActive"));
        assertEquals(5L, get("powerupSecondsLeft"));
        // 3 of 5 seconds gone leaves 2.
        age(3000);
        assertEquals(2L, get("powerupSecondsLeft"));
        age(2000);
        assertFalse((Boolean) get("peekActive"));
        assertEquals("", get("statusBarMessage"));

        // the quick second press sends a power-up card to a free slot
        Phone.lay(7, 0, 54);
        // With slot 14 full, the power-up must go to slot 15 or 16.
        Phone.lay(14, 0, 58);
        go(7);
        for (int i = 0; i < 2; i++) {
            c.keyPressed(Phone.FIRE);
            c.keyReleased(Phone.FIRE);
        }
        Phone.still();
        Thread.sleep(150);
        assertEquals(0, Phone.pile(7).pointCount);
        assertEquals(Arrays.asList(58), cards(Phone.pile(14)));
        assertEquals(1, Phone.pile(15).pointCount + Phone.pile(16).pointCount);
    }

    /**
     * Slots 14-16 here are those a_ left; slot 15 is filled anew.
     */
    @Test
    public void b_powerKlondikePickAnyShuffleDrawOneDigOut() throws Exception {
        // Pick Any: a face-up card out of the middle of a pile, on its own
        use(15, 54, 30);
        assertShown(30);
        // UP moves the cursor from the top card to the middle card, H + 12.
        Phone.lay(8, 0, S + 5, H + 12, D + 3);
        go(8);
        Phone.key(Phone.UP);
        pick();
        // Only the middle card is taken; the card above it stays.
        assertEquals(Arrays.asList(S + 5, D + 3), cards(Phone.pile(8)));
        assertEquals(H + 12, Sprite.instances[0].getPointX(0));
        assertFalse((Boolean) get("pickAnyActive"));
        Phone.key(Phone.FIRE);
        assertEquals(Arrays.asList(S + 5, D + 3, H + 12), cards(Phone.pile(8)));

        // Shuffle: the next pile selected is mixed up, once
        use(16, 55, 31);
        Phone.lay(10, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);
        go(10);
        Phone.key(Phone.FIRE);
        List<Integer> mixed = cards(Phone.pile(10));
        assertNotEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11), mixed);
        Collections.sort(mixed);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11), mixed);
        assertFalse((Boolean) get("shuffleActive"));

        // Draw One: the stock turns one card for 30 seconds, then three again
        use(14, 57, 33);
        assertShown(33);
        assertEquals(30L, get("powerupSecondsLeft"));
        // Six face-down cards in the stock and an empty waste; the top card is 25.
        Phone.lay(1, 6, 20, 21, 22, 23, 24, 25);
        Phone.lay(2, 0);
        go(1);
        Phone.key(Phone.FIRE);
        assertEquals(Arrays.asList(25), cards(Phone.pile(2)));
        age(30000);
        assertEquals(3, get("movePileSize"));
        assertEquals("", get("statusBarMessage"));
        Phone.key(Phone.FIRE);
        // Three cards again: 24, 23, 22 with 22 on top.
        assertEquals(Arrays.asList(24, 23, 22), cards(Phone.pile(2)));
        // another power-up ends Draw One: three cards again
        use(14, 57, 33);
        use(15, 56, 32);
        // Peek ended Draw One: three a turn again.
        assertEquals(3, get("movePileSize"));

        // Dig Out: any card of the waste fan
        use(14, 58, 34);
        go(2);
        // Two LEFTs from the waste's top card reach its bottom card, 24.
        Phone.key(Phone.LEFT, Phone.LEFT);
        pick();
        assertEquals(Arrays.asList(23, 22), cards(Phone.pile(2)));
        assertEquals(24, Sprite.instances[0].getPointX(0));
        assertFalse((Boolean) get("digOutActive"));
        Phone.key(Phone.FIRE);
        quit();
    }

    @Test
    public void c_powerAceClimbFreeRowsBackToHandBottomCardJump() throws Exception {
        start(1);
        List<Integer> pu = new ArrayList<>();
        // The hand, pile 36, holds 44 cards, 17 of them power-ups.
        List<Integer> all = codes(36, 36, pu);
        assertEquals(44, all.size());
        assertEquals(sorted(Tables.powerAceClimbCards, 0, 17), pu);
        all.addAll(codes(1, 35, new ArrayList<>()));
        // 72 - 44 = 28 cards on piles 1-35.
        assertEquals(72, all.size());
        assertSlots(37);

        // a power-up card from the hand goes into row 4 (the hand feeds row 4 only), from there onto a slot
        Phone.lay(29, 0);
        Phone.lay(36, 0, 59);
        go(36);
        pick();
        assertTrue(marked(29));
        // A card from the hand goes only into row 4, not onto a slot.
        assertFalse(marked(37));
        go(29);
        Phone.key(Phone.FIRE);
        pick();
        assertTrue(marked(37));
        go(37);
        Phone.key(Phone.FIRE);
        assertEquals(Arrays.asList(59), cards(Phone.pile(37)));

        // Free Row N: the next card from row N may go into an empty place of any row, not only one row up
        for (int row = 1; row <= 4; row++) {
            // Row N starts at pile 8 + 7(N - 1): 8, 15, 22, 29; row 4's card is sent to pile 15
            // and the others' to pile 29.
            int from = 8 + 7 * (row - 1), to = row == 4 ? 15 : 29;
            Phone.lay(from, 0, S + 5);
            Phone.lay(to, 0);
            assertFalse(takes(from, to));
            // Free Row N is code 58 + N with label messages[39 - N].
            use(37, 58 + row, 39 - row);
            go(from);
            pick();
            assertTrue(marked(to));
            go(to);
            Phone.key(Phone.FIRE);
            assertEquals(Arrays.asList(S + 5), cards(Phone.pile(to)));
            // The effect is used up by that one move.
            assertEquals(-1, get("freeRow"));
            Phone.lay(to, 0);
        }

        // Back to Hand: a row card goes back onto the hand
        Phone.lay(8, 0, S + 7);
        int hand = Phone.pile(36).pointCount;
        use(37, 63, 39);
        assertShown(39);
        go(8);
        Phone.key(Phone.FIRE);
        assertEquals(0, Phone.pile(8).pointCount);
        assertEquals(hand + 1, Phone.pile(36).pointCount);
        // The card goes on top of the hand.
        assertEquals(S + 7, Phone.pile(36).getPointX(hand));
        assertFalse((Boolean) get("backToHandActive"));

        // Bottom Card: the next card from the hand is its bottom card
        Phone.lay(36, 2, S + 1, S + 2, S + 3);
        use(38, 64, 40);
        go(36);
        pick();
        assertEquals(S + 1, Sprite.instances[0].getPointX(0));
        assertEquals(Arrays.asList(S + 2, S + 3), cards(Phone.pile(36)));
        assertFalse((Boolean) get("bottomCardActive"));
        Phone.key(Phone.FIRE);

        // Jump: an empty place, then a card of rows 1-4 jumps into it
        Phone.lay(29, 0);
        Phone.lay(9, 0, S + 9);
        use(39, 65, 41);
        go(29);
        Phone.key(Phone.FIRE);
        // The empty place chosen is kept as its pile number.
        assertEquals(29, get("jumpTarget"));
        go(9);
        Phone.key(Phone.FIRE);
        assertEquals(Arrays.asList(S + 9), cards(Phone.pile(29)));
        assertEquals(0, Phone.pile(9).pointCount);
        assertEquals(-1, get("jumpTarget"));
        quit();
    }

    @Test
    public void d_powerFreeCellDealsOneAPileAndExtraCellTakesOneMore() throws Exception {
        start(2);
        List<Integer> pu = new ArrayList<>();
        List<Integer> all = codes(9, 16, pu);
        assertEquals(sorted(Tables.powerFreeCellCards, 0, 8), pu);
        assertRealCardsOnce(all, 52);
        // Piles 9-12 hold 8 and 13-16 hold 7: 60 = 52 + 8 power-ups.
        for (int n = 9; n <= 16; n++) assertEquals(n < 13 ? 8 : 7, Phone.pile(n).pointCount);
        assertEquals(7, Sprite.instances[0].subX);
        assertSlots(17);

        Phone.lay(1, 0, S + 3);
        Phone.lay(10, 0, H + 9);
        Phone.lay(11, 0, D + 4);
        // A cell holding a card takes no other.
        assertFalse(takes(10, 1));
        use(17, 66, 42);
        assertShown(42);
        go(10);
        pick();
        assertTrue(marked(1));
        go(1);
        Phone.key(Phone.FIRE);
        assertEquals(Arrays.asList(S + 3, H + 9), cards(Phone.pile(1)));
        assertFalse((Boolean) get("extraCellActive"));
        // Extra Cell takes one more card only once.
        assertFalse(takes(11, 1));
        quit();
    }

    @Test
    public void e_powerGolfFreeMoveAndBottomRush() throws Exception {
        start(3);
        List<Integer> pu = new ArrayList<>();
        List<Integer> all = codes(3, 9, pu);
        assertEquals(sorted(Tables.powerGolfCards, 0, 14), pu);
        // Seven fans of 7 = 49 = 35 real + 14 power-ups; the other 17 are in the stock and the
        // waste.
        for (int n = 3; n <= 9; n++) assertEquals(7, Phone.pile(n).pointCount);
        all.addAll(codes(1, 2, new ArrayList<>()));
        assertRealCardsOnce(all, 52);
        assertSlots(10);
        Phone.key(Phone.FIRE); // the cursor starts on the stock: the first press deals a card onto the waste
        assertEquals(15, Phone.pile(1).pointCount);
        // The stock's first card went onto the waste: 16 → 15 and 1 → 2.
        assertEquals(2, Phone.pile(2).pointCount);

        // Free Move: a fan card with the cards on it onto any other fan
        Phone.lay(4, 0, S + 1, H + 9, D + 4);
        Phone.lay(5, 0, C + 2);
        // TH with 5D on it is no rank next to 3C.
        assertFalse(takes(4, 5));
        use(10, 67, 43);
        assertShown(43);
        go(4);
        Phone.key(Phone.UP);
        pick();
        assertTrue(marked(5));
        go(5);
        Phone.key(Phone.FIRE);
        assertEquals(Arrays.asList(C + 2, H + 9, D + 4), cards(Phone.pile(5)));
        // The picked card moves together with the card on it.
        assertEquals(Arrays.asList(S + 1), cards(Phone.pile(4)));
        assertFalse((Boolean) get("freeMoveActive"));

        // Bottom Rush: for 20 seconds the bottom card of a fan is taken
        Phone.lay(6, 0, S + 6, H + 7, D + 8);
        use(11, 68, 44);
        assertShown(44);
        assertEquals(20L, get("powerupSecondsLeft"));
        go(6);
        pick();
        assertEquals(S + 6, Sprite.instances[0].getPointX(0));
        assertEquals(Arrays.asList(H + 7, D + 8), cards(Phone.pile(6)));
        Phone.key(Phone.FIRE);
        age(20000);
        assertFalse((Boolean) get("bottomRushActive"));
        assertEquals("", get("statusBarMessage"));
        // Back on top after the drop, 6S is taken by the usual rule.
        pick();
        assertEquals(S + 6, Sprite.instances[0].getPointX(0));
        Phone.key(Phone.FIRE);
        quit();
    }

    @Test
    public void f_powerFansDealFiveAFanAndReverseBothWaysAnySuitDigOut() throws Exception {
        start(4);
        for (int round = 0; round < 2; round++) {
            List<Integer> pu = new ArrayList<>();
            List<Integer> all = codes(6, 17, pu);
            // 58 = 48 real + 10 power-ups; twelve fans of at most five hold up to 60.
            assertEquals(58, all.size());
            assertEquals(sorted(Tables.powerFansCards, 0, 10), pu);
            assertRealCardsOnce(all, 48);
            for (int n = 6; n <= 17; n++) assertTrue(Phone.pile(n).pointCount <= 5);
            // Both deals are checked: the first and the redeal.
            Phone.key(Phone.FIRE); // the cursor starts on the redeal pile: five a fan again
        }
        assertSlots(18);

        // The foundation holds AS, 2S, 3S.
        Phone.lay(2, 0, S, S + 1, S + 2);
        Phone.lay(6, 0, S + 5);
        Phone.lay(7, 0, S + 4);
        Phone.lay(8, 0, S + 6);
        Phone.lay(9, 0, H + 6);
        Phone.lay(10, 0, S + 3);
        // Normal rule: one rank up in the suit; 5S and 7H do not go onto 6S.
        assertTrue(takes(8, 6));
        assertFalse(takes(7, 6));
        assertFalse(takes(9, 6));

        // Reverse: one rank lower onto the fans, nothing built up, not even on the foundations
        use(18, 70, 45);
        assertShown(45);
        assertEquals(30L, get("powerupSecondsLeft"));
        assertTrue(takes(7, 6));
        assertFalse(takes(8, 6));
        // 4S is not built onto the 3S foundation either.
        assertFalse(takes(10, 2));
        // Both Ways: one rank lower or higher
        use(19, 71, 46);
        assertTrue(takes(7, 6));
        assertTrue(takes(8, 6));
        // Both Ways also lets 4S onto the 3S foundation.
        assertTrue(takes(10, 2));
        assertFalse(takes(9, 6));
        // Any Suit on the fans for 30 seconds
        use(20, 72, 47);
        assertTrue(takes(9, 6));
        // Any Suit takes over from Both Ways: 5S no longer goes lower onto 6S.
        assertFalse(takes(7, 6));
        age(30000);
        assertFalse((Boolean) get("suitRuleRelaxed"));
        assertEquals("", get("statusBarMessage"));
        assertFalse(takes(9, 6));

        // Dig Out: the bottom card of a fan
        Phone.lay(11, 0, S + 7, S + 8, S + 9);
        // Code 69 shows the same name, messages[34], as Klondike's Dig Out.
        use(18, 69, 34);
        go(11);
        pick();
        assertEquals(S + 7, Sprite.instances[0].getPointX(0));
        assertEquals(Arrays.asList(S + 8, S + 9), cards(Phone.pile(11)));
        assertFalse((Boolean) get("bottomCardActive"));
        Phone.key(Phone.FIRE);
        quit();
    }
}
