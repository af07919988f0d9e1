import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import org.junit.Test;

/**
 * The avatar rules the wardrobe and the quiz rest on: the item table with its slots and locks,
 * points that reach items (spendPoints, advance), the quiz's question picking, and the saved form.
 */
public class PlayerRulesTest {
    /**
     * A player in a fresh level at `stage`; the stage decides which items points may reach.
     */
    private static Player inTown(int stage) {
        Player p = new Player("Ann", 0, false);
        p.world = new Level(0);
        p.world.stage = stage;
        return p;
    }

    @Test
    public void newAvatarWearsTheFirstItemOfEachSlotAndPointsUnlockTheNext() {
        Player p = inTown(1);
        for (int slot = 0; slot < 5; slot++) {
            // A new avatar wears item n in slot n, of category n, for the five slots.
            assertEquals(slot, p.getSlot(slot));
            assertEquals(slot, p.getCategory(slot));
        }
        // Items 0..5 cost nothing; item 6 (315 points, stage 1) is the next one.
        assertEquals(5, p.getPrevIndex());
        p.setSlotByValue(1, 1);
        assertEquals(8, p.getSlot(1));
        // A right answer is worth 25 points: 12 leave 15 to go, the 13th reaches item 6.
        p.spendPoints(12);
        assertEquals(5, p.getPrevIndex());
        assertEquals(15, p.pendingCost);
        assertFalse(p.hasPending());
        p.spendPoints(1);
        assertEquals(6, p.getPrevIndex());
        assertTrue(p.hasPending());
        // 13 answers × 25 = 325 points.
        assertEquals(325, p.getTotalScore());
        // totalAdvanced counts answers, not points.
        assertEquals(13, p.totalAdvanced);
    }

    @Test
    public void itemsOfEarlierStagesCostHalfAndLaterStagesWait() {
        Player later = inTown(2);
        // 175 points count double against item 6 of stage 1: 157 reach it, 18 go 36 into item 7.
        later.spendPoints(7);
        assertEquals(6, later.getPrevIndex());
        // 18 × 2 = 36 are already paid into item 7.
        assertEquals(315 - 36, later.pendingCost);
        Player early = inTown(1);
        // Items 6..12 of stage 1 cost 2630; the 20 points over it wait for item 13 of stage 2.
        early.spendPoints(106);
        assertEquals(12, early.getPrevIndex());
        // -1 means no item of the current stage is left.
        assertEquals(-1, early.getCurrentIndex());
        early.spendPoints(1);
        assertEquals(530, early.pendingCost);
        // 107 × 25 = 2675.
        assertEquals(2675, early.getTotalScore());
        early.world.stage = 2;
        early.spendPoints(1);
        // At stage 2 the next 25 points count: 530 − 25 = 505.
        assertEquals(505, early.pendingCost);
    }

    @Test
    public void quizAsksEachAnsweredQuestionOnceAndThenStops() {
        Player bob = inTown(1);
        Player me = inTown(1);
        bob.setUnlock(7, 1);
        bob.setUnlock(3, 2);
        // Entries below 5 are rolled, so a value set on entry 3 is not kept.
        assertEquals(0, bob.getUnlock(3));
        bob.beginCompare(me);
        // Entries 0..4 are rolled per round (1 or 2), 5.. are the answers given; 7 is the only one.
        boolean[] seen = new boolean[25];
        // Six picks: the five rolled entries and entry 7, each once.
        for (int i = 0; i < 6; i++) {
            int q = bob.pickUnclaimedIndex();
            assertTrue(q < 5 || q == 7);
            assertFalse(seen[q]);
            seen[q] = true;
        }
        assertEquals(-1, bob.pickUnclaimedIndex());
        assertTrue(bob.allClaimed());
        // Entry 2 asks "has more points than you": no at 0 against 0, yes once Bob has some.
        assertEquals(2, bob.getUnlock(2));
        bob.spendPoints(1);
        bob.beginCompare(me);
        assertEquals(1, bob.getUnlock(2));
        // For a question about yourself, the pick is among the answer entries 5..24.
        int own = me.pickNewIndex(false);
        assertTrue(own >= 5 && own < 25);
    }

    @Test
    public void pointsTheServiceHasNotCountedYetAreKeptOnceWhenItsScoreIsTakenIn() {
        // This is set before fromMap, which this test expects to keep the pending points. The
        // static stays set for later tests.
        DCBlack.carryEnabled = true;
        Player p = inTown(1);
        Hashtable avatar = new Hashtable();
        p.toMap(avatar, true);
        avatar.put("scr", new Integer(100));
        // 300 points were sent, and the service's score rose by 100 only: the 300 stay the player's.
        p.pendingBonus = 300;
        p.fromMap(avatar, null, false);
        // 100 from the service + 300 pending = 400.
        assertEquals(400, p.getTotalScore());
        Player q = inTown(1);
        Player server = inTown(1);
        server.score = 100;
        server.accumulated = 50;
        q.pendingBonus = 300;
        // absorbScore gives the same 400; the server's 50 accumulated are not added.
        q.absorbScore(server);
        assertEquals(400, q.getTotalScore());
        // A null source must not throw.
        q.mergeFrom(null);
    }

    @Test
    public void savedAvatarReadsBackWithSlotsAnswersTrophiesAndLastDay() throws Exception {
        Player p = inTown(1);
        p.generation = 1;
        p.variant = 1;
        // Days since the epoch, as ProfileTest computes them.
        p.lastDay = 20000;
        p.setSlot(0, 5);
        p.setUnlock(9, 2);
        p.incrementCount(1);
        p.incrementCount(1);
        // 13 answers reach item 6, so index 6 must read back.
        p.spendPoints(13);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        p.writeState(new DataOutputStream(bytes));
        Player q = new Player();
        // readState runs against the same level as p.
        q.world = p.world;
        q.readState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertTrue(q.isActive());
        assertEquals("Ann", q.name);
        assertEquals(1, q.generation);
        assertEquals(1, q.variant);
        assertEquals(20000, q.lastDay);
        assertEquals(5, q.getSlot(0));
        assertEquals(2, q.getUnlock(9));
        assertEquals(2, q.getCount(1));
        assertEquals(6, q.getPrevIndex());
        assertEquals(p.getTotalScore(), q.getTotalScore());
    }
}
