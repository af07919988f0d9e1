import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The questions of a round at the beginner table, through GameScreen as the controller runs it:
 * insurance when the dealer shows an ace, matching a side bet when the seat it is on doubles or
 * splits, and the end of a game when the bankroll is gone. The AI seats play by the book; the
 * cards are put on top of the shoe.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CardRoundTest {
    private static final int L = Emulator.LEFT_SOFT, S = Emulator.SELECT;
    /**
     * These fields are shared by the ordered tests, and each test ends back in the betting phase
     * for the next.
     */
    private static Blackjack g;
    private static int me;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(new String[] {"DCBlack-skipTutorial: true"});
        Emulator.waitForScreen(74);
        CardModule.sitAtBeginnerTable();
        g = CardModule.game();
        me = g.humanSeat;
        // Other seats' moves are not shown, so the AI turns pass without waiting.
        Blackjack.showOtherTurns = false;
    }

    /** Stands on the hand in front of you, then skips the wait after the round. */
    private static void standAndFinish() throws InterruptedException {
        CardModule.waitForPhase(10);
        Emulator.keys(new int[] {Emulator.DOWN, S});
        CardModule.waitForState(24);
        Emulator.key(S);
        CardModule.waitForState(16);
        Emulator.key(S);
        CardModule.waitForPhase(1);
    }

    @Test
    public void a_insuranceAgainstTheDealersBlackjackPaysTwoToOne() throws Exception {
        // Everyone holds 19; the dealer shows an ace and draws a king after your turn.
        CardModule.deal(CardModule.cards(new int[] {10, 9, 10, 9, 10, 9, 10, 9, 10, 9, 10, 9, 1, 13}));
        Emulator.key(S);
        CardModule.waitForState(21);
        // The bet is taken at the deal: 100 - 10 = 90. State 21 asks about insurance.
        assertEquals(90, g.getPlayerChips());
        Emulator.key(L);
        CardModule.waitForPhase(10);
        // Accepting insurance costs half the bet: 90 - 5 = 85.
        assertEquals(85, g.getPlayerChips());
        CardModule.waitForState(18);
        Emulator.keys(new int[] {Emulator.DOWN, S});
        CardModule.waitForState(24);
        // The bet of 10 is lost, the insurance of 5 pays 10 and comes back.
        assertEquals(21, g.getTotal(-1, 0));
        // 85, plus 10 paid, plus the 5 returned gives 100, so the round nets 0.
        assertEquals(100, g.getPlayerChips());
        assertEquals(0, g.getNetResult(me));
        Emulator.key(S);
        CardModule.waitForState(16);
        Emulator.key(S);
        CardModule.waitForPhase(1);
    }

    @Test
    public void b_yourSideBetDoublesWithTheSeatThatDoubles() throws Exception {
        // The seat on your left has 6 and 5 against the dealer's 9: by the book it doubles.
        CardModule.deal(CardModule.cards(new int[] {10, 9, 10, 9, 10, 9, 10, 9, 6, 5, 10, 8, 9, 2, 10}));
        Emulator.keys(new int[] {Emulator.LEFT, Emulator.UP});
        Emulator.key(S);
        // State 22 asks whether to match the side bet; the left soft key accepts it.
        CardModule.waitForState(22);
        Emulator.key(L);
        CardModule.waitForPhase(10);
        // Your side bet of 10 is doubled to 20 on that seat.
        assertEquals(20, g.getStake(me, me - 1, 0));
        // A double draws exactly one card.
        assertEquals(3, g.getCardCount(me - 1, 0));
        assertEquals(13, g.getTotal(me - 1, 0));
        standAndFinish();
    }

    @Test
    public void c_yourSideBetGoesOnTheNewHandOfASplit() throws Exception {
        // The seat on your left splits its eights against a 9 and plays each hand to 20 and 21.
        CardModule.deal(CardModule.cards(new int[] {10, 9, 10, 9, 10, 9, 10, 9, 8, 8, 10, 8, 9, 2, 10, 3, 10, 10}));
        Emulator.keys(new int[] {Emulator.LEFT, Emulator.UP});
        Emulator.key(S);
        // State 23 asks whether to put a side bet on the new hand of the split.
        CardModule.waitForState(23);
        Emulator.key(L);
        CardModule.waitForPhase(10);
        assertEquals(2, g.getHandCount(me - 1));
        assertEquals(10, g.getStake(me, me - 1, 0));
        assertEquals(10, g.getStake(me, me - 1, 1));
        assertEquals(20, g.getTotal(me - 1, 0));
        assertEquals(21, g.getTotal(me - 1, 1));
        standAndFinish();
    }

    @Test
    public void d_aGameEndsWhenTheBankrollIsGoneWithTheResultsThenTheMenu() throws Exception {
        // UP raises the bet until it reaches the table's maximum.
        while (g.getBet(me) < g.maxBet) {
            Emulator.key(Emulator.UP);
        }
        int rounds = g.round;
        // Two losing hands of 50: 16 against the dealer's 20.
        for (int i = 0; i < 2; i++) {
            CardModule.deal(CardModule.cards(new int[] {10, 9, 10, 9, 10, 9, 10, 9, 10, 9, 10, 6, 10, 10}));
            Emulator.key(S);
            CardModule.waitForPhase(10);
            Emulator.keys(new int[] {Emulator.DOWN, S});
            CardModule.waitForState(24);
            Emulator.key(S);
            // After the second loss there is no next round; Select on state 24 leads to the
            // results in state 19.
            if (i == 0) {
                CardModule.waitForState(16);
                Emulator.key(S);
                CardModule.waitForPhase(1);
            }
        }
        CardModule.waitForState(19);
        assertEquals(0, Blackjack.bankroll);
        // The record of rounds played at this table.
        assertEquals(rounds + 1, Blackjack.roundsRecord);
        Emulator.key(S);
        CardModule.waitForState(0);
    }
}
