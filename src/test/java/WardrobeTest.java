import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * The wardrobe (map spot 2): the category lists 11-15 slide with left and right, an unlocked
 * item is equipped and worn in the header, a locked one shows notice 104, and leaving with a
 * change asks to go online (20); "no" returns to the map and the change is saved.
 */
public class WardrobeTest {
    private static final int R = Emulator.RIGHT_SOFT;

    @Test
    public void capIsEquippedShownAndSaved() throws Exception {
        // Each run starts a fresh hub with a new profile.
        Emulator.start(new String[0]);
        Emulator.createProfile("Alice");
        Emulator.keys(new int[] {Emulator.UP, Emulator.SELECT});
        Emulator.waitForScreen(11);
        Emulator.key(Emulator.RIGHT);
        Emulator.waitForScreen(12);
        Emulator.key(Emulator.LEFT);
        Emulator.waitForScreen(11);
        // Hats: row 1 no hat (worn), row 2 the cap (item 5), row 3 the straw hat (locked).
        ProfileTest.waitForPixel(51, 63, 0xF0C8A0);
        // The cap's colour must be absent from the header before the cap is chosen.
        assertTrue(ProfileTest.pixel(48, 52) != 0xC83C38);
        Emulator.choose(2);
        assertEquals(5, DCBlack.player.getSlot(0));
        ProfileTest.waitForPixel(48, 52, 0xC83C38);
        Emulator.choose(3);
        // The locked straw hat shows notice 104; the slot check below shows it was not equipped.
        Emulator.waitForScreen(104);
        Emulator.key(R);
        Emulator.waitForScreen(11);
        assertEquals(5, DCBlack.player.getSlot(0));
        Emulator.key(R);
        Emulator.waitForScreen(20);
        // Answers "no" to going online, which returns to the map (1001).
        Emulator.key(R);
        Emulator.waitForScreen(1001);
        Player saved = new Player();
        // The equipped cap must have been written to the save.
        saved.readState(new DataInputStream(new ByteArrayInputStream(Resources.loadBytes("HUB_SAVE"))));
        assertEquals(5, saved.getSlot(0));
    }
}
