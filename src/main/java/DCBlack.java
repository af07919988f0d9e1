import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet and main controller. It creates the local resident (Player), the town (Level), the
 * hub (AssetRegistry) and the card module (BaseScreen.getInstance()), runs them from one loop on
 * a full-screen canvas and acts on the states that the hub and the module report.
 */
public final class DCBlack extends MIDlet implements Runnable {
    /**
     * Set in the constructor; openUrl and flag go through it, so neither works before the MIDlet
     * is built.
     */
    public static DCBlack instance;
    public static Player player;
    public static Level level;
    /** The hub; Level asks it to clamp its selection when units are dropped. */
    public static AssetRegistry hub;

    // Flags from the JAD (see readFlags).
    public static boolean extended, altMenus, statsEnabled, invitesEnabled, noSave, skipTutorial, settingsOnly;
    public static int variant;

    /**
     * The frame time of the running tick, which run caps at 200 ms.
     */
    public static int tickDelta;
    /**
     * Set by pause: 12 when the stats screen was up, 5 when the shop's note was, otherwise 0.
     */
    public static int pausedActivity;
    public static int streak;
    public static boolean redrawAll, busy, hadReward, nameDirty, messageRepeats, sideFlag;
    public static boolean messageReady;
    public static String messageTitle, messageText, targetUrl, pendingName;
    public static Hashtable achievements = new Hashtable();
    public static Image bannerImage;
    public static Sprite starIcon, emptyStarIcon, barIcon, fillIcon;
    public static int barWidth;
    // Online state shared with ServiceClient and Player.
    public static boolean requestActive, cancelled, showError, carryEnabled, copyLabel;
    public static int networkState;
    private static int accountPhase;
    private static String nickname = "";

    public boolean exitRequested;

    /**
     * What the loop ticks, paints and sends keys to; exactly one at a time.
     */
    private static final int HUB = 0, GAME = 1, STATS = 2, NET = 3, NOTE = 4;
    // The job of a request that the controller starts by itself, after a card game.
    private static final int BACKGROUND = -1;
    private static final String HUB_SAVE = "HUB_SAVE", HUB_SETS = "HUB_SETS";
    // Residents of a new town besides the player.
    private static final int RESIDENTS = 6;
    /**
     * Points that one successful purchase adds to pendingBonus.
     */
    private static final int SHOP_POINTS = 500;

    private final Canvas canvas;
    private BaseScreen game;
    private int mode;
    private boolean gameLoaded, started;
    // Set by the host's threads; the loop acts on them between frames.
    private volatile boolean paused, pauseRequested;
    /**
     * Stays below the hub's step count until startHub or reloadHub has run every step; until then
     * paintFrame only fills the screen black.
     */
    private int loadStep = -1;
    /**
     * The hub screen that tick last saw; any change sets redrawAll.
     */
    private int shownScreen = -1;
    /**
     * Pairs of (type, code) queued by the host's threads: at most 32 events between two frames,
     * and later ones are dropped.
     */
    private final int[] keys = new int[64];
    // The running request, the hub state it serves and whether its message dialog is up.
    private ServiceClient client;
    private int job;
    private boolean dialog;
    // Leaderboard tables of the last highlights request (state 12), kept for state 13.
    private Hashtable boards, boardOrder;
    // A notice the controller shows itself (the invite texts of state 2, the shop).
    private Menu note;
    private boolean shopping;
    private int keyCount;

    public DCBlack() {
        instance = this;
        // Key types: 0 press, 1 release, 2 repeat; queueKey adds 3 for a soft-key command.
        canvas = new Canvas() {
            protected void paint(Graphics g) {
                paintFrame(g);
            }

            protected void keyPressed(int code) {
                queueKey(0, code);
            }

            protected void keyReleased(int code) {
                queueKey(1, code);
            }

            protected void keyRepeated(int code) {
                queueKey(2, code);
            }

            // Only a request: the loop thread calls pause() between frames, so the game is never
            // touched from the host's thread.
            protected void hideNotify() {
                pauseRequested = true;
            }
        };
        // Set before run reads the canvas size, so that size covers the whole screen.
        canvas.setFullScreenMode(true);
    }

