/*
 * Loses level 1's unit to reach screen 16, which reports 1 lost. Left soft reloads the same level
 * with the lost and step counters back at 0, and after a second loss, right soft opens main menu
 * 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelFailedTest extends GameTest {
	// turns level 1's type-0 device east, off the grid, and runs the unit
	static void loseTheUnit() {
		// Seven presses of 7 move the cursor from the unit's cell (0, 0) to the type-0 device at
		// (7, 0).
		press(Canvas.KEY_NUM7, 7);
		press(FIRE);
		press(Canvas.KEY_POUND);
		waitFor("screen 16", () -> GameCanvas.screen == 16);
	}

	@Test
	public void leftSoftRetriesAndRightSoftOpensTheMainMenu() {
		toMainMenu();
		playLevel(0);
		loseTheUnit();
		assertEquals("Level failed", GameCanvas.textMenu[0]);
		assertEquals("Lost: 1", GameCanvas.textMenu[2]);
		press(LEFT_SOFT);
		waitFor("the same level again", () -> GameCanvas.screen == 9 && GameCanvas.progressBar == null && GameCore.currentMenu == 15);
		assertEquals(0, GameCanvas.currentLevel);
		assertEquals(0, GameCore.playerStats[1][0]);
		assertEquals(0, GameCore.playerStats[3][0]);
		press(FIRE);
		loseTheUnit();
		press(RIGHT_SOFT);
		assertTrue(GameCore.menuVisible);
		assertEquals(0, GameCore.currentMenu);
	}
}
