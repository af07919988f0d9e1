/*
 * A plain stand-in for the game's online service, which cannot be had. It is not part of the
 * MIDlet: it runs on the desktop (Java SE, the JDK's built-in HTTP server), keeps everything in
 * memory and forgets it when stopped. It answers the endpoints in ServiceClient.endpoints from what
 * the requests carry, with the bodies that RequestWorker.write/read encode and decode.
 *
 * Start: java -cp target/classes ServiceStandIn [port]   (default 8765, 127.0.0.1 only);
 * the JAD's Config-13 is then http://127.0.0.1:<port>/
 * The PIN of a new account (the game asks for it on the login screen) and the code of a phone
 * validation are "sent" to the player by printing them on this console.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

public final class ServiceStandIn implements HttpHandler {
    static final String PREFIX = "/services/adapter/1051/";

    // retc values; every non-zero answer also carries "msg".
    static final int OK = 0;
    static final int BAD_REQUEST = 1;
    static final int NOT_LOGGED_IN = 2;
    static final int NAME_TAKEN = 3;
    static final int UNKNOWN_NICK = 4;
    static final int WRONG_PIN = 5;
    static final int UNKNOWN_CAFE = 6;
    static final int CAFE_FULL = 7;
    static final int UNKNOWN_BOARD = 8;
    static final int NO_AVATAR = 9;
    static final int WRONG_CODE = 10;

    /** The trophy tags the card game hands out (GameScreen.takeReward: reward 0 and 1). */
    static final String[] TROPHY_NAMES = {"Table Rookie", "High Roller"};
    /** Hub cafe stage sizes (AssetRegistry.cashThresholds); a stage's target is their running sum. */
    static final int[] STAGE_POINTS = {0, 28500, 48000, 60000, 120000};
    /** Level holds 20 units, so a cafe shows at most 20 members. */
    static final int CAFE_SIZE = 20;
    static final int BOARD_ROWS = 10;
    static final String[] AVATAR_KEYS = {"gen", "cig", "sfg", "sc", "gr", "ta", "ss", "ps", "st", "hr", "ht"};

    static final class Account {
        int cid, did, aid;
        String nick, pin, name, phone, code;
        int phase, score;
        Hashtable avatar;
        Map<Integer, Integer> tags = new LinkedHashMap<Integer, Integer>();
        Cafe cafe;
    }

    static final class Cafe {
        String id, name, desc;
        List<Account> members = new ArrayList<Account>();

        int score() {
            int total = 0;
            for (Account a : members) {
                total += a.score;
            }
            return total;
        }
    }

    /** Thrown by a handler to refuse the request with retc and msg. */
    static final class Refusal extends Exception {
        final int retc;

        Refusal(int retc, String msg) {
            super(msg);
            this.retc = retc;
        }
    }

    private final Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();
    private final Map<String, Cafe> cafes = new LinkedHashMap<String, Cafe>();
    private final Random random = new Random();
    private int nextId = 1;
    private int nextCafe = 1;
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        ServiceStandIn s = start(port);
        System.out.println("Service stand-in on http://127.0.0.1:" + s.getPort() + "/ (set Config-13 to this URL)");
    }

    public static ServiceStandIn start(int port) throws IOException {
        ServiceStandIn s = new ServiceStandIn();
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.server.createContext("/", s);
        s.server.start();
        return s;
    }

    /** The bound port (useful after start(0)). */
    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The code the last phone validation "sent" to this nick, or null. */
    public synchronized String sentCode(String nick) {
        Account a = byNick(nick);
        return a != null ? a.code : null;
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            // The message link and the JAD's link (Config-10) open a plain page.
            if ((path.equals("/") || path.equals("/news")) && ex.getRequestMethod().equals("GET")) {
                String text;
                synchronized (this) {
                    text = news(null);
                }
                reply(ex, 200, "text/plain; charset=utf-8", text.getBytes("UTF-8"));
                return;
            }
            if (!path.startsWith(PREFIX) || !ex.getRequestMethod().equals("POST")) {
                reply(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
                return;
            }
            String endpoint = path.substring(PREFIX.length());
            Hashtable answer;
            try {
                Object body = RequestWorker.read(new DataInputStream(ex.getRequestBody()));
                if (!(body instanceof Hashtable)) {
                    throw new Refusal(BAD_REQUEST, "The request is not a table.");
                }
                synchronized (this) {
                    answer = serve(endpoint, (Hashtable) body, ex);
                }
            } catch (Refusal r) {
                answer = refusal(r);
            } catch (Throwable e) {
                // Mostly an undecodable body.
                System.err.println("bad request to " + endpoint + ": " + e);
                answer = refusal(new Refusal(BAD_REQUEST, "Bad request."));
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            RequestWorker.write(new DataOutputStream(buffer), answer);
            reply(ex, 200, "application/octet-stream", buffer.toByteArray());
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Hashtable refusal(Refusal r) {
        Hashtable t = new Hashtable();
        t.put("retc", Integer.valueOf(r.retc));
        t.put("msg", r.getMessage());
        return t;
    }

    /**
     * One endpoint, or the "*chain*" list in order with the same params. The answers are merged
     * (later keys win) and the first refusal ends the chain. The identity a registration or login
     * gives (cid, did, aid) is passed on to the later steps, which could not act for the account
     * otherwise.
     */
    private Hashtable serve(String endpoint, Hashtable params, HttpExchange ex) {
        Object chain = params.get("*chain*");
        String[] paths;
        if (chain instanceof String[]) {
            paths = (String[]) chain;
        } else {
            paths = new String[] {endpoint};
        }
        Hashtable stepParams = new Hashtable(params);
        Hashtable merged = new Hashtable();
        for (int i = 0; i < paths.length; i++) {
            String name = paths[i] == null ? "" : paths[i].startsWith("/") ? paths[i].substring(1) : paths[i];
            Hashtable answer;
            try {
                answer = call(name, stepParams, ex);
                answer.put("retc", Integer.valueOf(OK));
            } catch (Refusal r) {
                answer = refusal(r);
            }
            merged.putAll(answer);
            if (((Integer) answer.get("retc")).intValue() != OK) {
                break;
            }
            String[] identity = {"cid", "did", "aid"};
            for (int k = 0; k < identity.length; k++) {
                if (answer.get(identity[k]) != null) {
                    stepParams.put(identity[k], answer.get(identity[k]));
                }
            }
        }
        return merged;
    }

    /** The endpoints of ServiceClient.endpoints; any other name is refused. */
    private Hashtable call(String name, Hashtable p, HttpExchange ex) throws Refusal {
        if (name.equals("reg/newAccount")) {
            return newAccount(p);
        } else if (name.equals("account/login")) {
            return login(p);
        } else if (name.equals("account/validateAccountWithPhoneNumber")) {
            return validatePhone(p);
        } else if (name.equals("account/isAccountValidated")) {
            return isValidated(p);
        } else if (name.equals("avatar/getAvatar")) {
            return getAvatar(p);
        } else if (name.equals("avatar/createAvatar") || name.equals("avatar/updateAvatar")) {
            return putAvatar(p, name.equals("avatar/createAvatar"));
        } else if (name.equals("stats/reportStats")) {
            return reportStats(p);
        } else if (name.equals("cafe/getCafe")) {
            return getCafe(p);
        } else if (name.equals("cafe/createCafe")) {
            return createCafe(p);
        } else if (name.equals("cafe/joinCafe")) {
            return joinCafe(p);
        } else if (name.equals("cafe/getTrophyNames")) {
            return trophyNames();
        } else if (name.equals("misc/getHotChocolate")) {
            return hotChocolate(p, ex);
        } else if (name.equals("stats/getLeaderBoardList")) {
            return boardList();
        } else if (name.equals("stats/getLeaderBoard")) {
            return board(p);
        }
        throw new Refusal(BAD_REQUEST, "Unknown service " + name + ".");
    }

    // ---- accounts ----

    private Hashtable newAccount(Hashtable p) throws Refusal {
        String nick = text(p, "nick", 1, 20);
        String pin = (String) p.get("pin");
        if (pin == null) {
            pin = String.valueOf(1000 + random.nextInt(9000));
        } else if (!isDigits(pin, 4, 4)) {
            throw new Refusal(BAD_REQUEST, "The PIN must be 4 digits.");
        }
        if (byNick(nick) != null) {
            throw new Refusal(NAME_TAKEN, "The name " + nick + " is taken.");
        }
        Account a = new Account();
        a.cid = nextId++;
        a.aid = a.cid;
        a.did = 1 + random.nextInt(999999);
        a.nick = nick;
        a.name = nick;
        a.pin = pin;
        accounts.put(Integer.valueOf(a.cid), a);
        System.out.println("[account] PIN for " + nick + ": " + pin);
        Hashtable t = identity(a);
        t.put("pin", pin);
        return t;
    }

    private Hashtable login(Hashtable p) throws Refusal {
        String nick = text(p, "nick", 1, 20);
        String pin = text(p, "pin", 1, 20);
        Account a = byNick(nick);
        if (a == null) {
            throw new Refusal(UNKNOWN_NICK, "No account is named " + nick + ".");
        }
        if (!a.pin.equals(pin)) {
            throw new Refusal(WRONG_PIN, "Wrong PIN.");
        }
        // A new device id per login; requests with an older one are refused.
        a.did = 1 + random.nextInt(999999);
        return identity(a);
    }

    private Hashtable validatePhone(Hashtable p) throws Refusal {
        Account a = requester(p);
        String phone = text(p, "phone", 1, 20);
        String digits = phone.startsWith("+") ? phone.substring(1) : phone;
        if (!isDigits(digits, 6, 15)) {
            throw new Refusal(BAD_REQUEST, "Not a phone number: " + phone);
        }
        a.phone = phone;
        a.code = String.valueOf(1000 + random.nextInt(9000));
        a.phase = 2;
        System.out.println("[sms to " + phone + "] code for " + a.nick + ": " + a.code);
        Hashtable t = new Hashtable();
        t.put("phase", Integer.valueOf(a.phase));
        return t;
    }

    /** With "code" it checks the code the phone got; without, it only reports the phase. */
    private Hashtable isValidated(Hashtable p) throws Refusal {
        Account a = requester(p);
        String code = (String) p.get("code");
        if (code != null) {
            if (a.phase != 2 || !code.equals(a.code)) {
                throw new Refusal(WRONG_CODE, "Wrong code.");
            }
            a.phase = 3;
        }
        Hashtable t = new Hashtable();
        t.put("phase", Integer.valueOf(a.phase));
        return t;
    }

    private Hashtable identity(Account a) {
        Hashtable t = new Hashtable();
        t.put("cid", Integer.valueOf(a.cid));
        t.put("did", Integer.valueOf(a.did));
        t.put("aid", Integer.valueOf(a.aid));
        t.put("nick", a.nick);
        t.put("phase", Integer.valueOf(a.phase));
        return t;
    }

    // ---- avatar and stats ----

    private Hashtable getAvatar(Hashtable p) throws Refusal {
        Account a = requester(p);
        Hashtable t = new Hashtable();
        if (a.avatar != null) {
            t.put("avatar", avatarOf(a));
            t.put("tags", tagsOf(a));
        }
        return t;
    }

    private Hashtable putAvatar(Hashtable p, boolean create) throws Refusal {
        Account a = requester(p);
        Object given = p.get("avatar");
        if (!(given instanceof Hashtable)) {
            throw new Refusal(BAD_REQUEST, "No avatar sent.");
        }
        Hashtable in = (Hashtable) given;
        if (!create && a.avatar == null) {
            throw new Refusal(NO_AVATAR, "There is no avatar to update yet.");
        }
        if (create || a.avatar == null) {
            // Player.fromMap needs these four.
            integer(in, "cig");
            integer(in, "sfg");
            integer(in, "sc");
            if (!(in.get("ta") instanceof String)) {
                throw new Refusal(BAD_REQUEST, "The avatar has no answers (ta).");
            }
            a.avatar = new Hashtable();
        }
        for (int i = 0; i < AVATAR_KEYS.length; i++) {
            Object v = in.get(AVATAR_KEYS[i]);
            if (v != null) {
                a.avatar.put(AVATAR_KEYS[i], v);
            }
        }
        if (p.get("name") instanceof String && ((String) p.get("name")).length() > 0) {
            a.name = (String) p.get("name");
        }
        Hashtable t = new Hashtable();
        t.put("avatar", avatarOf(a));
        t.put("tags", tagsOf(a));
        return t;
    }

    /**
     * "points" are new points and are added. Player.collectRewards sends its whole tag counts
     * each time (it never resets them), so a sent count replaces a smaller stored one.
     */
    private Hashtable reportStats(Hashtable p) throws Refusal {
        Account a = requester(p);
        int points = p.get("points") != null ? integer(p, "points") : 0;
        if (points < 0) {
            throw new Refusal(BAD_REQUEST, "Negative points.");
        }
        Object tags = p.get("tags");
        if (tags != null && !(tags instanceof Vector)) {
            throw new Refusal(BAD_REQUEST, "tags is not a list.");
        }
        Map<Integer, Integer> counts = new LinkedHashMap<Integer, Integer>();
        for (int i = 0; tags != null && i < ((Vector) tags).size(); i++) {
            Object e = ((Vector) tags).elementAt(i);
            if (!(e instanceof Hashtable)) {
                throw new Refusal(BAD_REQUEST, "A tag entry is not a table.");
            }
            int tag = integer((Hashtable) e, "tag");
            int count = integer((Hashtable) e, "count");
            if (tag < 0 || tag >= TROPHY_NAMES.length || count < 0) {
                throw new Refusal(BAD_REQUEST, "Unknown trophy " + tag + ".");
            }
            counts.put(Integer.valueOf(tag), Integer.valueOf(count));
        }
        a.score += points;
        for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
            Integer old = a.tags.get(e.getKey());
            if (old == null || old.intValue() < e.getValue().intValue()) {
                a.tags.put(e.getKey(), e.getValue());
            }
        }
        Hashtable t = new Hashtable();
        t.put("scr", Integer.valueOf(a.score));
        if (a.avatar != null) {
            t.put("avatar", avatarOf(a));
        }
        t.put("tags", tagsOf(a));
        return t;
    }

    private static Hashtable avatarOf(Account a) {
        Hashtable t = new Hashtable(a.avatar);
        t.put("scr", Integer.valueOf(a.score));
        return t;
    }

    /** Vector of {tag, count}, as Player.fromMap reads it. */
    private static Vector tagsOf(Account a) {
        Vector v = new Vector();
        for (Map.Entry<Integer, Integer> e : a.tags.entrySet()) {
            Hashtable t = new Hashtable();
            t.put("tag", e.getKey());
            t.put("count", e.getValue());
            v.addElement(t);
        }
        return v;
    }

    // ---- cafes ----

    private Hashtable getCafe(Hashtable p) throws Refusal {
        return cafeAnswer(requester(p));
    }

    private Hashtable createCafe(Hashtable p) throws Refusal {
        Account a = requester(p);
        String name = text(p, "cafe", 1, 24);
        if (findCafe(name) != null) {
            throw new Refusal(NAME_TAKEN, "There is already a cafe named " + name + ".");
        }
        Cafe c = new Cafe();
        c.id = String.valueOf(nextCafe++);
        c.name = name;
        // Without a description of its own a cafe is described by its name.
        c.desc = p.get("desc") instanceof String ? (String) p.get("desc") : name;
        cafes.put(c.id, c);
        moveTo(a, c);
        return cafeAnswer(a);
    }

    /** "cafe" is an id from "ids" or a cafe name (case ignored). */
    private Hashtable joinCafe(Hashtable p) throws Refusal {
        Account a = requester(p);
        String key = text(p, "cafe", 1, 24);
        Cafe c = findCafe(key);
        if (c == null) {
            throw new Refusal(UNKNOWN_CAFE, "There is no cafe " + key + ".");
        }
        if (a.cafe != c && c.members.size() >= CAFE_SIZE) {
            throw new Refusal(CAFE_FULL, c.name + " is full.");
        }
        moveTo(a, c);
        return cafeAnswer(a);
    }

    private void moveTo(Account a, Cafe c) {
        if (a.cafe == c) {
            return;
        }
        if (a.cafe != null) {
            a.cafe.members.remove(a);
            if (a.cafe.members.isEmpty()) {
                cafes.remove(a.cafe.id);
            }
        }
        a.cafe = c;
        c.members.add(a);
    }

    private Cafe findCafe(String key) {
        Cafe c = cafes.get(key);
        if (c != null) {
            return c;
        }
        for (Cafe each : cafes.values()) {
            if (each.name.equalsIgnoreCase(key)) {
                return each;
            }
        }
        return null;
    }

    /**
     * "cafe" (only for a member) and the other cafes as "names"/"ids". The members listed are the
     * others with an avatar: slot 0 of the Level is the local player.
     */
    private Hashtable cafeAnswer(Account a) {
        Hashtable t = new Hashtable();
        if (a.cafe != null) {
            Cafe c = a.cafe;
            int score = c.score();
            int stage = 1;
            while (stage < 5 && score >= target(stage)) {
                stage++;
            }
            Hashtable cafe = new Hashtable();
            cafe.put("id", c.id);
            cafe.put("name", c.name);
            cafe.put("desc", c.desc);
            cafe.put("stage", Integer.valueOf(stage));
            cafe.put("score", Integer.valueOf(score));
            cafe.put("target", Integer.valueOf(target(Math.min(stage, 4))));
            Vector members = new Vector();
            for (Account m : c.members) {
                if (m != a && m.avatar != null) {
                    Hashtable member = new Hashtable();
                    member.put("name", m.name);
                    member.put("avatar", avatarOf(m));
                    member.put("tags", tagsOf(m));
                    members.addElement(member);
                }
            }
            cafe.put("members", members);
            t.put("cafe", cafe);
        }
        List<String> names = new ArrayList<String>();
        List<String> ids = new ArrayList<String>();
        for (Cafe c : cafes.values()) {
            if (c != a.cafe) {
                names.add(c.name);
                ids.add(c.id);
            }
        }
        t.put("names", names.toArray(new String[0]));
        t.put("ids", ids.toArray(new String[0]));
        return t;
    }

    private static int target(int stage) {
        int total = 0;
        for (int i = 0; i <= stage; i++) {
            total += STAGE_POINTS[i];
        }
        return total;
    }

    private static Hashtable trophyNames() {
        Hashtable trophies = new Hashtable();
        for (int i = 0; i < TROPHY_NAMES.length; i++) {
            Vector entry = new Vector();
            entry.addElement(TROPHY_NAMES[i]);
            entry.addElement(Integer.valueOf(i + 1));
            trophies.put(Integer.valueOf(i), entry);
        }
        Hashtable t = new Hashtable();
        t.put("trophies", trophies);
        return t;
    }

    // ---- messages and leaderboards ----

    /** Works without an account too; with one it speaks to it. */
    private Hashtable hotChocolate(Hashtable p, HttpExchange ex) {
        Account a = null;
        try {
            a = requester(p);
        } catch (Refusal r) {
        }
        Hashtable t = new Hashtable();
        t.put("title", "Town news");
        t.put("text", news(a));
        t.put("url", "http://127.0.0.1:" + ex.getLocalAddress().getPort() + "/news");
        return t;
    }

    private String news(Account a) {
        Cafe best = null;
        for (Cafe c : cafes.values()) {
            if (best == null || c.score() > best.score()) {
                best = c;
            }
        }
        String text = a != null ? "Hello " + a.nick + ", you have " + a.score + " points. " : "";
        text += accounts.size() + " residents, " + cafes.size() + " cafes.";
        if (best != null) {
            text += " Top cafe: " + best.name + " with " + best.score() + " points.";
        }
        return text;
    }

    private static final String[] BOARDS = {"players", "cafes", "trophies"};
    private static final String[] BOARD_TITLES = {"Top players", "Top cafes", "Trophy collectors"};

    private static Hashtable boardList() {
        Hashtable tables = new Hashtable();
        Hashtable order = new Hashtable();
        for (int i = 0; i < BOARDS.length; i++) {
            Hashtable board = new Hashtable();
            board.put("tl", BOARD_TITLES[i]);
            tables.put(BOARDS[i], board);
            order.put(String.valueOf(i), BOARDS[i]);
        }
        Hashtable t = new Hashtable();
        t.put("tables", tables);
        t.put("order", order);
        return t;
    }

    /**
     * The top rows and, when the requester (or its cafe) ranks lower, its own row after them;
     * the hub puts "..." in that gap. Ranks are positions, so equal scores do not skip numbers.
     */
    private Hashtable board(Hashtable p) throws Refusal {
        String key = text(p, "key", 1, 40);
        int which = -1;
        for (int i = 0; i < BOARDS.length; i++) {
            if (BOARDS[i].equals(key)) {
                which = i;
            }
        }
        if (which < 0) {
            throw new Refusal(UNKNOWN_BOARD, "There is no leaderboard " + key + ".");
        }
        Account me = null;
        try {
            me = requester(p);
        } catch (Refusal r) {
        }
        final List<Object[]> rows = new ArrayList<Object[]>();  // {name, Integer value, owner}
        String column;
        if (which == 1) {
            column = "points";
            for (Cafe c : cafes.values()) {
                rows.add(new Object[] {c.name, Integer.valueOf(c.score()), c});
            }
        } else {
            column = which == 0 ? "points" : "trophies";
            for (Account a : accounts.values()) {
                int value = a.score;
                if (which == 2) {
                    value = 0;
                    for (Integer n : a.tags.values()) {
                        value += n.intValue();
                    }
                }
                rows.add(new Object[] {a.nick, Integer.valueOf(value), a});
            }
        }
        Collections.sort(rows, new Comparator<Object[]>() {
            public int compare(Object[] x, Object[] y) {
                int d = ((Integer) y[1]).compareTo((Integer) x[1]);
                return d != 0 ? d : ((String) x[0]).compareToIgnoreCase((String) y[0]);
            }
        });
        Object mine = which == 1 ? (me != null ? me.cafe : null) : me;
        List<String[]> td = new ArrayList<String[]>();
        td.add(new String[] {"rank", which == 1 ? "cafe" : "name", column});
        for (int i = 0; i < rows.size(); i++) {
            Object[] r = rows.get(i);
            if (i < BOARD_ROWS || (mine != null && r[2] == mine)) {
                td.add(new String[] {String.valueOf(i + 1), (String) r[0], String.valueOf(r[1])});
            }
        }
        Hashtable board = new Hashtable();
        board.put("tl", BOARD_TITLES[which]);
        board.put("td", td.toArray(new String[0][]));
        Hashtable tables = new Hashtable();
        tables.put(key, board);
        Hashtable t = new Hashtable();
        t.put("tables", tables);
        return t;
    }

    // ---- request helpers ----

    /** The account of cid, as long as did is the one its last login gave. */
    private Account requester(Hashtable p) throws Refusal {
        Account a = accounts.get(p.get("cid"));
        if (a == null || !(p.get("did") instanceof Integer) || ((Integer) p.get("did")).intValue() != a.did) {
            throw new Refusal(NOT_LOGGED_IN, "Please log in first.");
        }
        return a;
    }

    private Account byNick(String nick) {
        for (Account a : accounts.values()) {
            if (a.nick.equalsIgnoreCase(nick)) {
                return a;
            }
        }
        return null;
    }

    private static String text(Hashtable p, String key, int min, int max) throws Refusal {
        Object v = p.get(key);
        String s = v instanceof String ? ((String) v).trim() : null;
        if (s == null || s.length() < min || s.length() > max) {
            throw new Refusal(BAD_REQUEST, "Missing or bad " + key + ".");
        }
        return s;
    }

    private static int integer(Hashtable p, String key) throws Refusal {
        Object v = p.get(key);
        if (!(v instanceof Integer)) {
            throw new Refusal(BAD_REQUEST, "Missing or bad " + key + ".");
        }
        return ((Integer) v).intValue();
    }

    private static boolean isDigits(String s, int min, int max) {
        if (s.length() < min || s.length() > max) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }
}
