package com.norlevio.android.dialog.file;

import java.io.File;

/**
 * Receives picks from FileDialog, including the current directory from the Select button.
 */
public interface FileSelectListener {
	/**
	 * Listener to be notified when a file is selected.
	 * @param dialog The dialog the file was selected in.
	 * @param file The selected file or directory. Not null.
	 * @return True if the dialog is to close.
	 */
	boolean onFileSelected(FileDialog dialog, File file);
}
