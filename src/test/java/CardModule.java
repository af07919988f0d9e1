import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Reads the card module as the controller runs it (GameScreen's state stack and its game) and
 * feeds it what a player does that Emulator.key cannot: a key held down, and cards put on top of
 * the shoe the way the tutorial scripts them.
 */
final class CardModule {
    /**
     * This class holds static helpers only.
     */
    private CardModule() {
    }

    static GameScreen screen() {
        return (GameScreen) BaseScreen.getInstance();
    }

    /**
     * Reads a private field of the current GameScreen, and turns reflection failures into a
     * failing assertion.
     */
    static Object field(String name) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(screen());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** GameScreen's current state (the top of its stack), -1 when the stack is empty. */
    static int state() {
        int n = ((Integer) field("stackSize")).intValue();
        return n > 0 ? ((int[]) field("stack"))[n - 1] : -1;
    }

    /** The widget GameScreen built for state `st`. */
    static Menu widget(int st) {
        return ((Menu[]) field("widgets"))[st];
    }

    /** Moves the cursor of the current state's widget to `row` and selects it. */
    static void choose(int row) throws InterruptedException {
        Menu m = widget(state());
        // Steps from whichever side the cursor is on, re-reading the cursor after each key.
        while (m.selected != row) {
            Emulator.key(m.selected < row ? Emulator.DOWN : Emulator.UP);
        }
        Emulator.key(Emulator.SELECT);
    }

    static Blackjack game() {
        return (Blackjack) field("gameState");
    }

    /**
     * Waits until GameScreen shows state `st` with its input open, seen twice 50 ms apart: the
     * stack changes a moment before the new state is built.
     */
    static void waitForState(final int st) throws InterruptedException {
        final int[] seen = {0};
        Emulator.waitFor("card state " + st, new Emulator.Condition() {
            public boolean holds() {
                // Reads state, stack and `active` under the screen's monitor, so all three come
                // from the same moment for code that locks on it.
                synchronized (screen()) {
                    // The condition skips screen states 1 and 3. Any miss resets the count, so two
                    // consecutive sightings are needed.
                    boolean now = screen().state != 1 && screen().state != 3 && state() == st
                        && ((Boolean) field("active")).booleanValue();
                    seen[0] = now ? seen[0] + 1 : 0;
                    return seen[0] >= 2;
                }
            }
        });
    }

    /** Waits until the game in state 18 waits for the player in phase `kind`. */
    static void waitForPhase(final int kind) throws InterruptedException {
        Emulator.waitFor("phase " + kind, new Emulator.Condition() {
            public boolean holds() {
                Blackjack g = game();
                // Also waits for the table's animation to end, so the keys sent next reach a
                // settled turn.
                return state() == 18 && g != null && g.kind == kind && g.isPlayerTurn()
                    && !GameScreen.mainSession.isAnimating();
            }
        });
    }

    /** The text box of the table view (results, hints, intros), its pages joined by "###". */
    static String shownText() {
        try {
            Field f = GameView.class.getDeclaredField("text");
            f.setAccessible(true);
            String[][] pages = (String[][]) f.get(GameScreen.mainSession);
            StringBuffer b = new StringBuffer();
            // Null pages give "". Lines within a page are joined by a space.
            for (int i = 0; pages != null && i < pages.length; i++) {
                b.append(i > 0 ? "###" : "");
                for (int j = 0; j < pages[i].length; j++) {
                    b.append(j > 0 ? " " : "").append(pages[i][j]);
                }
            }
            return b.toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Sends a key down with no matching release, which is how a held key such as a ramping bet is
     * made; the pause lets the controller see it.
     */
    static void press(int code) throws InterruptedException {
        display().keyPressed(code);
        Thread.sleep(100);
    }

    static void release(int code) throws InterruptedException {
        display().keyReleased(code);
        Thread.sleep(100);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(DCBlack.instance).getDisplayAccess();
    }

    /** Puts `cards` (rank | suit << 4) on top of the shoe, the first drawn first. */
    static void deal(int[] cards) {
        try {
            // pushBackCards is private, so it is reached by reflection.
            Method m = Blackjack.class.getDeclaredMethod("pushBackCards", new Class[] {int[].class});
            m.setAccessible(true);
            m.invoke(game(), new Object[] {cards});
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Cards from ranks, all spades except that tens alternate suits (the suit does not count). */
    static int[] cards(int[] ranks) {
        int[] c = new int[ranks.length];
        for (int i = 0; i < ranks.length; i++) {
            // Suits cycle 1 to 4 with the index, and ranks must stay below 16 so they don't
            // overlap the suit bits. For example, rank 10 at index 2 gives 10 | 3 << 4 = 58.
            c[i] = ranks[i] | (1 + i % 4) << 4;
        }
        return c;
    }

    /** From the hub's main menu 74 to the betting phase at the first free-play table. */
    static void sitAtBeginnerTable() throws Exception {
        Emulator.choose(1);
        waitForState(0);
        choose(0);
        waitForState(1);
        // Row 0 is the first table; unlike the classic table of CardGameTest, it goes through
        // state 4 before state 17.
        choose(0);
        waitForState(4);
        Emulator.key(Emulator.SELECT);
        waitForState(17);
        Emulator.key(Emulator.SELECT);
        waitForPhase(1);
    }
}
