/*
 * Exercises the device rename, the menu items, factory reset and the code lock through the view
 * tree alone, with ShadowLibrary standing in for the output library. Each test starts a fresh main
 * activity in startMainScreen and finds views either by visible text or by a fixed screen point.
 * The mdpi qualifier makes one dp equal one pixel, so those points stay stable. Dialogs are
 * answered with the shared helpers answer, choose, title and dialog, called in the order the
 * dialogs open, so each step must follow the one that opened its dialog.
 */
package com.rennerex.tsc;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.rennerex.tsc.UiTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.rennerex.library.InterfaceConfig;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8-10: the device button's rename, the menu's items and the code lock, driven on the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = ShadowLibrary.class)
public class MenuJobsTest {
	private MainActivity activity;
	private View screen;

	@Before
	public void startMainScreen() {
		activity = start().get();
		screen = activity.getWindow().getDecorView();
	}

	private void menu(String item) {
		UiTestSupport.menu(screen, item);
	}

	/**
	 * The view at (606, 96) opens a new program on zone 1 in edit mode, and DONE leaves it,
	 * leaving PROG-1 in that zone.
	 */
	private void addProgramToZone1() {
		tap(at(screen, 606, 96));
		tap(withText(screen, "DONE"));
	}

	@Test
	public void longPressRenamesTheDeviceButton() {
		TextView device = withText(screen, "DEVICE-1");
		longPress(device);
		assertEquals("DEVICE-1: Rename", title());
		// The negative button cancels, so the label keeps its old text.
		answer("STAGE", BUTTON_NEGATIVE);
		assertEquals("DEVICE-1", device.getText().toString());
		longPress(device);
		answer("STAGE", BUTTON_POSITIVE);
		assertEquals("STAGE", device.getText().toString());
	}

	@Test
	public void channelValuesShowHideAndSwitchBetweenDmxAndPercent() {
		assertEquals(0, all(screen, ChannelValueView.class).size());
		menu("Show channel values");
		// Four value views appear, one per zone.
		assertEquals(4, all(screen, ChannelValueView.class).size());
		menu("Hide channel values");
		assertEquals(0, all(screen, ChannelValueView.class).size());

		tap(withText(screen, "MANUAL"));
		tap(all(screen, PresetButton.class).get(14)); // Dimmer low: 128, 128, 128
		SliderView red = all(screen, SliderView.class).get(0);
		// 128 shows as "128" in DMX mode and "50%" in percent mode, since 128 of 255 rounds to 50.
		assertEquals("128", red.valTv.getText().toString());
		menu("Show channel values as percent");
		assertEquals("50%", red.valTv.getText().toString());
		menu("Show channel values as DMX");
		assertEquals("128", red.valTv.getText().toString());
	}

	@Test
	public void factoryResetRestoresTheChosenParts() {
		addProgramToZone1();
		longPress(withText(screen, "ZONE-1"));
		choose("Rename");
		answer("FRONT", BUTTON_POSITIVE);
		tap(withText(screen, "MANUAL"));
		tap(withText(screen, "ZONE-2"));
		List<PresetButton> presets = all(screen, PresetButton.class);
		tap(presets.get(2)); // blue, saved over zone 2's red preset
		// With no code set, the long press saves the current blue over preset 0 at once.
		longPress(presets.get(0));
		tap(withText(screen, "PROGRAM"));

		menu("Factory reset");
		// Three parts are ticked before confirming, so the zone name, the program and the saved
		// preset all return to their defaults.
		choose("System parameters");
		choose("Preset colors");
		choose("Programs");
		answer(null, BUTTON_POSITIVE);
		assertEquals("ZONE-1", withText(screen, "ZONE-1").getText().toString());
		assertNull(withText(screen, "FRONT"));
		assertNull(withText(screen, "PROG-1"));
		tap(withText(screen, "MANUAL"));
		// Showing ZONE-1 and then ZONE-2 makes the buttons show ZONE-2's presets again, and after
		// the reset its preset 0 is red once more.
		tap(withText(screen, "ZONE-1"));
		tap(withText(screen, "ZONE-2"));
		assertArrayEquals(new int[] { 255, 0, 0, 0, 0 }, presets.get(0).getColorArray());
	}

