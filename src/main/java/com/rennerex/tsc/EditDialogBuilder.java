/*
 * Offers the same program options as EditDialog, but as a plain AlertDialog item list with a
 * Cancel button and a title taken from the program name. The constructor does all the setup: it
 * builds the zone-sync chooser with the same logic as EditDialog and wires the five items to a
 * switch on their index. Edit, delete, rename and wait/speed results go out through the listener,
 * while sync choices are applied straight to the program with createSync and removeSync. Picking
 * an item closes the list, as AlertDialog item lists do, so the sub-dialogs appear on their own.
 */
package com.rennerex.tsc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.util.ArrayList;

/**
 * Builds the options dialog for a program.
 */
public class EditDialogBuilder extends AlertDialog.Builder {
	
	public void setListener(EditDialogListener listener) {
		mListener = listener;
	}
	
	/**
	 * A separate interface from EditDialog.EditDialogListener with the same four callbacks, so a
	 * listener passed here must implement this one.
	 */
	public interface EditDialogListener {
		public void onEditClicked(Zone.cProgram program);
		public void onDeleteClicked(Zone.cProgram program);
		public void onRenameClicked(Zone.cProgram program, String newName);
		public void onWaitSpeedClicked(Zone.cProgram program, int newWait, int newSpeed);
	}
	
