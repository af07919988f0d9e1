import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The widget behind every menu, dialog and form: a title and a fixed number of row slots, each
 * empty or holding an item, a static text or picture, a text field, a choice or a slider.
 *
 * Input goes in through handleKey/onPointer; what it means comes out of update() one event per
 * call: null, {0, command} for a soft-key command, {1, value} for a chosen item or the command of
 * a changed choice or slider. The caller positions the widget and draws its frame; drawAt paints
 * only the inside of (x, y, width, height).
 */
public class Menu {
    /** Cursor row. Stays 0 while no row can take the cursor, since callers index with it. */
    public int selected;
    public int width;
    public int height;
    /** Height of one line of text with its margins; the title row has this height too. */
    public int rowHeight;

    private static final int EMPTY = -1;
    private static final int ITEM = 0;
    private static final int TEXT = 1;
    private static final int FIELD = 2;
    private static final int CHOICE = 3;
    private static final int SLIDER = 4;

    /** Item state set with setLocked: 1 greys the row, 2 marks it "new" until clearItem. */
    private static final int LOCKED = 1;
    private static final int NEW = 2;

    /**
     * Horizontal margin on each side; rows wrap and draw within width - 2 * PAD.
     */
    private static final int PAD = 4;
    /**
     * Length of the opening reveal in ms. openTime counts up to it, and equal means fully shown.
     */
    private static final int OPEN_MS = 160;
    /**
     * The same digit key again within this many ms cycles the last letter instead of adding one.
     */
    private static final int TAP_MS = 800;
    private static final int TL = Graphics.TOP | Graphics.LEFT;

    private static final int TEXT_RGB = 0x000000;
    private static final int TITLE_RGB = 0x3C1E00;
    private static final int BAR_RGB = 0x603810;
    private static final int BAR_TEXT_RGB = 0xFFFFFF;
    private static final int LOCKED_RGB = 0x707070;
    private static final int BAR_LOCKED_RGB = 0xB0B0B0;
    private static final int NEW_RGB = 0xD02020;

    private static FontWrapper defaultFont;

    private int style;
    private int flags;
    private String title;
    private FontWrapper font;

    // One entry per row slot.
    private int[] kinds;
    private String[] texts;
    private String[] labels;
    private Object[] icons;
    private String[][] options;
    /** Item value, or the option index of a choice or slider. */
    private int[] values;
    /** Field kind, or the command a choice or slider reports. */
    private int[] params;
    private int[] limits;
    private int[] states;
    private String[][] lines;
    private int[] rowY;
    private int[] rowH;

    private int maxWidth;
    private int maxHeight;
    private int titleHeight;
    private int contentHeight;
    private int scroll;
    private int leftCommand = -1;
    private int rightCommand = -1;
    private final Vector events = new Vector();
    /**
     * Starts fully open, so a widget never passed to activate shows at once.
     */
    private int openTime = OPEN_MS;
    private long lastUpdate;
    private long lastDraw;
    private int drawX;
    private int drawY;
    /**
     * 0 means no multi-tap is in progress. Any other key than this one starts a new letter.
     */
    private int tapKey;
    private int tapIndex;
    private long tapTime;

    /**
     * style 0 is a list or form, as tall as its content; 1 and 2 are panels that always take the
     * full height given to setPosition. Nonzero flags centre the content (notices, pause, busy).
     */
    public void setGrid(int style, int rows, int flags) {
        this.style = style;
        this.flags = flags;
        this.kinds = new int[rows];
        this.texts = new String[rows];
        this.labels = new String[rows];
        this.icons = new Object[rows];
        this.options = new String[rows][];
        this.values = new int[rows];
        this.params = new int[rows];
        this.limits = new int[rows];
        this.states = new int[rows];
        this.lines = new String[rows][];
        this.rowY = new int[rows];
        this.rowH = new int[rows];
        for (int row = 0; row < rows; row++) {
            this.kinds[row] = EMPTY;
        }
        this.selected = 0;
        this.scroll = 0;
    }

