/*
 * Covers the About and Help screens, the periodic DMX output and the connection indicator. The
 * output test moves zone 1 to address 510 and gives zone 2 four channels, loads presets, then lets
 * 200 ms of scheduler time pass and reads the frames ShadowLibrary recorded. The indicator test
 * feeds connection states straight into the activity and reads the dot's colour from the one
 * circle it draws on a shadowed Canvas.
 */
package com.rennerex.tsc;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.rennerex.tsc.UiTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.view.View;

import com.norlevio.connection.ConnectionState;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** Jobs 12-14: About and Help screens, the DMX frame every 40 ms, the connection status and manager. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = ShadowLibrary.class)
public class OutputAndScreensTest {

	@Test
	public void aboutStripOpensAboutAndHelpOpensByIntent() {
		MainActivity activity = start().get();
		View screen = activity.getWindow().getDecorView();
		assertNull(at(screen, 14, 575)); // the help button stays hidden
		// The strip at (1000, 30) starts AboutActivity; Robolectric only records the intent, so
		// the test builds the screen from it by hand.
		tap(at(screen, 1000, 30));
		Intent about = shadowOf(activity).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		assertNotNull(withText(aboutScreen.getWindow().getDecorView(), "RGB DMX Touchscreen"));
		assertNotNull(withText(aboutScreen.getWindow().getDecorView(), "v1.0"));
		// Tapping the about layout finishes the screen.
		tap(aboutScreen.layout);
		assertTrue(aboutScreen.isFinishing());

		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, new Intent(activity, HelpActivity.class))
				.setup().get();
		// Tapping the help text finishes the help screen.
		tap(withText(help.getWindow().getDecorView(), "TSC manual will be here"));
		assertTrue(help.isFinishing());
	}

	@Test
	public void everyFortyMillisecondsTheZonesFrameGoesToTheLibrary() {
		View screen = start().get().getWindow().getDecorView();
		longPress(withText(screen, "ZONE-2"));
		choose("Change output type");
		choose("TYPE_RGBW (4 ch)");
		longPress(withText(screen, "ZONE-1"));
		choose("Set DMX address (1)");
		answer("510", BUTTON_POSITIVE); // channels 510-512; the 4th and 5th fall past the frame
		tap(withText(screen, "MANUAL"));
		List<PresetButton> presets = all(screen, PresetButton.class);
		tap(presets.get(14)); // zone 1 (address 510, RGBAW): dimmer low 128, 128, 128
		tap(withText(screen, "ZONE-2"));
		tap(presets.get(4)); // zone 2 (address 6, RGBW): white 255

		ShadowLibrary.frames.clear();
		// At one frame every 40 ms, 200 ms gives five frames, and the last of them is checked.
		idleFor(200);
		assertEquals(5, ShadowLibrary.frames.size());
		byte[] frame = ShadowLibrary.frames.get(4);
		assertEquals(512, frame.length);
		// Zone 2 starts at address 6 with four channels, so indexes 5 to 7 hold its colour at 0
		// and index 8 holds white at 255.
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, (byte) 255, 0, 0 },
				Arrays.copyOf(frame, 11));
		// Channels 510 to 512 are indexes 509 to 511; indexes 507 and 508 belong to no zone and
		// stay 0.
		assertArrayEquals(new byte[] { 0, 0, (byte) 128, (byte) 128, (byte) 128 }, Arrays.copyOfRange(frame, 507, 512));
	}

	private static int dotColour(View dot) {
		// The legacy canvas shadow records draw calls instead of painting, so the dot's colour is
		// read from the paint of its first drawn circle.
		Canvas canvas = new Canvas();
		dot.draw(canvas);
		ShadowLegacyCanvas drawn = Shadow.extract(canvas);
		return drawn.getDrawnCircle(0).paint.getColor();
	}

	@Test
	public void dmxLabelShowsTheLinkAndOpensTheConnectionManager() {
		MainActivity activity = start().get();
		View screen = activity.getWindow().getDecorView();
		View label = withText(screen, "DMX");
		View dot = at(screen, 749, 33);
		assertEquals("DMX\n\n\n", withText(screen, "DMX").getText().toString()); // no Wi-Fi or USB link
		// Opaque red with no link; the loop expects yellow while connecting, green when connected
		// and red again after a disconnect.
		assertEquals(0xFFFF0000, dotColour(dot));
		ConnectionState[] states = { ConnectionState.CONNECTING, ConnectionState.CONNECTED, ConnectionState.DISCONNECTED };
		int[] colours = { 0xFFFFFF00, 0xFF00FF00, 0xFFFF0000 };
		for (int i = 0; i < states.length; i++) {
			activity.connectionChanged(null, states[i]);
			// Idling lets any posted UI update run before the colour is read.
			idle();
			assertEquals(colours[i], dotColour(dot));
			// The label text stays the same through every state change.
			assertEquals("DMX\n\n\n", withText(screen, "DMX").getText().toString());
		}

		tap(label);
		assertEquals("Connection manager", title());
		// Wi-Fi leads to a device list, while USB opens a dialog offering a manual launch.
		choose("Wi-Fi");
		assertEquals("Devices", title());
		dialog().dismiss();
		tap(label);
		choose("USB");
		assertNotNull(withText(dialog().getWindow().getDecorView(), "Launch manually"));
	}
}
