import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tutorial on the first start and the career, through GameScreen as the controller runs it,
 * and what the module hands on to the hub when it is left. A level is played from its intro to
 * its last round; to reach the last round at once the test moves the round counter there (and
 * gives you the lead where the goal is a rank).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
    /**
     * Short aliases for the emulator's key codes; every step below goes through the controller's
     * own key handling.
     */
    private static final int L = Emulator.LEFT_SOFT, R = Emulator.RIGHT_SOFT, S = Emulator.SELECT,
        DOWN = Emulator.DOWN;

    /**
     * One MIDlet serves the whole class and the tests run in name order, so each test starts where
     * the one before it ended.
     */
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(new String[0]);
        Emulator.waitForScreen(74);
    }

    /**
     * The overlay opens on the right soft key, and the cursor walks down to row 8 before
     * selecting. The loop stops only once row 8 is reached.
     */
    private static void quitByOverlay() throws InterruptedException {
        Emulator.key(R);
        while (CardModule.screen().menuStage.selected != 8) {
            Emulator.key(DOWN);
        }
        Emulator.key(S);
    }

    @Test
    public void a_theFirstStartPlaysTheTutorialWithItsHintsAndItsMenuRowStartsItAgain() throws Exception {
        // Row 1 of the main menu 74 is play; on the first start it opens the tutorial.
        Emulator.choose(1);
        CardModule.waitForState(26);
        assertTrue(Blackjack.isSpecialRound());
        assertTrue(CardModule.shownText().startsWith("Welcome to the table!"));
        Emulator.key(S);
        CardModule.waitForPhase(1);
        Emulator.key(S);
        CardModule.waitForState(25);
        assertEquals(Resources.getText(143), CardModule.shownText());
        Emulator.key(S);
        CardModule.waitForPhase(10);
        // The scripted cards: 10 and 4 against a king.
        Blackjack g = CardModule.game();
        assertEquals(14, g.getTotal(g.humanSeat, 0));
        // Seat -1 holds the king; masking with 15 keeps the part of the card compared against 13.
        assertEquals(13, g.getCardAt(-1, 0, 0) & 15);
        // Standing is not the move taught here: a hint, and nothing is played.
        Emulator.keys(new int[] {DOWN, S});
        CardModule.waitForState(25);
        assertEquals(Resources.getText(150), CardModule.shownText());
        Emulator.key(S);
        CardModule.waitForPhase(10);
        // Still two cards after the hint: the blocked move drew nothing.
        assertEquals(2, g.getCardCount(g.humanSeat, 0));
        // Quitting the tutorial goes back to the menu without results.
        quitByOverlay();
        CardModule.waitForState(0);
        assertEquals(232, CardModule.widget(0).getValue(3));
        // Row 3 of the module's menu starts the tutorial again without the first start.
        CardModule.choose(3);
        CardModule.waitForState(26);
        Emulator.key(S);
        CardModule.waitForPhase(1);
        quitByOverlay();
        CardModule.waitForState(0);
    }

    /** From the level's intro to its table: the intro, the goal text, then the bets. */
    private static Blackjack playLevel(int row) throws InterruptedException {
        CardModule.choose(row);
        // State 11 is the bank's top-up seen in the grand final test, confirmed with the left soft
        // key; other levels go straight on to 26.
        while (CardModule.state() != 26) {
            Thread.sleep(50);
            if (CardModule.state() == 11) {
                Emulator.key(L);
            }
        }
        CardModule.waitForState(26);
        Emulator.key(S);
        CardModule.waitForState(15);
        Emulator.key(S);
        CardModule.waitForPhase(1);
        // Cleared once the table is up and left off for the rest of the class.
        Blackjack.showOtherTurns = false;
        return CardModule.game();
    }

    /**
     * Plays the current round as its last one (standing), and waits for the results. Every hand is
     * dealt two tens, so no blackjack skips your turn and the round is a push.
     */
    private static void lastRound(Blackjack g, boolean lead) throws InterruptedException {
        // levelData[stage][1] is the level's round count (5 for level 0), so the round now being
        // dealt is the last.
        g.round = Blackjack.levelData[Blackjack.stage][1];
        if (lead) {
            // 5000 extra chips give the lead where the goal is a rank.
            g.addChips(g.humanSeat, 5000);
        }
        // 30 tens cover every card the round can draw: every hand is 20, nobody has a blackjack,
        // and the dealer stands.
        int[] tens = new int[30];
        MathUtil.fillInt(tens, 10);
        CardModule.deal(CardModule.cards(tens));
        Emulator.key(S);
        CardModule.waitForPhase(10);
        // Down then select stands on the two tens.
        Emulator.keys(new int[] {DOWN, S});
        CardModule.waitForState(24);
        Emulator.key(S);
        CardModule.waitForState(19);
    }

    @Test
    public void b_aCareerLevelWonByItsGoalPaysItsChipsAndUnlocksTheNextLevel() throws Exception {
        CardModule.choose(1);
        CardModule.waitForState(6);
        assertEquals("Corner Club", Blackjack.labels[0]);
        Emulator.key(L);
        CardModule.waitForState(7);
        Emulator.key(L);
        CardModule.waitForState(8);
        Menu levels = CardModule.widget(8);
        assertEquals(0, levels.getItemState(0));
        assertEquals(1, levels.getItemState(1));
        CardModule.choose(1);
        CardModule.waitForState(9);
        Emulator.key(R);
        CardModule.waitForState(8);
        // Level 0: keep your chips for 5 rounds.
        Blackjack g = playLevel(0);
        assertEquals(0, Blackjack.levelData[0][0]);
        lastRound(g, false);
        // Read after the results are shown, so the level's 50 chips are already in it; leaving
        // them must add nothing more.
        int before = Blackjack.bankroll;
        String text = CardModule.shownText();
        assertTrue(text, text.startsWith("You lasted all 5 rounds!"));
        assertTrue(text, text.indexOf("50 chips") > 0 && text.indexOf(Resources.getText(115)) > 0);
        assertTrue(text, text.endsWith("You made it through your first night."));
        // A bit mask: 3 has levels 0 and 1 open, so winning level 0 opened level 1.
        assertEquals(3, Blackjack.unlockedLevels);
        // Three selects page through the results back to the level list.
        Emulator.keys(new int[] {S, S, S});
        CardModule.waitForState(8);
        assertEquals(0, CardModule.widget(8).getItemState(1));
        assertEquals(before, Blackjack.bankroll);
        // The statistics count one of the 27 levels as done.
        Emulator.key(R);
        CardModule.waitForState(0);
        Emulator.key(R);
        Emulator.waitForScreen(74);
        Emulator.choose(3);
        Emulator.waitFor("the statistics", new Emulator.Condition() {
            public boolean holds() {
                return CardModule.screen().state == 5;
            }
        });
        // One of 27 levels: 100 / 27 = 3.7, shown as 3 percent.
        assertEquals("Career done: 3 percent", statisticsLine(9));
        Emulator.key(R);
        Emulator.waitForScreen(74);
        // Back into the level list, so the next test starts there.
        Emulator.choose(1);
        CardModule.waitForState(0);
        CardModule.choose(1);
        CardModule.waitForState(7);
        Emulator.key(L);
        CardModule.waitForState(8);
    }

    private static String statisticsLine(int row) throws Exception {
        // infoPanel is private, so it is read by reflection.
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField("infoPanel");
        f.setAccessible(true);
        return ((Menu) f.get(CardModule.screen())).getText(row);
    }

    @Test
    public void c_theLastLevelOfAStageOpensTheNextStageAndAFreePlayTable() throws Exception {
        // 0x1F has levels 0 to 4 open, so row 4 can be chosen at once.
        Blackjack.unlockedLevels = 0x1F;
        // Club champion: finish first after 8 rounds.
        Blackjack g = playLevel(4);
        assertEquals(2, Blackjack.levelData[4][0]);
        int before = Blackjack.bankroll;
        lastRound(g, true);
        String text = CardModule.shownText();
        assertTrue(text, text.startsWith("You finished in 1st place!"));
        assertTrue(text, text.indexOf(Resources.getText(118)) > 0 && text.indexOf(Resources.getText(116)) > 0);
        // The closing words are those of the level just won, not of the next stage.
        assertTrue(text, text.endsWith("You are the champion of the Corner Club!"));
        assertEquals(1, Blackjack.level);
        assertTrue((Blackjack.progressFlags & 0x4000) != 0);
        // The first of the two rewards the hub takes.
        assertTrue((Blackjack.progressFlags & 0x100000) != 0);
        // The round's net result plus the level's 150 chips.
        assertEquals(before + g.getNetResult(g.humanSeat) + 150, Blackjack.bankroll);
        Emulator.keys(new int[] {S, S, S});
        CardModule.waitForState(8);
        assertEquals("Riverboat", Blackjack.labels[0]);
        assertEquals(0, CardModule.widget(8).getItemState(0));
        assertEquals(1, CardModule.widget(8).getItemState(1));
    }

    @Test
    public void d_theGrandFinalCompletesTheCareerWithEveryStageOpen() throws Exception {
        Emulator.key(R);
        CardModule.waitForState(0);
        // Jumps to stage 3 with all nine levels of 0x1FF open.
        Blackjack.level = 3;
        Blackjack.loadLevel(3, true);
        Blackjack.unlockedLevels = 0x1FF;
        CardModule.choose(1);
        CardModule.waitForState(6);
        Emulator.key(L);
        CardModule.waitForState(7);
        Emulator.key(L);
        CardModule.waitForState(8);
        // The Platinum Room needs a bankroll of 1500: the bank tops it up (state 11).
        assertTrue(Blackjack.bankroll < 1500);
        CardModule.choose(8);
        CardModule.waitForState(11);
        assertEquals(1500, Blackjack.bankroll);
        Emulator.key(L);
        CardModule.waitForState(26);
        Emulator.key(S);
        CardModule.waitForState(15);
        Emulator.key(S);
        CardModule.waitForPhase(1);
        Blackjack.showOtherTurns = false;
        lastRound(CardModule.game(), true);
        assertTrue(CardModule.shownText().indexOf(Resources.getText(119)) > 0);
        assertTrue(Blackjack.careerComplete);
        assertTrue((Blackjack.progressFlags & 0x8000) != 0);
        assertTrue((Blackjack.progressFlags & 0x200000) != 0);
        Emulator.keys(new int[] {S, S, S});
        // After the grand final the results end on the module's menu, not on the level list.
        CardModule.waitForState(0);
        CardModule.choose(1);
        CardModule.waitForState(5);
        assertEquals("Platinum Room", CardModule.widget(5).getText(3));
        CardModule.choose(2);
        CardModule.waitForState(6);
        assertEquals("Grand Casino", Blackjack.labels[0]);
        Emulator.key(L);
        CardModule.waitForState(8);
        // Every level of every stage is open.
        assertEquals(0, CardModule.widget(8).getItemState(6));
        Emulator.key(R);
        CardModule.waitForState(5);
        Emulator.key(R);
        CardModule.waitForState(0);
    }

    @Test
    public void e_leavingHandsTheTwoRewardsAndThePointsOfRoundsToTheHub() throws Exception {
        // Read before leaving: the difference after leaving is what this module hands on.
        int bonus = DCBlack.player.pendingBonus, town = DCBlack.level.score;
        // The rewards are for a member of a cafe.
        DCBlack.level.label = "Cafe";
        Emulator.key(R);
        Emulator.waitForScreen(74);
        int points = DCBlack.player.pendingBonus - bonus;
        assertTrue(points > 0);
        assertEquals(town + points, DCBlack.level.score);
        assertEquals(1, DCBlack.player.getCount(0));
        assertEquals(1, DCBlack.player.getCount(1));
        assertEquals(3, GameScreen.lockedMask);
        // Handed on once only.
        Emulator.choose(1);
        CardModule.waitForState(0);
        Emulator.key(R);
        Emulator.waitForScreen(74);
        assertEquals(1, DCBlack.player.getCount(0));
        assertEquals(bonus + points, DCBlack.player.pendingBonus);
        // Cleared so the label set above does not reach later tests.
        DCBlack.level.label = null;
    }
}
