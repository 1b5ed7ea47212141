/*
 * Shows an AlertDialog listing one directory, with buttons to cancel, go to the parent directory
 * and pick the current directory. Listing goes through displayFilter, and sortFiles puts
 * directories first and then orders by name. When navigation is on, tapping a directory moves into
 * it; any other tap, or the positive button, passes the file or directory to the listener, and the
 * dialog closes if there is no listener or it returns true. Buttons only exist once the dialog is
 * shown, so the show listener wires them, and each setter touches buttons and reloads the list
 * only while showing.
 */
package com.norlevio.android.dialog.file;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.norlevio.library.R;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

@TargetApi(8)
public class FileDialog extends AlertDialog {

	/**
	 * Directories sort before files, and names within each group compare with String.compareTo, so
	 * the order is case-sensitive, e.g. "B" before "a".
	 */
	private static final Comparator<File> sortComparator = new Comparator<File>() {
		@Override
		public int compare(File file1, File file2) {
			if (file1.isDirectory())
				return file2.isDirectory() ? file1.getName().compareTo(file2.getName()) : -1;
			else 
				return file2.isDirectory()? 1 : file1.getName().compareTo(file2.getName());
		}
	};
	
	private static final FileFilter notHiddenFilter = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			return !pathname.isHidden();
		}
	};
	
	private FileSelectListener listener;
	private boolean canNavigate = true;
	private File directory;
	private ListView list;
	private FileAdapter adapter;
	private FileFilter filter = notHiddenFilter;
	/**
	 * Java precedence reads this as (canNavigate && isDirectory) || filter.accept, so with
	 * navigation on every directory is listed even if the filter rejects it; with navigation off,
	 * a directory is listed only if the filter accepts it.
	 */
	private final FileFilter displayFilter = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			return canNavigate && pathname.isDirectory() || filter.accept(pathname);
		}
	};

	public FileDialog(final Context context, File startDirectory) {
		super(context);
		this.directory = startDirectory;
		// A null listing leaves the adapter empty until onShow reloads.
		final File[] files = directory.listFiles(displayFilter);
		if (files != null) sortFiles(files);
		this.adapter = new FileAdapter(context, files);
		
		this.list = new ListView(context);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				File file = adapter.getItem(pos);
				// With navigation off, a tapped directory goes to the listener like a file.
				if(isCanNavigate() && file.isDirectory()){
					setDirectory(file);
				}else if(listener == null || listener.onFileSelected(FileDialog.this, file)){
					dismiss();
				}
			}
		});

		setTitle(context.getString(R.string.Select_file));
		// Buttons start with no handler; onShow replaces the Up and Select click listeners, so
		// those no longer close the dialog automatically, while Cancel keeps AlertDialog's default
		// dismiss.
		super.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.Cancel), (DialogInterface.OnClickListener) null);
		super.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.Up), (DialogInterface.OnClickListener) null);
		super.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.Select), (DialogInterface.OnClickListener) null);
		setView(list);
		
		// Taps outside the dialog do not cancel it, so a stray tap keeps the chosen directory.
		setCanceledOnTouchOutside(false);
		
		setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Reloads because setters skip refreshing while hidden, so filter or navigation
				// changes made before showing are applied here.
				refreshList();
				// Set up the button to navigate up.
				Button upButton = getButton(BUTTON_NEUTRAL);
				upButton.setVisibility(canNavigate ? View.VISIBLE : View.GONE);
				// getParent is null only at a root such as "/", where Up is disabled.
				upButton.setEnabled(directory.getParent() != null);
				upButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						File parent = directory.getParentFile();
						if (parent != null) setDirectory(parent);
					}
				});
				// Hide positive button if filtered out.
				Button positiveButton = getButton(BUTTON_POSITIVE);
				positiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(listener == null || listener.onFileSelected(FileDialog.this, directory)) dismiss();
					}
				});
				// With the default filter the Select button shows for any directory that is not
				// hidden.
				positiveButton.setVisibility(filter.accept(directory) ? View.VISIBLE : View.GONE);
			}
		});
	}
	
	/**
	 * Sorts in place; the returned array is the same one that was passed in.
	 */
	private static File[] sortFiles(File[] files) {
		Arrays.sort(files, sortComparator);
		return files;
	}
	
	private void refreshList() {
		// When listFiles returns null, the adapter keeps its previous rows.
		File[] files = directory.listFiles(displayFilter);
		if (files != null) {
			sortFiles(files);
			adapter.setItems(files);
		}
	}

	public FileDialog setOnFileSelectedListener(FileSelectListener listener){
		this.listener = listener;
		return this;
	}
	
	public FileDialog setFilter(FileFilter filter) {
		this.filter = filter;
		if (isShowing()) refreshList();
		return this;
	}

	public File getDirectory() {
		return directory;
	}
	
	/**
	 * While hidden only the field changes, and onShow later sets up the buttons and list for it.
	 */
	public void setDirectory(File directory) {
		this.directory = directory;
		// Enable / disable the up button.
		if (isShowing()) {
			getButton(BUTTON_NEUTRAL).setEnabled(directory.getParent() != null);
			// Disable display of the positive button as necessary.
			getButton(BUTTON_POSITIVE).setVisibility(filter.accept(directory) ? View.VISIBLE : View.GONE);
		}
		if (isShowing()) refreshList();
	}

	public boolean isCanNavigate() {
		return canNavigate;
	}

	/**
	 * @param canNavigate When true, directories are navigable.
	 * @return this
	 */
	public FileDialog setCanNavigate(boolean canNavigate) {
		// Turning navigation off hides Up, and the reload drops directories the filter rejects.
		this.canNavigate = canNavigate;
		if(isShowing()) {
			getButton(BUTTON_NEUTRAL).setVisibility(canNavigate ? View.VISIBLE : View.GONE);
			refreshList();
		}
		return this;
	}
}
