package com.rennerex.tsc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives MainActivity as a user would: taps, long-presses, touches, dialog answers. */
final class UiTestSupport {

	private UiTestSupport() {
	}

	/** Starts MainActivity with no code set (the code is static and outlives a test). */
	static MainActivity start() {
		myApplication.code = "";
		StartApp.setLoopbackDhcp();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	static myApplication app(MainActivity activity) {
		return (myApplication) activity.getApplication();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The shown TextView whose first line is text. */
	static TextView text(MainActivity activity, String text) {
		TextView found = find(activity.getWindow().getDecorView(), text);
		assertNotNull("shown: " + text, found);
		return found;
	}

	private static TextView find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().split("\n")[0].equals(text)) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A view MainActivity keeps in a private field (the image buttons have no text to find them by). */
	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) {
		try {
			java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void tap(View view) {
		assertTrue("shown", view.isShown());
		assertTrue("enabled", view.isEnabled());
		view.performClick();
		idle();
	}

	static void longPress(View view) {
		assertTrue("shown", view.isShown());
		view.performLongClick();
		idle();
	}

	/** A touch (down, or down and up) at x, y inside the view, routed by the view to its children. */
	static void touch(View view, float x, float y, int... actions) {
		long now = SystemClock.uptimeMillis();
		for (int action : actions) {
			MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
		idle();
	}

	static AlertDialog dialog() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("a dialog", dialog);
		return dialog;
	}

	/** Picks the list item of the latest dialog that starts with label. */
	static void choose(String label) {
		AlertDialog dialog = dialog();
		CharSequence[] items = shadowOf(dialog).getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].toString().startsWith(label)) {
				shadowOf(dialog).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError(label + " not in " + java.util.Arrays.toString(items));
	}

	/** Types text into the latest dialog's field and presses its positive button. */
	static void answer(String text) {
		AlertDialog dialog = dialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}
}
