import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Steps the online tests share: the service stand-in on a loopback port with the game pointed at
 * it, requests made straight to the stand-in (other players), and what the hub and the
 * controller show.
 */
final class Online {
    static final int L = Emulator.LEFT_SOFT, R = Emulator.RIGHT_SOFT, S = Emulator.SELECT;
    static ServiceStandIn server;

    private Online() {
    }

    /** Starts the stand-in, then the MIDlet with Config-13 pointing at it and `flags`. */
    static void start(String[] flags) throws Exception {
        // Port 0 lets the system pick a free port, which getPort reads back.
        server = ServiceStandIn.start(0);
        String[] overrides = new String[flags.length + 1];
        // The flags move up by one so that the Config-13 override is first.
        System.arraycopy(flags, 0, overrides, 1, flags.length);
        overrides[0] = "Config-13: http://127.0.0.1:" + server.getPort() + "/";
        Emulator.start(overrides);
    }

    /** One request of another player: the endpoints of `chain` in turn, with `params`. */
    static Hashtable post(String[] chain, Hashtable params) throws Exception {
        // The chain travels inside the parameters; the URL names only its first endpoint.
        params.put("*chain*", chain);
        URL url = new URL("http://127.0.0.1:" + server.getPort() + "/services/adapter/1051/" + chain[0]);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        DataOutputStream out = new DataOutputStream(connection.getOutputStream());
        // RequestWorker's format is used both ways, as the game's own client uses it.
        RequestWorker.write(out, params);
        out.close();
        return (Hashtable) RequestWorker.read(new DataInputStream(connection.getInputStream()));
    }

    /** Another player's account; with `cafe`, it also has an avatar and founds that cafe. */
    static Hashtable account(String nick, String pin, String cafe) throws Exception {
        Hashtable params = new Hashtable();
        params.put("nick", nick);
        params.put("pin", pin);
        params.put("name", nick);
        if (cafe == null) {
            return post(new String[] {"reg/newAccount"}, params);
        }
        Hashtable avatar = new Hashtable();
        avatar.put("gen", new Integer(0));
        avatar.put("cig", new Integer(-1));
        avatar.put("sfg", new Integer(0));
        avatar.put("sc", new Integer(1));
        avatar.put("ta", "");
        avatar.put("gr", "Hello from " + nick);
        params.put("avatar", avatar);
        params.put("cafe", cafe);
        params.put("desc", "The cafe of " + nick);
        return post(new String[] {"reg/newAccount", "avatar/createAvatar", "cafe/createCafe"}, params);
    }

    /** The member `name` of the cafe of `viewer` (an account's answer), as the service holds it. */
    static Hashtable member(Hashtable viewer, String name) throws Exception {
        Hashtable params = new Hashtable();
        params.put("cid", viewer.get("cid"));
        params.put("did", viewer.get("did"));
        Vector members = (Vector) ((Hashtable) post(new String[] {"cafe/getCafe"}, params).get("cafe")).get("members");
        for (int i = 0; i < members.size(); i++) {
            if (name.equals(((Hashtable) members.elementAt(i)).get("name"))) {
                return (Hashtable) members.elementAt(i);
            }
        }
        return null;
    }

    /** Keeps the stand-in from answering for `ms` (it answers under its own lock). */
    static void hold(final int ms) throws InterruptedException {
        // Taking the service's monitor delays its answers, which run under the same lock.
        Thread holder = new Thread() {
            public void run() {
                synchronized (server) {
                    try {
                        Thread.sleep(ms);
                    } catch (InterruptedException e) {
                    }
                }
            }
        };
        // Daemon, so a long hold cannot keep the JVM alive.
        holder.setDaemon(true);
        holder.start();
        // 100 ms lets the holder take the lock before the caller goes on.
        Thread.sleep(100);
    }

    private static Object field(Class type, Object of, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(of);
    }

    /** Moves the town map's cursor to spot `item` (0 cards, 1 neighbours, 3 community, 4 trophies). */
    static void spot(int item) throws Exception {
        Emulator.waitForScreen(1001);
        while (((Integer) field(AssetRegistry.class, Emulator.hub(), "tutorialAction")).intValue() != item) {
            // The left key steps through the spots; the loop stops only on the target.
            Emulator.key(Emulator.LEFT);
        }
    }

    /** Opens the community menu 68 from the map. */
    static void community() throws Exception {
        spot(3);
        Emulator.key(S);
        Emulator.waitForScreen(68);
    }

    /** The text of row `row` of hub screen `screen`. */
    static String text(int screen, int row) throws Exception {
        return ((Menu[]) field(AssetRegistry.class, Emulator.hub(), "widgets"))[screen].getText(row);
    }

    /** The running request of the controller, or null. */
    static ServiceClient request() throws Exception {
        return (ServiceClient) field(DCBlack.class, DCBlack.instance, "client");
    }

    /** Waits until the controller shows ServiceClient's message dialog, and returns its text. */
    static String dialog() throws Exception {
        Emulator.waitFor("the message dialog", new Emulator.Condition() {
            public boolean holds() {
                try {
                    // Both are needed, since the text is read from the running request's screen.
                    return ((Boolean) field(DCBlack.class, DCBlack.instance, "dialog")).booleanValue()
                        && request() != null;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        return request().screen.getText(0);
    }

    /** From the main menu 74 through the tour and the welcome to the login form 83, and logs in. */
    static void login(String name, String pin) throws Exception {
        Emulator.toAccountChoice();
        Emulator.choose(1);
        Emulator.waitForScreen(83);
        retype(83, 0, name);
        Emulator.key(Emulator.DOWN);
        retype(83, 1, pin);
        // Row 2 of the login form sends it.
        Emulator.choose(2);
    }

    /** Replaces the text in field `row` of a form (it keeps what was typed last time). */
    static void retype(int screen, int row, String text) throws Exception {
        while (text(screen, row).length() > 0) {
            Emulator.key(-8);
        }
        Emulator.type(text);
    }

    /** From the map through the main menu's settings to the reset: the profile is gone. */
    static void reset() throws Exception {
        Emulator.waitForScreen(1001);
        Emulator.key(R);
        Emulator.waitForScreen(74);
        Emulator.resetGame();
    }

    /** Past the tour of a newly joined cafe (1005) and its invite question (47) to the map. */
    static void skipTour() throws Exception {
        Emulator.waitForScreen(1005);
        Emulator.key(S);
        Emulator.waitForScreen(47);
        // The right soft key declines the invite.
        Emulator.key(R);
        Emulator.waitForScreen(1001);
    }
}
