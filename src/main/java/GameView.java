import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The card table view. GameScreen makes one and the model uses that one object three ways: as its
 * view, as its seat picker and as the observer of every op. Each op gets a short animation, and
 * while one runs isAnimating() holds the model's op queue. Cards are not animated per op: the
 * view counts the cards it shows per hand and flies in whatever the model has dealt beyond that,
 * one card at a time, which also covers the initial deal (it happens inside one op).
 * The view also ends the phases that the model leaves to it (4, 5, 6 and 8).
 */
public final class GameView {
    /**
     * Entry n-1 is the table of n seats; bits 8 and up give the human seat. The human sits last,
     * the seat that acts just before the dealer.
     */
    public static int[] seatLayout = { 0 << 8, 1 << 8, 2 << 8, 3 << 8, 4 << 8, 5 << 8 };
    /** Bit 64: the tutorial is over; its closing text is shown on an empty table. */
    public static int stateFlags;

    // Animation lengths in ms.
    private static final int CARD_MS = 180, CHIP_MS = 150, TURN_MS = 120, HOLD_MS = 250,
        FLASH_MS = 300, SETTLE_MS = 600, TOAST_MS = 1500, PAGE_MS = 2000, GROW_MS = 200;
    // Card size and the offset between overlapping cards (enough to read a "10").
    private static final int CARD_W = 20, CARD_H = 28, STEP = 14, ICON = 24, PAD = 6;
    // Images: the panel corners and the panel edges (UiPainter.drawPanel takes n and n + 1).
    private static final int PANEL = 1;
    // What the running animation moves.
    private static final int NOTHING = 0, CARD = 1, CHIP = 2;
    private static final int FELT_TOP = 0x0E6B35, FELT_BOTTOM = 0x07401F, BOX_TOP = 0x1C3A52,
        BOX_BOTTOM = 0x10202E, GOLD = 0xF0C850, WHITE = 0xFFFFFF, RED = 0xFF5050,
        GREEN = 0x70FF70, CYAN = 0x70E0FF, GREY = 0x808080;
    // Text ids of the view's own words.
    private static final int TEXT_DEALER = 1900, TEXT_BUST = 1901, TEXT_BLACKJACK = 1902;

    /** The one view; the static members act on it. */
    private static GameView current;

    private Blackjack game;
    private int width, height, bottom, boxWidth, boxHeight;
    private int clock;

    // Cards shown per hand: [1 + slot][hand], the dealer being slot -1.
    private final int[][] shown = new int[7][2];
    // The running animation: time left, its length, and for a flight what flies and where.
    private int anim, animLength;
    private int flying;
    private int fromX, fromY, toX, toY, flySlot, flyHand;
    /**
     * True once queueEnd was sent for the current phase entry; ops 0x14, 0x15, 0x16 and 0x1E, a
     * new round, a reset and setGame clear it.
     */
    private boolean endSent, hidden;
    /**
     * -1 means no seat is focused; moveFocus then starts from the human seat.
     */
    private int focusSeat = -1;

    /**
     * Messages wait here while one is on screen in `toast`.
     */
    private final Vector toasts = new Vector();
    private String[] toast;
    private int toastTime;
    private String[][] pages;
    private int page, pageTime;
    private String[][] text;
    private int textPage, scroll;
    private String[] banner;

    private final int[] box = new int[4];

    public GameView() {
        current = this;
        computeLayout();
    }

    public final void setGame(Blackjack game) {
        this.game = game;
        // An end asked of another game object is not in this one's queue.
        endSent = false;
    }

    public final void computeLayout() {
        width = Resources.getWidth();
        height = Resources.getHeight();
        bottom = height - Resources.getSoftKeyHeight();
        // GameScreen's panel size when set, else 4/5 by 3/5 of the screen; e.g. 240x320 gives
        // 192x192.
        boxWidth = GameScreen.panelWidth > 0 ? GameScreen.panelWidth : width * 4 / 5;
        boxHeight = GameScreen.panelHeight > 0 ? GameScreen.panelHeight : height * 3 / 5;
    }

    public final int getClock() {
        return clock;
    }

    // --- Driving ---

    public final void update(int dt) {
        // The clock and the messages run even before a game is bound.
        clock += dt;
        updateMessages(dt);
        if (!ready()) return;
        if (fastForward()) {
            skip();
        } else {
            if (anim > 0) anim -= dt;
            // Each ended animation starts the next unshown card, so cards the model dealt fly in
            // one after another.
            if (anim <= 0) {
                anim = 0;
                startNextCard();
            }
        }
        // The model leaves phases 4, 5, 6 and 8 to the view. One end per phase entry: a second
        // one would skip the next phase. Phase 4 the model ends itself for one seat or mode 2.
        int phase = game.kind;
        if (!endSent && !isAnimating()
                && (phase == 5 || phase == 6 || phase == 8 || phase == 4 && game.playerCount != 1 && Blackjack.mode != 2)) {
            endSent = true;
            game.queueEnd();
        }
    }

