import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Residents and the quiz, in a cafe of the service stand-in where Bob (no hat, one trophy) is
 * the other member: the map draws him on his cell, the browser moves to him, and a quiz round
 * with a right answer, an answer about yourself and a wrong answer ends in the result whose OK
 * spends the points and unlocks the next top in the wardrobe.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuizTest {
    private static final int L = Emulator.LEFT_SOFT, R = Emulator.RIGHT_SOFT, S = Emulator.SELECT;

    @BeforeClass
    public static void start() throws Exception {
        startInBobsCafe();
    }

    /** Starts the MIDlet against a stand-in where Bob runs cafe "Blue"; a new profile joins it. */
    static void startInBobsCafe() throws Exception {
        // Bob is created on the service over HTTP before the MIDlet starts, so Carol finds his
        // cafe in the join list.
        ServiceStandIn service = ServiceStandIn.start(0);
        Hashtable avatar = new Hashtable();
        String[] keys = {"gen", "cig", "sfg", "sc", "ht", "hr", "st", "ps", "ss"};
        int[] values = {0, 6, 315, 1, 0, 1, 2, 3, 4};
        for (int i = 0; i < keys.length; i++) {
            avatar.put(keys[i], new Integer(values[i]));
        }
        avatar.put("gr", "Hi");
        avatar.put("ta", "");
        Hashtable trophy = new Hashtable();
        trophy.put("tag", new Integer(0));
        trophy.put("count", new Integer(1));
        Vector tags = new Vector();
        tags.addElement(trophy);
        Hashtable params = new Hashtable();
        // *chain* runs the four services in this order on one request: Bob's account, avatar,
        // stats with one trophy, then cafe Blue.
        params.put("*chain*", new String[] {"/reg/newAccount", "/avatar/createAvatar", "/stats/reportStats", "/cafe/createCafe"});
        params.put("nick", "Bob");
        params.put("avatar", avatar);
        params.put("tags", tags);
        params.put("cafe", "Blue");
        String base = "http://127.0.0.1:" + service.getPort() + "/";
        HttpURLConnection http = (HttpURLConnection) new URL(base + "services/adapter/1051/reg/newAccount").openConnection();
        http.setDoOutput(true);
        DataOutputStream out = new DataOutputStream(http.getOutputStream());
        // The body is written in RequestWorker's own format, the one the service reads.
        RequestWorker.write(out, params);
        out.close();
        Hashtable answer = (Hashtable) RequestWorker.read(new DataInputStream(http.getInputStream()));
        // The chain must answer retc 0 before the MIDlet starts.
        assertEquals(new Integer(0), answer.get("retc"));
        // Config-13 carries the service's base URL to the MIDlet.
        Emulator.start(new String[] {"Config-13: " + base});
        Emulator.createProfile("Carol");
        // The neighbours spot (1) asks to go online; the join list offers Bob's cafe.
        Emulator.keys(new int[] {Emulator.DOWN, S});
        Emulator.waitForScreen(22);
        Emulator.key(L);
        Emulator.waitForScreen(40);
        Emulator.key(L);
        Emulator.waitForScreen(68);
        Emulator.choose(4);
        Emulator.waitForScreen(67);
        // Row 0 is Bob's cafe Blue, the only other cafe.
        Emulator.choose(0);
        Emulator.waitForScreen(1005);
        Emulator.key(S);
        Emulator.waitForScreen(47);
        Emulator.key(R);
        Emulator.waitForScreen(1001);
    }

    /**
     * Reads a private int field of the hub by reflection.
     */
    private static int field(String name) throws Exception {
        java.lang.reflect.Field f = AssetRegistry.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(Emulator.hub());
    }

    /** Answers the question on screen 5 or 6 with yes (1) or no (2) and waits for `next`. */
    private static void answer(int value, int next) throws Exception {
        // Left answers yes, right answers no.
        Emulator.key(value == 1 ? L : R);
        Emulator.waitForScreen(next);
    }

    /** Bob's value for the question on screen: answering it gives "right". */
    private static int bobs() throws Exception {
        // Bob's stored value for the question, so answering it is right and 3 minus it is wrong.
        return DCBlack.level.getUnit(1).getUnlock(field("questionIndex"));
    }

    @Test
    public void a_browserShowsBobAndARoundSpendsThePointsOfRightAnswers() throws Exception {
        // Carol is unit 0, Bob unit 1.
        assertEquals(2, DCBlack.level.unitCount);
        assertEquals("Bob", DCBlack.level.getUnitName(1));
        Emulator.key(S);
        Emulator.waitForScreen(1002);
        Emulator.key(Emulator.RIGHT);
        assertEquals(1, field("selectedIndex"));
        // The camera comes to Bob (spawn 1, then the centre of the screen): his face is drawn there.
        ProfileTest.waitForPixel(123, 129, 0xC89060);
        Emulator.key(S);
        Emulator.waitForScreen(0);
        // One right answer reaches the next item (top 6 in list 13, row 2) when 25 points are due.
        DCBlack.player.pendingCost = 25;
        // Row 2 reads 1 before the round and 0 after it.
        assertEquals(1, widget(13).getItemState(2));
        Emulator.key(L);
        Emulator.waitForScreen(5);
        // The right answer.
        answer(bobs(), 3);
        Emulator.key(L);
        Emulator.waitForScreen(6);
        int mine = field("questionIndex");
        answer(1, 5);
        // An answer about yourself is stored in your own entries.
        assertEquals(1, DCBlack.player.getUnlock(mine));
        // 3 − v turns 1 into 2 and back, giving a wrong answer.
        answer(3 - bobs(), 4);
        Emulator.key(R);
        Emulator.waitForScreen(2);
        Emulator.key(L);
        Emulator.waitForScreen(1002);
        // Only the one right answer pays: 25 points, which reach item 6.
        assertEquals(25, DCBlack.player.accumulated);
        assertEquals(6, DCBlack.player.getPrevIndex());
        assertEquals(0, widget(13).getItemState(2));
    }

    @Test
    public void b_ownCardShowsTheMottoJustChanged() throws Exception {
        // This goes on from screen 1002, where test a ends.
        Emulator.key(R);
        Emulator.waitForScreen(1001);
        // Spot 3 (left of the neighbours) is the community menu; its row 1 changes the motto.
        Emulator.keys(new int[] {Emulator.LEFT, S});
        Emulator.waitForScreen(68);
        Emulator.choose(1);
        Emulator.waitForScreen(10);
        Emulator.type("X");
        Emulator.key(S);
        Emulator.waitForScreen(9);
        Emulator.key(L);
        Emulator.waitForScreen(68);
        Emulator.key(R);
        Emulator.waitForScreen(1001);
        Emulator.keys(new int[] {Emulator.RIGHT, Emulator.DOWN, S});
        Emulator.waitForScreen(1002);
        Emulator.key(Emulator.LEFT);
        Emulator.key(S);
        Emulator.waitForScreen(1);
        // The card shows the motto as it now is, ending in the X typed.
        assertEquals("Name: Carol\\nMotto: " + DCBlack.player.graphicName, widget(1).getText(0));
        assertTrue(DCBlack.player.graphicName.endsWith("X"));
    }

    private static Menu widget(int screen) throws Exception {
        java.lang.reflect.Field f = AssetRegistry.class.getDeclaredField("widgets");
        f.setAccessible(true);
        // The widgets array is indexed by screen id.
        return ((Menu[]) f.get(Emulator.hub()))[screen];
    }
}
