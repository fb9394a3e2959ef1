/*
 * Checks pausing during a level: KEY_NUM0 pauses, and any key, including KEY_NUM0 again, resumes.
 * With sound on, the same music Player stays in place across the pause.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

public class PauseTest extends GameTest {
	@Test
	public void zeroPausesAndAnyKeyResumes() {
		startGame();
		waitFor("menu 1", () -> GameCanvas.screen == 8 && GameCore.currentMenu == 1);
		// The first FIRE answers the sound question with yes, the second starts New game.
		press(FIRE);
		press(FIRE);
		waitFor("the start card", () -> GameCanvas.screen == 9 && GameCore.currentMenu == 15);
		press(FIRE);
		final Player levelMusic = GameCore.music;
		assertNotNull(levelMusic);
		press(Canvas.KEY_NUM0);
		assertTrue(GameCanvas.paused);
		assertSame("with sound on the music is paused, not stopped", levelMusic, GameCore.music);
		press(Canvas.KEY_NUM5);
		assertFalse("any key resumes", GameCanvas.paused);
		// Waiting for the level name to scroll makes the second pause happen with the scroller
		// running.
		waitFor("the level name to scroll", () -> GameCanvas.scrollData[3 * 3 + 2] != 0);
		press(Canvas.KEY_NUM0);
		assertTrue(GameCanvas.paused);
		press(Canvas.KEY_NUM0);
		assertFalse(GameCanvas.paused);
	}
}
