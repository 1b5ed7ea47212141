package com.rennerex.tsc.transfer;

import static com.rennerex.tsc.UiTestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norlevio.driver.tcp.TCPClient;
import com.rennerex.stubs.TransferPeerStub;
import com.rennerex.tsc.Device;
import com.rennerex.tsc.MainActivity;
import com.rennerex.tsc.Zone;
import com.rennerex.tsc.myApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class TransferTest {
	/**
	 * Positions in the main menu's item list, passed to clickOnItem.
	 */
	private static final int SEND_ITEM = 8;
	private static final int RECEIVE_ITEM = 9;

	/**
	 * Every activity a test starts, ended in tearDown; the receive test swaps its restarted screen
	 * in here.
	 */
	private final List<ActivityController<MainActivity>> controllers = new ArrayList<ActivityController<MainActivity>>();
	/**
	 * Stays null in tests that need no peer, so tearDown checks it.
	 */
	private TransferPeerStub peer;

	@After
	public void tearDown() throws Exception {
		// Dialogs are dismissed and the looper idled before the peer and activities close, so
		// their dismiss work runs first.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			dialog.dismiss();
		}
		idle();
		if (peer != null) {
			peer.close();
		}
		for (ActivityController<MainActivity> controller : controllers) {
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void sendSettingsToAReceiverFoundByItsAnnouncement() throws Exception {
		// The file in the TSC directory is the only one the send dialog will list.
		File tscDir = new File(myApplication.TSC_DIRECTORY);
		tscDir.mkdirs();
		// 10000 bytes from a fixed seed, so every byte is checked at the peer and each run sends
		// the same data.
		byte[] file = new byte[10000];
		new Random(7).nextBytes(file);
		Files.write(new File(tscDir, "show.tscconfig").toPath(), file);

		openMenuItem(SEND_ITEM);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		final ListView peers = (ListView) shadowOf(list).getView();
		InetAddress broadcast = InetAddress.getByName("127.255.255.255");
		try (DatagramSocket other = new DatagramSocket(new InetSocketAddress("127.0.0.3", 0))) {
			other.setBroadcast(true);
			// The bytes are used only as a packet lacking the header.
			byte[] noHeader = "CerRGBTransfeX\0\0\0\1".getBytes();
			other.send(new DatagramPacket(noHeader, noHeader.length, broadcast, 6112));
		}
		peer = new TransferPeerStub("127.0.0.2");
		peer.startReceiver(broadcast, 6112);
		waitFor("the receiver in the list", () -> peers.getAdapter().getCount() > 0);
		// One entry after waiting means the stub was listed and the headerless packet was not.
		assertEquals("a packet without the header lists nobody", 1, peers.getAdapter().getCount());
		View item = peers.getAdapter().getView(0, null, peers);
		assertTrue(((TextView) item).getText().toString().endsWith(": 127.0.0.2"));

		// Picking the peer opens the file list, whose single entry is show.tscconfig.
		peers.performItemClick(item, 0, 0);
		idle();
		AlertDialog files = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView fileList = (ListView) shadowOf(files).getView();
		assertEquals(1, fileList.getAdapter().getCount());
		// Picking the file starts the send, so the peer must receive it.
		fileList.performItemClick(null, 0, 0);
		idle();
		// The peer must get the announced length of 10000 and identical bytes.
		waitFor("the file at the peer", () -> peer.getReceived() != null);
		assertEquals(file.length, peer.getAnnouncedLength());
		assertArrayEquals(file, peer.getReceived());
		final AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
		// The progress dialog's negative button is relabelled Done once the send finishes.
		waitFor("Done", () -> progress.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString().equals("Done"));
	}

	@Test
	public void receiveSettingsThenRenameAndImport() throws Exception {
		File tscDir = new File(myApplication.TSC_DIRECTORY);
		tscDir.mkdirs();
		// Over 4096 bytes, so the receiver must join several TCP reads into one file.
		byte[] config = senderConfig();
		assertTrue("more than one TCP read (4096 bytes)", config.length > 4096);

		MainActivity activity = openMenuItem(RECEIVE_ITEM);
		// The app holds UDP 6112 on every address without reuse, so no peer socket here can bind it: the peer hears
		// the announcement on the app's own socket, which passes it on as it comes from 127.0.0.1, not 127.0.0.5.
		Message dismiss = ReflectionHelpers.getField(ShadowAlertDialog.getLatestAlertDialog(), "mDismissMessage");
		// Through setCallback the test sees the receiver's own announcement, which is the only way
		// to learn its TCP port.
		ReceiveTransferer receiver = ReflectionHelpers.getField(dismiss.obj, "this$0");
		final AtomicReference<DatagramPacket> heard = new AtomicReference<DatagramPacket>();
		// Only the first packet is kept, and its bytes are copied from offset and length because
		// the packet's buffer can be reused for the next one.
		receiver.setCallback(packet -> heard.compareAndSet(null, new DatagramPacket(Arrays.copyOfRange(packet.getData(),
				packet.getOffset(), packet.getOffset() + packet.getLength()), packet.getLength(), packet.getSocketAddress())));
		waitFor("the announcement", () -> heard.get() != null);
		// The announcement is 18 bytes: a 14-byte ASCII header, then the TCP port as a 4-byte int.
		ByteBuffer announcement = ByteBuffer.wrap(heard.get().getData());
		byte[] header = new byte[14];
		announcement.get(header);
		assertEquals("CerRGBTransfer", new String(header, "US-ASCII"));
		assertEquals(4, announcement.remaining());
		int port = announcement.getInt(); // big-endian
		// The sender address seen on the app's socket is where the TCP receiver listens.
		InetAddress local = heard.get().getAddress();
		peer = new TransferPeerStub("127.0.0.2");
		// Two connections are opened: the first is served and the second must be closed by the
		// receiver.
		Socket first = peer.connect(local, port);
		Socket second = peer.connect(local, port);
		// The 3-second timeout turns a receiver that keeps the second socket open into a
		// SocketTimeoutException instead of a hang; -1 means it was closed.
		second.setSoTimeout(3000);
		assertEquals("a second sender is refused", -1, second.getInputStream().read());
		// Closing after sending marks the end of the file.
		TransferPeerStub.send(first, config);
		first.close();

		// The question is ready when the latest dialog is a TransferProgressDialog with its
		// positive button visible.
		waitFor("the import question", () -> ShadowDialog.getLatestDialog() instanceof TransferProgressDialog
				&& ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		// The file lands as received.tscconfig, with exactly the sent bytes.
		File received = new File(tscDir, "received.tscconfig");
		assertArrayEquals(config, Files.readAllBytes(received.toPath()));

		// The neutral button asks for a new name; from-tablet renames the file, leaving no
		// received.tscconfig.
		question.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText name = (EditText) shadowOf(rename).getView();
		name.setText("from-tablet");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		File renamed = new File(tscDir, "from-tablet.tscconfig");
		assertFalse(received.exists());
		assertArrayEquals(config, Files.readAllBytes(renamed.toPath()));
		// The negative button leaves the question without importing, so the receiver stays open
		// for another sender.
		question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();

		// a later sender's file arrives as received.tscconfig again, and the renamed file stays
		Socket third = peer.connect(local, port);
		TransferPeerStub.send(third, config);
		third.close();
		// The question must be a new dialog, so the earlier one is excluded by identity.
		waitFor("the second import question", () -> ShadowDialog.getLatestDialog() != question
				&& ShadowDialog.getLatestDialog() instanceof TransferProgressDialog
				&& ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
		assertArrayEquals(config, Files.readAllBytes(received.toPath()));
		assertArrayEquals(config, Files.readAllBytes(renamed.toPath()));

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button imports: the activity finishes and starts a restart intent, which is
		// read here to start the new screen.
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertTrue(activity.isFinishing());
		// As the host restarts it: the old screen pauses, the new one starts, then the old one ends.
		ActivityController<MainActivity> old = controllers.remove(0).pause();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, restart).setup();
		controllers.add(controller);
		old.stop().destroy();
		List<String> texts = new ArrayList<String>();
		collectTexts(controller.get().getWindow().getDecorView(), texts);
		// Every zone and program name from senderConfig must appear on the restarted screen.
		for (String expected : new String[] { "STAGE", "BAR", "INTRO", "VERSE", "FINALE", "SHOW", "LATE" }) {
			assertTrue(expected + " in " + texts, texts.contains(expected));
		}
		// The closed receiver takes no further sender.
		try {
			peer.connect(local, port);
			fail("the closed receiver still accepts");
		} catch (ConnectException expected) {
		}
	}

	private MainActivity openMenuItem(int item) {
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0500007F; // 127.0.0.5 (loopback; its broadcasts leave from 127.0.0.1), least significant byte first
		dhcp.netmask = 0x000000FF; // 255.0.0.0: broadcast 127.255.255.255
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		myApplication.code = ""; // static: another test may have left a code set
		// Each activity is kept so tearDown can end it.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controllers.add(controller);
		// The menu button is a private field, read by name.
		View menuButton = ReflectionHelpers.getField(controller.get(), "menuButton");
		menuButton.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
		return controller.get();
	}

	/** A settings file as another tablet exports it: renamed zones, two with named programs of 10 scenes. */
	private static byte[] senderConfig() {
		// The first name in each row labels a zone; the rest name its programs, so zone 1 gets
		// three programs, zone 2 two and zones 3 and 4 none.
		String[][] names = { { "STAGE", "INTRO", "VERSE", "FINALE" }, { "BAR", "SHOW", "LATE" }, { "ZONE-3" }, { "ZONE-4" } };
		Zone[] zones = new Zone[names.length];
		for (int i = 0; i < zones.length; i++) {
			// Zone i is placed at address i * 5, giving 0, 5, 10 and 15.
			zones[i] = new Zone(names[i][0], i, i * 5, 0x0105);
			for (int j = 1; j < names[i].length; j++) {
				Zone.cProgram program = zones[i].addNewProgram();
				program.setName(names[i][j]);
				// Nine scenes are added per program, k from 1 to 9; for k = 3 the scene is {3, 6,
				// 9, 12, 15}.
				for (int k = 1; k < 10; k++) {
					program.addScene(new int[] { k, 2 * k, 3 * k, 4 * k, 5 * k });
				}
			}
		}
		Device[] devices = new Device[5];
		for (int i = 0; i < devices.length; i++) {
			devices[i] = new Device("DEVICE-" + (i + 1));
		}
		// The app's save writes to an in-memory stream instead of a file, giving the bytes a
		// sender would transmit.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		((myApplication) RuntimeEnvironment.getApplication()).save(out, zones, devices, false);
		return out.toByteArray();
	}

	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms for up to 5 s, idling the main looper first each round so posted UI
		// updates can make the condition true.
		long deadline = System.currentTimeMillis() + 5000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Fails with what was awaited once the deadline passes.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}

	private static void collectTexts(View view, List<String> texts) {
		// Only the TextView's own visibility is checked, so texts under hidden groups are
		// collected too, unlike UiTestSupport.all.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			texts.add(((TextView) view).getText().toString());
		}
		// Recurses into every child group in order.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	@Test
	public void tcpClientKeepsMoreThanTwoReadsUnpoppedAndReportsPortsWhenClosed() throws Exception {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		// The server listens on loopback with a backlog of 1 and gives up accepting after 5 s.
		try (ServerSocket server = new ServerSocket(0, 1, loopback)) {
			server.setSoTimeout(5000);
			TCPClient client = new TCPClient(loopback, server.getLocalPort());
			client.start();
			// Byte i holds i modulo 256, so any lost or reordered byte fails the array comparison.
			byte[] data = new byte[12000];
			for (int i = 0; i < data.length; i++)
				data[i] = (byte) i;
			try (Socket socket = server.accept()) {
				OutputStream out = socket.getOutputStream();
				out.write(data); // nobody pops: the FiFo holds all of it
				out.flush();
				// Waits up to 500 rounds of 10 ms, about 5 s, for all 12000 bytes to arrive.
				for (int i = 0; i < 500 && client.getFifoBufferSize() < data.length; i++)
					Thread.sleep(10);
				// Nothing is popped, so the FIFO must hold all 12000 bytes in order, more than two
				// reads' worth.
				assertEquals(data.length, client.getFifoBufferSize());
				assertArrayEquals(data, Arrays.copyOf(client.getFiFoBuffer(), data.length));
				assertEquals(server.getLocalPort(), client.getPort());
			} finally {
				client.close();
			}
			// After close, the local port reads -1 and the remote port reads 0.
			assertEquals(-1, client.getLocalPort());
			assertEquals(0, client.getPort());
		}
	}
}
