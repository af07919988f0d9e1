import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite drawn from frame data. One data array (a "set") is laid out as:
 *
 *   d[0]           image ref: the image is resource 0x30000 | ref; -1 = no image, the parts are
 *                  drawn as filled rectangles in their own colour (placeholder art)
 *   d[1]           module count M, then M x (sx, sy, w, h): rectangles inside the image
 *   d[2 + 4M]      frame count F, then F absolute indexes of the frames inside d
 *   frame at s:    d[s] part count P, d[s + 1] duration in ms (<= 0 holds the frame),
 *                  then P x (dx, dy, module, transform, colour)
 *
 * dx, dy place a part's top-left corner relative to the reference point, which is the point
 * draw puts at (x, y). transform is a drawRegion transform (4..7 turn the module by 90 degrees).
 * colour is only used without an image: 0..7 pick a PALETTE entry, any other value is an RGB565
 * colour. On disk a set is stored as a block: u16 n, then the n shorts of d, big-endian.
 */
public final class Sprite {
    /** Images by resource id; a failed load keeps the id itself, so it is not retried per draw. */
    private static final Hashtable images = new Hashtable();
    /** Colours 0..7 (DCBlack's icon boxes use them): dark grey, white, green, gold, red, blue, brown, skin. */
    private static final int[] PALETTE = {0x404040, 0xF0F0F0, 0x3CA03C, 0xF0C030, 0xC83C3C, 0x3C5AC8, 0x8C5A2C, 0xF0C8A0};

    private final short[][] sets;
    private final boolean animated;
    /** Frame k lies in sets[frameSet[k]] at index frameStart[k]; the sets' frames run in order. */
    private final int[] frameSet;
    private final int[] frameStart;
    private int current;
    /**
     * Milliseconds spent in the current frame.
     */
    private int elapsed;
    /** Bounding box of frame boxFrame relative to the reference point (-1: not measured yet). */
    private int boxFrame = -1;
    private int minX;
    private int minY;
    private int maxX;
    private int maxY;

    public Sprite(short[] data, boolean animated) {
        this(new short[][]{data}, animated);
    }

    /** A null set (data that failed to load) adds no frames; a sprite without frames draws nothing. */
    public Sprite(short[][] sets, boolean animated) {
        // The arrays are kept, not copied, so later changes to them show up in draw.
        this.sets = sets;
        this.animated = animated;
        int total = 0;
        for (int s = 0; s < sets.length; s++) {
            total += frameCount(sets[s]);
        }
        frameSet = new int[total];
        frameStart = new int[total];
        int k = 0;
        for (int s = 0; s < sets.length; s++) {
            short[] d = sets[s];
            int count = frameCount(d);
            for (int i = 0; i < count; i++) {
                frameSet[k] = s;
                // The frame indexes follow the count at 2 + 4M. For example, with M = 2 the count
                // is at d[10] and frame 0's index is at d[11].
                frameStart[k] = d[3 + 4 * d[1] + i];
                k++;
            }
        }
    }

    private static int frameCount(short[] d) {
        // The frame count sits right after the module table.
        return d == null ? 0 : d[2 + 4 * d[1]];
    }

    /** The block at byteOffset of the sprite file 262200; null for the table's "none" (0 or -1). */
    public static short[] loadFrames(int byteOffset) {
        if (byteOffset <= 0) {
            return null;
        }
        return readBlock(262200, byteOffset);
    }

    /** The block a standalone resource holds at its start. */
    public static short[] loadImage(int resId) {
        return readBlock(resId, 0);
    }

