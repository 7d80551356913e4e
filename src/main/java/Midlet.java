import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: the one GameCanvas is created on the first startApp and runs on its own thread.
 */
public final class Midlet extends MIDlet {
	public static Midlet midlet;
	public static boolean onPause;
	private GameCanvas canvas;

	protected final void startApp() {
		onPause = false;
		if (midlet == null) {
			midlet = this;
			this.canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(this.canvas);
			this.canvas.startThread();
		}
	}

	protected final void pauseApp() {
		onPause = true;
		this.canvas.pauseSound();
	}

	protected final void destroyApp(final boolean unconditional) {
	}

	public final void quit() {
		this.destroyApp(true);
		this.notifyDestroyed();
	}
}
