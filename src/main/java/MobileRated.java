/*
 * Shows a menu before play and again when the app tries to exit, and routes each choice to a
 * browser request, a text message, an email link or back to the game. One instance is kept in a
 * static field: mr_startApp creates it and shows the start menu, while mr_notifyDestroyed and a
 * non-forced mr_destroyApp reuse it to show the end menu. Every screen passes through showScreen,
 * which makes this object its listener so commandAction can dispatch on _state. A small record
 * holding a termination flag, a generated id and the last sender email is read at construction and
 * rewritten by saveExit before each notifyDestroyed call here.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Serves as the command listener for every screen it shows and as the Runnable that sends the SMS
 * on its own thread; both paths read and write _state.
 */
public final class MobileRated implements CommandListener, Runnable {

	/*
	 * Product/Instance Id
	 * 
	 * $$$CUSTOMIZED
	 */
	public int _productId = 3783;
	/**
	 * Both ids are appended to the outgoing request URLs and to the SMS text.
	 */
	public int _instanceId = 27845;

	// Constants
	private static final String MOBILE_RATED = "MobileRated";
	/**
	 * The store holds one record; saveRecordStore and readRecordStore must agree on its field
	 * order: a boolean, then two UTF strings.
	 */
	private static final String RECORD_STORE_NAME = "kal_mr2";
	private static final String SERVER = "http://www2.se/";

	// Commands
	public static final Command CMD_OK = new Command("OK", Command.OK, 0);
	public static final Command CMD_CANCEL = new Command("Cancel", Command.CANCEL, 1);

	// Menu items

	private static final String RATE_CHOICE = "";
	private static final String TELL_A_FRIEND_CHOICE = "";
	private static final String GAMES_CHOICE = "";
	private static final String OTHER_CHOICE = "";
	private static final String CHECK_FOR_LATEST_CHOICE = "";

	/*
	 * CONTINUE_CHOICE. This needs to be a string that the used can understand.
	 * "Continue" is a bad choice. In most cases following the menu will exit
	 * MobileRated, its typically easiest to give that meaning to the user.
	 * 
	 * $$$CUSTOMIZED
	 */
	private static final String CONTINUE_CHOICE = "Play Game";

	private static final String EXIT_CHOICE = "Exit";
	/**
	 * commandAction maps the selected row back through the same array, so positions must match the
	 * built list; the start menu begins with the play choice and the end menu with exit.
	 */
	private static final String[] START_MAIN_MENU_CHOICES = { CONTINUE_CHOICE, RATE_CHOICE, TELL_A_FRIEND_CHOICE, GAMES_CHOICE, OTHER_CHOICE, CHECK_FOR_LATEST_CHOICE, EXIT_CHOICE };
	private static final String[] END_MAIN_MENU_CHOICES = { EXIT_CHOICE, RATE_CHOICE, TELL_A_FRIEND_CHOICE, GAMES_CHOICE, OTHER_CHOICE, CHECK_FOR_LATEST_CHOICE };

	private static final String BACK_CHOICE = "Back";
	private static final String TELL_A_FRIEND_SMS_CHOICE = "";
	private static final String TELL_A_FRIEND_EMAIL_CHOICE = "";
	private static final String[] TELL_A_FRIEND_MENU_CHOICES = { TELL_A_FRIEND_SMS_CHOICE, TELL_A_FRIEND_EMAIL_CHOICE, BACK_CHOICE };

	private static final String FEATURED_CHOICE = "";
	private static final String NEW_CHOICE = "";
	private static final String TOP_RATED_CHOICE = "";
	private static final String POPULAR_CHOICE = "";
	private static final String CATEGORIES_CHOICE = "";
	private static final String SEARCH_CHOICE = "";
	private static final String ONLINE_CHOICE = "";

	private static final String[] GAMES_MENU_CHOICES = { FEATURED_CHOICE, NEW_CHOICE, TOP_RATED_CHOICE, POPULAR_CHOICE, CATEGORIES_CHOICE, SEARCH_CHOICE, ONLINE_CHOICE, BACK_CHOICE };
	/**
	 * Indexed by the same row as GAMES_MENU_CHOICES, so the entries must stay aligned; the eighth
	 * row is the back entry, handled before this array is read.
	 */
	private static final String[] GAMES_MENU_URLS = { "/wapdir/Applications/Games/?sort=Featured", "/wapdir/Applications/Games/?sort=New", "/wapdir/Applications/Games/?sort=Rating", "/wapdir/Applications/Games/?sort=Popularity", "/wap/filters.html?ptype=Application&rcat=Games", "/wap/index.html?gnor=", "/wap/online.html?gnor=" };

