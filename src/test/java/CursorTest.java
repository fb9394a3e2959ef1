/*
 * On level 1, which is 8 by 5, keys 9 and 7 raise the row and the column up to the grid's edge, UP
 * lowers both, and left soft jumps back to the unit at (0, 0). assertCursor checks after each move
 * that the view is re-centred on the cursor.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CursorTest extends GameTest {
	static void assertCursor(final int col, final int row) {
		assertEquals("column", col, GameCore.cursorCol);
		assertEquals("row", row, GameCore.cursorRow);
		// the view centres the cursor's cell
		assertEquals((row - col) * GameCore.TILE_W / 2 - GameCanvas.screenWidth / 2, GameCore.viewX);
		assertEquals((row + col) * GameCore.TILE_H / 2 - GameCanvas.screenHeight / 2, GameCore.viewY);
	}

	@Test
	public void movesInsideTheGridAndJumpsToTheUnit() {
		toMainMenu();
		playLevel(0);
		// level 1 is 8 columns by 5 rows
		assertCursor(0, 0);
		press(Canvas.KEY_NUM9, 6);
		assertCursor(0, 4);
		press(Canvas.KEY_NUM7, 9);
		assertCursor(7, 4);
		// The cursor is on the last cell here, and DOWN leaves it there.
		press(DOWN);
		assertCursor(7, 4);
		press(Canvas.KEY_NUM1);
		press(Canvas.KEY_NUM3);
		assertCursor(6, 3);
		press(UP);
		assertCursor(5, 2);
		// left and right zigzag over the two axes
		press(LEFT);
		assertCursor(6, 2);
		press(LEFT);
		assertCursor(6, 1);
		press(RIGHT);
		assertCursor(6, 2);
		press(RIGHT);
		assertCursor(5, 2);
		press(LEFT_SOFT);
		assertCursor(0, 0);
	}
}
