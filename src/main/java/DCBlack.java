import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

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
    public static DCBlack instance;
    public static Player player;
    public static Level level;
    /** The hub; Level asks it to clamp its selection when units are dropped. */
    public static AssetRegistry unitSelector;

    // Flags from the JAD (see readFlags).
    public static boolean extended, altMenus, soundEnabled, tutorialOn, noSave, skipTutorial, settingsOnly;
    public static int variant;

    public static int tickDelta;
    public static int exitCode;
    public static int streak;
    public static boolean redrawAll, busy, hadReward, nameDirty, introShown, sideFlag;
    public static boolean messageReady;
    public static String messageTitle, messageText, targetUrl, pendingName;
    public static Hashtable achievements = new Hashtable();
    public static Image bannerImage;
    public static Sprite coinIcon, emptyIcon, barIcon, fillIcon;
    public static int barWidth;
    // Online state shared with ServiceClient and Player.
    public static boolean requestActive, cancelled, showError, carryEnabled, copyLabel;
    public static int networkState;
    private static int accountPhase;
    private static String nickname = "";

    public boolean exitRequested;

    private static final int HUB = 0, GAME = 1, STATS = 2;
    private static final String HUB_SAVE = "HUB_SAVE", HUB_SETS = "HUB_SETS";
    // Residents of a new town besides the player.
    private static final int RESIDENTS = 6;

    private final Canvas canvas;
    private AssetRegistry hub;
    private BaseScreen game;
    private int mode;
    private boolean gameLoaded, started, paused;
    private int loadStep = -1;
    private int shownScreen = -1;
    private final int[] keys = new int[64];
    private int keyCount;

    public DCBlack() {
        instance = this;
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

            protected void hideNotify() {
                pause();
            }
        };
        canvas.setFullScreenMode(true);
    }

    protected void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
        if (!started) {
            started = true;
            new Thread(this).start();
        }
        paused = false;
    }

    protected void pauseApp() {
        pause();
    }

    protected void destroyApp(boolean unconditional) {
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
            throw new IllegalArgumentException(url);
        }
    }

    /** The cursor bar slides over the last frame, so the map behind it is drawn again. */
    public static void updateBackdrop() {
        redrawAll = true;
    }

    /** The pause overlay needs the frame sprites and fonts, which stay loaded once the hub is up. */
    public static void ensureLoaded() {
        BaseScreen.loadSprites();
    }

    /** A soft key becomes the command registered on it; every other key goes on as it is. */
    private synchronized void queueKey(int type, int code) {
        if (code == -6 || code == -7) {
            int command = Resources.getSoftKey(code == -6 ? 0 : 1);
            if (type != 0 || command == -1) {
                return;
            }
            type = 3;
            code = command;
        }
        if (keyCount < keys.length - 1) {
            keys[keyCount++] = type;
            keys[keyCount++] = code;
        }
    }

    private synchronized int takeKeys(int[] into) {
        int n = keyCount;
        System.arraycopy(keys, 0, into, 0, n);
        keyCount = 0;
        return n;
    }

    public void run() {
        Resources.setScreenSize(canvas.getWidth(), canvas.getHeight());
        AssetRegistry.smallFont = new FontWrapper(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        AssetRegistry.bigFont = new FontWrapper(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        readFlags();
        makeIcons();
        BaseScreen.loadSprites();
        game = BaseScreen.getInstance();
        loadSettings();
        startHub();
        int[] events = new int[keys.length];
        long last = System.currentTimeMillis();
        while (!exitRequested) {
            long now = System.currentTimeMillis();
            int dt = (int) Math.min(now - last, 200);
            last = now;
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
                Thread.sleep(Math.max(10, 50 - spent));
            } catch (InterruptedException e) {
            }
        }
        save();
        Resources.stopAll();
        notifyDestroyed();
    }

    /** Creates the player and the town, restores them from the hub's save and loads the hub. */
    private void startHub() {
        player = new Player();
        level = new Level(RESIDENTS);
        restore();
        player.world = level;
        hub = unitSelector = new AssetRegistry();
        for (loadStep = 0; loadStep < AssetRegistry.getSpriteCount(); ) {
            loadStep = hub.runLoadStep(loadStep);
        }
        mode = HUB;
        redrawAll = true;
    }

    private void tick(int dt) {
        tickDelta = dt;
        if (mode == HUB) {
            hubState(hub.update(dt));
            // A new screen is drawn over the last frame, so the map behind it is drawn again.
            if (hub.screenId != shownScreen) {
                shownScreen = hub.screenId;
                redrawAll = true;
            }
        } else if (mode == GAME) {
            gameState(game.update(dt));
        } else if (mode == STATS) {
            if (game.update(dt) == 5) {
                mode = HUB;
                redrawAll = true;
                hub.refresh();
            }
        }
    }

    private void onKey(int type, int code) {
        if (mode == HUB) {
            if (type == 0 || type == 3) {
                hub.onKey(type, code);
            }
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
        case 3:
            mode = STATS;
            exitCode = 12;
            game.enterSelection(0, true);
            return;
        case 4:
            reset();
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
        if (hub.screenId == -1 && hub.nextScreen == -1) {
            hub.nextScreen = player.isActive() ? 1001 : 74;
        }
    }

    private void enterGame() {
        mode = GAME;
        if (!gameLoaded) {
            runLoadPhase();
            gameLoaded = true;
        }
        game.initStage();
    }

    /** Runs the module's current load phase (state 1 or 3) to its end. */
    private void runLoadPhase() {
        for (int i = 0; i < game.getCount(); i++) {
            game.selectItem(i);
        }
    }

    private void gameState(int st) {
        switch (st) {
        case 1:
            game.onUpdate();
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

    /** Points of rounds and tournaments go to the player and the town; career rewards to the player. */
    private void collectRewards() {
        int points = game.takePendingGain(true);
        if (points > 0) {
            player.pendingBonus += points;
            level.addScore(points);
        }
        while (game.getMaxItems() != -1) {
            hadReward = true;
        }
    }

    private void pause() {
        if (hub == null || paused) {
            return;
        }
        if (mode == GAME) {
            game.setOverlay(true);
        } else {
            if (mode == STATS) {
                mode = HUB;
                exitCode = 12;
            } else {
                exitCode = 0;
            }
            hub.saveScreen();
        }
        save();
    }

    private void paintFrame(Graphics g) {
        if (hub == null || loadStep < AssetRegistry.getSpriteCount()) {
            g.setColor(0);
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            return;
        }
        if (mode == HUB) {
            hub.paint(g);
        } else {
            if (mode == STATS) {
                BaseScreen.paintBackground(g);
            }
            game.paint(g);
        }
        Resources.paintSoftKeys(g);
    }

    /** Wipes the saved profile, town and card progress, and starts the hub as for a new player. */
    private void reset() {
        Resources.saveBytes(HUB_SAVE, null);
        game.onPause();
        streak = 0;
        hadReward = false;
        startHub();
    }

    private static boolean flag(String name) {
        return "true".equals(instance.getAppProperty("DCBlack-" + name));
    }

    private void readFlags() {
        extended = flag("extended");
        altMenus = flag("altMenus");
        soundEnabled = flag("soundEnabled");
        tutorialOn = flag("tutorialOn");
        noSave = flag("noSave");
        skipTutorial = flag("skipTutorial");
        settingsOnly = flag("settingsOnly");
        String v = getAppProperty("DCBlack-variant");
        variant = v == null ? 0 : Integer.parseInt(v.trim());
    }

    /** Plain placeholder icons for the star strip and progress bar of the status screen. */
    private static void makeIcons() {
        bannerImage = Image.createImage(Resources.getWidth() - 40, 36);
        Graphics g = bannerImage.getGraphics();
        g.setColor(0x6A3D1A);
        g.fillRect(0, 0, bannerImage.getWidth(), bannerImage.getHeight());
        coinIcon = new Sprite(box(12, 12, 3), false);
        emptyIcon = new Sprite(box(12, 12, 0), false);
        barIcon = new Sprite(box(100, 10, 0), false);
        fillIcon = new Sprite(box(100, 10, 2), false);
        barWidth = 100;
    }

    /** Sprite data of one w x h rectangle in placeholder colour `colour`, reference point top left. */
    private static short[] box(int w, int h, int colour) {
        return new short[] {-1, 1, 0, 0, (short) w, (short) h, 1, 8, 1, 0, 0, 0, 0, 0, (short) colour};
    }

    /** Restores player, town and hub counters from the hub's save; false when there is none. */
    private static boolean restore() {
        byte[] data = Resources.loadBytes(HUB_SAVE);
        if (data == null) {
            return false;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            player.readState(in);
            String label = in.readUTF();
            level.label = label.length() > 0 ? label : null;
            level.loadState(in);
            streak = in.readInt();
            accountPhase = in.readInt();
            nickname = in.readUTF();
            RequestWorker.userId = in.readInt();
            RequestWorker.deviceId = in.readInt();
            RequestWorker.accountId = in.readInt();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void save() {
        if (player == null) {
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
