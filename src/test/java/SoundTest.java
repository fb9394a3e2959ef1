/*
 * Answering yes to the sound question sets option 0 and keeps a music Player even without audio
 * hardware. Switching sound off from the main menu clears the option, drops the Player and
 * relabels the item.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest extends GameTest {
	@Test
	public void yesPlaysTheMenuMusicAndSwitchingSoundOffStopsIt() {
		startGame();
		waitFor("menu 1", () -> GameCanvas.screen == 8 && GameCore.currentMenu == 1);
		press(FIRE);
		// this machine has no audio device: the player is kept and the game goes on
		assertEquals(0, GameCore.currentMenu);
		assertTrue(GameCore.hasOption(0));
		assertNotNull(GameCore.music);
		// Two DOWNs from the start reach the sound item, third in the list.
		press(DOWN, 2);
		assertEquals("Sound: on", GameCore.menuItems.elementAt(2));
		press(FIRE);
		assertFalse(GameCore.hasOption(0));
		assertNull(GameCore.music);
		assertEquals("Sound: off", GameCore.menuItems.elementAt(2));
	}
}
