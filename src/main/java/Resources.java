import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The platform class: screen size, the text table, resources by id, sounds, keys, soft keys and
 * record stores. Resource id n is the file "/n"; the texts are "/texts.txt".
 */
public final class Resources {
    /**
     * The soft key bar is drawn this many pixels high along the bottom of the screen.
     */
    private static final int SOFT_KEY_HEIGHT = 20;
    // Characters typed by the digit keys in text mode, '0' first.
    private static final String[] KEY_CHARS = {
        " 0", ".,?!-1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"
    };

    /**
     * These are the defaults until setScreenSize is called; paintSoftKeys lays out against them.
     */
    private static int width = 240;
    private static int height = 320;
    private static Hashtable texts;

    /**
     * Levels are slider indexes 0..4, and setLevel turns them into 0..100. At 0 a channel starts
     * no new sounds.
     */
    private static int musicLevel = 4;
    private static int soundLevel = 4;
    // Looping players; BaseScreen runs two at once (10 and 12).
    private static Vector music = new Vector();
    // The last one-shot player; a new cue closes it, so finished cues never pile up.
    private static javax.microedition.media.Player cue;

    // Commands registered on the left and right soft key, -1 for none.
    private static int[] softKeys = { -1, -1 };
    /**
     * This is the next free slot in softKeys. It only grows until clearSoftKeys resets it.
     */
    private static int softKeyCount;
    private static Hashtable labels = new Hashtable();
    private static Hashtable icons = new Hashtable();

    private Resources() {
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }

    /** The controller passes its canvas size before the screens are laid out. */
    public static void setScreenSize(int w, int h) {
        width = w;
        height = h;
    }

    public static int getSoftKeyHeight() {
        return SOFT_KEY_HEIGHT;
    }

    /**
     * Drawing always starts at the screen's top-left corner.
     */
    public static int getOffsetX() {
        return 0;
    }

    public static int getOffsetY() {
        return 0;
    }

    /** Null for an id without an entry: the help table and others test for it. */
    public static String getText(int id) {
        // The table is loaded on the first lookup. A missing file gives an empty table, so every
        // id then returns null.
        if (texts == null) {
            texts = loadTexts();
        }
        return (String) texts.get(new Integer(id));
    }

    /**
     * Lines are "id=text"; other lines are skipped. The two characters \n stay as they are, since
     * the widgets break lines on them. Built in a local table so a second thread never sees a
     * half-filled one.
     */
    private static Hashtable loadTexts() {
        Hashtable table = new Hashtable();
        InputStream in = Resources.class.getResourceAsStream("/texts.txt");
        if (in == null) {
            return table;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // read returns -1 at the end. With a non-empty buffer it never returns 0, so the loop
            // cannot stall.
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            // The whole file is decoded in one go, so a multi-byte character split across two
            // buffers stays intact.
            String all = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                // This handles a last line that has no newline.
                if (end == -1) {
                    end = all.length();
                }
                String line = all.substring(start, end);
                // This handles files saved with CRLF line ends.
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                int eq = line.indexOf('=');
                // The key must be non-empty and start with a digit, so blank lines, comments and
                // negative ids are skipped. Only the first '=' splits the line, and a later
                // duplicate id replaces the earlier one.
                if (eq > 0 && line.charAt(0) >= '0' && line.charAt(0) <= '9') {
                    try {
                        table.put(new Integer(Integer.parseInt(line.substring(0, eq))), line.substring(eq + 1));
                    } catch (NumberFormatException e) {
                    }
                }
                // This steps past the '\n'.
                start = end + 1;
            }
        } catch (IOException e) {
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        return table;
    }

    /**
     * Each % takes the next argument, in order. Slots past the last argument, and null arguments
     * (a player without a name), stay empty.
     */
    public static String format(String fmt, String[] args) {
        if (fmt == null) {
            return null;
        }
        // For example, "% vs %" with {"Ann"} gives "Ann vs ". There is no escape for a literal %.
        StringBuffer out = new StringBuffer();
        int slot = 0;
        for (int i = 0; i < fmt.length(); i++) {
            char c = fmt.charAt(i);
            if (c != '%') {
                out.append(c);
            } else {
                if (args != null && slot < args.length && args[slot] != null) {
                    out.append(args[slot]);
                }
                slot++;
            }
        }
        return out.toString();
    }

    /** JAD property "Config-n"; null when absent or before the MIDlet exists. */
    public static String getConfig(int n) {
        if (DCBlack.instance == null) {
            return null;
        }
        return DCBlack.instance.getAppProperty("Config-" + n);
    }

