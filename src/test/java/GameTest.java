import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game's canvas and loop, reached from MobileRated's start menu; the tests share one run, in
 * order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	/**
	 * Set by a_ and used by the later tests, which rely on NAME_ASCENDING order.
	 */
	static GameCanvas canvas;

	@BeforeClass
	public static void start() {
		Host.start();
	}

	/**
	 * Waits for the frame count to go past its present value.
	 */
	static void assertRunning() {
		final int frames = canvas._frames;
		Host.waitFor(() -> canvas._frames > frames);
	}

	/**
	 * Lets the loop finish its frame, then checks that the count stands still.
	 */
	static void assertStopped() throws InterruptedException {
		// Longer than the loop's 50 ms sleep, so a frame under way lands before the count is read.
		Thread.sleep(100);
		int frames = canvas._frames;
		// About six loop periods, so a running loop would surely have added frames.
		Thread.sleep(300);
		assertEquals(frames, canvas._frames);
	}

	@Test
	public void a_playGameShowsRunningCanvas() {
		Host.select(0);
		Host.waitFor(() -> Host.current() instanceof GameCanvas);
		canvas = (GameCanvas) Host.current();
		// The canvas on show must be the one published in Globals.
		assertSame(canvas, Globals.canvas);
		assertRunning();
	}

	@Test
	public void b_pauseStopsFramesAndStartResumesThem() throws Exception {
		Host.access().pauseApp();
		assertStopped();
		// startApp must show the same canvas again, not a new one.
		Host.access().startApp();
		Host.waitFor(() -> Host.current() == canvas);
		assertRunning();
	}

	@Test
	public void c_exitCommandShowsEndMenuAndStopsLoop() throws Exception {
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		// getCommands is not public, so it is reached by reflection. Element 0 is the Exit command
		// added in the constructor.
		Command exit = (Command) ((Vector) getCommands.invoke(canvas)).elementAt(0);
		assertEquals(Command.EXIT, exit.getCommandType());
		Host.access().getDisplayAccess().commandAction(exit, canvas);
		Host.waitFor(() -> Host.current() instanceof List);
		Host.assertMenu(new String[] { "Exit", "", "", "", "", "" });
		assertStopped();
	}
}
