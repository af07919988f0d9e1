import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * UI painter. Handles font management, clipping, text layout,
 * image panels, gradients, and rotated fills.
 */
public final class UiPainter {

    /** Drawing context — set per-frame before any draw calls. */
    public Graphics graphics;
    public int width, height;

    // Font pixel height caches, computed in init()
    public static int fontHeight;
    public static int lineHeight;

    static {
        // Color table, never read
        int[] palette = {
            0xFF0000, 0x00FF00, 0x0000FF,
            0xFFFF00, 0xFF00FF, 0x00FFFF,
            0xC00000, 0x00C000, 0x0000C0,
            0xC0C000, 0xC000C0, 0x00C0C0
        };
    }

    // Font slots
    public static final int FONT_PLAIN = 0;
    public static final int FONT_BOLD = 1;

    /** Custom fonts. */
    public static FontWrapper[] customFonts;
    /** System fonts fallback. */
    public static Font[] fonts;

    /** Pre-allocated rect buffer for layout calculations. */
    public static int[] rect = new int[4];

    // Clip stack for nested clip save/restore
    private int clipDepth;
    private int[][] clipStack = new int[10][4];

    /** Loaded sprite pages. */
    public static Sprite[] pages;

    // Pre-loaded images by ID
    public static Image[] images;
    public static int[] imageIds;
    private static int[] pageOffsets;

    /** UiPainter — null constructor, set graphics via reset(). */
    public UiPainter() {}

    public UiPainter(Graphics g, int w, int h) {
        this.graphics = g;
        this.width = w;
        this.height = h;
    }

    /** Reset for a new frame with new graphics context. */
    public final void reset(Graphics g, int w, int h) {
        this.graphics = g;
        this.width = w;
        this.height = h;
        // Resetting depth drops any clip left pushed by an unfinished frame.
        this.clipDepth = 0;
    }

    /** Push current clip rect onto stack. */
    public final void pushClip() {
        // No bound check; more than 10 nested pushes overflow clipStack, and every push needs a
        // matching popClip.
        int i = clipDepth++;
        clipStack[i][0] = graphics.getClipX();
        clipStack[i][1] = graphics.getClipY();
        clipStack[i][2] = graphics.getClipWidth();
        clipStack[i][3] = graphics.getClipHeight();
    }

    /** Pop clip rect from stack and restore. */
    public final void popClip() {
        // Popping with no prior push makes the index negative and throws.
        int i = --clipDepth;
        graphics.setClip(clipStack[i][0], clipStack[i][1], clipStack[i][2], clipStack[i][3]);
    }

    /** Clamp and set clip to screen bounds. Returns false if clip is empty. */
    private boolean clipToBounds(int x, int y, int w, int h) {
        // A negative origin is moved to 0 and the size cut by the same amount, e.g. x=-5, w=20
        // gives x=0, w=15.
        if (x < 0) { w += x; x = 0; }
        if (y < 0) { h += y; y = 0; }
        if (x + w > width) w = width - x;
        if (y + h > height) h = height - y;
        graphics.setClip(x, y, w, h);
        // The clip is set even when empty; the caller must skip drawing on false.
        return w > 0 && h > 0;
    }

    /** Intersect current clip with a new rect. */
    public final void intersectClip(int x, int y, int w, int h) {
        int newW, newH;
        // dx > 0 means the current clip starts right of x, so the new rect is cut to start there
        // and may keep the whole current width.
        int dx = graphics.getClipX() - x;
        if (dx > 0) {
            x += dx;
            w -= dx;
            newW = graphics.getClipWidth();
        } else {
            // Otherwise the new rect starts inside the clip and only clip width minus the offset
            // remains to its right.
            newW = graphics.getClipWidth() + dx;
        }
        int dy = graphics.getClipY() - y;
        if (dy > 0) {
            y += dy;
            h -= dy;
            newH = graphics.getClipHeight();
        } else {
            newH = graphics.getClipHeight() + dy;
        }
        int excess = w - newW;
        if (excess > 0) w -= excess;
        excess = h - newH;
        if (excess > 0) h -= excess;
        // An empty intersection sets a zero clip so later draws show nothing.
        if (w <= 0 || h <= 0) {
            graphics.setClip(0, 0, 0, 0);
        } else {
            graphics.setClip(x, y, w, h);
        }
    }