    public static Image loadImage(int id) {
        try {
            // A missing resource gives null, and drawImage then draws nothing.
            return Image.createImage("/" + id);
        } catch (IOException e) {
            return null;
        }
    }

    public static DataInputStream openStream(int id) {
        InputStream in = Resources.class.getResourceAsStream("/" + id);
        return in == null ? null : new DataInputStream(in);
    }

    public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        if (img != null) {
            // 0 is taken as top-left.
            g.drawImage(img, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }
    }

    /**
     * Mode 0 loops as music, 1 (cue) and -1 (jingle) play once. A muted channel plays nothing.
     * Any failure is dropped: without an audio line the emulator's player throws runtime
     * exceptions, and a silent game must go on.
     */
    public static void playSound(int id, int mode) {
        int level = mode == 0 ? musicLevel : soundLevel;
        if (level <= 0) {
            return;
        }
        InputStream in = Resources.class.getResourceAsStream("/" + id);
        if (in == null) {
            return;
        }
        javax.microedition.media.Player p = null;
        try {
            p = Manager.createPlayer(in, "audio/x-wav");
            p.realize();
            if (mode == 0) {
                // A loop count of -1 repeats forever. It has to be set before the player starts.
                p.setLoopCount(-1);
            }
            p.prefetch();
            // The volume is set before start, so playback begins at the channel's level.
            setLevel(p, level);
            if (mode == 0) {
                music.addElement(p);
            } else {
                // Only one cue plays at a time: a jingle or cue cuts off the one before it.
                close(cue);
                cue = p;
            }
            p.start();
        } catch (Exception e) {
            // This releases a player that failed partway. close ignores null and swallows errors.
            close(p);
        }
    }

    public static void stopAll() {
        for (int i = 0; i < music.size(); i++) {
            close((javax.microedition.media.Player) music.elementAt(i));
        }
        music.removeAllElements();
        close(cue);
        cue = null;
    }

    /** level is the slider index 0..4. */
    public static void setMusicVolume(int level) {
        // The level is stored even when nothing plays, so the next playSound uses it.
        musicLevel = level;
        for (int i = 0; i < music.size(); i++) {
            setLevel((javax.microedition.media.Player) music.elementAt(i), level);
        }
    }

    public static void setSoundVolume(int level) {
        soundLevel = level;
        if (cue != null) {
            setLevel(cue, level);
        }
    }

    /** The slider index the controller saves; every caller sets both volumes to the same level. */
    public static int getVolume() {
        return musicLevel;
    }

    private static void setLevel(javax.microedition.media.Player p, int level) {
        VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
        if (vc != null) {
            // For example, index 4 gives 100 and index 2 gives 50.
            vc.setLevel(level * 25);
        }
    }

    private static void close(javax.microedition.media.Player p) {
        if (p != null) {
            try {
                p.close();
            } catch (Exception e) {
            }
        }
    }

    /** Labels of the five volume steps. */
    public static String[] getVolumeLabels() {
        String[] items = new String[5];
        for (int i = 0; i < 5; i++) {
            // Texts 980..984 are used, and a missing text leaves a null entry.
            items[i] = getText(980 + i);
        }
        return items;
    }

    /** Game actions are ASCII digits: arrows and select map to 2 4 6 8 5, digits to themselves. */
    public static int getGameAction(int keyCode) {
        // The negative codes are up, down, left, right and select, laid out like the keypad's 2,
        // 8, 4, 6 and 5.
        switch (keyCode) {
        case -1:
            return '2';
        case -2:
            return '8';
        case -3:
            return '4';
        case -4:
            return '6';
        case -5:
            return '5';
        }
        if (keyCode >= '0' && keyCode <= '9') {
            return keyCode;
        }
        // Every other key, soft keys included, gives 0.
        return 0;
    }

    /** 0 select/positive, 2 back/negative, 3 exit, 1 other. */
    public static int getCommandType(int command) {
        switch (command) {
        case 0:
        case 1:
        case 2:
        case 12:
        case 14:
        case 100:
            return 0;
        case 5:
        case 7:
        case 13:
            return 2;
        case 6:
            return 3;
        }
        return 1;
    }

