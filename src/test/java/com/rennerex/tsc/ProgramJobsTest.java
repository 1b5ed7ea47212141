/*
 * Tests program handling on the main screen: adding programs behind the code gate, editing their
 * scenes with the edit buttons and sliders, running a program with a sync partner through timed
 * fades, and the long-press options dialog. Sliders are driven by slide, which touches a slider's
 * bar at a level from 0 to 1 and is also used by ManualJobsTest. Private views are fetched by
 * field name. Running behaviour is measured by advancing the scheduler with idleFor and reading
 * the zone colour, its channel values and the application's DMX buffer.
 */
package com.rennerex.tsc;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.rennerex.tsc.UiTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2-5: add a program, edit its scenes, run it, its options dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ProgramJobsTest {

	/** Touches a colour slider's bar at the given height: 1 is the top (255), 0 the bottom. */
	static void slide(SliderView slider, float level) {
		View bar = slider.findViewById(4);
		// y is (1 - level) times the bar height, so level 1 gives y 0 at the top and level 0 gives
		// the bottom edge. A down and an up at the same point make a single tap.
		touch(bar, bar.getWidth() / 2f, (1 - level) * bar.getHeight(), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
	}

	@Test
	public void plusIsCodeGatedAndOpensTheNewProgramInEditMode() {
		MainActivity activity = start().get();
		Zone zone = activity.getZones()[1];
		myApplication.code = "1234";
		// With a code set, plus asks for it first, and a wrong code adds no program.
		tap(zone.plusButton);
		assertEquals("Enter code", title());
		answer("99", BUTTON_POSITIVE);
		assertEquals("Wrong code", ShadowToast.getTextOfLatestToast());
		assertEquals(0, zone.getProgramCount());
		tap(zone.plusButton);
		answer("1234", BUTTON_POSITIVE);
		assertEquals("PROG-1", zone.getProgram(0).getName());
		// The first program is named PROG-1, both in the zone's list and on its label.
		assertEquals("PROG-1", zone.getProgram(0).text.getText().toString());
		// edit mode on this zone: DONE, the colour sliders, one scene, only this zone's output button
		SliderView[] sliders = field(activity, "sliders");
		assertTrue(sliders[0].isShown() && sliders[4].isShown());
		assertTrue(zone.zoneOutputButton.isSelected() && zone.zoneOutputButton.isEnabled());
		// While editing, the other zones' output buttons are disabled and the plus button is
		// hidden.
		assertFalse(activity.getZones()[0].zoneOutputButton.isEnabled());
		assertFalse(zone.plusButton.isShown());
		tap(text(activity, "DONE"));
		// The code is cleared after DONE, so the next five adds need no prompt.
		myApplication.code = "";
		// Programs 2 to 6 fill the zone; after the sixth, plus is disabled.
		for (int i = 2; i <= 6; i++) {
			tap(zone.plusButton);
			tap(text(activity, "DONE"));
		}
		assertEquals("PROG-6", text(activity, "PROG-6").getText().toString());
		assertFalse("no 7th program", zone.plusButton.isEnabled());
	}

	@Test
	public void scenesAreAddedInsertedRecalledMovedAndDeleted() {
		MainActivity activity = start().get();
		Zone zone = activity.getZones()[0];
		tap(zone.plusButton);
		Zone.cProgram program = zone.getProgram(0);
		SliderView[] sliders = field(activity, "sliders");
		ColorView[] scenes = field(activity, "editColors");
		ImageView add = field(activity, "editAddButton"), insert = field(activity, "editInsertButton"),
				recall = field(activity, "editRecallButton"), up = field(activity, "editMoveUpButton"),
				down = field(activity, "editMoveDownButton"), delete = field(activity, "editDeleteButton");
		// A new program starts with a single scene, which cannot be deleted.
		assertFalse("one scene stays", delete.isEnabled());
		slide(sliders[0], 1);
		// In edit mode a slider writes straight into the selected scene and the zone's live
		// colour.
		assertArrayEquals(new int[] { 255, 0, 0, 0, 0 }, program.getScene(0));
		assertEquals(255, zone.color.getRed());
		// add appends a scene and selects it, so the next slider move changes scene 1.
		tap(add);
		slide(sliders[2], 1);
		assertArrayEquals(new int[] { 255, 0, 255, 0, 0 }, program.getScene(1));
		assertTrue(scenes[1].isSelected());
		// up swaps the selected scene with the one above, and the selection follows it to index 0.
		tap(up);
		assertArrayEquals(new int[] { 255, 0, 255, 0, 0 }, program.getScene(0));
		assertArrayEquals(new int[] { 255, 0, 255, 0, 0 }, scenes[0].getColorArray());
		assertTrue(scenes[0].isSelected() && !scenes[1].isSelected());
		// down moves it back, so scene 0 is red again.
		tap(down);
		assertArrayEquals(new int[] { 255, 0, 0, 0, 0 }, program.getScene(0));
		// Tapping scene 0 selects it and loads its values into the sliders, so blue reads 0.
		tap(scenes[0]);
		assertEquals(0, sliders[2].getValue());
		slide(sliders[4], 1);
		assertArrayEquals(new int[] { 255, 0, 0, 0, 255 }, program.getScene(0));
		// recall brings back the scene as it was when it was tapped, undoing the later white
		// change on channel 4.
		tap(recall);
		assertArrayEquals(new int[] { 255, 0, 0, 0, 0 }, program.getScene(0));
		assertEquals(0, sliders[4].getValue());
		slide(sliders[1], 1);
		// insert adds a copy of the selected scene next to it, giving three scenes with the first
		// two equal to red plus green.
		tap(insert);
		assertEquals(3, program.getSceneCount());
		assertArrayEquals(new int[] { 255, 255, 0, 0, 0 }, program.getScene(0));
		assertArrayEquals(new int[] { 255, 255, 0, 0, 0 }, program.getScene(1));
		tap(scenes[2]);
		// Deleting the selected last scene hides its view and selects the one before it.
		tap(delete);
		assertEquals(2, program.getSceneCount());
		assertFalse(scenes[2].isShown());
		assertTrue(scenes[1].isSelected());
		// add turns itself off at the ten-scene limit, and insert is off there too.
		while (add.isEnabled()) {
			tap(add);
		}
		assertEquals(10, program.getSceneCount());
		assertTrue(scenes[9].isShown());
		assertFalse(insert.isEnabled());
		tap(text(activity, "DONE"));
		// DONE brings back the program label and hides the scene row.
		assertTrue(program.text.isShown());
		assertFalse(scenes[0].isShown());
		// Back also ends editing; a second Back would leave the screen
		longPress(program.text);
		choose("Edit program");
		text(activity, "DONE");
		// In edit mode Back only ends editing, so the activity keeps running and MANUAL shows
		// again.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		text(activity, "MANUAL");
		// Recall before any scene is tapped keeps scene 0 as the editor opened it
		tap(zone.plusButton);
		// Recall on a fresh program's untouched scene 0 leaves it all zeros.
		tap(recall);
		assertArrayEquals(new int[5], zone.getProgram(1).getScene(0));
	}

	@Test
	public void tappedProgramFadesThroughItsScenesWithItsSyncPartnerUntilTappedAgain() {
		MainActivity activity = start().get();
		Zone first = activity.getZones()[0], second = activity.getZones()[1];
		SliderView[] sliders = field(activity, "sliders");
		tap(first.plusButton);
		// Zone 1's program gets scene 0 red and scene 1 green; zone 2's program has a single blue
		// scene.
		slide(sliders[0], 1);
		tap((View) field(activity, "editAddButton"));
		slide(sliders[0], 0);
		slide(sliders[1], 1);
		tap(text(activity, "DONE"));
		tap(second.plusButton);
		slide(sliders[2], 1);
		tap(text(activity, "DONE"));
		Zone.cProgram program = first.getProgram(0), partner = second.getProgram(0);
		// createSync links the two programs so that starting one also starts the other.
		program.createSync(partner);
		assertEquals(0, first.color.getRed());

		// One tap starts both programs and marks the tapped label as selected.
		tap(program.text);
		assertTrue(program.isRunning() && partner.isRunning());
		assertTrue(program.text.isSelected());
		idleFor(500);
		// After 500 ms red is part way up, between 100 and 180, and matches both buffer index 0
		// and channel value 0; zone 2's blue is already mirrored at buffer index 7.
		int red = first.color.getRed();
		assertTrue("half way into scene 1: " + red, red > 100 && red < 180);
		assertEquals(red, app(activity).getBuffer()[0] & 0xFF);
		assertEquals(red, first.channel.values[0]);
		assertEquals(second.color.getBlue(), app(activity).getBuffer()[7] & 0xFF);
		idleFor(600);
		// By 1100 ms the red scene is fully reached and zone 2 shows its blue at 255.
		assertArrayEquals(new int[] { 255, 0, 0, 0, 0 }, first.color.getColorArray());
		assertEquals(255, second.color.getBlue());
		idleFor(1400);
		int green = first.color.getGreen();
		// At 2500 ms green is part way up while red falls.
		assertTrue("half way into scene 2: " + green, green > 100 && green < 180);
		// Red and green cross-fade, so their sum stays within 3 of 255.
		assertEquals(255 - green, first.color.getRed(), 3);
		assertEquals(green, app(activity).getBuffer()[1] & 0xFF);

		// A second tap stops the program and at once clears the zone's colour and channel values.
		tap(program.text);
		assertFalse(program.isRunning() || program.text.isSelected());
		assertArrayEquals(new int[5], first.color.getColorArray());
		assertArrayEquals(new int[5], first.channel.values);
		idleFor(100);
		// One frame later the buffer's green byte is 0 too.
		assertEquals(0, app(activity).getBuffer()[1]);
		assertEquals(0, first.color.getGreen());
	}

	@Test
	public void longPressedProgramOffersEditWaitSpeedSyncRenameAndDelete() {
		MainActivity activity = start().get();
		Zone first = activity.getZones()[0], second = activity.getZones()[1];
		tap(second.plusButton);
		tap(text(activity, "DONE"));
		tap(first.plusButton);
		tap(text(activity, "DONE"));
		Zone.cProgram program = first.getProgram(0), partner = second.getProgram(0);

		// With code 7 set, the long press asks for it before showing the options list.
		myApplication.code = "7";
		longPress(program.text);
		answer("7", BUTTON_POSITIVE);
		choose("Wait/Speed");
		ViewGroup times = (ViewGroup) shadowOf(dialog()).getView();
		// The dialog's view holds two TimeSelectView children, wait then speed; column picks a
		// column group whose child 0 is its readout and whose later children are buttons.
		TimeSelectView wait = (TimeSelectView) times.getChildAt(0), speed = (TimeSelectView) times.getChildAt(1);
		assertEquals("Wait: ", wait.value.getText().toString());
		// The taps on wait's and speed's columns set the values saved below: wait 3000 ms, shown
		// as ": 03", and speed 1990 ms.
		tap(column(wait, 1).getChildAt(2));
		tap(column(wait, 1).getChildAt(2));
		tap(column(speed, 2).getChildAt(3));
		View plus = column(wait, 2).getChildAt(2);
		longPress(plus);
		touch(plus, 1, 1, MotionEvent.ACTION_CANCEL); // a parent took the gesture: the repeat stops
		// The repeat from the long press was cancelled, so idling 1000 ms must not move wait's
		// readout further.
		idleFor(1000);
		assertEquals(": 03", ((TextView) column(wait, 1).getChildAt(0)).getText().toString());
		tap(dialog().getButton(BUTTON_POSITIVE));
		assertEquals(3000, program.wait);
		assertEquals(1990, program.speed);
		myApplication.code = "";

		longPress(program.text);
		choose("Zone Synchron");
		choose("ZONE-2");
		choose("PROG-1");
		assertTrue(program.sync.contains(partner) && partner.sync.contains(program));

		longPress(program.text);
		choose("Rename");
		answer("INTRO", BUTTON_POSITIVE);
		assertEquals("INTRO", program.text.getText().toString());
		longPress(program.text);
		choose("Rename");
		// An empty name is ignored, so the program keeps INTRO.
		answer("", BUTTON_POSITIVE);
		assertEquals("INTRO", program.getName());

		longPress(program.text);
		choose("Edit program");
		text(activity, "DONE");
		tap(text(activity, "DONE"));

		// The program is started before its delete, to show that deleting a running program also
		// stops it.
		tap(program.text);
		longPress(program.text);
		choose("Delete");
		assertFalse(program.isRunning()); // a deleted running program stops driving its zone
		assertEquals(0, first.getProgramCount());
		assertNull(program.text.getParent());
		tap(partner.text); // stops it: the deleted program had started it
		tap(partner.text);
		// After the delete the partner runs on its own; the deleted program is no longer started
		// with it.
		assertTrue(partner.isRunning());
		assertFalse("its former partner starts it no more", program.isRunning());
	}

	private static ViewGroup column(TimeSelectView view, int index) {
		// Child 1 of a TimeSelectView is the row of columns, and index picks one of them.
		return (ViewGroup) ((ViewGroup) view.getChildAt(1)).getChildAt(index);
	}
}