    /** img and style are accepted for the callers' shape; every title is one centred line. */
    public void setTitle(String text, Image img, int style) {
        this.title = text;
        changed();
    }

    /** kind 0 is a selectable item, 1 static text; text null with icons {img} is a picture row. */
    public void addItem(int row, int kind, String text, Image[] icons, int value) {
        // Only the first image of icons is shown.
        put(row, kind == 0 ? ITEM : TEXT, text, icons != null && icons.length > 0 ? icons[0] : null, value);
        changed();
    }

    /** A row showing an animated sprite, ticked by the widget. */
    public void addItem(int row, int kind, String text, Sprite icon, int value) {
        put(row, kind == 0 ? ITEM : TEXT, text, icon, value);
        changed();
    }

    /** kind 0/1 take any text (multi-tap on the digit keys), 2/3 digits only. */
    public void addTextField(int row, int kind, String text, String label, Image icon, int maxLength, int flags) {
        // A null text becomes "" because typing reads its length.
        put(row, FIELD, text == null ? "" : text, null, 0);
        this.labels[row] = label;
        this.params[row] = kind;
        this.limits[row] = maxLength;
        changed();
    }

    public void addChoice(int row, String label, Image icon, String[] options, Image icon2, int command) {
        put(row, CHOICE, null, null, 0);
        this.labels[row] = label;
        this.options[row] = options;
        this.params[row] = command;
        changed();
    }

    public void addSlider(int row, String label, Image icon, String[] stepLabels, int value, int command) {
        put(row, SLIDER, null, null, 0);
        this.labels[row] = label;
        this.options[row] = stepLabels;
        this.params[row] = command;
        // Clamped after options is set, since clampOption counts the step labels. A value past the
        // end lands on the last step.
        this.values[row] = clampOption(row, value);
        changed();
    }

    public void setChoice(int row, int index) {
        this.values[row] = clampOption(row, index);
    }

    public int getValue(int row) {
        return this.values[row];
    }

    public String getText(int row) {
        return this.texts[row] != null ? this.texts[row] : "";
    }

    public void setSelection(int row) {
        // An unselectable row is stored but not scrolled to; the next layout moves the cursor off
        // it.
        this.selected = row;
        ensureVisible(row);
    }

    public void setLocked(int row, int locked) {
        this.states[row] = locked;
    }

    public int getItemState(int row) {
        return this.states[row];
    }

    /** Looks the row up by its value: the hub passes item numbers, not rows. */
    public void clearItem(int value) {
        for (int row = 0; row < this.kinds.length; row++) {
            // Only rows marked new go back to 0; a locked row keeps its state.
            if (this.kinds[row] == ITEM && this.values[row] == value && this.states[row] == NEW) {
                this.states[row] = 0;
            }
        }
    }

    /** side 0 is the left soft key, 1 the right one; -1 leaves the key empty. */
    public void setProperty(int command, int side) {
        if (side == 0) {
            this.leftCommand = command;
        } else {
            this.rightCommand = command;
        }
    }

    /** Not a position: lays the widget out to at most maxWidth x maxHeight. */
    public void setPosition(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        layout();
    }

    /** Callers often set the font after setPosition, so this lays out again. */
    public void setFont(FontWrapper font) {
        this.font = font;
        changed();
    }

