/*
 * Runs FileDialog in a Robolectric activity over a temporary folder tree and checks what its list
 * shows, how it moves between folders and what it hands to the selection listener. The helpers
 * find the dialog's ListView, read each row's name from its second child and tap rows, idling the
 * main Looper so that posted work runs before the next assertion. Folders show before files and
 * only filtered files appear.
 */
package com.norlevio.android.dialog.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDialogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Depth-first search; returns the first ListView found, or null.
	 */
	private static ListView findList(View v) {
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView found = findList(((ViewGroup) v).getChildAt(i));
				if (found != null) return found;
			}
		return null;
	}

	/** Names as the rows show them. */
	private static String rows(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
			// Child 1 of each row is the TextView that holds the name.
			names.add(((TextView) row.getChildAt(1)).getText().toString());
		}
		return names.toString();
	}

	private static void tap(ListView list, int position) {
		// A fresh row view is built for the click, then the main Looper idles so what the click
		// posts has run.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void browsesFiltersGoesUpAndHandsOverThePick() throws Exception {
		File root = tmp.newFolder("tsc");
		File sub = new File(root, "sub");
		assertTrue(sub.mkdir());
		// Created b before a, so the sorted rows show the order comes from names, not creation.
		new File(root, "b.tscconfig").createNewFile();
		new File(root, "a.tscconfig").createNewFile();
		// notes.txt fails the filter and must not appear.
		new File(root, "notes.txt").createNewFile();
		new File(sub, "c.tscconfig").createNewFile();

		final List<File> picked = new ArrayList<File>();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FileDialog dialog = new FileDialog(activity, root).setFilter(new FileFilter() {
			public boolean accept(File f) {
				return f.getName().endsWith(".tscconfig");
			}
		}).setOnFileSelectedListener(new FileSelectListener() {
			public boolean onFileSelected(FileDialog d, File f) {
				picked.add(f);
				return true;
			}
		});
		dialog.show();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = findList(dialog.getWindow().getDecorView());
		// The folder sub comes first, then files by name; notes.txt is hidden.
		assertEquals("[sub, a.tscconfig, b.tscconfig]", rows(list));
		// the folder itself is not a .tscconfig, so it cannot be selected
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());

		// Row 0 is sub, so the dialog enters it and lists only c.tscconfig.
		tap(list, 0);
		assertEquals(sub, dialog.getDirectory());
		assertEquals("[c.tscconfig]", rows(list));
		// The neutral button goes back up to root.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertEquals(root, dialog.getDirectory());
		assertEquals("[sub, a.tscconfig, b.tscconfig]", rows(list));

		// Row 2 is b.tscconfig; the listener returns true and the dialog is expected to close.
		tap(list, 2);
		assertEquals("[" + new File(root, "b.tscconfig") + "]", picked.toString());
		assertFalse(dialog.isShowing());
	}
}