    public final boolean isAnimating() {
        // Also true while dealt cards remain unshown, so the model's queue waits for the whole
        // deal, not just the card in flight.
        return anim > 0 || ready() && lagging();
    }

    /** The dealer waits for this before drawing. */
    public final boolean isMoving() {
        return anim > 0;
    }

    public final void onOp(int op) {
        // Category in the top 8 bits, arg in bits 12 to 23, value in the low 12; e.g. 0x05003000
        // is category 5 with arg 3.
        int category = op >>> 24, arg = (op >> 12) & 0xfff, value = op & 0xfff;
        // Any op shows the table again after setActive or resetBoard hid it, even before a game is
        // ready.
        hidden = false;
        if (!ready()) return;
        switch (category) {
            case 0x03: {
                // Stake nibbles: owner, seat, hand; 14 means the seat under the cursor.
                int owner = arg >> 8, seat = (arg >> 4) & 15, hand = arg & 15;
                if (owner == 14) owner = game.cursorRow;
                if (seat == 14 && hand == 14) { seat = game.cursorRow; hand = game.cursorCol; }
                chipFlight(owner, seat, hand);
                break;
            }
            // From seat arg to its own first stake.
            case 0x05: chipFlight(arg, arg, 0); break;
            // From the dealer (-1) to seat value.
            case 0x09: chipFlight(-1, value, 0); break;
            case 0x02: case 0x11: case 0x1C: case 0x20: hold(FLASH_MS); break;
            case 0x21: hold(SETTLE_MS); break;
            case 0x13: focusSeat = game.cursorRow; hold(TURN_MS); break;
            case 0x14: endSent = false; break;
            case 0x15: case 0x16: case 0x1E: {
                endSent = false;
                int phase = game.kind;
                if (phase == 4 || phase == 5 || phase == 6 || phase == 8) hold(HOLD_MS);
                else if (phase == 11) hold(FLASH_MS);
                else if (phase == 12) hold(SETTLE_MS);
                break;
            }
            case 0x1D: case 0x1F: focusSeat = value; hold(FLASH_MS); break;
        }
        // Checked after the hold starts, so an op on another seat's turn ends at once while the
        // option is off.
        if (fastForward()) skip();
    }

    /** 0x40000 is the fire key (0x50000 on another seat's turn): it cuts the running animation. */
    public final void signal(int flags) {
        if ((flags & 0x40000) != 0) skip();
    }

    /** The fire key in phase 5. */
    public static void advance() {
        if (current != null) current.skip();
    }

    /** The option to show other seats' moves was switched off during an AI turn: it ends at once. */
    public final void enterWait() {
        skip();
    }

    /** Switched back on: nothing to undo, since fastForward() reads the option for every op. */
    public final void leaveWait() {
    }

    public final void reset() {
        for (int i = 0; i < shown.length; i++) shown[i][0] = shown[i][1] = 0;
        anim = 0;
        endSent = false;
        hidden = false;
        focusSeat = -1;
        // Clearing bit 64 lets the table be drawn again.
        stateFlags &= ~64;
        clearMessages();
    }

    public final void startRound() {
        // The model has just cleared its queue, and with it any end the view had asked for.
        endSent = false;
        anim = 0;
        focusSeat = -1;
    }

    /** After a resume: the restored board is shown as it is, without dealing it again. */
    public final void dismiss() {
        snap();
        clearMessages();
        hidden = false;
    }

    /**
     * Hides the table while the tournament hands over to the next player, until the model runs
     * its next op; resync shows the newly bound game's cards at once.
     */
    public static void setActive(boolean active, boolean resync) {
        if (current == null) return;
        current.hidden = !active;
        if (resync) current.snap();
    }

    /** Between tournament turns the board is cleared until the model runs its next op. */
    public final void resetBoard(boolean keep) {
        hidden = !keep;
        anim = 0;
        clearMessages();
    }

    public final void clearPanels() {
        clearMessages();
        clearPages();
        clearOverlay();
        anim = 0;
    }

    public final void markDirty() {
        DCBlack.redrawAll = true;
    }

    // --- Seat focus (the picker role) ---

    public final void moveFocus(int dx) {
        if (!ready() || dx == 0) return;
        int n = game.playerCount;
        int seat = focusSeat < 0 ? game.humanSeat : focusSeat;
        // Wraps around: adding n - 1 is a step back; e.g. with 5 seats, back from seat 0 gives 4.
        focusSeat = (seat + (dx > 0 ? 1 : n - 1)) % n;
    }

