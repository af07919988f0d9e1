import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The card module as the controller runs it from the hub's "play" row, keys in and GameScreen's
 * states and chips out: the module menu, the free-play tables, a round with its bets, the in-game
 * menu with its panels, the pause overlay and continuing a saved round. The first start's
 * tutorial is skipped by the JAD flag (CareerTest plays it).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CardGameTest {
    /**
     * Soft keys and select as the emulator sends them; the tests below press only these and the
     * arrows.
     */
    private static final int L = Emulator.LEFT_SOFT, R = Emulator.RIGHT_SOFT, S = Emulator.SELECT,
        UP = Emulator.UP, DOWN = Emulator.DOWN;

    @BeforeClass
    public static void start() throws Exception {
        // The flag skips the first start's tutorial, so the module opens straight on its menu.
        Emulator.start(new String[] {"DCBlack-skipTutorial: true"});
        Emulator.waitForScreen(74);
    }

    /**
     * Reads the value of each of the first `rows` rows of state `st`'s widget, so a menu can be
     * compared as one string.
     */
    private static int[] rowValues(int st, int rows) {
        int[] v = new int[rows];
        for (int i = 0; i < rows; i++) {
            v[i] = CardModule.widget(st).getValue(i);
        }
        return v;
    }

    @Test
    public void a_playRowRunsTheModuleAndBackReturnsToTheMainMenu() throws Exception {
        Emulator.choose(1);
        CardModule.waitForState(0);
        // This is the screen's own state field, not the stack top that CardModule.state() reads.
        assertEquals(2, CardModule.screen().state);
        // No saved round yet: no "continue" row.
        assertEquals("[29, 30, 31, 232]", java.util.Arrays.toString(rowValues(0, 4)));
        Emulator.key(R);
        Emulator.waitForScreen(74);
        // Leaving the module empties GameScreen's stack, which CardModule.state() reports as -1.
        assertEquals(-1, CardModule.state());
    }

    @Test
    public void b_freePlayTablesLockedNoticeTopUpAndGoal() throws Exception {
        Emulator.choose(1);
        CardModule.waitForState(0);
        CardModule.choose(0);
        CardModule.waitForState(1);
        Menu tables = CardModule.widget(1);
        // Rows 4 and 5 carry item state 1; the others carry 0.
        for (int row = 0; row < 6; row++) {
            assertEquals("row " + row, row >= 4 ? 1 : 0, tables.getItemState(row));
        }
        // The lines above the list tell of the row the cursor moves to as the key goes down.
        String first = ((String[]) CardModule.field("helpLines"))[1];
        // The key stays down while the help lines are compared; it is released only after the
        // check.
        CardModule.press(DOWN);
        assertFalse(first.equals(((String[]) CardModule.field("helpLines"))[1]));
        CardModule.release(DOWN);
        // A row with item state 1 opens state 3 instead of a table, and the right soft key leads
        // back to the list.
        CardModule.choose(4);
        CardModule.waitForState(3);
        Emulator.key(R);
        CardModule.waitForState(1);
        // The classic table needs 500 chips; the new bankroll of 20 is topped up.
        assertEquals(20, Blackjack.bankroll);
        CardModule.choose(1);
        CardModule.waitForState(4);
        assertEquals(500, Blackjack.bankroll);
        // The top-up is recorded as the difference: 500 - 20 = 480.
        assertEquals(480, Blackjack.bonus);
        Emulator.key(S);
        CardModule.waitForState(17);
        Emulator.key(S);
        CardModule.waitForPhase(1);
        Blackjack g = CardModule.game();
        assertEquals(0, Blackjack.mode);
        // Six seats, of which the player holds one.
        assertEquals(6, g.playerCount);
        assertEquals(500, g.getPlayerChips());
    }

    @Test
    public void c_betsRampWhileHeldThenARoundIsDealtPlayedAndSettled() throws Exception {
        Blackjack g = CardModule.game();
        int me = g.humanSeat;
        // Other seats' moves are not shown (the pause overlay's option, as test e sets it).
        Blackjack.showOtherTurns = false;
        // A new round opens with a bet of 25 on your seat.
        assertEquals(25, g.getBet(me));
        CardModule.press(UP);
        // Holding UP for 800 ms ramps the bet past single steps, so the held value lands between
        // 50 and 250.
        Thread.sleep(800);
        CardModule.release(UP);
        int held = g.getBet(me);
        assertTrue("held " + held, held > 50 && held < 250);
        // Once the key is released, the bet no longer changes.
        Thread.sleep(500);
        assertEquals(held, g.getBet(me));
        // Single taps bring the bet back to 25, so the chip counts below follow from bets of 25.
        while (g.getBet(me) > 25) {
            Emulator.key(DOWN);
        }
        // A side bet on the seat to the left.
        Emulator.keys(new int[] {Emulator.LEFT, UP});
        assertEquals(25, g.getBet(me - 1));
        // Five seats stand on 19, you get 10 and 6, the dealer 10; you hit a 3, the dealer a 7.
        CardModule.deal(CardModule.cards(new int[] {10, 9, 10, 9, 10, 9, 10, 9, 10, 9, 10, 6, 10, 3, 7}));
        Emulator.key(S);
        CardModule.waitForPhase(10);
        // Both bets are taken at the deal: 500 - 25 - 25 = 450.
        assertEquals(450, g.getPlayerChips());
        assertEquals(16, g.getTotal(me, 0));
        // Select takes the first action, a hit: 10 + 6 + 3 = 19.
        Emulator.key(S);
        CardModule.waitForPhase(10);
        assertEquals(19, g.getTotal(me, 0));
        // The second row stands, and the dealer then draws to 10 + 7 = 17.
        Emulator.keys(new int[] {DOWN, S});
        CardModule.waitForState(24);
        assertEquals(17, g.getTotal(-1, 0));
        // Own bet won, side bet on 19 won: 450 + 50 + 50.
        assertEquals(550, g.getPlayerChips());
        assertEquals(1, Blackjack.stats[48]);
        // Select skips the wait after the round and the status pages.
        Emulator.key(S);
        CardModule.waitForState(16);
        Emulator.key(S);
        CardModule.waitForPhase(1);
        assertEquals(2, g.round);
    }

    @Test
    public void d_inGameMenuPanelsAndHintKeys() throws Exception {
        Emulator.key(L);
        CardModule.waitForState(27);
        // The in-game menu has five rows, and each opens the panel at the same index of `panels`.
        assertEquals("[52, 54, 11, 13, 55]", java.util.Arrays.toString(rowValues(27, 5)));
        int[] panels = {28, 30, 31, 32, 33};
        for (int row = 0; row < 5; row++) {
            CardModule.choose(row);
            CardModule.waitForState(panels[row]);
            Emulator.key(L);
            CardModule.waitForState(27);
        }
        Emulator.key(R);
        CardModule.waitForState(18);
        // Number keys open a panel from the table directly ('1' opens 28, '7' opens 30), and the
        // same key closes it again.
        Emulator.key('1');
        CardModule.waitForState(28);
        // Advice is given on your own turn only.
        assertEquals(Resources.getText(58), CardModule.widget(28).getText(0));
        Emulator.key('1');
        CardModule.waitForState(18);
        Emulator.key('7');
        CardModule.waitForState(30);
        Emulator.key('7');
        CardModule.waitForState(18);
    }

    /**
     * Moves the pause overlay's cursor to `row` using DOWN only.
     */
    private static void overlayRow(int row) throws InterruptedException {
        while (CardModule.screen().menuStage.selected != row) {
            Emulator.key(DOWN);
        }
    }

    @Test
    public void e_pauseOverlayResumeVolumeHintsAndQuitToResults() throws Exception {
        // During the game, the right soft key opens the pause overlay.
        Emulator.key(R);
        assertTrue(CardModule.screen().inOverlay);
        assertEquals(0, Resources.getSoftKey(0));
        assertEquals(13, Resources.getSoftKey(1));
        Emulator.key(S);
        assertFalse(CardModule.screen().inOverlay);
        CardModule.waitForState(18);
        // A minute without input pauses too.
        CardModule.game().idleTime = 59900;
        Emulator.waitFor("the idle pause", new Emulator.Condition() {
            public boolean holds() {
                return CardModule.screen().inOverlay;
            }
        });
        int volume = Resources.getVolume();
        overlayRow(4);
        // Row 4 is the volume; LEFT lowers it by one step.
        Emulator.key(Emulator.LEFT);
        assertEquals(volume - 1, Resources.getVolume());
        overlayRow(7);
        // Row 7 sets whether other seats' moves are shown: RIGHT turns it off, LEFT turns it on.
        Emulator.key(Emulator.RIGHT);
        assertFalse(Blackjack.showOtherTurns);
        Emulator.key(Emulator.LEFT);
        assertTrue(Blackjack.showOtherTurns);
        // Row 8 quits, which from a round leads to the results in state 19.
        overlayRow(8);
        Emulator.key(S);
        CardModule.waitForState(19);
        assertFalse(CardModule.screen().inOverlay);
        // Quitting ends the game: the results; quitting there too goes to the menu, without a
        // saved round.
        CardModule.game().idleTime = 59900;
        Emulator.waitFor("the idle pause", new Emulator.Condition() {
            public boolean holds() {
                return CardModule.screen().inOverlay;
            }
        });
        overlayRow(8);
        Emulator.key(S);
        CardModule.waitForState(0);
        assertNull(CardModule.screen().saveData);
        // The first row is 29 again, not the 32 of a saved round (see test f).
        assertEquals(29, CardModule.widget(0).getValue(0));
    }

    @Test
    public void f_leavingARunningRoundSavesItAndContinueRestoresIt() throws Exception {
        CardModule.choose(0);
        CardModule.waitForState(1);
        CardModule.choose(1);
        CardModule.waitForState(17);
        Emulator.key(S);
        CardModule.waitForPhase(1);
        Blackjack g = CardModule.game();
        // Five seats on 19, you 10 and 6, the dealer 10, and a 7 left on top for the dealer.
        CardModule.deal(CardModule.cards(new int[] {10, 9, 10, 9, 10, 9, 10, 9, 10, 9, 10, 6, 10, 7}));
        Emulator.key(S);
        CardModule.waitForPhase(10);
        int chips = g.getPlayerChips();
        // The first right soft key pauses; the second leaves for the hub during your turn, which
        // writes GAME_SAVE.
        Emulator.key(R);
        Emulator.key(R);
        Emulator.waitForScreen(74);
        assertNotNull(Resources.loadBytes("GAME_SAVE"));
        Emulator.choose(1);
        CardModule.waitForState(0);
        // With a saved round, the first row reads 32, the "continue" row.
        assertEquals(32, CardModule.widget(0).getValue(0));
        CardModule.choose(0);
        // Continuing goes straight back to your turn with the saved hands.
        CardModule.waitForPhase(10);
        g = CardModule.game();
        assertEquals(chips, g.getPlayerChips());
        assertEquals(16, g.getTotal(g.humanSeat, 0));
        assertEquals(10, g.getTotal(-1, 0));
        Emulator.keys(new int[] {DOWN, S});
        CardModule.waitForState(24);
        // The dealer draws the 7 dealt before saving, so the order of the shoe came back with the
        // round.
        assertEquals(17, g.getTotal(-1, 0));
        // The bet was taken at the deal, so losing 16 against 17 leaves the chips unchanged.
        assertEquals(chips, g.getPlayerChips());
    }
}
