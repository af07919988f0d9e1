/*
 * Checks that a login the service never answers ends in message 583 once the client gives up, and
 * that L then returns to screen 74.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A service that takes no answer: ServiceClient gives up after 35 s with its message. */
public class OnlineTimeoutTest {
    @BeforeClass
    public static void start() throws Exception {
        Online.start(new String[0]);
    }

    @Test
    public void requestWithoutAnAnswerTimesOutWithTheMessage() throws Exception {
        // The 45000 ms hold outlasts the client's limit, so the message can only come from the
        // timeout.
        Online.hold(45000);
        Online.login("bob", "1111");
        long start = System.currentTimeMillis();
        Thread.sleep(33000);
        assertEquals(Resources.getText(583), Online.dialog());
        // At least 34 s must pass before the dialog text appears, so a message shown early fails
        // the test.
        assertTrue(System.currentTimeMillis() - start >= 34000);
        Emulator.key(Online.L);
        Emulator.waitForScreen(74);
    }
}
