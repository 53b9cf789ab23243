/*
 * Drives one launched MIDlet through four ordered tests: launch stores a record with the kuid, a
 * menu row sends a message ending in a URL with it, Exit sets the flag true, and an emptied store
 * gets a new kuid on relaunch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * MobileRated's menus over the MIDlet started in MicroEmulator; the tests share one host, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MobileRatedTest {
	/**
	 * The first test sets this, and the later ones compare against it, so they depend on running
	 * in name order.
	 */
	static String kuid;

	@BeforeClass
	public static void start() {
		Host.start();
	}

	/**
	 * Reads the one record of "kal_mr2" and returns its kuid after checking its flag and email.
	 */
	static String record(boolean pTerminationNormal) throws Exception {
		// With createIfNecessary false, this throws if launch made no store.
		RecordStore rs = RecordStore.openRecordStore("kal_mr2", false);
		assertEquals(1, rs.getNumRecords());
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.enumerateRecords(null, null, false).nextRecord()));
		rs.closeRecordStore();
		// The record reads as a boolean flag, then the kuid, then a string that must be empty.
		assertEquals(pTerminationNormal, in.readBoolean());
		String result = in.readUTF();
		assertEquals("", in.readUTF());
		return result;
	}

	@Test
	public void a_launchShowsStartMenuAndStoresKuid() throws Exception {
		Host.assertMenu(new String[] { "Play Game", "", "", "", "", "", "Exit" });
		kuid = record(false);
		// Matches digits, one or two hyphens, then digits, such as 12-34 or 12--34.
		assertTrue(kuid, kuid.matches("\\d+--?\\d+"));
	}

	@Test
	public void b_checkForLatestRequestsUrlAndStaysOnMenu() {
		final Vector messages = new Vector();
		Message.addListener((pLevel, pTitle, pText, pThrowable) -> messages.addElement(pText));
		Host.select(1);
		Host.waitFor(() -> !messages.isEmpty());
		assertTrue((String) messages.elementAt(0), ((String) messages.elementAt(0)).endsWith("http://www2.se/3783/?src=check_latest&referrer_inst_id=27845&kuid=" + kuid));
		Host.assertMenu(new String[] { "Play Game", "", "", "", "", "", "Exit" });
	}

	@Test
	public void c_exitSavesNormalTerminationAndEnds() throws Exception {
		Host.select(6);
		Host.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Host.midlet);
		assertEquals(kuid, record(true));
	}

	@Test
	public void d_emptyStoreGetsKuidOnNextLaunch() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("kal_mr2", false);
		// Deleting the only record leaves an empty store for the relaunch, not a missing one.
		rs.deleteRecord(rs.enumerateRecords(null, null, false).nextRecordId());
		rs.closeRecordStore();
		Host.relaunch();
		String next = record(false);
		assertTrue(next, next.matches("\\d+--?\\d+"));
	}
}
