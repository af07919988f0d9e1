import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator without a window, as the emulator runs it for a user, and
 * feeds it key presses. One MIDlet runs per test JVM (surefire forks a JVM per test class).
 */
final class Emulator {
    /**
     * MIDP key codes as the emulator passes them: negative for navigation and soft keys, while
     * type() passes plain characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Emulator() {
    }

    /** Starts the MIDlet with the properties of town.jad, overridden by `overrides` ("key: value"). */
    static void start(String[] overrides) throws Exception {
        StringBuffer jad = new StringBuffer();
        BufferedReader in = new BufferedReader(new FileReader("town.jad"));
        for (String line; (line = in.readLine()) != null; ) {
            // The key keeps its colon, so an override for "Config-13:" leaves a "Config-1:" line
            // alone. A line without a colon gives an empty key, which every override starts with.
            String key = line.substring(0, line.indexOf(':') + 1);
            boolean overridden = false;
            for (int i = 0; i < overrides.length; i++) {
                overridden |= overrides[i].startsWith(key);
            }
            if (!overridden) {
                jad.append(line).append('\n');
            }
        }
        in.close();
        // Overrides go last, in place of the lines dropped above.
        for (int i = 0; i < overrides.length; i++) {
            jad.append(overrides[i]).append('\n');
        }
        File file = File.createTempFile("test", ".jad");
        file.deleteOnExit();
        FileWriter out = new FileWriter(file);
        out.write(jad.toString());
        out.close();
        // Set before the emulator starts, so it runs without a display.
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/resizable/device.xml",
            "--resizableDevice", "240", "320", "--propertiesjad", file.getPath(), "DCBlack"});
        // Returns only once the hub exists and its screenId has left -1.
        waitFor("the hub to load", new Condition() {
            public boolean holds() {
                return DCBlack.hub != null && DCBlack.hub.screenId != -1;
            }
        });
    }

    static AssetRegistry hub() {
        return DCBlack.hub;
    }

    /** Presses and releases a key, then gives the game loop time to act on it. */
    static void key(int code) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess(DCBlack.instance).getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        // 250 ms lets the game loop act; chained keys rely on this pause rather than on waiting
        // for a state.
        Thread.sleep(250);
    }

    static void keys(int[] codes) throws InterruptedException {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    /** Types text key by key, as the emulator passes typed characters. */
    static void type(String text) throws InterruptedException {
        for (int i = 0; i < text.length(); i++) {
            key(text.charAt(i));
        }
    }

    /**
     * Creates a profile the way a new player does, from the main menu: the town row, the tour,
     * the welcome, a new character, the look, the name, the camera on the avatar, two tips.
     */
    static void createProfile(String name) throws Exception {
        toAccountChoice();
        key(SELECT);
        waitForScreen(16);
        key(RIGHT_SOFT);
        waitForScreen(90);
        type(name);
        key(SELECT);
        waitForScreen(1004);
        key(SELECT);
        waitForScreen(43);
        key(LEFT_SOFT);
        waitForScreen(44);
        key(LEFT_SOFT);
        waitForScreen(1001);
    }

    /** The map spot the hub's cursor bar is on. */
    static int spot() throws Exception {
        java.lang.reflect.Field spot = AssetRegistry.class.getDeclaredField("tutorialAction");
        spot.setAccessible(true);
        return spot.getInt(hub());
    }

    /** Moves the map's cursor bar to `target` (0, 3 or 4, the spots the right key cycles) and selects it. */
    static void goToSpot(int target) throws Exception {
        for (int i = 0; spot() != target; i++) {
            // Ten presses without reaching the target fail the test rather than cycling forever.
            if (i == 10) {
                throw new AssertionError("map cursor stuck on spot " + spot());
            }
            key(RIGHT);
        }
        key(SELECT);
    }

    /** The row the cursor is on in the hub's current screen. */
    static int cursor() throws Exception {
        java.lang.reflect.Field widgets = AssetRegistry.class.getDeclaredField("widgets");
        widgets.setAccessible(true);
        return ((Menu[]) widgets.get(hub()))[hub().screenId].selected;
    }

    /** Moves the cursor of the current hub screen to `row` with the down key, and selects it. */
    static void choose(int row) throws Exception {
        for (int i = 0; cursor() != row; i++) {
            // Twenty presses without reaching the row fail the test.
            if (i == 20) {
                throw new AssertionError("cursor stuck on row " + cursor() + " of screen " + hub().screenId);
            }
            key(DOWN);
        }
        key(SELECT);
    }

    /** From the main menu 74 of a player without a profile through the tour and welcome to 80. */
    static void toAccountChoice() throws Exception {
        waitForScreen(74);
        choose(2);
        waitForScreen(1003);
        key(SELECT);
        waitForScreen(42);
        key(LEFT_SOFT);
        waitForScreen(80);
    }

    /** From the main menu 74 through the settings to the reset question, answered yes. */
    static void resetGame() throws Exception {
        choose(5);
        waitForScreen(78);
        keys(new int[] {DOWN, SELECT});
        waitForScreen(37);
        key(LEFT_SOFT);
        waitForScreen(74);
    }

    /** Waits until the hub shows `screen` (and has no change pending). */
    static void waitForScreen(final int screen) throws InterruptedException {
        waitFor("screen " + screen, new Condition() {
            public boolean holds() {
                // nextScreen must be -1 too, or the next key could land on the screen being left.
                return hub().screenId == screen && hub().nextScreen == -1;
            }
        });
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        // Polls every 50 ms for up to 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what
                    + (hub() != null ? " (hub screen " + hub().screenId + ")" : ""));
            }
            Thread.sleep(50);
        }
    }

    interface Condition {
        boolean holds();
    }
}
