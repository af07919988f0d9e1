/*
 * Runs the account and cafe paths of the online screens against the service, with Bob's cafe Bobs
 * created up front. Tests run in name order and share one emulator and the RequestWorker ids, so
 * Alice's account from test a is what b founds and joins with, c validates and d replaces by
 * logging in as Bob. Some checks read the screen's rows, while others read the level's label,
 * description and units, which are filled from the service's answers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Accounts and cafes through the hub's online screens, the controller and the service stand-in:
 * a player invited to Bob's cafe mistypes its name and then registers into it, founds a cafe and
 * joins another from the list, validates the phone after a wrong code, and logs in again after a
 * reset.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    private static final int L = Online.L, S = Online.S;

    @BeforeClass
    public static void start() throws Exception {
        // The launch flag line comes first; Bob's cafe must exist before Alice tries to register
        // into it.
        Online.start(new String[] {"DCBlack-invited: true"});
        Online.account("Bob", "1111", "Bobs");
    }

    @Test
    public void a_invitedPlayerRegistersIntoTheCafe() throws Exception {
        Emulator.createProfile("Alice");
        Online.spot(3);
        Emulator.key(S);
        Emulator.waitForScreen(76);
        Emulator.key(L);
        Emulator.waitForScreen(77);
        // No cafe is called "nowhere", so the service refuses and the dialog quotes the name that
        // was typed.
        Emulator.type("nowhere");
        Emulator.choose(1);
        assertEquals("There is no cafe nowhere.", Online.dialog());
        Emulator.key(L);
        // The account made before the refusal is kept, and the next try goes on with it.
        int alice = RequestWorker.userId;
        // Both ids are nonzero after the refusal, and the second try must reuse them rather than
        // register again.
        assertTrue(alice != 0 && RequestWorker.deviceId != 0);
        Online.spot(3);
        Emulator.key(S);
        Emulator.waitForScreen(45);
        Emulator.key(L);
        Emulator.waitForScreen(41);
        Emulator.key(L);
        Emulator.waitForScreen(68);
        Emulator.choose(4);
        Emulator.waitForScreen(67);
        Emulator.choose(1);
        Emulator.waitForScreen(89);
        // Typing it in lower case still joins the cafe labelled "Bobs", as the check on the label
        // below shows.
        Emulator.type("bobs");
        Emulator.choose(1);
        Online.skipTour();
        // The same user id shows that no second account was made.
        assertEquals(alice, RequestWorker.userId);
        assertEquals("Alice", DCBlack.getNickname());
        assertEquals("Bobs", DCBlack.level.label);
        assertEquals("The cafe of Bob", DCBlack.level.description);
        assertEquals("Bob", DCBlack.level.getUnit(1).name);
        // Bob is unit 1 of the level, with the name and graphic name his account holds on the
        // service.
        assertEquals("Hello from Bob", DCBlack.level.getUnit(1).getGraphicName());
    }

    @Test
    public void b_foundsACafeAndJoinsOneFromTheRefreshedList() throws Exception {
        Online.community();
        Emulator.choose(5);
        Emulator.waitForScreen(66);
        Emulator.type("tearoom");
        Emulator.choose(1);
        Online.skipTour();
        assertEquals("tearoom", DCBlack.level.label);
        // A cafe that was just founded has no other member, so unit 1 is null.
        assertNull(DCBlack.level.getUnit(1));
        // Rows: the other cafes, then "find by name" and "refresh".
        Online.account("Dot", "3333", "Dots");
        Online.community();
        Emulator.choose(4);
        Emulator.waitForScreen(67);
        // Dot's cafe is made after the list was loaded, so only Bobs shows. Row 1 is then "find by
        // name" and row 2, chosen next, is "refresh".
        assertEquals("Bobs", Online.text(67, 0));
        Emulator.choose(2);
        // Refresh answers later, so this polls until Dots appears in row 1. holds() may not throw
        // checked exceptions, so they are wrapped.
        Emulator.waitFor("the refreshed list", new Emulator.Condition() {
            public boolean holds() {
                try {
                    return Emulator.hub().screenId == 67 && Online.text(67, 1).equals("Dots");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // Row 0 is still Bobs, so choosing it moves Alice back to Bob's cafe.
        Emulator.choose(0);
        Online.skipTour();
        assertEquals("Bobs", DCBlack.level.label);
        assertEquals("Bob", DCBlack.level.getUnit(1).name);
    }

    @Test
    public void c_phoneIsValidatedWithTheTextedCode() throws Exception {
        Online.community();
        Emulator.choose(2);
        Emulator.waitForScreen(82);
        // Row 4 of screen 82 carries text 638 after a line break, and L then opens the phone entry
        // on screen 93.
        assertEquals("\\n" + Resources.getText(638), Online.text(82, 4));
        Emulator.key(L);
        Emulator.waitForScreen(93);
        Emulator.type("5551234");
        Emulator.choose(1);
        Emulator.waitForScreen(94);
        // After the number is sent the phase is 2; it becomes 3 only after a correct code.
        assertEquals(2, DCBlack.phase());
        Emulator.key(L);
        Online.community();
        Emulator.choose(2);
        Emulator.waitForScreen(82);
        Emulator.key(L);
        Emulator.waitForScreen(97);
        Emulator.choose(1);
        Emulator.waitForScreen(96);
        // A code of 0000 is refused. The path goes through screen 98 back to entry 96, where the
        // wrong code is still in field 0.
        Emulator.type("0000");
        Emulator.choose(1);
        assertEquals("Wrong code.", Online.dialog());
        Emulator.key(L);
        Emulator.waitForScreen(98);
        Emulator.key(L);
        Emulator.waitForScreen(96);
        // Field 0 is replaced with the code the server recorded as texted to Alice.
        Online.retype(96, 0, Online.server.sentCode("Alice"));
        Emulator.choose(1);
        Emulator.waitForScreen(95);
        assertEquals(3, DCBlack.phase());
        Emulator.key(L);
    }

    @Test
    public void d_loginAfterAResetRestoresTheAccount() throws Exception {
        Online.reset();
        // Read after the reset, so the login as Bob must change it.
        int alice = RequestWorker.userId;
        Online.login("bob", "1111");
        Online.skipTour();
        assertEquals("Bob", DCBlack.player.name);
        assertEquals(1, DCBlack.player.variant);
        assertTrue(RequestWorker.userId != alice);
        assertEquals("Bobs", DCBlack.level.label);
        // Alice is a member of Bob's cafe since test b, so she shows as unit 1 once Bob's data is
        // restored.
        assertEquals("Alice", DCBlack.level.getUnit(1).name);
    }
}
