import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootTest {
    @Test
    public void firstStartShowsTheLanguagePicker() throws Exception {
        Phone.start();
        assertEquals(7, Phone.screen());
    }
}