	@Test
	public void codeItemSetsAndClearsTheCode() {
		menu("Code");
		assertEquals("Enter new code", title());
		// The new code must be typed twice; a mismatch is refused with a toast.
		answer("12", BUTTON_POSITIVE);
		answer("13", BUTTON_POSITIVE);
		assertEquals("Codes doesn't match", ShadowToast.getTextOfLatestToast());
		menu("Code");
		answer("12", BUTTON_POSITIVE);
		answer("12", BUTTON_POSITIVE);
		assertEquals("Success", ShadowToast.getTextOfLatestToast());

		// The point (14, 460) opens the menu; with a code set it asks for the code first.
		tap(at(screen, 14, 460));
		assertEquals("Enter code", title());
		answer("12", BUTTON_POSITIVE);
		choose("Code");
		// The neutral button in the code dialog clears the code.
		answer(null, BUTTON_NEUTRAL);
		assertEquals("Cleared", ShadowToast.getTextOfLatestToast());
		menu("Keep screen on: false");
	}

	@Test
	public void withACodeEachGatedActionAsksForItAndAWrongCodeIsRefused() {
		addProgramToZone1();
		myApplication.code = "12";
		// There are four gated entry points: the menu point, a zone long press, the plus point and
		// a program long press. opens holds the title each should reach, or null for the plus,
		// which goes straight into edit mode and is left with DONE.
		View[] gated = { at(screen, 14, 460), withText(screen, "ZONE-1"), at(screen, 606, 96), withText(screen, "PROG-1") };
		String[] opens = { "Menu", "ZONE-1: Options", null, "PROG-1: Options" };
		for (int i = 0; i < gated.length; i++) {
			// Each gate is tried with the wrong code first and then the right one.
			for (String code : new String[] { "99", "12" }) {
				if (i == 0 || i == 2) {
					tap(gated[i]);
				} else {
					longPress(gated[i]);
				}
				AlertDialog asking = dialog();
				assertEquals("Enter code", title());
				answer(code, BUTTON_POSITIVE);
				if (code.equals("99")) {
					assertEquals("Wrong code", ShadowToast.getTextOfLatestToast());
					// A wrong code keeps the same prompt up and the screen unchanged.
					assertSame(asking, dialog());
					assertEquals("MANUAL", withText(screen, "MANUAL").getText().toString());
				} else if (opens[i] != null) {
					assertEquals(opens[i], title());
					dialog().dismiss();
				} else {
					tap(withText(screen, "DONE"));
				}
			}
		}
		// Passing the plus gate once added a second program.
		assertNotNull(withText(screen, "PROG-2"));

		tap(withText(screen, "MANUAL"));
		List<PresetButton> presets = all(screen, PresetButton.class);
		tap(presets.get(2)); // blue
		// The first long press with 99 is refused; the second with 12 saves the blue over preset
		// 0.
		for (String code : new String[] { "99", "12" }) {
			longPress(presets.get(0));
			assertEquals("Enter code", title());
			answer(code, BUTTON_POSITIVE);
		}
		tap(withText(screen, "ZONE-2"));
		tap(withText(screen, "ZONE-1"));
		// Switching away and back shows zone 1's preset 0 as the saved blue.
		assertArrayEquals(new int[] { 0, 0, 255, 0, 0 }, presets.get(0).getColorArray());
	}

	@Test
	public void keepScreenOnAndSendDmxAfterExitToggle() {
		int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		// The menu labels show the current state; picking "Keep screen on: false" sets the window
		// flag and picking it again clears it.
		assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);
		menu("Keep screen on: false");
		assertEquals(keepOn, activity.getWindow().getAttributes().flags & keepOn);
		menu("Keep screen on: true");
		assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);

		// Bit 4 of dmxParameter is set while the item reads true, and each pick flips it.
		assertEquals(4, InterfaceConfig.TSC.dmxParameter & 4);
		menu("Send dmx after exit: true");
		assertEquals(0, InterfaceConfig.TSC.dmxParameter & 4);
		menu("Send dmx after exit: false");
		assertEquals(4, InterfaceConfig.TSC.dmxParameter & 4);
	}

	@Test
	public void sendAndReceiveSettingsOpenTheirDialogs() {
		for (String item : new String[] { "Send settings via Wi-Fi", "Receive settings via Wi-Fi" }) {
			menu(item);
			assertEquals(item, title());
			// Each dialog's title equals its menu item, and the negative button closes it.
			answer(null, BUTTON_NEGATIVE);
			assertFalse(dialog().isShowing());
		}
	}
}
