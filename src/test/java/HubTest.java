/*
 * Drives the hub of one running MIDlet with real key presses, then checks screen ids, soft keys,
 * stored records and player fields after each step. All tests share that MIDlet and its record
 * stores, so the name order fixed by the sorter matters: e creates the profile that ea visits and
 * f wipes, and z ends the MIDlet, so it has to sort last. Each step waits on a screen id through
 * Emulator.waitForScreen, which fails after its timeout instead of hanging.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/**
 * The hub's menus through the real controller and keys: each test starts and ends on the main
 * menu 74, rows (with the JAD's flags) 0 link, 1 play, 2 town, 3 statistics, 4 invite, 5 settings,
 * 6 help, 7 about; the exit test runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HubTest {
    private static final int L = Emulator.LEFT_SOFT, R = Emulator.RIGHT_SOFT, S = Emulator.SELECT, D = Emulator.DOWN;

    /**
     * Started once for the whole class, so a test begins wherever the previous one left the hub,
     * which by convention is the main menu 74.
     */
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(new String[0]);
        Emulator.waitForScreen(74);
    }

    /**
     * Presses down until the cursor is on the row, then selects it; Emulator.choose fails after 20
     * presses if the row is never reached.
     */
    private static void row(int row) throws Exception {
        Emulator.choose(row);
    }

    @Test
    public void a_helpTopicsAndAbout() throws Exception {
        // Help goes to 75, selecting a topic opens 26, and each right soft key press steps back
        // one screen.
        row(6);
        Emulator.waitForScreen(75);
        Emulator.key(S);
        Emulator.waitForScreen(26);
        Emulator.key(R);
        Emulator.waitForScreen(75);
        Emulator.key(R);
        Emulator.waitForScreen(74);
        row(7);
        Emulator.waitForScreen(17);
        Emulator.key(R);
        Emulator.waitForScreen(74);
    }

    @Test
    public void b_linkScreenOffersTheConfiguredLink() throws Exception {
        row(0);
        Emulator.waitForScreen(70);
        // The link screen registers command 20 on the left soft key.
        assertEquals(20, Resources.getSoftKey(0));
        Emulator.key(R);
        Emulator.waitForScreen(74);
    }

    @Test
    public void c_settingsVolumeTableRulesAndSave() throws Exception {
        row(5);
        Emulator.waitForScreen(78);
        int volume = Resources.getVolume();
        // The left key lowers the volume at once, while the settings screen is still open.
        Emulator.key(Emulator.LEFT);
        assertEquals(volume - 1, Resources.getVolume());
        int rules = Blackjack.tableRule;
        // Two downs reach the rules row, and right flips the rule, so a rule of 0 becomes 1 and 1
        // becomes 0.
        Emulator.keys(new int[] {D, D, Emulator.RIGHT});
        assertEquals(1 - rules, Blackjack.tableRule);
        // The rule is stored at once: the first int of the module's settings record.
        assertEquals(1 - rules, new DataInputStream(new ByteArrayInputStream(Resources.loadBytes("GAME_SETS"))).readInt());
        Emulator.key(R);
        Emulator.waitForScreen(74);
        // The volume is written only on leaving the settings, into the first byte of HUB_SETS.
        assertEquals(volume - 1, Resources.loadBytes("HUB_SETS")[0]);
    }

    @Test
    public void d_pauseAndResumeReturnToTheScreen() throws Exception {
        row(6);
        Emulator.waitForScreen(75);
        // A pause followed by a resume shows screen 99 and remembers 75 in savedScreen; the left
        // soft key returns there.
        MIDletBridge.getMIDletAccess(DCBlack.instance).pauseApp();
        MIDletBridge.getMIDletAccess(DCBlack.instance).startApp();
        Emulator.waitForScreen(99);
        assertEquals(75, Emulator.hub().savedScreen);
        Emulator.key(L);
        Emulator.waitForScreen(75);
        Emulator.key(R);
        Emulator.waitForScreen(74);
    }

    @Test
    public void e_townMapMovesBetweenSpotsAndOpensThem() throws Exception {
        // createProfile ends on the town map 1001, where the soft keys hold commands 0 and 13.
        Emulator.createProfile("Alice");
        Emulator.waitForScreen(1001);
        assertEquals(0, Resources.getSoftKey(0));
        assertEquals(13, Resources.getSoftKey(1));
        // Right from the card table is the trophies spot (4), which needs the profile just made.
        assertEquals(0, Emulator.spot());
        Emulator.goToSpot(4);
        Emulator.waitForScreen(85);
        Emulator.key(R);
        Emulator.waitForScreen(1001);
        Emulator.key(R);
        Emulator.waitForScreen(74);
        assertNotNull(Resources.loadBytes("HUB_SAVE"));
    }

    @Test
    public void ea_dayGapNoticeAfterDaysAway() throws Exception {
        row(2);
        Emulator.waitForScreen(1001);
        Emulator.goToSpot(4);
        Emulator.waitForScreen(85);
        // Leaving a spot goes back to the map, which first checks the days since the last visit.
        int today = DCBlack.player.lastDay;
        // Moving lastDay ten days back makes the return to the map show notice 65 first, which
        // also sets lastDay back to today.
        DCBlack.player.lastDay = today - 10;
        Emulator.key(R);
        Emulator.waitForScreen(65);
        assertEquals(today, DCBlack.player.lastDay);
        Emulator.key(L);
        Emulator.waitForScreen(1001);
        Emulator.key(R);
        Emulator.waitForScreen(74);
    }

    @Test
    public void f_resetWipesTheProfile() throws Exception {
        Emulator.resetGame();
        assertFalse(DCBlack.player.isActive());
        assertNull(Resources.loadBytes("HUB_SAVE"));
    }

    @Test
    public void z_exitQuestionEndsTheMidlet() throws Exception {
        // Right soft on the main menu opens the exit question 46; right soft declines it, and left
        // soft accepts and sets exitRequested.
        Emulator.key(R);
        Emulator.waitForScreen(46);
        Emulator.key(R);
        Emulator.waitForScreen(74);
        Emulator.key(R);
        Emulator.waitForScreen(46);
        Emulator.key(L);
        assertTrue(DCBlack.instance.exitRequested);
    }
}
