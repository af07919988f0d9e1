import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tournament at one phone, through GameScreen as the controller runs it: each player gets
 * the phone with the table hidden, bets and plays, then each sees the dealer settle from their
 * own seat; a player out of chips drops out, and with one player left the ranking ends it.
 */
public class TournamentTest {
    private static final int S = Emulator.SELECT;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(new String[] {"DCBlack-skipTutorial: true"});
        Emulator.waitForScreen(74);
    }

    private static boolean tableHidden() throws Exception {
        Field f = GameView.class.getDeclaredField("hidden");
        f.setAccessible(true);
        // The flag is read from the session GameScreen runs, not from a new view.
        return f.getBoolean(GameScreen.mainSession);
    }

    @Test
    public void playersTakeTurnsAtOnePhoneAndTheLastOneStandingEndsIt() throws Exception {
        // The bonus before the tournament; the last assert needs it to have grown.
        int points = DCBlack.player.pendingBonus;
        Emulator.choose(1);
        CardModule.waitForState(0);
        CardModule.choose(2);
        CardModule.waitForState(12);
        assertEquals(2, CardModule.widget(12).getValue(1));
        // Four players by default; two here.
        Emulator.keys(new int[] {Emulator.DOWN, Emulator.LEFT, Emulator.LEFT, Emulator.UP, S});
        CardModule.waitForState(34);
        Blackjack first = Blackjack.checkpoint;
        // The key presses above must leave exactly two players, each with 500 chips.
        assertEquals(2, first.playerCount);
        assertEquals(500, first.getChips(0));
        assertEquals(500, first.getChips(1));
        StringBuffer turns = new StringBuffer();
        boolean broke = false;
        // The loop gives up after 40 seconds, so a stuck state ends in the failing
        // waitForState(19) below rather than a hang.
        long end = System.currentTimeMillis() + 40000;
        while (CardModule.state() != 19 && System.currentTimeMillis() < end) {
            int st = CardModule.state();
            Blackjack g = CardModule.game();
            if (st == 34) {
                CardModule.waitForState(34);
                assertTrue(tableHidden());
                turns.append(Blackjack.turnIndex + 1).append(Blackjack.replaying ? " sees round " : " plays round ")
                    .append(g.round).append(", ");
                Emulator.key(S);
            } else if (st == 17 || st == 16 || st == 24) {
                Emulator.key(S);
            } else if (st == 18 && g.isPlayerTurn() && (g.kind == 1 || g.kind == 10) && !Blackjack.replaying
                    && !GameScreen.mainSession.isAnimating()) {
                // Sets player 2's chips to exactly 5. With 480 chips, for example, addChips(1, 5 -
                // 480) adds -475.
                if (g.round == 2 && !broke) {
                    // Player 2 loses all but 5 chips, less than the smallest bet.
                    broke = true;
                    g.addChips(1, 5 - g.getChips(1));
                }
                if (g.kind == 10) {
                    Emulator.key(Emulator.DOWN);
                }
                Emulator.key(S);
            }
            // Polls instead of spinning, which gives the game time to change state.
            Thread.sleep(50);
        }
        CardModule.waitForState(19);
        // The exact order of hand-off screens. Any extra or missing hand-off changes this string.
        assertEquals("1 plays round 1, 2 plays round 1, 1 sees round 1, 2 sees round 1, 1 sees round 2, ",
            turns.toString());
        // Player 2, left with 5 chips, is no longer standing.
        assertFalse(Blackjack.standing[1]);
        String ranking = CardModule.shownText();
        assertTrue(ranking, ranking.startsWith("Final chips: 1. Player 1: "));
        // Player 2's 5 chips are the ones set in the loop.
        assertTrue(ranking, ranking.endsWith("2. Player 2: 5"));
        Emulator.key(S);
        CardModule.waitForState(0);
        // The points of the time played go to the hub.
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(74);
        assertTrue(DCBlack.player.pendingBonus > points);
    }
}
