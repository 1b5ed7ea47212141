/*
 * Tests three debug outputs under Robolectric. The static DebugLog facade hands messages to
 * whatever IDebugLog is installed and falls back to logcat when none is. RemoteDebugger writes
 * lines and stack traces to a TCP listener on its port. On the HUD path, DebugServiceHandler
 * starts and binds DebugService, whose HudView draws the logged lines. Tests that change shared
 * static state (the log instance, the default uncaught exception handler) put it back, so later
 * tests see what they expect.
 */
package wyvern.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import wyvern.debug.hud.DebugService;
import wyvern.debug.hud.DebugServiceHandler;
import wyvern.debug.hud.HudView;

@RunWith(RobolectricTestRunner.class)
public class DebugToolkitTest {

	@Test
	public void debugLogForwardsToInstanceElseLogcat() {
		// Each call is recorded in order, so the assertion checks both the content and the
		// ordering of the forwarded calls.
		final List<Object> got = new ArrayList<Object>();
		Exception exc = new Exception("x");
		try {
			DebugLog.instance = new IDebugLog() {
				public void log(String message) { got.add(message); }
				public void log(Throwable e) { got.add(e); }
			};
			DebugLog.log("a");
			DebugLog.log(exc);
			assertEquals(Arrays.asList("a", exc), got);

			// With no instance installed, messages go straight to logcat under the tag "DebugLog".
			DebugLog.instance = null;
			DebugLog.log("b");
			DebugLog.log(exc);
		} finally {
			// Restored in finally so that a failing assertion cannot leave the stub, or null, in
			// place for other tests.
			DebugLog.instance = DebugLog.DEFAULT_INSTANCE;
		}
		// The default instance prefixes "log: " and logs at DEBUG, which tells its entry apart
		// from the entries of the null path.
		DebugLog.log("c");
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("DebugLog");
		// Three entries: "b" and exc from the null path, then "log: c" from the default instance;
		// "a" went only to the stub.
		assertEquals(3, logs.size());
		assertEquals("b", logs.get(0).msg);
		assertEquals(exc, logs.get(1).throwable);
		assertEquals("log: c", logs.get(2).msg);
		assertEquals(Log.DEBUG, logs.get(2).type);
	}

	@Test
	public void remoteDebuggerSendsLinesAndTracesToListener() throws Exception {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		// The server binds before the debugger is constructed, so the debugger's connection finds
		// a listener.
		try (ServerSocket server = new ServerSocket(RemoteDebugger.REMOTE_DEBUG_PORT, 1, loopback)) {
			// With timeouts, accept and readLine fail instead of hanging when nothing arrives.
			server.setSoTimeout(5000);
			RemoteDebugger debugger = new RemoteDebugger(loopback);
			try (Socket socket = server.accept()) {
				socket.setSoTimeout(5000);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				debugger.log("hello");
				// an exception without a message, as most NullPointerExceptions are
				Exception exc = new IllegalStateException();
				debugger.log(exc);
				assertEquals("hello", in.readLine());
				// A throwable without a message gives the line "null", then one line per stack
				// frame in toString form.
				assertEquals("null", in.readLine());
				for (StackTraceElement frame : exc.getStackTrace())
					assertEquals(frame.toString(), in.readLine());
			} finally {
				debugger.close();
			}
		}
	}

	@Test
	public void hudShowsBufferedAndBoundLinesWhiteAndExceptionsRed() {
		Application app = RuntimeEnvironment.getApplication();
		// the manifest declares the service the handler starts
		assertEquals(DebugService.class.getName(), app.getPackageManager().resolveService(new Intent(app, DebugService.class), 0).serviceInfo.name);
		DebugService service = Robolectric.buildService(DebugService.class).create().get();
		// Registers this service's binder, so the handler's bindService connects to this same
		// instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DebugService.class), service.onBind(null));
		ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(WindowManager.class));
		HudView hud = (HudView) wm.getViews().get(0);

		// The default handler is saved and put back around the constructor, so whatever the
		// constructor sets does not outlast this test.
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		DebugServiceHandler handler = new DebugServiceHandler(app);
		Thread.setDefaultUncaughtExceptionHandler(previous);
		assertEquals(DebugService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// "early" is logged before the main looper delivers the bind, so the handler has to hold
		// it until idle() connects.
		handler.log("early");
		shadowOf(Looper.getMainLooper()).idle();
		handler.log("bound");
		handler.log(new IllegalStateException("boom"));

		final List<String> drawn = new ArrayList<String>();
		hud.layout(0, 0, 4000, 4000);
		Canvas canvas = new Canvas() {
			@Override
			public void drawText(String text, int start, int end, float x, float y, Paint paint) {
				// Each string is tagged with its paint colour, so colour and text are checked
				// together.
				drawn.add((paint.getColor() == Color.RED ? "red " : paint.getColor() == Color.WHITE ? "white " : "? ") + text.substring(start, end));
			}
		};
		hud.draw(canvas);
		// newest at the top: the trace reads top-down, then the white lines, newest first
		assertEquals("red java.lang.IllegalStateException: boom", drawn.get(0));
		// The first frame is tab-prefixed and comes from this test method.
		assertTrue(drawn.get(1), drawn.get(1).startsWith("red \tat wyvern.debug.DebugToolkitTest.hud"));
		assertEquals(Arrays.asList("white bound", "white early"), drawn.subList(drawn.size() - 2, drawn.size()));

		// the HUD keeps the newest 50 lines
		for (int i = 0; i < 60; i++)
			handler.log("line " + i);
		drawn.clear();
		hud.draw(canvas);
		// After 60 more lines only 50 are drawn, newest first, so the trace and the earlier lines
		// are dropped.
		assertEquals(50, drawn.size());
		assertEquals("white line 59", drawn.get(0));

		handler.destroyDebugService();
		assertEquals(DebugService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
