/*
 * Checks the main screen through UiTestSupport's helpers. The first test writes a save with
 * myApplication.save and expects start() to show it. The second writes unreadable bytes to tsc_sav
 * and expects the default zones and devices. The third walks the options list reached by
 * long-pressing a zone label, and the last sets slider levels for four output types and compares
 * the start of the app's DMX buffer. Each test starts its own activity through start(), which
 * clears the static code and the recorded frames first.
 */
package com.rennerex.tsc;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.rennerex.tsc.ProgramJobsTest.slide;
import static com.rennerex.tsc.UiTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Paint;
import android.view.View;

import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 1 (start from tsc_sav, else defaults), job 7 (zone options) and the DMX frame per output type. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ZoneJobsTest {

	@Test
	public void startShowsTheSavedZonesProgramsDevicesAndCode() {
		// Four zones are built the way defaults look, then the first is replaced by HALL at
		// address 20 as RGBW with one named program, so the screen must show values that differ
		// from the defaults.
		myApplication app = (myApplication) RuntimeEnvironment.getApplication();
		Zone[] zones = new Zone[4];
		for (int i = 0; i < zones.length; i++) {
			zones[i] = new Zone("ZONE-" + (i + 1), i, i * 5, Zone.TYPE_RGBAW);
		}
		zones[0] = new Zone("HALL", 0, 20, Zone.TYPE_RGBW);
		zones[0].addNewProgram().setName("EVENING");
		Device[] devices = new Device[5];
		for (int i = 0; i < devices.length; i++) {
			devices[i] = new Device(i == 0 ? "BAR" : "DEVICE-" + (i + 1));
		}
		// The code is static and is saved with the zones; start() resets it to empty, so reading
		// 55 again after start proves it came back from the save.
		myApplication.code = "55";
		app.save(zones, devices, true);

		// HALL, EVENING and BAR can appear only if the saved zone, program and device names were
		// loaded.
		MainActivity activity = start().get();
		text(activity, "HALL");
		text(activity, "EVENING");
		text(activity, "BAR");
		zones = activity.getZones();
		assertTrue("channel values shown", zones[0].channel.isShown());
		assertEquals(Zone.TYPE_RGBW, zones[0].color.getType());
		assertEquals("55", myApplication.code);
		// With a code set, the add button asks for the code first; the dialog is dismissed
		// unanswered so the remaining steps run without it.
		tap(zones[0].plusButton);
		assertEquals("Enter code", title());
		dialog().dismiss();
		tap(text(activity, "MANUAL"));
		assertEquals("HALL", zones[0].zoneOutputButton.getText().toString());
	}

	@Test
	public void unreadableSaveFallsBackToDefaults() throws Exception {
		// Mode 0 is Context.MODE_PRIVATE; text that is not a save makes loading fail at start,
		// which must leave the four default zones at addresses 0, 5, 10 and 15.
		try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("tsc_sav", 0)) {
			out.write("not a save".getBytes());
		}
		MainActivity activity = start().get();
		for (int i = 0; i < 4; i++) {
			Zone zone = activity.getZones()[i];
			assertEquals("ZONE-" + (i + 1), zone.zoneLabel.getText().toString());
			assertEquals(i * 5, zone.getDmxAddr());
			assertEquals(Zone.TYPE_RGBAW, zone.getType());
			assertTrue(zone.plusButton.isShown());
		}
		text(activity, "DEVICE-1");
		assertTrue(text(activity, "DMX").isShown());
		// Opaque red (ARGB 0xFFFF0000) is the paint colour the connection indicator has on a fresh
		// start.
		assertEquals(0xFFFF0000, ((Paint) field(activity, "connectPaint")).getColor());
		// After a failed load, the 512-channel buffer holds only zeros.
		assertArrayEquals(new byte[512], app(activity).getBuffer());
	}

	@Test
	public void longPressedZoneLabelRenamesAddressesRetypesResizesAndShowsControls() {
		MainActivity activity = start().get();
		Zone zone = activity.getZones()[1];
		// Opening and closing the program editor comes before the code is set, so it runs with no
		// code prompt.
		tap(zone.plusButton);
		tap(text(activity, "DONE"));
		myApplication.code = "5";
		// With code 5 set, the long-press asks for the code; only after answering 5 does the
		// options list open, and the code is then cleared so later long-presses open the list
		// directly.
		longPress(zone.zoneLabel);
		answer("5", BUTTON_POSITIVE);
		assertEquals("ZONE-2: Options", title());
		myApplication.code = "";
		choose("Rename");
		answer("STAGE", BUTTON_POSITIVE);
		assertEquals("STAGE", zone.zoneLabel.getText().toString());
		assertEquals("STAGE", zone.zoneOutputButton.getText().toString());
		longPress(zone.zoneLabel);
		choose("Rename");
		answer("", BUTTON_POSITIVE);
		assertEquals("ZONE-2", zone.zoneLabel.getText().toString());

		longPress(zone.zoneLabel);
		// The item shows the address plus one: zone 2 starts at 5 and reads (6). An empty answer
		// sets 0, which then reads (1), and typing 21 stores 20, so the dialog counts from 1 while
		// getDmxAddr counts from 0.
		choose("Set DMX address (6)");
		answer("", BUTTON_POSITIVE);
		assertEquals(0, zone.getDmxAddr());
		longPress(zone.zoneLabel);
		choose("Set DMX address (1)");
		answer("21", BUTTON_POSITIVE);
		assertEquals(20, zone.getDmxAddr());

		longPress(zone.zoneLabel);
		choose("Change output type");
		// The type list has 13 entries; the chosen type must reach both the zone and its colour
		// control.
		assertEquals(13, shadowOf(dialog()).getItems().length);
		choose("TYPE_DIMMER 3 (3 ch)");
		assertEquals(Zone.TYPE_DIMMER_3, zone.getType());
		assertEquals(Zone.TYPE_DIMMER_3, zone.color.getType());

		View button = zone.getProgram(0).text;
		int tall = button.getLayoutParams().height;
		longPress(zone.zoneLabel);
		choose("Change program button size");
		// SIZE 3 is stored as buttonSize 2, and the smaller size lowers the program button's
		// layout height.
		choose("SIZE 3");
		assertEquals(2, zone.buttonSize);
		assertTrue(button.getLayoutParams().height < tall);

		longPress(zone.zoneLabel);
		choose("Hide add buttons");
		assertFalse(zone.plusButton.isShown());
		// masters[1] is zone index 1's master slider; showing the master controls also narrows
		// that zone's program buttons.
		SliderView[] masters = field(activity, "masterSliders");
		int wide = button.getLayoutParams().width;
		longPress(zone.zoneLabel);
		choose("Show master controls");
		assertTrue(masters[1].isShown());
		assertTrue(button.getLayoutParams().width < wide);
	}

	@Test
	public void dmxFrameFollowsEachOutputTypeAndTheMasterLevel() {
		MainActivity activity = start().get();
		Zone[] zones = activity.getZones();
		// The null entry keeps indices aligned with zones: zone 0 keeps the default 5-channel
		// type, zones 1 to 3 become RGBW, DIMMER 1 and DIMMER 3.
		String[] types = { null, "TYPE_RGBW (4 ch)", "TYPE_DIMMER 1 (3 ch)", "TYPE_DIMMER 3 (3 ch)" };
		for (int i = 1; i < 4; i++) {
			longPress(zones[i].zoneLabel);
			choose("Change output type");
			choose(types[i]);
		}
		// The sliders are private fields of the activity, read by name.
		SliderView[] sliders = field(activity, "sliders");
		View paletteButton = field(activity, "paletteButton");
		tap(text(activity, "MANUAL"));
		// Zone 0 at address 0 gets slider 0 full, slider 3 half and slider 4 full, which become
		// bytes 0 to 4: 255, 0, 0, half, 255.
		slide(sliders[0], 1);
		slide(sliders[3], 0.5f);
		slide(sliders[4], 1);
		// For RGBW at address 5, slider 3 is hidden and the palette button shows; sliders 1 and 4
		// at full give bytes 5 to 8: 0, 255, 0, 255.
		tap(zones[1].zoneOutputButton);
		assertFalse(sliders[3].isShown());
		assertTrue(paletteButton.isShown());
		slide(sliders[1], 1);
		slide(sliders[4], 1);
		// DIMMER 1 at address 10 shows one slider; slider 0 at half sets all three channels, bytes
		// 10 to 12, to half.
		tap(zones[2].zoneOutputButton);
		assertFalse(sliders[1].isShown() || paletteButton.isShown());
		slide(sliders[0], 0.5f);
		// DIMMER 3 at address 15 shows slider 2 but not slider 3; slider 0 full and slider 2 half
		// give bytes 15 to 17: 255, 0, half, and bytes 18 and 19 stay 0.
		tap(zones[3].zoneOutputButton);
		assertTrue(sliders[2].isShown() && !sliders[3].isShown());
		slide(sliders[0], 1);
		slide(sliders[2], 0.5f);
		// Half of the slider range reads 127, give or take 1; that reading is reused below as the
		// expected half level.
		int half = sliders[2].getValue();
		assertEquals(127, half, 1);
		// Only the first 20 channels are compared, unsigned, covering the four zones at addresses
		// 0 to 19.
		int[] frame = new int[20];
		byte[] dmx = app(activity).getBuffer();
		for (int i = 0; i < frame.length; i++) {
			frame[i] = dmx[i] & 0xFF;
		}
		assertArrayEquals(Arrays.toString(frame), new int[] { 255, 0, 0, half, 255, 0, 255, 0, 255, 0,
				half, half, half, 0, 0, 255, 0, half, 0, 0 }, frame);

		// master level scales a running program's output
		tap(text(activity, "PROGRAM"));
		// A program is recorded for zone 0 with slider 0 at full, then the master controls are
		// shown so its master slider can scale it.
		tap(zones[0].plusButton);
		slide(sliders[0], 1);
		tap(text(activity, "DONE"));
		longPress(zones[0].zoneLabel);
		choose("Show master controls");
		tap(zones[0].getProgram(0).text);
		// Running the main looper for 1100 ms lets the started program put 255 into channel 0.
		idleFor(1100);
		assertEquals(255, app(activity).getBuffer()[0] & 0xFF);
		// Zone 0's master at half must bring channel 0 to about the same half level within 100 ms.
		slide(((SliderView[]) field(activity, "masterSliders"))[0], 0.5f);
		idleFor(100);
		assertEquals(half, app(activity).getBuffer()[0] & 0xFF, 1);
	}
}