    public final void select(int seat) {
        focusSeat = seat;
    }

    // The picker has no list of its own: its popup is the message on screen.
    public final boolean isOpen() {
        return toast != null;
    }

    public final void close() {
        toast = null;
        toastTime = 0;
    }

    public static boolean hasPopup() {
        return current != null && current.isOpen();
    }

    // --- Messages, pages, text box and banner ---

    public final void queueMessage(String s) {
        // Null is ignored; queued messages show one at a time in updateMessages.
        if (s != null) toasts.addElement(s);
    }

    /** Shows s at once, in place of the message on screen (the model always passes false). */
    public final void showMessage(String s, boolean unused) {
        if (s == null) return;
        toast = wrap(s, boxWidth - 2 * PAD, UiPainter.FONT_BOLD);
        // A replaced message gets its full time again.
        toastTime = 0;
    }

    public static boolean isMessageActive() {
        return current != null && (current.toast != null || !current.toasts.isEmpty());
    }

    public final void clearMessages() {
        toasts.removeAllElements();
        toast = null;
    }

    public final void setPages(String[][] p) {
        // Each page's strings are wrapped and joined into one list of lines; null strings are
        // skipped. Every page shows PAGE_MS.
        pages = new String[p.length][];
        for (int i = 0; i < p.length; i++) {
            Vector lines = new Vector();
            for (int j = 0; j < p[i].length; j++) {
                if (p[i][j] != null) addLines(lines, wrap(p[i][j], boxWidth - 2 * PAD, UiPainter.FONT_BOLD));
            }
            pages[i] = toArray(lines);
        }
        page = 0;
        pageTime = 0;
    }

    public final boolean hasPages() {
        return pages != null;
    }

    public final void clearPages() {
        pages = null;
    }

    /** A message box: the two characters \n break a line and ### starts a new page. */
    public final void setText(String s, int mode) {
        Vector parts = new Vector();
        int start = 0, end;
        // e.g. "a###b" gives pages "a" and "b"; a trailing ### leaves an empty last page.
        while ((end = s.indexOf("###", start)) >= 0) {
            parts.addElement(s.substring(start, end));
            start = end + 3;
        }
        parts.addElement(s.substring(start));
        text = new String[parts.size()][];
        for (int i = 0; i < text.length; i++) {
            text[i] = wrap((String) parts.elementAt(i), boxWidth - 2 * PAD, UiPainter.FONT_PLAIN);
        }
        textPage = 0;
        scroll = 0;
    }

    /** Turns to the next page of the text box; false when it was the last. */
    public final boolean nextTextPage() {
        if (text == null || textPage + 1 >= text.length) return false;
        textPage++;
        scroll = 0;
        return true;
    }

    /** A yes/no prompt; GameScreen puts Yes (command 2) and No (7) on the soft keys. */
    public final void showBanner(String s) {
        banner = wrap(s, boxWidth - 2 * PAD, UiPainter.FONT_PLAIN);
    }

    public final void clearOverlay() {
        text = null;
        banner = null;
    }

    /** Up and down scroll the text box. */
    public final void handleKey(int type, int key) {
        // Releases are ignored; presses and repeats scroll.
        if (text == null || type == 1) return;
        int action = Resources.getGameAction(key);
        if (action == 50) scroll--;
        else if (action == 56) scroll++;
        int max = text[textPage].length - visibleLines();
        // Clamped to 0 through lines minus visible lines; a page shorter than the box gives a
        // negative bound and so scroll 0.
        scroll = MathUtil.max(0, MathUtil.min(scroll, max));
    }

    private void updateMessages(int dt) {
        // A message lasts TOAST_MS, then the next queued one replaces it.
        if (toast != null && (toastTime += dt) >= TOAST_MS) toast = null;
        if (toast == null && !toasts.isEmpty()) {
            String s = (String) toasts.elementAt(0);
            toasts.removeElementAt(0);
            showMessage(s, false);
        }
        if (pages != null && (pageTime += dt) >= PAGE_MS) {
            pageTime = 0;
            // After the last page the pages are dropped, which ends their display.
            if (++page >= pages.length) pages = null;
        }
    }

    // --- Save and load (the same object also round-trips through Blackjack.copyState) ---

    public final void save(DataOutputStream out) throws IOException {
        // Only focus and the end flag persist; load reads them in this same order.
        out.writeInt(focusSeat);
        out.writeBoolean(endSent);
    }

    public final void load(DataInputStream in) throws IOException {
        focusSeat = in.readInt();
        endSent = in.readBoolean();
    }

    // --- Portraits ---