    /** Initialize font caches from custom fonts or system defaults. */
    public static final void init(int imageCount) {
        // Only both custom fonts together are used; otherwise the text helpers draw with the
        // system fonts.
        if (AssetRegistry.smallFont != null && AssetRegistry.bigFont != null) {
            if (customFonts == null) {
                customFonts = new FontWrapper[2];
                customFonts[FONT_PLAIN] = AssetRegistry.smallFont;
                customFonts[FONT_BOLD] = AssetRegistry.bigFont;
            }
        } else if (fonts == null) {
            fonts = new Font[2];
            fonts[FONT_PLAIN] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            fonts[FONT_BOLD] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            customFonts = new FontWrapper[] { new FontWrapper(fonts[FONT_PLAIN]), new FontWrapper(fonts[FONT_BOLD]) };
        }
        // fontHeight holds the bold height and lineHeight the plain height, which drawMultiline
        // uses for line spacing.
        fontHeight = getFontHeight(FONT_BOLD);
        lineHeight = getFontHeight(FONT_PLAIN);
        if (imageCount > 0) {
            // A count of zero or less keeps any previous images array.
            images = new Image[imageCount];
        }
    }

    /** Load a single image by index. Skips if already loaded or ID is negative. */
    public static void loadImage(int index) {
        // imageIds must be set before this; a negative ID marks a slot that is never loaded.
        if (images[index] == null && imageIds[index] >= 0) {
            images[index] = Resources.loadImage(imageIds[index]);
        }
    }

    /**
     * Lazy-load a sprite page. Loads the offset table on first call,
     * then loads individual pages on demand.
     */
    public static void loadPage(int pageIndex) {
        if (pageIndex == 0) {
            if (pages == null) {
                // Slot 0 is never a page; pages 1 to 256 read their offsets from the stream in
                // order.
                pages = new Sprite[257];
                pageOffsets = new int[257];
                DataInputStream in = Resources.openStream(262200);
                try {
                    for (int i = 1; i < 257; i++) {
                        pageOffsets[i] = in.readInt();
                    }
                    in.close();
                    return;
                } catch (IOException e) {
                    // Read failed — remaining offsets stay zero
                    return;
                }
            }
        } else if (pageOffsets != null && pages != null && pages[pageIndex] == null) {
            pages[pageIndex] = new Sprite(Sprite.loadFrames(pageOffsets[pageIndex]), true);
            if (pageIndex == 256) {
                // Loading page 256 drops the offset table, so lower pages not yet loaded can no
                // longer load.
                pageOffsets = null; // Last page loaded, free offset table
            }
        }
    }

    // --- Text rendering ---

    /** Get font pixel height for the given font index. */
    public static final int getFontHeight(int fontIndex) {
        return customFonts[fontIndex].getHeight();
    }

    /** Get character pixel width. */
    public static final int getCharWidth(char c, int fontIndex) {
        return customFonts[fontIndex].charWidth(c);
    }

    /** Get string pixel width. */
    public static final int getStringWidth(String s, int fontIndex) {
        return customFonts[fontIndex].stringWidth(s);
    }

    /** Word-wrap text to the given pixel width. */
    public static final String[] wrapText(String text, int maxWidth, int fontIndex) {
        return Menu.wrapText(text, customFonts[fontIndex], maxWidth);
    }

    /** Draw a single character. */
    public final void drawChar(char c, int x, int y, int fontIndex) {
        // 20 is TOP|LEFT in the Graphics anchor constants.
        customFonts[fontIndex].drawChar(graphics, c, x, y, 20);
    }

