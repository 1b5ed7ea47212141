package com.rennerex.tsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.rennerex.library.DezethLibrary;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Drives MainActivity as a user would: finds views, taps, long-presses, touches, answers the latest dialog. */
public final class UiTestSupport {

	private UiTestSupport() {
	}

	/** Starts the main screen as the host would: Wi-Fi on loopback, no code set (it is static), no frame seen yet. */
	public static ActivityController<MainActivity> start() {
		StartApp.setLoopbackDhcp();
		myApplication.code = "";
		ShadowLibrary.frames.clear();
		ShadowLibrary.senders.clear();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller;
	}

	public static myApplication app(MainActivity activity) {
		return (myApplication) activity.getApplication();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The shown views of a type under root, in drawing order. */
	public static <T extends View> List<T> all(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (root.getVisibility() == View.VISIBLE) {
			if (type.isInstance(root)) {
				found.add(type.cast(root));
			}
			for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(all(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	/** The first shown text whose first line is text, or null. */
	public static TextView withText(View root, String text) {
		for (TextView view : all(root, TextView.class)) {
			if (view.getText().toString().split("\n")[0].equals(text)) {
				return view;
			}
		}
		return null;
	}

	/** The shown TextView of the main screen whose first line is text. */
	public static TextView text(MainActivity activity, String text) {
		TextView found = withText(activity.getWindow().getDecorView(), text);
		assertNotNull("shown: " + text, found);
		return found;
	}

	/** The top-most shown view at a point of the 1279x717 design canvas: what a tap there hits. */
	public static View at(View root, float x, float y) {
		int px = MainActivity.getXOnScreen(x, 1279f), py = MainActivity.getYOnScreen(y, 717f);
		int[] p = new int[2];
		root.getLocationOnScreen(p);
		if (root.getVisibility() != View.VISIBLE || px < p[0] || py < p[1] || px >= p[0] + root.getWidth()
				|| py >= p[1] + root.getHeight()) {
			return null;
		}
		for (int i = root instanceof ViewGroup ? ((ViewGroup) root).getChildCount() - 1 : -1; i >= 0; i--) {
			View hit = at(((ViewGroup) root).getChildAt(i), x, y);
			if (hit != null) {
				return hit;
			}
		}
		return root instanceof ViewGroup ? null : root;
	}

	/** A view MainActivity keeps in a private field (the image buttons have no text to find them by). */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) {
		try {
			java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static void tap(View view) {
		assertTrue("shown", view.isShown());
		assertTrue("enabled", view.isEnabled());
		view.performClick();
		idle();
	}

	public static void longPress(View view) {
		assertTrue("shown", view.isShown());
		view.performLongClick();
		idle();
	}

	/** A touch (down, or down and up) at x, y inside the view, routed by the view to its children. */
	public static void touch(View view, float x, float y, int... actions) {
		long now = SystemClock.uptimeMillis();
		for (int action : actions) {
			MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
		idle();
	}

	/** Taps the menu button (left edge) and picks an item of the menu. */
	public static void menu(View screen, String item) {
		tap(at(screen, 14, 460));
		assertEquals("Menu", title());
		choose(item);
	}

	public static AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("a dialog", dialog);
		return dialog;
	}

	public static String title() {
		return shadowOf(dialog()).getTitle().toString();
	}

	/** Taps the item of the latest dialog's list that reads item. */
	public static void choose(String item) {
		CharSequence[] items = shadowOf(dialog()).getItems();
		int index = Arrays.asList(items).indexOf(item);
		if (index < 0) {
			throw new AssertionError(item + " not in " + Arrays.toString(items));
		}
		shadowOf(dialog()).clickOnItem(index);
		idle();
	}

	/** Types into the latest dialog's text field (unless typed is null) and presses one of its buttons. */
	public static void answer(String typed, int button) {
		AlertDialog dialog = dialog();
		if (typed != null) {
			((EditText) shadowOf(dialog).getView()).setText(typed);
		}
		dialog.getButton(button).performClick();
		idle();
	}

	/** Notes each frame a DezethLibrary is asked to send, and which library, then sends it as before. */
	@Implements(DezethLibrary.class)
	public static class ShadowLibrary {
		static final List<byte[]> frames = new ArrayList<byte[]>();
		static final List<DezethLibrary> senders = new ArrayList<DezethLibrary>();
		@RealObject
		private DezethLibrary library;

		@Implementation
		protected void sendDMX(byte[] dmx) {
			frames.add(dmx);
			senders.add(library);
			reflector(LibraryReflector.class, library).sendDMX(dmx);
		}
	}

	@ForType(DezethLibrary.class)
	interface LibraryReflector {
		@Direct
		void sendDMX(byte[] dmx);
	}
}
