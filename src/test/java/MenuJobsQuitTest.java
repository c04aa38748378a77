/*
 * Boots to the main menu and opens screen 19 with the right soft key, then backs out once to check
 * that nothing changed. It opens the screen again and confirms, then expects gamePhase -1 and the
 * game thread to stop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit ends the MIDlet: its own phone, as nothing runs after it. */
public class MenuJobsQuitTest {

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        GameCanvas c = Phone.boot();
        MenuJobsTest.key(Phone.SOFT_RIGHT);
        assertEquals(19, Phone.screen());
        assertEquals(GameCanvas.strings[54], MenuJobsTest.text());
        MenuJobsTest.key(Phone.SOFT_RIGHT);
        assertTrue(c.currentPanel == c.mainMenu);
        assertEquals(3, c.gamePhase);
        MenuJobsTest.key(Phone.SOFT_RIGHT, Phone.SOFT_LEFT);
        assertEquals(-1, c.gamePhase);
        Phone.waitFor(() -> !GameCanvas.gameThread.isAlive());
    }
}
