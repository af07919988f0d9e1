import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a round rests on and the judging of the career goals, played on the model with the
 * module's own tables and table view:
 * the module is entered once from the hub so that it loads them, then left. Each table seats you
 * alone (or with five players by the book for free play) and the cards come off the top of the
 * shoe in the order given: your two, the dealer's up card, then the draws.
 */
public class BlackjackRulesTest {
    @BeforeClass
    public static void loadTheModule() throws Exception {
        // The tutorial is skipped so that start-up reaches the hub, screen 74.
        Emulator.start(new String[] {"DCBlack-skipTutorial: true"});
        Emulator.waitForScreen(74);
        Emulator.choose(1);
        CardModule.waitForState(0);
        // Leaving goes back to the hub, and the module's tables stay loaded.
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(74);
    }

    private static Object call(Object target, String name, Class[] types, Object[] args) {
        try {
            // Reflection reaches the private methods. Any failure becomes a test failure.
            Method m = Blackjack.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A career table for you alone (bets 10 to 100, the dealer's second card after your turn). */
    private static Blackjack table(int chips, int[] ranks) {
        Blackjack.mode = 1;
        Blackjack.levelData = new int[][] {{7, 10, 0, 0, -1, 0, 0, 0}};
        Blackjack.currentRule = new int[] {1, 1, 10, 100, 100};
        Blackjack.stage = 0;
        Blackjack.bankroll = chips;
        Blackjack.tableRule = 1;
        return seat(ranks);
    }

    private static Blackjack seat(int[] ranks) {
        Blackjack g = new Blackjack();
        GameScreen.mainSession.setGame(g);
        g.setup();
        deal(g, ranks);
        // After setup the round waits for your bet and gives 0.
        assertEquals(0, run(g));
        return g;
    }

    private static void deal(Blackjack g, int[] ranks) {
        call(g, "pushBackCards", new Class[] {int[].class}, new Object[] {CardModule.cards(ranks)});
    }

    /**
     * Runs the model and its view until it asks something (the code update returns) or waits for
     * you to bet or play (0).
     */
    private static int run(Blackjack g) {
        // The step bound turns a round that hangs into a failure instead of an endless test.
        for (int i = 0; i < 5000; i++) {
            int r = g.update(0, 100);
            // 255 and 11 count as running on, just like 0.
            if (r != 0 && r != 255 && r != 11) {
                return r;
            }
            boolean pending = ((Boolean) call(g, "hasPending", new Class[0], new Object[0])).booleanValue();
            // Control comes back only once nothing is pending or animating.
            if ((g.kind == 1 || g.kind == 10) && g.isPlayerTurn() && !pending && !g.view.isAnimating()) {
                return 0;
            }
        }
        throw new AssertionError("the round does not move on");
    }

    /** Confirms the bet; the round is dealt up to your turn (or a question). */
    private static int bet(Blackjack g) {
        g.confirm();
        return run(g);
    }

    /** Ends the round and starts the next one, whose cards are `ranks`, up to your bet. */
    private static void next(Blackjack g, int[] ranks) {
        g.startRound();
        assertEquals(1, run(g));
        deal(g, ranks);
        assertEquals(0, run(g));
    }

    private static int act(Blackjack g, int action) {
        while (g.clampFocus() != action) {
            g.handleInput(0, g.clampFocus() < action ? 1 : -1, false);
        }
        g.confirm();
        return run(g);
    }

    private static final int HIT = 0, STAND = 1, DOUBLE = 2, SPLIT = 3;

    @Test
    public void handTotalsCountAnAceAsElevenUntilOverTwentyOneAndABlackjackPaysFiveToOne() {
        // Your A and 6 face the dealer's 10. You draw 10, A and 3, and the dealer's second card is
        // the 8.
        Blackjack g = table(100, new int[] {1, 6, 10, 10, 1, 3, 8});
        assertEquals(0, bet(g));
        assertEquals(17, g.getTotal(0, 0));
        assertFalse(g.isBlackjack(0));
        // The soft 17 takes a 10 and stays 17, because the ace now counts 1.
        assertEquals(0, act(g, HIT));
        assertEquals(17, g.getTotal(0, 0));
        assertEquals(0, act(g, HIT));
        assertEquals(18, g.getTotal(0, 0));
        // 21 from three cards stands by itself and is no blackjack.
        assertEquals(9, act(g, HIT));
        assertEquals(21, g.getTotal(0, 0));
        assertEquals(18, g.getTotal(-1, 0));
        // 21 beats 18, and the bet of 10 is won.
        assertEquals(110, g.getPlayerChips());

        // Your A and K face the dealer's 9 and 9. The blackjack wins 5 x 10 = 50.
        next(g, new int[] {1, 13, 9, 9});
        assertEquals(9, bet(g));
        assertTrue(g.isBlackjack(0));
        // Paid at the deal, 5 to 1 at a career table.
        assertEquals(160, g.getPlayerChips());
        assertEquals(2, g.getCardCount(-1, 0));
    }

    @Test
    public void theDealerDrawsBelowSeventeenAndStandsOnEverySeventeen() {
        // The dealer goes 10, 2, 4, 5: 12, then 16, then 21. Your 18 loses the bet of 10.
        Blackjack g = table(100, new int[] {10, 8, 10, 2, 4, 5});
        bet(g);
        assertEquals(9, act(g, STAND));
        assertEquals(4, g.getCardCount(-1, 0));
        assertEquals(21, g.getTotal(-1, 0));
        assertEquals(90, g.getPlayerChips());
        next(g, new int[] {10, 8, 6, 1, 10});
        bet(g);
        assertEquals(9, act(g, STAND));
        // A soft 17 stands too.
        assertEquals(2, g.getCardCount(-1, 0));
        assertEquals(17, g.getTotal(-1, 0));
        // 18 beats 17, and the chips go from 90 to 100.
        assertEquals(100, g.getPlayerChips());
    }

    @Test
    public void insuranceCostsHalfTheBetPaysTwoToOneAndIsOfferedOnlyWhenAffordable() {
        // Your 10 and 9 face an ace. Code 6 is the insurance question. 100 - 10 bet - 5 insurance
        // leaves 85.
        Blackjack g = table(100, new int[] {10, 9, 1, 13});
        assertEquals(6, bet(g));
        g.answerInsurance(true);
        assertEquals(0, run(g));
        assertEquals(85, g.getPlayerChips());
        assertEquals(9, act(g, STAND));
        // The dealer's K makes a blackjack. The bet is lost, and the insurance gives back 5 plus
        // 10.
        assertEquals(100, g.getPlayerChips());
        assertEquals(10, g.getInsurance(0));

        next(g, new int[] {10, 9, 1, 7});
        assertEquals(6, bet(g));
        g.answerInsurance(true);
        run(g);
        assertEquals(9, act(g, STAND));
        // 19 beats 18; the insurance of 5 is lost.
        assertEquals(105, g.getPlayerChips());
        assertEquals(-5, g.getInsurance(0));

        // With all your chips on the table nothing is asked.
        g = table(10, new int[] {10, 9, 1, 7});
        assertEquals(0, bet(g));
        // Kind 10 is the playing turn, reached without the question.
        assertEquals(10, g.kind);
    }

    @Test
    public void doubleTakesOneCardForTwiceTheStakeOnNineToEleven() {
        // Your 6 and 5 make 11 against a 9. The double draws a 9 for 20, and the dealer's 19 loses
        // 20.
        Blackjack g = table(100, new int[] {6, 5, 9, 9, 10});
        bet(g);
        boolean[] options = g.getOptions();
        assertTrue(options[DOUBLE]);
        assertFalse(options[SPLIT]);
        assertEquals(9, act(g, DOUBLE));
        assertEquals(3, g.getCardCount(0, 0));
        assertEquals(20, g.getStake(0, 0, 0));
        assertEquals(120, g.getPlayerChips());

        // 7 and 5 make 12, which cannot be doubled.
        next(g, new int[] {7, 5, 9});
        bet(g);
        assertFalse(g.getOptions()[DOUBLE]);
    }

    @Test
    public void splitMakesTwoHandsWithEqualStakesPlayedOneAfterTheOther() {
        // 8,8: the first hand gets a 3 and doubles on 11 with a 10, the second gets a 9 and stands.
        Blackjack g = table(100, new int[] {8, 8, 10, 3, 10, 9, 8});
        bet(g);
        assertTrue(g.getOptions()[SPLIT]);
        assertEquals(0, act(g, SPLIT));
        assertEquals(2, g.getHandCount(0));
        assertEquals(11, g.getTotal(0, 0));
        assertEquals(10, g.getStake(0, 0, 1));
        assertEquals(0, act(g, DOUBLE));
        assertEquals(21, g.getTotal(0, 0));
        assertEquals(17, g.getTotal(0, 1));
        assertEquals(9, act(g, STAND));
        // The dealer's 18: the doubled 21 wins 20, the 17 loses 10.
        assertEquals(18, g.getTotal(-1, 0));
        // 100 + 20 - 10 gives 110.
        assertEquals(110, g.getPlayerChips());
    }

    @Test
    public void betsSnapToTheUnitAndStayWithinTheChipsAndTheLimits() {
        // Each row holds snapBet's four arguments, then the expected result.
        int[][] snaps = {{37, 10, 50, 10, 30}, {5, 10, 50, 10, 10}, {500, 10, 50, 10, 50}, {25, 10, 50, 20, 10}};
        for (int i = 0; i < snaps.length; i++) {
            Object bet = call(null, "snapBet", new Class[] {int.class, int.class, int.class, int.class},
                new Object[] {new Integer(snaps[i][0]), new Integer(snaps[i][1]), new Integer(snaps[i][2]), new Integer(snaps[i][3])});
            assertEquals(snaps[i][4], ((Integer) bet).intValue());
        }
        Blackjack g = table(35, new int[0]);
        assertEquals(10, g.getBet(0));
        // Each -1 step raises the bet by 10. With 35 chips three steps reach 30.
        g.handleInput(0, -1, false);
        g.handleInput(0, -1, false);
        g.handleInput(0, -1, false);
        g.stopBetTween(1);
        assertEquals(30, g.getBet(0));
        for (int i = 0; i < 5; i++) {
            g.handleInput(0, 1, false);
        }
        // Your own seat never drops below the minimum while you can pay it.
        assertEquals(10, g.getBet(0));
        // With 5 chips, below the minimum of 10, the bet is 0.
        assertEquals(0, table(5, new int[0]).getBet(0));
    }

    @Test
    public void settlementPaysWinsEvenPushesReturnTheStakeABustLosesAndCountsTheStatistics() {
        // The statistics are static and shared, so they are cleared before counting.
        MathUtil.fillInt(Blackjack.stats, 0);
        // Split 8,8: 18 pushes against the dealer's 18, the other hand busts with 24.
        Blackjack g = table(100, new int[] {8, 8, 10, 10, 6, 10, 8});
        bet(g);
        act(g, SPLIT);
        act(g, STAND);
        assertEquals(9, act(g, HIT));
        assertEquals(24, g.getTotal(0, 1));
        assertEquals(90, g.getPlayerChips());
        assertEquals(-10, g.getNetResult(0));
        // 19 wins against the dealer's bust, 12 loses even though the dealer busts.
        next(g, new int[] {10, 9, 10, 6, 10});
        bet(g);
        assertEquals(9, act(g, STAND));
        assertEquals(100, g.getPlayerChips());
        next(g, new int[] {10, 2, 10, 10, 6, 10});
        bet(g);
        assertEquals(9, act(g, HIT));
        assertEquals(90, g.getPlayerChips());
        int[] stats = Blackjack.stats;
        assertEquals("rounds", 3, stats[48]);
        assertEquals("hands", 4, stats[49]);
        assertEquals("won", 1, stats[50]);
        assertEquals("lost", 2, stats[51]);
        assertEquals("pushed", 1, stats[52]);
        assertEquals("busts", 2, stats[53]);
        assertEquals("stands", 2, stats[18]);
        // A stand on total t is counted at index t - 4, and a win with t at t + 15. For example,
        // 18 gives 14 and 19 gives 34.
        assertEquals("stands on 18", 1, stats[18 - 4]);
        assertEquals("won with 19", 1, stats[19 + 19 - 4]);

        // A free-play table paying 3 to 2: five players by the book hold 19, you a blackjack.
        Blackjack.mode = 0;
        Blackjack.stage = 0;
        Blackjack.bankroll = 100;
        g = seat(new int[] {10, 9, 10, 9, 10, 9, 10, 9, 10, 9, 1, 12, 9, 9});
        bet(g);
        // A bet of 10 paid 3 to 2 gains 15.
        assertEquals(115, g.getPlayerChips());
    }

    @Test
    public void adviceLooksUpHardTotalsAndPairsOfTwoCardsWithTensForPictures() {
        int[][] hands = {
            {6, 5, 6, DOUBLE}, {10, 6, 10, HIT}, {10, 2, 4, STAND}, {8, 8, 10, SPLIT},
            // A jack is a ten to the dealer, and a pair that took a card is a hard total.
            {6, 5, 11, DOUBLE}, {5, 5, 9, DOUBLE}};
        for (int i = 0; i < hands.length; i++) {
            // The cards are your two, the dealer's up card, and a 9 left for any draw.
            Blackjack g = table(100, new int[] {hands[i][0], hands[i][1], hands[i][2], 9});
            bet(g);
            assertEquals("hand " + i, hands[i][3], g.getAdvice());
        }
        Blackjack g = table(100, new int[] {5, 5, 9, 9, 10});
        bet(g);
        // 5, 5 and 9 make 19. Once a pair has taken a card it is no longer treated as a pair.
        act(g, HIT);
        assertEquals(19, g.getTotal(0, 0));
        assertEquals(STAND, g.getAdvice());
    }

    @Test
    public void aRunningGameSavedAndLoadedPlaysOnTheSame() throws Exception {
        Blackjack g = table(100, new int[] {10, 2, 10, 3, 4, 7});
        bet(g);
        act(g, HIT);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The save happens at 15 (10, 2 and 3). The shoe's order is saved with it, so both games
        // draw the 4 next.
        g.save(new DataOutputStream(bytes), 0);
        Blackjack copy = new Blackjack();
        copy.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 0);
        assertEquals(g.kind, copy.kind);
        assertEquals(15, copy.getTotal(0, 0));
        assertEquals(g.getPlayerChips(), copy.getPlayerChips());
        Blackjack[] both = {g, copy};
        for (int i = 0; i < 2; i++) {
            // The game is made the session's game before it plays.
            GameScreen.mainSession.setGame(both[i]);
            assertEquals(0, act(both[i], HIT));
            assertEquals(19, both[i].getTotal(0, 0));
            assertEquals(9, act(both[i], STAND));
            assertEquals(17, both[i].getTotal(-1, 0));
            assertEquals(110, both[i].getPlayerChips());
        }
    }

    private static final int BROKE = -9999;

    /**
     * The code the next round start gives (1 play on, 2 out of chips, 3 goal missed, 4 won) for
     * a career level {goal, rounds, target} against the character 7, after `round` rounds with
     * your gain, the rival's gain and your best streak.
     */
    private static int judge(int[] level, int round, int gain, int rivalGain, int streak) {
        Blackjack.mode = 1;
        Blackjack.levelData = new int[][] {{level[0], level[1], level[2], 1, 7 << 16, 0, 0, 0}};
        Blackjack.currentRule = new int[] {1, 1, 10, 100, 100};
        Blackjack.stage = 0;
        Blackjack.bankroll = 100;
        Blackjack g = new Blackjack();
        GameScreen.mainSession.setGame(g);
        g.setup();
        g.round = round;
        g.addChips(1, gain);
        // BROKE takes all of the rival's chips.
        g.addChips(0, rivalGain == BROKE ? -g.getChips(0) : rivalGain);
        g.bestStreak = streak;
        g.startRound();
        return g.update(0, 0);
    }

    @Test
    public void eachCareerGoalIsJudgedAfterItsRoundsOrEarlierWhenItCannotBeMissed() {
        // For example, a gain of -100 loses all 100 chips (2). Reaching 50 by round 2 of 8 wins
        // early (4), and 40 after all 8 rounds misses (3).
        int[][] cases = {
            // goal, rounds, target | round, gain, rival's gain, streak | code
            {0, 5, 0, 3, 0, 0, 0, 1}, {0, 5, 0, 3, -100, 0, 0, 2}, {0, 5, 0, 5, -100, 0, 0, 4},
            {1, 6, 1, 6, 10, 20, 0, 3}, {2, 6, 2, 6, 10, 20, 0, 4}, {1, 6, 1, 6, -95, 20, 0, 2},
            {3, 8, 50, 2, 50, 0, 0, 4}, {3, 8, 50, 8, 40, 0, 0, 3},
            {4, 6, 7, 2, 0, BROKE, 0, 4}, {4, 6, 7, 6, 10, 20, 0, 3}, {4, 6, 7, 6, 30, 20, 0, 4},
            {5, 8, 60, 3, 60, 0, 0, 4}, {5, 8, 60, 8, 50, 0, 0, 3},
            {6, 10, 3, 4, 0, 0, 3, 4}, {6, 10, 3, 10, 0, 0, 2, 3},
            {7, 6, 0, 5, -50, 50, 0, 1}, {7, 6, 0, 6, -50, 50, 0, 4},
            {8, 10, 150, 10, 100, 0, 0, 3}, {9, 5, 1, 5, 0, 0, 0, 4}};
        for (int i = 0; i < cases.length; i++) {
            int[] c = cases[i];
            assertEquals("case " + i, c[7], judge(new int[] {c[0], c[1], c[2]}, c[3], c[4], c[5], c[6]));
        }
        // Free play keeps a record: running out of chips ends the game as a result, not a loss.
        Blackjack.mode = 0;
        Blackjack.stage = 0;
        Blackjack.bankroll = 100;
        Blackjack g = new Blackjack();
        GameScreen.mainSession.setGame(g);
        g.setup();
        // This leaves 5 chips, below the minimum bet of 10 set by the rule above.
        g.addChips(g.humanSeat, -95);
        g.startRound();
        assertEquals(4, g.update(0, 0));
    }
}
