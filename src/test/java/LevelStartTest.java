/*
 * Drives the game by key presses from the main menu into both levels. FIRE on the first item loads
 * level 1 through the loading bar to screen 9 and its start card, menu 15. A way back to the main
 * menu and the levels list then loads level 2, and each load is checked by its grid width and the
 * text named on the card.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LevelStartTest extends GameTest {
	@Test
	public void newGameAndTheLevelsMenuLoadTheirLevel() {
		toMainMenu();
		press(FIRE);
		// Loading may finish between polls, so either the bar heading for screen 9 or screen 9
		// itself counts.
		waitFor("the loading bar", () -> GameCanvas.screen == 9 || GameCanvas.progressBar != null && GameCanvas.progressBar.nextScreen == 9);
		waitFor("level 1's start card", () -> GameCanvas.screen == 9 && GameCanvas.progressBar == null && GameCore.currentMenu == 15 && GameCore.menuVisible);
		waitFor("the level drawn", () -> GameCore.bufferValid);
		assertEquals(8, GameCore.grid.length);
		// The card names text 40, which MainMenuTest shows is the first entry in the levels list.
		assertEquals(GameCore.getText(40), GameCore.getText(GameCore.menuData[14][4]));
		press(FIRE);
		assertFalse("fire closes the card", GameCore.menuVisible);
		// Right soft key, UP and FIRE lead from the running level back to the main menu.
		press(RIGHT_SOFT);
		press(UP);
		press(FIRE);
		waitFor("the main menu", () -> GameCanvas.screen == 8 && GameCore.currentMenu == 0);
		press(DOWN);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		waitFor("level 2's start card", () -> GameCanvas.screen == 9 && GameCanvas.progressBar == null && GameCore.currentMenu == 15);
		// currentLevel counts from zero, so 1 is the second level, with the grid width of 6 that
		// LevelFileTest also reads for load(1).
		assertEquals(1, GameCanvas.currentLevel);
		assertEquals(6, GameCore.grid.length);
		assertEquals(GameCore.getText(41), GameCore.getText(GameCore.menuData[14][4]));
		press(RIGHT_SOFT);
		assertFalse("back closes the card", GameCore.menuVisible);
	}
}
