/*
 * Follows start-up from the loading bar through the splash screen to the sound question, menu 1,
 * and then the main menu, menu 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest extends GameTest {
	@Test
	public void loadsShowsTheSplashThenTheMenus() {
		startGame();
		// Either the bar heading for screen 6 or screen 6 itself counts, because loading may
		// finish between polls.
		waitFor("the loading bar", () -> GameCanvas.screen == 6 || GameCanvas.progressBar != null && GameCanvas.progressBar.nextScreen == 6);
		waitFor("the splash", () -> GameCanvas.screen == 6 && GameCanvas.splashImage != null);
		assertEquals("Loading", GameCore.getText(150));
		// a key skips the splash
		GameCore.canvas.keyPressed(FIRE);
		waitFor("menu 1", () -> GameCanvas.screen == 8 && GameCore.menuVisible && GameCore.currentMenu == 1);
		assertEquals("Sound?", GameCore.getText(GameCore.menuData[1][0]));
		// DOWN then FIRE picks the second answer, so option 0, sound, stays off.
		press(DOWN);
		press(FIRE);
		waitFor("menu 0", () -> GameCore.currentMenu == 0);
		assertFalse(GameCore.hasOption(0));
		assertEquals("New game", GameCore.menuItems.elementAt(0));
	}
}
