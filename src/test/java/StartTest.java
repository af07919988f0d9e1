import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start: the controller loads the hub to its first screen and keys reach the main menu. */
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(new String[0]);
    }

    @Test
    public void newPlayerReachesMainMenuAndOpensARow() throws Exception {
        Emulator.waitForScreen(74);
        // Rows with the JAD's flags: link, play, town, extras, invite, settings, help, about.
        Emulator.keys(new int[] {Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.SELECT});
        // Five DOWNs from the first row select the sixth row, settings in the list above, which
        // opens screen 78.
        Emulator.waitForScreen(78);
        assertEquals(78, Emulator.hub().screenId);
    }
}
