/*
 * Drives the program options dialog directly instead of through a long press. Each tap builds a
 * new EditDialog whose listener appends every callback to calls as a string, shows it, and clicks
 * the item TextView read by reflection from the dialog's field of that name. The test checks the
 * order and arguments of edit, wait/speed, rename and delete, and that edit and a confirmed
 * wait/speed close the dialog. It also checks that Zone Synchron, after a zone and then a program
 * are picked from two follow-up list dialogs, links the two programs both ways.
 */
package com.rennerex.tsc;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.rennerex.tsc.UiTestSupport.answer;
import static com.rennerex.tsc.UiTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class EditDialogTest {

	/**
	 * Shared by every listener built in tap, so the single assertion sees the callbacks of all
	 * dialogs in the order they fired.
	 */
	private final List<String> calls = new ArrayList<String>();

	/** Shows a fresh dialog and taps one of its items, picked from the shown dialog. */
	private EditDialog tap(MainActivity activity, Zone zone, Zone.cProgram program, String item) throws Exception {
		EditDialog dialog = new EditDialog(activity, zone, program, new EditDialog.EditDialogListener() {
			public void onEditClicked(Zone.cProgram p) {
				calls.add("edit " + p.getName());
			}
			public void onDeleteClicked(Zone.cProgram p) {
				calls.add("delete " + p.getName());
			}
			public void onRenameClicked(Zone.cProgram p, String newName) {
				calls.add("rename " + p.getName() + " " + newName);
			}
			public void onWaitSpeedClicked(Zone.cProgram p, int newWait, int newSpeed) {
				calls.add("wait " + newWait + " speed " + newSpeed);
			}
		});
		dialog.show();
		idle();
		((TextView) EditDialog.class.getDeclaredField(item).get(dialog)).performClick();
		idle();
		return dialog;
	}

	@Test
	public void itemsReachTheListenerAndSyncLinksPrograms() throws Exception {
		StartApp.setLoopbackDhcp();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Zone zone = activity.getZones()[0];
		Zone other = activity.getZones()[1];
		Zone.cProgram program = zone.new cProgram("P1");
		program.wait = 3000;
		program.speed = 2500;
		Zone.cProgram partner = other.new cProgram("Q1");
		other.getPrograms().add(partner);

		assertFalse(tap(activity, zone, program, "edit").isShowing());
		EditDialog dialog = tap(activity, zone, program, "waitSpeed");
		// Confirming the wait/speed dialog unchanged hands back the program's own values, giving
		// "wait 3000 speed 2500".
		answer(null, BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		tap(activity, zone, program, "rename");
		// The rename callback receives the old name and the typed one, hence "rename P1 P2".
		answer("P2", BUTTON_POSITIVE);
		tap(activity, zone, program, "delete");
		assertEquals(Arrays.asList("edit P1", "wait 3000 speed 2500", "rename P1 P2", "delete P1"), calls);

		// Zone Synchron: pick the second zone, then its program
		tap(activity, zone, program, "sync");
		// Kept so the zone list can be checked again after the program has been picked from the
		// second list.
		AlertDialog zones = ShadowAlertDialog.getLatestAlertDialog();
		zones.getListView().performItemClick(null, 0, 0);
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		idle();
		assertEquals(Arrays.asList(partner), program.sync);
		assertEquals(Arrays.asList(program), partner.sync);
		// The first dialog's list still exists after the second pick and marks the chosen zone row
		// as checked.
		assertEquals(true, zones.getListView().isItemChecked(0));
	}
}
