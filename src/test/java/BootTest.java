import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;

public class BootTest {
    @Test
    public void firstStartShowsTheLanguagePicker() throws Exception {
        // A fresh start stops on screen 7, the screen this test takes for the language picker,
        // before any menu.
        Phone.start();
        assertEquals(7, Phone.screen());
    }

    /** The sound table read at boot: a generic entry is passed over whole and an effect id (5 up) is mapped. */
    @Test
    public void theSoundTableMapsEffectIdsAndSkipsGenericEntries() throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        d.writeShort(2);
        d.writeByte(5); d.writeByte(60); d.writeShort(500); d.writeByte(100); // generic, mapped to id 9
        d.writeShort(1); d.writeByte(9); d.writeShort(0);
        d.writeByte(4); d.writeShort(0); d.writeByte(0); // no sound data, MIME midi, mapped to ids 1 and 5
        d.writeShort(2); d.writeByte(1); d.writeByte(5); d.writeShort(0);
        SoundPlayer.readSounds(new DataInputStream(new ByteArrayInputStream(bo.toByteArray())));
        // soundMap is a static field not open to the test, so it is read by reflection; get(null)
        // needs no instance.
        Field f = SoundPlayer.class.getDeclaredField("soundMap");
        f.setAccessible(true);
        int[] map = (int[]) f.get(null);
        // Id 9 of the generic entry stays 0, while ids 1 and 5 both read 1.
        assertEquals("0 1 1", map[9] + " " + map[1] + " " + map[5]);
    }
}
