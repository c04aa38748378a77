/*
 * Drives one booted MIDlet through its menus in test-name order, so each test starts where the one
 * before left off. Tests a and b set language and flags, and f1 creates profile "AN", which f3 and
 * g rely on. Store "op", written in g, is the one that i damages and deletes. The static helpers
 * press keys and wait until the sliding panels settle, then read the current panel's widgets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menu jobs of a new user, one boot of the phone in the order a user meets them:
 * start, options, help, about, high scores, profiles, saving, landscape, then the error paths of saved data.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

    static GameCanvas c() {
        return GameCanvas.instance;
    }

    /** Presses keys, each time waiting until a sliding menu stands still (keys are dropped while it slides). */
    static void key(int... keys) throws InterruptedException {
        for (int k : keys) {
            Phone.press(k);
            // A null panel counts as still, so this wait also returns while no menu is shown.
            Phone.waitFor(() -> c().currentPanel == null || !c().currentPanel.slideActive);
        }
    }

    /** Moves the focus down to the item tagged with this action and fires it. */
    static void open(int actionId) throws InterruptedException {
        // Presses DOWN from the current focus and gives up after 20 presses; the assert below then
        // fails when no item carries the id.
        for (int i = 0; i < 20 && c().currentPanel.focusedItem.actionId != actionId; i++) key(Phone.DOWN);
        assertEquals(actionId, c().currentPanel.focusedItem.actionId);
        key(Phone.FIRE);
    }

    /** The text lines of the current screen joined by spaces. */
    static String text() {
        StringBuilder b = new StringBuilder();
        // Only String contents are joined, so table rows held as String[] (see test e) are
        // skipped.
        for (Object o : c().currentPanel.items) {
            Object content = ((Widget) o).content;
            if (content instanceof String) b.append(b.length() > 0 ? " " : "").append(content);
        }
        return b.toString();
    }

    /**
     * Message texts break lines with '\n' where the panel shows separate widgets; flattening lets
     * them compare with text().
     */
    static String flat(String s) {
        return s.replace('\n', ' ');
    }

    static Object snowflakes() throws ReflectiveOperationException {
        // Reads the private static flakes field; test e treats null as no snow running.
        java.lang.reflect.Field f = Snowflakes.class.getDeclaredField("flakes");
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void a_startShowsSplashLogoLanguagePickerSoundPromptIntroThenMainMenu() throws Exception {
        Set<String> seen = new HashSet<>();
        // Polls every 5 ms until gamePhase reaches 3. A splash is noted while state is -3 with a
        // splash image, and a logo while state is -1 with image 1 loaded.
        Thread watch = new Thread(() -> {
            while (c() == null || c().gamePhase != 3) {
                GameCanvas g = c();
                if (g != null && g.state == -3 && g.splashImage != null) seen.add("splash");
                if (g != null && g.state == -1 && GMIDlet.images != null && GMIDlet.images[1] != null) seen.add("logo");
                try { Thread.sleep(5); } catch (InterruptedException e) { return; }
            }
        });
        watch.start();
        Phone.start();
        // The join is bounded at 5 s, so a boot that never reaches phase 3 fails on the set check
        // instead of hanging.
        watch.join(5000);
        assertEquals(new HashSet<>(Arrays.asList("splash", "logo")), seen);
        assertEquals(7, Phone.screen());
        key(Phone.FIRE);
        assertEquals(10, Phone.screen());
        assertEquals(GameCanvas.strings[46], text());
        key(Phone.SOFT_RIGHT);
        assertEquals(26, Phone.screen());
        // Save flag 3 reads 0 here, the value the sound prompt leaves after the right soft key.
        assertEquals(0, GameCanvas.readSaveFlag(3));
        key(Phone.FIRE);
        assertTrue(c().currentPanel == c().mainMenu);
    }

    @Test
    public void b_optionsSetSoundBackgroundLanguageDrawAndKeepThem() throws Exception {
        open(7);
        assertEquals(3, Phone.screen());
        open(8);
        // Item 8 cycles save flag 3 through 1, 2, 3, 0. The first press (in open) gives 1, and
        // four more FIREs give 2, 3, 0 and then 1 again, which is v % 4 for v = 1 to 5.
        for (int v = 1; v <= 5; v++) {
            assertEquals(v % 4, GameCanvas.readSaveFlag(3));
            if (v < 5) key(Phone.FIRE);
        }
        open(94);
        assertEquals(1, GameCanvas.readSaveFlag(16));
        open(95);
        assertEquals(1, GameCanvas.readSaveFlag(32));
        // Item 10 moves the language to index 1, where string 12 reads "Deutsch".
        open(10);
        assertEquals(1, GameCanvas.languageIndex);
        assertEquals("Deutsch", GameCanvas.strings[12]);
        key(Phone.SOFT_RIGHT);
        assertTrue(c().currentPanel == c().mainMenu);

        // Clears the in-memory values so that the reload below can prove they were stored;
        // loadSaveData returns false when it read saved data.
        GameCanvas.saveFlags = 0;
        GameCanvas.languageIndex = 0;
        assertFalse(c().loadSaveData());
        assertEquals(1, GameCanvas.readSaveFlag(3));
        assertEquals(1, GameCanvas.readSaveFlag(16));
        assertEquals(1, GameCanvas.readSaveFlag(32));
        assertEquals(1, GameCanvas.languageIndex);

        open(7);
        // Pressing item 10 again brings back "English" for string 12, so later tests compare
        // English texts.
        open(10);
        assertEquals("English", GameCanvas.strings[12]);
        key(Phone.SOFT_RIGHT);
    }

    @Test
    public void c_helpShowsRulesOfTenGamesPowerUpsControlsAndScoring() throws Exception {
        open(82);
        open(83);
        // Entry i has messages[i] as its title and messages[62 + i] as its text.
        assertEquals(10, c().currentPanel.items.size());
        for (int i = 0; i < 10; i++) {
            if (i > 0) key(Phone.DOWN);
            key(Phone.FIRE);
            assertEquals(GameCanvas.messages[i], c().currentPanel.title);
            assertEquals(flat(GameCanvas.messages[62 + i]), text());
            key(Phone.SOFT_RIGHT);
        }
        key(Phone.SOFT_RIGHT);
        open(86);
        // The rule text each of these five entries opens with is looked up here, because the
        // indices are not in list order.
        int[] rules = { 62, 66, 64, 65, 69 };
        for (int i = 0; i < 5; i++) {
            if (i > 0) key(Phone.DOWN);
            key(Phone.FIRE);
            assertEquals(GameCanvas.messages[10 + i], c().currentPanel.title);
            String t = text();
            assertTrue(t.startsWith(flat(GameCanvas.messages[rules[i]])));
            // Every power-up text listed for the entry must appear somewhere in it.
            for (int m : GameData.powerUpTextIds[i]) assertTrue(t.contains(GameCanvas.messages[m]));
            key(Phone.SOFT_RIGHT);
        }
        key(Phone.SOFT_RIGHT);
        open(84);
        assertEquals(flat(GameCanvas.messages[91]), text());
        key(Phone.SOFT_RIGHT);
        open(85);
        assertEquals(flat(GameCanvas.messages[152]), text());
        // Two backs: one leaves the help list and one leaves the menu holding it.
        key(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        assertTrue(c().currentPanel == c().mainMenu);
    }

    @Test
    public void d_aboutShowsTextAndManifestVersion() throws Exception {
        Properties manifest = new Properties();
        // The same properties file that Phone.start hands the emulator, so MIDlet-Version matches
        // what the MIDlet reads.
        try (FileInputStream in = new FileInputStream(System.getProperty("midlet.properties"))) {
            manifest.load(in);
        }
        open(92);
        assertEquals(GameCanvas.strings[8], c().currentPanel.title);
        // The about text is messages[153], then strings[25], a colon and the version.
        assertEquals(flat(GameCanvas.messages[153]) + " " + GameCanvas.strings[25] + ": "
                + manifest.getProperty("MIDlet-Version"), text());
        key(Phone.SOFT_RIGHT);
    }

    @Test
    public void e_highScoresListFifteenGamesThenATableOfTenWithSnow() throws Exception {
        open(3);
        assertEquals(32, Phone.screen());
        // Fifteen list entries, the last titled messages[14]; snow is already running on this
        // screen.
        assertEquals(15, c().currentPanel.items.size());
        assertEquals(GameCanvas.messages[14], ((Widget) c().currentPanel.items.elementAt(14)).content);
        assertNotNull(snowflakes());
        // FIRE on the first entry opens screen 9, whose ten rows come from slot 13 of the score
        // arrays.
        key(Phone.FIRE);
        assertEquals(9, Phone.screen());
        assertEquals(GameCanvas.messages[0], c().currentPanel.subtitle);
        assertEquals(10, c().currentPanel.items.size());
        for (int i = 0; i < 10; i++) {
            // Each row is a String[]: rank and name first, score second.
            String[] row = (String[]) ((Widget) c().currentPanel.items.elementAt(i)).content;
            assertEquals(i + 1 + ". " + c().highScoreNames[13][i], row[0]);
            assertEquals(Integer.toString(GameData.defaultHighScores[13][i]), row[1]);
        }
        key(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        // Leaving the tables stops the snow and clears the flakes field.
        assertNull(snowflakes());
    }

    @Test
    public void f1_careerOrPowerGamesWithoutProfileAskThenCreateOne() throws Exception {
        // With no profile, item 88 shows messages[156] instead of its screen.
        open(88);
        assertEquals(27, Phone.screen());
        assertEquals(GameCanvas.messages[156], text());
        key(Phone.SOFT_RIGHT);
        open(87);
        assertEquals(28, Phone.screen());
        // The left soft key leads from screen 28 to screen 23, then FIRE leads to screen 22.
        key(Phone.SOFT_LEFT);
        assertEquals(23, Phone.screen());
        key(Phone.FIRE);
        assertEquals(22, Phone.screen());
        // RIGHT and DOWN on screen 22 leave the value 5 in profileStats[0][1].
        key(Phone.RIGHT, Phone.DOWN, Phone.FIRE);
        assertEquals(16, Phone.screen());
        // Multi-tap entry: '2' once gives A and '6' twice gives N, so the name is "AN".
        key('2', '6', '6', Phone.SOFT_LEFT);
        assertEquals("AN", c().profileNames[0]);
        assertEquals(5, c().profileStats[0][1]);
        assertEquals(0, c().selectedProfile);
        assertTrue(c().currentPanel == c().mainMenu);
    }

    @Test
    public void f2_emptyProfileNameGetsTheDefault() throws Exception {
        open(7);
        open(90);
        // DOWN moves to slot 1; the second FIRE reaches name entry with nothing typed.
        key(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals(16, Phone.screen());
        key(Phone.SOFT_LEFT);
        // An empty name becomes strings[64] followed by the slot number counted from 1, so slot 1
        // gives "…2".
        assertEquals(GameCanvas.strings[64] + "2", c().profileNames[1]);
        assertEquals(1, c().selectedProfile);
    }

    @Test
    public void f3_profileSelectAndDeleteAfterConfirmation() throws Exception {
        open(7);
        open(90);
        // FIRE on slot 0 then FIRE again selects that profile.
        key(Phone.FIRE, Phone.FIRE);
        assertEquals(0, c().selectedProfile);
        open(7);
        open(90);
        // From slot 1, the RIGHT presses reach the action that asks on screen 15.
        key(Phone.DOWN, Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(15, Phone.screen());
        // Declining keeps the profile and returns to screen 23.
        key(Phone.SOFT_RIGHT);
        assertEquals(23, Phone.screen());
        assertNotNull(c().profileNames[1]);
        // Asking again and confirming with the left soft key empties slot 1.
        key(Phone.FIRE, Phone.SOFT_LEFT);
        assertEquals(23, Phone.screen());
        assertNull(c().profileNames[1]);
        // After the reload the slot stays empty, and getProfileName gives strings[64] without a
        // number; slot 0 survives.
        assertFalse(c().loadSaveData());
        assertEquals(GameCanvas.strings[64], c().getProfileName(1));
        assertEquals("AN", c().profileNames[0]);
        key(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        assertTrue(c().currentPanel == c().mainMenu);
    }

    @Test
    public void g_profilesAndHighScoresAreSavedInStoreOpAndReadBack() throws Exception {
        open(81);
        key(Phone.FIRE);
        // FIRE on the first entry of item 81 starts a game; this waits until it is in play.
        Phone.waitFor(() -> c().state == 1 && Level.stage.playing && Level.current != null);
        SolitaireGame game = Level.stage;
        java.lang.reflect.Field score = SolitaireGame.class.getDeclaredField("score");
        score.setAccessible(true);
        // Sets the private score to 5000 by reflection so that it tops the default table.
        score.setInt(game, 5000);
        // These keys end the game and lead to screen 33, where the large snow shows.
        key('#', '4', '5', '*', Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() == 33);
        assertTrue(Snowflakes.useLarge);
        key(Phone.SOFT_LEFT);
        assertEquals(34, Phone.screen());
        key(Phone.SOFT_LEFT);
        assertTrue(c().currentPanel == c().mainMenu);
        // The selected profile's name heads table 13, and the scores are now in record store "op".
        assertEquals("AN", c().highScoreNames[13][0]);
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("op"));

        // Wipes profiles, selection and scores from memory; the reload returns false and brings
        // back all of them from "op".
        c().profileNames[0] = null;
        c().selectedProfile = -1;
        c().resetScores();
        assertFalse(c().loadSaveData());
        assertEquals("AN", c().profileNames[0]);
        assertEquals(0, c().selectedProfile);
        assertEquals(5000, c().highScores[13][0]);
        assertEquals("AN", c().highScoreNames[13][0]);
    }

    @Test
    public void h_landscapeShowsTheWarningAndPortraitGoesOn() throws Exception {
        // A width greater than the height turns landscape mode on and splits strings[55] into the
        // hint lines.
        c().sizeChanged(320, 240);
        assertTrue(c().landscapeMode);
        assertEquals(flat(GameCanvas.strings[55]), String.join(" ", c().landscapeHint));
        c().sizeChanged(240, 320);
        assertFalse(c().landscapeMode);
        int focus = c().mainMenu.focusIndex;
        key(Phone.DOWN);
        // Back in portrait, keys work again: DOWN moves the focus one item, wrapping past the
        // last.
        assertEquals((focus + 1) % c().mainMenu.items.size(), c().mainMenu.focusIndex);
    }

    @Test
    public void i_damagedOrMissingSaveDataGivesDefaultsAndAFreshStart() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("op", true);
        // Overwrites record 1 with five bytes the loader cannot accept.
        byte[] bad = { 5, 0, 0, (byte) 0xFF, (byte) 0xFF };
        rs.setRecord(1, bad, 0, bad.length);
        rs.closeRecordStore();
        // Damaged data still returns false but leaves defaults: no profile and the default top
        // score.
        assertFalse(c().loadSaveData());
        assertNull(c().profileNames[0]);
        assertEquals(GameData.defaultHighScores[13][0], c().highScores[13][0]);

        RecordStore.deleteRecordStore("op");
        RecordStore.openRecordStore("op", true).closeRecordStore();
        // An empty store returns true. Afterwards "op" is no longer listed; listRecordStores
        // returns null when no stores exist.
        assertTrue(c().loadSaveData());
        String[] stores = RecordStore.listRecordStores();
        assertTrue(stores == null || !Arrays.asList(stores).contains("op"));
        // With the store gone, loading still returns true.
        assertTrue(c().loadSaveData());
    }
}
