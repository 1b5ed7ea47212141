/*
 * Checks the messenger service that an outside app reaches by intent action. bind() resolves the
 * action through the package manager, checks that the service is exported and guarded by a
 * declared permission, creates the service and lets a TscServiceHandler bind to it. Every message
 * that client gets is copied into replies. The tests then send register and unregister messages
 * and read the last reply's what and its connection-state extra. The @After method destroys the
 * service unless a test has already done so and cleared controller.
 */
package com.rennerex.tsc.service;

import static com.rennerex.tsc.UiTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.rennerex.library.DezethLibrary;
import com.rennerex.library.udp.Device;
import com.rennerex.library.udp.DezethUDPDriver;
import com.rennerex.tsc.MainActivity;
import com.rennerex.tsc.StartApp;
import com.rennerex.tsc.UiTestSupport;

/** Job 26: another app binds TscService by its action, registers a Messenger and follows the DMX connection state. */
@RunWith(RobolectricTestRunner.class)
public class TscServiceTest {

	/**
	 * Copies of the replies both clients receive, in arrival order, so assertions can count them
	 * and read the latest one.
	 */
	private final List<Message> replies = new ArrayList<Message>();
	/**
	 * Set to null by a test that destroys the service itself, so destroyService skips it.
	 */
	private ServiceController<TscService> controller;

	/** Binds the way another app does: resolves the action through the manifest, then the client side binds by it. */
	private TscServiceHandler bind() throws Exception {
		// Loopback DHCP so the library the service starts works on this machine's addresses.
		StartApp.setLoopbackDhcp();
		Application app = RuntimeEnvironment.getApplication();
		// since Android 5 a service intent must name the package
		Intent intent = new Intent(TscServiceHandler.ACTION_START_REMOTE_SERVICE).setPackage("com.rennerex.tsc");
		// Resolving through the package manager checks the manifest entry an outside app would
		// find: the class, the exported flag and the permission name.
		ServiceInfo info = app.getPackageManager().resolveService(intent, 0).serviceInfo;
		assertEquals(TscService.class.getName(), info.name);
		assertTrue(info.exported);
		assertEquals("rennerex.tsc.REMOTE_SERVICE", info.permission);
		app.getPackageManager().getPermissionInfo(info.permission, 0); // declared, or NameNotFoundException
		// The service is created but not bound; the binder from onBind is registered next so that
		// a bindService call for this intent gets it.
		controller = Robolectric.buildService(TscService.class, intent).create();
		// Robolectric does not connect bindService to a service by itself; this mapping hands the
		// handler this service's binder for the intent.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(info.packageName, info.name), controller.get().onBind(intent));
		// The subclass keeps the handler's own processing and also records each message it gets.
		TscServiceHandler handler = new TscServiceHandler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				record(msg);
			}
		};
		// startService must report success; idle then runs what the bind posted to the main
		// looper.
		assertTrue(handler.startService(app, intent));
		idle();
		return handler;
	}

	@After
	public void destroyService() {
		// Skipped when the test destroyed the service itself and cleared controller.
		if (controller != null) {
			controller.destroy();
		}
	}

	/**
	 * The Message is copied because the looper recycles the original once handleMessage returns,
	 * which would clear its what and data.
	 */
	private void record(Message msg) {
		Message copy = new Message();
		copy.copyFrom(msg);
		replies.add(copy);
	}

	/**
	 * A missing state extra reads as -1.
	 */
	private void assertLastReply(int what, int state) {
		Message last = replies.get(replies.size() - 1);
		assertEquals(what, last.what);
		assertEquals(state, last.getData().getInt(TscService.EXTRA_CONNECTION_STATE, -1));
	}

	@Test
	public void registerGetsStateSecondClientRefusedUntilFirstUnregisters() throws Exception {
		// After registering, the first client gets exactly one reply: success with DISCONNECTED.
		TscServiceHandler first = bind();
		assertTrue(first.sendMessage(Message.obtain(null, TscService.MSG_REGISTER_CLIENT)));
		idle();
		// no interface connected: the library reports DISCONNECTED
		assertEquals(1, replies.size());
		assertLastReply(TscService.MSG_REGISTER_CLIENT_SUCCESS, TscService.CONNECTION_DISCONNECTED);

		// onBind(null) returns the service's binder, giving a raw Messenger through which a second
		// client registers with its own replyTo.
		Messenger remote = new Messenger(controller.get().onBind(null));
		Messenger second = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				record(msg);
			}
		});
		// The second client's reply handler is on the main looper, so its answer arrives during
		// idle.
		Message register = Message.obtain(null, TscService.MSG_REGISTER_CLIENT);
		register.replyTo = second;
		remote.send(register);
		idle();
		assertEquals(2, replies.size());
		// While the first client is registered, a second registration is refused.
		assertEquals(TscService.MSG_REGISTER_CLIENT_FAILED, replies.get(1).what);

		// Once the first client unregisters, the same registration from the second client succeeds
		// and reports the current state.
		assertTrue(first.sendMessage(Message.obtain(null, TscService.MSG_UNREGISTER_CLIENT)));
		register = Message.obtain(null, TscService.MSG_REGISTER_CLIENT);
		register.replyTo = second;
		remote.send(register);
		idle();
		assertEquals(3, replies.size());
		assertLastReply(TscService.MSG_REGISTER_CLIENT_SUCCESS, TscService.CONNECTION_DISCONNECTED);

		// the user opens the screen and leaves it (Back), which closes the shared connection; then the other app unbinds
		ActivityController<MainActivity> screen = UiTestSupport.start();
		screen.get().onBackPressed();
		screen.pause().stop().destroy();
		// The service is destroyed here and controller cleared so the @After method does not
		// destroy it again.
		controller.destroy();
		controller = null;
	}

	@Test
	public void connectionChangeReportedByTheLibraryReachesTheClient() throws Exception {
		TscServiceHandler handler = bind();
		handler.sendMessage(Message.obtain(null, TscService.MSG_REGISTER_CLIENT));
		idle();
		// The library the service started: its UDP driver connects to an interface (nothing answers
		// on 127.0.0.2), and the driver reports CONNECTING to the library, which tells the service.
		Application app = RuntimeEnvironment.getApplication();
		// The library, its UDP driver and the driver's first device entry are private, reached by
		// field name.
		DezethLibrary lib = ReflectionHelpers.getField(app, "lib");
		DezethUDPDriver udp = ReflectionHelpers.getField(lib, "udp");
		Object pref = ((List<?>) ReflectionHelpers.getField(udp, "prefs")).get(0);
		try (DatagramSocket sink = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"))) {
			ReflectionHelpers.callInstanceMethod(pref, "setAddress", ClassParameter.from(InetAddress.class, sink.getLocalAddress()));
			ReflectionHelpers.callInstanceMethod(pref, "setRemotePort", ClassParameter.from(int.class, sink.getLocalPort()));
			// connect takes the app context and the UDP driver as the callback that hears state
			// changes.
			ReflectionHelpers.callInstanceMethod(pref, "connect", ClassParameter.from(Context.class, app),
					ClassParameter.from(Device.DeviceCallback.class, udp));
			idle();
			// The service passes the change on as MSG_CONNECTION_CHANGED with CONNECTING in its
			// state extra.
			assertLastReply(TscService.MSG_CONNECTION_CHANGED, TscService.CONNECTION_CONNECTING);
		}
	}
}
