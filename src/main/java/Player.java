/*
 * Models one player's avatar: the items equipped in five slots, progress through an item table
 * that unlocks items as points arrive, per-tag counters, and unlock states used when two players
 * are compared. Points enter through advance or spendPoints, which pay down pendingCost for the
 * row at currentIndex; advanceToNext then moves on to the next named row, and rows reached are
 * counted in pendingCount until clearPending or saveSlots. State round-trips either through a
 * binary stream (writeState/readState, same field order) or through a keyed Hashtable
 * (toMap/fromMap). draw paints body and item tiles from the sprites array, which must be assigned
 * first. The flag bits, the name cache and the cached height are static and shared by every
 * instance.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Player {
    // base body tile ids, indexed by layer, generation and variant
    private static final int[][][] bodyTiles = {new int[][]{
            { 63, 65 },
            { 155, 157 }
        },
        new int[][]{
            { 59, 61 },
            { 151, 153 }
        },
        new int[][]{
            { 55, 57 },
            { 147, 149 }
        }};

    // string ids, one per slot
    private static final int[] slotNameIds = { 384, 385, 382, 383, 386 };

    // item table (10 columns)
    // column 0: stage at which the item can be reached
    // column 1: points needed to reach the item
    // column 2: name string id (generation 0)
    // column 3: tile id (generation 0), 0 if none
    // column 4: slot (generation 0)
    // column 5: value returned by getSlotCost (generation 0)
    // column 6: name string id (generation 1)
    // column 7: tile id (generation 1), 0 if none
    // column 8: slot (generation 1)
    // column 9: value returned by getSlotCost (generation 1)
    private static final int[][] itemTable = { new int[]{ 1, 0, 427, 0, 0, 1, 427, 0, 0, 2 },
            new int[]{ 1, 0, 407, 71, 1, 3, 448, 163, 1, 3 },
            new int[]{ 1, 0, 387, 97, 2, 3, 428, 189, 2, 1 },
            new int[]{ 1, 0, 397, 81, 3, 1, 438, 173, 3, 3 },
            new int[]{ 1, 0, 412, 117, 4, 3, 453, 209, 4, 1 },
            new int[]{ 1, 0, 417, 127, 0, 1, 417, 219, 0, 1 },
            new int[]{ 1, 315, 389, 101, 2, 1, 430, 193, 2, 1 },
            new int[]{ 1, 315, 396, 79, 3, 2, 437, 171, 3, 1 },
            new int[]{ 1, 400, 410, 77, 1, 1, 451, 169, 1, 3 },
            new int[]{ 1, 400, 411, 115, 4, 2, 452, 207, 4, 1 },
            new int[]{ 1, 400, 420, 133, 0, 1, 420, 225, 0, 1 },
            new int[]{ 1, 400, 392, 107, 2, 3, 433, 199, 2, 3 },
            new int[]{ 1, 400, 400, 87, 3, 1, 441, 179, 3, 1 },
            new int[]{ 2, 530, 408, 73, 1, 2, 449, 161, 1, 2 },
            new int[]{ 2, 530, 414, 121, 4, 1, 455, 213, 4, 3 },
            new int[]{ 2, 673, 402, 91, 3, 2, 443, 183, 3, 3 },
            new int[]{ 2, 673, 422, 137, 0, 2, 422, 229, 0, 2 },
            new int[]{ 2, 673, 391, 105, 2, 3, 432, 197, 2, 2 },
            new int[]{ 2, 673, 426, 145, 0, 2, 426, 237, 0, 2 },
            new int[]{ 2, 673, 398, 83, 3, 3, 439, 175, 3, 2 },
            new int[]{ 3, 660, 418, 129, 0, 3, 418, 221, 0, 3 },
            new int[]{ 3, 660, 409, 75, 1, 1, 450, 159, 1, 1 },
            new int[]{ 3, 842, 395, 113, 2, 2, 436, 205, 2, 1 },
            new int[]{ 3, 842, 403, 93, 3, 2, 444, 185, 3, 2 },
            new int[]{ 3, 842, 424, 141, 0, 3, 424, 233, 0, 3 },
            new int[]{ 3, 842, 390, 103, 2, 2, 431, 195, 2, 2 },
            new int[]{ 3, 842, 413, 119, 4, 3, 454, 211, 4, 3 },
            new int[]{ 4, 1320, 406, 69, 1, 2, 447, 165, 1, 2 },
            new int[]{ 4, 1320, 419, 131, 0, 2, 419, 223, 0, 2 },
            new int[]{ 4, 1685, 393, 109, 2, 2, 434, 201, 2, 3 },
            new int[]{ 4, 1685, 415, 123, 4, 2, 456, 215, 4, 2 },
            new int[]{ 4, 1685, 399, 85, 3, 1, 440, 177, 3, 1 },
            new int[]{ 4, 1685, 405, 67, 1, 3, 446, 167, 1, 1 },
            new int[]{ 4, 1685, 421, 135, 0, 2, 421, 227, 0, 2 },
            new int[]{ 5, 2640, 388, 99, 2, 1, 429, 191, 2, 3 },
            new int[]{ 5, 2640, 416, 125, 4, 1, 457, 217, 4, 2 },
            new int[]{ 5, 3370, 401, 89, 3, 3, 442, 181, 3, 3 },
            new int[]{ 5, 3370, 423, 139, 0, 1, 423, 231, 0, 1 },
            new int[]{ 5, 3370, 404, 95, 3, 3, 445, 187, 3, 2 },
            new int[]{ 5, 3370, 394, 111, 2, 1, 435, 203, 2, 2 },
            new int[]{ 5, 3370, 425, 143, 0, 3, 425, 235, 0, 3 }

    };

    // number of ints needed for one flag bit per item
    private static final int flagWords = (((Player) null).itemTable.length >> 5) + 1;

    // one flag bit per item
    private static int[] flagBits = new int[((Player) null).flagWords];

    // cached isNamed results: 0 unknown, 1 no name, 2 named
    private static byte checkCache[][];

    // sprite set for rendering
    public Sprite[] sprites;

    // item index equipped in each slot (5 slots)
    private int[] slots;

    // saved copy of the slots
    private int[] savedSlots;

    // index of the next item to reach, -1 when all are reached
    private int currentIndex;

    // points still needed to reach the current item
    public int pendingCost;

    // summed cost of earlier items covered by pendingCost
    public int carriedCost;

    // items reached since the last clearPending
    private int pendingCount;

    // false when loaded data was invalid; nothing is drawn then
    private boolean drawEnabled;

    // ids, one per unlock entry
    public static final int[] questionIds;

    // unlock states; entries 0-4 are rolled per comparison, the rest are saved
    private int[] unlocks;

    // current world, gives the stage and label
    public Level world;

    // cached height
    private static int cachedHeight;

    // player name
    public String name;

    // generation 0 or 1, selects the table columns; -1 if unknown
    public int generation;

    // player graphic name
    public String graphicName;

    public int cellIndex;

    // score as last received
    public int score;

    // accumulated points
    public int accumulated;

    // bonus points not yet added to accumulated
    public int pendingBonus;

    // inverse of isActive()
    private boolean inactive;

    // timer
    private long elapsedTicks;

    // random period of the position jitter
    private int jitterPeriod;

    // random period of the frame change
    private int animPeriod;

    // random animation frame
    private int animFrame;

    // random horizontal jitter
    private int jitterX;

    // random vertical jitter
    private int jitterY;

    // variant index into the body tile table
    public int variant;
    // Day of the last visit in whole days since the epoch; 0 means never stored.
    public int lastDay;

    // graphic render offset
    private short drawOffsetX;

    // graphic render offset
    private short drawOffsetY;

    // count per tag
    private Hashtable tagCounts;

    public int extraBonus;

    // unlock indices already returned by pickUnclaimedIndex
    private boolean claimed[];

    // sum of points passed to spendPoints
    public int totalAdvanced;

    // set when spendPoints was called
    public boolean dirty;

    static {
        // Holds 25 ids, the same count as the unlocks array and the claimed array built by
        // beginCompare.
        questionIds = new int[] { 710, 711, 712, 713, 714, 670, 672, 674, 676, 678, 680, 682, 684, 686, 688, 690, 692, 694, 696, 698, 700, 702, 704, 706,
                708 };
    }

    /**
     * generation must be set before advanceToNext runs here, because isNamed reads it to pick the
     * name column.
     */
    public Player(String name, int generation, boolean inactive) {
        drawEnabled = true;
        this.name = name;
        this.generation = generation;
        slots = new int[5];
        this.inactive = inactive;
        // Each instance gets its own random timings, so several avatars drawn together do not
        // jitter or animate in step; the & masks give animFrame 0 or 2 and jitterX, jitterY 0 or
        // 1.
        jitterPeriod = BaseScreen.nextRandom() % 1500 + 1500;
        animPeriod = BaseScreen.nextRandom() % 2000 + 200;
        animFrame = BaseScreen.nextRandom() & 2;
        jitterX = BaseScreen.nextRandom() & 1;
        jitterY = BaseScreen.nextRandom() & 1;
        variant = 0;
        // Column 4 holds the slot for generation 0; any other generation uses column 8.
        int i = generation == 0 ? 4 : 8;
        int j;
        for (j = 0; j < slots.length; j++)
            slots[j] = -1;

        // Equips, for each slot, the first table row whose slot column names it. For both
        // generations this gives slots {0,1,2,3,4}, because rows 0 to 4 hold slots 0 to 4 in
        // order. Every slot value in the column must be 0 to 4, or the array access throws.
        for (j = 0; j < itemTable.length; j++) {
            int categoryValue = itemTable[j][i];
            if (slots[categoryValue] == -1)
                slots[categoryValue] = j;
        }

        // currentIndex still holds its default 0, so the step starts at row 1, passes the
        // zero-cost rows 1 to 5 and stops at row 6 if its name is non-empty, leaving pendingCost
        // 315.
        advanceToNext();
        tagCounts = new Hashtable();
        // Entries 0 to 4 stay zero until rollUnlocks fills them; entries 5 to 24 are the saved
        // ones.
        unlocks = new int[25];
        graphicName = Resources.getText(613);
    }

    public Player() {
        this(null, 0, true);
    }

    /**
     * Writes the fields in exactly the order readState reads them, so any change must be made in
     * both methods. An IOException ends the write silently, leaving a partial record.
     */
    public final void writeState(DataOutputStream dataoutputstream) {
        try {
            dataoutputstream.writeInt(generation);
            dataoutputstream.writeInt(score);
            dataoutputstream.writeInt(accumulated);
            dataoutputstream.writeInt(pendingBonus);
            dataoutputstream.writeUTF(graphicName);
            dataoutputstream.writeBoolean(inactive);
            dataoutputstream.writeInt(currentIndex);
            dataoutputstream.writeInt(pendingCost);
            dataoutputstream.writeInt(carriedCost);
            // Writes the full length but only entries from 5 on, so the reader rebuilds an array
            // of the same size with entries 0 to 4 left at zero.
            dataoutputstream.writeInt(unlocks.length);
            for (int i = 5; i < unlocks.length; i++)
                dataoutputstream.writeInt(unlocks[i]);

            dataoutputstream.writeUTF(name);
            dataoutputstream.writeInt(variant);
            dataoutputstream.writeInt(lastDay);
            for (int i = 0; i < 5; i++)
                dataoutputstream.writeInt(slots[i]);

            // Tag counts follow as a size and then that many key/value int pairs; a null table is
            // written as size 0.
            if (tagCounts != null) {
                dataoutputstream.writeInt(tagCounts.size());
                Enumeration enumeration = tagCounts.keys();
                while (enumeration.hasMoreElements()) {
                    Integer integer = (Integer)enumeration.nextElement();
                    Integer integer1 = (Integer)tagCounts.get(integer);
                    dataoutputstream.writeInt(integer.intValue());
                    dataoutputstream.writeInt(integer1.intValue());
                }
            } else {
                dataoutputstream.writeInt(0);
            }
        } catch (IOException ioexception) {
        }
    }

    /**
     * slots must already exist, which every constructor ensures. If an IOException occurs, fields
     * read before it keep their new values and the rest keep their old ones. No range checks are
     * made here, unlike fromMap.
     */
    public final void readState(DataInputStream datainputstream) {
        try {
            generation = datainputstream.readInt();
            score = datainputstream.readInt();
            accumulated = datainputstream.readInt();
            pendingBonus = datainputstream.readInt();
            graphicName = datainputstream.readUTF();
            inactive = datainputstream.readBoolean();
            currentIndex = datainputstream.readInt();
            pendingCost = datainputstream.readInt();
            carriedCost = datainputstream.readInt();
            int i = datainputstream.readInt();
            unlocks = new int[i];
            for (int j = 5; j < unlocks.length; j++)
                unlocks[j] = datainputstream.readInt();

            name = datainputstream.readUTF();
            variant = datainputstream.readInt();
            lastDay = datainputstream.readInt();
            for (int k = 0; k < 5; k++)
                slots[k] = datainputstream.readInt();

            int l = datainputstream.readInt();
            tagCounts = new Hashtable(l);
            for (int i1 = 0; i1 < l; i1++) {
                int j1 = datainputstream.readInt();
                int k1 = datainputstream.readInt();
                tagCounts.put(new Integer(j1), new Integer(k1));
            }
        } catch (IOException ioexception) {
        }
    }

    /**
     * Requests every tile that draw can use, each together with the next id, because draw adds one
     * to a tile id for the mirrored image. Both variants of each body layer are requested for both
     * generations. Item tiles of 0 or -1 mean no graphic and are skipped.
     */
    public static void registerTiles(AssetRegistry assetregistry) {
        for (int i = 0; i < bodyTiles.length; i++) {
            for (int j = 0; j < bodyTiles[i].length; j++) {
                assetregistry.requestSprite(bodyTiles[i][j][1]);
                assetregistry.requestSprite(bodyTiles[i][j][1] + 1);
                assetregistry.requestSprite(bodyTiles[i][j][0]);
                assetregistry.requestSprite(bodyTiles[i][j][0] + 1);
            }
        }

        for (int k = 0; k < itemTable.length; k++) {
            if (itemTable[k][3] != 0 && itemTable[k][3] != -1) {
                assetregistry.requestSprite(itemTable[k][3]);
                assetregistry.requestSprite(itemTable[k][3] + 1);
            }
            if (itemTable[k][7] != 0 && itemTable[k][7] != -1) {
                assetregistry.requestSprite(itemTable[k][7]);
                assetregistry.requestSprite(itemTable[k][7] + 1);
            }
        }

    }

    /**
     * Restarts the timer that drives the jitter and frame phases in draw.
     */
    public final void resetAnimation() {
        elapsedTicks = 0L;
        animFrame = 0;
    }

    /**
     * i and j give the anchor position, flag mirrors the avatar, flag1 selects marker sprite 253
     * and flag2 suppresses the marker. Layers are painted in the order of j1, so later ones cover
     * earlier ones: body layer 0, slot 4, slot 3, body layer 1, slot 2, body layer 2, slot 1, and
     * slot 0 last.
     */
    public final void draw(Graphics graphics, int i, int j, boolean flag, boolean flag1, boolean flag2) {
        if (!drawEnabled)
            return;
        if (sprites == null)
            return;
        // The screen size is used only to skip sprites that lie fully off screen.
        int k = Resources.getWidth();
        int l = Resources.getHeight();
        i += drawOffsetX;
        j += drawOffsetY;
        // Tile column of the item table: 3 for generation 0, 7 otherwise.
        int i1 = generation != 0 ? 7 : 3;
        for (int j1 = 0; j1 < 8; j1++) {
            int k1 = -1;
            switch (j1) {
            case 0:
                k1 = bodyTiles[0][generation][variant];
                break;

            case 6:
                k1 = itemTable[slots[1]][i1];
                // A -1 tile falls back to a fixed tile for the generation; each slot case below
                // does the same with its own defaults.
                if (k1 == -1)
                    k1 = generation != 0 ? 161 : 69;
                break;

            case 7:
                k1 = itemTable[slots[0]][i1];
                if (k1 == -1)
                    k1 = generation != 0 ? 221 : 127;
                break;

            case 2:
                k1 = itemTable[slots[3]][i1];
                if (k1 == -1)
                    k1 = generation != 0 ? 171 : 79;
                break;

            case 4:
                k1 = itemTable[slots[2]][i1];
                if (k1 == -1)
                    k1 = generation != 0 ? 193 : 101;
                break;

            case 3:
                k1 = bodyTiles[1][generation][variant];
                break;

            case 5:
                k1 = bodyTiles[2][generation][variant];
                break;

            default:
                k1 = itemTable[slots[4]][i1];
                if (k1 == -1)
                    k1 = generation != 0 ? 213 : 121;
                break;
            }
            // Tile 0 means the item has no graphic, as for row 0 in the hat slot, so nothing is
            // drawn for that layer.
            if ( !( k1 == 0 || k1 == -1 ) )
            {
            	// these slot 1 tiles are replaced by tile 71 unless slot 0 holds item 0
            	if(j1 == 6 && (k1 == 77 || k1 == 73 || k1 == 69 || k1 == 75) && slots[0] != 0) { k1 = 71; }
            	
				// mirrored tile is the next one
				if(flag) { k1++; }		
				
	            Sprite sprite;
	            if ((sprite = sprites[ k1 ]) != null)
	            {
	                // Only body layer 2 animates. The jitter shift is added to i and j themselves,
	                // so the two layers drawn after it and the marker move with it. With
	                // jitterPeriod 2000, ticks 0 to 1999 give an even quotient and the shift
	                // applies, while ticks 2000 to 3999 do not.
	                if (j1 == 5) {
	                    if ((elapsedTicks / (long)jitterPeriod & 1L) == 0L) {
	                        j += jitterY;
	                        if (!flag)
	                            i += jitterX;
	                        else
	                            i -= jitterX;
	                    }
	                    // animFrame is shown while the tick quotient is a multiple of 3. In the
	                    // other phases each draw call draws a new period of at least 1000 and a
	                    // frame from 0 to 3, and shows frame 0.
	                    if (elapsedTicks / (long)animPeriod % 3L == 0L) {
	                        sprite.setFrame(animFrame);
	                    } else {
	                        animPeriod = BaseScreen.nextRandom() % 3000 + 1000;
	                        animFrame = BaseScreen.nextRandom() & 3;
	                        sprite.setFrame(0);
	                    }
	                }
	                // The sprite's box is its position minus its reference point, spanning its
	                // width and height; it is drawn only if that box overlaps the screen rectangle
	                // from 0,0 to k,l.
	                if (i - sprite.getRefX() < k && j - sprite.getRefY() < l && i - sprite.getRefX() > -sprite.getWidth() && j - sprite.getRefY() > -sprite.getHeight())
	                    sprite.draw(graphics, i, j);
	            }
            }
        }

        // Sprite 253 is used when flag1 is set; otherwise sprite 254 is used only for an active
        // player, and nothing is drawn for an inactive one.
        if (!flag2) {
            Sprite sprite1 = null;
            if (flag1)
                sprite1 = sprites[253];
            else
            if (isActive())
                sprite1 = sprites[254];
            if (sprite1 != null) {
                // The marker sits 2 pixels above the top of tile 55 and is centred on its width,
                // mirrored with flag. Tile 55's geometry is used whatever the generation or
                // variant.
                int l1 = j - sprites[55].getRefY() - 2;
                int j2;
                if (flag)
                    j2 = i + sprites[55].getRefX() - (sprites[55].getWidth() >> 1);
                else
                    j2 = i - sprites[55].getRefX() + (sprites[55].getWidth() >> 1);
                if (j2 - sprite1.getRefX() < k && l1 - sprite1.getRefY() < l && j2 - sprite1.getRefX() > -sprite1.getWidth() && l1 - sprite1.getRefY() > -sprite1.getHeight())
                    sprite1.draw(graphics, j2, l1);
            }
        }
    }

    public final void advanceTime(int i) {
        elapsedTicks += i;
    }

    /**
     * Steps past zero-cost rows and unnamed rows, adding the cost of every row passed, so the cost
     * of a skipped unnamed row is carried into the next named target. From row 6: if row 7 is
     * named, pendingCost is 315; if row 7 is unnamed, row 8 is reached with 315+400=715. Stage
     * values are not checked here. Running past the end sets -1 and a cost of 0, and once -1 is
     * set, later calls change nothing.
     */
    private void advanceToNext() {
        carriedCost = 0;
        if (currentIndex != -1) {
            int i = 0;
            do {
                currentIndex++;
                if (currentIndex < itemTable.length)
                    i += itemTable[currentIndex][1];
            } while (currentIndex < itemTable.length && (itemTable[currentIndex][1] == 0 || !isNamed(currentIndex)));
            if (currentIndex < itemTable.length)
                pendingCost = i;
            else {
                currentIndex = -1;
                pendingCost = 0;
            }
        }
    }

    /**
     * Must run before hasSlotChanges, which compares against savedSlots; it also resets the
     * reached-item count.
     */
    public final void saveSlots() {
        clearPending();
        if (savedSlots == null)
            savedSlots = new int[5];
        for (int i = 0; i < 5; i++)
            savedSlots[i] = slots[i];

    }

    public final boolean hasSlotChanges() {
        for (int i = 0; i < 5; i++)
            if (savedSlots[i] != slots[i])
                return true;

        return false;
    }

    /**
     * Any non-zero state counts, so after rollUnlocks entries 0 to 4 always count as unlocked,
     * since it writes only 1 or 2.
     */
    public final boolean isUnlocked(int i) {
        if (i < 0 || i >= unlocks.length)
            return false;
        return unlocks[i] != 0;
    }

    /**
     * Only entries 5 and above can be set here; entries 0 to 4 belong to rollUnlocks.
     */
    public final void setUnlock(int i, int j) {
        if (i < 5 || i >= unlocks.length)
            return;
        unlocks[i] = j;
    }

    /**
     * Returns 0 for an index out of range, the same as a locked entry.
     */
    public final int getUnlock(int i) {
        if (i < 0 || i >= unlocks.length)
            return 0;
        return unlocks[i];
    }

    public final String getGraphicName() {
        return graphicName != null ? graphicName : "";
    }

    public final void setSlot(int i, int j) {
        if (i >= 0 && i < 5)
            slots[i] = j;
    }

    /**
     * The cache is static, so the first call fixes the height for every player from this player's
     * layer-2 tile reference Y. sprites must be set. A reference Y of 0 leaves the cache unset, so
     * it is read again on the next call.
     */
    public final int getTileHeight() {
        if (cachedHeight == 0) {
            int i = bodyTiles[2][generation][variant];
            cachedHeight = sprites[i].getRefY();
        }
        return cachedHeight;
    }

    public final int getSlot(int i) {
        return slots[i];
    }

    /**
     * Reads column 5 or 9 of the item equipped in slot i; for example, item 0 in slot 0 gives 1
     * for generation 0 and 2 for generation 1.
     */
    public final int getSlotCost(int i) {
        int j = generation == 0 ? 5 : 9;
        return itemTable[slots[i]][j];
    }

    /**
     * Takes a table row index, not a slot index.
     */
    public final String getItemName(int i) {
        int j = generation != 0 ? 6 : 2;
        return Resources.getText(itemTable[i][j]);
    }

    /**
     * i is a slot index from 0 to 4.
     */
    public static String getStringById(int i) {
        return Resources.getText(slotNameIds[i]);
    }

    /**
     * Walks backwards from currentIndex, or from the table end once everything is reached, and
     * collects the names of named rows until pendingCount names are found, newest first. With
     * currentIndex 8, pendingCount 2 and rows 7 and 6 both named, the result is the name of row 7
     * followed by the name of row 6.
     */
    public final String[] getPendingNames() {
        String as[] = new String[pendingCount];
        int i = pendingCount;
        int j = 0;
        int k = currentIndex != -1 ? currentIndex : itemTable.length;
        for (; i > 0; k--)
            if (isNamed( k - 1 ) || k <= 0) {
                as[j++] = getItemName(k - 1);
                i--;
            }

        return as;
    }

    public final boolean hasPending() {
        return pendingCount > 0;
    }

    public final void clearPending() {
        pendingCount = 0;
    }

    public final int getTotalScore() {
        return accumulated + pendingBonus + score;
    }

    /**
     * world must be set whenever a target exists with cost left. Points go straight into
     * accumulated when there is no target, when the target is paid, or when its stage lies above
     * world.stage. At the same stage, pendingCost 315 and 400 points give +315, a step to the next
     * item, and then 85 points applied to it.
     */
    public final void advance(int i) {
        while (i > 0) 
        {
            if (currentIndex == -1 || pendingCost <= 0 || itemTable[currentIndex][0] > world.stage) {
                accumulated += i;
                i = 0;
                continue;
            }
            if (itemTable[currentIndex][0] == world.stage) {
                if (i >= pendingCost) {
                    accumulated += pendingCost;
                    i -= pendingCost;
                    pendingCount++;
                    advanceToNext();
                } else {
                    pendingCost -= i;
                    accumulated += i;
                    i = 0;
                }
                continue;
            }
            // items of earlier stages count double
            if (itemTable[currentIndex][0] < world.stage) {
                // pendingCost 400 with 250 points: 500 is at least 400, so accumulated gains 200,
                // 50 points carry on, and the item is reached. An odd cost rounds its half down,
                // so 315 takes 157.
                if (i << 1 >= pendingCost) {
                    accumulated += pendingCost >> 1;
                    i -= pendingCost >> 1;
                    pendingCount++;
                    advanceToNext();
                } else {
                    pendingCost -= i << 1;
                    accumulated += i;
                    i = 0;
                }
                continue;
            }
            accumulated += i;
            i = 0;
        }
    }

    public final boolean isActive() {
        return !inactive;
    }

    public final void setActive(boolean flag) {
        inactive = !flag;
    }

    /**
     * Returns carriedCost when it is positive. Otherwise it sums the target's own cost, if the
     * target is named, with the costs of the unnamed rows just before it, which matches the span
     * advanceToNext charged. With target 8, an unnamed row 7 and a named row 6, the result is
     * 400+315=715. Unlike pendingCost, this total does not shrink as points arrive.
     */
    public final int getRemainingCost() {
        if (currentIndex != -1) {
            if (carriedCost > 0)
                return carriedCost;
            int i = 0;
            int j = 1;
            if (isNamed(currentIndex))
                i += itemTable[currentIndex][1];
            for (; !isNamed( currentIndex - j); j++)
                i += itemTable[currentIndex - j][1];

            return i;
        }
        return 0;
    }

    /**
     * Slot keys map as ht to 0, hr to 1, st to 2, ps to 3 and ss to 4; flag controls whether the
     * graphic name is included. fromMap reads the same keys and also needs an scr score entry.
     */
    public final void toMap(Hashtable hashtable, boolean flag) {
        hashtable.put("gen", new Integer(generation));
        hashtable.put("cig", new Integer(currentIndex));
        hashtable.put("sfg", new Integer(pendingCost));
        hashtable.put("sc", new Integer(variant));
        if (flag)
            hashtable.put("gr", graphicName);
        hashtable.put("ta", encodeUnlocks());
        hashtable.put("ss", new Integer(slots[4]));
        hashtable.put("ps", new Integer(slots[3]));
        hashtable.put("st", new Integer(slots[2]));
        hashtable.put("hr", new Integer(slots[1]));
        hashtable.put("ht", new Integer(slots[0]));
    }

    /**
     * Adds one table per tag with a positive count, holding the tag, used set to 1, and the count.
     */
    public final void collectRewards(Vector vector) {
        Enumeration enumeration = tagCounts.keys();
        while (enumeration.hasMoreElements()) {
            Integer integer = (Integer)enumeration.nextElement();
            Integer integer1;
            if ((integer1 = (Integer)tagCounts.get(integer)).intValue() > 0) {
                Hashtable hashtable = new Hashtable();
                hashtable.put("tag", integer);
                hashtable.put("used", new Integer(1));
                hashtable.put("count", integer1);
                vector.addElement(hashtable);
            }
        }

    }

    // concatenates the unlock digits from index 5 on
    private String encodeUnlocks() {
        String s = "";
        for (int i = 5; i < unlocks.length; i++)
            s = new StringBuffer().append(s).append(unlocks[i]).toString();

        return s;
    }

    /**
     * Reads one digit per character, so the array length becomes 5 plus the string length. An
     * empty string gives 25 zeros. Entries 0 to 4 are always zero afterwards.
     */
    private void decodeUnlocks(String s) {
        if (s.length() > 0) {
            unlocks = new int[5 + s.length()];
            int i = 5;
            int j = 0;
            for (; i < unlocks.length; j++) {
                unlocks[i] = Integer.parseInt(new StringBuffer().append("").append(s.charAt(j)).toString());
                i++;
            }

        } else {
            unlocks = new int[25];
            for (int k = 0; k < unlocks.length; k++)
                unlocks[k] = 0;

        }
    }

    /**
     * Reads cig, sfg, sc, scr and ta without null checks, so those keys must be present. A missing
     * or unknown generation, or a variant outside the two defined ones, turns drawing off rather
     * than failing.
     */
    public final void fromMap(Hashtable hashtable, Vector vector, boolean flag) {
        generation = hashtable.get("gen") != null ? ((Integer)hashtable.get("gen")).intValue() : -1;
        if (generation != 0 && generation != 1)
            drawEnabled = false;
        currentIndex = ((Integer)hashtable.get("cig")).intValue();
        if (currentIndex < -1 || currentIndex >= itemTable.length)
            currentIndex = -1;
        pendingCost = ((Integer)hashtable.get("sfg")).intValue();
        variant = ((Integer)hashtable.get("sc")).intValue();
        if (variant < 0 || variant >= bodyTiles[0][0].length) {
            drawEnabled = false;
            variant = 0;
        }
        int i = ((Integer)hashtable.get("scr")).intValue();
        // Score 100, pendingBonus 20: a new score of 130 rises by 30, at least the bonus, so the
        // bonus is dropped; a new score of 110 rises by only 10, so the bonus moves into
        // accumulated.
        if (DCBlack.carryEnabled) {
            int k1;
            if ((k1 = i - score) >= pendingBonus)
                pendingBonus = 0;
            else {
                accumulated += pendingBonus;
                pendingBonus = 0;
            }
        }
        score = i;
        if (flag) {
            // Any generation other than 1 uses the generation-0 columns here. Each slot accepts a
            // row only if the row index is in range, its slot column names that slot, and its tile
            // is 1 to 256 (0 is also allowed for the hat); otherwise the slot keeps its item and
            // drawing is turned off.
            int j = generation != 1 ? 4 : 8;
            int k = generation != 1 ? 3 : 7;
            int l = hashtable.get("ss") != null ? ((Integer)hashtable.get("ss")).intValue() : -1;
            if (l > -1)
                if (l < itemTable.length && itemTable[l][j] == 4 && itemTable[l][k] > 0 && itemTable[l][k] < 257)
                    setSlot( 4, l);
                else
                    drawEnabled = false;
            int l1 = hashtable.get("ps") != null ? ((Integer)hashtable.get("ps")).intValue() : -1;
            if (l1 > -1)
                if (l1 < itemTable.length && itemTable[l1][j] == 3 && itemTable[l1][k] > 0 && itemTable[l1][k] < 257)
                    setSlot( 3, l1);
                else
                    drawEnabled = false;
            int i2 = hashtable.get("st") != null ? ((Integer)hashtable.get("st")).intValue() : -1;
            if (i2 > -1)
                if (i2 < itemTable.length && itemTable[i2][j] == 2 && itemTable[i2][k] > 0 && itemTable[i2][k] < 257)
                    setSlot( 2, i2);
                else
                    drawEnabled = false;
            int j2 = hashtable.get("hr") != null ? ((Integer)hashtable.get("hr")).intValue() : -1;
            if (j2 > -1)
                if (j2 < itemTable.length && itemTable[j2][j] == 1 && itemTable[j2][k] > 0 && itemTable[j2][k] < 257)
                    setSlot(1, j2);
                else
                    drawEnabled = false;
            int k2 = hashtable.get("ht") != null ? ((Integer)hashtable.get("ht")).intValue() : -1;
            // The hat slot's default item (no hat) has tile 0, which draw skips.
            if (k2 > -1)
                if (k2 < itemTable.length && itemTable[k2][j] == 0 && itemTable[k2][k] >= 0 && itemTable[k2][k] < 257)
                    setSlot( 0, k2);
                else
                    drawEnabled = false;
        }
        // Replaced even when the value is missing, so it may become null; getGraphicName then
        // returns "".
        graphicName = (String)hashtable.get("gr");
        decodeUnlocks((String)hashtable.get("ta"));
        // Counts from the list overwrite the same tags and leave other tags untouched; null and
        // empty entries are skipped.
        if (vector != null) {
            for (int i1 = 0; i1 < vector.size(); i1++) {
                Hashtable hashtable1;
                if ((hashtable1 = (Hashtable)vector.elementAt(i1)) == null)
                    continue;
                if (!hashtable1.isEmpty()) {
                    Integer integer = (Integer)hashtable1.get("tag");
                    Integer integer1 = (Integer)hashtable1.get("count");
                    tagCounts.put(integer, integer1);
                }
            }

        }
        // A loaded target with no name is moved on to the next named row, which rebuilds
        // pendingCost from the costs passed. carriedCost is then recomputed, because it is not
        // stored in the map.
        if (currentIndex != -1) {
            if (!isNamed(currentIndex))
                advanceToNext();
            carriedCost = computeCarry();
        }
    }

    public final String getWorldName() {
        return world != null ? world.label : null;
    }

    /**
     * Also returns -1 when the target's stage is above world.stage, so world must be set.
     */
    public final int getCurrentIndex() {
        if (currentIndex == -1)
            return -1;
        return itemTable[currentIndex][0] <= world.stage ? currentIndex : -1;
    }

    /**
     * Returns the slot column of row i for this player's generation.
     */
    public final int getCategory(int i) {
        int j = generation == 0 ? 4 : 8;
        return itemTable[i][j];
    }

    /**
     * Equips the j-th row, counting from zero, whose slot column is i. For generation 0 the rows
     * in slot 1 are 1, 8, 13, …, so j=1 equips row 8. If fewer rows match, the slot keeps its
     * item.
     */
    public final void setSlotByValue(int i, int j) {
        int k = 0;
        int l = generation == 0 ? 4 : 8;
        for (int i1 = 0; i1 < itemTable.length; i1++) {
            int j1;
            if ((j1 = itemTable[i1][l]) == i && k == j) {
                slots[i] = i1;
                break;
            }
            if (j1 == i)
                k++;
        }

    }

    /**
     * Gives the row just before the target, or the last row once every item is reached.
     */
    public final int getPrevIndex() {
        return currentIndex == -1 ? itemTable.length - 1 : currentIndex - 1;
    }

    /**
     * Caches per row and per name column, so generation 0 and generation 1 results stay separate
     * even though the cache is static and shared by every player. 0 means not yet checked, 1 an
     * empty name and 2 a non-empty one, so each text is looked up once. Indices out of range give
     * false.
     */
    private boolean isNamed(int i) {
        if (i < 0 || i >= itemTable.length) {
            return false;
        }

        if (checkCache == null) {
            checkCache = new byte[itemTable.length][];
        }
        if (checkCache[i] == null) {
            checkCache[i] = new byte[itemTable[i].length];
        }

        int j = generation == 0 ? 2 : 6;
        if (checkCache[i][j] == 0) {
            checkCache[i][j] = 1;
            if (getItemName(i).length() > 0) {
                checkCache[i][j] = 2;
            }
        }


        return checkCache[i][j] == 2;
    }

    /**
     * Starts at 0 for an unseen tag, so the first call stores 1.
     */
    public final void incrementCount(int i) {
        Integer integer;
        if ((integer = (Integer)tagCounts.get(new Integer(i))) == null)
            integer = new Integer(0);
        int j = integer.intValue();
        j++;
        tagCounts.put(new Integer(i), new Integer(j));
    }

    /**
     * Must run before pickUnclaimedIndex or allClaimed, which read claimed; it also re-rolls
     * unlock entries 0 to 4 against the other player.
     */
    public final void beginCompare(Player player) {
        claimed = new boolean[25];
        rollUnlocks(player);
    }

    /**
     * The allClaimed check ensures that at least one unlocked, unclaimed index remains, so the
     * random loop has something to hit. Each index is returned at most once per comparison.
     */
    public final int pickUnclaimedIndex() {
        if (allClaimed())
            return -1;
        int j;
        do
            j = BaseScreen.nextRandom() % 25;
        while (!isUnlocked(j) || claimed[j]);
        claimed[j] = true;
        return j;
    }

    /**
     * Each point is worth 25 advance points, so spendPoints(4) calls advance(100); totalAdvanced
     * counts the unscaled points.
     */
    public final void spendPoints(int i) {
        advance(i * 25);
        totalAdvanced += i;
        dirty = true;
    }

    public final boolean allClaimed() {
        for (int j = 0; j < claimed.length; j++)
            if (!claimed[j] && isUnlocked(j))
                return false;

        return true;
    }

    /**
     * With flag set the range is 0 to 24, otherwise 5 to 24. The scan first checks that a zero
     * entry exists in that range so the random loop can end; otherwise it returns -1.
     */
    public final int pickNewIndex(boolean flag) {
        int i = flag ? 0 : 5;
        boolean flag1 = false;
        for (int l = i; l < unlocks.length; l++)
            if (unlocks[l] == 0)
                flag1 = true;

        if (!flag1)
            return -1;
        int j;
        do
            if (flag)
                j = BaseScreen.nextRandom() % 25;
            else
                j = BaseScreen.nextRandom() % 20 + 5;
        while (isUnlocked(j));
        return j;
    }

    /**
     * Each entry becomes 1 or 2, and ties in score or count give 2. Entry 0 is 1 when the player
     * holds every achievement tag, is a coin flip when the player has some counts but not every
     * tag, and is 2 otherwise.
     */
    private void rollUnlocks(Player player) {
        unlocks[0] = getTotalCount() > 0 && tagCounts.size() < DCBlack.achievements.size() && (BaseScreen.nextRandom() & 1) == 1 ? 1 : 2;
        if (DCBlack.achievements.size() == tagCounts.size())
            unlocks[0] = 1;
        unlocks[1] = (BaseScreen.nextRandom() & 1) == 1 ? 1 : 2;
        unlocks[2] = getTotalScore() > player.getTotalScore() ? 1 : 2;
        unlocks[3] = (BaseScreen.nextRandom() & 1) == 1 ? 1 : 2;
        unlocks[4] = getTotalCount() > player.getTotalCount() ? 1 : 2;
    }

    /**
     * Sums the counts over all tags; a null table counts as 0.
     */
    public final int getTotalCount() {
        if (tagCounts == null)
            return 0;
        Enumeration enumeration = tagCounts.keys();
        int i = 0;
        while (enumeration.hasMoreElements()) {
            Integer integer = (Integer)enumeration.nextElement();
            i += ((Integer)tagCounts.get(integer)).intValue();
        }
        return i;
    }

    public final int getCount(int i) {
        if (tagCounts == null)
            return 0;
        Integer integer;
        return (integer = (Integer)tagCounts.get(new Integer(i))) == null ? 0 : integer.intValue();
    }

    /**
     * Starts at a random k from 0 to 4 among the rows of slot i and returns the first named row
     * from there that is not the equipped one. Each unusable match moves k on by one. The first
     * usable match is kept as a fallback, and row 0 is used if there is none. For generation 0,
     * slot 1 with row 1 equipped and k 0: row 1 is skipped, k becomes 1, and named row 8 is
     * returned.
     */
    public final String pickOtherItemName(int i) {
        int j = 0;
        int k = BaseScreen.nextRandom() % 5;
        int l = generation != 0 ? 8 : 4;
        int matched = 0;
        for (int j1 = 0; j1 < itemTable.length; j1++)
            if (itemTable[j1][l] == i) {
                if (j == 0 && j1 != getSlot(i) && isNamed(j1))
                    j = j1;
                if (matched == k) {
                    if (j1 != getSlot(i) && isNamed(j1))
                        return getItemName(j1);
                    k++;
                }
                matched++;
            }

        return getItemName(j);
    }

    public final String getSlotName(int i) {
        return getItemName(getSlot(i));
    }

    /**
     * With flag set, picks one of the player's own tags, so tagCounts must not be empty because
     * its size is the divisor. Without flag, picks an achievement the player does not yet have.
     */
    public final String pickRandomName(boolean flag) {
        if (flag) {
            int i = BaseScreen.nextRandom() % tagCounts.size();
            Enumeration enumeration = tagCounts.keys();
            for (int k = 0; enumeration.hasMoreElements() && k <= i; k++) {
                Integer integer = (Integer)enumeration.nextElement();
                if (k == i)
                    return (String)((Vector)DCBlack.achievements.get(integer)).elementAt(0);
            }

        } else {
            if (DCBlack.achievements.size() == tagCounts.size())
                return "";
            int j = BaseScreen.nextRandom() % (DCBlack.achievements.size() - tagCounts.size());
            Enumeration enumeration2 = DCBlack.achievements.keys();
            int l = 0;
            // Each held key met raises both j and l, so l equals j only at the wanted unheld key.
            // With keys A (held), B and C and j 1: A moves j to 2 and l to 1, B moves l to 2, and
            // C is returned as the second unheld key.
            while (enumeration2.hasMoreElements() && l <= j) {
                Integer integer1 = (Integer)enumeration2.nextElement();
                if (getCount(integer1.intValue()) > 0) {
                    j++;
                    l++;
                } else {
                    if (l == j)
                        return (String)((Vector)DCBlack.achievements.get(integer1)).elementAt(0);
                    l++;
                }
            }
        }
        return "";
    }

    /**
     * Fills only the unlock entries that are still zero from the other player, then merges
     * progress and counts.
     */
    public final void mergeFrom(Player player) {
        if (player != null) {
            for (int i = 0; i < unlocks.length; i++)
                if (unlocks[i] == 0)
                    unlocks[i] = player.getUnlock(i);

            if (DCBlack.copyLabel)
                graphicName = player.graphicName;
            mergeProgress(player);
        }
    }

    /**
     * Applies the same bonus rule as fromMap, but always, not only when carryEnabled is set.
     */
    public final void absorbScore(Player player) {
        int i = player.score;
        int j;
        if ((j = player.score - score) >= pendingBonus)
            pendingBonus = 0;
        else {
            accumulated += pendingBonus;
            pendingBonus = 0;
        }
        score = i;
    }

    /**
     * Keeps the further progress: takes the other player's target if it is later, and becomes
     * finished if the other player has finished; a finished player stays finished. For each
     * achievement tag, the higher count wins and missing positive counts are added; tags outside
     * DCBlack.achievements are ignored.
     */
    public final void mergeProgress(Player player) {
        if (currentIndex != -1 && player.currentIndex != -1 && currentIndex < player.currentIndex) {
            currentIndex = player.currentIndex;
            pendingCost = player.pendingCost;
            carriedCost = computeCarry();
        } else if (currentIndex != -1 && player.currentIndex == -1) {
            currentIndex = -1;
            pendingCost = 0;
            carriedCost = 0;
        }
        Enumeration enumeration = DCBlack.achievements.keys();
        while (enumeration.hasMoreElements()) {
            Integer integer = (Integer)enumeration.nextElement();
            Integer integer1 = new Integer(player.getCount(integer.intValue()));
            if (tagCounts.containsKey(integer)) {
                if (getCount(integer.intValue()) < player.getCount(integer.intValue())) {
                    tagCounts.remove(integer);
                    tagCounts.put(integer, integer1);
                }
            } else if (player.getCount(integer.intValue()) > 0 && integer1.intValue() > 0)
                tagCounts.put(integer, integer1);
        }
    }

    public static int getItemCount() {
        return itemTable.length;
    }

    /**
     * Bit i&31 of word i>>5 holds item i, so item 37 is bit 5 of word 1; 41 items fit in the two
     * words.
     */
    public static boolean isFlagSet(int i) {
        if ((flagBits[i >> 5] & 1 << (i & 0x1f)) != 0)
            return true;
        return false;
    }

    public static void setFlag(int i, boolean flag) {
        if (flag)
            flagBits[i >> 5] |= 1 << (i & 0x1f);
        else
            flagBits[i >> 5] &= ~(1 << (i & 0x1f));
    }

    public static void clearFlags() {
        for (int i = 0; i < flagBits.length; i++)
            flagBits[i] = 0;

    }

    /**
     * Flags named rows among the last pendingCount rows before the target, or before the table
     * end. Unlike getPendingNames, it does not reach further back to make up for unnamed rows.
     */
    public final void markPending() {
        int i = pendingCount;
        int j = currentIndex != -1 ? currentIndex : itemTable.length;
        for (; i > 0; i--)
            if (isNamed( j - i))
                setFlag( j - i, true);

    }

    /**
     * Excludes the current score, unlike getTotalScore.
     */
    public final int getAccumulated() {
        return accumulated + pendingBonus;
    }

    /**
     * Applies only when pendingCost is larger than the target's own cost, which means skipped rows
     * are folded into it. In that case it adds row costs from the target backwards until the sum
     * reaches pendingCost or row 0 is reached. With target 8 and pendingCost 715, it sums
     * 400+315=715; with pendingCost 400 or less it returns 0, and getRemainingCost then recomputes
     * the total.
     */
    private int computeCarry() {
        int i = 0;
        if (currentIndex != -1) {
            int j = currentIndex;
            if (pendingCost > itemTable[currentIndex][1])
                while (pendingCost > i && j > 0) {
                    i += itemTable[j][1];
                    j--;
                }
        }
        return i;
    }

}
