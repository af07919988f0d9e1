/*
 * Drives the hub through refused, cancelled and failing online requests. Tests run in name order
 * and share one emulator, so each starts from the screen and login state the previous one left.
 * start() launches once and registers Bob with PIN 1111 in cafe Bobs. Online.hold keeps the
 * service from answering for the given milliseconds, so a request is still running while keys are
 * pressed. playCards sets off the background report, which the busy screen or a sync then meets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Busy, cancel and errors: a refused login, a cancelled one, the report a cafe member's card game
 * sends in the background (the busy screen cancels it, a sync may overtake it) and an
 * unreachable service. The stand-in is held (it answers nothing) to keep a request running.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineErrorsTest {
    /**
     * Key codes are copied from Online so every key press here matches what that helper expects.
     */
    private static final int L = Online.L, R = Online.R, S = Online.S;

    @BeforeClass
    public static void start() throws Exception {
        Online.start(new String[] {"DCBlack-skipTutorial: true"});
        // PIN 1111 is the right one for the logins below; test a uses 9999 to get the refusal.
        Online.account("Bob", "1111", "Bobs");
    }

    /** Into the card table's menu and back out: a cafe member then reports in the background. */
    private static void playCards() throws Exception {
        Online.spot(0);
        Emulator.key(S);
        Emulator.key(R);
        Emulator.waitForScreen(1001);
        // The report must already be running when this returns, because the tests after it count
        // on busy being set.
        assertTrue(DCBlack.busy);
    }

    private static void sync() throws Exception {
        Online.community();
        Emulator.choose(3);
        Emulator.waitForScreen(69);
        Emulator.key(L);
    }

    @Test
    public void a_refusedLoginShowsTheServicesMessage() throws Exception {
        // 9999 differs from the 1111 set in start(), so the service refuses and its own text
        // reaches the dialog.
        Online.login("bob", "9999");
        assertEquals("Wrong PIN.", Online.dialog());
        Emulator.key(L);
        Emulator.waitForScreen(74);
        // A refused login must leave no active player behind.
        assertFalse(DCBlack.player.isActive());
    }

    @Test
    public void b_cancelEndsALoadingRequest() throws Exception {
        // The 2000 ms hold keeps the login open, so state 2 and soft key 11 can be checked before
        // R cancels it.
        Online.hold(2000);
        Online.login("bob", "1111");
        assertEquals(2, Online.request().state);
        assertEquals(11, Resources.getSoftKey(1));
        Emulator.key(R);
        assertEquals(Resources.getText(379), Online.dialog());
        Emulator.key(L);
        Emulator.waitForScreen(74);
        // Sleeping out the whole hold lets any late answer arrive; the player staying inactive
        // shows the cancelled request was not applied.
        Thread.sleep(2000);
        assertFalse(DCBlack.player.isActive());
    }

    @Test
    public void c_busyScreenCancelsTheBackgroundReport() throws Exception {
        Online.login("bob", "1111");
        Online.skipTour();
        // With a 5000 ms hold the report could only end on its own after about 5 s, so ending
        // within 3000 ms below shows that leaving screen 101 cancelled it.
        Online.hold(5000);
        playCards();
        Online.community();
        Emulator.choose(4);
        Emulator.waitForScreen(101);
        Emulator.key(L);
        long start = System.currentTimeMillis();
        Emulator.waitFor("the report to end", new Emulator.Condition() {
            public boolean holds() {
                return !DCBlack.busy;
            }
        });
        assertTrue(System.currentTimeMillis() - start < 3000);
    }

    @Test
    public void d_syncOvertakingTheReportLeavesTheHubFree() throws Exception {
        // A 3000 ms hold keeps the report running while the sync starts; the sync must still reach
        // screen 100 and leave busy cleared.
        Online.hold(3000);
        playCards();
        sync();
        Emulator.waitForScreen(100);
        assertFalse(DCBlack.busy);
        Emulator.key(L);
        Online.community();
        Emulator.choose(4);
        Emulator.waitForScreen(67);
        Emulator.key(R);
        Emulator.waitForScreen(68);
        Emulator.key(R);
    }

    @Test
    public void e_cancelOnTheBusyScreenAfterTheReportEndedCancelsNothingLater() throws Exception {
        Online.hold(3000);
        playCards();
        Online.community();
        Emulator.choose(4);
        Emulator.waitForScreen(101);
        // This waits until the report is over before L is pressed, so the cancel has nothing to
        // end, and the sync after it must still complete.
        Emulator.waitFor("the report to end", new Emulator.Condition() {
            public boolean holds() {
                return !DCBlack.busy;
            }
        });
        Emulator.key(L);
        sync();
        Emulator.waitForScreen(100);
        Emulator.key(L);
    }

    @Test
    public void f_unreachableServiceShowsTheMessageAndTheHubStaysUsable() throws Exception {
        // The server is stopped, so this test has to come last in name order; text 583 is the
        // message for a service that cannot be reached.
        Online.server.stop();
        sync();
        assertEquals(Resources.getText(583), Online.dialog());
        Emulator.key(L);
        // Opening the community menu again shows the hub still accepts input after the failure.
        Online.community();
    }
}
