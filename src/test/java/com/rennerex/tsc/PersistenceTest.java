/*
 * Checks that settings survive both the main activity's lifecycle and a file export and import.
 * The first test changes the device name, adds a program, shows channel values, keeps the screen
 * on and sets a code, then destroys the activity, clears the code in memory and starts a new one,
 * which must bring all of them back. The second test exports to a named file, renames the device
 * again and imports the file. It then starts the intent the finishing activity fires and checks
 * the restored name, and that every later frame goes to the same library instance.
 */
package com.rennerex.tsc;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.rennerex.tsc.UiTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.rennerex.library.DezethLibrary;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 11: settings saved on pause and loaded at start; export, and import into a restarted screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = ShadowLibrary.class)
public class PersistenceTest {

	@Test
	public void settingsSavedOnPauseComeBackAtStart() {
		ActivityController<MainActivity> first = start();
		View screen = first.get().getWindow().getDecorView();
		longPress(withText(screen, "DEVICE-1"));
		answer("STAGE", BUTTON_POSITIVE);
		tap(at(screen, 606, 96));
		tap(withText(screen, "DONE"));
		menu(screen, "Show channel values");
		menu(screen, "Keep screen on: false");
		menu(screen, "Code");
		answer("7", BUTTON_POSITIVE);
		answer("7", BUTTON_POSITIVE);
		// The first screen goes through pause before it is destroyed, which is what stores the
		// settings.
		first.pause().stop().destroy();

		// Clearing the static code shows that the second screen reads it back, since its menu then
		// asks for 7.
		myApplication.code = "";
		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		screen = second.getWindow().getDecorView();
		assertTrue((second.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertNotNull(withText(screen, "STAGE"));
		assertNotNull(withText(screen, "PROG-1"));
		assertEquals(4, all(screen, ChannelValueView.class).size());
		tap(at(screen, 14, 460));
		assertEquals("Enter code", title());
		answer("7", BUTTON_POSITIVE);
		assertEquals("Menu", title());
	}

	@Test
	public void exportedFileImportsIntoARestartedScreenOnTheSameConnection() {
		ActivityController<MainActivity> first = start();
		View screen = first.get().getWindow().getDecorView();
		longPress(withText(screen, "DEVICE-1"));
		answer("STAGE", BUTTON_POSITIVE);
		menu(screen, "Export settings");
		answer(null, BUTTON_POSITIVE); // Select: this folder
		answer("show", BUTTON_POSITIVE); // Name
		// The typed name gets the .tscconfig extension inside the app's directory.
		assertTrue(new File(myApplication.TSC_DIRECTORY, "show.tscconfig").isFile());

		longPress(withText(screen, "STAGE"));
		answer("OTHER", BUTTON_POSITIVE);
		// One 40 ms tick sends a frame, so the library instance in use before import can be
		// recorded.
		idleFor(40);
		DezethLibrary library = ShadowLibrary.senders.get(0);
		menu(screen, "Import settings");
		ListView files = (ListView) shadowOf(dialog()).getView();
		// The import list offers the exported file as its first entry.
		assertEquals("show.tscconfig", ((File) files.getItemAtPosition(0)).getName());
		files.performItemClick(null, 0, 0);
		idle();
		// Importing finishes the first screen and starts a restart intent, which is taken from the
		// shadow and launched by hand.
		assertTrue(first.get().isFinishing());

		Intent restart = shadowOf(first.get()).getNextStartedActivity();
		// The steps run in a real activity switch's order: the old screen pauses, the new one is
		// set up, then the old one stops and is destroyed.
		first.pause();
		ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class, restart).setup();
		first.stop().destroy();
		assertNotNull(withText(second.get().getWindow().getDecorView(), "STAGE"));
		ShadowLibrary.senders.clear();
		idleFor(200);
		// Five frames in 200 ms, each to the instance recorded before the import, so the
		// connection is kept across the restart.
		assertEquals(5, ShadowLibrary.senders.size());
		for (DezethLibrary sender : ShadowLibrary.senders) {
			assertSame(library, sender);
		}
	}
}
