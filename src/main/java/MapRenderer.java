import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the ground layer of the town map: a row-major grid of tile indexes into a tile sheet.
 * Objects and residents on top are drawn by AssetRegistry.paintMap from Level.cells.
 */
public final class MapRenderer {
    /** Shown where the view runs past the map. */
    private static final int BACKGROUND = 0x3C7A32;

    private Image sheet;
    private int tileW;
    private int tileH;
    private int cols;
    private int rows;
    private int offX;
    private int offY;
    /** Tiles per sheet row and tiles in the sheet; 0 without a sheet. */
    private int sheetCols;
    private int sheetTiles;
    private byte[] tiles;

    /**
     * Index 255 (byte -1) marks an empty cell; an index the sheet does not hold, or any index
     * without a sheet, is drawn as a plain coloured rectangle.
     */
    public void setMap(Image sheet, int tileW, int tileH, int cols, int rows, int offX, int offY, byte[] tiles) {
        this.sheet = sheet;
        this.tileW = tileW;
        this.tileH = tileH;
        this.cols = cols;
        this.rows = rows;
        this.offX = offX;
        this.offY = offY;
        this.tiles = tiles;
        sheetCols = sheet != null ? sheet.getWidth() / tileW : 0;
        sheetTiles = sheet != null ? sheetCols * (sheet.getHeight() / tileH) : 0;
    }

    /** Fills (x, y, w, h) with the map as seen from map pixel (viewX, viewY). */
    public void draw(Graphics g, int x, int y, int w, int h, int viewX, int viewY) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.setColor(BACKGROUND);
        g.fillRect(x, y, w, h);
        if (tiles != null) {
            int c0 = Math.max(floorDiv(viewX - offX, tileW), 0);
            // Uses w - 1 to take the last visible pixel. When the view lies wholly off the map, c0
            // exceeds c1 and nothing is drawn.
            int c1 = Math.min(floorDiv(viewX - offX + w - 1, tileW), cols - 1);
            int r0 = Math.max(floorDiv(viewY - offY, tileH), 0);
            int r1 = Math.min(floorDiv(viewY - offY + h - 1, tileH), rows - 1);
            for (int r = r0; r <= r1; r++) {
                int py = y + r * tileH + offY - viewY;
                for (int c = c0; c <= c1; c++) {
                    // Masking makes the byte unsigned, so byte -1 reads as 255.
                    int index = tiles[r * cols + c] & 0xFF;
                    if (index == 0xFF) {
                        continue;
                    }
                    int px = x + c * tileW + offX - viewX;
                    if (index < sheetTiles) {
                        g.drawRegion(sheet, index % sheetCols * tileW, index / sheetCols * tileH, tileW, tileH, 0, px, py,
                                Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.setColor((index & 1) == 0 ? 0x5FA040 : 0x6BAF4B);
                        g.fillRect(px, py, tileW, tileH);
                    }
                }
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private static int floorDiv(int a, int b) {
        // Rounds toward negative infinity, unlike `/`: floorDiv(-1, 16) is -1 where -1 / 16 gives
        // 0, so a view left of or above the map still finds the right first column or row.
        return a >= 0 ? a / b : -((b - 1 - a) / b);
    }
}