    public void layout() {
        FontWrapper f = font();
        int fh = f.getHeight();
        this.rowHeight = fh + 4;
        this.width = this.maxWidth;
        // The extra 2 pixels hold the rule drawn under the title.
        this.titleHeight = this.title != null ? this.rowHeight + 2 : 0;
        int inner = this.maxWidth - 2 * PAD;
        // Rows start 2 pixels down, and contentHeight adds 2 below. With every slot empty,
        // contentHeight is 4, which drawAt reads as "no rows".
        int y = 2;
        for (int row = 0; row < this.kinds.length; row++) {
            int h = 0;
            this.lines[row] = null;
            switch (this.kinds[row]) {
                case ITEM:
                case TEXT: {
                    int iw = iconWidth(this.icons[row]);
                    if (this.texts[row] != null) {
                        // An icon beside the text takes its width plus a 4-pixel gap from the wrap
                        // width.
                        this.lines[row] = wrapText(this.texts[row], f, iw > 0 ? inner - iw - 4 : inner);
                    }
                    int lh = this.lines[row] != null ? this.lines[row].length * fh : 0;
                    // 2 pixels above and below the taller of text and icon, so a text row with
                    // neither is 4 high.
                    h = Math.max(lh, iconHeight(this.icons[row])) + 4;
                    break;
                }
                case FIELD:
                    // Label line, then a 2-pixel gap, the fh + 4 box and 2 below. With fh 12 and a
                    // label: 12 + 12 + 4 + 6 = 34.
                    h = (this.labels[row] != null ? fh : 0) + fh + 4 + 6;
                    break;
                case CHOICE:
                case SLIDER:
                    // Label line and value line with their margins, e.g. 12 + 12 + 4 = 28 for fh
                    // 12.
                    h = (this.labels[row] != null ? fh : 0) + fh + 4;
                    break;
            }
            this.rowY[row] = y;
            this.rowH[row] = h;
            y += h;
        }
        this.contentHeight = y + 2;
        // Style 0 shrinks to its content, capped at maxHeight. Panels keep maxHeight and leave the
        // rest for centring.
        this.height = this.style == 0 ? Math.min(this.maxHeight, this.titleHeight + this.contentHeight) : this.maxHeight;
        if (!isSelectable(this.selected)) {
            // First selectable row, or 0 when there is none.
            this.selected = Math.max(next(-1, 1), 0);
        }
        // Scroll is clamped to the new content first, then moved so the cursor row shows.
        clampScroll();
        ensureVisible(this.selected);
    }

    /** Cursor to the first selectable row, scroll to the top, and the opening starts again. */
    public void activate() {
        this.events.removeAllElements();
        this.selected = Math.max(next(-1, 1), 0);
        this.scroll = 0;
        // The reveal starts from an empty view; advance grows it back to OPEN_MS.
        this.openTime = 0;
        // A letter begun before must not be cycled by the first key after reopening.
        this.tapKey = 0;
    }

    public void refresh() {
        Resources.clearSoftKeys();
        Resources.setSoftKey(this.leftCommand, 0);
        Resources.setSoftKey(this.rightCommand, 0);
    }

    /** true shows the content at once, ending the opening. */
    public void setVisible(boolean visible) {
        this.openTime = visible ? OPEN_MS : 0;
    }

    public boolean isAnimated() {
        return this.openTime < OPEN_MS;
    }

    /** Advances the animations and reports the oldest pending event, if any. */
    public int[] update(int dt) {
        // Recorded so drawAt can tell update is running and leave the sprites to it.
        this.lastUpdate = System.currentTimeMillis();
        advance(dt);
        if (this.events.isEmpty()) {
            return null;
        }
        int[] event = (int[]) this.events.elementAt(0);
        this.events.removeElementAt(0);
        return event;
    }

    /** type 0 press, 1 release, 2 repeat, 3 command (key is then the command id). */
    public void handleKey(int key, int type) {
        if (type == 3) {
            // Command 0 stands for select and is handled like the select key.
            if (key == 0) {
                choose();
            } else {
                this.events.addElement(new int[]{0, key});
            }
            return;
        }
        if (type != 0 && type != 2) {
            return;
        }
        // Typing takes presses only, so holding a key never types it again. Repeats, and keys that
        // type nothing, fall through to navigation.
        if (isSelectable(this.selected) && this.kinds[this.selected] == FIELD && type == 0 && typeKey(key)) {
            return;
        }
        int action = Resources.getGameAction(key);
        // 50 and 56 move the cursor back and forth, 52 and 54 step a choice or slider, 53 selects.
        if (action == 50 || action == 56) {
            move(action == 50 ? -1 : 1);
        } else if (action == 52 || action == 54) {
            change(action == 52 ? -1 : 1);
        } else if (action == 53 && type == 0 && Resources.getKeyChars(key, 1) == null) {
            choose();
        }
    }

