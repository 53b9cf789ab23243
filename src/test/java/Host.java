import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator headless, in this JVM, and drives it as the host does.
 */
final class Host {
	static FilaoFriedChicken midlet;

	static void start() {
		// The system class loader puts the MIDlet in the test's classes, so instanceof checks and
		// statics such as Globals.canvas are shared.
		Headless.main(new String[] { "--usesystemclassloader", "FilaoFriedChicken" });
		started();
	}

	/**
	 * Starts the MIDlet again after it ended, as the host's launcher does.
	 */
	static void relaunch() {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		started();
	}

	private static void started() {
		// Must be a new instance, so relaunch does not take the MIDlet that just ended.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof FilaoFriedChicken && MIDletBridge.getCurrentMIDlet() != midlet);
		midlet = (FilaoFriedChicken) MIDletBridge.getCurrentMIDlet();
		// The launch is done only once the start menu is on show.
		waitFor(() -> current() instanceof List);
	}

	static MIDletAccess access() {
		return MIDletBridge.getMIDletAccess(midlet);
	}

	static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/**
	 * Chooses row pIndex of the IMPLICIT List on show, as the select key does.
	 */
	static void select(int pIndex) {
		List list = (List) current();
		// Setting the index fires nothing. The SELECT_COMMAND below is what the MIDlet's listener
		// sees.
		list.setSelectedIndex(pIndex, true);
		access().getDisplayAccess().commandAction(List.SELECT_COMMAND, list);
	}

	/**
	 * Checks that MobileRated's menu with these rows is on show.
	 */
	static void assertMenu(String[] pLabels) {
		List list = (List) current();
		assertEquals("MobileRated", list.getTitle());
		assertEquals(pLabels.length, list.size());
		for (int i = 0; i < pLabels.length; i++) {
			assertEquals(pLabels[i], list.getString(i));
		}
	}

	static void waitFor(BooleanSupplier pCondition) {
		// Polls every 20 ms for up to 10 s, then fails with "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (!pCondition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			}
			catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
