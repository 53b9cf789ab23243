import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas and its game loop. The game's art and rules are not here: paint fills the
 * screen as a blank placeholder.
 */
public final class GameCanvas extends Canvas implements CommandListener, Runnable {
	// The MIDlet that shows this canvas
	private FilaoFriedChicken _midlet;

	/**
	 * Frames run while the loop is neither paused nor stopped.
	 */
	volatile int _frames;
	/**
	 * Written by other threads and read by the loop thread; volatile makes a change visible at the
	 * loop's next check.
	 */
	private volatile boolean _paused;
	private volatile boolean _stopped;

	public GameCanvas(FilaoFriedChicken pMidlet) {
		this._midlet = pMidlet;
		addCommand(new Command("Exit", Command.EXIT, 1));
		setCommandListener(this);
	}

	/**
	 * Begins the game loop on a thread of its own.
	 */
	public final void start() {
		// Each call starts one more thread that runs the loop.
		new Thread(this).start();
	}

	/**
	 * Pauses the game loop.
	 */
	public final void pause() {
		_paused = true;
	}

	/**
	 * Resumes the game loop where it stood.
	 */
	public final void resume() {
		_paused = false;
	}

	/**
	 * Stops the game loop for good, without waiting for its thread.
	 */
	public final void stop() {
		_stopped = true;
	}

	public void run() {
		while (!_stopped) {
			if (!_paused) {
				// Only the loop thread writes the count. Tests read it from other threads.
				_frames++;
				repaint();
			}
			try {
				// This gives at most 20 frames a second. The sleep also runs while paused, so a
				// stop is seen within about 50 ms.
				Thread.sleep(50);
			}
			catch (InterruptedException e) {
				// go on
			}
		}
	}

	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	/**
	 * The Exit command leaves the game.
	 */
	public final void commandAction(Command pCommand, Displayable pDisplayable) {
		// Every command ends the game, as Exit is the only one added.
		_midlet.exitApp();
	}
}