    /** A portrait: the base image (UiPainter.images[53]) over a coloured square with the initial. */
    public static Image makeIcon(int id, Image cached) {
        // A cached image is returned as it is, without redrawing.
        if (cached != null) return cached;
        Image base = UiPainter.images != null ? UiPainter.images[53] : null;
        int w = base != null ? base.getWidth() : ICON, h = base != null ? base.getHeight() : ICON;
        Image icon = Image.createImage(w, h);
        Graphics g = icon.getGraphics();
        // id -1 takes colour 0; ids repeat every 8 colours, e.g. 7 also takes 0.
        g.setColor(BaseScreen.pieColors[(id + 1) & 7]);
        g.fillRect(0, 0, w, h);
        if (base != null) g.drawImage(base, 0, 0, Graphics.TOP | Graphics.LEFT);
        String[] names = GameScreen.textTable;
        String name = names == null ? null : names[id < 0 ? 28 : 13 + id];
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(font);
        g.setColor(WHITE);
        // The first letter of the name from textTable, or '?' when there is none, centred on the
        // square.
        g.drawChar(name == null || name.length() == 0 ? '?' : name.charAt(0), w / 2, (h - font.getHeight()) / 2,
            Graphics.TOP | Graphics.HCENTER);
        return icon;
    }

    // --- Animation helpers ---

    private boolean ready() {
        // No game, or a game with no seats, means nothing is drawn and nothing animates.
        return game != null && game.playerCount > 0;
    }

    /** Other seats' moves are not shown while the option is off (mode 2 has no AI seats). */
    private boolean fastForward() {
        // Only kinds 1 and 10 are skipped, and only on another seat's turn.
        return !Blackjack.showOtherTurns && Blackjack.mode != 2 && game.isOtherPlayer()
            && (game.kind == 1 || game.kind == 10);
    }

    private void hold(int ms) {
        anim = animLength = ms;
        // A hold only passes time; nothing is drawn moving.
        flying = NOTHING;
    }

    private void skip() {
        // Catches every hand up to the model before ending the animation.
        if (ready()) snap();
        anim = 0;
    }

    private void snap() {
        if (!ready()) return;
        // Slot -1 is the dealer, stored in row 0.
        for (int slot = -1; slot < game.playerCount; slot++) {
            for (int h = 0; h < 2; h++) shown[1 + slot][h] = cardCount(slot, h);
        }
        anim = 0;
    }

    private int cardCount(int slot, int hand) {
        // A hand the slot does not have counts as empty.
        return hand < game.getHandCount(slot) ? game.getCardCount(slot, hand) : 0;
    }

    /** True while the model holds cards the view has not shown yet; a removed card is dropped. */
    private boolean lagging() {
        boolean behind = false;
        for (int slot = -1; slot < game.playerCount; slot++) {
            for (int h = 0; h < 2; h++) {
                int n = cardCount(slot, h);
                // A hand the model shrank is cut back at once, without animation.
                if (shown[1 + slot][h] > n) shown[1 + slot][h] = n;
                if (shown[1 + slot][h] < n) behind = true;
            }
        }
        return behind;
    }

    /** Flies the next unshown card in; the hand with the fewest cards goes first, as in a deal. */
    private void startNextCard() {
        if (!lagging()) return;
        int bestSlot = 0, bestHand = 0, least = Integer.MAX_VALUE;
        // Seats come first and the dealer last, and ties go to the first found; e.g. all hands at
        // one card: seat 0's first hand is next.
        for (int i = 0; i <= game.playerCount; i++) {
            int slot = i < game.playerCount ? i : -1;
            for (int h = 0; h < 2; h++) {
                int s = shown[1 + slot][h];
                if (s < cardCount(slot, h) && s < least) {
                    least = s;
                    bestSlot = slot;
                    bestHand = h;
                }
            }
        }
        // Counted before it flies, so drawHandCard moves card shown - 1.
        shown[1 + bestSlot][bestHand]++;
        // From the shoe; drawHandCard moves the card to its place.
        fromX = width - CARD_W - 4;
        fromY = 4;
        flySlot = bestSlot;
        flyHand = bestHand;
        anim = animLength = CARD_MS;
        flying = CARD;
    }

    private void chipFlight(int from, int seat, int hand) {
        // A flight with a seat out of range is dropped; from -1 starts at the dealer, top centre.
        if (from < -1 || from >= game.playerCount || seat < 0 || seat >= game.playerCount) return;
        if (from < 0) {
            fromX = width / 2;
            fromY = 20;
        } else {
            seatBox(from, box);
            fromX = box[0] + ICON / 2;
            fromY = box[1] + ICON / 2;
        }
        stakePos(seat, hand, box);
        toX = box[0];
        toY = box[1];
        anim = animLength = CHIP_MS;
        flying = CHIP;
    }

    // --- Layout ---

