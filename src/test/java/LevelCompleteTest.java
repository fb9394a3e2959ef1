/*
 * Pound sets level 1's unit moving until it reaches the exit, and screen 15 then reports 1 saved,
 * 1 level done and 9 steps. Left soft loads level 2, whose win raises levels done to 2. Left soft
 * after that last level opens main menu 0 with all four counters zeroed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelCompleteTest extends GameTest {
	@Test
	public void leftSoftGoesOnToTheNextLevelThenTheMainMenu() {
		toMainMenu();
		playLevel(0);
		press(Canvas.KEY_POUND);
		waitFor("screen 15", () -> GameCanvas.screen == 15);
		assertEquals("Level complete", GameCanvas.textMenu[0]);
		assertEquals("Saved: 1", GameCanvas.textMenu[1]);
		assertEquals("Levels done: 1", GameCanvas.textMenu[3]);
		assertEquals("Steps: 9", GameCanvas.textMenu[4]);
		press(LEFT_SOFT);
		waitFor("level 2", () -> GameCanvas.screen == 9 && GameCanvas.progressBar == null && GameCanvas.currentLevel == 1);
		press(FIRE);
		press(Canvas.KEY_POUND);
		waitFor("screen 15", () -> GameCanvas.screen == 15);
		assertEquals(2, GameCore.playerStats[2][0]);
		press(LEFT_SOFT);
		assertTrue(GameCore.menuVisible);
		assertEquals(0, GameCore.currentMenu);
		for (int i = 0; i < 4; ++i) {
			assertEquals(0, GameCore.playerStats[i][0]);
		}
	}
}
