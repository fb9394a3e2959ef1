/*
 * Walks the in-game menu on level 1. Right soft opens menu 13, whose second entry opens menu 14
 * with text 40 as its first line, and right soft returns to 13. Continue closes the menu, star
 * shows and hides menu 19, and the last entry of 13 leads to the main menu on screen 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class InGameMenuTest extends GameTest {
	@Test
	public void gameMenuAndKeysHelp() {
		toMainMenu();
		playLevel(0);
		press(RIGHT_SOFT);
		assertTrue(GameCore.menuVisible);
		assertEquals(13, GameCore.currentMenu);
		press(DOWN);
		press(FIRE);
		assertEquals(14, GameCore.currentMenu);
		assertEquals(GameCore.getText(40), GameCore.menuItems.elementAt(0));
		press(RIGHT_SOFT);
		assertEquals(13, GameCore.currentMenu);
		press(FIRE);
		assertFalse("Continue closes the menu", GameCore.menuVisible);
		press(Canvas.KEY_STAR);
		assertTrue(GameCore.menuVisible);
		assertEquals(19, GameCore.currentMenu);
		press(Canvas.KEY_STAR);
		assertFalse(GameCore.menuVisible);
		press(RIGHT_SOFT);
		press(UP);
		press(FIRE);
		assertEquals(8, GameCanvas.screen);
		assertEquals(0, GameCore.currentMenu);
	}
}
