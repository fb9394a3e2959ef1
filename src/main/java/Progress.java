/** The loader: runs one stage of GameCanvas.loadData on its own thread, then shows nextScreen. */
public class Progress implements Runnable {
	int percent;
	int nextScreen;
	GameCanvas canvas;
	int stage;

	public Progress(final GameCanvas canvas, final int stage, final int nextScreen) {
		this.canvas = canvas;
		this.stage = stage;
		this.nextScreen = nextScreen;
		// GameCanvas's loop starts the thread once the caller has stored this in progressBar.
		GameCore.taskPending = true;
	}

	public void run() {
		canvas.loadData(stage, nextScreen);
		// Cleared before the screen changes; the tests wait for the screen and for progressBar to
		// be null together.
		GameCanvas.progressBar = null;
		canvas.setScreen(nextScreen);
	}
}