	// States
	private int _state = INITIAL_STATE;
	/**
	 * _state selects which branch of commandAction handles the next command and is set by each
	 * show method just before its screen appears.
	 */
	private static final int INITIAL_STATE = 0;
	private static final int ERROR_STATE = 1;
	private static final int MENU_STATE = 2;
	private static final int SMS_WAIT_STATE = 3;
	private static final int ENTER_SMS_NUMBER_STATE = 4;
	private static final int ENTER_EMAIL_STATE = 5;
	private static final int GAMES_MENU_STATE = 6;
	private static final int TELL_A_FRIEND_MENU_STATE = 7;

	// MIDlet (for platformRequest)
	private MIDlet _midlet;

	/* RMS fields START ---------------- */
	private int _recordId = -1;
	private String _kuid = "";
	private String _thisEmail = "";
	/**
	 * The last flag comes from the stored record; the this flag is what gets written, false while
	 * running and true once saveExit runs.
	 */
	private boolean _lastTerminationNormal = true;
	private boolean _thisTerminationNormal = false;
	/* RMS fields END ------------------ */

	// Singleton
	private static MobileRated _mobileRated = null;

	// Whether to end MobleRated after dismissal of menu
	private boolean _endAfterExit = false;

	// Alert to display
	private String _alertString;
	/**
	 * When _alertString is set it is shown once as an alert before the next screen, then
	 * showScreen clears both fields.
	 */
	private Image _alertImage;

	// Telephone number to send SMS to
	private String _smsNumber;

	// Static/API methods

	/**
	 * Mobile-Rated application startup. 
	 * 
	 * Get the Mobile-Rated singleton object and run the main menu.
	 * 
	 * @return 1 if the menu was just created, 2 if it already existed
	 */
	public static int mr_startApp(MIDlet pMidlet) {
		// The first call builds the instance, which reads or creates the record; later calls only
		// report MENU_STATE so the MIDlet resumes its canvas.
		if (_mobileRated == null) {
			_mobileRated = new MobileRated(pMidlet);
			_mobileRated._endAfterExit = false;
			_mobileRated.show();

			return 1;
		}
		else {
			//try to resume gameplay
			return MENU_STATE;
		}
	}

	/**
	 * Mobile-Rated application destroy.
	 * 
	 * 
	 * @return true if the destroy is cancelled
	 */
	public static boolean mr_destroyApp(boolean pUnconditional) {
		// A non-forced destroy is refused by returning true and the end menu is shown instead; the
		// caller turns that into a MIDletStateChangeException.
		if (!pUnconditional) {
			_mobileRated._endAfterExit = true;
			_mobileRated.show();

			return true;
		}

		// Only save if the destroy is not forced.
		if (!pUnconditional) {
			_mobileRated.saveExit();
		}

		return false;
	}

	public static boolean mr_notifyDestroyed() {
		// Shows the end menu and reports the exit as handled, so the caller skips notifyDestroyed;
		// the menu's own exit paths call it after saveExit.
		_mobileRated._endAfterExit = true;
		_mobileRated.show();

		return true;
	}

	public void removed_callStartApp() {
	}

	public void removed_callDestroyApp2(boolean pUnconditional) {
	}

	// Constructors

	public MobileRated(MIDlet pMidlet) {
		// Set the MIDlet
		this._midlet = pMidlet;

		// Read in the default values
		try {
			// Reading creates the record when none exists, so the save below works on a known
			// _recordId.
			readRecordStore();

			// If last termination was normal set it to abnormal
			if (_lastTerminationNormal) {
				// A run that ends without saveExit leaves false stored, which the next start reads
				// into _lastTerminationNormal; a stored false needs no rewrite.
				_thisTerminationNormal = false;
				saveRecordStore();
			}
		}
		catch (Exception ex) {
			// A failure here leaves the default field values and the menu still shows.
			ex.printStackTrace();
		}
	}

	// Business methods

