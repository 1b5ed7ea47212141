/*
 * Walks manual mode end to end on the second zone. It selects the zone's output button, loads a
 * preset, moves a slider, drives the RGB palette's colour wheel and brightness strip with raw
 * touch events, then saves a preset behind the code prompt. After each step it checks that the
 * zone colour, its channel values, the application's DMX buffer and the palette readouts agree.
 * Views are fetched from private activity fields by name and the palette's parts by child index,
 * so the test depends on that layout order.
 */
package com.rennerex.tsc;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.rennerex.tsc.ProgramJobsTest.slide;
import static com.rennerex.tsc.UiTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 6: manual mode with sliders, the RGB palette and its brightness strip, presets. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ManualJobsTest {

	@Test
	public void manualModeSetsThePickedZoneBySlidersPaletteAndPresets() {
		MainActivity activity = start().get();
		Zone zone = activity.getZones()[1];
		// presets[15] is read below, so the preset array must hold at least sixteen buttons.
		SliderView[] sliders = field(activity, "sliders");
		PresetButton[] presets = field(activity, "presetButtons");
		tap(text(activity, "MANUAL"));
		assertTrue(presets[15].isShown());
		tap(zone.zoneOutputButton);
		assertTrue(zone.zoneOutputButton.isSelected() && !activity.getZones()[0].zoneOutputButton.isSelected());

		tap(presets[2]);
		assertEquals("Preset loaded!", ShadowToast.getTextOfLatestToast());
		// Preset 2 is pure blue, the third of the five colour channels.
		assertArrayEquals(new int[] { 0, 0, 255, 0, 0 }, zone.color.getColorArray());
		slide(sliders[1], 1);
		assertEquals(255, zone.color.getGreen());
		assertEquals(255, zone.channel.values[1]);
		byte[] dmx = app(activity).getBuffer();
		// The zone's channels start at buffer index 5, so green and blue at 255 show as the signed
		// byte -1 at indexes 6 and 7.
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, -1, -1, 0, 0, 0 }, java.util.Arrays.copyOf(dmx, 11));

		// the palette: a drag on the wheel, then a tap on the brightness strip
		tap((View) field(activity, "paletteButton"));
		RGBPaletteView palette = field(activity, "palette");
		assertTrue(palette.isShown() && !sliders[0].isShown());
		View wheel = palette.getChildAt(4), strip = palette.getChildAt(1);
		// Pressing at 90% of the wheel's width and mid-height, then moving to 90% of its height,
		// lands on some colour other than the previous cyan; the exact hue is not asserted, only
		// that zone, palette and readouts agree.
		touch(palette, wheel.getLeft() + wheel.getWidth() * 0.9f, wheel.getTop() + wheel.getHeight() / 2f,
				MotionEvent.ACTION_DOWN);
		float x = wheel.getLeft() + wheel.getWidth() / 2f, y = wheel.getTop() + wheel.getHeight() * 0.9f;
		touch(palette, x, y, MotionEvent.ACTION_MOVE);
		int picked = zone.color.getRGB();
		assertNotEquals(Color.rgb(0, 255, 255), picked);
		assertEquals(picked, palette.getColor());
		assertEquals(readout(Color.red(picked)), readout(palette, 0));
		assertEquals(readout(Color.blue(picked)), readout(palette, 2));
		touch(palette, x, y, MotionEvent.ACTION_UP);
		// A point one fifth of the strip's height above its bottom edge, expected to dim the
		// colour to a green above 0 and below half the picked green.
		float stripY = strip.getBottom() - strip.getHeight() / 5f;
		touch(palette, strip.getLeft() + strip.getWidth() / 2f, stripY, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		int dimmed = zone.color.getGreen();
		// the arrow sits centred on the finger and stays there when the finger moves on the spot
		View arrow = palette.getChildAt(3);
		// The arrow's centre must sit within one pixel of the touch height.
		assertEquals(stripY, arrow.getY() + arrow.getHeight() / 2f, 1f);
		// Pressing, moving on the same spot and lifting must leave the dimmed value unchanged.
		touch(palette, strip.getLeft() + strip.getWidth() / 2f, stripY, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
		assertEquals(dimmed, zone.color.getGreen());
		assertTrue("dimmed: " + dimmed, dimmed > 0 && dimmed < Color.green(picked) / 2);
		assertEquals(readout(dimmed), readout(palette, 1));
		// The buffer holds signed bytes, so & 0xFF turns them back into 0 to 255 before comparing.
		assertEquals(dimmed, app(activity).getBuffer()[6] & 0xFF);

		// saving a preset is code-gated; it is kept in the zone
		myApplication.code = "42";
		longPress(presets[0]);
		answer("1", BUTTON_POSITIVE);
		assertEquals("Wrong code", ShadowToast.getTextOfLatestToast());
		longPress(presets[0]);
		answer("42", BUTTON_POSITIVE);
		assertEquals("Preset saved!", ShadowToast.getTextOfLatestToast());
		int[] saved = zone.color.getColorArray();
		// The saved preset lives in the zone: showing the first zone brings back its own red
		// preset 0, and showing the second zone again brings back the saved one.
		assertArrayEquals(saved, zone.presetColors[0]);
		assertArrayEquals(saved, presets[0].getColorArray());
		tap(activity.getZones()[0].zoneOutputButton);
		assertArrayEquals(new int[] { 255, 0, 0, 0, 0 }, presets[0].getColorArray());
		tap(zone.zoneOutputButton);
		assertArrayEquals(saved, presets[0].getColorArray());

		tap(text(activity, "PROGRAM"));
		text(activity, "MANUAL");
		// Once PROGRAM is chosen, the presets, palette and output buttons are hidden and only the
		// zone label remains.
		assertFalse(presets[0].isShown() || palette.isShown() || zone.zoneOutputButton.isShown());
		assertTrue(zone.zoneLabel.isShown());
	}

	private static String readout(int value) {
		// Zero-padded to three digits, so 7 becomes "007", the form the palette's readouts use.
		return String.format("%03d", value);
	}

	private static String readout(RGBPaletteView palette, int channel) {
		// Child 0 of the palette is a group of readouts ordered red, green, blue by child index.
		return ((TextView) ((ViewGroup) palette.getChildAt(0)).getChildAt(channel)).getText().toString();
	}
}
