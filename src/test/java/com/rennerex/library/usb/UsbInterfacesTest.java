/*
 * Robolectric tests that start MainActivity with the USB connection and manager shadows, plug
 * simulated DMX devices and check what the app does with them. Each connect test answers the
 * permission request, waits for the connection dot and status text to turn green and USB, sets the
 * zones' colours and compares the 513-byte frame the device received. Unplugging must turn the dot
 * red and end every thread whose class is in the com.rennerex.library.usb package. The fields
 * controller, activity and accessory are shared with the teardown. The await and idle helpers
 * advance the main looper in 40 ms steps while the app's background threads run in real time.
 */
package com.rennerex.library.usb;

import static android.hardware.usb.UsbConstants.USB_CLASS_COMM;
import static android.hardware.usb.UsbConstants.USB_CLASS_VENDOR_SPEC;
import static android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_BULK;
import static android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_INT;
import static com.rennerex.tsc.UiTestSupport.answer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.norlevio.android.dialog.file.FileDialog;
import com.rennerex.stubs.DmxAccessoryStub;
import com.rennerex.stubs.UsbDeviceConnectionStub.CdcInterface;
import com.rennerex.stubs.UsbDeviceConnectionStub.Device;
import com.rennerex.stubs.UsbDeviceConnectionStub.HostInterface;
import com.rennerex.stubs.UsbDeviceConnectionStub;
import com.rennerex.stubs.UsbManagerStub;
import com.rennerex.tsc.MainActivity;
import com.rennerex.tsc.StartApp;
import com.rennerex.tsc.UiTestSupport;
import com.rennerex.tsc.Zone;
import com.rennerex.tsc.myApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 21-23: the USB DMX interfaces, from the app's start, against their stand-ins in stubs/. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = { UsbDeviceConnectionStub.class, UsbManagerStub.class })
public class UsbInterfacesTest {
	// ARGB colours of the connection dot read through connectPaint: red when disconnected, yellow
	// while the accessory waits in bootloader mode (see replug), green when connected.
	private static final int RED = 0xFFFF0000, YELLOW = 0xFFFFFF00, GREEN = 0xFF00FF00;
	// Set by start(); a test that destroys the activity itself sets it back to null so endThreads
	// skips a second pause/stop/destroy.
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	// One accessory per test, so endThreads can unplug it whatever the test did with it.
	private final DmxAccessoryStub accessory = new DmxAccessoryStub();

	@After
	public void endThreads() throws Exception {
		// The activity is torn down before the accessory is unplugged, then the test waits up to 5
		// s for the USB threads to end, so none of them carry over into the next test's thread
		// check.
		if (controller != null)
			controller.pause().stop().destroy();
		accessory.unplug();
		await("USB threads end", 5, () -> !usbThreadsAlive());
	}

	@Test
	public void hostInterfaceFoundAtStartConnectsWithPermissionAndStreamsTheZones() throws Exception {
		// Vendor 0x04D8, product 0xFF91 with an interrupt endpoint; otherUsbDevicesAreIgnored
		// changes these one at a time and expects the app to ignore each changed device.
		HostInterface device = new HostInterface(0x04D8, 0xFF91, USB_ENDPOINT_XFER_INT);
		device.plug(false);
		start();
		// The device was present before the activity started, so the permission request comes from
		// start-up rather than from an attach intent.
		assertTrue(UsbManagerStub.asked());
		UsbManagerStub.answer(true);
		await("CONNECTED", 5, () -> dot() == GREEN && status().endsWith("\nUSB"));
		byte[] frame = setZones();
		await("the zones' frame", 5, () -> Arrays.equals(frame, device.fifo.lastFrame()));
		// The interface holds its output and answers nothing for 100 ms: after each IN timeout the app
		// asks again rather than read its own OUT chunk as the free space.
		device.fifo.stall(100);
		// Counts frames before waiting for more than three new ones after the stall, then checks
		// that there was no overrun and that the zones' frame still arrives unchanged.
		int frames = device.fifo.frames.size();
		await("frames after the stall", 5, () -> device.fifo.frames.size() > frames + 3);
		assertEquals(0, device.fifo.overrun);
		assertArrayEquals(frame, device.fifo.lastFrame());
		device.unplug();
		await("DISCONNECTED", 5, () -> dot() == RED && !status().contains("USB") && !usbThreadsAlive());
	}

