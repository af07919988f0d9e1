/*
 * Runs scripted games in the emulator and reads private GameScreen fields by reflection to check
 * what each statistics page holds. The methods run in name order, so the reset test runs after the
 * round played in the first test and must see its counts wiped.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The module's statistics view as the hub opens it (main menu row "Statistics", the hub's state
 * 3): the overview page and the three charts of the rounds played, cycled with select and left
 * with back; and the hub's reset, which wipes them with the progress.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StatisticsTest {
    private static final int L = Emulator.LEFT_SOFT, R = Emulator.RIGHT_SOFT, S = Emulator.SELECT;

    @BeforeClass
    public static void start() throws Exception {
        // This start flag makes the hub reach screen 74 directly, and every later step relies on
        // starting there.
        Emulator.start(new String[] {"DCBlack-skipTutorial: true"});
        Emulator.waitForScreen(74);
    }

    /**
     * Reads a private field of the card module's current screen by reflection, so its arrays and
     * menus can be checked without drawing.
     */
    private static Object view(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(CardModule.screen());
    }

    /**
     * Polls until the module is in state 5 and BaseScreen's static selectedIndex equals the page;
     * both are checked because a page index alone could still belong to another screen.
     */
    private static void waitForPage(final int page) throws InterruptedException {
        Emulator.waitFor("statistics page " + page, new Emulator.Condition() {
            public boolean holds() {
                return CardModule.screen().state == 5 && BaseScreen.selectedIndex == page;
            }
        });
    }

    private static String overviewLine(int row) throws Exception {
        return ((Menu) view("infoPanel")).getText(row);
    }

    @Test
    public void a_theViewCountsTheRoundsPlayedOnItsFourPages() throws Exception {
        // One round at the beginner table: 19 against the dealer's 18.
        CardModule.sitAtBeginnerTable();
        Blackjack.showOtherTurns = false;
        CardModule.deal(CardModule.cards(new int[] {10, 9, 10, 9, 10, 9, 10, 9, 10, 9, 10, 9, 10, 8}));
        Emulator.key(S);
        CardModule.waitForPhase(10);
        Emulator.keys(new int[] {Emulator.DOWN, S});
        CardModule.waitForState(24);
        Emulator.key(R);
        Emulator.key(R);
        Emulator.waitForScreen(74);

        Emulator.choose(3);
        waitForPage(0);
        assertEquals("Rounds played: 1", overviewLine(6));
        assertEquals("Hands played: 1", overviewLine(7));
        assertEquals("Hands won: 100 percent", overviewLine(8));
        Emulator.key(S);
        waitForPage(1);
        // Busts, other losses, pushes, wins.
        assertEquals("[0, 0, 0, 1]", java.util.Arrays.toString((int[]) view("infoValues")));
        Emulator.key(S);
        waitForPage(2);
        // Index 19 - 4 = 15 holds the player's total of 19, so slot 0 of this chart stands for a
        // total of 4.
        assertEquals(1, ((int[]) view("infoValues"))[19 - 4]);
        Emulator.key(S);
        waitForPage(3);
        assertEquals(1, ((int[]) view("infoValues"))[19 - 4]);
        Emulator.key(S);
        // A fourth select after page 3 wraps back to page 0.
        waitForPage(0);
        Emulator.key(R);
        Emulator.waitForScreen(74);
    }

    @Test
    public void b_theHubsResetWipesTheStatisticsAndTheProgress() throws Exception {
        // Reads the game's statics straight after the reset, before any view can redraw from them.
        Emulator.resetGame();
        assertEquals(0, Blackjack.stats[48]);
        assertEquals(20, Blackjack.bankroll);
        // Reopening the view checks that the overview also reads its rounds from the wiped
        // counters.
        Emulator.choose(3);
        waitForPage(0);
        assertEquals("Rounds played: 0", overviewLine(6));
        Emulator.key(R);
        Emulator.waitForScreen(74);
    }
}
