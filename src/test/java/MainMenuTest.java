/*
 * Walks the main menu by key: selection wrap, number keys as arrows, an option toggle and the
 * levels list. Selection starts at 1, UP from there wraps to 5, and KEY_NUM8 from 5 wraps back to
 * 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MainMenuTest extends GameTest {
	@Test
	public void movesWrapsSwitchesOptionsAndListsLevels() {
		toMainMenu();
		assertEquals(1, GameCore.menuSelection);
		press(UP);
		assertEquals("up wraps to Exit", 5, GameCore.menuSelection);
		press(Canvas.KEY_NUM8);
		assertEquals(1, GameCore.menuSelection);
		// Three DOWNs take selection from 1 to 4, and KEY_NUM2 moves it up one to 3.
		press(DOWN, 3);
		press(Canvas.KEY_NUM2);
		assertEquals(3, GameCore.menuSelection);
		press(DOWN);
		// the left soft key selects too
		press(LEFT_SOFT);
		assertTrue(GameCore.hasOption(2));
		assertEquals("Cursor: diagonal", GameCore.menuItems.elementAt(3));
		// From 4, two UPs land on 2, and KEY_NUM5 selects like FIRE, opening menu 2.
		press(UP, 2);
		press(Canvas.KEY_NUM5);
		assertEquals(2, GameCore.currentMenu);
		assertEquals(2, GameCore.levelCount);
		assertEquals(GameCore.getText(40), GameCore.menuItems.elementAt(1));
		assertEquals(GameCore.getText(41), GameCore.menuItems.elementAt(2));
		assertEquals("the text line is passed over", 2, GameCore.menuSelection);
		press(RIGHT_SOFT);
		assertEquals(0, GameCore.currentMenu);
	}
}