    /**
     * The characters key types in text-entry mode: digits multi-tap through letters, except in
     * the number modes 2 and 3; a typed PC character types itself. Null for keys that type
     * nothing (arrows, select, soft keys), which tells the select key from digit 5.
     */
    public static Object getKeyChars(int key, int mode) {
        if (key >= '0' && key <= '9') {
            // For example, key '7' cycles "pqrs7", while in modes 2 and 3 it types just "7".
            return mode == 2 || mode == 3 ? String.valueOf((char) key) : KEY_CHARS[key - '0'];
        }
        // Negative key codes and control characters fall through to null.
        if (key >= ' ' && mode != 2 && mode != 3) {
            return String.valueOf((char) key);
        }
        return null;
    }

    /** Registers command on the next free soft key, left then right; -1 leaves one empty. */
    public static void setSoftKey(int command, int unused) {
        // A third registration is dropped until clearSoftKeys. A command of -1 still takes up its
        // slot.
        if (softKeyCount < 2) {
            softKeys[softKeyCount++] = command;
        }
    }

    public static void clearSoftKeys() {
        softKeys[0] = -1;
        softKeys[1] = -1;
        softKeyCount = 0;
    }

    /** side 0 left, 1 right; -1 when empty. */
    public static int getSoftKey(int side) {
        // side must be 0 or 1.
        return softKeys[side];
    }

    public static void setSoftKeyLabel(int command, String label) {
        if (label == null) {
            labels.remove(new Integer(command));
        } else {
            // A label lives on across clearSoftKeys; only a null label removes it.
            labels.put(new Integer(command), label);
        }
    }

    public static void bindImage(int command, int textId, Image icon, int unused) {
        // A missing text removes the label. An existing icon is kept when icon is null.
        setSoftKeyLabel(command, getText(textId));
        if (icon != null) {
            icons.put(new Integer(command), icon);
        }
    }

    /** A set label wins; otherwise text 800 + command (commands below 200). */
    private static String getLabel(int command) {
        String label = (String) labels.get(new Integer(command));
        // For example, command 5 falls back to text 805.
        if (label == null && command >= 0 && command < 200) {
            label = getText(800 + command);
        }
        return label;
    }

    public static void paintSoftKeys(Graphics g) {
        int y = height - SOFT_KEY_HEIGHT;
        // The clip keeps the fill and the labels inside the bar.
        g.setClip(0, y, width, SOFT_KEY_HEIGHT);
        g.setColor(0x202020);
        g.fillRect(0, y, width, SOFT_KEY_HEIGHT);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(font);
        for (int side = 0; side < 2; side++) {
            int command = softKeys[side];
            if (command < 0) {
                continue;
            }
            // Each key keeps to its half, so a large icon cannot cover the other label.
            g.setClip(side * (width >> 1), y, width >> 1, SOFT_KEY_HEIGHT);
            int align = side == 0 ? Graphics.LEFT : Graphics.RIGHT;
            // There is a 2-pixel margin. The right key is anchored at its right edge.
            int x = side == 0 ? 2 : width - 2;
            Image icon = (Image) icons.get(new Integer(command));
            if (icon != null) {
                g.drawImage(icon, x, y + (SOFT_KEY_HEIGHT >> 1), align | Graphics.VCENTER);
                // The label moves past the icon plus a 2-pixel gap, towards the centre.
                x += side == 0 ? icon.getWidth() + 2 : -icon.getWidth() - 2;
            }
            String label = getLabel(command);
            if (label != null) {
                g.setColor(0xFFFFFF);
                // This centres the text vertically in the bar: (20 - font height) / 2.
                g.drawString(label, x, y + (SOFT_KEY_HEIGHT - font.getHeight()) / 2, align | Graphics.TOP);
            }
        }
        // The clip is reset to the whole screen, not to the clip the caller had.
        g.setClip(0, 0, width, height);
    }

    /** Asks the controller for a full repaint; the callers register their soft keys right after. */
    public static void requestRepaint() {
        DCBlack.redrawAll = true;
        // The soft keys are cleared so the repainted screen shows only the keys it registers
        // itself.
        clearSoftKeys();
    }

    /** The one record of the store, or null when there is none. */
    public static byte[] loadBytes(String store) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, false);
            // A missing store throws and gives null, because the store is opened without creating
            // it.
            return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Writes data as the store's one record (id 1, the first id MIDP gives). Null deletes the
     * store, so a cleared save stays gone after a restart.
     */
    public static void saveBytes(String store, byte[] data) {
        if (data == null) {
            try {
                RecordStore.deleteRecordStore(store);
            } catch (Exception e) {
            }
            return;
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, true);
            // The first save adds record 1, and later saves overwrite it in place. A failure here
            // loses the save without telling anyone.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }
    }

    private static void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
