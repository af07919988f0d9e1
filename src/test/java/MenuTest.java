/*
 * Tests Menu directly, without the emulator, feeding it input through handleKey and then draining
 * events from update. update returns one event per call and null once none are queued: {1, value}
 * for a chosen row or a changed choice or slider, and {0, command} for a command event.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The widget's update protocol (null, {0, command}, {1, value}) and its choice, slider and text
 * rows, fed with the key codes and command events the controller passes on.
 */
public class MenuTest {
    /**
     * The event kinds passed as handleKey's second argument; kind 2 is not used here.
     */
    private static final int PRESS = 0, RELEASE = 1, COMMAND = 3;

    /**
     * Three rows at positions 0, 1 and 3, where the middle text row cannot take the cursor.
     * setProperty(5, 1) puts command 5 on the right soft key.
     */
    private static Menu list() {
        Menu menu = new Menu();
        menu.setGrid(0, 4, 0);
        menu.addItem(0, 0, "first", (javax.microedition.lcdui.Image[]) null, 70);
        menu.addItem(1, 1, "static text", (javax.microedition.lcdui.Image[]) null, 0);
        menu.addItem(3, 0, "last", (javax.microedition.lcdui.Image[]) null, 75);
        menu.setProperty(0, 0);
        menu.setProperty(5, 1);
        return menu;
    }

    @Test
    public void updateReportsOneEventPerCallAndSkipsRowsThatCannotBeChosen() {
        Menu menu = list();
        assertNull(menu.update(50));
        // A single down moves from row 0 straight to row 3, passing over the text row, and moving
        // the cursor queues no event.
        menu.handleKey(-2, PRESS);
        menu.handleKey(-2, RELEASE);
        assertEquals(3, menu.selected);
        assertNull(menu.update(50));
        // The select press and command 5 come out in the order they arrived: the cursor row's
        // value 75 first, then the command.
        menu.handleKey(-5, PRESS);
        menu.handleKey(5, COMMAND);
        assertArrayEquals(new int[] {1, 75}, menu.update(50));
        assertArrayEquals(new int[] {0, 5}, menu.update(50));
        assertNull(menu.update(50));
        // Command 0, the left soft key of lists, chooses the cursor row; digit 5 types, it is no select.
        menu.handleKey(0, COMMAND);
        menu.handleKey('5', PRESS);
        assertArrayEquals(new int[] {1, 75}, menu.update(50));
        assertNull(menu.update(50));
    }

    @Test
    public void choicesWrapSlidersClampAndBothReportTheirCommand() {
        Menu menu = new Menu();
        menu.setGrid(0, 2, 0);
        menu.addChoice(0, "Rules", null, new String[] {"a", "b"}, null, 1002);
        menu.addSlider(1, "Volume", null, new String[] {"0", "1", "2"}, 1, 102);
        // Right twice on the two-option choice wraps it from 0 to 1 and back to 0, queueing one
        // event per press.
        menu.handleKey(-4, PRESS);
        menu.handleKey(-4, PRESS);
        assertEquals(0, menu.getValue(0));
        assertArrayEquals(new int[] {1, 1002}, menu.update(50));
        assertArrayEquals(new int[] {1, 1002}, menu.update(50));
        // The slider starts at 1: the first right moves it to 2, and the second is clamped at 2
        // and reports nothing, so only one event comes out.
        menu.handleKey(-2, PRESS);
        menu.handleKey(-4, PRESS);
        menu.handleKey(-4, PRESS);
        assertEquals(2, menu.getValue(1));
        assertArrayEquals(new int[] {1, 102}, menu.update(50));
        assertNull(menu.update(50));
        menu.setChoice(0, 1);
        assertEquals(1, menu.getValue(0));
    }

    @Test
    public void textFieldsTakeTypedLettersMultiTapDigitsAndDeletes() {
        Menu menu = new Menu();
        menu.setGrid(0, 2, 0);
        // Field 0 takes letters and keypad taps, with at most 4 characters. B stays as typed, 2
        // tapped twice gives b, 5 gives j, x fills the fourth place, and y is dropped. Key 8 then
        // deletes the last character.
        menu.addTextField(0, 0, null, "Name:", null, 4, 0);
        menu.addTextField(1, 3, "", "Code:", null, 4, 0);
        assertEquals("", menu.getText(0));
        menu.handleKey('B', PRESS);
        menu.handleKey('2', PRESS);
        menu.handleKey('2', PRESS);
        menu.handleKey('5', PRESS);
        menu.handleKey('x', PRESS);
        menu.handleKey('y', PRESS);
        assertEquals("Bbjx", menu.getText(0));
        menu.handleKey(8, PRESS);
        assertEquals("Bbj", menu.getText(0));
        // Field 1, of kind 3, keeps digits as typed with no multi-tap, and typing queues no
        // events.
        menu.handleKey(-2, PRESS);
        menu.handleKey('2', PRESS);
        menu.handleKey('2', PRESS);
        assertEquals("22", menu.getText(1));
        assertNull(menu.update(50));
    }

    @Test
    public void refreshRegistersTheSoftKeysLeftThenRight() {
        Menu menu = list();
        // Clearing the left soft key to -1 before refresh registers the left key first, then the
        // right key with command 5, whose command type is 2.
        menu.setProperty(-1, 0);
        menu.refresh();
        assertEquals(-1, Resources.getSoftKey(0));
        assertEquals(5, Resources.getSoftKey(1));
        assertEquals(2, Resources.getCommandType(5));
        assertEquals(0, Resources.getCommandType(0));
    }
}
