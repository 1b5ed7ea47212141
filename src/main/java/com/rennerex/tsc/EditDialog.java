/*
 * Shows a custom-drawn options menu for one program of a zone, with buttons for edit, wait/speed,
 * zone sync, rename, delete and cancel. The constructor builds the zone-sync chooser up front, and
 * onCreate builds the button layout. Edit, delete, rename and wait/speed results go out through
 * the EditDialogListener, but sync choices are written straight onto the program with createSync
 * and removeSync. The sync chooser is a multi-choice list of the other zones, and tapping a zone
 * opens a single-choice list of that zone's programs; a zone row is checked only once one of its
 * programs is synced. The menu stays open behind the wait/speed and rename sub-dialogs and closes
 * when they save.
 */
package com.rennerex.tsc;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.util.ArrayList;

public class EditDialog extends AlertDialog {
	
	/**
	 * Replaces the listener given to the constructor; every callback site checks for null, so
	 * passing null silences the callbacks while the buttons still close the menu.
	 */
	public void setListener(EditDialogListener listener) {
		mListener = listener;
	}
	
	/**
	 * Each callback receives the program this menu was opened for; onWaitSpeedClicked gets the two
	 * values returned by getTimeInMilliSeconds on the wait and speed pickers.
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
	 * Holds the same list object as program.sync, not a copy, so each contains check reads the
	 * program's own list at the time of the tap.
	 */
	private ArrayList<Zone.cProgram> syncList;
	private Zone[] zones;
	private ArrayList<String> zonelabels;
	/**
	 * Parallel to zonelabels: row i of the sync chooser stands for otherZones.get(i).
	 */
	private ArrayList<Zone> otherZones;
	/**
	 * Built once in the constructor and shown again on each press of the sync button, so the same
	 * dialog and its checks are reused.
	 */
	private AlertDialog syncDialog;
	
