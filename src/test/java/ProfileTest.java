import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Profile creation from the main menu with the JAD's flags (extended): the tour, the welcome,
 * "new character" (80), the look (16) drawn live in the header, the name prompt (90), the camera
 * on the new avatar (1004), the two tips (43, 44) and the map; the profile is saved.
 */
public class ProfileTest {
    private static final int L = Emulator.LEFT_SOFT, R = Emulator.RIGHT_SOFT, S = Emulator.SELECT;

    /** The colour at (x, y) of the screen as the hub paints it now. */
    static int pixel(int x, int y) {
        // 240 × 320 is the size the hub is painted at here.
        Image shot = Image.createImage(240, 320);
        Emulator.hub().paint(shot.getGraphics());
        int[] rgb = new int[1];
        shot.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is dropped so the value compares with a 0xRRGGBB colour.
        return rgb[0] & 0xFFFFFF;
    }

    /** Waits until the hub paints `rgb` at (x, y): panels zoom and the camera pans first. */
    static void waitForPixel(final int x, final int y, final int rgb) throws InterruptedException {
        Emulator.waitFor("colour " + Integer.toHexString(rgb) + " at " + x + "," + y, new Emulator.Condition() {
            public boolean holds() {
                return pixel(x, y) == rgb;
            }
        });
    }

    @Test
    public void newPlayerChoosesALookAndANameAndIsSaved() throws Exception {
        Emulator.start(new String[0]);
        Emulator.toAccountChoice();
        Emulator.key(S);
        Emulator.waitForScreen(16);
        // The header avatar stands at (48, 94); its face is 31 px above the feet.
        waitForPixel(51, 63, 0xF0C8A0);
        Emulator.keys(new int[] {Emulator.RIGHT, Emulator.DOWN, Emulator.RIGHT});
        assertEquals(1, DCBlack.player.generation);
        assertEquals(1, DCBlack.player.variant);
        waitForPixel(51, 63, 0xA06840);
        Emulator.key(R);
        Emulator.waitForScreen(90);
        Emulator.type("Al");
        // Two letters are too few: select keeps the prompt, and no profile is active yet.
        Emulator.key(S);
        assertEquals(90, Emulator.hub().screenId);
        assertFalse(DCBlack.player.isActive());
        Emulator.type("ice");
        Emulator.key(S);
        Emulator.waitForScreen(1004);
        assertTrue(DCBlack.player.isActive());
        Emulator.key(S);
        Emulator.waitForScreen(43);
        Emulator.key(L);
        Emulator.waitForScreen(44);
        Emulator.key(L);
        Emulator.waitForScreen(1001);
        Player saved = new Player();
        // The profile is read back from the saved record, not taken from memory.
        saved.readState(new DataInputStream(new ByteArrayInputStream(Resources.loadBytes("HUB_SAVE"))));
        assertTrue(saved.isActive());
        assertEquals("Alice", saved.name);
        assertEquals(1, saved.generation);
        assertEquals(1, saved.variant);
        // At 86400000 ms a day, lastDay is today as days since the epoch.
        assertEquals((int) (System.currentTimeMillis() / 86400000L), saved.lastDay);
    }
}
