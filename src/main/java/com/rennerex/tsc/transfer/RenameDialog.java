/*
 * Asks for a file name in an input field prefilled with the old name and selected on focus. When
 * Save is pressed, it hands the typed text to the registered listener; Cancel only closes.
 */
package com.rennerex.tsc.transfer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.rennerex.tsc.R;

public class RenameDialog extends AlertDialog {
	
	public static interface RenameListener {
		void renamed(RenameDialog dialog, String name);
	}
	
	private EditText text;
	private RenameListener listener;

	public RenameDialog(Context context, String oldname) {
		super(context);
		text = new EditText(context);
		text.setSelectAllOnFocus(true);
		text.setText(oldname);
		setTitle(R.string.Name);
		setView(text);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.Cancel), (OnClickListener)null);
		setButton(BUTTON_POSITIVE, context.getString(R.string.Save), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String name = text.getText().toString();
				// Without a listener, Save just closes the dialog.
				if (listener != null) {
					listener.renamed(RenameDialog.this, name);
				}
			}
		});
	}
	
	/**
	 * Returns this so the listener can be set in the same expression that builds and shows the
	 * dialog.
	 */
	public RenameDialog setRenameListener(RenameListener listener) {
		this.listener = listener;
		return this;
	}
}
