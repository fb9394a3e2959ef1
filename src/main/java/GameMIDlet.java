/*
 * Starts the game only once. startApp ties this MIDlet and a canvas built around a new GameCore
 * together, sets the palette and fonts, shows screen 5 and starts the canvas thread; destroyApp
 * stops that loop and the music.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
	protected void startApp() {
		if (GameCore.midlet != null) {
			return;
		}
		GameCore.midlet = this;
		GameCore.canvas = new GameCanvas(new GameCore());
		GameCore.init();
		GameCore.canvas.setScreen(5);
		Display.getDisplay(this).setCurrent(GameCore.canvas);
		new Thread(GameCore.canvas).start();
	}

	protected void pauseApp() {}

	public void destroyApp(final boolean unconditional) {
		GameCanvas.running = false;
		GameCore.stopSound();
		notifyDestroyed();
	}
}