	@Test
	public void cdcInterfaceAttachedStreamsTheZonesUntilUnplugged() throws Exception {
		start();
		CdcInterface device = new CdcInterface(0x04D8, 0xFA63, USB_CLASS_COMM);
		// plug returns the attach intent, and newIntent hands it to the running activity, which is
		// the path for a device attached after start.
		controller.newIntent(device.plug(true));
		await("CONNECTED", 5, () -> dot() == GREEN && status().endsWith("\nUSB"));
		byte[] frame = setZones();
		await("the zones' frame", 5, () -> Arrays.equals(frame, last(device.frames)));
		device.unplug();
		await("DISCONNECTED", 5, () -> dot() == RED && !status().contains("USB") && !usbThreadsAlive());
	}

	@Test
	public void otherUsbDevicesAreIgnoredAndADeniedOneStaysClosed() throws Exception {
		start();
		// Each device differs from an accepted one in exactly one property: vendor ID, product ID,
		// endpoint type, CDC product ID, or interface class.
		Device[] others = { new HostInterface(0x04D9, 0xFF91, USB_ENDPOINT_XFER_INT),
				new HostInterface(0x04D8, 0xFF92, USB_ENDPOINT_XFER_INT), new HostInterface(0x04D8, 0xFF91, USB_ENDPOINT_XFER_BULK),
				new CdcInterface(0x04D8, 0xFA64, USB_CLASS_COMM), new CdcInterface(0x04D8, 0xFA63, USB_CLASS_VENDOR_SPEC) };
		for (Device other : others)
			controller.newIntent(other.plug(true));
		controller.newIntent(new Intent()); // no action: ignored
		// Neither the five near-misses nor the intent without an action led to a permission
		// request.
		assertFalse(UsbManagerStub.asked());
		HostInterface denied = new HostInterface(0x04D8, 0xFF91, USB_ENDPOINT_XFER_INT);
		controller.newIntent(denied.plug(false));
		UsbManagerStub.answer(false);
		// Gives the app 300 ms of real time after the refusal; the dot must stay red and no
		// device, the denied one included, may see a transfer.
		idle(300);
		assertEquals(RED, dot());
		for (Device device : new Device[] { others[0], others[1], others[2], others[3], others[4], denied })
			assertEquals(0, device.transfers);
	}

	@Test
	public void accessoryFoundAtStartLaunchesItsAppStreamsTheZonesAndUnplugs() throws Exception {
		DmxAccessoryStub device = accessory;
		device.bootMillis = 1100; // the app's two info requests get their answers in one read
		device.plug();
		start();
		assertTrue(UsbManagerStub.asked());
		UsbManagerStub.answer(true);
		await("CONNECTED", 5, () -> dot() == GREEN && status().endsWith("\nUSB"));
		assertFalse(device.bootloader);
		byte[] frame = setZones();
		await("the zones' frame", 5, () -> Arrays.equals(frame, device.fifo.lastFrame()));
		assertEquals(0, device.fifo.overrun);
		device.unplug();
		await("DISCONNECTED", 5, () -> dot() == RED && !status().contains("USB") && !usbThreadsAlive());
	}