    /** The cell of a seat: the human sits in the middle of the bottom row, the others in order. */
    private void seatBox(int seat, int[] r) {
        // Three cells a row, the last row centred with what is left; home is the middle of that
        // row. e.g. 5 seats: rows 2, last 2, home cell 4.
        int n = game.playerCount, rows = (n + 2) / 3, last = n - 3 * (rows - 1);
        int home = 3 * (rows - 1) + last / 2;
        int human = game.humanSeat;
        int cell = seat == human ? home : seat - (seat > human ? 1 : 0);
        // Other seats at or past home move one cell on, so home stays free; e.g. 6 seats with the
        // human last puts seat 4 in cell 5.
        if (seat != human && cell >= home) cell++;
        int row = cell / 3, col = cell % 3, inRow = row == rows - 1 ? last : 3;
        int w = width / 3, h = cellHeight();
        r[0] = (width - inRow * w) / 2 + col * w;
        // Rows are stacked up from the soft-key line.
        r[1] = bottom - (rows - row) * h;
        r[2] = w;
        r[3] = h;
    }

    private int cellHeight() {
        return ICON + CARD_H + 2 * UiPainter.lineHeight + 8;
    }

    private void cardPos(int slot, int hand, int index, int[] r) {
        int n = cardCount(slot, hand);
        if (slot < 0) {
            r[0] = width / 2 - CARD_W - 8 + index * STEP;
            r[1] = 4 + UiPainter.lineHeight;
            return;
        }
        seatBox(slot, box);
        boolean split = game.getHandCount(slot) > 1;
        int x = box[0] + 4 + hand * (box[2] / 2);
        int room = (split ? box[2] / 2 : box[2]) - 8 - CARD_W;
        // The overlap shrinks so n cards fit the room; e.g. an 80 px cell with one hand: room 52,
        // five cards step min(14, 13) = 13.
        int step = n > 1 ? MathUtil.min(STEP, room / (n - 1)) : 0;
        r[0] = x + index * step;
        r[1] = box[1] + ICON + 4;
    }

    private void stakePos(int seat, int hand, int[] r) {
        seatBox(seat, r);
        r[0] += 4 + hand * (r[2] / 2);
        r[1] += r[3] - UiPainter.lineHeight - 2;
    }

    // --- Drawing ---

    /** Draws the table and the overlay of GameScreen state st; t is the time in that state. */
    public final void render(UiPainter p, int st, int t) {
        Graphics g = p.graphics;
        p.drawGradient(FELT_TOP, FELT_BOTTOM);
        // The table is hidden while `hidden` is set, or in state 19 once the tutorial is over.
        boolean table = ready() && !hidden && !(st == 19 && (stateFlags & 64) != 0);
        if (table) {
            // Trims shown counts first, so no card beyond the model's count is read.
            lagging();
            drawDealer(p);
            for (int i = 0; i < game.playerCount; i++) drawSeat(p, i);
            if (anim > 0 && flying == CHIP) {
                int x = along(fromX, toX), y = along(fromY, toY);
                drawChip(g, x, y);
            }
            if (st == 18) drawControls(p);
        }
        // 8192 is full size; e.g. t = 100 gives 4096, half grown. Text appears only at full size.
        int scale = t >= GROW_MS ? 8192 : t * 8192 / GROW_MS;
        if ((st == 18 || st == 24) && toast != null) {
            drawLines(p, toast, 0, toast.length, (height - toast.length * UiPainter.fontHeight) / 2 - PAD,
                UiPainter.FONT_BOLD, 8192);
        }
        if (st >= 15 && st <= 17 && pages != null) {
            String[] lines = pages[page];
            drawLines(p, lines, 0, lines.length, (height - lines.length * UiPainter.fontHeight) / 2 - PAD,
                UiPainter.FONT_BOLD, scale);
        } else if ((st == 19 || st == 20 || st == 25 || st == 26) && text != null) {
            String[] lines = text[textPage];
            int n = MathUtil.min(lines.length - scroll, visibleLines());
            int y = (bottom - n * UiPainter.lineHeight) / 2 - PAD;
            drawLines(p, lines, scroll, n, y, UiPainter.FONT_PLAIN, scale);
            if (scale == 8192) {
                drawScrollMarks(g, scroll > 0, scroll + n < lines.length, y, n * UiPainter.lineHeight + 2 * PAD);
            }
        } else if (st >= 21 && st <= 23 && banner != null) {
            drawLines(p, banner, 0, banner.length, bottom - banner.length * UiPainter.lineHeight - 2 * PAD - 4,
                UiPainter.FONT_PLAIN, scale);
        }
    }

    private int along(int a, int b) {
        // anim counts down from animLength, so the point moves from a to b; at half the time it is
        // midway.
        return b + (a - b) * anim / animLength;
    }

