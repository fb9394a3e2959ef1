/*
 * Runs level 2 with KEY_POUND, which starts and stops the units by toggling autoPlay. The run then
 * goes through the trigger that turns the switch, the second unit arriving through the gate, and
 * the gate closing, ending on screen 15.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RunTest extends GameTest {
	@Test
	public void poundRunsAndStopsTheUnits() {
		toMainMenu();
		playLevel(1);
		final Actor first = GameCore.units[0][0];
		press(Canvas.KEY_POUND);
		waitFor("the units to move", () -> first.col > 0);
		press(Canvas.KEY_POUND);
		assertFalse(GameCore.autoPlay);
		final int col = first.col;
		// Four ticks with no change in column show the units are really stopped.
		ticks(4);
		assertEquals("stopped", col, first.col);
		press(Canvas.KEY_POUND);
		waitFor("the unit trigger to flip the switch", () -> GameCore.grid[3][2].state[1] == 11);
		waitFor("unit 2 home through the gate", () -> GameCore.units[1][0].status == 1);
		waitFor("the gate to close behind it", () -> GameCore.grid[4][2].state[1] == 10);
		waitFor("the level's end", () -> GameCanvas.screen == 15);
		assertEquals("unit 1 home down the turned switch", 1, first.status);
		// The first unit arrives in row 5 after turning at the switch.
		assertEquals(5, first.row);
	}
}