    protected void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
        // startApp comes again after every pauseApp; the loop thread is started only the first
        // time.
        if (!started) {
            started = true;
            new Thread(this).start();
        }
        paused = false;
    }

    protected void pauseApp() {
        // paused stops the frames; pauseRequested still reaches the loop, which checks it before
        // the paused test and so saves once.
        pauseRequested = true;
        paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        // The host ends the MIDlet itself here, so only the save is needed.
        save();
    }

    public static String getNickname() {
        return nickname;
    }

    public static int phase() {
        return accountPhase;
    }

    /** Asks the host to open a link; a link the host cannot open throws IllegalArgumentException. */
    public static void openUrl(String url) {
        try {
            instance.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            // Callers see one unchecked exception for a link the host refuses.
            throw new IllegalArgumentException(url);
        }
    }

    /** The cursor bar slides over the last frame, so the map behind it is drawn again. */
    public static void updateBackdrop() {
        redrawAll = true;
    }

    /** A soft key becomes the command registered on it; every other key goes on as it is. */
    private synchronized void queueKey(int type, int code) {
        // Codes -6 and -7 are soft keys 0 and 1. Only the press counts; its release, its repeats
        // and a soft key with no command (-1) are dropped.
        if (code == -6 || code == -7) {
            int command = Resources.getSoftKey(code == -6 ? 0 : 1);
            if (type != 0 || command == -1) {
                return;
            }
            type = 3;
            code = command;
        }
        // There must be room for the whole pair; when the queue is full the event is lost rather
        // than split.
        if (keyCount < keys.length - 1) {
            keys[keyCount++] = type;
            keys[keyCount++] = code;
        }
    }

    /**
     * Copies and empties under the same lock as queueKey, so no pair is torn. `into` must hold
     * keys.length entries.
     */
    private synchronized int takeKeys(int[] into) {
        int n = keyCount;
        System.arraycopy(keys, 0, into, 0, n);
        keyCount = 0;
        return n;
    }

    public void run() {
        // Everything below sizes itself from this, so it comes first.
        Resources.setScreenSize(canvas.getWidth(), canvas.getHeight());
        AssetRegistry.smallFont = new FontWrapper(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        AssetRegistry.bigFont = new FontWrapper(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        readFlags();
        makeIcons();
        makeTrophies();
        BaseScreen.loadSprites();
        game = BaseScreen.getInstance();
        loadSettings();
        player = new Player();
        // restore fills the player made just above and creates the town, so it follows new
        // Player() and precedes startHub.
        restore();
        // Needs the flags from readFlags and the user id that restore brought back.
        fetchNews();
        startHub();
        int[] events = new int[keys.length];
        long last = System.currentTimeMillis();
        while (!exitRequested) {
            long now = System.currentTimeMillis();
            // A stall longer than 200 ms is counted as 200 ms, so timers and animations never jump
            // further than that in one frame.
            int dt = (int) Math.min(now - last, 200);
            last = now;
            // Checked even while paused, so a pause that arrives during a pause still saves.
            if (pauseRequested) {
                pauseRequested = false;
                pause();
            }
            if (!paused) {
                int n = takeKeys(events);
                for (int i = 0; i < n; i += 2) {
                    onKey(events[i], events[i + 1]);
                }
                tick(dt);
                canvas.repaint();
                canvas.serviceRepaints();
            }
            long spent = System.currentTimeMillis() - now;
            try {
                // Aims at a frame every 50 ms but always sleeps at least 10 ms; e.g. a 45 ms frame
                // sleeps 10, a 20 ms frame sleeps 30.
                Thread.sleep(Math.max(10, 50 - spent));
            } catch (InterruptedException e) {
            }
        }
        // Reached only when exitRequested is set; the loop saves, stops the sounds and ends the
        // MIDlet.
        save();
        Resources.stopAll();
        notifyDestroyed();
    }

    /** Creates the player and the town, restores them from the hub's save and loads the hub. */
    private void startHub() {
        // level comes from restore, so this runs after it.
        player.world = level;
        hub = new AssetRegistry();
        // runLoadStep returns the next step to run; the loop ends when that reaches the count.
        for (loadStep = 0; loadStep < AssetRegistry.getLoadStepCount(); ) {
            loadStep = hub.runLoadStep(loadStep);
        }
        mode = HUB;
        redrawAll = true;
    }

    private void tick(int dt) {
        tickDelta = dt;
        if (mode == HUB) {
            hubState(hub.update(dt));
            // A quiz round that earned points moved the player's items on: keep them.
            if (hadReward) {
                hadReward = false;
                save();
            }
            // A new screen is drawn over the last frame, so the map behind it is drawn again.
            if (hub.screenId != shownScreen) {
                shownScreen = hub.screenId;
                redrawAll = true;
            }
        } else if (mode == GAME) {
            gameState(game.update(dt));
        } else if (mode == STATS) {
            // Update result 5 from the module closes the stats screen.
            if (game.update(dt) == 5) {
                backToHub();
            }
        } else if (mode == NET) {
            tickRequest(dt);
        } else if (mode == NOTE) {
            int[] result = note.update(dt);
            // A non-null result means the note was dismissed.
            if (result != null) {
                note = null;
                shopping = false;
                backToHub();
            }
        }
        // A request started with mode left at HUB is the controller's own background one; NET-mode
        // requests are ended by tickRequest instead.
        if (mode == HUB && client != null && client.finished) {
            endBackground();
        }
    }

    /** Returns to the hub screen that a state kept (2, 3, 17) after the controller's own screen. */
    private void backToHub() {
        mode = HUB;
        redrawAll = true;
        hub.refresh();
    }

    private void onKey(int type, int code) {
        if (mode == HUB) {
            // The hub sees only presses and soft-key commands.
            if (type == 0 || type == 3) {
                hub.onKey(type, code);
            }
        } else if (mode == NET) {
            // Command 11 is the soft key that request puts up; it only raises the shared flag, and
            // the request reads it.
            if (type == 3 && code == 11) {
                cancelled = true;
            } else if (dialog && type == 3) {
                client.screen.handleKey(code, type);
            } else if (type == 0) {
                client.handleKey(code);
            }
        } else if (mode == NOTE) {
            note.handleKey(code, type);
        } else {
            game.handleKey(type, code);
        }
    }

    /** Acts on a state the hub reports; see the state table in AssetRegistry.update. */
    private void hubState(int st) {
        switch (st) {
        case 0:
            return;
        case 1:
            enterGame();
            return;
        case 2:
            showNote(StatusBar.getTitle(), StatusBar.getSubtitle());
            return;
        case 3:
            mode = STATS;
            game.enterSelection(0, true);
            Resources.clearSoftKeys();
            Resources.setSoftKey(0, 0);
            Resources.setSoftKey(5, 0);
            return;
        case 4:
            reset();
            return;
        // These fall through to the screen check below, as a request may leave the hub with no
        // screen.
        case 5: case 6: case 7: case 8: case 9: case 10: case 11: case 12: case 13: case 14: case 18:
            startJob(st);
            break;
        case 15:
            // Drops the leaderboard tables kept for state 13.
            boards = boardOrder = null;
            break;
        case 17:
            shop();
            return;
        case 20:
            save();
            break;
        case 21:
            saveSettings();
            break;
        case 22:
            cancelled = true;
            break;
        }
        // With no screen shown and none to come, the hub falls back on a start screen chosen by
        // whether the player is active. Cases that return skip this.
        if (hub.screenId == -1 && hub.nextScreen == -1) {
            hub.nextScreen = player.isActive() ? 1001 : 74;
        }
    }

    private void enterGame() {
        mode = GAME;
        // The module's first load phase runs once per MIDlet; later games only set up the stage.
        if (!gameLoaded) {
            runLoadPhase();
            gameLoaded = true;
        }
        game.initStage();
    }

    /** Runs the module's current load phase (state 1 or 3) to its end. */
    private void runLoadPhase() {
        for (int i = 0; i < game.getLoadStepCount(); i++) {
            game.runLoadStep(i);
        }
    }

    private void gameState(int st) {
        switch (st) {
        case 1:
            // Rewards are collected before save, so the saved player holds the game's points.
            game.onExit();
            collectRewards();
            Resources.stopAll();
            mode = HUB;
            redrawAll = true;
            save();
            break;
        case 2:
            runLoadPhase();
            game.playTrack();
            break;
        case 3:
            runLoadPhase();
            game.initStage();
            break;
        case 4:
            game.playTrack();
            break;
        }
    }

    /**
     * Points of rounds and tournaments go to the player and the town, and the two career rewards
     * are the player's trophies 0 and 1. A member of a cafe reports them in the background.
     */
    private void collectRewards() {
        int points = game.takePendingGain(true);
        if (points > 0) {
            player.pendingBonus += points;
            level.addScore(points);
            // A town with no cafe label moves up a stage when it is complete, never past the final
            // one, and the hub is rebuilt to show the change.
            if (!level.hasLabel() && level.isComplete() && !level.isFinalStage()) {
                level.stage++;
                level.changed = true;
                reloadHub(hub.nextScreen);
            }
        }
        // Drains the module's rewards until it returns -1.
        for (int reward; (reward = game.takeReward()) != -1; ) {
            player.incrementCount(reward);
        }
        // Only for a cafe town with an account and no request of any kind running; the report runs
        // in the background.
        if (level.hasLabel() && client == null && RequestWorker.userId != 0) {
            Hashtable params = new Hashtable();
            syncParams(params);
            request(BACKGROUND, new int[] {8}, params);
        }
    }

    /** The requests of the hub's online states, with the endpoints of ServiceClient.endpoints. */
    private void startJob(int st) {
        Hashtable params = new Hashtable();
        String[] args = hub.requestArgs;
        switch (st) {
        case 5:
            syncParams(params);
            request(st, new int[] {7, 8, 6}, params);
            break;
        case 6:
            // The invitation is used once: it is cleared before the request whether or not it
            // succeeds.
            String cafe = AssetRegistry.invitedCafe;
            AssetRegistry.invitedCafe = null;
            if (cafe != null) {
                params.put("cafe", cafe);
            }
            // With an invitation endpoint 10 follows the registration, otherwise 6.
            register(st, params, cafe != null ? 10 : 6);
            break;
        case 7:
            params.put("nick", args[0]);
            params.put("pin", args[1]);
            request(st, new int[] {1, 17, 6}, params);
            break;
        case 8:
            params.put("cafe", args[0]);
            request(st, new int[] {9}, params);
            break;
        case 9:
            params.put("cafe", args[0]);
            request(st, new int[] {4}, params);
            break;
        case 10:
            request(st, new int[] {6}, params);
            break;
        case 11:
            params.put("phone", args[0]);
            request(st, new int[] {2}, params);
            break;
        case 12:
            request(st, new int[] {13}, params);
            break;
        case 13:
            // boardOrder exists only after a state 12 answer and is dropped by state 15; args[0]
            // must be one of its keys.
            params.put("key", boardOrder.get(args[0]));
            request(st, new int[] {14}, params);
            break;
        case 14:
            params.put("code", args[1]);
            request(st, new int[] {16}, params);
            break;
        case 18:
            register(st, params, -1);
            break;
        }
    }

    /** Registers first when there is no account yet, then uploads the avatar and runs `then`. */
    private void register(int st, Hashtable params, int then) {
        params.put("avatar", avatar(true));
        params.put("name", player.name);
        // With no user id yet, endpoint 0 creates the account first, using the player's name as
        // nick; e.g. an invitation without an account gives {0, 5, 10}.
        if (RequestWorker.userId == 0) {
            params.put("nick", player.name);
            request(st, then == -1 ? new int[] {0, 5} : new int[] {0, 5, then}, params);
        } else {
            request(st, then == -1 ? new int[] {5} : new int[] {5, then}, params);
        }
    }

    private static Hashtable avatar(boolean withName) {
        Hashtable map = new Hashtable();
        player.toMap(map, withName);
        return map;
    }

    private static void syncParams(Hashtable params) {
        // The name goes with the avatar only when nameDirty is set.
        params.put("avatar", avatar(nameDirty));
        params.put("points", new Integer(player.pendingBonus));
        Vector tags = new Vector();
        player.collectRewards(tags);
        params.put("tags", tags);
    }

    private void request(int st, int[] endpoints, Hashtable params) {
        // A report of the controller's own that still runs gives way (state 5 and the states the
        // hub does not hold back while busy come through), and a cancel meant for no request is
        // dropped.
        if (client != null && client.request != null) {
            client.request.abort();
        }
        // busy marks the controller's own report; endBackground clears it.
        busy = st == BACKGROUND;
        cancelled = false;
        job = st;
        dialog = false;
        client = new ServiceClient();
        for (int i = 0; i < endpoints.length; i++) {
            // Only the first endpoint of the chain gets the params.
            client.addRequest(endpoints[i], i == 0 ? params : null);
        }
        // A background request keeps the hub on screen and leaves its soft keys alone.
        if (st != BACKGROUND) {
            mode = NET;
            Resources.clearSoftKeys();
            Resources.setSoftKey(-1, 0);
            Resources.setSoftKey(11, 0);
        }
        // A connection that cannot start marks the request finished at once, so the next tick ends
        // it like any other.
        if (client.connect() == 0) {
            requestActive = true;
            new Thread(client).start();
        } else {
            client.finished = true;
        }
    }

    /** While a request runs its loading panel shows; then its answer is used or its message shown. */
    private void tickRequest(int dt) {
        if (!client.finished) {
            return;
        }
        if (!dialog) {
            // A null result means the chain failed; its message is then shown in the dialog.
            Hashtable result = client.getResult();
            if (result != null) {
                client = null;
                mode = HUB;
                redrawAll = true;
                apply(job, result);
                return;
            }
            dialog = true;
            // A chain refused after its first steps keeps the account that those steps created.
            if (client.state == 8) {
                takeAccount(client.request.getResponse());
                save();
            }
            client.screen.refresh();
            return;
        }
        if (client.screen.update(dt) != null) {
            client = null;
            mode = HUB;
            redrawAll = true;
            // After state 14 the hub always goes to screen 98 once the dialog closes, even on
            // failure.
            if (job == 14) {
                hub.nextScreen = 98;
            } else if (hub.screenId == -1 && hub.nextScreen == -1) {
                hub.nextScreen = player.isActive() ? 1001 : 74;
            }
        }
    }

    /** A request of the controller's own ends quietly: its answer is used, an error dropped. */
    private void endBackground() {
        Hashtable result = client.getResult();
        client = null;
        busy = false;
        if (result != null) {
            apply(BACKGROUND, result);
        }
    }

    /** The account an answer names: its ids, nick and phase. */
    private static void takeAccount(Hashtable r) {
        if (r.get("cid") != null) {
            // An answer with cid also carries did and aid, all as Integer.
            RequestWorker.userId = ((Integer) r.get("cid")).intValue();
            RequestWorker.deviceId = ((Integer) r.get("did")).intValue();
            RequestWorker.accountId = ((Integer) r.get("aid")).intValue();
        }
        if (r.get("nick") != null) {
            nickname = (String) r.get("nick");
        }
        if (r.get("phase") != null) {
            accountPhase = ((Integer) r.get("phase")).intValue();
        }
    }

    /** Takes what an answer carries into the player, the town and the hub. */
    private void apply(int st, Hashtable r) {
        takeAccount(r);
        if (r.get("trophies") != null) {
            achievements = (Hashtable) r.get("trophies");
        }
        if (r.get("title") != null) {
            messageTitle = (String) r.get("title");
            messageText = (String) r.get("text");
            targetUrl = (String) r.get("url");
            messageReady = true;
        }
        if (r.get("names") != null) {
            hub.cafeNames = (String[]) r.get("names");
            hub.cafeIds = (String[]) r.get("ids");
        }
        Hashtable avatar = (Hashtable) r.get("avatar");
        // Only a login (state 7) replaces the player with the service's avatar and takes the nick
        // as its name; any other answer passes the service's copy to absorbScore.
        if (avatar != null && st == 7) {
            player.fromMap(avatar, (Vector) r.get("tags"), true);
            player.name = nickname;
            player.setActive(true);
        } else if (avatar != null) {
            Player server = new Player();
            server.fromMap(avatar, (Vector) r.get("tags"), false);
            player.absorbScore(server);
            carryEnabled = true;
            nameDirty = false;
        }
        Hashtable cafe = (Hashtable) r.get("cafe");
        if (cafe != null) {
            enterCafe(cafe);
        }
        // save writes nothing while the player is inactive.
        save();
        switch (st) {
        case 5:
            hub.nextScreen = 100;
            break;
        case 6:
            if (cafe == null) {
                hub.nextScreen = 68;
            }
            break;
        case 7:
            if (avatar == null) {
                // A login with no avatar keeps the nick in pendingName and makes the player
                // inactive, so save writes nothing until it is active again.
                pendingName = nickname;
                player.setActive(false);
                // The new avatar comes first: a cafe's tour would open the new player's tour.
                level.showTour = false;
                reloadHub(16);
            } else if (cafe == null) {
                // With no next screen, the check at the end picks the fallback if the hub shows
                // nothing.
                reloadHub(-1);
            }
            break;
        case 10:
            reloadHub(67);
            break;
        case 11:
            hub.nextScreen = 94;
            break;
        case 12:
            boards = (Hashtable) r.get("tables");
            boardOrder = (Hashtable) r.get("order");
            hub.buildHighlights(boards, boardOrder);
            hub.nextScreen = 91;
            break;
        case 13:
            hub.buildRanking((Hashtable) r.get("tables"), (String) boardOrder.get(hub.requestArgs[0]));
            hub.nextScreen = 92;
            break;
        case 14:
            hub.nextScreen = accountPhase == 3 ? 95 : 98;
            break;
        }
        // A background answer never moves the hub to another screen.
        if (st != BACKGROUND && hub.screenId == -1 && hub.nextScreen == -1) {
            hub.nextScreen = player.isActive() ? 1001 : 74;
        }
    }

    /** The town becomes the cafe of an answer, with the other members as residents. */
    private void enterCafe(Hashtable cafe) {
        String name = (String) cafe.get("name");
        // The answer must carry a name. The old label and stage are read before level is replaced,
        // to tell a new cafe from a grown one.
        boolean joined = !name.equals(level.label);
        int stage = level.stage;
        Level town = new Level(name, 0);
        town.description = (String) cafe.get("desc");
        town.stage = ((Integer) cafe.get("stage")).intValue();
        town.score = ((Integer) cafe.get("score")).intValue();
        town.storedTarget = ((Integer) cafe.get("target")).intValue();
        Vector members = (Vector) cafe.get("members");
        for (int i = 0; i < members.size(); i++) {
            Hashtable member = (Hashtable) members.elementAt(i);
            // Members take units 1 and up, in the answer's order.
            town.loadUnit(i + 1, (String) member.get("name"), (Hashtable) member.get("avatar"), (Vector) member.get("tags"));
        }
        // A newly joined cafe shows its tour; a cafe that grew a stage shows the change notice.
        town.showTour = joined;
        town.changed = !joined && town.stage != stage;
        level = town;
        // The player must point at the new town before the hub is rebuilt from it.
        player.world = level;
        reloadHub(-1);
    }

    /** Builds the hub's screens again from the player and town, then shows `screen`. */
    private void reloadHub(int screen) {
        // Set before the rebuild, which runs every load step again as startHub does.
        hub.nextScreen = screen;
        hub.clearMenus();
        for (loadStep = 0; loadStep < AssetRegistry.getLoadStepCount(); ) {
            loadStep = hub.runLoadStep(loadStep);
        }
        redrawAll = true;
    }

    /** The shop of the trophies screen sells a pack of points through the store's billing. */
    private void shop() {
        if (Billing.purchase("points")) {
            player.pendingBonus += SHOP_POINTS;
            save();
            showNote(Resources.getText(616), Resources.format(Resources.getText(727), new String[] {"" + SHOP_POINTS}));
        } else {
            showNote(Resources.getText(616), Resources.getText(728));
        }
        // Marks the note as the shop's, so pause reports it (pausedActivity 5) and closing it
        // clears the mark.
        shopping = true;
    }

    private void showNote(String title, String text) {
        note = new Menu();
        note.setGrid(1, 1, 0);
        note.setFont(AssetRegistry.smallFont);
        note.setTitle(title, null, 1);
        note.addItem(0, 1, text, (Image[]) null, 0);
        note.setPosition(AssetRegistry.panelWidth, AssetRegistry.panelHeight);
        note.setProperty(1, 0);
        note.refresh();
        mode = NOTE;
    }

    private void pause() {
        if (hub == null) {
            return;
        }
        // The card game stays and shows its overlay; a running request is left as it is. Any other
        // screen hands over to the hub's pause screen.
        if (mode == GAME) {
            game.setOverlay(true);
        } else if (mode != NET) {
            // The hub's pause screen comes back to the activity that was interrupted.
            pausedActivity = mode == STATS ? 12 : shopping ? 5 : 0;
            mode = HUB;
            note = null;
            shopping = false;
            hub.saveScreen();
        }
        // Saving happens on every pause, whatever the mode.
        save();
    }

    private void paintFrame(Graphics g) {
        // Black until the hub exists and has run all its load steps, including during a reloadHub.
        if (hub == null || loadStep < AssetRegistry.getLoadStepCount()) {
            g.setColor(0);
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            return;
        }
        if (mode == HUB) {
            hub.paint(g);
        } else if (mode == NET) {
            BaseScreen.paintBackground(g);
            client.paint(g);
        } else if (mode == NOTE) {
            // Centred; >> 1 halves the free space.
            int x = (Resources.getWidth() - note.width) >> 1;
            int y = (Resources.getHeight() - note.height) >> 1;
            BaseScreen.paintBackground(g);
            Menu.drawGradient(g, x, y, note.width, note.height, 10397814, 12632627, 4);
            BaseScreen.drawFrame(g, x, y, note.width, note.height, 0);
            note.drawAt(g, x, y);
        } else {
            if (mode == STATS) {
                BaseScreen.paintBackground(g);
            }
            game.paint(g);
        }
        // The soft keys are drawn last, over every mode.
        Resources.paintSoftKeys(g);
    }

    /** Wipes the saved profile, town and card progress, and starts the hub as for a new player. */
    private void reset() {
        // The save is cleared first; the new player is made before restore, which reads into it
        // and builds a new town.
        Resources.saveBytes(HUB_SAVE, null);
        game.wipeProgress();
        game.saveData = null;
        game.saveRecords();
        streak = 0;
        player = new Player();
        restore();
        startHub();
    }

    /** A registered player gets the trophy names and the message of the day before the hub loads. */
    private void fetchNews() {
        // Runs on the loop thread before the hub loads, so startup waits for the answer; a failure
        // is dropped.
        if (!extended || RequestWorker.userId == 0) {
            return;
        }
        ServiceClient news = new ServiceClient();
        news.addRequest(12, null);
        news.addRequest(11, null);
        if (news.connect() == 0) {
            news.run();
            Hashtable result = news.getResult();
            if (result != null) {
                apply(BACKGROUND, result);
            }
        }
    }

    private static boolean flag(String name) {
        // Only the exact text "true" sets a flag; a missing property reads false.
        return "true".equals(instance.getAppProperty("DCBlack-" + name));
    }

    /** The two trophies the card module hands on, until the service sends its own names. */
    private static void makeTrophies() {
        // Tags 0 and 1, each a Vector of its name and tag + 1; a service answer with trophies
        // replaces the whole table.
        for (int tag = 0; tag < 2; tag++) {
            Vector entry = new Vector();
            entry.addElement(Resources.getText(725 + tag));
            entry.addElement(new Integer(tag + 1));
            achievements.put(new Integer(tag), entry);
        }
    }

    private void readFlags() {
        extended = flag("extended");
        altMenus = flag("altMenus");
        statsEnabled = flag("soundEnabled");
        invitesEnabled = flag("tutorialOn");
        noSave = flag("noSave");
        skipTutorial = flag("skipTutorial");
        settingsOnly = flag("settingsOnly");
        AssetRegistry.invitePending = flag("invited");
        String v = getAppProperty("DCBlack-variant");
        // A missing property gives 0; the value is trimmed before parsing.
        variant = v == null ? 0 : Integer.parseInt(v.trim());
    }

    /** Plain placeholder icons for the star strip and progress bar of the status screen. */
    private static void makeIcons() {
        // The banner is 40 pixels narrower than the screen, so it needs the size set in run.
        bannerImage = Image.createImage(Resources.getWidth() - 40, 36);
        Graphics g = bannerImage.getGraphics();
        g.setColor(0x6A3D1A);
        g.fillRect(0, 0, bannerImage.getWidth(), bannerImage.getHeight());
        starIcon = new Sprite(box(12, 12, 3), false);
        emptyStarIcon = new Sprite(box(12, 12, 0), false);
        barIcon = new Sprite(box(100, 10, 0), false);
        fillIcon = new Sprite(box(100, 10, 2), false);
        barWidth = 100;
    }

    /** Sprite data of one w x h rectangle in placeholder colour `colour`, reference point top left. */
    private static short[] box(int w, int h, int colour) {
        return new short[] {-1, 1, 0, 0, (short) w, (short) h, 1, 8, 1, 0, 0, 0, 0, 0, (short) colour};
    }

    /** Makes the town and restores it, the player and the hub's counters from the hub's save. */
    private static void restore() {
        // The town is made fresh before reading, so without a save the player and town keep their
        // new defaults.
        level = new Level(RESIDENTS);
        byte[] data = Resources.loadBytes(HUB_SAVE);
        if (data == null) {
            return;
        }
        try {
            // Reads the fields in the order save writes them; a change must be made to both. A
            // save that ends early stops at the failing field and keeps what was read.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            player.readState(in);
            String label = in.readUTF();
            // save writes an empty string for a town with no cafe label.
            level.label = label.length() > 0 ? label : null;
            level.loadState(in);
            streak = in.readInt();
            accountPhase = in.readInt();
            nickname = in.readUTF();
            RequestWorker.userId = in.readInt();
            RequestWorker.deviceId = in.readInt();
            RequestWorker.accountId = in.readInt();
        } catch (IOException e) {
        }
    }

    /** Saves a player with a profile, with the town and the hub's counters. */
    private void save() {
        // A player without a profile is never saved, so an earlier save stays as it was.
        if (player == null || !player.isActive()) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            player.writeState(out);
            out.writeUTF(level.label == null ? "" : level.label);
            level.save(out);
            out.writeInt(streak);
            out.writeInt(accountPhase);
            out.writeUTF(nickname);
            out.writeInt(RequestWorker.userId);
            out.writeInt(RequestWorker.deviceId);
            out.writeInt(RequestWorker.accountId);
            Resources.saveBytes(HUB_SAVE, bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    private static void saveSettings() {
        // One byte holds the volume; loadSettings sets both music and sound from it.
        Resources.saveBytes(HUB_SETS, new byte[] {(byte) Resources.getVolume()});
    }

    private static void loadSettings() {
        byte[] data = Resources.loadBytes(HUB_SETS);
        if (data != null && data.length > 0) {
            Resources.setMusicVolume(data[0]);
            Resources.setSoundVolume(data[0]);
        }
    }
}