    /** A tap moves the cursor to the row and acts on it; choices step towards the tapped side. */
    public void onPointer(int x, int y) {
        // Taps on the title or outside the last drawn area are ignored; kinds is null before
        // setGrid.
        if (this.kinds == null || x < this.drawX || x >= this.drawX + this.width
                || y < this.drawY + this.titleHeight || y >= this.drawY + this.height) {
            return;
        }
        // Into content coordinates, undoing the scroll and centring drawAt applied, so hits match
        // what was drawn.
        int cy = y - this.drawY - this.titleHeight - centreOffset() + this.scroll;
        for (int row = 0; row < this.kinds.length; row++) {
            if (isSelectable(row) && cy >= this.rowY[row] && cy < this.rowY[row] + this.rowH[row]) {
                this.selected = row;
                if (this.kinds[row] == CHOICE || this.kinds[row] == SLIDER) {
                    // The left half steps back, the right half forward.
                    change(x < this.drawX + (this.width >> 1) ? -1 : 1);
                } else {
                    choose();
                }
                return;
            }
        }
    }

    public void drawAt(Graphics g, int x, int y) {
        // Some owners never call update (the busy panel): then drawing keeps the sprite going.
        long now = System.currentTimeMillis();
        // Only after update has been silent for over 200 ms. The step is capped at 100 ms so a
        // long pause does not jump the animation, and the first draw only records the time.
        if (now - this.lastUpdate > 200 && this.lastDraw != 0) {
            advance((int) Math.min(now - this.lastDraw, 100));
        }
        this.lastDraw = now;
        // Stored before the early return, so onPointer tests against the last requested position.
        this.drawX = x;
        this.drawY = y;
        if (this.kinds == null || this.width <= 0 || this.height <= 0) {
            return;
        }
        FontWrapper f = font();
        // The caller's clip is saved and restored at the end, since clipRect only narrows it.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, this.width, this.height);
        if (this.title != null) {
            g.setColor(TITLE_RGB);
            f.drawString(g, this.title, x + (this.width >> 1), y + 2, Graphics.TOP | Graphics.HCENTER);
        }
        // A title-only panel is framed one row high (map labels, the score overlay), so the rule
        // under the title is drawn only when rows follow.
        if (this.title != null && this.contentHeight > 4) {
            g.drawLine(x + PAD, y + this.titleHeight - 2, x + this.width - PAD - 1, y + this.titleHeight - 2);
        }
        int viewHeight = this.height - this.titleHeight;
        // Revealed top-down as openTime grows: with viewHeight 100 and openTime 80 of 160, 50
        // pixels show.
        g.clipRect(x, y + this.titleHeight, this.width, viewHeight * this.openTime / OPEN_MS);
        int top = y + this.titleHeight - this.scroll + centreOffset();
        for (int row = 0; row < this.kinds.length; row++) {
            // Empty slots have height 0 and are skipped.
            if (this.rowH[row] > 0) {
                drawRow(g, f, row, x, top + this.rowY[row]);
            }
        }
        // Small arrows at the right edge tell that more content lies above or below.
        g.setColor(TITLE_RGB);
        int ax = x + this.width - 6;
        if (this.scroll > 0) {
            int ay = y + this.titleHeight + 1;
            g.fillTriangle(ax - 3, ay + 4, ax + 3, ay + 4, ax, ay);
        }
        if (this.scroll < maxScroll()) {
            int ay = y + this.height - 2;
            g.fillTriangle(ax - 3, ay - 4, ax + 3, ay - 4, ax, ay);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /** Fills (x, y, w, h) from topRgb to bottomRgb in horizontal bands of band pixels. */
    public static void drawGradient(Graphics g, int x, int y, int w, int h, int topRgb, int bottomRgb, int band) {
        if (band < 1) {
            band = 1;
        }
        for (int i = 0; i < h; i += band) {
            // t goes from 0 at the top towards 256: with h 100, the band at i 50 gets t 128, an
            // even mix. An h of 0 or less skips the loop, so nothing divides by zero.
            int t = (i << 8) / h;
            int r = ((topRgb >> 16 & 255) * (256 - t) + (bottomRgb >> 16 & 255) * t) >> 8;
            int gr = ((topRgb >> 8 & 255) * (256 - t) + (bottomRgb >> 8 & 255) * t) >> 8;
            int b = ((topRgb & 255) * (256 - t) + (bottomRgb & 255) * t) >> 8;
            g.setColor(r, gr, b);
            // The last band is cut to the height left.
            g.fillRect(x, y + i, w, Math.min(band, h - i));
        }
    }

    /**
     * Word-wraps text to maxWidth. The two characters backslash and n force a break; a word wider
     * than the line is split. An empty paragraph gives an empty line.
     */
    public static String[] wrapText(String text, FontWrapper font, int maxWidth) {
        Vector out = new Vector();
        if (text != null) {
            int start = 0;
            while (true) {
                // Looks for the two characters backslash and n, not a newline character.
                int end = text.indexOf("\\n", start);
                wrapParagraph(text.substring(start, end < 0 ? text.length() : end), font, maxWidth, out);
                if (end < 0) {
                    break;
                }
                // A break at the very end yields a trailing empty line.
                start = end + 2;
            }
        }
        // A null text gives an empty array; an empty text gives one empty line.
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    private static void wrapParagraph(String s, FontWrapper font, int maxWidth, Vector out) {
        int length = s.length();
        if (length == 0) {
            out.addElement("");
            return;
        }
        int start = 0;
        while (start < length) {
            int end = start;
            int space = -1;
            int w = 0;
            // At least one character per line, so a tiny width still ends.
            while (end < length) {
                char c = s.charAt(end);
                int cw = font.charWidth(c);
                if (w + cw > maxWidth && end > start) {
                    break;
                }
                if (c == ' ') {
                    space = end;
                }
                w += cw;
                end++;
            }
            // Mid-word, back up to the last space after the line start so the word moves down
            // whole. A word with no such space is split where it ran out.
            if (end < length && s.charAt(end) != ' ' && space > start) {
                end = space;
            }
            out.addElement(s.substring(start, end));
            start = end;
            // Spaces at a break are dropped so the next line does not start with them.
            while (start < length && s.charAt(start) == ' ') {
                start++;
            }
        }
    }

    private void put(int row, int kind, String text, Object icon, int value) {
        // Every per-row field is reset so a reused slot keeps nothing from its last content.
        // Callers set their extras after this.
        this.kinds[row] = kind;
        this.texts[row] = text;
        this.labels[row] = null;
        this.icons[row] = icon;
        this.options[row] = null;
        this.values[row] = value;
        this.params[row] = 0;
        this.limits[row] = 0;
        this.states[row] = 0;
    }

    /** Content changed after setPosition: width and height must stay true for the painters. */
    private void changed() {
        // Before setPosition (maxWidth 0) or setGrid there is nothing to lay out; setPosition lays
        // out then.
        if (this.maxWidth > 0 && this.kinds != null) {
            layout();
        }
    }

    private FontWrapper font() {
        if (this.font != null) {
            return this.font;
        }
        // One small system font is shared by every widget given none.
        if (defaultFont == null) {
            defaultFont = new FontWrapper(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        }
        return defaultFont;
    }

    private boolean isSelectable(int row) {
        // Empty slots and static text never take the cursor, and rows out of range count as not
        // selectable.
        return row >= 0 && row < this.kinds.length && this.kinds[row] != EMPTY && this.kinds[row] != TEXT;
    }

    /** The next selectable row after from in direction dir, or -1. */
    private int next(int from, int dir) {
        // from -1 with dir 1 starts at row 0; from kinds.length with dir -1 starts at the last
        // row.
        for (int row = from + dir; row >= 0 && row < this.kinds.length; row += dir) {
            if (isSelectable(row)) {
                return row;
            }
        }
        return -1;
    }

    /**
     * Steps to the next selectable row. Text hidden between the cursor and that row is scrolled
     * into view first; past the last row the list scrolls to its end, then wraps around.
     */
    private void move(int dir) {
        int viewHeight = this.height - this.titleHeight;
        int target = next(this.selected, dir);
        // Reachable going down once its top is at or above the view's bottom, going up once its
        // bottom is at or below the view's top.
        boolean reachable = target >= 0 && (dir > 0 ? this.rowY[target] <= this.scroll + viewHeight
                : this.rowY[target] + this.rowH[target] >= this.scroll);
        // Otherwise scroll one font line towards it and keep the cursor, so the text in between
        // can be read.
        if (!reachable && (dir > 0 ? this.scroll < maxScroll() : this.scroll > 0)) {
            this.scroll += dir * font().getHeight();
            clampScroll();
            return;
        }
        if (target < 0) {
            // Wraps to the first or last selectable row and jumps the scroll to that end. With
            // none, nothing moves.
            target = dir > 0 ? next(-1, 1) : next(this.kinds.length, -1);
            if (target < 0) {
                return;
            }
            this.scroll = dir > 0 ? 0 : maxScroll();
        }
        this.selected = target;
        ensureVisible(target);
    }

    /** Left/right on a choice (wrapping) or slider (clamped); each change is reported. */
    private void change(int dir) {
        int row = this.selected;
        if (!isSelectable(row) || this.options[row] == null || this.options[row].length == 0) {
            return;
        }
        int count = this.options[row].length;
        int value = this.values[row] + dir;
        if (this.kinds[row] == CHOICE) {
            // Wraps, e.g. with count 3: -1 becomes 2 and 3 becomes 0.
            value = (value + count) % count;
        } else if (this.kinds[row] == SLIDER) {
            // Clamped, so pushing past an end keeps the value and queues no event.
            value = clampOption(row, value);
        } else {
            return;
        }
        if (value != this.values[row]) {
            this.values[row] = value;
            // The event carries the row's command, not the new index; the caller reads that with
            // getValue.
            this.events.addElement(new int[]{1, this.params[row]});
        }
    }

    /** Select on the cursor row: an item reports its value, a choice steps on. */
    private void choose() {
        if (!isSelectable(this.selected)) {
            // A dialog without rows to choose takes select as its left soft key, as phones do.
            if (this.leftCommand != -1) {
                this.events.addElement(new int[]{0, this.leftCommand});
            }
            return;
        }
        if (this.kinds[this.selected] == ITEM) {
            this.events.addElement(new int[]{1, this.values[this.selected]});
        } else if (this.kinds[this.selected] == CHOICE) {
            // Select on a choice steps it forward, wrapping.
            change(1);
        }
    }

    /**
     * Text entry on the cursor field. Returns false for keys that type nothing, which then
     * navigate. Letters typed on a keyboard arrive as their char code and go in as they are.
     */
    private boolean typeKey(int key) {
        int row = this.selected;
        String text = this.texts[row];
        int length = text.length();
        // limits stays 0 unless addTextField set it, and then no character fits.
        boolean room = length < this.limits[row];
        boolean digit = key >= 48 && key <= 57;
        // Both -8 and 8 delete the last character and end any multi-tap.
        if (key == -8 || key == 8) {
            if (length > 0) {
                this.texts[row] = text.substring(0, length - 1);
            }
            this.tapKey = 0;
            return true;
        }
        // Field kinds 2 and 3 type digits only; anything else returns false and navigates.
        if (this.params[row] >= 2) {
            if (digit && room) {
                this.texts[row] = text + (char) key;
            }
            return digit;
        }
        // Printable characters other than digits go in as they are.
        if (key >= 32 && key <= 126 && !digit) {
            if (room) {
                this.texts[row] = text + (char) key;
            }
            this.tapKey = 0;
            return true;
        }
        Object keyChars = digit ? Resources.getKeyChars(key, 1) : null;
        // A key without letters types nothing and navigates instead.
        if (keyChars == null || keyChars.toString().length() == 0) {
            return false;
        }
        String chars = keyChars.toString();
        long now = System.currentTimeMillis();
        // Cycling needs a last character to replace, and works even when the field is full.
        if (key == this.tapKey && now - this.tapTime < TAP_MS && length > 0) {
            // The same key again soon: cycle the last character through the key's letters.
            this.tapIndex = (this.tapIndex + 1) % chars.length();
            this.texts[row] = text.substring(0, length - 1) + chars.charAt(this.tapIndex);
        } else if (room) {
            this.tapIndex = 0;
            this.texts[row] = text + chars.charAt(0);
        } else {
            this.tapKey = 0;
            return true;
        }
        this.tapKey = key;
        this.tapTime = now;
        return true;
    }

    private void advance(int dt) {
        if (this.openTime < OPEN_MS) {
            // Capped at OPEN_MS, so isAnimated turns false exactly there.
            this.openTime = Math.min(OPEN_MS, this.openTime + dt);
        }
        if (this.icons != null) {
            for (int row = 0; row < this.icons.length; row++) {
                if (this.icons[row] instanceof Sprite) {
                    ((Sprite) this.icons[row]).tick(dt);
                }
            }
        }
    }

    private void drawRow(Graphics g, FontWrapper f, int row, int x, int top) {
        int fh = f.getHeight();
        int kind = this.kinds[row];
        // selected stays 0 on a grid without selectable rows, so the bar only goes on a row that
        // can hold it.
        boolean cursor = row == this.selected && isSelectable(row);
        int left = x + PAD;
        int inner = this.width - 2 * PAD;
        int ty = top + 2;
        if (cursor) {
            g.setColor(BAR_RGB);
            g.fillRect(x + 2, top, this.width - 4, this.rowH[row]);
        }
        int fg;
        if (this.states[row] == LOCKED) {
            fg = cursor ? BAR_LOCKED_RGB : LOCKED_RGB;
        } else {
            fg = cursor ? BAR_TEXT_RGB : TEXT_RGB;
        }
        Object icon = this.icons[row];
        String[] rowLines = this.lines[row];
        if (kind == ITEM || kind == TEXT) {
            if (rowLines == null) {
                drawIcon(g, icon, x + (this.width - iconWidth(icon) >> 1), ty);
            } else {
                int tx = left;
                if (icon != null) {
                    drawIcon(g, icon, left, ty);
                    tx += iconWidth(icon) + 4;
                }
                // Items without an icon are centred; static text is centred only on flagged
                // panels.
                boolean centred = icon == null && (kind == ITEM || this.flags != 0);
                g.setColor(fg);
                for (int i = 0; i < rowLines.length; i++) {
                    if (centred) {
                        f.drawString(g, rowLines[i], x + (this.width >> 1), ty + i * fh, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        f.drawString(g, rowLines[i], tx, ty + i * fh, TL);
                    }
                }
            }
            if (this.states[row] == NEW) {
                g.setColor(NEW_RGB);
                // The "new" mark: a 6-pixel dot at the right edge, centred on the row.
                g.fillArc(x + this.width - PAD - 6, top + (this.rowH[row] >> 1) - 3, 6, 6, 0, 360);
            }
            return;
        }
        g.setColor(fg);
        if (this.labels[row] != null) {
            f.drawString(g, this.labels[row], left, ty, TL);
            ty += fh;
        }
        if (kind == FIELD) {
            ty += 2;
            g.setColor(0xFFFFFF);
            g.fillRect(left, ty, inner, fh + 4);
            g.setColor(TEXT_RGB);
            g.drawRect(left, ty, inner - 1, fh + 3);
            // A text longer than the box shows its end, where the typing happens.
            String text = this.texts[row];
            int tw = f.stringWidth(text);
            // Too long a text shifts left so its end sits 5 pixels inside the box and the caret
            // fits: inner 100 and text 120 wide give -27.
            int tx = left + 2 + Math.min(0, inner - 7 - tw);
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            g.clipRect(left + 1, ty + 1, inner - 2, fh + 2);
            f.drawString(g, text, tx, ty + 2, TL);
            if (cursor) {
                g.drawLine(tx + tw + 1, ty + 2, tx + tw + 1, ty + fh + 1);
            }
            g.setClip(clipX, clipY, clipW, clipH);
            return;
        }
        String[] opts = this.options[row];
        int value = this.values[row];
        // An index past the options draws no value text.
        if (opts != null && value < opts.length) {
            f.drawString(g, opts[value], x + (this.width >> 1), ty, Graphics.TOP | Graphics.HCENTER);
        }
        int count = opts != null ? opts.length : 0;
        // A choice wraps, so it shows both arrows with two or more options. A slider shows an
        // arrow only where it can still move.
        if (kind == CHOICE ? count > 1 : value > 0) {
            f.drawString(g, "<", left, ty, TL);
        }
        if (kind == CHOICE ? count > 1 : value < count - 1) {
            f.drawString(g, ">", x + this.width - PAD, ty, Graphics.TOP | Graphics.RIGHT);
        }
    }

    private static void drawIcon(Graphics g, Object icon, int x, int y) {
        if (icon instanceof Image) {
            g.drawImage((Image) icon, x, y, TL);
        } else if (icon instanceof Sprite) {
            Sprite sprite = (Sprite) icon;
            sprite.draw(g, x + sprite.getRefX(), y + sprite.getRefY());
        }
    }

    private static int iconWidth(Object icon) {
        if (icon instanceof Image) {
            return ((Image) icon).getWidth();
        }
        return icon instanceof Sprite ? ((Sprite) icon).getWidth() : 0;
    }

    private static int iconHeight(Object icon) {
        if (icon instanceof Image) {
            return ((Image) icon).getHeight();
        }
        return icon instanceof Sprite ? ((Sprite) icon).getHeight() : 0;
    }

    private int clampOption(int row, int index) {
        int count = this.options[row] != null ? this.options[row].length : 0;
        // With no options every index becomes 0.
        return Math.max(0, Math.min(index, count - 1));
    }

    /** Flagged panels centre content shorter than their view. */
    private int centreOffset() {
        int viewHeight = this.height - this.titleHeight;
        // Half the free space goes above: a view of 100 with content of 40 starts 30 down.
        return this.flags != 0 && this.contentHeight < viewHeight ? viewHeight - this.contentHeight >> 1 : 0;
    }

    private int maxScroll() {
        return Math.max(0, this.contentHeight - (this.height - this.titleHeight));
    }

    private void clampScroll() {
        this.scroll = Math.max(0, Math.min(this.scroll, maxScroll()));
    }

    private void ensureVisible(int row) {
        if (!isSelectable(row) || this.height <= 0) {
            return;
        }
        // The 2-pixel margins around the rows come into view with the first and last row.
        int viewHeight = this.height - this.titleHeight;
        // Up to the row and its 2-pixel margin above, or down until its margin below shows.
        if (this.rowY[row] - 2 < this.scroll) {
            this.scroll = this.rowY[row] - 2;
        } else if (this.rowY[row] + this.rowH[row] + 2 > this.scroll + viewHeight) {
            this.scroll = this.rowY[row] + this.rowH[row] + 2 - viewHeight;
        }
        clampScroll();
    }
}
