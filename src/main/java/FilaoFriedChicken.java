import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class FilaoFriedChicken extends MIDlet {
	/**
	 * True if the application is currently exiting.
	 */
	public static boolean exiting;

	/**
	 * Creates the canvas on first start and begins it with start(); on later starts reuses the
	 * existing one and resumes it with resume(). Clears exiting only when a new canvas is made.
	 */
	public final void old_sa() {
		if (Globals.canvas == null) {
			FilaoFriedChicken.exiting = false;
			Globals.canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(Globals.canvas);
			Globals.canvas.start();
		}
		else {
			Display.getDisplay(this).setCurrent(Globals.canvas);
			Globals.canvas.resume();
		}
	}

	/**
	 * Called by the application manager when the application has been paused.
	 */
	public final void pauseApp() {
		if (Globals.canvas != null) {
			Globals.canvas.pause();
		}
		notifyPaused();
	}

	/**
	 * Called when the game loop should exit.
	 */
	public final void exitApp() {
		if (!FilaoFriedChicken.exiting) {
			FilaoFriedChicken.exiting = true;
			// The exiting flag makes this body run at most once, so stop() is not called twice.
			// Assumes Globals.canvas is set, since it is dereferenced without a null check.
			Globals.canvas.stop();

			Display.getDisplay(this).setCurrent(null);
			notifyDestroyed2();
		}
	}

	public final void old_da(boolean unconditional) throws MIDletStateChangeException {
	}

	/**
	 * Stops and drops the canvas so the next old_sa() builds a fresh one. Does nothing if no
	 * canvas exists.
	 */
	public void old_con() {
		if (Globals.canvas != null) {
			Globals.canvas.stop();
			Display.getDisplay(this).setCurrent(null);
			Globals.canvas = null;
		}
	}

	/* ---- Mobile-Rated START ---- */
	protected final void startApp() throws MIDletStateChangeException {
		// mr_startApp returns 1 on first creation and 2 (MENU_STATE) afterwards; 1 leaves the menu
		// on screen without starting the game. mr_startApp never returns 0, so the state 0 branch
		// does not run.
		int state = MobileRated.mr_startApp(this);

		if (state == 0) {
			old_con();
			old_sa();
		}
		else if (state == 2) {
			old_sa();
		}
	}

	protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		old_da(unconditional);
		// Non-forced destroys are turned into a return to the menu by throwing, which tells the
		// platform the MIDlet stays alive.
		if (MobileRated.mr_destroyApp(unconditional)) {
			// Cancel the destroy.
			throw new MIDletStateChangeException();
		}
	}

	public final void destroyApp2(boolean unconditional) {
		try {
			old_da(unconditional);
		}
		catch (MIDletStateChangeException e) {
			// Should not occur
		}
	}

	public final void notifyDestroyed2()
	{
		// MobileRated may cancel the destroy and show its menu instead.
		if (!MobileRated.mr_notifyDestroyed()) {
			notifyDestroyed();
		}
	}
	/* ---- Mobile-Rated END ---- */

}