    /** Draw text at (x,y) with alignment flags (VCENTER flag is stripped and applied as vertical offset). */
    public final void drawText(String text, int x, int y, int fontIndex, int align) {
        if ((align & Graphics.VCENTER) != 0) {
            align &= ~Graphics.VCENTER;
            // Vertical centering is done by hand, moving up half the font height, since the anchor
            // then falls back to TOP.
            y -= getFontHeight(fontIndex) / 2;
        }
        int anchor = normalizeAlign(align);
        customFonts[fontIndex].drawString(graphics, text, x, y, anchor);
    }

    /** Draw text at (x,y) with TOP|LEFT alignment. */
    public final void drawTextAt(String text, int x, int y, int fontIndex) {
        drawText(text, x, y, fontIndex, 20);
    }

    /** Draw text aligned within the painter bounds. */
    public final void drawTextInRect(String text, int x, int y, int fontIndex, int align) {
        int w = getStringWidth(text, fontIndex);
        int h = getFontHeight(fontIndex);
        // Text is aligned within the whole painter area offset by (x, y), not within a given box.
        layoutRect(rect, x, y, w, h, 0, align);
        drawText(text, rect[0], rect[1], fontIndex, 20);
    }

    // --- Layout helpers ---

    /**
     * Layout a rectangle within the painter's bounds using alignment flags.
     * Writes result directly into the provided rect array as {x, y, w, h}.
     * Flags: LEFT/RIGHT/HCENTER, TOP/BOTTOM/VCENTER.
     * @param margin margin from the edge for LEFT/RIGHT and TOP/BOTTOM alignment
     */
    private void layoutRect(int[] out, int x, int y, int w, int h,
                             int margin, int align) {
        out[2] = w;
        out[3] = h;
        int fx;
        int dx = width - w;
        // HCENTER wins over RIGHT, and LEFT is the default; the same order holds vertically.
        if ((align & Graphics.HCENTER) != 0) fx = x + (dx / 2);
        else if ((align & Graphics.RIGHT) != 0) fx = x + (dx - margin);
        else fx = x + margin;
        int dy = height - h;
        int fy;
        if ((align & Graphics.VCENTER) != 0) fy = y + (dy / 2);
        else if ((align & Graphics.BOTTOM) != 0) fy = y + (dy - margin);
        else fy = y + margin;
        out[0] = fx;
        out[1] = fy;
    }

    /** Scale rectangle from center by a factor (8192 = 100%). */
    private static void scaleRect(int[] r, int percent8192) {
        // Scaling by 4096 halves a 100x40 rect to 50x20 and moves its origin by (25, 10) so it
        // keeps its center.
        int newW = r[2] * percent8192 / 8192;
        int newH = r[3] * percent8192 / 8192;
        r[0] += (r[2] - newW) / 2;  // center horizontally
        r[1] += (r[3] - newH) / 2;  // center vertically
        r[2] = newW;
        r[3] = newH;
    }

    /** Default a missing horizontal anchor to LEFT and a missing vertical anchor to TOP. */
    private static int normalizeAlign(int align) {
        if ((align & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) align |= Graphics.LEFT;
        if ((align & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER | Graphics.BASELINE)) == 0) align |= Graphics.TOP;
        return align;
    }

    // --- Fill helpers ---

