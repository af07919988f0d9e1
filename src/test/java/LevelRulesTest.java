import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * The town's rules the hub rests on: the map (resource 65591) read into sorted cells, spawn
 * points and resident cells, objects that appear with the town's score, and the saved town.
 */
public class LevelRulesTest {
    @Before
    public void localPlayer() {
        // A fresh local player for each test, since unit 0 of a loaded town must be
        // DCBlack.player.
        DCBlack.player = new Player("Ann", 0, false);
    }

    private static Level loaded(Level level) {
        // 257 empty sprite slots; only cells and positions are checked here.
        level.load(new Sprite[257], null);
        return level;
    }

    private static int count(Level level, int type) {
        int n = 0;
        for (int i = 0; i < level.cells.length; i++) {
            n += level.cells[i][0] == type ? 1 : 0;
        }
        return n;
    }

    @Test
    public void mapCellsAreSortedAndResidentsStandOnTheirSpawns() {
        Level level = loaded(new Level(6));
        assertEquals(40, level.width);
        int lastY = -1;
        // Column 2 is y; sorting holds up to the first cell of type 0.
        for (int i = 0; i < level.cells.length && level.cells[i][0] != 0; i++) {
            assertTrue(level.cells[i][2] >= lastY);
            lastY = level.cells[i][2];
        }
        // Map item 0 (the card table) is the tile corner (20, 28); unit 0 stands on the centre of
        // spawn 0 (20, 29), unit 2 on spawn 2 (19, 24), a mirrored spot.
        assertEquals(480, level.getSpawnX(0));
        assertEquals(336, level.getSpawnY(0));
        assertEquals(492, level.getUnitX(0));
        assertEquals(354, level.getUnitY(0));
        assertEquals(19 * 24 + 12, level.getUnitX(2));
        assertEquals(24 * 12 + 6, level.getUnitY(2));
        assertTrue(level.isUnitActive(2));
        assertTrue(level.getUnit(0) == DCBlack.player);
    }

    @Test
    public void flowerPotsAppearAsTheTownsScoreGrows() {
        // Two pots always, then one each at 25, 50, 75 and 100 % of the stage target (2700).
        assertEquals(2, count(loaded(new Level(6)), 4));
        Level half = new Level(6);
        half.addScore(1350);
        assertEquals(4, count(loaded(half), 4));
        Level full = new Level(6);
        full.addScore(2700);
        assertEquals(6, count(loaded(full), 4));
    }

    private static Level reload(Level saved, Level into) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        saved.save(new DataOutputStream(bytes));
        // The label is copied by hand before loading, as it is not written by save.
        into.label = saved.label;
        into.loadState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return into;
    }

    @Test
    public void savedTownKeepsItsResidentsAndACafeKeepsItsMembers() throws Exception {
        Level town = new Level(6);
        town.addScore(700);
        town.stage = 2;
        Level restored = reload(town, new Level(6));
        // Six residents come back, the last one named CPU.
        assertEquals(6, restored.unitCount);
        assertEquals("CPU", restored.getUnitName(5));
        assertEquals(700, restored.score);
        assertEquals(2, restored.stage);
        // A cafe member from the server; the controller restores a cafe into a Level(6).
        Hashtable avatar = new Hashtable();
        avatar.put("gen", new Integer(0));
        avatar.put("cig", new Integer(6));
        avatar.put("sfg", new Integer(315));
        avatar.put("sc", new Integer(1));
        avatar.put("scr", new Integer(0));
        avatar.put("ta", "");
        avatar.put("gr", "Hi");
        Level cafe = new Level("Blue", 0);
        cafe.storedTarget = 28500;
        cafe.loadUnit(1, "Bob", avatar, new Vector());
        // Saved and restored twice: a restored cafe must keep its member through a second save.
        Level again = reload(reload(cafe, new Level(6)), new Level(6));
        assertEquals(2, again.unitCount);
        assertEquals("Bob", again.getUnitName(1));
    }
}
