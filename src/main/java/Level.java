/*
 * Builds and holds one level. load reads a map record stream into a 110-row object table kept in
 * row order, hands the tiles to a MapRenderer, thins the objects by score and unit mix, and then
 * gives spawn cells to the units. Slot 0 of the unit array holds DCBlack.player and the higher
 * slots hold computer or loaded players; unitCount includes slot 0. Score, stage and retry state
 * drive the target score, which is either a stored value on labelled levels or a sum of
 * thresholds. save and loadState use the same field order, and both leave slot 0 out of the
 * stream.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Level {
    /**
     * The row index is an object type. Column 1 is the type that addObject stores instead when the
     * object is active: 1 becomes 45, 9 becomes 10 and 27 becomes 39. Column 0 is what
     * getObjectType returns for that row. Row 0 is the only row with four entries.
     */
    public static final int[][] objectTable = {
        {0, 0, 0, 0},
        {1, 45},
        {2, 46},
        {3, 47},
        {4, 0},
        {5, 0},
        {6, 0},
        {7, 8},
        {8, 0},
        {33, 10},
        {34, 0},
        {35, 12},
        {36, 0},
        {37, 14},
        {38, 0},
        {39, 0},
        {40, 0},
        {41, 0},
        {9, 0},
        {10, 0},
        {11, 0},
        {12, 0},
        {13, 0},
        {14, 0},
        {15, 36},
        {16, 37},
        {17, 38},
        {21, 39},
        {25, 40},
        {26, 41},
        {22, 42},
        {23, 43},
        {24, 44},
        {52, 0},
        {53, 0},
        {54, 0},
        {18, 0},
        {19, 0},
        {20, 0},
        {27, 0},
        {31, 0},
        {32, 0},
        {28, 0},
        {29, 0},
        {30, 0},
        {246, 0},
        {247, 0},
        {248, 0},
        {42, 0},
        {43, 0},
        {44, 0},
        {45, 0},
        {46, 0},
        {47, 0},
        {48, 0},
        {49, 0},
        {50, 0},
        {51, 0},
        {255, 0},
        {256, 0}
    };

    /**
     * One row per map object, 110 in all. Column 0 is the type, where 0 means empty; 1 and 2 are
     * pixel x and y; 3 indexes applyDifficulty's variant table; 4 is the active flag (1 or 0); 5
     * is a bit mask of allowed variants; 6 is a threshold compared with the score percentage.
     */
    public int[][] cells;
    /**
     * For each spawn index the map declares, this holds the cell of the start object placed at
     * that spawn position; nextCell hands these out in order.
     */
    private int[] cellIndexes;
    /**
     * Fixed capacity of 20 units. Slot 0 is filled by load; higher slots are filled by initUnits,
     * loadUnit or loadState.
     */
    private Player[] units = new Player[20];
    /**
     * Counts slot 0 as well, so 1 means only the unit in slot 0.
     */
    public int unitCount = 1;
    public int score;
    public String label;
    public int stage = 1;
    /**
     * Target read back by loadState. getTargetScore returns it on labelled levels when
     * DCBlack.variant is not 1.
     */
    public int storedTarget;
    public String description;
    /**
     * Slot-cost tallies from countTypes; entries 1 to 3 weight the variant split in
     * applyDifficulty.
     */
    private int[] typeCounts;
    public int width;
    public int height;
    public MapRenderer renderer = new MapRenderer();
    private Image tileImage;
    public int tileOffsetX;
    public int tileOffsetY;
    private int retryCount;
    /**
     * Top-left pixel corners of tiles, set by map records of type 17, with room for 14 entries.
     */
    private int[][] spawnPoints = new int[14][2];
    private Sprite[] tileSet;
    public boolean showTour;
    public boolean changed;
    public boolean retryChecked;
    /**
     * Two random bits per cell, stored at 2i and 2i+1, written only for cells of type 18.
     */
    public byte[] cellFlags;
    public int slotCount;
    /**
     * Computer units made by initUnits beyond the first one; save drops them on labelled levels.
     */
    public int reservedUnits;
    /**
     * Read position in cellIndexes, advanced by nextCell.
     */
    private int cursor;

    /**
     * A count above zero creates computer units straight away; otherwise only slot 0 is counted.
     */
    public Level(int count) {
        this.cells = new int[110][7];
        if (count > 0) {
            this.initUnits(count);
        }
    }

    public Level(String label, int count) {
        this(count);
        this.label = label;
    }

    /**
     * Drops back to one counted unit and a blank 257-entry sprite table. Units in higher slots
     * stay in the array but are no longer counted.
     */
    public final void reset() {
        this.unitCount = 1;
        this.tileSet = new Sprite[0x101];
        this.description = "";
    }

    /**
     * The steps must run in this order. countTypes feeds applyDifficulty, tileImage must be set
     * before loadMap passes it to the renderer, and loadMap builds the cellIndexes that
     * assignUnitCells consumes.
     */
    public final void load(Sprite[] tileSet, Image image) {
        this.tileSet = tileSet;
        // Slot 0 is filled here with the shared player, so it must be in place before countTypes
        // reads every counted unit.
        this.units[0] = DCBlack.player;
        for (int i = 0; i < this.unitCount; i++) {
            this.units[i].sprites = tileSet;
        }
        this.countTypes();
        this.tileImage = image;
        DataInputStream stream = null;
        try {
            stream = Resources.openStream(0x10037);
            // Stage 1 reads map 0. Any failure while reading is swallowed, so the steps below run
            // on whatever loadMap had stored.
            this.loadMap(stream, this.stage - 1);
        } catch (Exception e) {
        } finally {
            if (stream != null) try { stream.close(); } catch (IOException e) {}
        }
        // Passes 110 so that the scan for the highest column-3 value covers every cell.
        this.applyDifficulty(110);
        this.assignUnitCells();
    }

    /**
     * Clears objects whose threshold is above the score percentage. It then picks a variant 0 to 2
     * for each column-3 value, in proportion to the unit slot-cost tallies, keeps only objects
     * whose mask allows that variant, and shifts listed types up by it.
     */
    private void applyDifficulty(int count) {
        int percent;
        if (this.getTargetScore() < 0) {
            percent = 100;
        } else {
            // A negative target counts as 100 percent, so every threshold up to 100 survives. For
            // example, a score of 300 against a target of 1000 gives 30, and a cell with threshold
            // 50 is cleared.
            percent = this.score * 100 / this.getTargetScore();
        }
        int maxStage = 0;
        for (int i = 0; i < count; i++) {
            if (this.cells[i][3] > maxStage) {
                maxStage = this.cells[i][3];
            }
        }
        for (int i = 0; i < 110; i++) {
            if (this.cells[i][6] > percent) {
                for (int j = 0; j < 7; j++) {
                    this.cells[i][j] = 0;
                }
            }
        }
        // Worked example: with tallies 2, 1 and 1 and a highest value of 3, total is 4 and the
        // shares are 2, 1 and 1. That gives variants {0, 0, 1, 2} for column-3 values 0 to 3.
        if (maxStage > 0) {
            int total = this.typeCounts[1] + this.typeCounts[2] + this.typeCounts[3];
            int share1 = this.typeCounts[1] * (maxStage + 1) / total;
            int share2 = this.typeCounts[2] * (maxStage + 1) / total;
            int share3 = this.typeCounts[3] * (maxStage + 1) / total;
            int[] variants = new int[maxStage + 1];
            for (int i = 0; i < share1; i++) {
                variants[i] = 0;
            }
            for (int i = share1; i < share1 + share2; i++) {
                variants[i] = 1;
            }
            // Entries left over by integer truncation keep the default 0.
            for (int i = share1 + share2; i < share1 + share2 + share3; i++) {
                variants[i] = 2;
            }
            for (int i = 0; i < count; i++) {
                if (this.cells[i][0] != 0) {
                    // The cell survives only if bit v of its mask is set, where v is the variant
                    // for its column-3 value. Mask 7 has all three bits set and so keeps any
                    // variant.
                    if ((this.cells[i][5] & 1 << variants[this.cells[i][3]]) == 1 << variants[this.cells[i][3]]) {
                        // Adding the variant turns a start object of type 1 into 1, 2 or 3, and an
                        // active one of type 45 into 45, 46 or 47.
                        if (this.cells[i][0] == 1 || this.cells[i][0] == 45 || this.cells[i][0] == 4 || this.cells[i][0] == 21 || this.cells[i][0] == 24 || this.cells[i][0] == 36 || this.cells[i][0] == 27 || this.cells[i][0] == 39 || this.cells[i][0] == 30 || this.cells[i][0] == 42 || this.cells[i][0] == 18) {
                            this.cells[i][0] = this.cells[i][0] + variants[this.cells[i][3]];
                        }
                    } else {
                        for (int j = 0; j < 7; j++) {
                            this.cells[i][j] = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the cells in order and counts start objects of types 1 to 3 and 45 to 47, active or
     * not. Each one found gives the next unit the next cellIndexes entry, which need not be the
     * cell just found. It stops once unitCount units are served.
     */
    public final void assignUnitCells() {
        this.cursor = 0;
        int unit = 0;
        for (int i = 0; i < this.cells.length && unit < this.unitCount; i++) {
            if (this.cells[i][0] == 1 || this.cells[i][0] == 45 || this.cells[i][0] == 2 || this.cells[i][0] == 46 || this.cells[i][0] == 3 || this.cells[i][0] == 47) {
                this.units[unit].cellIndex = this.nextCell();
                unit++;
            }
        }
    }

    /**
     * Fills slots 1 through count with computer players. Each gets a random 0 or 1 for slot 0, for
     * its variant and for slots 1 to 4. Sprites come from whatever tileSet holds at the time; load
     * sets them again for counted units.
     */
    public final void initUnits(int count) {
        this.unitCount = count;
        this.reservedUnits = Math.max(count - 1, 0);
        for (int i = 1; i < this.unitCount + 1; i++) {
            int slot0 = BaseScreen.nextRandom() % 2;
            this.units[i] = new Player("CPU", slot0, true);
            this.units[i].sprites = this.tileSet;
            int variant = BaseScreen.nextRandom() % 2;
            this.units[i].variant = variant;
            this.units[i].setSlotByValue(1, BaseScreen.nextRandom() % 2);
            this.units[i].setSlotByValue(2, BaseScreen.nextRandom() % 2);
            this.units[i].setSlotByValue(3, BaseScreen.nextRandom() % 2);
            this.units[i].setSlotByValue(4, BaseScreen.nextRandom() % 2);
        }
    }

    /**
     * Any index other than 0 makes unitCount one past it, so loading units in rising order leaves
     * every loaded slot counted.
     */
    public final void loadUnit(int index, String name, Hashtable hashtable, Vector vector) {
        if (index != 0) {
            this.unitCount = index + 1;
        }
        this.units[index] = new Player(name, 0, true);
        this.units[index].sprites = this.tileSet;
        this.units[index].fromMap(hashtable, vector, true);
    }

    // Stores an object in the first free cell, then moves it ahead of the first object lying further down (or at the same row but closer to the far map corner).
    private int addObject(int type, int x, int y, int stageValue, int slotValue, int flags, boolean active) {
        int i = 0;
        int insertAt = -1;
        // Distance to the far map corner, used to break ties between objects on the same row.
        int dist = distance(x, y, this.width * 24, this.height * 12);
        while (i < 109) {
            if (this.cells[i][0] != 0) {
                // insertAt records the first occupied cell that the new object must come before.
                // Example with corner (240, 96): a new object at (12, 54) scores 228 + 21 = 249.
                // An existing object at (120, 54) scores 120 + 21 = 141, so the new one goes
                // first.
                if (y < this.cells[i][2]) {
                    if (insertAt == -1) {
                        insertAt = i;
                    }
                } else if (y == this.cells[i][2] && dist > distance(this.cells[i][1], this.cells[i][2], this.width * 24, this.height * 12) && insertAt == -1) {
                    insertAt = i;
                }
                i++;
                continue;
            } else {
                if (active) {
                    this.cells[i][4] = 1;
                    // The replacement type from objectTable is written here and is also the type
                    // used at the insertion point below.
                    type = objectTable[type][1];
                } else {
                    this.cells[i][4] = 0;
                }
                this.cells[i][0] = type;
                this.cells[i][1] = x;
                this.cells[i][2] = y;
                this.cells[i][3] = stageValue;
                this.cells[i][5] = slotValue;
                this.cells[i][6] = flags;
                break;
            }
        }
        if (insertAt > -1) {
            // Copies each occupied cell down one row, down to insertAt + 1, then overwrites
            // insertAt. Cells past the newly filled free cell are empty and are skipped.
            for (int j = 109; j > insertAt; j--) {
                if (this.cells[j][0] != 0) {
                    for (int k = 0; k < 7; k++) {
                        this.cells[j][k] = this.cells[j - 1][k];
                    }
                }
            }
            this.cells[insertAt][0] = type;
            this.cells[insertAt][1] = x;
            this.cells[insertAt][2] = y;
            this.cells[insertAt][3] = stageValue;
            this.cells[insertAt][5] = slotValue;
            this.cells[insertAt][6] = flags;
            if (active) {
                this.cells[insertAt][4] = 1;
            } else {
                this.cells[insertAt][4] = 0;
            }
            return insertAt;
        }
        // The free cell used, or 109 when none of cells 0 to 108 was free.
        return i;
    }

    // Approximate distance: the larger axis delta plus half the smaller one.
    private static int distance(int x1, int y1, int x2, int y2) {
        int dx = Math.abs(x1 - x2);
        int dy = Math.abs(y1 - y2);
        // For dx 10 and dy 4 this gives 10 + 2 = 12, where the true distance is about 10.8.
        return Math.max(dx, dy) + (Math.min(dx, dy) >> 1);
    }

    /**
     * Advances every counted unit, including slot 0.
     */
    public final void tickUnits(int ticks) {
        for (int i = 0; i < this.unitCount; i++) {
            this.units[i].advanceTime(ticks);
        }
    }

    /**
     * Adds four tallies per unit, one each for the costs of slots 3, 4, 2 and 0. Each cost must be
     * 0 to 3 to fit the four-entry array.
     */
    private void countTypes() {
        if (this.typeCounts == null) {
            this.typeCounts = new int[4];
        }
        this.typeCounts[0] = 0;
        this.typeCounts[1] = 0;
        this.typeCounts[2] = 0;
        this.typeCounts[3] = 0;
        for (int i = 0; i < this.unitCount; i++) {
            this.typeCounts[this.units[i].getSlotCost(3)]++;
            this.typeCounts[this.units[i].getSlotCost(4)]++;
            this.typeCounts[this.units[i].getSlotCost(2)]++;
            this.typeCounts[this.units[i].getSlotCost(0)]++;
        }
    }

    /**
     * Writes score, target, stage, description, retry count and the unit count, then units 1
     * onward. Slot 0 is never written, and an IOException ends the write part way.
     */
    public final void save(DataOutputStream stream) {
        try {
            stream.writeInt(this.score);
            stream.writeInt(this.getTargetScore());
            stream.writeInt(this.stage);
            stream.writeUTF(this.description == null ? "" : this.description);
            stream.writeInt(this.retryCount);
            int count = this.unitCount - 1;
            // On labelled levels the reserved computer units are dropped, both from the stream and
            // from unitCount itself. This happens once, since reservedUnits becomes 0.
            if (this.hasLabel()) {
                count -= this.reservedUnits;
                this.unitCount -= this.reservedUnits;
                this.reservedUnits = 0;
            }
            stream.writeInt(count);
            for (int i = 0; i < count; i++) {
                this.units[i + 1].writeState(stream);
            }
            // Runs after unitCount may have shrunk, so the hub selection stays within the
            // remaining units.
            if (DCBlack.hub != null) {
                DCBlack.hub.clampSelection(this.unitCount);
            }
        } catch (IOException e) {
        }
    }

    /**
     * Reads fields in the order save writes them. The saved target goes to storedTarget. Slot 0 is
     * left untouched, and an IOException leaves fields read so far in place.
     */
    public final void loadState(DataInputStream stream) {
        try {
            this.score = stream.readInt();
            this.storedTarget = stream.readInt();
            this.stage = stream.readInt();
            this.description = stream.readUTF();
            this.retryCount = stream.readInt();
            int readInt = stream.readInt();
            this.unitCount = readInt + 1;
            // The restored units are the saved ones; computer units reserved by the constructor
            // are gone, and save must not take them off again.
            this.reservedUnits = 0;
            for (int i = 0; i < readInt; i++) {
                this.units[i + 1] = new Player();
                this.units[i + 1].sprites = this.tileSet;
                this.units[i + 1].readState(stream);
            }
            // Clears slots past the restored ones, so no leftover units from before the load
            // remain.
            for (int from = this.unitCount; from < 20; from++) {
                this.units[from] = null;
            }
        } catch (IOException e) {
        }
    }

    public final int getUnitX(int index) {
        // cellIndex must have been set by assignUnitCells.
        return this.cells[this.units[index].cellIndex][1];
    }

    public final int getUnitY(int index) {
        return this.cells[this.units[index].cellIndex][2];
    }

    /**
     * True when column 4 of the unit's cell is 1, meaning the start object was placed as active.
     */
    public final boolean isUnitActive(int index) {
        if (this.cells[this.units[index].cellIndex][4] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Looks up column 0 of the objectTable row at this index.
     */
    public static int getObjectType(int unitIndex) {
        return objectTable[unitIndex][0];
    }

    /**
     * The index must be below 14; entries that no type-17 record set stay at 0.
     */
    public final int getSpawnX(int index) {
        return this.spawnPoints[index][0];
    }

    public final int getSpawnY(int index) {
        return this.spawnPoints[index][1];
    }

    /**
     * Passing true allows a retry from the first count up; passing false needs more than one.
     * Unlabelled levels never allow a retry.
     */
    public final boolean canRetry(boolean setRetryCount) {
        if (setRetryCount) {
            if (this.hasLabel() && this.retryCount > 0) {
                return true;
            }
            return false;
        }
        if (this.hasLabel() && this.retryCount > 1) {
            return true;
        }
        return false;
    }

    /**
     * True resets the count, and false adds one to it.
     */
    public final void updateRetries(boolean setRetryCount) {
        if (!setRetryCount) {
            this.retryCount++;
        } else {
            this.retryCount = 0;
        }
    }

    public final Player getUnit(int index) {
        return this.units[index];
    }

    public final boolean isFinalStage() {
        if (this.stage == 5) {
            return true;
        }
        return false;
    }

    /**
     * While the target is -1, any score of zero or more counts as complete.
     */
    public final boolean isComplete() {
        if (this.score >= this.getTargetScore()) {
            return true;
        }
        return false;
    }

    /**
     * Negative once the score passes the target. With a -1 target it is -1 minus the score.
     */
    public final int getRemaining() {
        return this.getTargetScore() - this.score;
    }

    public final String getUnitName(int index) {
        return this.units[index].name;
    }

    public final boolean hasLabel() {
        if (this.label != null) {
            return true;
        }
        return false;
    }

    public final void addScore(int amount) {
        this.score += amount;
    }

    /**
     * Reads one map by index, builds the tile grid for the renderer, then turns each record into
     * cells through addObject, so the cells end up sorted. Finally it sets random flags on type-18
     * cells and finds the start cell for each spawn index.
     */
    private void loadMap(DataInputStream stream, int mapIndex) throws IOException {
        // Skips one leading byte, then the 4-byte offsets of earlier maps. The chosen map's offset
        // is counted from just after its own entry; for map 2 that means skipping 8 bytes, reading
        // the third int N and skipping N.
        stream.read();
        stream.skip(mapIndex * 4);
        stream.skip(stream.readInt());
        int readWidth = stream.read();
        int readHeight = stream.read();
        this.width = readWidth;
        this.height = readHeight;
        // 220 bytes gives two per cell for the 110 cells.
        this.cellFlags = new byte[220];
        // Gives a fresh, all-empty cell table so that objects from an earlier map do not carry
        // over.
        if (this.cells != null) {
            this.cells = (int[][]) null;
            this.cells = new int[110][7];
        }
        byte[] tiles = new byte[readWidth * readHeight];
        for (int i = 0; i < readWidth * readHeight; i++) {
            tiles[i] = stream.readByte();
        }
        this.tileOffsetX = Resources.getOffsetX();
        this.tileOffsetY = Resources.getOffsetY();
        this.renderer.setMap(this.tileImage, 24, 12, this.width, this.height, this.tileOffsetX, this.tileOffsetY, tiles);
        // Spawn slots read here size the arrays below; every type-4 record's index must be below
        // this count.
        this.slotCount = stream.read();
        this.cursor = 0;
        this.cellIndexes = new int[this.slotCount];
        int[] spawnX = new int[this.slotCount];
        int[] spawnY = new int[this.slotCount];
        short count = stream.readShort();
        for (int i = 0; i < count; i++) {
            // Each record starts with a byte that is not used, followed by its type byte.
            stream.read();
            int type = stream.read();
            switch (type) {
                case 0: {
                    stream.readInt();
                    stream.readInt();
                    break;
                }
                case 1: {
                    int col = stream.read();
                    int row = stream.read();
                    int dx = stream.readInt();
                    int dy = stream.readInt();
                    int flag = stream.read();
                    int variant = stream.read();
                    // Offsets keep only their sign, moving the object half a tile from the tile
                    // centre. For example, column 3, row 2 with dx -5 and dy 0 gives x 72 and y
                    // 30.
                    dx = dx != 0 ? (dx > 0 ? 12 : -12) : dx;
                    dy = dy != 0 ? (dy > 0 ? 6 : -6) : dy;
                    if (variant == 0) {
                        this.addObject(9, col * 24 + 12 + dx, row * 12 + 6 + dy, 0, 7, 0, flag == 1);
                        break;
                    }
                    this.addObject(11, col * 24 + 12 + dx, row * 12 + 6 + dy, 0, 7, 0, flag == 1);
                    break;
                }
                case 2: {
                    // Java evaluates arguments left to right, so the bytes are read as column,
                    // row, then the active flag.
                    this.addObject(13, stream.read() * 24 + 12, stream.read() * 12 + 6, 0, 7, 0, stream.read() == 1);
                    break;
                }
                case 3: {
                    int col = stream.read();
                    int row = stream.read();
                    int dx = stream.readInt();
                    int dy = stream.readInt();
                    int value = stream.readInt();
                    int id = stream.readInt();
                    int slotMask = stream.read();
                    dx = dx != 0 ? (dx > 0 ? 12 : -12) : dx;
                    dy = dy != 0 ? (dy > 0 ? 6 : -6) : dy;
                    this.addObject(4, col * 24 + 12 + dx, row * 12 + 6 + dy, value, slotMask, id, false);
                    break;
                }
                case 4: {
                    int col = stream.read();
                    int row = stream.read();
                    int dx = stream.readInt();
                    int dy = stream.readInt();
                    int flag = stream.read();
                    int value = stream.readInt();
                    int id = stream.readInt();
                    int index = stream.readInt();
                    dx = dx != 0 ? (dx > 0 ? 12 : -12) : dx;
                    dy = dy != 0 ? (dy > 0 ? 6 : -6) : dy;
                    // This position is kept per spawn index so that the end of loadMap can find
                    // the cell after sorting has moved it.
                    spawnX[index] = col * 24 + 12 + dx;
                    spawnY[index] = row * 12 + 6 + dy;
                    this.addObject(1, spawnX[index], spawnY[index], value, 7, id, flag == 1);
                    break;
                }
                case 5: {
                    int col = stream.read();
                    int row = stream.read();
                    int dx = stream.readInt();
                    int dy = stream.readInt();
                    int value = stream.readInt();
                    int id = stream.readInt();
                    dx = dx != 0 ? (dx > 0 ? 12 : -12) : dx;
                    dy = dy != 0 ? (dy > 0 ? 6 : -6) : dy;
                    this.addObject(18, col * 24 + 12 + dx, row * 12 + 6 + dy, value, 7, id, false);
                    break;
                }
                case 6: {
                    int col = stream.read();
                    int row = stream.read();
                    int dx = stream.readInt();
                    int dy = stream.readInt();
                    int flag = stream.read();
                    int value = stream.readInt();
                    int id = stream.readInt();
                    int variant = stream.read();
                    int slotMask = stream.read();
                    dx = dx != 0 ? (dx > 0 ? 12 : -12) : dx;
                    dy = dy != 0 ? (dy > 0 ? 6 : -6) : dy;
                    this.addObject(27 + variant, col * 24 + 12 + dx, row * 12 + 6 + dy, value, slotMask, id, flag == 1);
                    break;
                }
                case 7: {
                    int col = stream.read();
                    int row = stream.read();
                    int dx = stream.readInt();
                    int dy = stream.readInt();
                    int value = stream.readInt();
                    int id = stream.readInt();
                    int variant = stream.read();
                    int slotMask = stream.read();
                    dx = dx != 0 ? (dx > 0 ? 12 : -12) : dx;
                    dy = dy != 0 ? (dy > 0 ? 6 : -6) : dy;
                    this.addObject(21 + variant, col * 24 + 12 + dx, row * 12 + 6 + dy, value, slotMask, id, false);
                    break;
                }
                case 8: {
                    int col = stream.read();
                    int row = stream.read();
                    int dx = stream.readInt();
                    int dy = stream.readInt();
                    int flag = stream.read();
                    int value = stream.readInt();
                    int id = stream.readInt();
                    int variant = stream.read();
                    int slotMask = stream.read();
                    dx = dx != 0 ? (dx > 0 ? 12 : -12) : dx;
                    dy = dy != 0 ? (dy > 0 ? 6 : -6) : dy;
                    this.addObject(24 + variant, col * 24 + 12 + dx, row * 12 + 6 + dy, value, slotMask, id, flag == 1);
                    break;
                }
                case 9: {
                    int col = stream.read();
                    int row = stream.read();
                    int dx = stream.readInt();
                    int dy = stream.readInt();
                    int variant = stream.read();
                    dx = dx != 0 ? (dx > 0 ? 12 : -12) : dx;
                    dy = dy != 0 ? (dy > 0 ? 6 : -6) : dy;
                    this.addObject(15 + variant, col * 24 + 12 + dx, row * 12 + 6 + dy, 0, 7, 0, false);
                    break;
                }
                case 10: {
                    int col = stream.read();
                    int row = stream.read();
                    // This record keeps its flag ahead of the offsets, unlike the other record
                    // types.
                    int flag = stream.read();
                    int dx = stream.readInt();
                    int dy = stream.readInt();
                    dx = dx != 0 ? (dx > 0 ? 12 : -12) : dx;
                    dy = dy != 0 ? (dy > 0 ? 6 : -6) : dy;
                    this.addObject(7, col * 24 + 12 + dx, row * 12 + 6 + dy, 0, 7, 0, flag == 1);
                    break;
                }
                case 11: {
                    int col = stream.read();
                    int row = stream.read();
                    int dx = stream.readInt();
                    int dy = stream.readInt();
                    dx = dx != 0 ? (dx > 0 ? 12 : -12) : dx;
                    dy = dy != 0 ? (dy > 0 ? 6 : -6) : dy;
                    this.addObject(58, col * 24 + 12 + dx, row * 12 + 6 + dy, 0, 7, 0, false);
                    break;
                }
                case 12: {
                    int col = stream.read();
                    int row = stream.read();
                    int dx = stream.readInt();
                    int dy = stream.readInt();
                    dx = dx != 0 ? (dx > 0 ? 12 : -12) : dx;
                    dy = dy != 0 ? (dy > 0 ? 6 : -6) : dy;
                    this.addObject(59, col * 24 + 12 + dx, row * 12 + 6 + dy, 0, 7, 0, false);
                    break;
                }
                case 13: {
                    int col = stream.read();
                    int row = stream.read();
                    this.addObject(48 + stream.read(), col * 24 + 12, row * 12 + 6, 0, 7, 0, false);
                    break;
                }
                case 14: {
                    this.addObject(33, stream.read() * 24 + 12, stream.read() * 12 + 6, 0, 7, 0, false);
                    break;
                }
                case 15: {
                    this.addObject(34, stream.read() * 24 + 12, stream.read() * 12 + 6, 0, 7, 0, false);
                    break;
                }
                case 16: {
                    this.addObject(35, stream.read() * 24 + 12, stream.read() * 12 + 6, 0, 7, 0, false);
                    break;
                }
                case 17: {
                    int col = stream.read();
                    int row = stream.read();
                    int spawnIndex = stream.read();
                    // Stores the tile's top-left corner, not its centre as objects use.
                    this.spawnPoints[spawnIndex][0] = col * 24;
                    this.spawnPoints[spawnIndex][1] = row * 12;
                    break;
                }
                default:
                    // An unknown type stops the read. load swallows this, leaving the records
                    // before it in place.
                    throw new IllegalArgumentException(new StringBuffer().append("objectType == ").append(type).append(" not supported").toString());
            }
        }
        // Runs after every insertion, so the flags match the final cell positions.
        for (int i = 0; i < this.cells.length; i++) {
            if (this.cells[i][0] == 18) {
                int flagIndex = i * 2;
                for (int j = 0; j < 2; j++) {
                    this.cellFlags[flagIndex] = (byte) (BaseScreen.nextRandom() % 2);
                    flagIndex++;
                }
            }
        }
        // Matches by position because addObject may have shifted cells. When several cells share a
        // spawn position, the last one wins.
        for (int i = 0; i < this.cellIndexes.length; i++) {
            for (int j = 0; j < this.cells.length; j++) {
                if (this.cells[j][1] == spawnX[i] && this.cells[j][2] == spawnY[i]) {
                    this.cellIndexes[i] = j;
                }
            }
        }
    }

    /**
     * Outside stages 1 to 5 this returns -1. Otherwise it is the target minus the current stage's
     * threshold. For an unlabelled stage 2 that is threshold 0 plus threshold 1, since the target
     * adds thresholds 0 through 2.
     */
    public final int getScoreDelta() {
        if (this.stage <= 5 && this.stage > 0) {
            if (DCBlack.variant != 1 && this.hasLabel()) {
                return this.storedTarget - AssetRegistry.cashThresholds[this.stage];
            }
            return this.getTargetScore() - AssetRegistry.scoreThresholds[this.stage];
        }
        return -1;
    }

    /**
     * -1 serves as the no-target value. applyDifficulty then treats the score as 100 percent, and
     * isComplete returns true for any score of zero or more.
     */
    public final int getTargetScore() {
        if (DCBlack.variant != 1 && this.hasLabel()) {
            return this.storedTarget;
        }
        if (this.stage < 5) {
            int total = 0;
            for (int i = 0; i <= this.stage; i++) {
                total += AssetRegistry.scoreThresholds[i];
            }
            return total;
        }
        return -1;
    }

    /**
     * Callers must reset cursor first, as assignUnitCells does; more calls than slotCount run past
     * the array.
     */
    private int nextCell() {
        return this.cellIndexes[this.cursor++];
    }
}
