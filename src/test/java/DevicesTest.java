/*
 * Uses each device kind. On level 2 it uses a type-3 device, waits for the player trigger to close
 * the gate at (4, 2), then opens it again. On level 1 it flips a switch, whose linked switch at
 * (3, 3) flips too, and turns the type-0 device at (7, 0), whose use waits while a moving unit
 * stands there. Pound then runs the unit until it turns at the switch.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class DevicesTest extends GameTest {
	static short[] state(final int col, final int row) {
		return GameCore.grid[col][row].state;
	}

	@Test
	public void fireUsesEachDeviceType() {
		toMainMenu();
		playLevel(1);
		press(Canvas.KEY_NUM7, 3);
		press(FIRE);
		assertEquals("type 3 on", 1, GameCore.grid[3][0].actor.frame);
		waitFor("the player trigger to close the gate", () -> state(4, 2)[1] == 10);
		press(Canvas.KEY_NUM9, 2);
		press(Canvas.KEY_NUM7);
		press(FIRE);
		assertEquals("the gate open", 11, state(4, 2)[1]);
		assertEquals(1, GameCore.grid[4][2].actor.frame);
		// Right soft opens menu 13, UP wraps to its last entry, which leads to the main menu, and
		// FIRE takes it.
		press(RIGHT_SOFT);
		press(UP);
		press(FIRE);
		playLevel(0);
		press(Canvas.KEY_NUM7, 3);
		press(FIRE);
		assertEquals("switch on", 1, GameCore.grid[3][0].actor.frame);
		assertEquals("its linked switch too", 11, state(3, 3)[1]);
		press(Canvas.KEY_NUM7, 4);
		press(FIRE);
		assertEquals("type 0 turned", 0, GameCore.grid[7][0].actor.frame);
		// a use waits while a moving unit stands on the cell
		GameCore.units[0][0].col = 7;
		press(FIRE);
		assertEquals(0, state(7, 0)[1]);
		GameCore.units[0][0].col = 0;
		waitFor("the use once the unit has left", () -> state(7, 0)[1] == 1);
		press(Canvas.KEY_POUND);
		waitFor("the unit to turn at the switch", () -> GameCore.units[0][0].row == 1);
		assertEquals(3, GameCore.units[0][0].col);
	}
}
