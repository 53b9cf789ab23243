/*
 * Launches the MIDlet, expects destroyApp(false) to be refused with MIDletStateChangeException,
 * then checks the end menu and that destroyApp(true) ends it.
 */
import static org.junit.Assert.fail;

import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDletStateChangeException;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The host's destroy: refused with the end menu unless it is unconditional.
 */
public class HostDestroyTest {
	@Test
	public void destroyIsRefusedUnlessUnconditional() throws Exception {
		Host.start();
		try {
			Host.access().destroyApp(false);
			fail("destroyApp(false) went through");
		}
		catch (MIDletStateChangeException e) {
			// refused
		}
		// The end menu may appear after destroyApp returns, so this polls until row 0 reads Exit.
		Host.waitFor(() -> ((List) Host.current()).getString(0).equals("Exit"));
		Host.assertMenu(new String[] { "Exit", "", "", "", "", "" });
		Host.access().destroyApp(true);
		Host.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Host.midlet);
	}
}
