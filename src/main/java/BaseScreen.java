/*
 * Drives a screen through loading, menu, play and score views as a state machine, with a pause
 * overlay menu layered over play. The host calls getLoadStepCount and runLoadStep during the load
 * phases, then update, paint and handleKey each frame. update returns a nonzero code when the
 * screen changes phase, and the subclass does the work of each state through the abstract hooks.
 * Key handlers ask for transitions through requestBack and requestNext, which update acts on at
 * its next call. Sprites, the selected index and the animation clock are static, so every instance
 * shares them, and the score view draws bar and pie charts from them.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseScreen {
    /**
     * Bytes of the GAME_SAVE record; hasSaveData and openSaveStream treat null as having no save.
     */
    public byte[] saveData;
    public byte[] settingsData;

    /**
     * One generator shared by all callers of nextRandom.
     */
    public static Random random = new Random();
    /**
     * Frame pieces, loaded once by loadSprites; drawFrame uses this ten-entry set when its flags
     * are nonzero.
     */
    private static Sprite[] frameSprites;
    /**
     * Eight-entry frame set, used by drawFrame when flags is zero and by getCellWidth.
     */
    private static Sprite[] frameSpritesAlt;
    /**
     * Static, so the item shown in the score view survives between entries into that view;
     * handleKey cycles it and paintScore receives it.
     */
    public static int selectedIndex;
    /**
     * Accumulated by onUpdateTick and never reset; drawPieChart uses it to pick the highlighted
     * slice.
     */
    private static int animTime;
    /**
     * State to return to when the score view is confirmed; it is recorded only when enterSelection
     * is called with fromMenu true.
     */
    private static int previousState;
    /**
     * Chart decorations, loaded on the first enterSelection from a menu; drawBarChart draws them
     * only when both exist.
     */
    private static Sprite titleSprite;
    private static Sprite valueSprite;
    /**
     * Text drawn in place of a chart that has no positive data; set by initText.
     */
    private static String chartTitle;

    /**
     * Slice colours, taken by position of each value, so drawPieChart needs no more values than
     * this table has entries.
     */
    public static int[] pieColors = new int[] { 15773712, 5607491, 14183187, 14406684, 6990282, 11354692, 8816652, 7234229 };

    private static BaseScreen instance;

    /**
     * Creates a GameScreen on the first call; getTotalScore reads the same field directly, so this
     * must run first.
     */
    public static BaseScreen getInstance() {
        if (instance == null) {
            instance = new GameScreen();
        }
        return instance;
    }

    /**
     * menuStage is not built here; initStage must run before the overlay is opened or updated.
     */
    public BaseScreen() {
        this.saveData = Resources.loadBytes("GAME_SAVE");
        this.settingsData = Resources.loadBytes("GAME_SETS");
        // State values as used here: 1 and 3 are the load phases, 2 is the menu, 4 is play,
        // and 5 is the score/selection view.
        this.state = 1;
        initText();
    }

    /**
     * Settings are written every time; the game save is skipped while DCBlack.noSave is set.
     */
    public final void saveRecords() {
        if (!DCBlack.noSave) {
            Resources.saveBytes("GAME_SAVE", this.saveData);
        }
        Resources.saveBytes("GAME_SETS", this.settingsData);
    }

    /**
     * Outside the two load states this returns 0, and runLoadStep does nothing there either.
     */
    public final int getLoadStepCount() {
        if (this.state == 3) {
            return countSecondarySteps();
        }
        if (this.state == 1) {
            return countPrimarySteps();
        }
        return 0;
    }

    /**
     * The caller passes indices from 0 to count minus 1. Only the last one advances the state:
     * with five primary steps, index 4 moves state 1 to 2. With a count of zero no index matches,
     * so the state never advances.
     */
    public final void runLoadStep(int index) {
        if (this.state == 1) {
            loadPrimaryStep(index);
            // Loading the last step of the current phase moves the screen on to the next state.
            if (index == getLoadStepCount() - 1) {
                this.state = 2;
            }
        } else if (this.state == 3) {
            loadSecondaryStep(index);
            if (index == getLoadStepCount() - 1) {
                this.state = 4;
            }
        }
    }

    /**
     * 0 when nothing is asked for, 1 after requestBack, 2 after requestNext; update clears it when
     * it acts on it in state 2 or 4.
     */
    private int pendingAction;

    /**
     * Return codes: 1 means overlay quit or a back request from the menu, 2 means menu to load
     * phase 3, 3 means play back to load phase 1, 4 means play to menu, 5 means leaving the score
     * view, and 0 means no change. The overlay is checked first, so while it is open play does not
     * tick.
     */
    public final int update(int dir) {
        if (this.inOverlay) {
            // Called every overlay tick because paint frames the panel with drawFrame; the null
            // check keeps the loading to once.
            loadSprites();
            int[] result = this.menuStage.update(dir);
            if (result != null) {
                // 100 is the id of the single item that initStage adds, so choosing it closes the
                // overlay through setOverlay.
                if (result[1] == 100) {
                    setOverlay(false);
                } else if (result[1] == 102) {
                    // Both volumes come from the same menu value, read at index 4.
                    Resources.setMusicVolume(this.menuStage.getValue(4));
                    Resources.setSoundVolume(this.menuStage.getValue(4));
                    Resources.playSound(65621, 1);
                } else if (result[1] == 1 || (result[0] == 0 && result[1] == 13)) {
                    this.inOverlay = false;
                    this.state = 2;
                    return 1;
                } else {
                    onResult(result);
                }
            }
        } else if (this.state == 2) {
            // A pending request is handled before the tick, so a request made during one tick
            // takes effect at the start of the next update.
            if (this.pendingAction == 1) {
                this.pendingAction = 0;
                this.state = 2;
                return 1;
            }
            if (this.pendingAction == 2) {
                this.pendingAction = 0;
                this.state = 3;
                return 2;
            }
            tickMenu(dir);
        } else if (this.state == 4) {
            if (this.pendingAction == 1) {
                this.pendingAction = 0;
                this.state = 1;
                return 3;
            }
            if (this.pendingAction == 2) {
                this.pendingAction = 0;
                this.state = 2;
                return 4;
            }
            tickPlay(dir);
        } else if (this.state == 5) {
            // Set by a confirm key in handleKey; the view returns to whatever state enterSelection
            // recorded.
            if (this.selectPending) {
                this.selectPending = false;
                this.state = previousState;
                return 5;
            }
            onUpdateTick(dir);
        }
        return 0;
    }

    public final void paint(Graphics g) {
        if (this.inOverlay) {
            paintBackground(g);
            // Centres the panel; for example, a 240-wide screen and a 200-wide panel give x = 20.
            // States 1 and 3 paint nothing.
            int x = (Resources.getWidth() - AssetRegistry.panelWidth) >> 1;
            int y = (Resources.getHeight() - AssetRegistry.panelHeight) >> 1;
            Menu.drawGradient(g, x, y, AssetRegistry.panelWidth, AssetRegistry.panelHeight, 10397814, 12632627, 4);
            drawFrame(g, x, y, AssetRegistry.panelWidth, AssetRegistry.panelHeight, 0);
            this.menuStage.drawAt(g, x, y);
        } else if (this.state == 2) {
            paintMenu(g);
        } else if (this.state == 4) {
            paintGame(g);
        } else if (this.state == 5) {
            paintScore(g, selectedIndex);
        }
    }

    private boolean selectPending;

    public final void handleKey(int type, int code) {
        // In state 5, a type 0 event whose game action is 53, or a type 3 event whose command type
        // is 0, steps to the next item; command type 2 confirms.
        int key = Resources.getGameAction(code);
        boolean left = (type == 0 && key == 53);
        boolean confirm = false;
        if (type == 3) {
            int pointerState = Resources.getCommandType(code);
            left |= pointerState == 0;
            confirm |= pointerState == 2;
        }
        if (this.inOverlay) {
            // The overlay gets the raw code first and the type second, the reverse of this
            // method's order.
            this.menuStage.handleKey(code, type);
            return;
        }
        if (this.state == 2) {
            onMenuKey(type, code);
            return;
        }
        if (this.state == 4) {
            onPlayKey(type, code);
            return;
        }
        if (this.state == 5) {
            // Wraps around: with 3 items, index 2 goes to 0. Passing fromMenu false keeps the
            // recorded previousState.
            if (left && getItemCount() > 0) {
                selectedIndex++;
                selectedIndex %= getItemCount();
                enterSelection(selectedIndex, false);
                return;
            }
            if (confirm) {
                this.selectPending = true;
                return;
            }
            onStatsKey(selectedIndex, type, code);
        }
    }
    /**
     * Totals that addPending adds to; takePendingGain hands one back and zeroes it, so each amount
     * is delivered once.
     */
    private int pendingGain;
    private int pendingBonus;

    public final int takePendingGain(boolean gain) {
        if (gain) {
            int val = this.pendingGain;
            this.pendingGain = 0;
            return val;
        }
        int val = this.pendingBonus;
        this.pendingBonus = 0;
        return val;
    }

    /**
     * The argument is ignored.
     */
    public static int getTotalScore(int dummy) {
        return instance.getScoreTotal();
    }

    public static int nextRandom() {
        // Masking to the low 28 bits makes the result non-negative, from 0 to 268435455.
        return random.nextInt() & 0xFFFFFFF;
    }

    public static void loadSprites() {
        if (frameSprites == null) {
            frameSprites = new Sprite[10];
            frameSpritesAlt = new Sprite[8];
            frameSprites[0] = new Sprite(Sprite.loadImage(262189), false);
            frameSprites[1] = new Sprite(Sprite.loadImage(262187), false);
            frameSprites[2] = new Sprite(Sprite.loadImage(262186), false);
            frameSprites[3] = new Sprite(Sprite.loadImage(262184), false);
            frameSprites[4] = new Sprite(Sprite.loadImage(262183), false);
            frameSprites[5] = new Sprite(Sprite.loadImage(262181), false);
            frameSprites[6] = new Sprite(Sprite.loadImage(262180), false);
            frameSprites[7] = new Sprite(Sprite.loadImage(262179), false);
            frameSprites[8] = new Sprite(Sprite.loadImage(262178), false);
            frameSprites[9] = new Sprite(Sprite.loadImage(262176), false);
            frameSpritesAlt[0] = new Sprite(Sprite.loadImage(262175), false);
            frameSpritesAlt[1] = new Sprite(Sprite.loadImage(262173), false);
            frameSpritesAlt[2] = new Sprite(Sprite.loadImage(262172), false);
            frameSpritesAlt[3] = new Sprite(Sprite.loadImage(262170), false);
            frameSpritesAlt[4] = new Sprite(Sprite.loadImage(262169), false);
            frameSpritesAlt[5] = new Sprite(Sprite.loadImage(262167), false);
            frameSpritesAlt[6] = new Sprite(Sprite.loadImage(262166), false);
            frameSpritesAlt[7] = new Sprite(Sprite.loadImage(262165), false);
        }
    }

    public static void drawFrame(Graphics g, int x, int y, int w, int h, int flags) {
        // Only a nonzero flags value can set bit 4 or bit 8, so sprites 8 and 9 are only read from
        // the ten-entry set.
        Sprite[] sprites = (flags != 0) ? frameSprites : frameSpritesAlt;
        // The border lies outside the given rectangle: it grows by the width of piece 0 on each
        // side and the height of piece 2 above and below. With w = 100 and piece 0 eight wide, cx
        // = x - 8 and cw = 116.
        int cx = x - sprites[0].getWidth();
        int cy = y - sprites[2].getHeight();
        int cw = w + (sprites[0].getWidth() << 1);
        int ch = h + (sprites[2].getHeight() << 1);

        sprites[6].draw(g, cx, cy);
        sprites[7].draw(g, cx + cw, cy);
        sprites[4].draw(g, cx, cy + ch);
        sprites[5].draw(g, cx + cw, cy + ch);

        int startX = cx + sprites[6].getWidth();
        int endX = cx + cw - sprites[7].getWidth();
        // The clip stops the last top and bottom tile from running past the right corner when the
        // span is not a whole number of tiles; the sides use the same trick.
        g.setClip(startX, cy, endX - startX, ch);
        for (int tileX = startX; tileX < endX; tileX += sprites[2].getWidth()) {
            sprites[2].draw(g, tileX, cy);
            sprites[3].draw(g, tileX, cy + ch);
        }

        int startY = cy + sprites[6].getHeight();
        int endY = cy + ch - sprites[4].getHeight();
        g.setClip(cx, startY, cw, endY - startY);
        while (startY < endY) {
            sprites[1].draw(g, cx, startY);
            sprites[0].draw(g, cx + cw, startY);
            startY += sprites[1].getHeight();
        }

        // The clip is reset to the full screen so later drawing is not cut off.
        g.setClip(0, 0, Resources.getWidth(), Resources.getHeight());
        // Bit 4 adds a marker 20 pixels in from the left on the bottom edge; bit 8, checked only
        // when bit 4 is clear, adds one 20 pixels in from the right.
        if ((flags & 4) == 4) {
            sprites[9].draw(g, startX + 20, cy + ch);
        } else if ((flags & 8) == 8) {
            sprites[8].draw(g, endX - 20, cy + ch);
        }
    }

    /**
     * Each call returns a fresh stream starting at the first byte.
     */
    public final DataInputStream openSaveStream() {
        if (this.saveData != null) {
            return new DataInputStream(new ByteArrayInputStream(this.saveData));
        }
        return null;
    }

    public final DataInputStream openSettingsStream() {
        if (this.settingsData != null) {
            return new DataInputStream(new ByteArrayInputStream(this.settingsData));
        }
        return null;
    }

    public final boolean hasSaveData() {
        return (this.saveData != null);
    }

    public final void requestBack() {
        this.pendingAction = 1;
    }

    public final void requestNext() {
        this.pendingAction = 2;
    }

    public static final boolean isInCafe() {
        return DCBlack.level.hasLabel();
    }

    public final void addPending(int value, boolean isGain) {
        if (isGain) {
            this.pendingGain += value;
        } else {
            this.pendingBonus += value;
        }
    }

    public Menu menuStage;
    public boolean inOverlay;
    public int state;

    public void setOverlay(boolean overlay) {
        // Ignored outside play, so the overlay can only open or close during state 4. Opening
        // requires initStage to have built menuStage.
        if (this.state != 4) return;
        this.inOverlay = overlay;
        if (this.inOverlay) {
            this.menuStage.activate();
            // The overlay's own soft keys (select, exit) replace those of the screen below.
            this.menuStage.refresh();
        } else {
            // Closing silences everything and restarts the same sound that playTrack plays.
            Resources.stopAll();
            Resources.playSound(9, 0);
        }
    }

    public abstract void onResult(int[] result);

    public abstract int countSecondarySteps();

    public abstract int countPrimarySteps();

    public abstract void loadSecondaryStep(int index);

    public abstract void loadPrimaryStep(int index);

    public abstract int tickMenu(int dt);

    public abstract int tickPlay(int dt);

    public abstract void paintGame(Graphics g);

    public abstract void paintMenu(Graphics g);

    public abstract void onPlayKey(int type, int code);

    public abstract void onMenuKey(int type, int code);

    public abstract void reset();

    public abstract void onEnterStage(Menu stage, int id);

    public abstract void onLeaveStage(Menu stage, int id);

    public abstract void layoutStage(int[] offsets, Menu stage);

    public static void paintBackground(Graphics g) {
        Menu.drawGradient(g, 0, 0, Resources.getWidth(), Resources.getHeight(), 11890982, 9913351, 4);
    }

    public void playTrack() {
        Resources.playSound(9, 0);
    }

    public void initStage() {
        // The single item gets id 100, which update treats as close; the subclass adds its items
        // through onEnterStage with id 7, and the panel size matches what paint uses to centre it.
        this.menuStage = new Menu();
        this.menuStage.setGrid(0, 20, 0);
        this.menuStage.setTitle(Resources.getText(377), (Image) null, 1);
        this.menuStage.addItem(0, 0, Resources.getText(369), (Image[]) null, 100);
        onEnterStage(this.menuStage, 7);
        this.menuStage.setProperty(0, 0);
        this.menuStage.setProperty(13, 1);
        AssetRegistry.addVolumeSlider(this.menuStage);
        this.menuStage.setPosition(AssetRegistry.panelWidth, AssetRegistry.panelHeight);
    }

    public abstract int takeReward();

    public abstract int getScoreTotal();

    public final boolean isInMenu() {
        return (this.state == 2);
    }

    public abstract int getItemCount();

    public abstract void paintScore(Graphics g, int index);

    public abstract void onProgress(int index, int dir);

    public abstract void onStatsKey(int index, int type, int code);

    public abstract void wipeProgress();

    public void onSelectionChanged(int index) {}

    public final void enterSelection(int index, boolean fromMenu)
    {
        if (fromMenu) {
            previousState = this.state;
            if (titleSprite == null) {
                titleSprite = new Sprite(Sprite.loadImage(262154), false);
            }
            if (valueSprite == null) {
                valueSprite = new Sprite(Sprite.loadImage(262152), false);
            }
        }
        this.state = 5;
        selectedIndex = index;
        onSelectionChanged(selectedIndex);
        Resources.stopAll();
        Resources.playSound(10, 0);
        if (getItemCount() > 1) {
            Resources.playSound(12, 0);
        }
    }

    public final void drawBarChart(Graphics g, int x, int y, int w, int h, int[] values) {
        try {
            // Insets 10 pixels on each side; too small an area draws nothing.
            w -= 20;
            h -= 20;
            if (w < 0 || h < 0) {
                return;
            }
            x += 10;
            y += 10;
            boolean empty = true;
            if (values != null && values.length > 0) {
                // Each value gets one slot of equal width; bars are scaled to the largest value.
                // With h = 100 and values {5, 10}, the bars are 50 and 100 high and pct is 50 and
                // 100, which sets how far each bar's top colour is blended.
                int barWidth = (w - 2) / values.length;
                int maxVal = 0;
                for (int i = 0; i < values.length; i++) {
                    if (values[i] > maxVal) {
                        maxVal = values[i];
                    }
                }
                if (maxVal > 0) {
                    empty = false;
                    g.setColor(8816652);
                    g.fillRect(x, y, w, h);
                    for (int i = 0; i < values.length; i++) {
                        int barHeight = values[i] * h / maxVal;
                        int pct = values[i] * 100 / maxVal;
                        g.setColor(8138245);
                        // Two one-pixel columns at the right of each slot draw a shade next to the
                        // bar.
                        g.fillRect(x + i * barWidth + barWidth, y + h - barHeight, 1, barHeight);
                        g.fillRect(x + i * barWidth + barWidth + 1, y + h - barHeight + 1, 1, barHeight - 1);
                        Menu.drawGradient(g, x + 5 + i * barWidth, y + h - barHeight,
                            barWidth - 5, barHeight,
                            blendColor(16760832, 13535795, pct), 13535795, 2);
                    }
                    g.setColor(5578241);
                    g.fillRect(x, y, 2, h);
                    g.fillRect(x, y + h - 2, w, 2);
                    g.fillArc(x - 9, y - 15, 20, 20, 250, 40);
                    g.fillArc(x + w - 5, y + h - 11, 20, 20, 160, 40);
                    if (titleSprite != null && valueSprite != null) {
                        titleSprite.draw(g, x + w + 8, y + h - 1);
                        valueSprite.draw(g, x + valueSprite.getRefX() - 3, y - 16 - 0);
                    }
                }
            }
            // Reached when values is null or empty or no value is positive.
            if (empty) {
                g.setColor(0);
                AssetRegistry.smallFont.drawString(g, chartTitle, x + (w >> 1), y + (h >> 1) - AssetRegistry.smallFont.getHeight(), 17);
            }
        } catch (Exception e) {
            return;
        }
    }

    // Mixes two RGB colours; percent is the weight of color1.
    public static int blendColor(int color1, int color2, int percent) {
        // Percent should lie from 0 to 100; 98 gives alpha 250 and invAlpha 6. Red and blue are 16
        // bits apart, so one multiply handles both, and the masks drop the bits that carry between
        // channels. Blending red with blue at 50 gives alpha 128 and the result 0x7F007F.
        int alpha = (percent << 8) / 100;
        int invAlpha = 256 - alpha;
        int rb = (color1 & 0xFF00FF) * alpha + (color2 & 0xFF00FF) * invAlpha;
        rb >>= 8;
        int g = (color1 & 0xFF00) * alpha + (color2 & 0xFF00) * invAlpha;
        g >>= 8;
        return (rb & 0xFF00FF) | (g & 0xFF00);
    }

    public final void drawPieChart(Graphics g, int x, int y, int w, int h, int[] values, String[] labels) {
        try {
            y -= 2;
            h -= 10;
            // The circle's diameter is the smaller side, less 20, rounded up to an even number so
            // the halves used below are exact.
            int size = (h < w) ? h : w;
            size -= 20;
            size += (size % 2);
            if (size < 0) return;

            int cx = x + (w >> 1);
            int cy = y + (h >> 1);
            int total = 0;
            for (int i = 0; i < values.length; i++) {
                total += values[i];
            }
            // Scaling the sum by 100 matches the values times 100 below, so each arc works out as
            // value times 360 over the sum: {1, 1, 1} gives 120 degrees each.
            total *= 100;
            boolean empty = (values == null || values.length <= 0 || total <= 0);
            if (empty) {
                h += 10;
                g.setColor(0);
                AssetRegistry.smallFont.drawString(g, chartTitle, x + (w >> 1), y + (h >> 1) - AssetRegistry.smallFont.getHeight(), 17);
                return;
            }

            g.setColor(5578241);
            g.fillArc(cx - (size >> 1), cy - (size >> 1), size, size, 0, 360);
            // The highlighted slice advances every 1500 time units.
            int selected = (animTime / 1500) % values.length;
            int startAngle = 0;
            int radius = size - 4;
            int selR = 0, selStart = 0, selArc = 0, selColor = 0;
            int lastNonZero = 0;
            int i;
            for (i = 0; i < values.length; i++) {
                if (values[i] > 0) lastNonZero = i;
            }
            for (i = 0; i < values.length; i++) {
                int arc = values[i] * 100 * 360 / total;
                // The last positive slice takes whatever angle is left, so truncation leaves no
                // gap: {1, 2} gives 120 and then 240.
                if (i == lastNonZero) arc = 360 - startAngle;
                // The highlighted slice is drawn 14 pixels wider in diameter and is kept back to
                // be painted after the others so it lies on top.
                int growth = (i == selected) ? 7 : 0;
                int cr = radius + (growth << 1);
                int color = pieColors[i];
                if (arc > 0 && selected != i) {
                    int r = cr;
                    while (r > 0) {
                        g.setColor(color);
                        g.fillArc(cx - (r >> 1), cy - (r >> 1), r, r, startAngle, arc);
                        // Each ring 3 pixels smaller keeps 98 percent of the current colour, so a
                        // slice shades gradually toward its centre.
                        color = blendColor(color, 16777215, 98);
                        r -= 3;
                    }
                } else if (selected == i) {
                    selR = cr;
                    selStart = startAngle;
                    selArc = arc;
                    selColor = color;
                }
                startAngle += arc;
            }
            if (selArc > 0) {
                int r = selR;
                while (r > 0) {
                    g.setColor(selColor);
                    g.fillArc(cx - (r >> 1), cy - (r >> 1), r, r, selStart, selArc);
                    selColor = blendColor(selColor, 16777215, 98);
                    r -= 3;
                }
                g.setColor(selColor);
            }
            y += 2;
            g.setColor(5578241);
            g.fillRect(x + 5, y + h - 5, 10, 10);
            g.setColor(pieColors[selected]);
            g.fillRect(x + 7, y + h - 3, 6, 6);
            g.setColor(0);
            // The legend shows the highlighted slice's colour and label, so labels needs an entry
            // for each value.
            AssetRegistry.smallFont.drawString(g, labels[selected], x + 20, y + h - 5 - 5, 20);
        } catch (Exception e) {
            return;
        }
    }

    public final void onUpdateTick(int dt) {
        // The clock advances before the subclass hook runs, so onProgress sees this tick's
        // animation time.
        animTime += dt;
        onProgress(selectedIndex, dt);
    }

    public abstract void onExit();

    public static void initText()
    {
        chartTitle = Resources.getText(465);
    }

    public static int getCellWidth() {
        // Needs loadSprites to have run.
        return frameSpritesAlt[0].getWidth();
    }

    // 8-bit fixed-point helpers.
    public static final int mulFixed(int a, int b) {
        // Both operands have 8 fraction bits, so 1.5 (384) times 2.0 (512) gives 768, which is
        // 3.0; the raw product must fit in an int.
        return (a * b) >> 8;
    }

    public static final int fixedToInt(int v) {
        // Negative values round toward zero: -384 (-1.5) gives -1, where a plain shift would give
        // -2.
        if (v < 0) {
            return -((-v) >> 8);
        }
        return v >> 8;
    }

    public static final int intToFixed(int v) {
        if (v < 0) {
            return -((-v) << 8);
        }
        return v << 8;
    }

    /**
     * Text id that names a gap of the given number of days since the last visit, or -1 when the
     * gap is too small to mention (the caller then keeps the old day, so the gap keeps growing).
     */
    public static int dayMessageId(int days) {
        if (days >= 30) {
            return 724;
        }
        if (days >= 7) {
            return 723;
        }
        // Checked from the largest threshold down: 10 days yields 723, and 1 day yields -1.
        return days >= 2 ? 722 : -1;
    }
}