    private void drawDealer(UiPainter p) {
        Graphics g = p.graphics;
        g.setColor(WHITE);
        p.drawText(text(TEXT_DEALER), width / 2, 2, UiPainter.FONT_PLAIN, Graphics.TOP | Graphics.HCENTER);
        // The shoe.
        drawCard(p, 0, width - CARD_W - 4, 6, false);
        drawCard(p, 0, width - CARD_W - 6, 4, false);
        int n = shown[0][0];
        // The hole card stays down until the model reaches late action.
        boolean hole = !game.isLateAction();
        for (int i = 0; i < n; i++) drawHandCard(p, -1, 0, i, !(hole && i == 1));
        if (n > 0) {
            // While the hole card is down only the first card is counted.
            int total = game.scoreHand(-1, 0, hole ? 1 : n);
            cardPos(-1, 0, n - 1, box);
            drawTotal(p, total, n == 2 && !hole && game.isBlackjack(-1), box[0] + CARD_W + 4,
                box[1] + (CARD_H - UiPainter.lineHeight) / 2);
        }
    }

    private void drawSeat(UiPainter p, int seat) {
        Graphics g = p.graphics;
        seatBox(seat, box);
        int x = box[0], y = box[1], w = box[2], h = box[3];
        int human = game.humanSeat;
        if (seat == human) {
            g.setColor(0x0A5028);
            g.fillRect(x + 1, y + 1, w - 2, h - 2);
        }
        int frame = seat == focusSeat ? GOLD : seat == game.cursorRow && game.kind == 10 ? WHITE : -1;
        // The seat being bet on in phase 1 is framed gold over any other frame.
        if (game.kind == 1 && seat == game.selectedHand && game.isPlayerTurn()) frame = GOLD;
        if (frame >= 0) {
            g.setColor(frame);
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
        }
        int id = game.getCardIndex(seat);
        Image icon = UiPainter.images == null ? null : UiPainter.images[id < 0 ? 54 : 55 + id];
        Resources.drawImage(g, icon, x + 3, y + 3, 0);
        // The name and chips are clipped to the cell.
        p.pushClip();
        p.intersectClip(x, y, w - 2, h);
        g.setColor(game.isActive(seat) || seat == human ? WHITE : GREY);
        p.drawText(seatName(seat), x + ICON + 5, y + 2, UiPainter.FONT_PLAIN, Graphics.TOP | Graphics.LEFT);
        g.setColor(GOLD);
        p.drawText(Integer.toString(game.getChips(seat)), x + ICON + 5, y + 2 + UiPainter.lineHeight,
            UiPainter.FONT_PLAIN, Graphics.TOP | Graphics.LEFT);
        p.popClip();
        // Blackjack is shown only on an unsplit hand.
        int hands = MathUtil.min(2, game.getHandCount(seat));
        // In the tournament the whole table is dealt at the first player's turn: the others bet
        // before they see their cards.
        boolean secret = Blackjack.mode == 2 && game.kind == 1;
        for (int hnd = 0; hnd < 2; hnd++) {
            int n = shown[1 + seat][hnd];
            for (int i = 0; i < n; i++) drawHandCard(p, seat, hnd, i, !secret);
            if (n > 0 && !secret) {
                cardPos(seat, hnd, 0, box);
                drawTotal(p, game.scoreHand(seat, hnd, n), n == 2 && hands == 1 && game.isBlackjack(seat),
                    box[0], box[1] + CARD_H + 1);
            }
        }
        drawStakes(p, seat);
    }