	private EditDialogListener mListener;
	private Zone.cProgram mProgram;
	private Zone mZone;
	/**
	 * Same object as program.sync, not a copy.
	 */
	private ArrayList<Zone.cProgram> syncList;
	private Zone[] zones;
	private ArrayList<String> zonelabels;
	/**
	 * Parallel to zonelabels: row i of the sync chooser stands for otherZones.get(i).
	 */
	private ArrayList<Zone> otherZones;
	private AlertDialog syncDialog;
	public EditDialogBuilder(MainActivity context, final Zone zone, final Zone.cProgram program, EditDialogListener editListener) {
		super(context);
		mListener = editListener;
		mProgram = program;
		mZone = zone;
		syncList = program.sync;
		
		
		
		
		
		zones = context.getZones();
		zonelabels = new ArrayList<String>();
		otherZones = new ArrayList<Zone>();
		
    	// Every zone except the program's own, compared with equals.
    	for (int i = 0; i < zones.length; i++) {
			if (!zones[i].equals(zone)) {
				otherZones.add(zones[i]);
				zonelabels.add(zones[i].getName());
			}
		}
    	
		String[] zonelabelList = zonelabels.toArray(new String[0]);
		final boolean[] checkedZones = new boolean[zonelabels.size()];
		
		// Preset checks: a zone starts checked if any program in syncList has it as parent,
		// stopping at the first match.
		for (int i = 0; i < checkedZones.length; i++){
			for (int k = 0; k < syncList.size(); k++)
				if (syncList.get(k).parent.equals(otherZones.get(i))) {
					checkedZones[i] = true;
					break;
				}
		}
		
		syncDialog = new AlertDialog.Builder(context)
				.setTitle(mZone.getName() + ": Sync zones: ")
				.setNegativeButton("Done", null)
				.setMultiChoiceItems(zonelabelList, checkedZones, new OnMultiChoiceClickListener() {
					
					// Shared with the nested listeners, which run only from the program list that
					// onClick opens.
					private int whichZone;
					private ArrayList<Zone.cProgram> programList;
					private String[] programLabels;
					private Zone.cProgram checkedProgram;
					private int checkedItem;
					OnClickListener programClickListener = new OnClickListener() {
						
						// Replaces whatever program of this zone was synced with the picked one,
						// then checks the zone row; the assignment keeps checkedZones and the row
						// in step.
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Zone.cProgram affectedProgram = programList.get(which);
							if (checkedProgram != null)
								mProgram.removeSync(checkedProgram);
							if (!syncList.contains(affectedProgram))
								mProgram.createSync(affectedProgram);
							syncDialog.getListView().setItemChecked(whichZone, checkedZones[whichZone] = true);
							dialog.dismiss();
						}
					};
					OnClickListener clearClickListener = new OnClickListener() {
						
						// Runs under either button label, removing checkedProgram and unchecking
						// the zone row.
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mProgram.removeSync(checkedProgram);
							syncDialog.getListView().setItemChecked(whichZone, checkedZones[whichZone] = false);
						}
					};
						
					@Override
					public void onClick(DialogInterface alertDialog, int which, boolean isChecked) {
						// Reset on each tap; -1 opens the program list with nothing selected and
						// labels its button Cancel. When several programs of the zone are in
						// syncList, the last one found is preselected.
						checkedItem = -1;
						checkedProgram = null;
						ListView checker = syncDialog.getListView();
						whichZone = which;
						// Revert the toggle; the zone is only checked once a program is picked
						checkedZones[whichZone] = !isChecked;
						checker.setItemChecked(which, !isChecked);
						Zone affectedZone = otherZones.get(which);
						programList = affectedZone.getPrograms();
						programLabels = new String[programList.size()];
						for (int i = 0; i < programList.size(); i++){
							programLabels[i] = programList.get(i).getName();
							if (syncList.contains(programList.get(i))) {
								checkedItem = i;
								checkedProgram = programList.get(i);
							}
								
						}
							
						new AlertDialog.Builder(getContext()).setTitle("Sync " + mProgram.getName() + " with:")
						                                                .setSingleChoiceItems(programLabels, checkedItem, programClickListener)
						                                                .setNegativeButton( checkedItem > -1 ? "Clear" : "Cancel", clearClickListener)
						                                                .show();
					}
				}).create();
		
  
		// Item order fixes the case numbers below: 0 edit, 1 wait/speed, 2 sync, 3 rename, 4
		// delete.
		setItems(new String[] {"Edit program", "Wait/Speed", "Zone Synchron", "Rename", "Delete"}, new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					if (mListener != null)
						mListener.onEditClicked(mProgram);
					break;
				case 1: 
					// Wait and speed pickers split one row evenly and start from the program's
					// values; Save reports both, Back drops them.
					LinearLayout layout = new LinearLayout(getContext());
					layout.setGravity(Gravity.CENTER);
					layout.setOrientation(LinearLayout.HORIZONTAL);
					final TimeSelectView waitSelect = new TimeSelectView(getContext());
					waitSelect.setPrefix("Wait: ");
					waitSelect.setTimeMs(mProgram.wait);
					layout.addView(waitSelect, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
					final TimeSelectView speedSelect = new TimeSelectView(getContext());
					speedSelect.setPrefix("Speed: ");
					speedSelect.setTimeMs(mProgram.speed);
					layout.addView(speedSelect, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
					 new AlertDialog.Builder(getContext()).setView(layout)
							                                .setTitle(mProgram.getName() + ": Wait/Speed") 
							                                .setPositiveButton("Save", new OnClickListener() {
																
																@Override
																public void onClick(DialogInterface alertDialog, int which) {
																	if (mListener != null)
																		mListener.onWaitSpeedClicked(mProgram, waitSelect.getTimeInMilliSeconds(), speedSelect.getTimeInMilliSeconds());
																}
															})
															.setNegativeButton("Back", null)
							                                .show();
					 break;
				case 2:
					// Reuses the chooser built above, so checks set in earlier openings remain.
					syncDialog.show();
					break;
				case 3:
					final EditText et = new EditText(getContext());
					et.setText(mProgram.getName());
					// Send action, no extract UI, cursor at the end of the current name.
					et.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
					et.setSingleLine();
					et.setSelection(et.getText().length());
					// Created rather than shown, so the send key handler can press its Save button
					// once the dialog is up.
					final AlertDialog renameDialog = new AlertDialog.Builder(getContext()).setTitle(mProgram.getName() + ":Rename").setView(et).setPositiveButton("Save", new OnClickListener() {
						
						@Override
						public void onClick(DialogInterface alertDialog, int which) {
							if (mListener != null)
								mListener.onRenameClicked(mProgram, et.getText().toString());
						}
					}).setNegativeButton("Back", null).create();
					et.setOnEditorActionListener(new OnEditorActionListener() {
						
						@Override
						public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
							// Send presses Save only when text is present; false leaves the event
							// to the default handling.
							if (actionId == EditorInfo.IME_ACTION_SEND)
								if (tv.getText().length() > 0) {
									renameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
									return false;
								}
							return false;
						}
					});
	
					renameDialog.show();
					break;
				case 4:
					if (mListener != null)
						mListener.onDeleteClicked(mProgram);
					break;
				}
					
				
			}
		});
		
		// Cancel only closes the list and calls no listener.
		setNegativeButton("Cancel", null);
		setTitle(mProgram.getName() + ": Options");
		
		
	}
	

	
}
