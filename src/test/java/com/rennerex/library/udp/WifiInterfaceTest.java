/*
 * Drives MainActivity's Wi-Fi dialogs end to end against WifiInterfaceStub over loopback UDP, and
 * checks DevicePreference and InterfaceUpdater directly. Replies arrive on other threads, so a
 * step that depends on the network is never asserted at once: waitFor idles the main Looper and
 * polls a probe until it gives a value or 10 s of wall time pass, and row and tapRow use it to
 * find list rows by the texts they show. Views are found by type, text start and hint, so the
 * tests depend on dialog texts and hints rather than view ids. The @After method closes whatever
 * activity and stub a test left in the fields.
 */
package com.rennerex.library.udp;

import static com.rennerex.tsc.UiTestSupport.answer;
import static com.rennerex.tsc.UiTestSupport.field;
import static com.rennerex.tsc.UiTestSupport.idle;
import static com.rennerex.tsc.UiTestSupport.idleFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Paint;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.rennerex.library.InterfaceConfig;
import com.rennerex.stubs.WifiInterfaceStub;
import com.rennerex.stubs.WifiInterfaceStub.Mode;
import com.rennerex.tsc.MainActivity;
import com.rennerex.tsc.StartApp;
import com.rennerex.tsc.Zone;
import com.rennerex.tsc.myApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 15-20: the app's Wi-Fi dialogs driven against the interface stand-in over loopback UDP. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class WifiInterfaceTest {
	/**
	 * The connection dot's colours as the tests read them: red when not connected, yellow while
	 * connecting, green when connected.
	 */
	private static final int RED = 0xFFFF0000, YELLOW = 0xFFFFFF00, GREEN = 0xFF00FF00;

	private WifiInterfaceStub stub;
	private ActivityController<MainActivity> controller;

	@After
	public void closeAppAndStandIn() {
		// The activity goes first, then the stub; either is null when a test never opened the app.
		if (controller != null) controller.pause().stop().destroy();
		if (stub != null) stub.close();
	}

	private ListView openDeviceList(Mode mode) throws IOException {
		stub = new WifiInterfaceStub(mode, "TSC-IF", "secret");
		StartApp.setLoopbackDhcp();
		myApplication.code = ""; // static: another test may have left a code set
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return deviceList();
	}

	/** Taps "DMX" on the main screen, then Wi-Fi in the connection manager. */
	private ListView deviceList() {
		dmxLabel().performClick();
		pick(0); // Wi-Fi
		return find(latestDialog(), ListView.class);
	}

	@Test
	public void deviceListShowsTheInterfaceAndForgetsItWhenNoLongerSeen() throws Exception {
		ListView list = openDeviceList(Mode.CONFIGURED);
		row(list, "Label: TSC-IF", "Status: Configured", "Tap to connect");
		// Counted while the device still answers, to compare after forgetting it.
		int count = list.getAdapter().getCount();
		// The device stops answering, so its row turns to "Not visible".
		stub.close();
		tapRow(list, "MAC: 0A:1B:2C:3D", "Not visible", "Tap to delete from the list");
		AlertDialog forget = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to forget this device?", shadowOf(forget).getMessage().toString());
		press(forget);
		// Forgetting removes exactly this row.
		assertEquals(count - 1, list.getAdapter().getCount());
		assertEquals(-1, rowNow(list, "0A:1B:2C:3D"));
	}

	@Test
	public void configureSendsTheSettingsOnlyWhenThePasswordsMatch() throws Exception {
		ListView list = openDeviceList(Mode.UNCONFIGURED);
		tapRow(list, "MAC: 0A:1B:2C:3D", "Status: Unconfigured");
		View dialog = latestDialog();
		edit(dialog, "Label").setText("Stage left");
		edit(dialog, "Password").setText("pass1");
		edit(dialog, "Password again").setText("pass2");
		// Mismatched passwords only give a toast; the same dialog stays, so its field is corrected
		// below.
		answer(null, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Passwords don't match", ShadowToast.getTextOfLatestToast());
		edit(dialog, "Password again").setText("pass1");
		answer(null, AlertDialog.BUTTON_POSITIVE);
		row(list, "Label: Stage left", "Status: Configured", "Tap to connect");
		// The settings reached the device.
		assertEquals("pass1", stub.password);
		assertEquals(4, stub.netMode); // soft-AP, as the interface announced it runs
		assertEquals(Mode.CONFIGURED, stub.mode);
	}

	@Test
	public void connectWithThePasswordTurnsTheDotGreenAWrongOneFailsALostLinkTimesOut() throws Exception {
		ListView list = openDeviceList(Mode.CONFIGURED);
		connect(list, "wrong", false);
		// Yellow while the app waits for a reply.
		assertEquals(YELLOW, dot());
		idleFor(3100); // no reply: the connect times out
		assertEquals("Connection failed", ShadowToast.getTextOfLatestToast());
		assertEquals(RED, dot());
		// Nothing is connected at the device after the failure.
		assertNull(stub.client);

		connect(list, "secret", true);
		// The reply arrives on another thread, so the toast is polled for.
		waitFor("Connected toast", () -> "Connected".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(GREEN, dot());
		// Once connected, the main screen's DMX label gains a Wi-Fi line.
		waitFor("Wi-Fi line", () -> dmxLabel().getText().toString().endsWith("\nWi-Fi"));
		row(list, "Label: TSC-IF", "Status: Connected");
		assertTrue(stub.client != null);

		// Connect automatically: the restarted app connects from its saved settings, with no dialog
		controller.pause().stop().destroy();
		stub.close();
		// Same label and password as before, so the saved settings still match.
		stub = new WifiInterfaceStub(Mode.CONFIGURED, "TSC-IF", "secret");
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor("auto-connect", () -> dot() == GREEN);
		assertTrue(stub.client != null);
		assertEquals(2, deviceList().getAdapter().getCount()); // the saved entries, none twice

		stub.close(); // the link is lost: no state message for 6 s
		// Just over the 6 s without a state message.
		idleFor(6100);
		assertEquals("Connection lost", ShadowToast.getTextOfLatestToast());
		assertEquals(RED, dot());
	}

	@Test
	public void connectedInterfaceReconfiguresShowsRdmDevicesAndDisconnects() throws Exception {
		ListView list = openDeviceList(Mode.CONFIGURED);
		connect(list, "secret", false);
		tapRow(list, "Status: Connected");
		pick(0); // Reconfigure
		AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
		edit(password.getWindow().getDecorView(), "Password").setText("nope");
		// A wrong password gives a toast and leaves the dialog, so its field is filled again.
		press(password);
		assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
		edit(password.getWindow().getDecorView(), "Password").setText("secret");
		press(password);
		View configure = latestDialog();
		edit(configure, "Label").setText("Stage right");
		edit(configure, "Password").setText("newpass");
		edit(configure, "Password again").setText("newpass");
		answer(null, AlertDialog.BUTTON_POSITIVE);
		waitFor("Reconfigured toast", () -> "Reconfigured".equals(ShadowToast.getTextOfLatestToast()));
		// The new label and password reached the device.
		assertEquals("Stage right", stub.label);
		assertEquals("newpass", stub.password);

		tapRow(list, "Label: Stage right", "Status: Connected");
		pick(1); // Show RDM devices
		AlertDialog rdmDialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView rdm = find(rdmDialog.getWindow().getDecorView(), ListView.class);
		row(rdm, "Par left (DMX: 1)", "no subdevices");
		// Bar's row lists its two sub-devices; its position is kept for the clicks below.
		int bar = row(rdm, "Bar (DMX: 20)", " - Segment 1", " - Segment 2");
		// The first click may show details before the personalities arrive, so the click repeats
		// until the dialog has a Spinner.
		AlertDialog details = waitFor("personalities of Bar", () -> {
			rdm.performItemClick(null, bar, bar);
			AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
			return find(shown.getWindow().getDecorView(), Spinner.class) != null ? shown : null;
		});
		View detailView = details.getWindow().getDecorView();
		// Takes the line right after "Model description:".
		assertEquals("LED bar", texts(detailView).split("Model description:\n")[1].split("\n")[0]);
		edit(detailView, "Device label").setText("Bar main");
		edit(detailView, "DMX address").setText("100");
		// Item 2 of the list is expected as personality 3 at the device.
		find(detailView, Spinner.class).setSelection(2);
		find(detailView, ToggleButton.class).performClick(); // identify on
		press(details);
		WifiInterfaceStub.RdmDevice device = stub.rdm[1];
		// The SETs arrive on other threads, so the device's state is polled for.
		waitFor("SETs on Bar", () -> "Bar main".equals(device.label) && device.address == 100 && device.personality == 3
				&& device.identify);
		// A fresh row view is built and its " - Segment 1" text clicked directly.
		find(rdm.getAdapter().getView(bar, null, rdm), TextView.class, " - Segment 1").performClick();
		AlertDialog segment = ShadowAlertDialog.getLatestAlertDialog();
		edit(segment.getWindow().getDecorView(), "Device label").setText("Segment A");
		press(segment);
		waitFor("SET on the sub-device", () -> "Segment A".equals(device.subDevices[0].label));
		// The other sub-device keeps its label.
		assertEquals("Segment 2", device.subDevices[1].label);
		rdmDialog.dismiss();

		tapRow(list, "Status: Connected");
		pick(2); // Disconnect
		assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
		assertEquals(RED, dot());
		waitFor("no Wi-Fi line", () -> !dmxLabel().getText().toString().contains("Wi-Fi"));
	}

	@Test
	public void rdmDeviceWithoutALabelKeepsNoneWhenItsDetailsAreSaved() throws Exception {
		ListView list = openDeviceList(Mode.CONFIGURED);
		stub.rdm[0].label = null; // the responder does not support DEVICE_LABEL
		connect(list, "secret", false);
		tapRow(list, "Status: Connected");
		pick(1); // Show RDM devices
		ListView rdm = find(latestDialog(), ListView.class);
		// Without a label the row shows "PAR 56 RGB" instead.
		int par = row(rdm, "PAR 56 RGB (DMX: 1)");
		AlertDialog details = waitFor("personality of Par", () -> {
			rdm.performItemClick(null, par, par);
			AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
			return find(shown.getWindow().getDecorView(), Spinner.class) != null ? shown : null;
		});
		edit(details.getWindow().getDecorView(), "DMX address").setText("5");
		press(details);
		waitFor("address SET on Par", () -> stub.rdm[0].address == 5);
		// Saving the address must not give the device a label.
		assertNull(stub.rdm[0].label);
	}

	@Test
	public void firmwareUpdateSendsAValidFileAndRefusesOthers() throws Exception {
		File folder = Environment.getExternalStorageDirectory();
		byte[] payload = new byte[700];
		// Multiplying by 7 makes the bytes vary, so a dropped or reordered byte shows in the
		// comparison.
		for (int i = 0; i < payload.length; i++) payload[i] = (byte) (i * 7);
		// Differs from update.bin only in its header text.
		write(new File(folder, "bad-header.bin"), "DezETH11", WifiInterfaceStub.FIRMWARE_CODE, payload);
		// Differs from update.bin only in its code.
		write(new File(folder, "other-code.bin"), "DezETH10", (short) (WifiInterfaceStub.FIRMWARE_CODE + 1), payload);
		write(new File(folder, "update.bin"), "DezETH10", WifiInterfaceStub.FIRMWARE_CODE, payload);
		ListView list = openDeviceList(Mode.SOFTWARE_REQUIRED);
		tapRow(list, "MAC: 0A:1B:2C:3D", "Status: Software required");
		ListView files = find(latestDialog(), ListView.class);
		for (String name : new String[] { "bad-header.bin", "other-code.bin" }) {
			pickFile(files, name);
			assertEquals(name, "The file is not a valid update file", ShadowToast.getTextOfLatestToast());
		}
		// The refused files sent nothing.
		assertEquals(0, stub.firmware.size());
		pickFile(files, "update.bin");
		waitFor("UPDATE DONE toast", () -> "UPDATE DONE".equals(ShadowToast.getTextOfLatestToast()));
		// The device got exactly the payload; the header was not sent.
		assertArrayEquals(payload, stub.firmware.toByteArray());
		waitFor("restart after the update", () -> stub.mode == Mode.UNCONFIGURED);
	}

	@Test
	public void firmwareUpdateAbortedMidwayIsNotReportedAsDone() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "update.bin");
		write(file, "DezETH10", WifiInterfaceStub.FIRMWARE_CODE, new byte[700]);
		// Built directly, without the app, to test the updater on its own.
		DevicePreference pref = new DevicePreference(0x0A1B2C3D, InterfaceConfig.TSC);
		pref.setFirmwareCode(WifiInterfaceStub.FIRMWARE_CODE);
		List<String> reports = Collections.synchronizedList(new ArrayList<>());
		try (DatagramSocket device = new DatagramSocket(0, InetAddress.getLoopbackAddress())) { // takes, never acks
			pref.setAddress(device.getLocalAddress());
			pref.setRemotePort(device.getLocalPort());
			InterfaceUpdater updater = new InterfaceUpdater(file, pref, InterfaceConfig.TSC);
			updater.setCallback(new InterfaceUpdater.UpdaterCallback() {
				public void updateSentLengthChanged(InterfaceUpdater sender, int length) {}
				public void finishedUpdate(InterfaceUpdater sender, DevicePreference pref) { reports.add("finished"); }
				public void errorDuringUpdate(InterfaceUpdater sender, int code) { reports.add("error " + code); }
			});
			updater.start();
			// Blocks until the first chunk arrives, so the abort comes in the middle of the
			// update.
			device.receive(new DatagramPacket(new byte[1024], 1024)); // the first chunk
			updater.abort();
			// Bounded, so a stuck updater thread cannot hang the test.
			updater.join(5000);
		}
		// Only the error is reported, never "finished".
		assertEquals(Arrays.asList("error " + InterfaceUpdater.ERROR_INTERRUPTED_EXCEPTION), reports);
	}

	@Test
	public void dmxFramesCarryTheZonesColoursToTheConnectedInterface() throws Exception {
		ListView list = openDeviceList(Mode.CONFIGURED);
		connect(list, "secret", false);
		waitFor("connected", () -> dot() == GREEN);
		// 521 bytes: a 9-byte header starting with a fixed text, then the channels, with each
		// zone's channels at 9 plus its DMX address.
		byte[] expected = new byte[521];
		System.arraycopy("DEZETH".getBytes(), 0, expected, 0, 6);
		expected[7] = 9;
		expected[8] = 5; // "Send dmx after exit" is on by default
		Zone[] zones = ((myApplication) controller.get().getApplication()).zones;
		for (int z = 0; z < zones.length; z++) {
			// Distinct values for each zone and channel, so a shifted channel shows.
			zones[z].color.setRGBAW(new int[] { 10 * z + 1, 10 * z + 2, 10 * z + 3, 10 * z + 4, 10 * z + 5 });
			int[] colour = zones[z].color.getColorArray();
			// Only getTypeLength channels per zone are set; all others stay 0.
			for (int c = 0; c < zones[z].getTypeLength(); c++) expected[9 + zones[z].getDmxAddr() + c] = (byte) colour[c];
		}
		waitFor("a frame with the zones' colours", () -> {
			// Each poll lets 40 ms of Looper time pass before comparing the stub's last frame.
			idleFor(40);
			return Arrays.equals(expected, stub.lastDmx);
		});
	}

	@Test
	public void unconfiguredDevicesSortByTheirMacEitherWayRound() {
		for (boolean discovered : new boolean[] { true, false }) {
			DevicePreference low = new DevicePreference(0x0A1B2C3D, InterfaceConfig.TSC);
			DevicePreference high = new DevicePreference(0x0A1B2C3E, InterfaceConfig.TSC);
			// The statuses differ, yet the MAC alone must decide the order.
			low.setStatus(DevicePreference.STATUS_UNCONFIGURED);
			high.setStatus(DevicePreference.STATUS_SOFTWARE_REQUIRED);
			low.setDiscovered(discovered);
			high.setDiscovered(discovered);
			assertTrue(low.compareTo(high) < 0);
			assertTrue(high.compareTo(low) > 0);
		}
	}

	@Test
	public void savedDeviceCutShortBeforeItsEndMarkerFailsToLoad() throws Exception {
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		new DevicePreference(0x0A1B2C3D, InterfaceConfig.TSC).write(saved);
		// The last byte is dropped; the empty array below is the shortest case.
		byte[] cut = Arrays.copyOf(saved.toByteArray(), saved.size() - 1);
		for (byte[] bytes : new byte[][] { cut, {} }) {
			// on a thread of its own, so a load that never ends fails the test instead of hanging it
			FutureTask<DevicePreference> load = new FutureTask<>(
					() -> DevicePreference.load(new ByteArrayInputStream(bytes), InterfaceConfig.TSC));
			Thread thread = new Thread(load);
			thread.setDaemon(true);
			thread.start();
			try {
				// A load still running after 5 s throws TimeoutException and fails the test.
				load.get(5, TimeUnit.SECONDS);
				// Thrown outside the catch, so a successful load fails the test.
				throw new AssertionError("loaded " + bytes.length + " bytes");
			} catch (ExecutionException e) {
				// Both inputs must fail with EOFException.
				assertTrue(e.getCause() instanceof EOFException);
			}
		}
	}

	private void connect(ListView list, String password, boolean automatically) {
		tapRow(list, "Label: TSC-IF", "Tap to connect");
		View dialog = latestDialog();
		edit(dialog, "Password").setText(password);
		// The checkbox decides whether the app connects by itself after a restart.
		find(dialog, CheckBox.class).setChecked(automatically);
		answer(null, AlertDialog.BUTTON_POSITIVE);
		// Lets the dialog's posted work run before the caller goes on.
		idle();
	}

	/** Taps an item of the latest dialog's list; a dialog it shows gets its buttons from the main Looper. */
	private static void pick(int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	/** Taps the dialog's positive button; a Builder's listener runs from the main Looper. */
	private static void press(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * ByteBuffer writes big-endian: the 8-character text fills bytes 0-7, then 16, 512 and the
	 * code at 8, 10 and 12. 700 bytes of payload at 512 per chunk means one full chunk and one of
	 * 188.
	 */
	private static void write(File file, String magic, short code, byte[] payload) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// header length 16 (2 bytes skipped), package size 512: the last chunk is short
			out.write(ByteBuffer.allocate(16).put(magic.getBytes()).putShort((short) 16).putShort((short) 512)
					.putShort(code).array());
			out.write(payload);
		}
	}

	private static void pickFile(ListView files, String name) {
		for (int i = 0; i < files.getAdapter().getCount(); i++) {
			// Every row with the name is clicked; the names are unique here.
			if (((File) files.getAdapter().getItem(i)).getName().equals(name)) files.performItemClick(null, i, i);
		}
		idle();
	}

	private int dot() {
		// The colour of the Paint held in the activity's connectPaint field, read through
		// UiTestSupport.field.
		return ((Paint) field(controller.get(), "connectPaint")).getColor();
	}

	private TextView dmxLabel() {
		// The label whose text starts with "DMX" and a line break.
		return find(controller.get().getWindow().getDecorView(), TextView.class, "DMX\n");
	}

	private static View latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
	}

	private static EditText edit(View root, String hint) {
		// The hint must match exactly.
		return find(root, EditText.class, null, hint);
	}

	private static <T extends View> T find(View root, Class<T> type) {
		return find(root, type, null, null);
	}

	private static <T extends View> T find(View root, Class<T> type, String textStart) {
		return find(root, type, textStart, null);
	}

	/** The first view of the type whose text starts with textStart and whose hint is hint (null: any). */
	private static <T extends View> T find(View view, Class<T> type, String textStart, String hint) {
		// A non-null textStart or hint needs a TextView type, or the cast throws.
		if (type.isInstance(view) && (textStart == null || ((TextView) view).getText().toString().startsWith(textStart))
				&& (hint == null || hint.equals(String.valueOf(((TextView) view).getHint())))) {
			return type.cast(view);
		}
		// Depth-first, parent before children; the first match wins.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type, textStart, hint);
			if (found != null) return found;
		}
		return null;
	}

	private static String texts(View view) {
		// Each TextView adds its text and a line break, in depth-first order.
		StringBuilder result = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			result.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return result.toString();
	}

	private static int rowNow(ListView list, String... parts) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Row views are built fresh on each call, so the current data shows.
			String row = texts(list.getAdapter().getView(i, null, list));
			if (Arrays.stream(parts).allMatch(row::contains)) return i;
		}
		return -1;
	}

	/** Waits until a row of the list shows every part; returns its position. */
	private static int row(ListView list, String... parts) {
		// Position 0 is a non-null Integer, so waitFor accepts it.
		return waitFor("row " + Arrays.toString(parts), () -> rowNow(list, parts) >= 0 ? rowNow(list, parts) : null);
	}

	private static void tapRow(ListView list, String... parts) {
		int position = row(list, parts);
		// No view is passed; the list's click listener gets only the position.
		list.performItemClick(null, position, position);
		idle();
	}

	/** Idles the main Looper until the probe gives a value (not null or false), for at most 10 s. */
	private static <T> T waitFor(String what, Supplier<T> probe) {
		// Wall-clock time, since the replies come from real sockets.
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			T value = probe.get();
			// Both null and false count as not ready yet.
			if (value != null && !Boolean.FALSE.equals(value)) return value;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			try {
				// The pause gives the socket threads time to answer.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
