/*
 * Boots to the main menu, fires the item tagged 18 and confirms the question it shows. It then
 * checks that the MIDlet ends and that the manifest's Portal-URL reaches the emulator's message
 * listener.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** More games hands the portal URL of the manifest to the phone and ends the MIDlet: its own phone. */
public class MenuJobsMoreGamesTest {

    @Test
    public void moreGamesAsksThenOpensThePortalAndEnds() throws Exception {
        Properties manifest = new Properties();
        try (FileInputStream in = new FileInputStream(System.getProperty("midlet.properties"))) {
            manifest.load(in);
        }
        // StringBuffer appends are synchronized, so the listener can append from emulator threads
        // while waitFor reads the buffer.
        StringBuffer requests = new StringBuffer();
        Message.addListener((level, title, text, error) -> requests.append(text));
        GameCanvas c = Phone.boot();
        MenuJobsTest.open(18);
        assertEquals(8, Phone.screen());
        assertEquals(GameCanvas.strings[42], MenuJobsTest.text());
        // The left soft key confirms: gamePhase drops to -1 at once, before the portal request
        // shows up among the messages.
        MenuJobsTest.key(Phone.SOFT_LEFT);
        assertEquals(-1, c.gamePhase);
        Phone.waitFor(() -> requests.indexOf(manifest.getProperty("Portal-URL")) >= 0);
        assertTrue(manifest.getProperty("Portal-URL").startsWith("http://localhost/"));
    }
}
