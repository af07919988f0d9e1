import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Trophies (map spot 4, screen 85) in Bob's cafe: "my trophies" (48) lists what the card game
 * handed on since the hub was built, the cafe list (86) has a list per member with trophies, and
 * the shop row reports state 17, which the controller answers through the store's billing.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrophyTest {
    private static final int L = Emulator.LEFT_SOFT, R = Emulator.RIGHT_SOFT;

    @BeforeClass
    public static void start() throws Exception {
        // Starts from the hub inside Bob's cafe, as QuizTest sets it up.
        QuizTest.startInBobsCafe();
    }

    /**
     * Reads the hub's private widget array, which is indexed by screen id.
     */
    private static String row(int screen, int row) throws Exception {
        java.lang.reflect.Field f = AssetRegistry.class.getDeclaredField("widgets");
        f.setAccessible(true);
        return ((Menu[]) f.get(Emulator.hub()))[screen].getText(row);
    }

    @Test
    public void a_listsShowTheTrophiesOfThePlayerAndOfBob() throws Exception {
        // Two "High Roller" rewards of the card game, as the controller hands them on.
        DCBlack.player.incrementCount(1);
        // Two increments of reward 1 are shown as one row with the count 2.
        DCBlack.player.incrementCount(1);
        Emulator.keys(new int[] {Emulator.RIGHT, Emulator.SELECT});
        Emulator.waitForScreen(85);
        Emulator.choose(1);
        Emulator.waitForScreen(86);
        Emulator.choose(0);
        Emulator.waitForScreen(48);
        assertEquals("High Roller (2)", row(48, 0));
        Emulator.key(R);
        Emulator.waitForScreen(86);
        Emulator.choose(1);
        Emulator.waitForScreen(49);
        assertEquals("Table Rookie (1)", row(49, 0));
        Emulator.key(R);
        Emulator.waitForScreen(86);
        Emulator.key(R);
        Emulator.waitForScreen(85);
    }

    /** Opens the shop row (state 17) and waits for the controller's note, then closes it. */
    private static void shop(boolean paid) throws Exception {
        // Set before the row is opened, since the store's answer is taken when the shop row is
        // chosen.
        Billing.paid = paid;
        Emulator.choose(0);
        Emulator.waitFor("the shop's note", new Emulator.Condition() {
            public boolean holds() {
                return Resources.getSoftKey(0) == 1;
            }
        });
    }

    private static void closeNote() throws Exception {
        Emulator.key(L);
        Emulator.waitFor("screen 85 again", new Emulator.Condition() {
            public boolean holds() {
                return Resources.getSoftKey(1) == 5 && Emulator.hub().screenId == 85;
            }
        });
    }

    @Test
    public void b_shopAddsPointsOnlyWhenPaid() throws Exception {
        shop(false);
        assertEquals(0, DCBlack.player.pendingBonus);
        closeNote();
        shop(true);
        // A paid purchase adds 500 points.
        assertEquals(500, DCBlack.player.pendingBonus);
        Player saved = new Player();
        // Reads the saved bytes back into a new Player, which shows the points were written to
        // storage as well as held in memory.
        saved.readState(new DataInputStream(new ByteArrayInputStream(Resources.loadBytes("HUB_SAVE"))));
        assertEquals(500, saved.pendingBonus);
        closeNote();
    }
}
