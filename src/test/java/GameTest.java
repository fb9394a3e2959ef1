import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Starts GameMIDlet in MicroEmulator's headless mode and presses keys on its canvas. */
public abstract class GameTest {
	/**
	 * Key codes of the emulated device.
	 */
	static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, LEFT_SOFT = -21, RIGHT_SOFT = -22;

	static void startGame() {
		// The system class loader lets the tests read the same static GameCore fields as the
		// MIDlet.
		Headless.main(new String[] { "--usesystemclassloader", "--device", "device/device.xml", "GameMIDlet" });
		waitFor("the canvas", () -> GameCore.canvas != null);
	}

	/** Starts the game and answers the first-start menu with No, so the main menu is open. */
	static void toMainMenu() {
		startGame();
		// Screen 8 with menu 1 is the first-start question.
		waitFor("menu 1", () -> GameCanvas.screen == 8 && GameCore.currentMenu == 1);
		press(DOWN);
		press(FIRE);
		waitFor("menu 0", () -> GameCore.currentMenu == 0);
	}

	/** From the main menu, starts level n by New game or the Levels menu and closes its start card. */
	static void playLevel(final int n) {
		if (n > 0) {
			press(DOWN);
			press(FIRE);
			press(DOWN, n);
		}
		press(FIRE);
		// A null progressBar means loading has finished; menu 15 is the start card.
		waitFor("the start card", () -> GameCanvas.screen == 9 && GameCanvas.progressBar == null && GameCore.currentMenu == 15 && GameCanvas.currentLevel == n);
		press(FIRE);
	}

	static void ticks(final int n) {
		for (int i = 0; i < n; ++i) {
			final long tick = GameCanvas.lastFrameTime;
			// One tick is one change of lastFrameTime.
			waitFor("a tick", () -> GameCanvas.lastFrameTime != tick);
		}
	}

	/** Presses and releases a key, then waits the three ticks in which the game acts on it. */
	static void press(final int key) {
		GameCore.canvas.keyPressed(key);
		GameCore.canvas.keyReleased(key);
		ticks(3);
	}

	static void press(final int key, final int times) {
		for (int i = 0; i < times; ++i) {
			press(key);
		}
	}

	static void waitFor(final String what, final BooleanSupplier condition) {
		// Fails after 20 seconds rather than hanging.
		final long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (final InterruptedException ex) {}
		}
	}
}
