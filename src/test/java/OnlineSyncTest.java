/*
 * Checks that avatar and score data pass correctly between the hub and the service. start()
 * creates Bob with 30000 points and, in one chained post, registers Alice into his cafe without an
 * avatar. bobScores and Online.member talk to the service directly using the cid and did kept in
 * bob, so the tests can change or read the service's side while the emulator runs. Tests run in
 * name order: a logs Alice in, b buys and syncs points, c reads the boards those points produce.
 */
import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Avatar and progress through the hub, the controller and the service stand-in: a member of
 * Bob's cafe without an avatar logs in and uploads one, buys points and syncs them, reads the
 * cafe status, the account and the leaderboards.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineSyncTest {
    private static final int L = Online.L, R = Online.R, S = Online.S;

    /**
     * The account map from Online.account; its cid and did identify Bob in bobScores and
     * Online.member.
     */
    private static Hashtable bob;

    /** Bob's card games bring him `points`. */
    private static void bobScores(int points) throws Exception {
        Hashtable params = new Hashtable();
        params.put("cid", bob.get("cid"));
        params.put("did", bob.get("did"));
        params.put("points", new Integer(points));
        // Posted straight to the service, so the hub only learns about these points at its next
        // sync.
        Online.post(new String[] {"stats/reportStats"}, params);
    }

    @BeforeClass
    public static void start() throws Exception {
        Online.start(new String[0]);
        bob = Online.account("Bob", "1111", "Bobs");
        bobScores(30000);
        Hashtable alice = new Hashtable();
        alice.put("nick", "Alice");
        alice.put("pin", "1234");
        alice.put("cafe", "Bobs");
        // Both paths run in one post, so Alice is a cafe member with no avatar and her login goes
        // to the look screen, 16.
        Online.post(new String[] {"reg/newAccount", "cafe/joinCafe"}, alice);
    }

    @Test
    public void a_loginWithoutAnAvatarUploadsTheNewOne() throws Exception {
        Online.login("alice", "1234");
        Emulator.waitForScreen(16);
        Emulator.key(Emulator.RIGHT);
        Emulator.key(R);
        Emulator.waitForScreen(1004);
        // The service's copy of Alice's avatar must match the look picked on screen 16, which
        // proves it was uploaded.
        Hashtable avatar = (Hashtable) Online.member(bob, "Alice").get("avatar");
        assertEquals(new Integer(DCBlack.player.generation), avatar.get("gen"));
        assertEquals(DCBlack.player.getGraphicName(), avatar.get("gr"));
        assertEquals("Alice", DCBlack.player.name);
        Emulator.key(S);
        Emulator.waitForScreen(43);
        Emulator.key(L);
        Emulator.waitForScreen(44);
        Emulator.key(L);
    }

    @Test
    public void b_boughtPointsAreSyncedAndTheCafeStatusFollowsTheService() throws Exception {
        // Marks the purchase as paid, so choosing row 0 on screen 85 adds 500 points.
        Billing.paid = true;
        Online.spot(4);
        Emulator.key(S);
        Emulator.waitForScreen(85);
        Emulator.choose(0);
        Emulator.key(L);
        Emulator.key(R);
        // The bought points stay pending on the device until a sync sends them.
        assertEquals(500, DCBlack.player.pendingBonus);
        // Bob gains 20000 on the service, while screen 69 still shows the earlier 30000 and stage
        // 2 until the sync answers.
        bobScores(20000);
        Online.community();
        Emulator.choose(3);
        Emulator.waitForScreen(69);
        assertEquals(Resources.format(Resources.getText(602), new String[] {"The cafe of Bob"}), Online.text(69, 5));
        assertEquals(30000, DCBlack.level.score);
        assertEquals(2, DCBlack.level.stage);
        Emulator.key(L);
        Emulator.waitForScreen(100);
        assertEquals(0, DCBlack.player.pendingBonus);
        assertEquals(500, DCBlack.player.getTotalScore());
        // After the sync the cafe total is Bob's 30000 + 20000 plus Alice's 500, which gives
        // 50500, and the pending bonus has been cleared.
        assertEquals(50500, DCBlack.level.score);
        assertEquals(new Integer(500), ((Hashtable) Online.member(bob, "Alice").get("avatar")).get("scr"));
        Emulator.key(L);
        Online.community();
        Emulator.choose(2);
        Emulator.waitForScreen(82);
        // Rows 1 and 2 of screen 82 show the name and score taken from the synced account.
        assertEquals(Resources.format(Resources.getText(635), new String[] {"Alice"}), Online.text(82, 1));
        assertEquals(Resources.format(Resources.getText(636), new String[] {"500"}), Online.text(82, 2));
        Emulator.key(R);
        Emulator.waitForScreen(68);
        Emulator.key(R);
    }

    @Test
    public void c_highlightsListTheBoardsAndARankingShowsOne() throws Exception {
        Online.spot(4);
        Emulator.key(S);
        Emulator.waitForScreen(85);
        Emulator.choose(2);
        Emulator.waitForScreen(91);
        assertEquals("Top players", Online.text(91, 0));
        assertEquals("Top cafes", Online.text(91, 1));
        Emulator.choose(0);
        Emulator.waitForScreen(92);
        // Ranked by score: Bob's 50000 comes before Alice's 500.
        assertEquals("1. Bob: 50000", Online.text(92, 0));
        assertEquals("2. Alice: 500", Online.text(92, 1));
        Emulator.key(R);
        Emulator.waitForScreen(91);
    }
}
