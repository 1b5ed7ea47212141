/*
 * Shows transfer progress in a non-cancelable bar and later switches its buttons to a finished
 * state or an import prompt. Button visibilities and the progress value are kept in fields and
 * reapplied each time the dialog shows. An outside show listener is called only after that.
 */
package com.rennerex.tsc.transfer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.rennerex.tsc.R;

class TransferProgressDialog extends ProgressDialog implements DialogInterface.OnShowListener {

	/**
	 * Initial state: only the negative button is visible.
	 */
	private int posVis = View.GONE;
	private int negVis = View.VISIBLE;
	private int neuVis = View.GONE;
	private int progress = 0;

	public TransferProgressDialog(Context context, int length) {
		super(context);
		setCancelable(false);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.Cancel), (OnClickListener)null);
		setButton(BUTTON_NEUTRAL, context.getString(R.string.Rename), (OnClickListener)null);
		setButton(BUTTON_POSITIVE, context.getString(R.string.Yes), (OnClickListener)null);
		setMessage(context.getResources().getString(R.string.File_transferring));
		setTitle(R.string.update_dialog_progress_title);
		setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		setProgress(0);
		setMax(length);
		// Registers itself with the base class; the override below stores outside listeners
		// instead of letting them replace this one.
		super.setOnShowListener(this);
	}
	
	@Override
	public void setProgress(int value) {
		// Stored so onShow can reapply it.
		progress = value;
		super.setProgress(value);
	}
	
	public void done() {
		setMessage(getContext().getResources().getString(R.string.Done));
		Button button = getButton(BUTTON_NEGATIVE);
		button.setText(R.string.Done);
		negVis = View.VISIBLE;
		button.setVisibility(negVis);
		button = getButton(BUTTON_POSITIVE);
		posVis = View.GONE;
		button.setVisibility(posVis);
		setCancelable(true);
	}
	
	public void wantImportRename(View.OnClickListener yesListener, View.OnClickListener renameListener) {
		setMessage(getContext().getString(R.string.Do_you_want_to_import_the_received_file_));
		Button button = getButton(BUTTON_NEGATIVE);
		button.setText(R.string.No);
		negVis = View.VISIBLE;
		button.setVisibility(negVis);
		button = getButton(BUTTON_NEUTRAL);
		button.setText(R.string.Rename);
		// Set directly on the Button, these listeners replace the dialog's own click handling, so
		// the dialog stays open unless a listener dismisses it.
		button.setOnClickListener(renameListener);
		neuVis = View.VISIBLE;
		button.setVisibility(neuVis);
		button = getButton(BUTTON_POSITIVE);
		button.setText(R.string.Yes);
		button.setOnClickListener(yesListener);
		posVis = View.VISIBLE;
		button.setVisibility(posVis);
		setCancelable(true);
	}

	@Override
	public void onShow(DialogInterface dialog) {
		setProgress(progress);
		getButton(BUTTON_POSITIVE).setVisibility(posVis);
		getButton(BUTTON_NEGATIVE).setVisibility(negVis);
		getButton(BUTTON_NEUTRAL).setVisibility(neuVis);
		// The outside listener runs last, so it sees the restored buttons and progress.
		if (listener != null) {
			listener.onShow(this);
		}
	}
	
	private OnShowListener listener;
	public void setOnShowListener(OnShowListener listener) {
		this.listener = listener;
	}
}