    /** Own stake in gold, the human's side bet on another seat as +n, the result once settled. */
    private void drawStakes(UiPainter p, int seat) {
        Graphics g = p.graphics;
        int human = game.humanSeat;
        // In phase 1 the human's bets are not staked yet: the model keeps them apart.
        boolean betting = game.kind == 1;
        for (int h = 0; h < 2; h++) {
            stakePos(seat, h, box);
            // own is the seat's stake on its own hand; side is the human's stake on that seat's
            // hand.
            int own = game.getStake(seat, seat, h), side = seat == human ? 0 : game.getStake(human, seat, h);
            if (betting && h == 0) {
                // Phase 1 bets are added to the first hand only.
                if (seat == human) own += game.getBet(seat);
                else side += game.getBet(seat);
            }
            int x = box[0];
            if (own > 0) {
                drawChip(g, x + 3, box[1] + UiPainter.lineHeight / 2);
                g.setColor(GOLD);
                String s = Integer.toString(own);
                p.drawText(s, x + 9, box[1], UiPainter.FONT_PLAIN, Graphics.TOP | Graphics.LEFT);
                x += 11 + UiPainter.getStringWidth(s, UiPainter.FONT_PLAIN);
            }
            if (side > 0) {
                g.setColor(CYAN);
                p.drawText(signed(side), x, box[1], UiPainter.FONT_PLAIN, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (betting && game.isPlayerTurn() && seat == game.selectedHand) {
            // Up and down change the bet on the chosen seat.
            seatBox(seat, box);
            int ax = box[0] + box[2] - 10, ay = box[1] + box[3] - UiPainter.lineHeight - 4;
            g.setColor(GOLD);
            g.fillTriangle(ax, ay - 4, ax - 4, ay, ax + 4, ay);
            g.fillTriangle(ax, ay + UiPainter.lineHeight + 2, ax - 4, ay + UiPainter.lineHeight - 2,
                ax + 4, ay + UiPainter.lineHeight - 2);
        }
        // Results show from kind 12, for active seats and the human.
        if (game.kind >= 12 && (game.isActive(seat) || seat == human)) {
            int net = game.getNetResult(seat);
            seatBox(seat, box);
            g.setColor(net > 0 ? GREEN : net < 0 ? RED : WHITE);
            // On the line of the totals, at its right end.
            p.drawText(signed(net), box[0] + box[2] - 4, box[1] + ICON + CARD_H + 5,
                UiPainter.FONT_PLAIN, Graphics.TOP | Graphics.RIGHT);
        }
    }

    private void drawHandCard(UiPainter p, int slot, int hand, int i, boolean faceUp) {
        cardPos(slot, hand, i, box);
        int x = box[0], y = box[1];
        // Only the last shown card of the hand in flight moves.
        if (anim > 0 && flying == CARD && slot == flySlot && hand == flyHand && i == shown[1 + slot][hand] - 1) {
            x = along(fromX, x);
            y = along(fromY, y);
        }
        drawCard(p, game.getCardAt(slot, hand, i), x, y, faceUp);
    }

    private void drawTotal(UiPainter p, int total, boolean blackjack, int x, int y) {
        p.graphics.setColor(total > 21 ? RED : blackjack ? GOLD : WHITE);
        String s = blackjack ? text(TEXT_BLACKJACK) : total > 21 ? text(TEXT_BUST) : Integer.toString(total);
        p.drawText(s, x, y, UiPainter.FONT_PLAIN, Graphics.TOP | Graphics.LEFT);
    }

    /** The action bar on the human's turn, the focused action highlighted. */
    private void drawControls(UiPainter p) {
        Graphics g = p.graphics;
        if (game.kind != 10 || !game.isPlayerTurn()) return;
        boolean[] options = game.getOptions();
        // With option 0 off the whole bar is hidden.
        if (!options[0]) return;
        int focus = game.clampFocus();
        int w = GameScreen.messageWidth, h = UiPainter.fontHeight + 4;
        // Four buttons stacked upward from the soft-key line.
        int x = width - w - 4, y = bottom - 4 * (h + 2) - 4;
        for (int i = 0; i < 4; i++, y += h + 2) {
            g.setColor(i == focus ? GOLD : BOX_BOTTOM);
            g.fillRect(x, y, w, h);
            g.setColor(WHITE);
            g.drawRect(x, y, w - 1, h - 1);
            g.setColor(!options[i] ? GREY : i == focus ? 0 : WHITE);
            p.drawText(GameScreen.textTable[i], x + w / 2, y + 2, UiPainter.FONT_BOLD, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** A card: face up with its rank and suit, or its back. */
    private void drawCard(UiPainter p, int card, int x, int y, boolean faceUp) {
        Graphics g = p.graphics;
        g.setColor(0x303030);
        g.drawRoundRect(x, y, CARD_W - 1, CARD_H - 1, 4, 4);
        if (!faceUp) {
            g.setColor(0x2040A0);
            g.fillRoundRect(x + 1, y + 1, CARD_W - 2, CARD_H - 2, 4, 4);
            g.setColor(0xC0D0FF);
            g.drawRect(x + 3, y + 3, CARD_W - 7, CARD_H - 7);
            return;
        }
        g.setColor(WHITE);
        g.fillRoundRect(x + 1, y + 1, CARD_W - 2, CARD_H - 2, 4, 4);
        // Rank in the low 4 bits, suit in bits 4 to 6; suits 2 and 3 are red. e.g. 0x2C is suit 2,
        // rank 12.
        int suit = (card >> 4) & 7;
        g.setColor(suit == 2 || suit == 3 ? 0xD01010 : 0);
        String rank = Blackjack.rankName(card & 15);
        if (rank != null) p.drawText(rank, x + 2, y + 1, UiPainter.FONT_PLAIN, Graphics.TOP | Graphics.LEFT);
        drawSuit(g, suit, x + CARD_W / 2, y + CARD_H - 8);
    }

    /** Suits 1..4: spades, hearts, diamonds, clubs, as small shapes around (cx, cy). */
    private static void drawSuit(Graphics g, int suit, int cx, int cy) {
        switch (suit) {
            case 1:
                g.fillTriangle(cx, cy - 5, cx - 5, cy + 1, cx + 5, cy + 1);
                g.fillArc(cx - 5, cy - 2, 6, 6, 0, 360);
                g.fillArc(cx, cy - 2, 6, 6, 0, 360);
                g.fillRect(cx, cy + 2, 1, 4);
                break;
            case 2:
                g.fillArc(cx - 5, cy - 4, 6, 6, 0, 360);
                g.fillArc(cx, cy - 4, 6, 6, 0, 360);
                g.fillTriangle(cx - 5, cy, cx + 6, cy, cx, cy + 5);
                break;
            case 3:
                g.fillTriangle(cx, cy - 5, cx - 4, cy, cx + 4, cy);
                g.fillTriangle(cx, cy + 5, cx - 4, cy, cx + 4, cy);
                break;
            case 4:
                g.fillArc(cx - 3, cy - 5, 6, 6, 0, 360);
                g.fillArc(cx - 6, cy - 1, 6, 6, 0, 360);
                g.fillArc(cx, cy - 1, 6, 6, 0, 360);
                g.fillRect(cx, cy + 2, 1, 4);
                break;
        }
    }

    private static void drawChip(Graphics g, int cx, int cy) {
        g.setColor(0xC02020);
        g.fillArc(cx - 3, cy - 3, 7, 7, 0, 360);
        g.setColor(WHITE);
        g.drawArc(cx - 3, cy - 3, 6, 6, 0, 360);
    }

    /** A panel of text lines centred across the screen at y; it grows in with scale. */
    private void drawLines(UiPainter p, String[] lines, int first, int count, int y, int font, int scale) {
        int lh = font == UiPainter.FONT_BOLD ? UiPainter.fontHeight : UiPainter.lineHeight;
        int w = boxWidth, h = count * lh + 2 * PAD, x = (width - w) / 2;
        Image corners = UiPainter.images == null ? null : UiPainter.images[PANEL];
        if (corners != null && UiPainter.images[PANEL + 1] != null) {
            // The panel images are used only when both are loaded; otherwise a plain box.
            p.drawPanel(PANEL, PANEL + 1, x, y, w, h, BOX_TOP, BOX_BOTTOM, corners.getWidth() / 2, scale);
        } else {
            p.graphics.setColor(BOX_BOTTOM);
            p.graphics.fillRect(x, y, w, h);
        }
        if (scale < 8192) return;
        p.graphics.setColor(WHITE);
        for (int i = 0; i < count; i++) {
            p.drawText(lines[first + i], width / 2, y + PAD + i * lh, font, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void drawScrollMarks(Graphics g, boolean up, boolean down, int y, int h) {
        int x = (width + boxWidth) / 2 - PAD;
        g.setColor(GOLD);
        if (up) g.fillTriangle(x, y + 2, x - 3, y + 6, x + 3, y + 6);
        if (down) g.fillTriangle(x, y + h - 2, x - 3, y + h - 6, x + 3, y + h - 6);
    }

    private int visibleLines() {
        // At least one line, so a small box still scrolls.
        return MathUtil.max(1, (boxHeight - 2 * PAD) / UiPainter.lineHeight);
    }

    // --- Text ---

    /** Tournament players are "Player n", as the hand-over screen and the ranking call them. */
    private String seatName(int seat) {
        String template = text(138);
        int cut = template.indexOf('%');
        if (Blackjack.mode == 2 && cut >= 0) {
            // In mode 2, the text before % followed by seat + 1; e.g. seat 2 gives that text and
            // 3.
            return new StringBuffer().append(template.substring(0, cut)).append(seat + 1).toString();
        }
        return game.getPlayerName(seat);
    }

    private static String signed(int n) {
        // Only positive numbers get a '+'; 0 stays "0".
        return n > 0 ? new StringBuffer().append('+').append(n).toString() : Integer.toString(n);
    }

    private static String text(int id) {
        String s = Resources.getText(id);
        // A missing text id draws as an empty string.
        return s == null ? "" : s;
    }

    /** Wraps text to width; the two characters \n break a line. */
    private static String[] wrap(String s, int width, int font) {
        Vector lines = new Vector();
        int start = 0, end;
        // "\\n" is a backslash and an n, so start steps past both characters.
        while ((end = s.indexOf("\\n", start)) >= 0) {
            addLines(lines, UiPainter.wrapText(s.substring(start, end), width, font));
            start = end + 2;
        }
        addLines(lines, UiPainter.wrapText(s.substring(start), width, font));
        return toArray(lines);
    }

    private static void addLines(Vector v, String[] lines) {
        if (lines != null) for (int i = 0; i < lines.length; i++) v.addElement(lines[i]);
    }

    private static String[] toArray(Vector v) {
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }
}
