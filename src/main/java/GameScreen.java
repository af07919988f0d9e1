/*
 * Runs the blackjack game's menus and table screens as a stack of state numbers, at most ten deep,
 * whose top entry picks what enterState builds, what handleCommand does with keys, what
 * updateTimer advances and what paintState draws. Every transition goes through setTopState,
 * pushState, popState or popToState, and each of these ends in onStateChanged. That method either
 * asks the base screen to cross between its menu side and play side or rebuilds the new top state
 * in place. Resources arrive in numbered load steps before the first state is entered. The round
 * itself lives in a Blackjack object, whose settings and resumable progress are written to the
 * base screen's byte buffers, and four statistics pages with charts are built for a separate score
 * view.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The inherited state field is compared with 2 on the menu paths and with 4 on the play paths, so
 * the drawing and ticking for one side stop as soon as the base screen is on the other.
 */
public final class GameScreen extends BaseScreen {
    
    /**
     * Set once by ensureLoaded. paintScore draws nothing until it is true.
     */
    private boolean resourcesLoaded;
    private UiPainter renderer;
    /**
     * scrollRequest adds up the elapsed time passed to the tick methods, and scrollPosition
     * follows it in 20-unit steps. scrollAmount is the time since the current state was built:
     * refreshState sets it to zero, and drawing compares it with 500.
     */
    private int scrollRequest, scrollPosition, scrollAmount;
    /**
     * active is false from a state change until refreshState rebuilds the screen, and key, tick
     * and paint handling are all skipped while it is false. dirty is set by pops and cleared on
     * each rebuild.
     */
    private boolean active, dirty;
    private Menu[] widgets;
    /**
     * Holds the state numbers, with the current one at stackSize - 1. Pushes must keep the depth
     * at ten or less, and saveProgress writes all ten slots whatever the depth.
     */
    private final int[] stack = new int[10];
    /**
     * Zero means no state is active. initStage seeds one entry, and popping the last entry or
     * onExit sets it back to zero.
     */
    private int stackSize;
    /**
     * Maps a resource slot to a stream id. ensureLoaded reads it from a fixed stream, and
     * loadResourceObject cannot be used until then.
     */
    private static int[] indexTable;
    /**
     * Bit 0 and bit 1 mark the two rewards takeReward has already handed out, so each one is
     * returned at most once per run.
     */
    public static int lockedMask;
    /**
     * Sound id for each tone index. An entry of -1 means no sound, and the table is empty until
     * the load step that reads it has run.
     */
    private static int[] tableData;
    /**
     * listBuilt makes countLoadSteps include the full page and image list. tutorialPending is set
     * on first launch and reshapes the load steps until state 14 clears it.
     */
    private boolean listBuilt, tutorialPending;
    private Image menuKeyIcon;
    /**
     * Row positions of the choices added by onLeaveStage and onEnterStage. The overlay handlers
     * use them to read those choices back.
     */
    private int selectedIndex2, menuIndex, menuCount;
    private boolean screenInitialized;
    /**
     * Menu area sizes computed by updateSizes from the screen size.
     */
    public static int panelWidth, panelHeight;
    private Blackjack gameState;
    /**
     * createGameState makes a single GameView and stores it in both fields and in
     * Blackjack.observer. reset clears all three references.
     */
    public static GameView mainSession, activeSession;
    /**
     * Soft key ids applied on the next paint when the state has no widget, with -1 meaning none.
     * enterState sets both to -1 before each state.
     */
    private int pendingLeftIcon, pendingRightIcon;
    /**
     * While inBonusMode is true, paintState draws nothing after resetting the painter. It is set
     * when a mode 2 game starts and cleared by state 34. stopAfterTurn is handed to
     * buildStageMessage when the result screen is built.
     */
    private boolean needsRedraw, inBonusMode, stopAfterTurn;
    /**
     * Up to three lines shown above the level list; a null entry is skipped.
     */
    private String[] helpLines;
    private int currentItem, footerHeight;
    /**
     * Statistics view state: the panel for page infoMode, plus the chart values and labels for the
     * pages that draw charts. infoMode is -1 until the first page is built.
     */
    private Menu infoPanel;
    private int infoMode = -1;
    private int[] infoValues;
    private String[] infoLabels;
    /**
     * Set when the last career stage is won, so the result screen goes straight to the main menu
     * instead of the stage list.
     */
    private boolean pendingTurnEnd;
    public static int[][] levelData, stageData, unitData;
    /**
     * Entries of resource slot 1 followed by those of slot 0, so the indexes into slot 0 are
     * shifted by the length of slot 1.
     */
    public static String[] textTable;
    public static int messageWidth;
    /**
     * Makes state 19 build its result text once, even if the state is rebuilt later, for example
     * after the overlay closes.
     */
    public static boolean turnDone;
    /**
     * The reward lines from buildPendingMessages. They are cached and saved with progress, so
     * rewards are granted once and a resumed game shows the same list.
     */
    private String[] tooltipLines;
    /**
     * -1 until the round-end screen has nothing left to show. After that it holds the clock time
     * at which play moves on.
     */
    private int timerStart;
    public boolean skipWarnings;
    /**
     * Does its work only once per instance. It resets progress, allocates the painter's 70 image
     * slots and one widget slot per state number, reads the resource index, loads the unit table
     * and binds the menu key icon.
     */
    private void ensureLoaded() {
        if (resourcesLoaded) return;
        // Runs before loadSettings in the first load step, so any stored settings replace what
        // this resets.
        Blackjack.resetProgress();                                 
        if (UiPainter.images == null) UiPainter.init(70);            
        // 35 slots, so each state number from 0 to 34 indexes its own widget.
        if (widgets == null) widgets = new Menu[35];           
        // Must come before loadResourceObject below, which looks its slot up in this table.
        indexTable = readIntTable(262208);                      
        if (unitData == null) unitData = (int[][]) loadResourceObject(4);            
        if (menuKeyIcon == null) menuKeyIcon = Resources.loadImage(65536);
        Resources.bindImage(27, 325, menuKeyIcon, 0); 
        resourcesLoaded = true;
    }    public final void initStage() {
        super.initStage();
        if (stackSize == 0) { stackSize = 1; stack[0] = 0; dirty = false; }
        refreshState();
    }    public final void playTrack() { refreshState();  }    private final int currentState() { return stack[stackSize - 1]; }    private final void setTopState(int i) {
        // Replaces the top entry without changing the depth, so a back press from the new state
        // goes to the same place the old one would have.
        int old = stack[stackSize - 1];
        stack[stackSize - 1] = i;
        onStateChanged(old, i);
    }    private final void pushState(int i) {
        // After the increment the previous top sits at stackSize - 2. That value is reported as
        // the old state.
        stack[stackSize++] = i;
        onStateChanged(stack[stackSize - 2], i);
    }    private final void popState() {
        // Popping the only entry empties the stack and asks the base screen to go back instead of
        // showing a state.
        if (stackSize == 1) { stackSize = 0; requestBack(); return; }
        dirty = true;
        stackSize--;
        // After the decrement, stack[stackSize] still holds the popped state, which is reported as
        // the old one.
        onStateChanged(stack[stackSize], stack[stackSize - 1]);
    }    private final boolean popToState(int target) {
        int cur = stack[stackSize - 1];
        for (int i = stackSize; --i > 0; )
            if (stack[i - 1] == target) {
                dirty = true; stackSize = i;
                onStateChanged(cur, stack[i - 1]);
                return true;
            }
        return false;
    }    private final void onStateChanged(int oldS, int newS) {
        // Clears active first, so nothing reacts to keys or ticks until refreshState runs. When
        // the move crosses between the two sides, the new state is not built here. A negative new
        // state is not built at all.
        active = false;
        // states below 13 are menus, 13 and above are in-game screens
        if (oldS >= 13 && newS < 13 && newS >= 0) requestNext();
        else if (oldS >= 0 && oldS < 13 && newS >= 13) requestNext();
        else refreshState();
    }    private final synchronized void refreshState() {
        // Builds a state only when the top is between 0 and 34. Before enterState it clears the
        // soft keys and zeroes scrollAmount, so the drawing that depends on elapsed time starts
        // again for each entered state.
        listBuilt = false;
        int st;
        if ((st = currentState()) >= 0 && st < widgets.length) {
            Resources.clearSoftKeys(); active = true; scrollAmount = 0; dirty = false;
            enterState(st);
        }
    }
    /**
     * Each count pairs with the step method below it. loadStep receives indexes below the count
     * returned by countLoadSteps for the same kind.
     */
    public final int countPrimarySteps() { return countLoadSteps(true); }
    public final void loadPrimaryStep(int i) { loadStep(true, i); }
    public final int countSecondarySteps() { return countLoadSteps(false); }
    /**
     * Key input from either side reaches handleCommand for the top state. Both entry points are
     * synchronized with painting and are ignored while no state is active.
     */
    public final void loadSecondaryStep(int i) { loadStep(false, i); }    public final synchronized void onMenuKey(int id, int off) {
        if (!active || stackSize <= 0 || currentState() < 0) return;
        handleCommand(currentState(), id, off);
    }    public final synchronized void onPlayKey(int id, int off) {
        if (!active || stackSize <= 0 || currentState() < 0) return;
        handleCommand(currentState(), id, off);
    }    public final int tickMenu(int n) { return advanceScroll(n, 2); }    public final int tickPlay(int n) { return advanceScroll(n, 4); }
    /**
     * Moves scrollPosition toward scrollRequest in steps of 20, calling updateTimer for each step.
     * The budget allows six steps per call. On the seventh pass, any remaining gap is dropped by
     * jumping to the request. For example, a gap of 200 gives six ticks covering 120, and the
     * other 80 are skipped. A step can also overshoot by up to 19, which shortens the next call's
     * gap. The loop stops early if the side changes or the state goes inactive.
     */
    private final int advanceScroll(int n, int st) {
        int budget = 5;
        scrollRequest += n;
        // advances in 20 ms ticks, at most a few per call
        while (scrollPosition < scrollRequest && state == st && active && stackSize > 0) {
            if (budget-- < 0) { scrollPosition = scrollRequest; break; }
            scrollPosition += 20; scrollAmount += 20;
            updateTimer(currentState(), scrollRequest, 20);
        }
        return 0;
    }
    /**
     * The menu side paints only states 0 to 12, and the play side paints only states 13 to 34, so
     * each side ignores a top state that belongs to the other.
     */
    public final synchronized void paintMenu(Graphics g) {
        if (stackSize <= 0) return;
        int st = currentState();
        if (state == 2 && st >= 0 && st < 13 && active) paintState(g);
    }
    public final synchronized void paintGame(Graphics g) {
        if (stackSize <= 0) return;
        int st = currentState();
        if (state == 4 && st >= 13 && st < 35 && active) paintState(g);
    }
    private void refreshLayout() { updateSizes(); showCurrentWidget(); }
    /**
     * Existing saves are written before the game is dropped. Emptying the stack makes the next
     * initStage begin again at the main menu.
     */
    public final void onExit() {
        // Progress is saved only for a normal round that is running: kind -1 means no game is
        // in progress, and 15 is set once the result screen has been built.
        if (!Blackjack.isSpecialRound() && gameState != null && gameState.kind != -1 && gameState.kind != 15) {
            saveToBuffer();
            // A mode 2 game writes only its settings record, never a resumable save.
            if (Blackjack.mode != 2 && !Blackjack.isSpecialRound()) saveProgress();
            notifySaved();
        }
        resetState(false); stackSize = 0;
    }
    /**
     * Builds textTable and messageWidth. messageWidth is the widest of the first four texts plus
     * 8, and never less than 48. For example, widths of 30, 52, 40 and 20 give 60.
     */
    private void loadTextTables() {
        ensureLoaded();
        String[] t0 = (String[]) loadResourceObject(1);
        String[] t1 = (String[]) loadResourceObject(0);
        textTable = new String[t0.length + t1.length];
        System.arraycopy(t0, 0, textTable, 0, t0.length);
        System.arraycopy(t1, 0, textTable, t0.length, t1.length);
        messageWidth = 48;
        for (int i = 0; i <= 3; i++) messageWidth = MathUtil.max(UiPainter.getStringWidth(textTable[i], 0) + 8, messageWidth);
    }
    /**
     * Frees image slots 1 to 69, keeping slot 0, along with the painter pages and both session
     * references, then asks for a collection. The next load steps reload what they find empty.
     */
    public final void reset() {
        if (UiPainter.images != null)
            for (int i = 1; i < 70; i++) UiPainter.images[i] = null;
        if (mainSession != null) mainSession.clearPanels();
        if (UiPainter.pages != null) {
            for (int i = 0; i < UiPainter.pages.length; i++) UiPainter.pages[i] = null;
            UiPainter.pages = null;
        }
        mainSession = null; activeSession = null;
        Blackjack.observer = null;
        System.gc();
    }    public final int getScoreTotal() { return -1; }
    /**
     * Only when DCBlack.instance exists and isInCafe() holds, it checks reward 0 and then reward
     * 1. Each pending bit, raised by buildPendingMessages for level 0 stage 4 or level 3 stage 8,
     * is consumed. The reward is granted only if its granted bit (0x400000 or 0x800000) is still
     * clear. The first reward granted is recorded in lockedMask, saved and returned; otherwise the
     * result is -1.
     */
    public final int takeReward() {
        if (DCBlack.instance == null || !isInCafe()) return -1;
        for (int i = 0; i <= 1; i++) {
            int k = 1 << i;
            if ((lockedMask & k) != 0) continue;
            boolean ok = false;
            if (i == 0) {
                if ((Blackjack.progressFlags & 0x100000) != 0) {
                    Blackjack.progressFlags &= ~0x100000;
                    if ((Blackjack.progressFlags & 0x400000) == 0) { Blackjack.progressFlags |= 0x400000; ok = true; }
                }
            } else if (i == 1) {
                if ((Blackjack.progressFlags & 0x200000) != 0) {
                    Blackjack.progressFlags &= ~0x200000;
                    if ((Blackjack.progressFlags & 0x800000) == 0) { Blackjack.progressFlags |= 0x800000; ok = true; }
                }
            }
            if (ok) {
                lockedMask |= k;
                saveToBuffer(); notifySaved();
                return i;
            }
        }
        return -1;
    }
    /**
     * Turns the action code from getGameAction into a step of -1, 0 or +1. The vertical version
     * below does the same for the other axis.
     */
    private static int keyToHorizontal(int k) {
        switch (k) { case 52: return -1; case 54: return 1; }
        return 0;
    }
    private static int keyToVertical(int k) {
        switch (k) { case 50: return -1; case 56: return 1; }
        return 0;
    }    public static final Object loadResourceObject(int idx) { return readResource(indexTable[idx]); }    private static Object readResource(int id) {
        // The header short's low three bits pick the format. A format 2 resource is a short count
        // followed by that many int arrays. Any other format begins with one int array, returned
        // as it is for format 1 or turned into texts for format 3. Any other format, or any
        // IOException, gives null, and the stream is closed in every case.
        DataInputStream dis = null;
        try {
            int h; short cnt;
            // low 3 bits of the header: 1 = int[], 2 = int[][], 3 = text ids
            if (((h = (dis = Resources.openStream(id)).readShort()) & 7) == 2) {
                int[][] a = new int[cnt = dis.readShort()][];
                for (int i = 0; i < cnt; i++) a[i] = readIntArray(dis);
                return a;
            }
            int[] data = readIntArray(dis);
            if ((h & 7) == 1) return data;
            if ((h & 7) == 3) {
                String[] s = new String[data.length];
                // A text id of -1 leaves that entry null.
                for (int i = 0; i < data.length; i++)
                    if (data[i] != -1) s[i] = Resources.getText(data[i]);
                return s;
            }
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            if (dis != null) try { dis.close(); } catch (IOException f) {}
        }
    }    private static int[] readIntTable(int id) {
        // Skips the header short and returns the single int array that follows, or null if the
        // stream fails.
        DataInputStream dis = null;
        try {
            (dis = Resources.openStream(id)).readShort();
            return readIntArray(dis);
        } catch (IOException e) { return null; }
        finally { if (dis != null) try { dis.close(); } catch (IOException f) {} }
    }    private static int[] readIntArray(DataInputStream dis) {
        // The length is a signed 16-bit count, so at most 32767 values can be read. A count of
        // zero gives an empty array, and a stream that ends early gives null.
        if (dis == null) return null;
        try {
            short n = dis.readShort();
            int[] data = new int[n];
            if (n > 0) {
                for (short i = 0; i < n; ) {
                    data[i++] = dis.readInt();
                }
            }
            return data;
        } catch (IOException e) { return null; }
    }
    /**
     * Does nothing before the tone table is loaded, or for an index outside the table, or for a -1
     * entry.
     */
    public static final void playTone(int i) {
        if (tableData == null || i < 0 || i >= tableData.length || tableData[i] == -1) return;
        Resources.playSound(tableData[i], 1);
    }
    /**
     * Allocates the statistics and slot arrays before anything is loaded, so settings loading has
     * somewhere to write.
     */
    public GameScreen() { Blackjack.stats = new int[55]; Blackjack.slotScores = new int[15]; Blackjack.slotLevels = new int[15]; }
    /**
     * Runs once per instance. It needs activeSession to exist already, because setGameState calls
     * it. That is why it runs in a later load step than the loadSettings call in step 0, which
     * creates the session through createGameState.
     */
    private final void startNewGame() {
        if (!screenInitialized) {
            gameState = new Blackjack(); setGameState(gameState);
            Blackjack.loadLevel(Blackjack.level, false);
            activeSession.computeLayout();
            screenInitialized = true;
        }
    }
    /**
     * Drops the previous game and its snapshots, then creates the single shared GameView on first
     * use and binds a new Blackjack to it.
     */
    private final void createGameState() {
        resetState(false);
        if (activeSession == null) { activeSession = mainSession = new GameView(); Blackjack.observer = activeSession; }
        gameState = new Blackjack();
        activeSession.setGame(gameState);
        if (screenInitialized) setGameState(gameState);
    }
    private final void setGameState(Blackjack game) {
        this.gameState = game;
        activeSession.setGame(this.gameState);
    }
    /**
     * Type 0 marks a press, type 3 a fire command, and type 1 is passed to stopBetTween in state
     * 18. Fire commands 9, 13, 5 and 27 work in every state: 9 opens the overlay, 13 and 5 go
     * back, and 27 opens the in-game menu. Then the state-specific handling runs, the generic
     * advance and direction handling follows, and the state's widget gets the key last.
     */
    private final void handleCommand(int st, int type, int key) {
        // Any key restarts the idle count that updateTimer uses to open the overlay after a
        // minute.
        if (gameState != null) gameState.idleTime = 0;
        boolean down = type == 0, fire = type == 3;
        int act = Resources.getGameAction(key),
            dx = keyToHorizontal(act), dy = keyToVertical(act);
        if (fire) {
            if (key == 9) { setOverlay(true); return; }
            if (key == 13 || key == 5) { popState(); return; }
            if (key == 27) { pushState(27); return; }
        }
        // The betting and playing screen returns before the generic handling. Action 53 confirms.
        // A press with no direction opens advice (state 28) or the count hint (state 30), and a
        // direction is passed to the game as a press or, for type 1, as a stop.
        switch (st) {
            case 18:
                if (down && act == 53) { gameState.confirm(); return; }
                if (dx == 0 && dy == 0) {
                    if (down && act == 49) { pushState(28); return; }
                    if (down && act == 55) pushState(30);
                } else {
                    if (down) { gameState.handleInput(dx, dy, false); return; }
                    if (type == 1) { gameState.stopBetTween(dy); return; }
                }
                return;
            case 23:
                // Fire command 2 answers yes to the split, double or insurance question. The
                // overlay and messages are cleared before popState, because the pop rebuilds the
                // screen underneath.
                if (fire) { gameState.confirmSplit(key == 2);
                    activeSession.clearOverlay(); activeSession.clearMessages(); popState();
                }
                break;
            case 22:
                if (fire) { gameState.confirmDouble(key == 2);
                    activeSession.clearOverlay(); activeSession.clearMessages(); popState();
                }
                break;
            case 21:
                if (fire) { gameState.answerInsurance(key == 2);
                    activeSession.clearOverlay(); activeSession.clearMessages(); popState();
                }
                break;
        }
        // Fire command 1 or action 53 moves a state on with op 0. A widget's own choices reach
        // advanceState through updateTimer instead.
        if ((fire && key == 1) || (down && act == 53)) advanceState(st, 0);
        else if (st >= 13) {
            if (down) {
                // In the advice and count hint popups, pressing the same key that opened the popup
                // goes back to the playing screen, so the key toggles the popup.
                if (st == 28) { if (act == 49) popToState(18); }
                else if (st == 30) { if (act == 55) popToState(18); }
                else if (st == 24 && dx != 0) mainSession.moveFocus(dx);
            }
            if (dy != 0) activeSession.handleKey(type, key);
        }
        Menu c;
        // The widget is taken from the state's slot, so states without a widget skip this step.
        if ((c = widgets[st]) != null) c.handleKey(key, type);
        // The level list's info follows the row the key has just selected.
        if (st == 1 && c != null) { currentItem = c.selected; showItemInfo(currentItem); }
    }
    /**
     * Resets the soft key ids and asks for a redraw, then builds the state. Menu states put a
     * widget in their slot. Table states set up the session's pages, text or banner. Several
     * states go straight to the next state with setTopState or advanceState when they have nothing
     * to show.
     */
    private final void enterState(int st) {
        pendingLeftIcon = -1; pendingRightIcon = -1; needsRedraw = true;
        if (activeSession != null) activeSession.clearOverlay();
        Menu c; String s; int i;
        switch (st) {
            case 0: {
                // Operator precedence makes this (!tutorialPending && flag) || skipTutorial, so the
                // skip flag always shows the menu.
                if (!tutorialPending && (Blackjack.progressFlags & 0x10000) != 0 || DCBlack.skipTutorial) {
                    resetState(false);
                    Image[] dummy = null;
                    // The first addItem argument is the row position and the last is the command
                    // id that advanceState(0, op) tests. When save data exists, the resume entry
                    // takes row 0 and the other entries move down one row.
                    widgets[0] = createMenu(Resources.getText(28), 5, 0, 13);
                    i = 0;
                    if (super.hasSaveData()) { i++; widgets[0].addItem(0, 0, Resources.getText(32), dummy, 32); }
                    widgets[0].addItem(i++, 0, Resources.getText(29), dummy, 29);
                    widgets[0].addItem(i++, 0, Resources.getText(30), dummy, 30);
                    widgets[0].addItem(i++, 0, Resources.getText(31), dummy, 31);
                    widgets[0].addItem(i, 0, Resources.getText(232), dummy, 232);
                    showCurrentWidget(); currentItem = 0;
                } else { Blackjack.progressFlags |= 0x10000; saveToBuffer(); startTutorial(); }
                break;
            }
            case 1: {
                i = 0; s = Resources.getText(29);
                // Rows are placed in the order 0, 4, 1, 5, 2, 3, while the command ids run 0 to 5.
                // The last two ids stay locked until buildPendingMessages sets progress bits
                // 0x4000 and 0x8000.
                widgets[1] = createWidget(0, 6, 0, 0, 5);
                Image[] dummy = null;
                int e4 = 0, e5 = 0;
                if ((Blackjack.progressFlags & 0x4000) == 0) e4 = 1;
                if ((Blackjack.progressFlags & 0x8000) == 0) e5 = 1;
                widgets[1].addItem(0, 0, Resources.getText(34), dummy, 0);
                widgets[1].addItem(4, 0, Resources.getText(35), dummy, 1);
                widgets[1].addItem(1, 0, Resources.getText(36), dummy, 2);
                widgets[1].addItem(5, 0, Resources.getText(37), dummy, 3);
                widgets[1].addItem(2, 0, Resources.getText(38), dummy, 4);
                widgets[1].addItem(3, 0, Resources.getText(39), dummy, 5);
                widgets[1].setLocked(4, e4); widgets[1].setLocked(5, e5);
                widgets[1].setTitle(s, (Image) null, 1);
                // Keeps the remembered row between 0 and 5, the six entries just added.
                currentItem = MathUtil.max(0, MathUtil.min(5, currentItem));
                widgets[1].setSelection(currentItem);
                showItemInfo(currentItem);
                break;
            }
            case 2: {
                s = Resources.getText(29);
                widgets[2] = createWidget(2, 3, 0, 1, 5);
                widgets[2].setTitle(s, (Image) null, 1);
                showItemInfo(currentItem);
                break;
            }
            // Shown when a locked level is picked from the level list. Its left key is -1, and its
            // right key value is 5.
            case 3: widgets[3] = createPairMenu(Resources.getText(44), Resources.getText(45)); widgets[3].setProperty(-1, 0); widgets[3].setProperty(5, 1); showCurrentWidget(); break;
            case 4: {
                int lvLimit = MathUtil.abs(levelData[Blackjack.stage][7]), cur = Blackjack.bankroll;
                // When the requirement is already met this goes directly to play. Otherwise the
                // shortfall i is credited to both bankroll and bonus after showing it, for
                // example a limit of 30 with a current value of 20 adds 10.
                if (cur >= lvLimit) { pushState(14); break; }
                s = Resources.getText(49); i = lvLimit - cur;
                String detail = localize(50, new String[] { Integer.toString(lvLimit), Integer.toString(cur) });
                widgets[4] = createPairMenu(s, detail); showCurrentWidget(); Blackjack.bankroll += i; Blackjack.bonus += i;
                break;
            }
            case 5: {
                // Levels can be chosen only once the career is complete. Before that, this state
                // replaces itself with the stage intro.
                if (Blackjack.careerComplete) {
                    widgets[5] = createWidget(0, 4, 0, 0, 5);
                    widgets[5].setTitle(Resources.getText(46), (Image) null, 1);
                    Image[] dummy = {null, null, null};
                    for (int j = 0; j < 4; j++)
                        widgets[5].addItem(j, 0, getLabelText(j), dummy, j);
                    showCurrentWidget();
                } else
                    setTopState(6);
                break;
            }
            case 6: {
                // The intro bit in noticeFlags makes each career level's intro appear once. It is
                // cleared whenever a level is chosen or the career moves to its next level.
                if ((Blackjack.noticeFlags & 0x1000000) != 0) { setTopState(7); break; }
                s = Blackjack.labels[0];
                String ruleLabel;
                if ((ruleLabel = Blackjack.labels[1]) != null) {
                    widgets[6] = createPairMenu(s, ruleLabel); showCurrentWidget(); Blackjack.noticeFlags |= 0x1000000; saveToBuffer();
                } else advanceState(st, 0);
                break;
            }
            case 7: {
                s = Blackjack.labels[0];
                String ruleLabel;
                if ((ruleLabel = Blackjack.labels[2]) != null) {
                    widgets[7] = createPairMenu(s, ruleLabel); showCurrentWidget();
                } else advanceState(st, 0);
                break;
            }
            case 8: {
                resetState(false);
                // Shows currentRule[0] stages, locking those whose bit in unlockedLevels is clear.
                // If the mask is empty, stage 0 is unlocked first.
                int n = Blackjack.currentRule[0];
                s = Blackjack.labels[0]; Menu menu = createWidget(0, n, 0, 0, 5);
                if (Blackjack.unlockedLevels == 0) Blackjack.unlockedLevels = 1;
                menu.setTitle(s, (Image) null, 1);
                for (i = 0; i < n; i++) {
                    String itemLabel = getItemText(i, 0); int mask = 1 << i; boolean locked = false;
                    if ((Blackjack.unlockedLevels & mask) == 0) locked = true;
                    menu.addItem(i, 0, itemLabel, (Image[]) null, i); menu.setLocked(i, locked ? 1 : 0);
                }
                // During the career, selection starts on the last stage of the unbroken run of
                // unlocked stages. For example, a mask of 0b0111 stops at stage 2, because bit 3
                // is clear. After the career is complete, selection starts at 0.
                int sel = 0;
                if (!Blackjack.careerComplete)
                    for (; (Blackjack.unlockedLevels & 1 << sel + 1) != 0; sel++);
                menu.setSelection(sel);
                widgets[8] = menu; showCurrentWidget();
                break;
            }
            // Shown when a locked stage is picked from the stage list. advanceState pops it
            // straight back.
            case 9: widgets[9] = createPairMenu(Resources.getText(47), Resources.getText(48)); widgets[9].setProperty(-1, 0); widgets[9].setProperty(5, 1); showCurrentWidget(); break;
            case 11: {
                // Same shortfall handling as state 4, but the requirement comes from
                // currentRule[4].
                int lvLimit = Blackjack.currentRule[4], cur = Blackjack.bankroll;
                if (cur >= lvLimit) { pushState(14); break; }
                s = Resources.getText(49); i = lvLimit - cur;
                String detail = localize(50, new String[] { Integer.toString(lvLimit), Integer.toString(cur) });
                widgets[11] = createPairMenu(s, detail); showCurrentWidget(); Blackjack.bankroll += i; Blackjack.bonus += i;
                break;
            }
            case 12: {
                // The value choice offers the texts "2" to "6" and starts on index 2. advanceState
                // adds 2 to the chosen index to get the stage, so the default gives stage 4.
                c = createMenu(Resources.getText(31), 2, 0, 5);
                c.addItem(0, 0, Resources.getText(33), (Image[]) null, 33);
                s = Resources.getText(299);
                String[] opts = new String[5];
                for (int j = 0; j < opts.length; j++) opts[j] = Integer.toString(j + 2);
                c.addChoice(1, s, null, opts, null, 0); c.setChoice(1, 2);
                widgets[12] = c; showCurrentWidget();
                break;
            }
            case 13: {
                // loadProgress replaces the stack and rebuilds the restored top state itself. The
                // save is then cleared, so a stored game can be resumed only once. If reading
                // fails, the state pops back to the main menu.
                boolean ok = loadProgress();
                clearSaveCache();
                if (ok) { turnDone = false; activeSession.dismiss(); } else popState();
                break;
            }
            case 14:
                if (tutorialPending) tutorialPending = false;
                // Builds a fresh game for the chosen mode and stage. The state then replaces
                // itself with the first screen of that mode: 26 for career, 17 for mode 0, or the
                // table at 18 for mode 2. Clearing tooltipLines lets this game compute its own
                // rewards.
                createGameState(); turnDone = false;
                gameState.setup();
                inBonusMode = Blackjack.mode == 2; Blackjack.nextAction = 0;
                Blackjack.tickTotal = 0; Blackjack.lastTurn = -1;
                if (!Blackjack.isSpecialRound()) clearSaveCache();
                if (Blackjack.mode == 1) setTopState(26);
                else if (Blackjack.mode == 0) setTopState(17);
                else setTopState(18);
                tooltipLines = null; skipWarnings = false;
                break;
            case 15:
            case 17:
                if ((s = buildLevelMessage()) != null) {
                    // The goal text becomes a single page wrapped to the panel width. If there is
                    // no goal text, play starts at once.
                    String[] lines = UiPainter.wrapText(s, panelWidth, 1);
                    activeSession.setPages(new String[][] { lines });
                    pendingLeftIcon = 1; pendingRightIcon = 9;
                } else advanceState(st, 0);
                break;
            case 16: {
                String[][] choices = buildChoices();
                // In mode 2 the summary appears once per turn. lastTurn remembers the turn it was
                // last shown for.
                if (Blackjack.mode == 2) {
                    if (Blackjack.turnIndex != Blackjack.lastTurn)
                        Blackjack.lastTurn = Blackjack.turnIndex;
                    else choices = (String[][]) null;
                }
                if (choices != null) {
                    activeSession.setPages(choices);
                    pendingLeftIcon = 1; pendingRightIcon = 9;
                } else advanceState(st, 0);
                break;
            }
            case 18: pendingLeftIcon = 27; pendingRightIcon = 9; break;
            case 19:
                mainSession.clearMessages(); mainSession.clearPages();
                if (Blackjack.mode == 2) mainSession.resetBoard(false);
                // A special round that was not stopped after its turn reloads its level and
                // returns to the main menu without a result text. Otherwise the snapshots are
                // dropped, and turnDone makes the result text get built only once.
                if (Blackjack.isSpecialRound() && !stopAfterTurn) {
                    Blackjack.loadLevel(Blackjack.level, false);
                    popToState(0); break;
                }
                Blackjack.savedState = null;
                Blackjack.scratchState = null;
                Blackjack.checkpoint = null;
                if (!GameScreen.turnDone) {
                    buildStageMessage(stopAfterTurn);
                    GameScreen.turnDone = true;
                }
                break;
            case 20: s = Resources.getText(94); activeSession.setText(s, 0); break;
            case 21: {
                int human = gameState.humanSeat;
                // The value shown is the stake divided by 2, the insurance price: 15 shows as 7.
                s = localizeOne(95, Integer.toString(gameState.getStake(human, human, 0) / 2));
                activeSession.showBanner(s); pendingLeftIcon = 2; pendingRightIcon = 7; break;
            }
            case 22: {
                int row = gameState.targetRow, col = gameState.targetCol;
                String cardName = gameState.getPlayerName(row);
                int total = gameState.getTotal(row, col);
                s = localize(96, new String[] { cardName, Integer.toString(total) });
                activeSession.showBanner(s); pendingLeftIcon = 2; pendingRightIcon = 7; break;
            }
            case 23: {
                int row = gameState.targetRow, col = gameState.targetCol;
                String cardName = gameState.getPlayerName(row),
                       card0 = Blackjack.rankName(gameState.getCardAt(row, col, 0) & 15),
                       card2 = Blackjack.rankName(gameState.getCardAt(row, col, 1) & 15);
                s = localize(97, new String[] { cardName, card0, card2 });
                activeSession.showBanner(s); pendingLeftIcon = 2; pendingRightIcon = 7; break;
            }
            case 24:
                pendingLeftIcon = 1; pendingRightIcon = 9;
                // Outside mode 2, every round end writes the settings record and, for a normal
                // round, a resumable save. Setting timerStart to -1 makes updateTimer wait for the
                // round's pages to finish.
                if (Blackjack.mode != 2) {
                    if (!Blackjack.isSpecialRound()) saveProgress();
                    saveToBuffer(); notifySaved();
                }
                timerStart = -1; break;
            case 25: {
                if (gameState.pendingMessage != null)
                    activeSession.setText(gameState.pendingMessage, 0);
                else { activeSession.clearOverlay(); activeSession.clearMessages(); popState(); }
                break;
            }
            case 26: {
                // The stage's intro text is field 1 of its labels. If there is none, the state
                // goes straight to the goal screen.
                if ((s = getItemText(Blackjack.stage, 1)) != null)
                    activeSession.setText(s, 0);
                else advanceState(st, 0);
                break;
            }
            case 27: {
                // The command ids 52, 54, 11, 13 and 55 match what advanceState(27, op) pushes:
                // states 28, 30, 31, 32 and 33.
                widgets[27] = createMenu(Resources.getText(51), 6, 0, 5);
                Image[] dummy = null; i = 0;
                widgets[27].addItem(i++, 0, Resources.getText(52), dummy, 52);
                widgets[27].addItem(i++, 0, Resources.getText(54), dummy, 54);
                widgets[27].addItem(i++, 0, Resources.getText(11), dummy, 11);
                widgets[27].addItem(i++, 0, Resources.getText(13), dummy, 13);
                widgets[27].addItem(i, 0, Resources.getText(55), dummy, 55);
                showCurrentWidget(); break;
            }
            case 28: {
                // Advice is given only when kind is 10 and the cursor is on the human seat. The
                // advised action indexes textTable; in any other case a fixed text explains that
                // no advice is available.
                if (gameState.kind == 10 && gameState.cursorRow == gameState.humanSeat) {
                    int act = gameState.getAdvice(); s = localizeOne(57, textTable[0 + act]);
                } else s = Resources.getText(58);
                widgets[28] = createWidget(2, 1, 0, 5, -1);
                widgets[28].addItem(0, 1, s, (Image[]) null, 52);
                widgets[28].setTitle(Resources.getText(52), (Image) null, 3);
                showCurrentWidget(); break;
            }
            case 30: {
                s = "";
                // Puts the running count into five bands: 4 or more, 1 to 3, exactly 0, -1 to -3,
                // and -4 or less. For example, a count of 2 selects text 60.
                i = gameState.runningCount;
                if (i >= 4) s = Resources.getText(59);
                else if (i < 4 && i > 0) s = Resources.getText(60);
                else if (i == 0) s = Resources.getText(61);
                else if (i > -4 && i < 0) s = Resources.getText(62);
                else if (i <= -4) s = Resources.getText(63);
                widgets[30] = createWidget(2, 1, 0, 5, -1);
                widgets[30].addItem(0, 1, s, (Image[]) null, 54);
                widgets[30].setTitle(Resources.getText(54), (Image) null, 3);
                showCurrentWidget(); break;
            }
            case 31: {
                s = Resources.getText(10);
                widgets[31] = createWidget(2, 1, 0, 5, -1);
                widgets[31].addItem(0, 1, s, (Image[]) null, 11);
                widgets[31].setTitle(Resources.getText(11), (Image) null, 3);
                showCurrentWidget(); break;
            }
            case 32: {
                s = Resources.getText(12);
                widgets[32] = createWidget(2, 1, 0, 5, -1);
                widgets[32].addItem(0, 1, s, (Image[]) null, 13);
                widgets[32].setTitle(Resources.getText(13), (Image) null, 3);
                showCurrentWidget(); break;
            }
            case 33: {
                s = Resources.getText(56);
                widgets[33] = createWidget(2, 1, 0, 5, -1);
                widgets[33].addItem(0, 1, s, (Image[]) null, 55);
                widgets[33].setTitle(Resources.getText(55), (Image) null, 3);
                showCurrentWidget(); break;
            }
            case 34: {
                widgets[34] = createWidget(2, 1, 3, 1, 9);
                int rid;
                // Text 321 is used while there is no saved state, and text 138 otherwise. Both
                // show the turn number counted from 1 and the round. Clearing inBonusMode lets
                // paintState draw again.
                s = localize(rid = Blackjack.savedState == null ? 321 : 138,
                    new String[] { Integer.toString(Blackjack.turnIndex + 1), Integer.toString(gameState.round) });
                widgets[34].addItem(0, 1, s, (Image[]) null, 0);
                widgets[34].setTitle(Resources.getText(31), (Image) null, 3);
                showCurrentWidget(); playTone(0); GameView.setActive(false, false); inBonusMode = false;
                break;
            }
        }
    }
    /**
     * The level list states position the list through showItemInfo, which fills helpLines first.
     * Every other state lays out its own widget. The overlay menu, when shown, is reset to its
     * first row and resized each time.
     */
    private void showCurrentWidget() {
        if (stackSize > 0 && widgets != null && widgets[currentState()] != null) {
            int st = currentState();
            Menu c = widgets[st];
            switch (st) {
                case 1: showItemInfo(c.selected); break;
                case 2: showItemInfo(c.selected); break;
                default: layoutWidget(st); break;
            }
        }
        if (inOverlay && menuStage != null) {
            menuStage.setSelection(0);
            menuStage.setPosition(AssetRegistry.panelWidth, AssetRegistry.panelHeight);
        }
    }    private static String getLabelText(int i) {
        // Index 0 to 3 reads resource slots 11 to 14, and index 4 reads slot 10. Only the first
        // text of the table is returned, and an index outside 0 to 4 gives null.
        String[] tbl = null;
        switch (i) {
            case 0: tbl = (String[]) loadResourceObject(11); break;
            case 1: tbl = (String[]) loadResourceObject(12); break;
            case 2: tbl = (String[]) loadResourceObject(13); break;
            case 3: tbl = (String[]) loadResourceObject(14); break;
            case 4: tbl = (String[]) loadResourceObject(10); break;
        }
        return tbl != null ? tbl[0] : null;
    }
    /**
     * Fills helpLines for the level list banner. Row 1 shows levelData columns 4 and 5, row 2
     * shows the name found at textTable[column 0 + 60], and row 0 shows a heading chosen by level.
     * A level outside 0 to 5 leaves row 0 null, and paintBanner skips it.
     */
    private final void loadItemInfo(int lvl) {
        int cur = levelData[lvl][4], lim = levelData[lvl][5];
        String line1 = localize(300, new String[] { Integer.toString(cur), Integer.toString(lim) });
        int wname = levelData[lvl][0];
        String line2 = localizeOne(301, textTable[wname + 60]), line0 = null;
        switch (lvl) {
            case 0: case 1: case 4: case 5: line0 = Resources.getText(305); break;
            case 2: line0 = Resources.getText(306); break;
            case 3: line0 = Resources.getText(307); break;
        }
        helpLines = new String[3];
        helpLines[1] = line1; helpLines[2] = line2; helpLines[0] = line0;
    }
    private final void showItemInfo(int lvl) { loadItemInfo(lvl); layoutInfoPanel(); }
    /**
     * Leaves room above the list for three font lines plus one line gap, and paintState uses the
     * same footerHeight as the list's y offset. For example, a font height of 12, a line height of
     * 4, a screen height of 320 and a soft key height of 20 give a footer of 40 and a list height
     * of 256.
     */
    private final void layoutInfoPanel() {
        if (widgets[1] != null) {
            footerHeight = 3 * UiPainter.fontHeight + UiPainter.lineHeight;
            int panelHeight = Resources.getHeight() - Resources.getSoftKeyHeight() - footerHeight - 4;
            widgets[1].setPosition(panelWidth, panelHeight);
        }
    }
    private final void layoutWidget(int i) { layoutTable(widgets[i], panelWidth, panelHeight); }
    /**
     * The primary count is 6, or 1 while the tutorial is pending. The secondary count is 309 when
     * the painter's image slot 1 is empty or the list was built before: 257 pages, 51 images and
     * one final icon step. Otherwise it is 1, the icon step alone. A pending tutorial adds five
     * secondary steps.
     */
    private int countLoadSteps(boolean leveled) {
        if (leveled) return tutorialPending ? 1 : 6;
        int n = 1;
        if (UiPainter.images[1] == null || listBuilt) { listBuilt = true; n = 309; }
        if (tutorialPending) n += 5;
        return n;
    }
    private void loadStep(boolean primary, int step) {
        // While the tutorial is pending, only primary step 0 runs as a primary step. Secondary
        // steps 0 to 4 run primary steps 1 to 5 instead, and the later secondary steps shift down
        // by five, so every piece still loads.
        if (tutorialPending && !primary) {
            if (step < 5) { step++; primary = true; } else step -= 5;
        }
        if (primary) {
            // Step 0 loads the basics, settings and the image id table. When no settings can be
            // read, level 0 is loaded as the starting state. This is also where a first launch is
            // detected, unless the tutorial is being skipped.
            if (step == 0) {
                ensureLoaded(); refreshLayout();
                if (!loadSettings()) Blackjack.loadLevel(0, true);
                if (!tutorialPending && (Blackjack.progressFlags & 0x10000) == 0 && !DCBlack.skipTutorial) tutorialPending = true;
                if (UiPainter.imageIds == null) { UiPainter.imageIds = readIntTable(262209); }
                return;
            }
            // Step 1 loads image slot 0. Steps 2, 3 and 4 reach cases 0, 1 and 2 below, after the
            // second decrement.
            if (--step < 1) {
                if (UiPainter.images[step] == null) UiPainter.loadImage(step);
                return;
            }
            switch (--step) {
                case 0: {
                    levelData = (int[][]) loadResourceObject(3);
                    stageData = (int[][]) loadResourceObject(2);
                    Blackjack.stageTable = (int[][]) loadResourceObject(17);
                    Blackjack.rankTable = (int[][]) loadResourceObject(18);
                    Blackjack.handTable = (int[][]) loadResourceObject(15);
                    Blackjack.comboTable = (int[][]) loadResourceObject(16); return;
                }
                case 1: startNewGame(); loadTextTables(); return;
                case 2: if (tableData == null) { tableData = readIntTable(262210); } return;
            }
            return;
        }
        // With the full list, steps 0 to 256 load pages and steps 257 to 307 load image slots 1 to
        // 51. Every other step falls through to building icon slots 53 to 69, and the icons in
        // slots 54 to 69 are rebuilt on each such pass.
        if (listBuilt) {
            if (step < 257) { UiPainter.loadPage(step); return; }
            int i = step - 257;
            if (i < 51) { if (UiPainter.images[i + 1] == null) UiPainter.loadImage(i + 1); return; }
        }
        if (UiPainter.images[53] == null) UiPainter.images[53] = Resources.loadImage(65613);
        UiPainter.images[54] = GameView.makeIcon(-1, UiPainter.images[54]);
        for (int i = 0; i < 15; i++)
            UiPainter.images[i + 55] = GameView.makeIcon(i, UiPainter.images[i + 55]);
    }    private final void paintState(Graphics g) {
        // The painter is made once and reset with the screen size on every frame before anything
        // is drawn.
        if (renderer == null) renderer = new UiPainter();
        renderer.reset(g, Resources.getWidth(), Resources.getHeight());
        if (inBonusMode) return;  
        // Soft keys are set once per built state. A widget's refresh supplies its own; otherwise
        // the pending ids chosen in enterState are used.
        if (needsRedraw) {
            Resources.clearSoftKeys(); Menu c;
            if ((c = widgets[currentState()]) != null) c.refresh();
            else {
                if (pendingLeftIcon >= 0) Resources.setSoftKey(pendingLeftIcon, 0);
                if (pendingRightIcon >= 0) Resources.setSoftKey(pendingRightIcon, 0);
            }
            needsRedraw = false;
        }
        int st = currentState();
        switch (st) {
            // Menu states and state 34 draw a background, while table states have the session draw
            // the table with the elapsed time. The state's widget, if any, is then drawn over
            // either one.
            case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9: case 11: case 12: case 34:
                paintBackground(renderer); break;
            case 15: case 16: case 17: case 18: case 19: case 20: case 21: case 22: case 23: case 24:
            case 25: case 26: case 27: case 28: case 29: case 30: case 31: case 32: case 33:
                if (gameState != null) activeSession.render(renderer, st, scrollAmount); break;
        }
        if (st != 1) { Menu c; if ((c = widgets[currentState()]) != null) renderer.drawComponent(c, 0, 0, 3, scrollAmount, 500); }
        else {
            Menu c;
            if ((c = widgets[currentState()]) != null) {
                int x = 0, y = footerHeight;
                renderer.drawComponent(c, x, y, 17, scrollAmount, 500);
            }
            if (helpLines != null && scrollAmount >= 500) paintBanner(renderer);
        }
    }    private static void paintBackground(UiPainter painter) {
        painter.drawGradient(4222473, 7911488);
        // Centers image 0 as a 200 by 210 area. For example, a width of 240 puts it at x = 20.
        painter.drawImage(0, painter.width - 200 >> 1, painter.height - 210 >> 1);
    }    private final void paintBanner(UiPainter painter) {
        // Draws each non-null line centered, starting half a line height from the top and moving
        // down one font height after each line.
        int cx = painter.width >> 1, y = UiPainter.lineHeight >> 1;
        for (int i = 0; i < helpLines.length; i++)
            if (helpLines[i] != null) {
                painter.drawText(helpLines[i], cx, y, 1, 17);
                y += UiPainter.fontHeight;
            }
    }
    /**
     * The panel width is 80% of the screen width. The vertical margin is the larger of soft key
     * height plus 4 and 20% of the height, and it is taken from both top and bottom. For example,
     * 240 by 320 with soft keys of 20 gives a margin of 64 and a panel of 192 by 192.
     */
    private static void updateSizes() {
        panelWidth = Resources.getWidth() * 80 / 100;
        int m = MathUtil.max(Resources.getSoftKeyHeight() + 4, Resources.getHeight() * 20 / 100);
        panelHeight = Resources.getHeight() - (m << 1);
        if (activeSession != null) activeSession.computeLayout();
    }
    /**
     * Counts idle time only while a game is running. A widget state moves on when its update
     * returns a message whose first value is 1, using the second value as the op. States without a
     * widget let the session animate and decide when to move on.
     */
    private final void updateTimer(int st, int sc, int i) {
        if (gameState != null && gameState.kind != -1) {
            gameState.idleTime += i;
            // pause after a minute without input
            if (gameState.idleTime > 60000) { setOverlay(true); return; }
        }
        Menu c;
        if ((c = widgets[st]) != null) {
            int[] msg;
            if ((msg = c.update(i)) != null && msg[0] == 1) advanceState(st, msg[1]);
        } else {
            switch (st) {
                case 15: case 16: case 17:
                    activeSession.update(i);
                    if (!activeSession.hasPages()) advanceState(st, 0); break;
                case 18:
                    // A queued mode 2 action is used before the game is ticked, and it is cleared
                    // so it runs once.
                    if (Blackjack.mode == 2 && Blackjack.nextAction != 0) {
                        int act = Blackjack.nextAction; Blackjack.nextAction = 0;
                        dispatchAction(act); return;
                    }
                    // gameState.update returns an event code, and dispatchAction maps it to a
                    // state change. Codes without a case do nothing.
                    dispatchAction(gameState.update(sc, i));
                    if (Blackjack.mode == 2 && !Blackjack.standing[Blackjack.turnIndex] && !Blackjack.replaying) {
                        Blackjack.savedState.tournamentEvent(1); return;
                    }
                    break;
                case 19: case 20: case 21: case 22: case 23: case 25: case 26:
                case 27: case 28: case 29: case 30: case 31: case 32: case 33:
                    activeSession.update(i); return;
                case 24:
                    activeSession.update(i);
                    // When the round-end pages and message are finished, the delay starts from the
                    // session clock and the table is cleared. For example, a clock of 5000 lets
                    // play move on at 7000.
                    if (timerStart == -1 && !activeSession.hasPages() && !GameView.isMessageActive()) {
                        timerStart = activeSession.getClock() + 2000;
                        activeSession.clearOverlay(); mainSession.clearPages(); mainSession.clearMessages();
                    }
                    if (timerStart != -1 && activeSession.getClock() >= timerStart) advanceState(24, 0);
                    break;
            }
        }
    }
    /**
     * op is the command id from a widget, or 0 from a key or an automatic advance. Each case
     * decides the next state from the state that just finished.
     */
    private final void advanceState(int st, int op) {
        switch (st) {
            case 0:
                if (op == 29) pushState(1);
                else if (op == 30) pushState(5);
                else if (op == 31) pushState(12);
                else if (op == 32) pushState(13);
                else if (op == 232) startTutorial();
                break;
            case 1: {
                // An unlocked level starts a mode 0 game on that stage. setTopState swaps the list
                // for the requirement screen, so backing out of the game skips the list. A locked
                // level shows the locked message instead.
                int index = widgets[1].selected;
                if (widgets[1].getItemState(index) == 0) {
                    Blackjack.mode = 0; Blackjack.stage = index;
                    setTopState(4); break;
                }
                pushState(3); break;
            }
            case 2: setTopState(4); break;
            case 4: setTopState(14); break;
            case 5: {
                int i = widgets[5].selected;
                // Choosing a career level sets every bit of both masks before loadLevel runs, and
                // clears the intro bit so the intro shows again.
                Blackjack.level = i; Blackjack.unlockedLevels = -1; Blackjack.claimedLevels = -1;
                Blackjack.noticeFlags &= ~0x1000000; Blackjack.loadLevel(i, true);
                pushState(6); break;
            }
            case 6: setTopState(7); break;
            case 7: setTopState(8); break;
            case 8: {
                int index = widgets[8].selected;
                // A locked stage shows its message. Otherwise a career game starts on the stage
                // after its requirement check.
                if ((Blackjack.unlockedLevels & 1 << index) == 0) { pushState(9); break; }
                Blackjack.mode = 1; Blackjack.stage = index;
                pushState(11); break;
            }
            case 9: popState(); break;
            case 11: pushState(14); break;
            case 12: {
                if (op == 33) {
                    // The options value choice sits at row 1, and its index 0 to 4 gives stages 2
                    // to 6.
                    Blackjack.mode = 2; Blackjack.stage = 2 + widgets[12].getValue(1);
                    pushState(14);
                } break;
            }
            case 14: break;
            case 15: case 17: setTopState(18); break;
            case 16: mainSession.clearPages(); setTopState(18); break;
            case 19:
                // While pages remain, the next page is shown and its timing restarts. After the
                // last page, a career game returns to the stage list when one is on the stack,
                // otherwise to the main menu. Completing the career always goes to the main menu.
                if (!activeSession.nextTextPage()) {
                    if (Blackjack.mode == 1) {
                        if (!pendingTurnEnd) {
                            if (!popToState(8)) {
                                popToState(0); break;
                            }
                        } else { pendingTurnEnd = false; popToState(0); }
                    } else popToState(0);
                } else scrollAmount = 0;
                break;
            case 20: case 25:
                if (!activeSession.nextTextPage()) {
                    activeSession.clearOverlay(); activeSession.clearMessages(); popState();
                } else scrollAmount = 0;
                break;
            case 24:
                // Starts the next round, or in mode 2 sends the tournament event, then returns to
                // the table.
                if (Blackjack.mode == 2) gameState.tournamentEvent(1);
                else gameState.startRound();
                setTopState(18);
                break;
            case 26:
                if (!activeSession.nextTextPage()) {
                    activeSession.clearOverlay(); activeSession.clearMessages();
                    setTopState(15);
                } else scrollAmount = 0;
                break;
            case 27:
                if (op == 52) pushState(28);
                else if (op == 54) pushState(30);
                else if (op == 11) pushState(31);
                else if (op == 13) pushState(32);
                else if (op == 55) pushState(33);
                break;
            case 34:
                GameView.setActive(true, false); popState();
                // The first round of a checkpoint with no saved state shows the goal screen again.
                // The session then gets a fixed op code combined with the turn index.
                if (Blackjack.checkpoint.round == 1 && Blackjack.savedState == null)
                    setTopState(17);
                activeSession.onOp(520093696 | Blackjack.turnIndex);
                break;
        }
    }
    /**
     * Event codes from the game's update: 1 shows the summary, 2 to 4 the result, 5 to 8 and 10
     * push text or question popups, 9 ends a round, 11 adds points, 12 and 14 handle the mode 2
     * turn handover, and 13 returns to the main menu.
     */
    private void dispatchAction(int eventType) {
        switch (eventType) {
            case 1: setTopState(16); break;
            case 2: case 3: stopAfterTurn = false; setTopState(19); break;
            case 4: stopAfterTurn = true; setTopState(19); break;
            case 5: pushState(20); break;
            case 6: pushState(21); break;
            case 7: pushState(22); break;
            case 8: pushState(23); break;
            case 9:
                setTopState(24);
                // If the turn is already over, the round-end wait is skipped and the next round
                // starts at once.
                if (Blackjack.isTurnOver()) advanceState(24, 0);  
                break;
            case 10: pushState(25); break;
            case 11: addPending(gameState.points, true); break;
            case 12:
                if (Blackjack.standing[Blackjack.turnIndex] && (Blackjack.replaying || Blackjack.checkpoint.round == 1))
                    pushState(34);
                break;
            case 13: popToState(0); break;
            // Mode 2 turn handover. Outside a replay, the checkpoint becomes the current game. On
            // turn 0, each player's chips are brought to the saved game's values. A player who
            // cannot cover the minimum bet stops standing. The table then continues or ends
            // depending on the round count and how many players stand. During a replay, the saved
            // game is copied and queued to its end instead.
            case 14:
                if (!Blackjack.replaying) {
                    setGameState(Blackjack.checkpoint);
                    GameView.setActive(false, true);
                    if (Blackjack.turnIndex == 0) {
                        for (int i = 0; i < gameState.playerCount; i++) {
                            // For example, 150 saved chips against 100 current chips adds 50, so
                            // afterwards both games agree.
                            int delta = Blackjack.savedState.getChips(i) - gameState.getChips(i);
                            gameState.addChips(i, delta);
                        }
                    }
                    if (Blackjack.standing[Blackjack.turnIndex] &&
                        gameState.getChips(Blackjack.turnIndex) < gameState.minBet)
                        Blackjack.standing[Blackjack.turnIndex] = false;
                    if (Blackjack.turnIndex == 0) {
                        gameState.clearQueue();
                        gameState.executeOp(0x1d000000 | Blackjack.turnIndex);
                        int std = 0;
                        for (int i = 0; i < gameState.playerCount; i++)
                            if (Blackjack.standing[i]) std++;
                        // Play continues while the checkpoint's round is not 10 and at least two
                        // players stand. Otherwise this becomes the final round.
                        if (Blackjack.checkpoint.round != 10 && std >= 2) {
                            gameState.startRound();
                            if (!Blackjack.standing[Blackjack.turnIndex]) {
                                gameState.executeOp(335544320);
                                gameState.executeOp(369098752);
                                gameState.tournamentEvent(2);
                            }
                            break;
                        }
                        Blackjack.finalRound = true;
                        gameState.tournamentEvent(2); break;
                    }
                    gameState.clearQueue();
                    gameState.executeOp(0x1d000000 | Blackjack.turnIndex);
                    gameState.queueSetPhase(1, Blackjack.turnIndex);
                    if (!Blackjack.finalRound && Blackjack.standing[Blackjack.turnIndex]) {
                        if (Blackjack.checkpoint.round > 1) {
                            mainSession.resetBoard(false);
                            setTopState(16);
                        }
                        break;
                    }
                    gameState.tournamentEvent(2); break;
                } else if (Blackjack.savedState != null) {
                    Blackjack.copyState(Blackjack.scratchState, Blackjack.savedState);
                    setGameState(Blackjack.savedState);
                    GameView.setActive(false, true);
                    gameState.clearQueue();
                    gameState.executeOp(0x1d000000 | Blackjack.turnIndex);
                    gameState.queueEnd();
                }
                break;
        }
    }
    /**
     * Matches the four pages built by onSelectionChanged.
     */
    public final int getItemCount() { return 4; }
    /**
     * Clears progress and the statistics view state, then writes and stores the empty settings at
     * once.
     */
    public final void wipeProgress() {
        loadSettings(); Blackjack.resetProgress(); infoPanel = null; infoMode = -1;
        infoValues = null; infoLabels = null;
        saveToBuffer(); notifySaved();
    }    public final void onSelectionChanged(int i) {
        // Builds the panel for statistics page i. Settings are reloaded only when the page
        // changes, so paging within one view keeps the figures already read.
        ensureLoaded(); scrollAmount = 0;
        if (i != infoMode) loadSettings();
        infoPanel = new Menu();
        infoPanel.setGrid(2, 11, 0);
        switch (i) {
            case 0: {
                infoPanel.setTitle(Resources.getText(64), (Image) null, 1);
                // colPct is out of 27 items, so 9 collected gives 33. slicedPct is stat 50 as a
                // percentage of stat 49. The two averages weight values 4 to 21 by stats 0 to 17
                // and values 2 to 10 by stats 37 to 45, each divided by stat 18 with integer
                // division. For example, two counts at value 4 and two at value 5 with a total of
                // 4 give 4.
                int collected = countCollected(), colPct = 100 * collected / 27,
                    sliced = getStat(49), slicedPct = sliced > 0 ? 100 * getStat(50) / sliced : 0,
                    total = getStat(18),
                    avgA = 0, avgB = 0;
                // The guard keeps the averages at zero rather than dividing by a zero total.
                if (total > 0 && sliced > 0) {
                    for (int j = 4; j <= 21; j++) avgA += j * getStat(0 + (j - 4));
                    avgA /= total;
                    for (int j = 2; j <= 10; j++) avgB += j * getStat(37 + (j - 2));
                    avgB /= total;
                }
                int[] labels;
                // Stat 54 counts seconds, split here into hours and minutes. For example, 7500
                // gives 2 and 5.
                labels = new int[] { getStat(54) / 3600, getStat(54) % 3600 / 60 };
                String[] lines = {
                    formatStatInt(65, Blackjack.bankroll),
                    formatStatInt(66, Blackjack.bonus),
                    formatStatInt(67, avgA),
                    formatStatInt(68, avgB),
                    formatStat(69, 46),
                    formatStat(70, 47),
                    formatStat(71, 48),
                    formatStat(72, 49),
                    formatStatInt(73, slicedPct),
                    formatStatInt(74, colPct),
                    formatIntArray(75, labels) };
                for (int j = 0; j < lines.length; j++) infoPanel.addItem(j, 1, lines[j], (Image[]) null, 0);
                break;
            }
            case 1: {
                infoPanel.setTitle(Resources.getText(77), (Image) null, 1);
                // The pie gets stat 53, stat 51 minus stat 53, stat 52 and stat 50, with their
                // labels taken in descending text id order.
                int a = getStat(53), cap = getStat(51) - a, b = getStat(52), s2 = getStat(50);
                infoValues = new int[] { a, cap, b, s2 };
                infoLabels = new String[] { Resources.getText(81), Resources.getText(80), Resources.getText(79), Resources.getText(78) };
                break;
            }
            case 2: {
                infoPanel.setTitle(Resources.getText(82), (Image) null, 1);
                // The bar pages show 18 counts: stats 0 to 17 here and stats 19 to 36 on page 3.
                infoValues = new int[18];
                for (int j = 0; j < infoValues.length; j++) {
                    int val = getStat(0 + j);
                    infoValues[j] = val;
                } break;
            }
            case 3: {
                infoPanel.setTitle(Resources.getText(83), (Image) null, 1);
                infoValues = new int[18];
                for (int j = 0; j < infoValues.length; j++) {
                    int val = getStat(19 + j);
                    infoValues[j] = val;
                } break;
            }
        }
        infoPanel.setPosition(AssetRegistry.panelWidth, AssetRegistry.panelHeight);
        infoMode = i;
    }
    /**
     * For example, at level 2 with unit counts of 5 and 6 for the first two levels and bits 1 and
     * 2 set, the result is 13. Only bits 1 to 15 are counted.
     */
    private static int countCollected() {
        if (Blackjack.careerComplete) return 27;
        int total = 0;
        // Each cleared stage contributes its unit count; in the current stage every level won
        // has opened the next one (the first is open from the start).
        for (int i = 0; i < Blackjack.level; i++) total += unitData[i][0];
        for (int i = 1; i < 16; i++) if ((Blackjack.unlockedLevels & 1 << i) != 0) total++;
        return total;
    }
    /**
     * The helpers below fill one template with one statistic, one plain value, or a list of
     * values, each turned into text.
     */
    private static String formatStat(int id, int index) {
        return localizeOne(id, Integer.toString(Blackjack.stats[index]));
    }
    private static String formatStatInt(int id, int value) {
        return localizeOne(id, Integer.toString(value));
    }
    private static String formatIntArray(int id, int[] arr) {
        String[] args = new String[arr.length];
        for (int i = 0; i < arr.length; i++) args[i] = Integer.toString(arr[i]);
        return localize(id, args);
    }
    private static final int getStat(int i) { return Blackjack.stats[i]; }
    public final void onStatsKey(int mode, int type, int key) { if (infoPanel != null && mode == infoMode) infoPanel.handleKey(key, type); }
    public final void onProgress(int mode, int off) { scrollAmount += off; if (infoPanel != null && mode == infoMode) infoPanel.update(off); }
    /**
     * Draws only the page currently built. The panel is centered, and the chart box sits inside it
     * with a 2-pixel margin below the header. Charts appear only once 500 units have passed since
     * the page was entered, and page 0 has none.
     */
    public final void paintScore(Graphics g, int chartIndex) {
        if (resourcesLoaded && chartIndex == infoMode) {
            UiPainter painter = new UiPainter(g, Resources.getWidth(), Resources.getHeight());
            int cx = painter.width - AssetRegistry.panelWidth >> 1,
                cy = painter.height - AssetRegistry.panelHeight >> 1,
                drawX = cx + 2,
                drawY = cy + Blackjack.headerHeight() + 2,
                boxW = AssetRegistry.panelWidth - 4,
                boxH = AssetRegistry.panelHeight - Blackjack.headerHeight() - 4;
            painter.drawComponent(infoPanel, cx, cy, 0, scrollAmount, 500);
            if (scrollAmount < 500) return;
            switch (chartIndex) {
                case 0: return;
                case 1: drawPieChart(g, drawX, drawY, boxW, boxH, infoValues, infoLabels); return;
                case 2: drawBarChart(g, drawX, drawY + 0, boxW, boxH, infoValues); return;
                case 3: drawBarChart(g, drawX, drawY + 0, boxW, boxH, infoValues); break;
            }
        }
    }
    /**
     * Adds the quit entry with command 1000 to the overlay menu at row i, using a different text
     * for a special round. onResult acts on that command.
     */
    private final void showMessage(int i) {
        String msg;
        if (Blackjack.isSpecialRound()) msg = Resources.getText(320);
        else msg = Resources.getText(84);
        menuStage.addItem(i, 0, msg, (Image[]) null, 1000);
        showCurrentWidget();
    }
    /**
     * Puts the turn display choice (command 1001) at the given row and the quit entry just after
     * it. The second option is selected when other turns are hidden.
     */
    public final void onEnterStage(Menu menu, int index) {
        String[] options = { Resources.getText(328), Resources.getText(333) };
        menu.addChoice(index, Resources.getText(308), null, options, null, 1001);
        menuIndex = index;
        if (!Blackjack.showOtherTurns) menu.setChoice(menuIndex, 1);
        menuCount = ++index;
        showMessage(menuCount);
        showCurrentWidget();
    }
    /**
     * Command 1000 ends play. Outside the result screen it goes to the result with warnings
     * suppressed; on the result screen it returns to the main menu. Command 1001 stores whether
     * other turns are shown, and if another player is acting right now, the wait view switches at
     * once.
     */
    public final void onResult(int[] action) {
        if (action[0] != 1) return;
        if (action[1] == 1000) {
            if (currentState() != 19) {
                skipWarnings = true;
                stopAfterTurn = false;
                setTopState(19);
            } else popToState(0);
            setOverlay(false);
        } else if (action[1] == 1001) {
            Blackjack.showOtherTurns = menuStage.getValue(menuIndex) == 0;
            if (gameState.kind == 10 && gameState.isOtherPlayer()) {
                if (!Blackjack.showOtherTurns) activeSession.enterWait();
                else activeSession.leaveWait();
            }
            saveToBuffer();
        }
    }
    /**
     * Acts only on the play side. Opening over a table state stops any bet movement, resets the
     * idle count and adds the quit entry. Closing rebuilds the current state, unless the round is
     * finished (kind 15) or no game exists, in which case the session is just marked for redraw.
     */
    public final void setOverlay(boolean b) {
        super.setOverlay(b);
        if (state != 4) return;
        if (b && currentState() >= 13) {
            if (gameState != null) {
                if (gameState.kind != -1) gameState.stopBetTween(1);
                gameState.idleTime = 0;
            }
            showMessage(menuCount);
        } else if (gameState != null && gameState.kind != 15) enterState(currentState());
        else activeSession.markDirty();
    }
    /**
     * Stores the table rule picked in the command 1002 choice, dropping any resumable save first.
     */
    public final void layoutStage(int[] action, Menu menu) {
        if (action[0] != 1 || action[1] != 1002) return;
        clearSaveCache(); loadSettings();
        Blackjack.tableRule = menu.getValue(selectedIndex2);
        saveToBuffer(); notifySaved();
    }
    /**
     * The choice starts on the stored table rule, so the settings are reloaded before it is read.
     */
    public final void onLeaveStage(Menu menu, int index) {
        loadSettings();
        String[] options = { Resources.getText(86), Resources.getText(87) };
        menu.addChoice(index, Resources.getText(85), null, options, null, 1002);
        selectedIndex2 = index;
        menu.setChoice(index, Blackjack.tableRule);
    }
    /**
     * The tutorial is a career game on stage 0 of level 4, built through the normal new game
     * state.
     */
    private final void startTutorial() {
        startNewGame(); Blackjack.mode = 1; Blackjack.stage = 0; Blackjack.loadLevel(4, false); pushState(14);
    }
    /**
     * Labels start with three header entries, followed by four per stage: field 0 is the stage
     * name, 1 the intro and 3 the closing words, so stage 2 field 1 is entry 12. buildStageMessage
     * writes the result text for a finished game, where isTurn means the game reached its end.
     * Mode 0 always counts as reaching the end.
     */
    private static String getItemText(int level, int field) { return Blackjack.labels[3 + level * 4 + field]; }    private final void buildStageMessage(boolean isTurn) {
        // Converts play time from milliseconds to points: for example, 90000 gives 90 seconds and
        // then 150 points.
        if (Blackjack.mode == 2) addPending(Blackjack.tickTotal / 1000 * 100 / 60, true);
        String msg = "";
        int goal = 0;
        int kind, param;
        // Career levels read kind, goal and parameter from Blackjack's level table, while mode 0
        // reads other columns of the local table. The same layout appears in buildLevelMessage and
        // buildChoices.
        if (Blackjack.mode == 1) { kind = Blackjack.levelData[Blackjack.stage][0]; param = Blackjack.levelData[Blackjack.stage][2]; goal = Blackjack.levelData[Blackjack.stage][1]; }
        else if (Blackjack.mode == 2) { kind = 7; param = 0; }
        else { kind = levelData[Blackjack.stage][1]; param = levelData[Blackjack.stage][2]; goal = levelData[Blackjack.stage][3]; isTurn = true; }
        // Message parts are joined with the literal backslash-n sequence this screen uses between
        // lines.
        if (Blackjack.mode == 2) msg = new StringBuffer().append(Resources.getText(139)).append("\\n").append(joinLines(buildEntryList(-1, true))).toString();
        else if (isTurn) {
            String[] lines = buildEntryList(-1, false);
            switch (kind) {
                default: break;
                case 0:
                    if (Blackjack.mode != 0) msg = localizeOne(98, Integer.toString(goal));
                    else {
                        // In mode 0 the score is the number of rounds survived. A new record must
                        // beat the stored one and be at least 1, and it is saved at once.
                        int rounds = gameState.round - 1;
                        boolean success = rounds > Blackjack.roundsRecord && rounds >= 1;
                        String msg1 = success ? Resources.getText(315) : Resources.getText(318);
                        msg = new StringBuffer().append(msg1).append("\\n").append(localizeOne(316, Integer.toString(rounds))).toString();
                        if (!success) msg = new StringBuffer().append(msg).append("\\n").append(localizeOne(317, Integer.toString(Blackjack.roundsRecord))).toString();
                        else { Blackjack.roundsRecord = rounds; saveToBuffer(); }
                    } break;
                case 1: case 2:
                    msg = localizeOne(99, textTable[gameState.getRank(gameState.humanSeat) - 1 + 7]); break;
                case 3: case 8:
                    msg = localizeOne(100, Integer.toString(param)); break;
                case 4:
                    msg = localizeOne(101, gameState.getPlayerName(gameState.seatOf(param))); break;
                case 5:
                    msg = localizeOne(102, Integer.toString(param)); break;
                case 6: {
                    if (Blackjack.mode != 0) {
                        String st = Integer.toString(gameState.bestStreak);
                        if (Blackjack.mode == 1) msg = localize(103, new String[] { st, Integer.toString(param) });
                        else msg = new StringBuffer().append(Resources.getText(104)).append("\\n").append(localizeOne(125, st)).toString();
                    } else {
                        int streak = gameState.bestStreak;
                        // A streak record works the same way. If there is no record and the player
                        // ran short of chips before reaching the round goal, the failure heading
                        // replaces the plain ending, unless warnings are suppressed.
                        boolean rOk = streak > Blackjack.streakRecord && streak >= 1;
                        boolean cOk = gameState.round - 1 >= levelData[Blackjack.stage][3];
                        String msg1;
                        if (rOk) msg1 = Resources.getText(315);
                        else if (gameState.getChips(gameState.humanSeat) <= gameState.minBet && !cOk && !skipWarnings)
                            msg1 = Resources.getText(314);
                        else msg1 = Resources.getText(318);
                        msg = new StringBuffer().append(msg1).append("\\n").append(localizeOne(319, Integer.toString(streak))).toString();
                        if (!rOk) msg = new StringBuffer().append(msg).append("\\n").append(localizeOne(317, Integer.toString(Blackjack.streakRecord))).toString();
                        else { Blackjack.streakRecord = streak; saveToBuffer(); }
                    } break;
                }
                case 7:
                    if (Blackjack.mode != 0) msg = Resources.getText(104);
                    else msg = ""; break;
                case 9:
                    msg = Resources.getText(105);
                    lines = null; break;
            }
            // The standings follow the heading, except for kind 9, which clears them.
            if (lines != null) {
                if (msg.length() > 0) msg = new StringBuffer().append(msg).append("\\n").toString();
                msg = new StringBuffer().append(msg).append(joinLines(lines)).toString();
            }
            // The closing words of the level are read first: winning a stage's last level loads
            // the next stage's labels.
            String outro = Blackjack.mode == 1 ? getItemText(Blackjack.stage, 3) : null;
            // rewards are computed once and kept for a restored game
            String[] rewards;
            if (tooltipLines == null) { rewards = buildPendingMessages(); tooltipLines = rewards; }
            else rewards = tooltipLines;
            if (rewards != null) {
                // The "###" marker separates the reward section from the text before it, and each
                // reward follows on its own bulleted line.
                msg = new StringBuffer().append(msg).append("###").append(Resources.getText(106)).toString();
                for (int i = 0; i < rewards.length; i++)
                    if (rewards[i] != null) msg = new StringBuffer().append(msg).append("\\n* ").append(rewards[i]).toString();
            }
            if (Blackjack.mode == 1) {
                if (Blackjack.isSpecialRound())  GameView.stateFlags |= 64;
                String label;
                if ((label = outro) != null) {
                    // A special round shows only the closing words. Any other career level adds
                    // them after a marker.
                    if (Blackjack.isSpecialRound()) msg = label;
                    else msg = new StringBuffer().append(msg).append("###").append(label).toString();
                }
            }
        } else if (kind != 9) {
            // A game that stopped before its end gets a failure text: a lack of chips, or a
            // general failure when warnings are suppressed. This is followed by a goal clause
            // chosen by kind, and the clause's placeholders are then filled from the parameter, a
            // player name or the best streak.
            String[] args = new String[] { Integer.toString(param) };
            String text;
            if (!skipWarnings) {
                if (gameState.getChips(gameState.humanSeat) < gameState.minBet)
                    text = new StringBuffer().append(msg).append(Resources.getText(314)).append("\\n").toString();
                else text = new StringBuffer().append(msg).append(Resources.getText(107)).append("\\n").toString();
            } else text = new StringBuffer().append(msg).append(Resources.getText(107)).append("\\n").toString();
            if (kind == 1 || kind == 2) {
                int index = 134;
                if (param == 2) index = 135;
                else if (param == 3) index = 136;
                text = new StringBuffer().append(text).append(Resources.getText(index)).toString();
            } else if (kind != 7) text = new StringBuffer().append(text).append(textTable[44 + kind]).toString();
            if (kind == 4) args[0] = gameState.getPlayerName(gameState.seatOf(param));
            else if (kind == 6) {
                String st = Integer.toString(gameState.bestStreak);
                args = new String[] { st, args[0] };
            }
            msg = Resources.format(text, args);
        }
        activeSession.setText(msg, 0);
        // The result tone plays only for a game that reached its end without the warnings being
        // suppressed.
        if (isTurn && !skipWarnings) playTone(1);
        if (kind == 9) Blackjack.loadLevel(Blackjack.level, false); else clearSaveCache();
        // kind 15 marks the round as finished, so onExit and setOverlay skip saving and
        // rebuilding.
        gameState.kind = 15; notifySaved();
    }
    /**
     * Only career levels outside special rounds give rewards. The level's points are always added,
     * and their line makes the result non-null on this path. Flag 0x400 unlocks the next stage,
     * 0x200 or 0x800 moves the career on, and 0x4000 or 0x8000 unlocks an extra entry in the level
     * list once. Two particular stages also raise the pending bits that takeReward consumes.
     */
    private final String[] buildPendingMessages() {
        String[] tips = new String[10];
        if (Blackjack.mode != 1 || Blackjack.isSpecialRound()) return null;
        int cnt = 0, pts = Blackjack.levelData[Blackjack.stage][5], flags = Blackjack.levelData[Blackjack.stage][6];
        // Marks the stage as claimed before anything else is granted.
        Blackjack.claimedLevels |= 1 << Blackjack.stage;
        Blackjack.bankroll += pts; cnt++;
        tips[0] = localizeOne(114, Integer.toString(pts));
        if (Blackjack.level == 0 && Blackjack.stage == 4) Blackjack.progressFlags |= 0x100000;
        else if (Blackjack.level == 3 && Blackjack.stage == 8) Blackjack.progressFlags |= 0x200000;
        if (!Blackjack.careerComplete) {
            if ((flags & 0x400) != 0) {
                int mask = 1 << Blackjack.stage + 1;
                if ((Blackjack.unlockedLevels & mask) == 0) { Blackjack.unlockedLevels |= mask; cnt++; tips[1] = Resources.getText(115); }
            } else if ((flags & 0x200) != 0) { cnt++; tips[1] = advanceToNextStage(); }
            else if ((flags & 0x800) != 0) { cnt++; tips[1] = advanceToNextStage(); }
            if ((flags & 0x4000) != 0 && (Blackjack.progressFlags & 0x4000) == 0) {
                Blackjack.progressFlags |= 0x4000; tips[cnt++] = Resources.getText(116);
            }
            if ((flags & 0x8000) != 0 && (Blackjack.progressFlags & 0x8000) == 0) {
                Blackjack.progressFlags |= 0x8000; tips[cnt++] = Resources.getText(117);
            }
        }
        saveToBuffer();
        return cnt > 0 ? tips : null;
    }
    private final String advanceToNextStage() {
        // Moving to the next level resets both stage masks and the intro bit and saves, then loads
        // the new level's labels.
        if ((Blackjack.levelData[Blackjack.stage][6] & 0x800) == 0) {
            Blackjack.level++; Blackjack.unlockedLevels = 0; Blackjack.claimedLevels = 0;
            Blackjack.noticeFlags &= ~0x1000000; saveToBuffer(); notifySaved();
            Blackjack.loadLevel(Blackjack.level, true);
            return Resources.getText(118);
        }
        // The final stage completes the career and ends the turn at the main menu.
        Blackjack.careerComplete = true; pendingTurnEnd = true; saveToBuffer(); notifySaved();
        return Resources.getText(119);
    }
    /**
     * Builds the goal text shown before play. Mode 2 always uses kind 7 with 10 rounds, and an
     * unknown kind gives null, so the goal screen is skipped.
     */
    private final String buildLevelMessage() {
        int param = 0, kind = 0, count = 0;
        if (Blackjack.mode == 1) { param = Blackjack.levelData[Blackjack.stage][0]; count = Blackjack.levelData[Blackjack.stage][1]; kind = Blackjack.levelData[Blackjack.stage][2]; }
        else if (Blackjack.mode == 2) { param = 7; count = 10; kind = 0; }
        else { param = levelData[Blackjack.stage][1]; count = levelData[Blackjack.stage][3]; kind = levelData[Blackjack.stage][2]; }
        String[] args = new String[] { Integer.toString(count), Integer.toString(kind) };
        switch (param) {
            default: return null;
            case 0:
                if (Blackjack.mode == 0) return Resources.getText(304);
                return localizeOne(171, args[0]);
            case 1: case 2: {
                int index = 172;
                if (kind == 2) index = 173;
                else if (kind == 3) index = 174;
                return localizeOne(index, args[0]);
            }
            case 3: return localize(175, args);
            case 4: {
                String card = gameState.getPlayerName(gameState.seatOf(kind));
                return localize(178, new String[] { Integer.toString(count), card });
            }
            case 5: return localize(176, args);
            case 6:
                if (Blackjack.mode == 0) return localizeOne(180, args[0]);
                return localize(179, args);
            case 7: return localizeOne(170, args[0]);
            case 8: return localize(177, args);
        }
    }
    private final String[][] buildChoices() {
        int count = 0, lvl = 0, param = 0;
        if (Blackjack.mode == 1) { lvl = Blackjack.levelData[Blackjack.stage][0]; count = Blackjack.levelData[Blackjack.stage][1]; param = Blackjack.levelData[Blackjack.stage][2]; }
        else if (Blackjack.mode == 2) { lvl = 7; count = 10; param = 0; }
        else { lvl = levelData[Blackjack.stage][1]; count = levelData[Blackjack.stage][3]; param = levelData[Blackjack.stage][2]; }
        // remaining is 1 + count - round: for example, count 10 in round 7 leaves 4, and round 10
        // leaves 1, which uses the single-round text. diff is the human's chips minus their
        // starting chips.
        int total = gameState.getStartChips(gameState.humanSeat), remaining = 1 + count - gameState.round,
            diff = gameState.getPlayerChips() - total;
        String roundStr = remaining == 1 ? Resources.getText(120) : localizeOne(121, Integer.toString(remaining));
        switch (lvl) {
            case 0:
                if (Blackjack.mode == 0)
                    return new String[][] { { localize(316, new String[] { Integer.toString(gameState.round - 1) }) } };
                else return new String[][] { { roundStr } };
            case 1: case 2:
                return new String[][] { { roundStr }, buildEntryList(-1, false) };
            case 3: case 5: case 8: {
                int missing;
                // For example, a target of 200 with a gain of 150 reports 50 still missing. Once
                // nothing is missing, only the rounds line is shown.
                if ((missing = param - diff) > 0)
                    return new String[][] { { roundStr, localizeOne(122, Integer.toString(missing)) } };
                return new String[][] { { roundStr } };
            }
            case 4: {
                // Gains get a leading plus sign, while losses already carry their minus sign.
                String info1 = localizeOne(123,
                    new StringBuffer().append(diff >= 0 ? "+" : "").append(Integer.toString(diff)).toString());
                int slot = gameState.seatOf(param), value = gameState.getProfit(slot);
                String line2 = new StringBuffer().append(value >= 0 ? "+" : "").append(Integer.toString(value)).toString();
                String info2 = localize(124, new String[] { gameState.getPlayerName(slot), line2 });
                return new String[][] { { roundStr }, { info1, info2 } };
            }
            case 6: {
                String info2 = localizeOne(125, Integer.toString(gameState.streakCount));
                return new String[][] { { roundStr }, { info2 } };
            }
            case 7:
                return new String[][] { { roundStr }, buildEntryList(-1, Blackjack.mode == 2) };
            case 9:
                return (String[][]) null;
            default:
                return (String[][]) null;
        }
    }
    /**
     * Each pass finds every player holding the current highest value, lists them, and then moves
     * on to the next lower value. For example, chips of 100, 80, 100 and 50 give ranks 1, 1, 3 and
     * 4. A limit of -1 lists every player, and the buffer holds six, so a table has at most six
     * players. In mode 2 players are named by the text before '%' followed by their seat number
     * counted from 1.
     */
    private final String[] buildEntryList(int limit, boolean chips) {
        boolean showName = Blackjack.mode != 2, stopAtPlayer = !chips;
        String[] result = new String[6];
        int dest = 0;
        int rank = 1;
        int left;
        if (limit == -1) { left = gameState.playerCount; stopAtPlayer = false; }
        else left = MathUtil.min(gameState.playerCount, limit);
        int max = findNextValue(Integer.MIN_VALUE, chips);
        boolean done = false;
        // lists players from the highest value down, equal values share a rank
        while (!done && left > 0) {
            int found = 0;
            for (int i = 0; i < gameState.playerCount; i++)
                if ((chips && max == gameState.getChips(i)) || (!chips && max == gameState.getProfit(i))) {
                    String name = null;
                    String template;
                    int pos;
                    if (!showName && (pos = (template = Resources.getText(138)).indexOf('%')) != -1)
                        name = new StringBuffer().append(template.substring(0, pos)).append(i + 1).toString();
                    if (name == null) name = gameState.getPlayerName(i);
                    String[] args = { Integer.toString(rank), name, Integer.toString(max) };
                    // Positive profits get a plus sign, while chip counts are shown as they are.
                    if (!chips && max > 0) args[2] = new StringBuffer().append("+").append(args[2]).toString();
                    result[dest++] = localize(127, args);
                    found++; left--;
                    if (stopAtPlayer && i == gameState.humanSeat) done = true;
                }
            rank += found; max = findNextValue(max, chips);
        }
        String[] trimmed = new String[dest];
        System.arraycopy(result, 0, trimmed, 0, dest);
        return trimmed;
    }
    /**
     * Returns the largest value strictly below limit, with Integer.MIN_VALUE meaning no upper
     * bound.
     */
    private final int findNextValue(int limit, boolean chips) {
        int i = gameState.playerCount, ret = Integer.MIN_VALUE;
        for (int j = 0; j < i; j++) {
            int val; if (chips) val = gameState.getChips(j); else val = gameState.getProfit(j);
            if (val > ret && (val < limit || limit == Integer.MIN_VALUE))
                ret = val;
        }
        return ret;
    }
    /**
     * Writes the game's settings record (format 1) into the base screen's settings bytes, creating
     * a game first if none exists. A write failure keeps the previous bytes.
     */
    private final void saveToBuffer() {
        try {
            if (gameState == null) createGameState();
            ByteArrayOutputStream bos;
            gameState.save(new DataOutputStream(bos = new ByteArrayOutputStream()), 1);
            super.settingsData = bos.toByteArray();
        } catch (IOException e) {}
    }
    private final boolean loadSettings() {
        try {
            if (gameState == null) createGameState();
            gameState.load(openSettingsStream(), 1);
            return true;
        } catch (IOException e) { return false; }
    }
    /**
     * Writes, in order: the stack depth, all ten stack slots, the two scroll positions,
     * timerStart, the cached reward lines each with a presence flag, skipWarnings, and finally the
     * game in format 0. loadProgress reads exactly this order, so the two must change together.
     * Any failure, or a game that is not running, clears the save.
     */
    private final void saveProgress() {
        try {
            if (gameState == null || gameState.kind == -1) clearSaveCache();
            else {
                ByteArrayOutputStream mem = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(mem);
                dos.writeInt(stackSize);
                for (int i = 0; i < 10; i++) dos.writeInt(stack[i]);
                dos.writeInt(scrollRequest); dos.writeInt(scrollPosition); dos.writeInt(timerStart);
                dos.writeBoolean(tooltipLines != null);
                if (tooltipLines != null) {
                    dos.writeInt(tooltipLines.length);
                    for (int i = 0; i < tooltipLines.length; i++) {
                        dos.writeBoolean(tooltipLines[i] != null);
                        if (tooltipLines[i] != null) dos.writeUTF(tooltipLines[i]);
                    }
                }
                dos.writeBoolean(skipWarnings);
                gameState.save(dos, 0);
                saveData = mem.toByteArray();
            }
        } catch (IOException e) { clearSaveCache(); }
    }
    private final boolean loadProgress() {
        try {
            DataInputStream dis = openSaveStream();
            stackSize = dis.readInt();
            for (int i = 0; i < 10; i++) stack[i] = dis.readInt();
            scrollRequest = dis.readInt(); scrollPosition = dis.readInt(); timerStart = dis.readInt();
            if (dis.readBoolean()) {
                int n = dis.readInt();
                tooltipLines = new String[n];
                for (int i = 0; i < n; i++) if (dis.readBoolean()) tooltipLines[i] = dis.readUTF();
            }
            skipWarnings = dis.readBoolean();
            if (gameState == null) createGameState();
            gameState.load(dis, 0);
            // Sizes are recomputed before the restored top state is rebuilt, because its layout
            // depends on them.
            updateSizes();
            enterState(currentState());
            return true;
        } catch (IOException e) { return false; }
    }
    /**
     * Clears the resumable save and stores the records, so a cleared save cannot be resumed later.
     */
    private final void clearSaveCache() { saveData = null; notifySaved(); }
    private final void notifySaved() { saveRecords(); }
    /**
     * bound must be positive. The result is the absolute value of the random number modulo bound.
     */
    public static final int randomInt(int bound) { return MathUtil.abs(BaseScreen.random.nextInt()) % bound; }
    /**
     * Both helpers fill a text template's placeholders, from an array or from a single value.
     */
    public static final String localize(int id, String[] args) { return Resources.format(Resources.getText(id), args); }
    public static final String localizeOne(int id, String sub) { return Resources.format(Resources.getText(id), new String[] { sub }); }
    /**
     * Grid kind 0 with the given item count. The left key is stored as property 0 and the right
     * key as property 1, and a negative key is not set.
     */
    private static Menu createMenu(String title, int items, int leftKey, int rightKey) {
        Menu menu = new Menu(); menu.setGrid(0, items, 0);
        if (leftKey >= 0) menu.setProperty(leftKey, 0);
        if (rightKey >= 0) menu.setProperty(rightKey, 1);
        if (title != null) menu.setTitle(title, (Image) null, 1);
        return menu;
    }
    /**
     * Same as createMenu, but with a caller-chosen grid and padding and no title.
     */
    public static final Menu createWidget(int w, int h, int padding, int leftKey, int rightKey) {
        Menu w2;
        (w2 = new Menu()).setGrid(w, h, padding);
        if (leftKey >= 0) w2.setProperty(leftKey, 0);
        if (rightKey >= 0) w2.setProperty(rightKey, 1);
        return w2;
    }
    /**
     * A title above one content row in grid kind 2, with left key value 1.
     */
    private static Menu createPairMenu(String title, String content) {
        Menu menu = new Menu();
        menu.setGrid(2, 1, 0); menu.setTitle(title, (Image) null, 1);
        menu.setProperty(1, 0);
        menu.addItem(0, 1, content, (Image[]) null, 0);
        return menu;
    }
    /**
     * Sets the size first, because the layout that follows uses it.
     */
    private static void layoutTable(Menu list, int width, int height) {
        list.setPosition(width, height);
        list.layout();
    }
    /**
     * Joins lines with the literal backslash-n sequence; an empty array gives an empty string.
     */
    private static String joinLines(String[] lines) {
        String msg = "";
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) msg = new StringBuffer().append(msg).append("\\n").toString();
            msg = new StringBuffer().append(msg).append(lines[i]).toString();
        }
        return msg;
    }
    /**
     * Always drops the three game snapshots. Unless keep is true, it also detaches the game from
     * the session and releases it.
     */
    private final void resetState(boolean keep) {
        Blackjack.scratchState = null; Blackjack.savedState = null; Blackjack.checkpoint = null;
        if (keep) return;
        if (activeSession != null) activeSession.setGame((Blackjack) null);
        gameState = null; System.gc();
    }
}