	@Test
	public void usbDialogShowsTheDeviceLaunchesItsAppAndUpdatesItsFirmware() throws Exception {
		// Bytes 0-3 hold the image's own length (400, little-endian). Byte i is i*7 cut to 8 bits,
		// so image[4] = 28 and image[40] = 280 & 0xFF = 24.
		byte[] image = new byte[400];
		for (int i = 4; i < image.length; i++)
			image[i] = (byte) (i * 7);
		System.arraycopy(le32(image.length), 0, image, 0, 4);
		int code = DmxAccessoryStub.FIRMWARE_CODE;
		// a-wrong-code is valid apart from its code; b-cut-short announces 300 bytes but carries
		// only 100; c-good's two records, of 300 and 100 bytes, cover the whole image.
		firmwareFile("a-wrong-code", code + 1, 2, record(image, 0, 300, 300), record(image, 300, 100, 100));
		firmwareFile("b-cut-short", code, 1, record(image, 0, 100, 300));
		firmwareFile("c-good", code, 2, record(image, 0, 300, 300), record(image, 300, 100, 100));
		DmxAccessoryStub device = accessory;
		device.plug();
		start();
		UsbManagerStub.answer(true);
		await("CONNECTED", 5, () -> dot() == GREEN);

		AlertDialog dialog = usbDialog();
		assertEquals("ANDROID - DMX/RDM USB INTERFACE", shadowOf(dialog).getTitle().toString());
		assertEquals("In application mode v.2.3", dialogText(dialog));
		assertFalse(launchManually(dialog).isChecked());
		// In application mode the negative button leads to the restart message and stores dez_wfua
		// = true. After the replug the device is in bootloader mode with "Launch manually"
		// checked.
		tap(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Please restart interface", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(activity.getSharedPreferences("dezeth_usb_prefs", Context.MODE_PRIVATE).getBoolean("dez_wfua", false));

		replug(device);
		dialog = usbDialog();
		assertTrue(dialogText(dialog).startsWith("In bootloader mode v.1.2\nApplication is ready v."));
		assertTrue(launchManually(dialog).isChecked());
		tap(dialog, AlertDialog.BUTTON_NEUTRAL);
		await("application launched", 5, () -> dot() == GREEN && !device.bootloader);

		replug(device);
		// In bootloader mode the negative button opens the FileDialog that lists the firmware
		// files.
		tap(usbDialog(), AlertDialog.BUTTON_NEGATIVE);
		FileDialog files = (FileDialog) ShadowDialog.getLatestDialog();
		pick(files, "a-wrong-code");
		assertEquals("File not valid", ShadowToast.getTextOfLatestToast());
		// The cut-short transfer counts as finished once the device gets a new info request; only
		// its one record may have been accepted.
		int infoRequests = device.infoRequests;
		pick(files, "b-cut-short");
		await("the cut-short transfer ends", 5, () -> device.infoRequests > infoRequests);
		assertEquals(1, device.records);
		assertEquals("In bootloader mode v.1.2\nNeeds update", dialogText(usbDialog()));

		answer(null, AlertDialog.BUTTON_NEGATIVE);
		pick((FileDialog) ShadowDialog.getLatestDialog(), "c-good");
		await("Update done", 5, () -> "Update done".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// The device's firmware must equal the whole image, length header included.
		assertArrayEquals(image, device.firmware.toByteArray());
		await("updated application launched", 5, () -> dot() == GREEN && !device.bootloader);
	}

	@Test
	public void accessoryDeniedThenHungKeepsItsSenderAndClosesWithoutBlocking() throws Exception {
		DmxAccessoryStub device = accessory;
		device.plug();
		start();
		UsbManagerStub.answer(false);
		idle(300);
		assertEquals(RED, dot());
		// With permission refused, the app never queried the device.
		assertEquals(0, device.infoRequests);

		device.unplug();
		device.hangsInTxMode = true;
		controller.newIntent(device.plug());
		UsbManagerStub.answer(true);
		await("CONNECTED", 5, () -> dot() == GREEN);
		// Each unanswered packet spends the sender's 256-byte budget; it keeps asking rather than dying.
		await("six unanswered packets", 8, () -> device.unanswered >= 6);
		// If closing blocks on the hung device, the watchdog unblocks it after 3 s. The timing
		// assert then fails at about 3 s instead of the test hanging.
		Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(3000);
				device.silent = false;
			} catch (InterruptedException e) {
				// closed in time
			}
		});
		watchdog.start();
		long start = System.nanoTime();
		controller.pause().stop().destroy();
		long closing = System.nanoTime() - start;
		// Destroyed here, so endThreads must not destroy it again.
		controller = null;
		// Stops the watchdog's sleep once closing returned, so it never touches the device
		// afterwards.
		watchdog.interrupt();
		watchdog.join();
		assertTrue("closing took " + closing / 1000000 + " ms", closing < 1000000000L);
	}

	private void start() {
		StartApp.setLoopbackDhcp();
		// setup() takes the activity through create, start and resume.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	/** Gives each zone's five channels their own values; returns the DMX frame (start code + 512) they make. */
	private byte[] setZones() {
		// Index 0 is the start code and stays 0; channel addr + i of a zone goes to index 1 + addr
		// + i. Zone 2 gets 31..35, so with address 10 it fills frame[11..15]. Above 24 zones the
		// values pass 255 and the byte cast wraps.
		byte[] frame = new byte[513];
		Zone[] zones = ((myApplication) activity.getApplication()).zones;
		for (int z = 0; z < zones.length; z++) {
			int[] color = { 10 * z + 11, 10 * z + 12, 10 * z + 13, 10 * z + 14, 10 * z + 15 };
			zones[z].color.setRGBAW(color);
			for (int i = 0; i < color.length; i++)
				frame[1 + zones[z].getDmxAddr() + i] = (byte) color[i];
		}
		return frame;
	}

	private void replug(DmxAccessoryStub device) throws Exception {
		device.unplug();
		// Waits until the old connection's threads have gone before plugging again.
		await("DISCONNECTED", 5, () -> dot() == RED && !usbThreadsAlive());
		int infoRequests = device.infoRequests;
		controller.newIntent(device.plug());
		// Yellow plus a fresh info request shows the reconnected device was queried and reports
		// bootloader mode.
		await("bootloader waits", 5, () -> dot() == YELLOW && device.infoRequests > infoRequests);
	}

	/** Taps "DMX", then "USB" in the connection manager. */
	private AlertDialog usbDialog() {
		((TextView) ReflectionHelpers.getField(activity, "connection")).performClick();
		assertEquals("USB", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1]);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		UiTestSupport.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps a dialog button; the dialog hands the click on through the main looper. */
	private static void tap(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		UiTestSupport.idle();
	}

	private static String dialogText(AlertDialog dialog) {
		// The dialog's view holds the status text as child 0 and the "Launch manually" check box
		// as child 1.
		return ((TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).getText().toString();
	}

	private static CheckBox launchManually(AlertDialog dialog) {
		CheckBox check = (CheckBox) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1);
		assertEquals("Launch manually", check.getText().toString());
		return check;
	}

	private static void pick(FileDialog files, String name) {
		// Clicks every entry with the given name; if there is none, nothing is clicked and the
		// later assertions fail.
		ListView list = ReflectionHelpers.getField(files, "list");
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((File) list.getAdapter().getItem(i)).getName().equals(name))
				list.performItemClick(null, i, i);
		UiTestSupport.idle();
	}

	private static void firmwareFile(String name, int code, int records, byte[]... parts) throws IOException {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// Layout: the 8-byte ASCII tag, the little-endian code, the little-endian record count,
		// then the records. The count is written as given, not derived from parts.
		file.write("DezUSB10".getBytes());
		file.write(le32(code));
		file.write(le32(records));
		for (byte[] part : parts)
			file.write(part);
		Files.write(new File(Environment.getExternalStorageDirectory(), name).toPath(), file.toByteArray());
	}

	/** A record: its announced length, then length bytes of the image from offset. */
	private static byte[] record(byte[] image, int offset, int length, int announced) {
		// Announced and real lengths may differ; b-cut-short announces 300 while holding 100
		// bytes.
		return ByteBuffer.allocate(4 + length).order(ByteOrder.LITTLE_ENDIAN).putInt(announced).put(image, offset, length).array();
	}

	private static byte[] le32(int value) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
	}

	private static byte[] last(List<byte[]> frames) {
		synchronized (frames) {
			// Reads size and last element under the list's own lock. Returns null when the list is
			// empty, which never equals a frame.
			return frames.isEmpty() ? null : frames.get(frames.size() - 1);
		}
	}

	private String status() {
		// Ends with "\nUSB" while connected over USB.
		return ((TextView) ReflectionHelpers.getField(activity, "connection")).getText().toString();
	}

	private int dot() {
		return ((Paint) ReflectionHelpers.getField(activity, "connectPaint")).getColor();
	}

	private static boolean usbThreadsAlive() {
		// Any live thread whose class is in the USB package counts, so the check depends on those
		// threads being subclasses declared there.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getClass().getName().startsWith("com.rennerex.library.usb."))
				return true;
		return false;
	}

	/** Runs the main looper in steps of the app's 40 ms DMX timer until the condition holds. */
	private static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
		long deadline = System.nanoTime() + seconds * 1000000000L;
		while (!condition.getAsBoolean()) {
			// Fails with the awaited condition's name once the real-time deadline passes.
			assertTrue("timed out waiting for " + what, System.nanoTime() < deadline);
			idle(5);
		}
		// One more looper pass, so work posted while the condition became true has run before the
		// test continues.
		UiTestSupport.idle();
	}

	private static void idle(int millis) throws InterruptedException {
		// Each pass advances the main looper's clock by 40 ms and then sleeps 5 ms of real time,
		// until millis of real time have passed. Looper time therefore runs ahead of the
		// background threads, which only get real time.
		for (long end = System.nanoTime() + millis * 1000000L; System.nanoTime() < end; Thread.sleep(5))
			UiTestSupport.idleFor(40);
	}
}