	public final void show() {
		// The list is rebuilt each time, so returning from a sub-menu, alert or cancel resets
		// _state to MENU_STATE.
		_state = MENU_STATE;

		List list;
		if (_endAfterExit) {
			list = new List(MOBILE_RATED, Choice.IMPLICIT, END_MAIN_MENU_CHOICES, null);
		}
		else {
			list = new List(MOBILE_RATED, Choice.IMPLICIT, START_MAIN_MENU_CHOICES, null);
		}

		showScreen(list);
	}

	/**
	 * Save Return to original MIDlet
	 * 
	 */
	private final void saveExit() {
		// Mark this termination as normal
		_thisTerminationNormal = true;
		try {
			saveRecordStore();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		// Clearing the singleton makes the next mr_startApp build a new instance and show the
		// start menu again.
		_mobileRated = null;
	}

	public final void saveRecordStore() throws Exception {
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		RecordStore rs = null;

		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeBoolean(_thisTerminationNormal);
			dos.writeUTF(_kuid);
			dos.writeUTF(_thisEmail);

			// The bytes are taken before the streams are closed.
			byte[] bytes = baos.toByteArray();

			baos.close();
			dos.close();

			rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);

			// The first save adds a record and remembers its id; later saves overwrite that
			// record.
			if (_recordId == -1) {
				_recordId = rs.addRecord(bytes, 0, bytes.length);
			}
			else {
				rs.setRecord(_recordId, bytes, 0, bytes.length);
			}
		}
		finally {
			// Closing in finally releases the store even if add or set fails; close errors are
			// ignored so they do not hide the original exception.
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			}
			catch (RecordStoreException rse) {
				// do nothing
			}
		}
	}

	public final void readRecordStore() throws Exception {
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		RecordStore rs = null;

		try {
			// Opened without create, so a missing store raises RecordStoreNotFoundException and
			// falls to the catch below, which makes a new kuid from the current time and a
			// remainder between -9998 and 9998.
			rs = RecordStore.openRecordStore(RECORD_STORE_NAME, false);

			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			// Only the first enumerated record is read. A store that exists but is empty is
			// handled as a missing one.
			if (re.numRecords() > 0) {
				_recordId = re.nextRecordId();

				bais = new ByteArrayInputStream(rs.getRecord(_recordId));
				dis = new DataInputStream(bais);

				_lastTerminationNormal = dis.readBoolean();
				_kuid = dis.readUTF();
				_thisEmail = dis.readUTF();

			}
			else {
				// Thrown on purpose so an empty store takes the same catch path that creates a new
				// id and record.
				throw new RecordStoreNotFoundException();
			}
			bais.close();
			dis.close();
		}
		catch (RecordStoreNotFoundException rsnfe) {
			// Create a uid
			_kuid = System.currentTimeMillis() + "-" + new Random().nextInt() % 9999;

			// Save 
			saveRecordStore();
		}
		finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			}
			catch (RecordStoreException rse) {
				// do nothing
			}
		}
	}

	public final void commandAction(Command pCommand, Displayable pDisplayable) {
		try {
			// Any exception from a branch is caught below and ends on the error screen.
			if (_state == INITIAL_STATE) {
				show();
			}
			else if (_state == ERROR_STATE) {
				// OK on the error screen forwards to the MIDlet's destroyApp2.
				callDestroyApp2(true);
			}
			else if (_state == MENU_STATE) {
				if (pCommand == List.SELECT_COMMAND) {
					String choice = null;

					if (_endAfterExit) {
						choice = END_MAIN_MENU_CHOICES[((List) pDisplayable).getSelectedIndex()];
					}
					else {
						choice = START_MAIN_MENU_CHOICES[((List) pDisplayable).getSelectedIndex()];
					}

					// Choices are matched by reference to the constants; each branch that calls
					// platformRequest saves and exits only on a true return, meaning the platform
					// needs the app to close first, otherwise the menu stays.
					if (choice == CHECK_FOR_LATEST_CHOICE) {
						if (this._midlet.platformRequest(SERVER + this._productId + "/" + "?src=check_latest&referrer_inst_id=" + this._instanceId + "&kuid=" + this._kuid)) {
							saveExit();
							_midlet.notifyDestroyed();
						}
					}
					else if (choice == GAMES_CHOICE) {
						// Display the games sub-menu
						_state = GAMES_MENU_STATE;
						List list = new List("MORE GAMES", Choice.IMPLICIT, GAMES_MENU_CHOICES, null);

						showScreen(list);
					}
					else if (choice == OTHER_CHOICE) {
						String url = SERVER + this._productId + "&instance_id=" + this._instanceId;

						if (this._midlet.platformRequest(url)) {
							saveExit();
							_midlet.notifyDestroyed();
						}
					}
					else if (choice == RATE_CHOICE) {
						String url = SERVER + this._instanceId + "&kuid=" + this._kuid;

						if (this._midlet.platformRequest(url)) {
							saveExit();
							_midlet.notifyDestroyed();
						}
					}
					else if (choice == TELL_A_FRIEND_CHOICE) {
						showTellAFriendMenu();
					}
					else if (choice == CONTINUE_CHOICE) {
						// Play restarts the game: the MIDlet stops and drops its canvas, then
						// builds and starts a new one.
						callStartApp();
					}
					else if (choice == EXIT_CHOICE) {
						saveExit();
						_midlet.notifyDestroyed();
					}
				}
			}
			else if (_state == TELL_A_FRIEND_MENU_STATE) {
				if (pCommand == List.SELECT_COMMAND) {
					String choice = TELL_A_FRIEND_MENU_CHOICES[((List) pDisplayable).getSelectedIndex()];

					if (choice == TELL_A_FRIEND_SMS_CHOICE) {
						showTellAFriendSmsScreen();
					}
					else if (choice == TELL_A_FRIEND_EMAIL_CHOICE) {
						showTellAFriendEmailScreen();
					}
					else {
						show();
					}
				}
			}
			else if (_state == GAMES_MENU_STATE) {
				if (pCommand == List.SELECT_COMMAND) {
					String choice = GAMES_MENU_CHOICES[((List) pDisplayable).getSelectedIndex()];

					if (choice == BACK_CHOICE) {
						// Back to the previous menu
						show();
					}
					else {
						String url = SERVER + GAMES_MENU_URLS[((List) pDisplayable).getSelectedIndex()];
						// The referrer instance id and kuid are appended as extra query parameters
						// after the path chosen by row.
						url = url + "&referrer_inst_id=" + this._instanceId + "&kuid=" + this._kuid;

						if (this._midlet.platformRequest(url)) {
							saveExit();
							_midlet.notifyDestroyed();
						}
					}
				}
			}
			else if (_state == ENTER_SMS_NUMBER_STATE) {
				if (pCommand == CMD_OK) {
					TextBox screen = (TextBox) pDisplayable;
					// The number is used as typed, with a plus sign put in front of it in run.
					_smsNumber = screen.getString();

					_state = SMS_WAIT_STATE;

					Form waitScreen = new Form("PLEASE WAIT");
					waitScreen.append("Sending SMS to " + _smsNumber + "...");
					waitScreen.addCommand(CMD_CANCEL);
					showScreen(waitScreen);

					// Lets a Cancel during sending suppress the result alert; the send itself is
					// not stopped.
					_waitingForSms = true;

					// run checks _state, so SMS_WAIT_STATE must be set before the thread starts,
					// as done above.
					new Thread(this).start();
				}
				else {
					show();
				}
			}
			else if (_state == ENTER_EMAIL_STATE) {
				if (pCommand == CMD_OK) {
					Form form = (Form) pDisplayable;
					// Indexes 0 and 1 rely on showTellAFriendEmailScreen appending To then From in
					// that order.
					TextField toField = (TextField) form.get(0);
					TextField fromField = (TextField) form.get(1);

					// With an empty To field nothing happens and the form stays on screen.
					if (toField.getString().trim().length() > 0) {
						String url = SERVER + toField.getString().trim();

						if (fromField.getString().trim().length() > 0) {
							_thisEmail = fromField.getString().trim();
							url = url + "&from=" + _thisEmail;
						}

						url = url + "&referrer_inst_id=" + this._instanceId + "&kuid=" + this._kuid;

						if (this._midlet.platformRequest(url)) {
							saveExit();
							_midlet.notifyDestroyed();
							return;
						}

						// Save the from preference
						saveRecordStore();

						// Reached when the platform took the request without needing an exit; the
						// alert appears over the rebuilt menu.
						_alertString = "Sending email!";
						show();
					}
				}
				else { // CMD_CANCEL
					show();
				}
			}
			else if (_state == SMS_WAIT_STATE) {
				// Cancel command
				_waitingForSms = false;
				// The only command on the wait form is Cancel; clearing the flag makes the running
				// send skip its alert.
				show();
			}
			else {
				show();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			showErrorScreen(ex);
		}
	}

	private final void showTellAFriendSmsScreen() {
		_state = ENTER_SMS_NUMBER_STATE;
		TextBox screen = new TextBox("PHONE #", "", 20, TextField.PHONENUMBER);
		screen.addCommand(CMD_OK);
		screen.addCommand(CMD_CANCEL);
		showScreen(screen);
	}

	private final void showTellAFriendEmailScreen() {
		_state = ENTER_EMAIL_STATE;
		Form screen = new Form("SEND EMAIL:");
		screen.append(new TextField("To", "", 50, TextField.EMAILADDR));
		// Pre-filled with the sender address saved in the record.
		screen.append(new TextField("From (optional)", _thisEmail, 50, TextField.EMAILADDR));
		screen.addCommand(CMD_OK);
		screen.addCommand(CMD_CANCEL);
		showScreen(screen);
	}

	private final void showTellAFriendMenu() {
		_state = TELL_A_FRIEND_MENU_STATE;
		List list = new List("TELL A FRIEND", Choice.IMPLICIT, TELL_A_FRIEND_MENU_CHOICES, null);
		list.setFitPolicy(List.TEXT_WRAP_ON);
		showScreen(list);
	}

	private boolean _waitingForSms = false;

	/**
	 * Runs on the thread started once the number is entered; it sends one text message carrying a
	 * link with the product, instance and kuid, and closes the connection in finally.
	 */
	public void run() {
		if (_state == SMS_WAIT_STATE) {
			try {
				String addr = "sms://+" + _smsNumber;

				MessageConnection sender = (MessageConnection) Connector.open(addr);
				try {
					TextMessage msg = (TextMessage) sender.newMessage(MessageConnection.TEXT_MESSAGE);
					msg.setPayloadText(SERVER + this._productId + "/" + "?src=sms_friend&referrer_inst_id=" + this._instanceId + "&kuid=" + this._kuid);
					sender.send(msg);
				}
				finally {
					sender.close();
				}

				// If the user cancelled meanwhile, no alert is shown and the current screen is
				// left alone.
				if (_waitingForSms) {
					_alertString = "SMS sent!";
					show();
				}
			}
			catch (Exception ex) {
				if (_waitingForSms) {
					_alertString = "SMS not sent.\nError: " + ex.getMessage();
					show();
				}
			}
		}
	}

	private final void showErrorScreen(Exception ex) {
		// ERROR_STATE makes the form's OK go to callDestroyApp2.
		_state = ERROR_STATE;

		ex.printStackTrace();

		Form errorForm = new Form("ERROR");
		errorForm.append("Sorry, an error has occurred. Please try again later.");
		errorForm.addCommand(CMD_OK);

		showScreen(errorForm);
	}

	private final void showScreen(Displayable pDisplayable) {
		pDisplayable.setCommandListener(this);

		if (_alertString == null) {
			Display.getDisplay(_midlet).setCurrent(pDisplayable);
		}
		else {
			Alert alert = new Alert(MOBILE_RATED);
			alert.setString(_alertString);
			alert.setImage(_alertImage);
			alert.setTimeout(Alert.FOREVER);

			// The alert stays until dismissed, then the display moves to the given screen;
			// clearing the fields makes it show only once.
			Display.getDisplay(_midlet).setCurrent(alert, pDisplayable);

			_alertString = null;
			_alertImage = null;
		}
	}

	/**
	 * old_con stops and discards the canvas, then old_sa builds and starts a new one; the casts
	 * require the MIDlet to be a FilaoFriedChicken.
	 */
	public final void callStartApp() throws MIDletStateChangeException {
		((FilaoFriedChicken) _midlet).old_con();
		((FilaoFriedChicken) _midlet).old_sa();

	}

	public final void callDestroyApp2(boolean unconditional) {
		((FilaoFriedChicken) _midlet).destroyApp2(unconditional);
	}

} // MobileRated