    private static short[] readBlock(int resId, int offset) {
        DataInputStream in = Resources.openStream(resId);
        if (in == null) {
            return null;
        }
        try {
            // skip may stop short; a stream that will not skip is read through instead.
            while (offset > 0) {
                int skipped = (int) in.skip(offset);
                if (skipped <= 0) {
                    // Reading past the end throws EOFException, so a short file yields null.
                    in.readByte();
                    skipped = 1;
                }
                offset -= skipped;
            }
            // The length is a u16, so a block holds at most 65535 shorts.
            short[] d = new short[in.readUnsignedShort()];
            for (int i = 0; i < d.length; i++) {
                d[i] = in.readShort();
            }
            return d;
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    private static Image image(int ref) {
        if (ref == -1) {
            return null;
        }
        // Masking keeps a negative ref from sign-extending. For example, ref 5 becomes 0x30005.
        Integer key = new Integer(0x30000 | (ref & 0xFFFF));
        Object image = images.get(key);
        if (image == null) {
            image = Resources.loadImage(key.intValue());
            // Storing the key marks a failed load; the instanceof check below then returns null
            // without a retry.
            images.put(key, image != null ? image : key);
        }
        return image instanceof Image ? (Image) image : null;
    }

    /** Draws the current frame with its reference point at (x, y). */
    public void draw(Graphics g, int x, int y) {
        if (frameSet.length == 0) {
            return;
        }
        short[] d = sets[frameSet[current]];
        int s = frameStart[current];
        Image img = image(d[0]);
        // Each part takes 5 shorts after the two header shorts.
        int end = s + 2 + 5 * d[s];
        for (int p = s + 2; p < end; p += 5) {
            // Module i's sx, sy, w and h start at index 2 + 4i.
            int m = 2 + 4 * d[p + 2];
            int w = d[m + 2];
            int h = d[m + 3];
            int transform = d[p + 3];
            if (img != null) {
                g.drawRegion(img, d[m], d[m + 1], w, h, transform, x + d[p], y + d[p + 1], Graphics.TOP | Graphics.LEFT);
            } else {
                int c = d[p + 4] & 0xFFFF;
                // RGB565 is widened to 24 bits. For example, 0xF800 gives 0xF80000 and 0xFFFF
                // gives 0xF8FCF8. Values 0..7 go to the palette instead.
                g.setColor(c < 8 ? PALETTE[c] : (c & 0xF800) << 8 | (c & 0x7E0) << 5 | (c & 0x1F) << 3);
                if (transform >= 4) {
                    // A quarter turn swaps width and height.
                    g.fillRect(x + d[p], y + d[p + 1], h, w);
                } else {
                    g.fillRect(x + d[p], y + d[p + 1], w, h);
                }
            }
        }
    }

    /** Measures the current frame's parts once; a frame without parts measures 0 everywhere. */
    private void measure() {
        // The box is cached by frame index and is measured again only after the frame changes.
        if (boxFrame == current) {
            return;
        }
        boxFrame = current;
        minX = minY = maxX = maxY = 0;
        if (frameSet.length == 0) {
            return;
        }
        short[] d = sets[frameSet[current]];
        int s = frameStart[current];
        int end = s + 2 + 5 * d[s];
        for (int p = s + 2; p < end; p += 5) {
            int m = 2 + 4 * d[p + 2];
            int w = d[m + 2];
            int h = d[m + 3];
            if (d[p + 3] >= 4) {
                w = d[m + 3];
                h = d[m + 2];
            }
            // The first part seeds the box, so a frame lying wholly to one side of the reference
            // point does not keep the 0 from the reset.
            if (p == s + 2 || d[p] < minX) {
                minX = d[p];
            }
            if (p == s + 2 || d[p + 1] < minY) {
                minY = d[p + 1];
            }
            if (p == s + 2 || d[p] + w > maxX) {
                maxX = d[p] + w;
            }
            if (p == s + 2 || d[p + 1] + h > maxY) {
                maxY = d[p + 1] + h;
            }
        }
    }

    /** Distance from the left edge of the current frame to the reference point. */
    public int getRefX() {
        measure();
        // For example, a frame reaching 8 pixels left of the reference point gives 8.
        return -minX;
    }

    /** Distance from the top edge of the current frame to the reference point. */
    public int getRefY() {
        measure();
        return -minY;
    }

    public int getWidth() {
        measure();
        return maxX - minX;
    }

    public int getHeight() {
        measure();
        return maxY - minY;
    }

    /** Shows frame n (wrapped to the frame count) and restarts its time. */
    public void setFrame(int n) {
        int total = frameSet.length;
        if (total == 0) {
            return;
        }
        // Negative n wraps too. For example, -1 with 4 frames gives frame 3.
        current = (n % total + total) % total;
        elapsed = 0;
    }

    /** Advances an animated sprite by ms; frames with no duration hold. */
    public void tick(int ms) {
        // A static sprite, or one with a single frame, never advances.
        if (!animated || frameSet.length <= 1) {
            return;
        }
        elapsed += ms;
        int duration;
        // A long tick can pass several frames and carries the remainder. For example, with 100 ms
        // frames a 250 ms tick moves two frames and leaves 50. A frame with no duration stops the
        // loop.
        while ((duration = sets[frameSet[current]][frameStart[current] + 1]) > 0 && elapsed >= duration) {
            elapsed -= duration;
            current = (current + 1) % frameSet.length;
        }
    }

    /** The data array holding the current frame (null without frames). */
    public short[] getFrameData() {
        return frameSet.length == 0 ? null : sets[frameSet[current]];
    }

    /** Index of the current frame's part count inside getFrameData(). */
    public int getFrameStart() {
        return frameSet.length == 0 ? 0 : frameStart[current];
    }
}