    /** Fill rect with solid color, using direct graphics for ARGB. */
    private void fillRectColor(int x, int y, int w, int h, int color) {
        // Colors with no alpha byte use the plain setColor; any alpha goes through Nokia's
        // DirectGraphics.
        if ((color & 0xFF000000) == 0) {
            graphics.setColor(color);
            graphics.fillRect(x, y, w, h);
            return;
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
        dg.setARGBColor(color);
        graphics.fillRect(x, y, w, h);
    }

    /** Fill rect from layoutRect output: {x, y, w, h} at indices 0,1,2,3. */
    public final void fillRect(int[] r, int rgb) {
        graphics.setColor(rgb);
        graphics.fillRect(r[0], r[1], r[2], r[3]);
    }

    /** Fill current clip with color. */
    public final void fillClip(int rgb) {
        graphics.setColor(rgb);
        graphics.fillRect(graphics.getClipX(), graphics.getClipY(),
                         graphics.getClipWidth(), graphics.getClipHeight());
    }

    /** Draw a triangle of scan lines at origin, rotated to the given direction. */
    public final void drawFan(int originX, int originY, int totalLines, int color, int dir) {
        graphics.setColor(color);
        for (int i = 0; i < totalLines; i++) {
            // Line i is 2i+1 long and offset by -i, so the lines widen by one pixel per side
            // toward the base.
            fillRotatedRect(-i, -(totalLines / 2) + i, 1 + (i * 2), 1, originX, originY, dir);
        }
    }

    /** Filled rect rotated by dir around center (cx, cy). */
    private void fillRotatedRect(int x, int y, int w, int h, int cx, int cy, int dir) {
        int cos = MathUtil.DIR_X[dir];
        int sin = MathUtil.DIR_Y[dir];
        // Coordinates are rotated by table values; a negative result size is flipped below so
        // fillRect gets a positive width and height.
        int newX = cx + (((-cos) * y) - (sin * x));
        int newY = cy + ((cos * x) - (sin * y));
        int newW = ((-cos) * h) - (sin * w);
        int newH = (cos * w) - (sin * h);
        // A flipped span starts at its far edge plus one, so the same pixels are covered.
        if (newW < 0) { newX += newW + 1; newW = -newW; }
        if (newH < 0) { newY += newH + 1; newH = -newH; }
        graphics.fillRect(newX, newY, newW, newH);
    }

    // --- Layout composites ---

    /** Draw a label panel. */
    public final void drawLabel(int panelIdx, int x, int y, int w, int h, int color, String text) {
        drawLabelLines(panelIdx, x, y, w, h, color, new String[] {text});
    }

    /** Draw a multi-line label panel. */
    private void drawLabelLines(int panelIdx, int x, int y, int w, int h, int color, String[] lines) {
        drawMultiline(panelIdx, x, y, w, h, color, color, 0, lines);
    }

    /** Draw text lines centered in a panel. */
    public final void drawMultiline(int panelIdx, int x, int y, int w, int h,
                                     int topColor, int bottomColor, int inset, String[] lines) {
        // 9-patch panel background
        drawPanel(panelIdx, panelIdx + 1, x, y, w, h, topColor, bottomColor, inset, 8192);

        if (lines != null) {
            int count = lines.length;
            // Arithmetic shift binds after subtraction, so this is (h - lineHeight*count) / 2;
            // e.g. h=40, lineHeight=10, count=2 gives startY = y + 10. Lines overflowing h give a
            // negative offset and start above y.
            int startY = y + (h - (lineHeight * count) >> 1);
            for (int i = 0; i < count; i++) {
                String line = lines[i];
                // Each line is centered on its own width with the same shift precedence; lines
                // wider than w start left of x.
                int lx = x + (w - getStringWidth(line, FONT_PLAIN) >> 1);
                drawTextAt(line, lx, startY, FONT_PLAIN);
                startY += lineHeight;
            }
        }
    }

    /** Fullscreen vertical gradient. */
    public final void drawGradient(int rgbTop, int rgbBottom) {
        Menu.drawGradient(graphics, 0, 0, width, height, rgbTop, rgbBottom, 4);
    }

    // --- Image drawing ---

    /** Draw a loaded image at (x, y). */
    public final void drawImage(int imgIdx, int x, int y) {
        Image img = images[imgIdx];
        Resources.drawImage(graphics, img, x, y, 0);
    }

    /** Frame from a vertical strip. */
    public final void drawFrame(int imgIdx, int fw, int fh, int frame, int x, int y) {
        // Frames entirely off screen are skipped before any clip change.
        if (x + fw < 0 || y + fh < 0 || x >= width || y >= height) return;
        Image img = images[imgIdx];
        pushClip();
        // Frames run down columns first: col frames per column, the frame's column picked by
        // division and its row by remainder.
        int col = img.getHeight() / fh;
        int frameCol = frame / col;
        int frameRow = frame % col;
        intersectClip(x, y, fw, fh);
        Resources.drawImage(graphics, img, x - frameCol * fw, y - frameRow * fh, 0);
        popClip();
    }

    /** Frame from a vertical strip, with bounds clamping. */
    public final void drawFrameFitted(int imgIdx, int fw, int fh, int frame, int x, int y) {
        Image img = images[imgIdx];
        if (img == null) {
            // A missing image is stood in for by a filled cell colored from a seed built from
            // index and frame.
            fillCell(imgIdx, frame, x, y, fw, fh);
            return;
        }
        int col = img.getHeight() / fh;
        int frameCol = frame / col;
        int frameRow = frame % col;
        pushClip();
        if (clipToBounds(x, y, fw, fh)) {
            Resources.drawImage(graphics, img, x - frameCol * fw, y - frameRow * fh, 0);
        }
        popClip();
    }

    // --- 9-patch panel ---

    /**
     * 9-patch bordered panel, shrunk toward its center by scale (8192 = full size).
     * The inside is filled with a solid color or a vertical gradient, grown by inset.
     */
    public final void drawPanel(int cornerIdx, int edgeIdx,
                                 int x, int y, int w, int h, int topColor, int bottomColor, int inset, int scale) {
        Image corners = images[cornerIdx];
        Image edges = images[edgeIdx];

        if (scale < 0) scale = 0;
        else if (scale > 8192) scale = 8192;
        // Scale is 13-bit fixed point: scale 4096 on w=100 shrinks each side by 50*4096/8192 = 25,
        // leaving a 50-wide panel centered in the original.
        int shrinkX = (w / 2) * (8192 - scale) / 8192;
        int shrinkY = (h / 2) * (8192 - scale) / 8192;
        x += shrinkX;
        y += shrinkY;
        w -= 2 * shrinkX;
        h -= 2 * shrinkY;
        // The corner image holds two frames side by side; half its width is the square corner
        // size.
        int cs = corners.getWidth() / 2;
        int excess = h - cs * 2;
        // When the panel is shorter than two corner sizes it is grown back to 2*cs and moved up by
        // half the shortfall, so it stays centered vertically.
        if (excess < 0) { h += (-excess); y -= (-excess) / 2; }
        int innerX = x + cs - inset, innerY = y + cs - inset;
        // Inner height uses excess, so after the grow above a too-short panel gets an inner height
        // of only 2*inset.
        int innerW = w - 2 * cs + 2 * inset, innerH = excess + 2 * inset;
        if (topColor == bottomColor) fillRectColor(innerX, innerY, innerW, innerH, topColor);
        else Menu.drawGradient(graphics, innerX, innerY, innerW, innerH, topColor, bottomColor, 2);
        drawNinePatch(corners, edges, x, y, w, h);
    }

    /** Full-size panel filled with one color. */
    public final void drawPanelFull(int cornerIdx, int x, int y, int w, int h, int color) {
        drawPanel(cornerIdx, cornerIdx + 1, x, y, w, h, color, color, 0, 8192);
    }

    private static final int CORNER_FRAME_COUNT = 2;

    private void drawNinePatch(Image corners, Image edges, int x, int y, int w, int h) {
        int cw = corners.getWidth();
        int ch = corners.getHeight();
        int cs = cw / CORNER_FRAME_COUNT;
        // The part of the corner image below the top corner and above the bottom corner is the
        // vertical edge tile of height es.
        int es = corners.getHeight() - 2 * cs;
        int ew = edges.getWidth();
        // Panels smaller than two corners in either direction draw no border at all.
        if (w < cs * 2 || h < cs * 2) return;

        // Every setClip below replaces the caller's clip, so it is saved here and restored by the
        // popClip at the end.
        pushClip();

        // Corners
        graphics.setClip(x, y, cs, cs);
        Resources.drawImage(graphics, corners, x, y, 0);
        graphics.setClip(x + w - cs, y, cs, cs);
        // Drawing at x + w - cw puts the right half of the corner image inside the clip, giving
        // the right-hand corner frame.
        Resources.drawImage(graphics, corners, x + w - cw, y, 0);
        graphics.setClip(x, y + h - cs, cs, cs);
        Resources.drawImage(graphics, corners, x, y + h - ch, 0);
        graphics.setClip(x + w - cs, y + h - cs, cs, cs);
        Resources.drawImage(graphics, corners, x + w - cw, y + h - ch, 0);

        // Vertical edges
        int cx1 = y + cs;
        int cx2 = y + h - cs - es;
        int cy = cx1;
        // Full edge tiles are stamped while a whole tile still fits; the last, partial tile is
        // clipped to the remaining height below.
        while (cy < cx2) {
            graphics.setClip(x, cy, cs, es);
            // The image is offset by -cs so only its middle edge band lands in the clip.
            Resources.drawImage(graphics, corners, x, cy - cs, 0);
            graphics.setClip(x + w - cs, cy, cs, es);
            Resources.drawImage(graphics, corners, x + w - cw, cy - cs, 0);
            cy += es;
        }
        graphics.setClip(x, cy, cs, cx2 - cy + es);
        Resources.drawImage(graphics, corners, x, cy - cs, 0);
        graphics.setClip(x + w - cs, cy, cs, cx2 - cy + es);
        Resources.drawImage(graphics, corners, x + w - cw, cy - cs, 0);

        // Horizontal edges
        int ce = x + cs;
        int cw1 = x + w - cs - ew;
        int cx = ce;
        // Horizontal edges tile the edges image; the bottom edge draws it cs*2 higher so its lower
        // half falls in the clip.
        while (cx < cw1) {
            graphics.setClip(cx, y, ew, cs);
            Resources.drawImage(graphics, edges, cx, y, 0);
            graphics.setClip(cx, y + h - cs, ew, cs);
            Resources.drawImage(graphics, edges, cx, y + h - cs * 2, 0);
            cx += ew;
        }
        graphics.setClip(cx, y, cw1 - cx + ew, cs);
        Resources.drawImage(graphics, edges, cx, y, 0);
        graphics.setClip(cx, y + h - cs, cw1 - cx + ew, cs);
        Resources.drawImage(graphics, edges, cx, y + h - cs * 2, 0);

        popClip();
    }

    // --- UI components ---

    private void drawBorderBox(int x, int y, int w, int h) {
        // Vertical gradient background
        Menu.drawGradient(graphics, x, y, w, h, 10397814, 12632627, 4);
        // Border
        BaseScreen.drawFrame(graphics, x, y, w, h, 0);
    }

    public final void drawComponent(Menu comp, int x, int y, int align, int fill, int maxFill) {
        int cw = comp.width;
        int ch = comp.height;
        layoutRect(rect, x, y, cw, ch, 0, align);
        drawComponentPart(comp, rect, fill, maxFill);
    }

    /** Draws the box scaled by fill/maxFill; the component itself only once full. */
    private void drawComponentPart(Menu comp, int[] rect, int fill, int maxFill) {
        boolean partial = fill < maxFill;
        if (partial) {
            // fill*8192 may overflow for very large fill; maxFill must be nonzero.
            scaleRect(rect, fill * 8192 / maxFill);
        }
        // Boxes one pixel or less in either size are not drawn.
        if (rect[2] > 1 && rect[3] > 1) {
            drawBorderBox(rect[0], rect[1], rect[2], rect[3]);
        }
        if (!partial) {
            comp.drawAt(graphics, rect[0], rect[1]);
        }
    }

    // --- Image page cell ---

    private final void fillCell(int page, int cell, int x, int y, int w, int h) {
        // The same page and cell always seed the same color, so a cell keeps its color from frame
        // to frame.
        MathUtil.setSeedAndSkip(page * 256 + cell, 4);
        graphics.setColor(MathUtil.nextRandom(0xFFFFFF));
        graphics.fillRect(x, y, w, h);
    }
}