	public EditDialog(MainActivity context, final Zone zone, final Zone.cProgram program, EditDialogListener editListener) {
		super(context);
		mListener = editListener;
		mProgram = program;
		mZone = zone;
		syncList = program.sync;
			
		zones = context.getZones();
		zonelabels = new ArrayList<String>();
		otherZones = new ArrayList<Zone>();
		
    	// Leaves out the program's own zone, compared with equals. With zones A, B and C and a
    	// program in B, otherZones becomes [A, C] with their names as labels.
    	for (int i = 0; i < zones.length; i++) {
			if (!zones[i].equals(zone)) {
				otherZones.add(zones[i]);
				zonelabels.add(zones[i].getName());
			}
		}
    	
		String[] zonelabelList = zonelabels.toArray(new String[0]);
		final boolean[] checkedZones = new boolean[zonelabels.size()];
		
		// A zone starts checked if any synced program has it as parent; with otherZones [A, C] and
		// one synced program whose parent is C, checkedZones becomes [false, true]. The break
		// stops at the first match.
		for (int i = 0; i < checkedZones.length; i++){
			for (int k = 0; k < syncList.size(); k++)
				if (syncList.get(k).parent.equals(otherZones.get(i))) {
					checkedZones[i] = true;
					break;
				}
		}
		
		// Done only closes the list; each change is applied as soon as a program is picked or
		// cleared.
		syncDialog = new AlertDialog.Builder(context)
				.setTitle(mZone.getName() + ": Sync zones: ")
				.setNegativeButton("Done", null)
				.setMultiChoiceItems(zonelabelList, checkedZones, new OnMultiChoiceClickListener() {
					
					// State of the latest zone tap, shared with the two nested listeners; those
					// listeners run only from the program list that onClick opens, so they see the
					// values it set.
					private int whichZone;
					private ArrayList<Zone.cProgram> programList;
					private String[] programLabels;
					private Zone.cProgram checkedProgram;
					private int checkedItem;
					OnClickListener programClickListener = new OnClickListener() {
						
						// Replaces the program of this zone that was synced with the picked one,
						// adding it only if syncList lacks it, then checks the zone row. Assigning
						// inside setItemChecked keeps checkedZones and the visible row in step.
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
						
						// Attached to the negative button under either label; it removes
						// checkedProgram and unchecks the zone row, and AlertDialog closes the
						// program list itself.
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mProgram.removeSync(checkedProgram);
							syncDialog.getListView().setItemChecked(whichZone, checkedZones[whichZone] = false);
						}
					};
						
					// Collects the tapped zone's programs and preselects the one already in
					// syncList; if several are, the last one found wins.
					@Override
					public void onClick(DialogInterface alertDialog, int which, boolean isChecked) {
						// Reset on each tap; if no program of the zone is synced, -1 opens the
						// list with nothing selected and labels its button Cancel instead of
						// Clear.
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
		
  
	}
	
	/**
	 * Kept as fields so onCreate can create, wire and place them; header shows the title and the
	 * other six act as image buttons.
	 */
	TextView header, edit, waitSpeed, sync, rename, delete, cancel;
	/**
	 * Builds the whole menu in code: a RelativeLayout with the menu background, a header and six
	 * buttons, all placed by absolute margins.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Touching outside the menu does not close it.
		this.setCanceledOnTouchOutside(false);
		
		RelativeLayout layout = new RelativeLayout(getContext());
		layout.setBackgroundResource(R.drawable.bgn_prg_menu);
        
		
		// Size comes from getXOnScreen and getYOnScreen with 542 of 1279 and 564 of 717; every
		// size and margin below is given on a 998 x 1041 grid scaled to this size.
		final int dialogWidth = MainActivity.getXOnScreen(542, 1279);
		final int dialogHeight = MainActivity.getYOnScreen(564, 717);
		// Button size is 880 x 113 reference units. It multiplies before dividing to limit
		// truncation. For example, dialogWidth 499 gives buttonWidth = 440 and startx = 23.
		final int buttonWidth = dialogWidth*880/998;
		// Same scaling for height: dialogHeight 520 gives 520*113/1041 = 56.
		final int buttonHeight = dialogHeight*113/1041;
		
		final int startx = 47*dialogWidth/998;
		
		
		
		header = new TextView(getContext());
		header.setBackgroundResource(R.drawable.header);
		header.setGravity(Gravity.TOP);
		// Padding and text size use the same grid, so the title scales with the dialog.
		header.setPadding(46*dialogWidth/998, 74*dialogHeight/1041, 0, 0);
		header.setText("ZONE: " + mZone.getName() + " PROGRAM: " + mProgram.getName());
		header.setTextColor(Color.rgb(204, 204, 204));
		header.setTextSize(TypedValue.COMPLEX_UNIT_PX,  38*dialogHeight/1041);
		header.setTypeface(null, Typeface.BOLD);
		
		
		
		edit = new TextView(getContext());
		waitSpeed = new TextView(getContext());
		sync = new TextView(getContext());
		rename = new TextView(getContext());
		delete = new TextView(getContext());
		cancel = new TextView(getContext());
		
		edit.setBackgroundResource(R.drawable.btn_editprogram);
		waitSpeed.setBackgroundResource(R.drawable.btn_waitspeed);
		sync.setBackgroundResource(R.drawable.btn_zone_synchron);
		rename.setBackgroundResource(R.drawable.btn_rename);
		delete.setBackgroundResource(R.drawable.btn_delete);
		cancel.setBackgroundResource(R.drawable.btn_cancel);
		
		edit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reports the edit, then closes the menu; the menu closes even with no listener
				// set.
				if (mListener != null)
					mListener.onEditClicked(mProgram);
				dismiss();
			}
		});
		
		waitSpeed.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				// Two pickers share one row, each with width 0 and weight 1 so they split it
				// evenly, preloaded with the program's current wait and speed.
				LinearLayout layout = new LinearLayout(v.getContext());
				layout.setGravity(Gravity.CENTER);
				layout.setOrientation(LinearLayout.HORIZONTAL);
				final TimeSelectView waitSelect = new TimeSelectView(v.getContext());
				waitSelect.setPrefix("Wait: ");
				waitSelect.setTimeMs(mProgram.wait);
				layout.addView(waitSelect, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				final TimeSelectView speedSelect = new TimeSelectView(v.getContext());
				speedSelect.setPrefix("Speed: ");
				speedSelect.setTimeMs(mProgram.speed);
				layout.addView(speedSelect, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				new AlertDialog.Builder(v.getContext()).setView(layout)
				                                       .setTitle(mProgram.getName() + ": Wait/Speed") 
				                                       .setPositiveButton("Save", new OnClickListener() {
														
														@Override
														public void onClick(DialogInterface alertDialog, int which) {
															// dismiss() here resolves to this EditDialog, so
															// saving also closes the menu; Back closes only the
															// wait/speed dialog and leaves the menu showing.
															if (mListener != null)
																mListener.onWaitSpeedClicked(mProgram, waitSelect.getTimeInMilliSeconds(), speedSelect.getTimeInMilliSeconds());
															dismiss();
														}
													})
													.setNegativeButton("Back", null)
				                                       .show();
				
			}
		});
		
		sync.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The sync list is a separate dialog, so it stays up after this menu closes.
				syncDialog.show();
				dismiss();				
				
			}
		});
		
		rename.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final EditText et = new EditText(v.getContext());
				et.setText(mProgram.getName());
				// Send action with no fullscreen extract UI; the cursor goes to the end of the
				// current name.
				et.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
				et.setSingleLine();
				et.setSelection(et.getText().length());
				// Created rather than shown so the send key handler below can press its Save
				// button; that handler can only fire after show() has set the buttons up.
				final AlertDialog renameDialog = new AlertDialog.Builder(v.getContext()).setTitle(mProgram.getName() + ":Rename").setView(et).setPositiveButton("Save", new OnClickListener() {
					
					@Override
					public void onClick(DialogInterface alertDialog, int which) {
						if (mListener != null)
							mListener.onRenameClicked(mProgram, et.getText().toString());
						// As with wait/speed, this dismiss closes the options menu as well.
						dismiss();
					}
				}).setNegativeButton("Back", null).create();
				et.setOnEditorActionListener(new OnEditorActionListener() {
					
					@Override
					public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
						// Send presses Save only when the field holds text; returning false leaves
						// the key event to the default handling.
						if (actionId == EditorInfo.IME_ACTION_SEND)
							if (tv.getText().length() > 0) {
								renameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
								return false;
							}
						return false;
					}
				});

				renameDialog.show();
			}
		});
		
		delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.onDeleteClicked(mProgram);
				dismiss();
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// On the 1041 grid the header sits at 42 with height 137, the buttons at 206, 336, 466,
		// 596 and 737, each 113 high, and cancel is narrower, 357 wide at 54 across and 879 down.
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(buttonWidth, 137*dialogHeight/1041);
		lp1.leftMargin = startx;
		lp1.topMargin = 42*dialogHeight/1041;
		header.setLayoutParams(lp1);
		
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        lp2.leftMargin = startx;
        lp2.topMargin = 206*dialogHeight/1041;
        edit.setLayoutParams(lp2);
        
        RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        lp3.leftMargin = startx;
        lp3.topMargin = 336*dialogHeight/1041;
        waitSpeed.setLayoutParams(lp3);
       
        
        RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        lp4.leftMargin = startx;
        lp4.topMargin = 466*dialogHeight/1041;
        sync.setLayoutParams(lp4);
        
        RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        lp5.leftMargin = startx;
        lp5.topMargin = 596*dialogHeight/1041;
        rename.setLayoutParams(lp5);
        
        RelativeLayout.LayoutParams lp6 = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        lp6.leftMargin = startx;
        lp6.topMargin = 737*dialogHeight/1041;
        delete.setLayoutParams(lp6);
        
        RelativeLayout.LayoutParams lp7 = new RelativeLayout.LayoutParams(357*dialogWidth/998, buttonHeight);
        lp7.leftMargin = 54*dialogWidth/998;
        lp7.topMargin = 879*dialogHeight/1041;
        cancel.setLayoutParams(lp7);
        
        
		
        // Views are added in this order, so later ones draw above earlier ones where they overlap.
        layout.addView(header);
		layout.addView(edit);
		layout.addView(waitSpeed);
		layout.addView(sync);
		layout.addView(rename);
		layout.addView(delete);
		layout.addView(cancel);
		
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dialogWidth, dialogHeight);
		// Places the dialog's centre at the x that getXOnScreen returns for 640 of 1279; if that x
		// is 640 and dialogWidth is 542, the margin is 640 - 271 = 369.
		lp.leftMargin = MainActivity.getXOnScreen(640, 1279) - dialogWidth/2;
		this.setContentView(layout, lp);
	}
	
}
