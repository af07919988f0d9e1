/*
 * Checks that RequestWorker.write and RequestWorker.read turn each value shape back into an equal
 * value. The shapes are tables, lists, strings, integers, string arrays and null. Bodies that are
 * cut short or that the reader cannot decode must fail with an IOException.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** The encoding RequestWorker and the service stand-in share for the request and answer tables. */
public class RequestWorkerTest {
    /**
     * Writes one value through RequestWorker.write and returns the bytes, so a test can work with
     * plain byte arrays.
     */
    private static byte[] encode(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        RequestWorker.write(new DataOutputStream(bytes), value);
        return bytes.toByteArray();
    }

    /**
     * Reads one value back from the start of the bytes; any bytes left after that value are not
     * checked.
     */
    private static Object decode(byte[] bytes) throws IOException {
        return RequestWorker.read(new DataInputStream(new ByteArrayInputStream(bytes)));
    }

    @Test
    public void everyValueTypeSurvivesTheRoundTrip() throws Exception {
        Hashtable board = new Hashtable();
        // The non-Latin-1 characters check that the string encoding keeps characters beyond one
        // byte.
        board.put("tl", "Top caf\u00e9s \u2615");
        board.put("td", new String[][] {{"rank", "name", "points"}, {"1", "Bob", "30000"}});
        Vector trophy = new Vector();
        trophy.addElement("Table Rookie");
        trophy.addElement(new Integer(1));
        Hashtable trophies = new Hashtable();
        // An Integer key checks that table keys are not limited to strings.
        trophies.put(new Integer(0), trophy);
        Vector members = new Vector();
        members.addElement(board);
        // A null element must come back as null and not be dropped, so the list keeps size 2.
        members.addElement(null);
        Hashtable answer = new Hashtable();
        answer.put("retc", new Integer(-7));
        // A null entry and an empty string in the same array must stay distinct after the round
        // trip.
        answer.put("names", new String[] {"Bobs", null, ""});
        answer.put("members", members);
        answer.put("trophies", trophies);
        answer.put("tags", new Vector());

        Hashtable back = (Hashtable) decode(encode(answer));
        assertEquals(new Integer(-7), back.get("retc"));
        assertArrayEquals(new String[] {"Bobs", null, ""}, (String[]) back.get("names"));
        // Hashtable.equals compares the Vector values element by element, so the whole nested
        // trophy entry is checked.
        assertEquals(trophies, back.get("trophies"));
        Vector list = (Vector) back.get("members");
        assertEquals(2, list.size());
        assertNull(list.elementAt(1));
        Hashtable table = (Hashtable) list.elementAt(0);
        assertEquals("Top caf\u00e9s \u2615", table.get("tl"));
        assertArrayEquals((String[][]) board.get("td"), (String[][]) table.get("td"));
        assertEquals(new Vector(), back.get("tags"));
        // Equal sizes show that the round trip neither added nor lost a key.
        assertEquals(answer.size(), back.size());
    }

    @Test
    public void aCutOrUnknownBodyIsAnError() throws Exception {
        Hashtable answer = new Hashtable();
        answer.put("msg", "Wrong PIN.");
        byte[] bytes = encode(answer);
        // Dropping the last byte makes the reader reach end of stream partway through a value.
        byte[] cut = new byte[bytes.length - 1];
        System.arraycopy(bytes, 0, cut, 0, cut.length);
        byte[][] bodies = {cut, {9}, {6, -1, -1, -1, -1}};
        for (int i = 0; i < bodies.length; i++) {
            try {
                decode(bodies[i]);
                // The catch below does not take fail's AssertionError because it is not an
                // IOException, so a body that decodes fails the test.
                fail("body " + i + " was read");
            } catch (IOException e) {
            }
        }
    }
}
