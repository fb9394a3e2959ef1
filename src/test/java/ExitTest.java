/*
 * From the main menu, UP wraps to the last entry, whose action 5 sets screen 7; the game loop must
 * then stop and the MIDlet be destroyed.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameTest {
	@Test
	public void exitEndsTheMidlet() {
		toMainMenu();
		press(UP);
		GameCore.canvas.keyPressed(FIRE);
		GameCore.canvas.keyReleased(FIRE);
		waitFor("the loop to end", () -> !GameCanvas.running);
		assertEquals(7, GameCanvas.screen);
		waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != GameCore.midlet);
	}
}
