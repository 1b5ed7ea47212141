/*
 * Builds and runs the main lighting-control screen. On create it loads zones and devices from the
 * application object, builds every control in code on one RelativeLayout, sizes most of them from
 * a 1279×717 reference layout, and starts the connection. The screen moves between program, manual
 * and scene-edit modes by showing and hiding views, and the bottom-left button's text (MANUAL,
 * PROGRAM or DONE) records which mode is current. Slider, palette and preset input goes to
 * whichever zone's output button is selected and, while editing, also into the selected scene of
 * editProgram. State is saved through the application on pause, and menus behind an optional
 * numeric code offer zone setup, factory reset, file import and export, and Wi-Fi transfer.
 */
package com.rennerex.tsc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.rennerex.library.InterfaceConfig;
import com.rennerex.tsc.RGBPaletteView.OnColorChangedListener;
import com.rennerex.tsc.SliderView.OnValueChangedListener;
import com.rennerex.tsc.transfer.ReceiveTransferer;
import com.rennerex.tsc.transfer.RenameDialog;
import com.rennerex.tsc.transfer.SendTransferer;
import com.norlevio.android.dialog.file.FileDialog;
import com.norlevio.android.dialog.file.FileSelectListener;
import com.norlevio.connection.Connectable;
import com.norlevio.connection.ConnectionCallback;
import com.norlevio.connection.ConnectionState;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import wyvern.debug.DebugLog;

/**
 * Implements ConnectionCallback so the application can report link state to connectionChanged once
 * onResume has registered this activity.
 */
public class MainActivity extends Activity implements ConnectionCallback {
	/**
	 * The same port is passed to SendTransferer and ReceiveTransferer from the menu, so both sides
	 * of a Wi-Fi settings transfer use it.
	 */
	private static final int TRANSFER_PORT = 6112;
	/**
	 * Set in onCreate before any view is built. getXOnScreen and getYOnScreen read it, so calling
	 * them before the first onCreate would dereference null.
	 */
	public static DisplayMetrics dm;
	private myApplication app;
	/**
	 * Built once for the class. Registered with receiver in onCreate and unregistered in
	 * onDestroy, it routes USB detach broadcasts and the two permission-granted broadcasts to
	 * onNewIntent.
	 */
	private final static IntentFilter filter = new IntentFilter();
	static {
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
		filter.addAction("com.norlevio.android.driver.usb.accessory.USB_PERMISSION_GRANTED");
		filter.addAction("com.norlevio.android.driver.usb.host.USB_PERMISSION_GRANTED");
	}

	public int outType;
	/**
	 * Factory presets, one row per preset button (16 rows). Each row holds red, green, blue, amber
	 * and white in the same order as the sliders and getCurrentColor. A factory reset of preset
	 * colors copies row i into slot i of every zone.
	 */
	public int[][] DEFAULT_PRESET_COLORS = { { 255, 0, 0, 0, 0 }, /* Red */
	{ 0, 255, 0, 0, 0 }, /* Green */
	{ 0, 0, 255, 0, 0 }, /* Blue */
	{ 0, 0, 0, 255, 0 }, /* Amber */
	{ 0, 0, 0, 0, 255 }, /* White */
	{ 255, 255, 0, 0, 0 }, /* Yellow */
	{ 255, 0, 255, 0, 0 }, /* Purple */
	{ 0, 255, 255, 0, 0 }, /* Aqua */
	{ 255, 255, 255, 0, 0 }, /* Full */
	{ 128, 0, 0, 0, 0 }, /* Dark red */
	{ 0, 128, 0, 0, 0 }, /* Dark green */
	{ 0, 0, 128, 0, 0 }, /* Dark blue */
	{ 0, 0, 0, 128, 0 }, /* Dark amber */
	{ 0, 0, 0, 0, 128 }, /* Dark white */
	{ 128, 128, 128, 0, 0 }, /* Dimmer low */
	{ 255, 255, 255, 0, 0 } /* Dimmer high */
	};

	// Views
	private RelativeLayout mainLayout;
	/**
	 * One row per scene of the program being edited. Only the first getSceneCount rows are shown,
	 * so the size of this array caps how many scene rows can be displayed.
	 */
	private ColorView[] editColors = new ColorView[myApplication.MAX_SCENE_COUNT];
	private RGBPaletteView palette;
	/**
	 * Channel sliders in red, green, blue, amber, white order; slider i writes channel i of the
	 * selected zone and element i of a color array.
	 */
	private SliderView[] sliders = new SliderView[5];
	/**
	 * One master slider per zone, indexed by zone id in showZoneMenu.
	 */
	private SliderView[] masterSliders = new SliderView[myApplication.ZONE_COUNT];
	private PresetButton[] presetButtons = new PresetButton[16];
	private TextView[] deviceButtons = new TextView[myApplication.DEVICE_COUNT];
	private ImageView paletteButton;
	private TextView manualButton;
	private ImageView editRecallButton;
	private ImageView editInsertButton;
	private ImageView editAddButton;
	private ImageView editMoveUpButton;
	private ImageView editMoveDownButton;
	private ImageView editDeleteButton;
	private ImageView helpButton;
	private ImageView menuButton;
	private TextView connection;
	/**
	 * Round connection lamp; connectionChanged sets its color through connectPaint.
	 */
	private View dmxIndicator;
	private Paint connectPaint;
	private View aboutView;

	// Variables
	private Zone[] zones;
	private Device[] devices;
	private boolean showChannelValues = false;
	/**
	 * Non-null only between goEdit and doneEdit. onBackPressed and refreshEditButtonStates check
	 * it to tell whether scene editing is active.
	 */
	private Zone.cProgram editProgram = null; 
	private Zone editZone = null;
	/**
	 * Row selected in editColors, or -1 when none. The slider and palette listeners write into the
	 * program's scene only while this is 0 or more, so leaving edit mode must reset it to -1.
	 */
	private int selectedSceneIndex = -1;
	/**
	 * Only the first this many device buttons are shown; the rest are created but GONE.
	 */
	private int visibleDeviceCount;
	private boolean[] manualZones = new boolean[myApplication.ZONE_COUNT];
	/**
	 * Color last taken from a scene when it is selected, moved or deleted, or from the controls on
	 * insert and add. The recall button writes it back into the selected scene.
	 */
	int[] toRecall = new int[5];
	/**
	 * Set by importFile just before it finishes this activity, so onDestroy keeps the connection
	 * for the replacement activity.
	 */
	private boolean recreating =false; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.open_anim,R.anim.exit_anim);
		super.onCreate(savedInstanceState);
		app = (myApplication) getApplication();
		visibleDeviceCount = 1;
		// Data must be loaded before layout, because the loops below read zones, devices and
		// showChannelValues.
		load();

		// Display metrics are captured here, before the first getXOnScreen or getYOnScreen call,
		// since both scale against dm.
		getWindowManager().getDefaultDisplay().getMetrics(dm = new DisplayMetrics());
		setContentView(R.layout.activity_main);
		// All controls are placed on this layout. It replaces activity_main as the content view
		// when alignProgramButtons first runs for a zone.
		mainLayout = new RelativeLayout(this);
		mainLayout.setBackgroundResource(R.drawable.bgn_program);
		// Sizes are given in reference units and scaled to the screen. For example,
		// getXOnScreen(162f, 1279f) on a 2558-pixel-wide display gives 324 pixels.
		LayoutParams lp = new LayoutParams(getXOnScreen(162f, 1279f),
				getYOnScreen(47f, 717f));
		lp.leftMargin = getXOnScreen(38f, 1279f);
		lp.topMargin = getYOnScreen(657f, 717f);
		manualButton = new TextView(this);
		manualButton.setText("MANUAL");
		manualButton.setGravity(Gravity.CENTER);
		manualButton.setTypeface(null, Typeface.BOLD);
		manualButton.setBackgroundResource(R.drawable.manual_button_selector);
		manualButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getYOnScreen(26f, 717f));
		manualButton.setTextColor(Color.WHITE);
		manualButton.setLayoutParams(lp);
		manualButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Dispatches on the button text, which doubles as the mode flag: MANUAL in program
				// mode, PROGRAM in manual mode, DONE while editing.
				if (manualButton.getText().equals("PROGRAM")) {
					goProgram();
				} else if (manualButton.getText().equals("MANUAL")) {
					goManual();
				} else if (manualButton.getText().equals("DONE")) {
					doneEdit();
				}
			}
		});
		// Each device gets a button, stored both here and in the device's text field, so the loop
		// assumes devices holds at least DEVICE_COUNT entries. Buttons are spaced 201 reference
		// units apart, starting at 252.
		for (int i = 0; i < deviceButtons.length; ++i) {
			final int index = i;
			devices[i].text = deviceButtons[i] = new TextView(this);
			if (i >= visibleDeviceCount) {
				deviceButtons[i].setVisibility(View.GONE);
			}
			deviceButtons[i].setText(devices[i].getName());
			deviceButtons[i].setGravity(Gravity.CENTER);
			deviceButtons[i].setTypeface(null, Typeface.BOLD);
			deviceButtons[i]
					.setBackgroundResource(R.drawable.device_button_selector);
			deviceButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getYOnScreen(26f, 717f));
			deviceButtons[i].setTextColor(Color.WHITE);
			// A long press opens a rename dialog filled with the current text, with the cursor at
			// the end.
			deviceButtons[i].setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					final TextView tv = (TextView) v;
					final EditText et = new EditText(v.getContext());
					et.setText(tv.getText());
					et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
							| EditorInfo.IME_ACTION_SEND);
					et.setSingleLine();
					et.setSelection(et.getText().length());
					final AlertDialog dialog = new AlertDialog.Builder(
							v.getContext())
							.setTitle(
									devices[index].getName() + ": Rename")
							.setView(et)
							.setPositiveButton("Save",
									new Dialog.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Save passes the text to setName as typed, including
											// an empty string.
											String newName = et.getText()
													.toString();
												devices[index].setName(newName);
										}
									}).setNegativeButton("Back", null).create();
					et.setOnEditorActionListener(new OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView tv, int actionId,
								KeyEvent arg2) {
							// The keyboard's send action presses Save only when the field is not
							// empty. Returning false leaves the rest of the action to the system.
							if (actionId == EditorInfo.IME_ACTION_SEND) {
								if (tv.getText().length() > 0) {
									dialog.getButton(Dialog.BUTTON_POSITIVE)
											.performClick();
								}
							}
							return false;
						}
					});
					dialog.show();
					return true;
				}
			});
			lp = new LayoutParams(getXOnScreen(181f, 1279f),
					getYOnScreen(47f, 717f));
			lp.leftMargin = getXOnScreen(252f + i*201f, 1279f);
			lp.topMargin = getYOnScreen(657f, 717f);
			deviceButtons[i].setLayoutParams(lp);
			mainLayout.addView(deviceButtons[i]);
		}
		// Device 0 starts selected.
		deviceButtons[0].setSelected(true);
		// Preset buttons sit in a 4-column grid: i % 4 picks the column and i / 4 the row. Preset
		// 5, for example, lands at column 1, row 1, which is 927 by 233 reference units. They
		// start hidden and show zone 0's presets until another zone is picked.
		for (int i = 0; i < presetButtons.length; ++i) {
			presetButtons[i] = new PresetButton(this, zones[0].presetColors[i]);
			presetButtons[i].setVisibility(View.GONE);
			presetButtons[i].setDisplayAsDimmer(zones[0].isDimmer());
			lp = new LayoutParams(getXOnScreen(95f, 1279f),
					getYOnScreen(108f, 717f));
			lp.leftMargin = getXOnScreen(822f + i % 4 * 105f, 1279f);
			lp.topMargin = getYOnScreen(106f + i / 4 * 127f, 717f);
			mainLayout.addView(presetButtons[i], lp);
			presetButtons[i].setOnClickListener(presetClickListener);
			presetButtons[i].setOnLongClickListener(presetLongClickListener);
		}
		// Slider tints and track images are listed in channel order; 0xFFFF8000 is the amber tint
		// that updateUIForType also uses.
		int[] colors = { Color.RED, Color.GREEN, Color.BLUE, 0xFFFF8000,
				Color.WHITE };
		int[] backgrounds = { R.drawable.slider_ch_r, R.drawable.slider_ch_g,
				R.drawable.slider_ch_b, R.drawable.slider_ch_a,
				R.drawable.slider_ch_w };
		for (int i = 0; i < sliders.length; ++i) {
			sliders[i] = new SliderView(this, backgrounds[i], colors[i], 0);
			sliders[i].setVisibility(View.GONE);
			lp = new LayoutParams(getXOnScreen(111f, 1279f),
					getYOnScreen(507f, 717f));
			lp.leftMargin = getXOnScreen(109f + i * 129f, 1279f);
			lp.topMargin = getYOnScreen(119f, 717f);
			mainLayout.addView(sliders[i], lp);
		}
		// Each listener updates a fixed channel index, so this wiring must follow the same order
		// as the color arrays.
		sliders[0].setOnValueChangedListener(redChangedListener);
		sliders[1].setOnValueChangedListener(greenChangedListener);
		sliders[2].setOnValueChangedListener(blueChangedListener);
		sliders[3].setOnValueChangedListener(amberChangedListener);
		sliders[4].setOnValueChangedListener(whiteChangedListener);
		// Zones are laid out in two columns: i % 2 picks the column and i / 2 the row. Each zone
		// gets a color strip and a channel readout in a top row spaced 158 units apart, plus an
		// add button, an output selector, a label and its program buttons. All of these are stored
		// back on the Zone object.
		for (int i = 0; i < zones.length; ++i) {
			final int index = i;
			ColorView colorTmp = new ColorView(this, zones[i].getType());
			lp = new LayoutParams(getXOnScreen(141f, 1279f),
					getYOnScreen(33f, 717f));
			lp.leftMargin = getXOnScreen(107f + i * 158f, 1279f);
			lp.topMargin = getYOnScreen(4f, 717f);
			mainLayout.addView(colorTmp, lp);
			zones[i].color = colorTmp;
			ChannelValueView channelTmp = new ChannelValueView(this,
					zones[i].getType());
			channelTmp.setBackgroundColor(Color.BLACK);
			channelTmp.setVisibility(showChannelValues ? View.VISIBLE
					: View.GONE);
			lp = new LayoutParams(getXOnScreen(141f, 1279f),
					getYOnScreen(22f, 717f));
			lp.leftMargin = getXOnScreen(107f + i * 158f, 1279f);
			lp.topMargin = getYOnScreen(37f, 717f);
			mainLayout.addView(channelTmp, lp);
			zones[i].channel = channelTmp;
			ImageView imageTmp = new ImageView(this);
			imageTmp.setImageResource(R.drawable.add_program_selector);
			imageTmp.setOnClickListener(addProgramClickListener);
			imageTmp.setTag(zones[i]);
			// The add button's visibility follows the zone's saved plusVisible flag.
			imageTmp.setVisibility(zones[i].plusVisible?View.VISIBLE:View.GONE);
			lp = new LayoutParams(getXOnScreen(41f, 1279f),
					getYOnScreen(41f, 717f));
			lp.leftMargin = getXOnScreen(586f + i % 2 * 627f, 1279f);
			lp.topMargin = getYOnScreen(76f + i / 2 * 285f, 717f);
			mainLayout.addView(imageTmp, lp);
			zones[i].plusButton = imageTmp;
			TextView textTmp = new TextView(this);
			textTmp.setTag(zones[i]);
			textTmp.setText(zones[i].getName());
			textTmp.setGravity(Gravity.CENTER);
			textTmp.setTypeface(null, Typeface.BOLD);
			textTmp.setBackgroundResource(R.drawable.output_zone_selector);
			textTmp.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getYOnScreen(26f, 717f));
			textTmp.setTextColor(Color.WHITE);
			textTmp.setVisibility(View.GONE);
			// Zone 0's output button starts selected. goManual needs one output button to be
			// selected, and the slider listeners act on the selected one.
			textTmp.setSelected(i==0);
			textTmp.setOnClickListener(outputZoneButtonClickListener);
			lp = new LayoutParams(getXOnScreen(141f, 1279f),
					getYOnScreen(42f, 717f));
			lp.leftMargin = getXOnScreen(107f + i * 158f, 1279f);
			lp.topMargin = getYOnScreen(48f, 717f);
			mainLayout.addView(textTmp, lp);
			zones[i].zoneOutputButton = textTmp;

			textTmp = new TextView(this);
			textTmp.setText(zones[i].getName());
			textTmp.setGravity(Gravity.CENTER_VERTICAL);
			textTmp.setPadding(getXOnScreen(15f, 1279f), 0, 0, 0);
			textTmp.setBackgroundResource(R.drawable.zone_button_selector);
			textTmp.setTypeface(null, Typeface.BOLD);
			textTmp.setTextColor(Color.WHITE);
			textTmp.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getYOnScreen(20f, 717f));
			// A long press on a zone label opens its options menu. When needCode reports true, the
			// menu opens only after the entered text equals myApplication.code exactly.
			textTmp.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if(myApplication.needCode()) {
						final EditText et = new EditText(MainActivity.this);
						et.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
						et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_SEND);
						et.setHint("Code");
						et.setSingleLine();
						et.setTransformationMethod(PasswordTransformationMethod.getInstance());
						new AlertDialog.Builder(MainActivity.this).setView(et).setTitle("Enter code").setNegativeButton("Cancel", null).setPositiveButton("Okay", new Dialog.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(et.getText().toString().equals(myApplication.code)){
									showZoneMenu(zones[index]);
								}else{
									Toast.makeText(MainActivity.this, "Wrong code", Toast.LENGTH_SHORT).show();
								}
							}
						}).show();
					}else{
						showZoneMenu(zones[index]);
					}
					return true;
				}
			});
			lp = new LayoutParams(getXOnScreen(552f, 1279f),
					getYOnScreen(41f, 717f));
			lp.leftMargin = getXOnScreen(23f + i % 2 * 628f, 1279f);
			lp.topMargin = getYOnScreen(76f + i / 2 * 285f, 717f);
			mainLayout.addView(textTmp, lp);
			zones[i].zoneLabel = textTmp;
			// Program buttons are created first and then positioned by alignProgramButtons, which
			// also sets mainLayout as the content view.
			ArrayList<Zone.cProgram> programs = zones[i].getPrograms();
			for (int j = 0; j < programs.size(); ++j) {
				Zone.cProgram prog = programs.get(j);
				addTextViewForProgram(zones[i], prog);
			}
			alignProgramButtons(getXOnScreen(42f + i % 2 * 623f, 1279f),
					getYOnScreen(127f + i / 2 * 285f, 717f), zones[i]);
			zones[i].refreshPlusButtonEnabled();
		}
		// Each master slider starts at the zone's master percent scaled to 0–255; for example, 0.5
		// gives Math.round(127.5) = 128. Moving the slider writes its percent back to the zone.
		// The loop indexes zones[i], so it assumes zones has at least ZONE_COUNT entries.
		for (int i = 0; i < masterSliders.length; ++i) {
			masterSliders[i] = new SliderView(this, R.drawable.slider_ch,
					Color.WHITE, Math.round(zones[i].getMasterPercent() * 255));
			if (!zones[i].masterVisible) {
				masterSliders[i].setVisibility(View.GONE);
			}
			masterSliders[i].showControls(false);
			final int index = i;
			masterSliders[i].setOnValueChangedListener(new OnValueChangedListener() {
				@Override
				public void onValueChanged(SliderView v, int newValue) {
					zones[index].setMasterPercent(v.getPercent());
				}
			});
			lp = new LayoutParams(getXOnScreen(45f, 1279f),
					getYOnScreen(207f, 717f));
			lp.leftMargin = getXOnScreen(583 + i % 2 * 628f, 1279f);
			lp.topMargin = getYOnScreen(129 + i / 2 * 284f, 717f);
			mainLayout.addView(masterSliders[i], lp);
		}
		// Scene rows stack in one column, 54 units apart starting at 92. Tapping the selected row
		// clears the selection. Tapping another row moves the selection, keeps its color in
		// toRecall and loads it into the controls, whose listeners then write the same values back
		// into that scene.
		for(int i=0;i<editColors.length;++i){
			final int index = i;
			// This starts as TYPE_RGBAW. goEdit sets the zone's real type before any of these is
			// shown.
			editColors[i] = new ColorView(this, Zone.TYPE_RGBAW);
			editColors[i].setVisibility(View.GONE);
			editColors[i].setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					ColorView but = (ColorView)v;
					if(but.isSelected()){
						selectedSceneIndex = -1;
						but.setSelected(false);
					}else{
						if(selectedSceneIndex>=0){
							editColors[selectedSceneIndex].setSelected(false);
						}
						but.setSelected(true);
						selectedSceneIndex = index;
						toRecall = but.getColorArray();
						setCurrentColor(toRecall);
					}
					refreshEditButtonStates();
				}
			});
			lp = new LayoutParams(getXOnScreen(122f, 1279f), getYOnScreen(33f, 717f));
			lp.leftMargin = getXOnScreen(798f, 1279f);
			lp.topMargin = getYOnScreen(92f + i *54f, 717f);
			editColors[i].setLayoutParams(lp);
			mainLayout.addView(editColors[i]);
		}
		paletteButton = new ImageView(this);
		paletteButton.setScaleType(ScaleType.FIT_XY);
		paletteButton.setImageResource(R.drawable.palette_selector);
		paletteButton.setVisibility(View.GONE);
		// Toggles between the RGB palette and the three RGB sliders. Its selected state is what
		// getCurrentColor and setCurrentColor check.
		paletteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setSelected(!v.isSelected());
				if (v.isSelected()) {
					goPalette();
				} else {
					goRGBSliders();
				}
			}
		});
		lp = new LayoutParams(getXOnScreen(60f, 1279f),
				getYOnScreen(60f, 717f));
		lp.leftMargin = getXOnScreen(38f, 1279f);
		lp.topMargin = getYOnScreen(122f, 717f);
		paletteButton.setLayoutParams(lp);
		palette = new RGBPaletteView(this);
		palette.setVisibility(View.GONE);
		palette.setOnColorChangedListener(paletteColorChangedListener);
		lp = new LayoutParams(getXOnScreen(494f, 1279f),
				getYOnScreen(478f, 717f));
		lp.leftMargin = getXOnScreen(34f, 1279f);
		lp.topMargin = getYOnScreen(119f, 717f);
		palette.setLayoutParams(lp);

		editRecallButton = new ImageView(this);
		editInsertButton = new ImageView(this);
		editAddButton = new ImageView(this);
		editMoveUpButton = new ImageView(this);
		editMoveDownButton = new ImageView(this);
		editDeleteButton = new ImageView(this);
		editRecallButton.setImageResource(R.drawable.edit_recall_selector);
		editInsertButton.setImageResource(R.drawable.edit_insert_selector);
		editAddButton.setImageResource(R.drawable.edit_add_selector);
		editMoveUpButton.setImageResource(R.drawable.edit_move_up_selector);
		editMoveDownButton.setImageResource(R.drawable.edit_move_down_selector);
		editDeleteButton.setImageResource(R.drawable.edit_delete_selector);

		editRecallButton.setScaleType(ScaleType.FIT_XY);
		editInsertButton.setScaleType(ScaleType.FIT_XY);
		editAddButton.setScaleType(ScaleType.FIT_XY);
		editMoveUpButton.setScaleType(ScaleType.FIT_XY);
		editMoveDownButton.setScaleType(ScaleType.FIT_XY);
		editDeleteButton.setScaleType(ScaleType.FIT_XY);
		
		editRecallButton.setVisibility(View.GONE);
		editInsertButton.setVisibility(View.GONE);
		editAddButton.setVisibility(View.GONE);
		editMoveUpButton.setVisibility(View.GONE);
		editMoveDownButton.setVisibility(View.GONE);
		editDeleteButton.setVisibility(View.GONE);
		// Recall puts the color kept in toRecall back into the selected scene and its row, then
		// reloads it into the controls.
		editRecallButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				editColors[selectedSceneIndex].setRGBAW(toRecall);
				editProgram.setScene(selectedSceneIndex, toRecall);
				setCurrentColor(toRecall);
				refreshEditButtonStates();
			}
		});
		// Insert stores the current control color at the selected index. It then redraws every row
		// from the program so the rows match the program's new order and count.
		editInsertButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				toRecall = getCurrentColor();
				editProgram.insertScene(selectedSceneIndex, toRecall);
				for(int i=0;i<editColors.length;++i){
					if(i<editProgram.getSceneCount()){
						editColors[i].setVisibility(View.VISIBLE);
						editColors[i].setRGBAW(editProgram.getScene(i));
					}
					else{
						editColors[i].setVisibility(View.GONE);
					}
				}
				refreshEditButtonStates();
			}
		});
		// Add appends the current color when addScene reports room, and shows it in the next row.
		// Either way the selection then moves to the last scene, so when addScene returns false
		// the last existing scene becomes selected.
		editAddButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				toRecall = getCurrentColor();
				if(editProgram.addScene(toRecall)){
					editColors[editProgram.getSceneCount()-1].setVisibility(View.VISIBLE);
					editColors[editProgram.getSceneCount()-1].setRGBAW(toRecall[0], toRecall[1], toRecall[2], toRecall[3], toRecall[4]);
				}
				if(selectedSceneIndex>=0){
					editColors[selectedSceneIndex].setSelected(false);
				}
				selectedSceneIndex = editProgram.getSceneCount()-1;
				editColors[selectedSceneIndex].setSelected(true);
				refreshEditButtonStates();
			}
		});
		// Move up swaps the selected scene with the one above, redraws both rows and moves the
		// selection with the scene. With scene 2 selected, scenes 2 and 1 swap, row 2 is
		// deselected, the index drops to 1 and row 1 is selected. toRecall takes the moved scene's
		// color.
		editMoveUpButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				editProgram.swapScenes(selectedSceneIndex, selectedSceneIndex-1);
				editColors[selectedSceneIndex].setRGBAW(editProgram.getScene(selectedSceneIndex));
				editColors[selectedSceneIndex-1].setRGBAW(toRecall = editProgram.getScene(selectedSceneIndex-1));
				editColors[selectedSceneIndex--].setSelected(false);
				editColors[selectedSceneIndex].setSelected(true);
				refreshEditButtonStates();
			}
		});
		// Mirror of move up: the selection and toRecall follow the scene down one row.
		editMoveDownButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				editProgram.swapScenes(selectedSceneIndex, selectedSceneIndex+1);
				editColors[selectedSceneIndex].setRGBAW(editProgram.getScene(selectedSceneIndex));
				editColors[selectedSceneIndex+1].setRGBAW(toRecall = editProgram.getScene(selectedSceneIndex+1));
				editColors[selectedSceneIndex++].setSelected(false);
				editColors[selectedSceneIndex].setSelected(true);
				refreshEditButtonStates();
			}
		});
		// Delete removes the selected scene, redraws the rows, then selects the previous row, or
		// row 0 when the first row was deleted. Deleting row 3 selects row 2; deleting row 0
		// selects the scene that now sits in row 0. The button is enabled only with two or more
		// scenes, so a row is left to select.
		editDeleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				editProgram.removeScene(selectedSceneIndex);
				editColors[selectedSceneIndex].setSelected(false);
				for(int i=0;i<editColors.length;++i){
					if(i<editProgram.getSceneCount()){
						editColors[i].setVisibility(View.VISIBLE);
						editColors[i].setRGBAW(editProgram.getScene(i));
					}
					else{
						editColors[i].setVisibility(View.GONE);
					}
				}
				selectedSceneIndex = (selectedSceneIndex==0)?0:selectedSceneIndex-1;
				editColors[selectedSceneIndex].setSelected(true);
				setCurrentColor(toRecall = editColors[selectedSceneIndex].getColorArray());
				refreshEditButtonStates();
			}
		});
		// The six edit buttons share one column at 948 units, stacked as add, insert, recall, move
		// up, move down and delete.
		lp = new LayoutParams(getXOnScreen(305f, 1279f), getYOnScreen(55f, 717f));
		lp.leftMargin = getXOnScreen(948f, 1279f);
		lp.topMargin = getYOnScreen(151f, 717f);
		editAddButton.setLayoutParams(lp);
		lp = new LayoutParams(getXOnScreen(305f, 1279f), getYOnScreen(55f, 717f));
		lp.leftMargin = getXOnScreen(948f, 1279f);
		lp.topMargin = getYOnScreen(228f, 717f);
		editInsertButton.setLayoutParams(lp);
		lp = new LayoutParams(getXOnScreen(305f, 1279f), getYOnScreen(55f, 717f));
		lp.leftMargin = getXOnScreen(948f, 1279f);
		lp.topMargin = getYOnScreen(292f, 717f);
		editRecallButton.setLayoutParams(lp);
		lp = new LayoutParams(getXOnScreen(305f, 1279f), getYOnScreen(55f, 717f));
		lp.leftMargin = getXOnScreen(948f, 1279f);
		lp.topMargin = getYOnScreen(375f, 717f);
		editMoveUpButton.setLayoutParams(lp);
		lp = new LayoutParams(getXOnScreen(305f, 1279f), getYOnScreen(55f, 717f));
		lp.leftMargin = getXOnScreen(948f, 1279f);
		lp.topMargin = getYOnScreen(439f, 717f);
		editMoveDownButton.setLayoutParams(lp);
		lp = new LayoutParams(getXOnScreen(305f, 1279f), getYOnScreen(55f, 717f));
		lp.leftMargin = getXOnScreen(948f, 1279f);
		lp.topMargin = getYOnScreen(522f, 717f);
		editDeleteButton.setLayoutParams(lp);

		helpButton = new ImageView(this);
		helpButton.setImageResource(R.drawable.btn_help);
		helpButton.setScaleType(ScaleType.FIT_XY);
		helpButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				startActivity(new Intent(v.getContext(),HelpActivity.class));
				overridePendingTransition(R.anim.show_in,R.anim.show_out);
			}
		});
		// Help and menu have no left margin, so they sit against the left edge; help starts
		// hidden.
		lp = new LayoutParams(getXOnScreen(29f,1279f), getYOnScreen(93f,717f));
		lp.topMargin = getYOnScreen(528f, 717f);
		helpButton.setLayoutParams(lp);
		helpButton.setVisibility(View.GONE);

		menuButton = new ImageView(this);		
		menuButton.setImageResource(R.drawable.btn_menu);
		menuButton.setScaleType(ScaleType.FIT_XY);
		menuButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The menu opens at once, or, when needCode reports true, only after the entered
				// code matches myApplication.code. A wrong code shows a toast and nothing else.
				if(myApplication.needCode()) {
					final EditText et = new EditText(MainActivity.this);
					et.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
					et.setHint("Code");
					et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_SEND);
					et.setSingleLine();
					et.setTransformationMethod(PasswordTransformationMethod.getInstance());
					new AlertDialog.Builder(MainActivity.this).setView(et).setTitle("Enter code").setNegativeButton("Cancel", null).setPositiveButton("Okay", new Dialog.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(et.getText().toString().equals(myApplication.code)){
								showMenu();
							}else{
								Toast.makeText(MainActivity.this, "Wrong code", Toast.LENGTH_SHORT).show();
							}
						}
					}).show();
				}else{
					showMenu();
				}
			}
		});
		lp = new LayoutParams(getXOnScreen(29f,1279f), getYOnScreen(93f,717f));
		lp.topMargin = getYOnScreen(413f, 717f);
		menuButton.setLayoutParams(lp);
		
		connectPaint = new Paint();
		connectPaint.setColor(Color.RED);
		connectPaint.setAntiAlias(true);
		// Draws a filled circle whose radius is min(width, height) / 2.3; on a 20 by 18 pixel view
		// that is about 7.8 pixels. The center uses the unclamped width and height.
		dmxIndicator = new View(this){
			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				int w = getWidth(), h = getHeight();
				float cx = w/2, cy = h/2;
				if(w>h) w=h;
				canvas.drawCircle(cx, cy, w/2.3f, connectPaint);
			}
		};
		lp = new LayoutParams(getXOnScreen(20f,1279f), getYOnScreen(20f,717f));
		lp.leftMargin = getXOnScreen(739f,1279f);
		lp.topMargin = getYOnScreen(21f,717f); 
		dmxIndicator.setLayoutParams(lp);
		
		// Status label showing DMX followed by blank lines. connectionChanged rebuilds it with
		// Wi-Fi and USB lines, and tapping it opens the application's UDP dialog.
		connection = new TextView(this);
		connection.setTextColor(Color.WHITE);
		connection.setGravity(Gravity.CENTER);
		connection.setText("DMX\n\n\n");
		connection.setTypeface(null, Typeface.BOLD);
		connection.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getYOnScreen(16f,800f));
		connection.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				app.showUdpDialog(MainActivity.this);
			}
		});
		lp = new LayoutParams(getXOnScreen(50f,1280f),getYOnScreen(80f,800f));
		lp.topMargin = getYOnScreen(3f, 800f);
		lp.leftMargin = getXOnScreen(725f, 1280f);
		connection.setLayoutParams(lp);
		
		aboutView = new View(this);
		aboutView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				startActivity(new Intent(v.getContext(),
						AboutActivity.class));
			}
		});
		lp = new LayoutParams(getXOnScreen(478f,1279f), getYOnScreen(59f, 717f));
		lp.leftMargin = getXOnScreen(788f, 1279f);
		aboutView.setLayoutParams(lp);
		// Views added later draw over earlier ones, so aboutView, added last, takes taps across
		// its strip at the top right.
		mainLayout.addView(manualButton);
		mainLayout.addView(paletteButton);
		mainLayout.addView(palette);
		mainLayout.addView(editRecallButton);
		mainLayout.addView(editInsertButton);
		mainLayout.addView(editAddButton);
		mainLayout.addView(editMoveUpButton);
		mainLayout.addView(editMoveDownButton);
		mainLayout.addView(editDeleteButton);
		mainLayout.addView(helpButton);
		mainLayout.addView(menuButton);
		mainLayout.addView(connection);
		mainLayout.addView(dmxIndicator);
		mainLayout.addView(aboutView);
		// Registered here and removed in onDestroy.
		registerReceiver(receiver, filter);
		
		// The connection is set up and started on each creation. onDestroy tears it down unless
		// importFile is recreating the activity.
		app.initConnection();
		app.startConnection();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		DebugLog.log("MainActivity onNewIntent "+intent);		
		app.onNewIntent(intent);
		super.onNewIntent(intent);
	}

	/**
	 * Sizes and places a zone's program buttons from (x, y). Two columns are used when there are
	 * more than three programs or buttonSize is 3 or 4, and widths are narrower while the zone's
	 * master slider is shown. Width also chooses between the narrow and wide background drawables.
	 */
	private void alignProgramButtons(int x, int y, Zone zone) {

		ArrayList<Zone.cProgram> programs = zone.getPrograms();
		int count = programs.size();
		int h, w;
		int yPadding = getYOnScreen(11f, 717f);
		int xPadding = getXOnScreen(11f, 1279f);
		int bgres;
		boolean widthSmall;
		if (zone.masterVisible) {
			if (count > 3 || zone.buttonSize == 3 || zone.buttonSize == 4) {
				w = getXOnScreen(258f, 1279f);
				widthSmall = true;
			} else {
				w = getXOnScreen(527f, 1279f);
				widthSmall = false;
			}
		} else {
			if (count > 3 || zone.buttonSize == 3 || zone.buttonSize == 4) {
				w = getXOnScreen(284f, 1279f);
				widthSmall = true;
			} else {
				w = getXOnScreen(577f, 1279f);
				widthSmall = false;
			}
		}
		// Height depends on count and buttonSize. At size 0, one program is 210 units tall, two
		// get 100, three get 63, four get 100, and five or more get 63. At size 2, two programs
		// get 63 while four get 100.
		if (count == 1 && zone.buttonSize == 0) {
			h = getYOnScreen(210f, 717f);
			bgres = R.drawable.programs_1_selector;
		} else if((count > 4 || count == 3 || (zone.buttonSize!=3 && (zone.buttonSize!=2 || count==3 || count==2 || count==1) && zone.buttonSize!=1 && zone.buttonSize!=0))
				&& !(count == 2 && (zone.buttonSize==0||zone.buttonSize==1))) {
			h = getYOnScreen(63f, 717f);
			if (widthSmall)
				bgres = R.drawable.programs_5_6_selector;
			else
				bgres = R.drawable.programs_3_selector;
		} else {
			h = getYOnScreen(100f,717f);
			if(widthSmall){
				bgres = R.drawable.programs_4_selector;
			}else{
				bgres = R.drawable.programs_2_selector;
			}
		}
		if (widthSmall) {
			for (int i = 0; i < count; i++) {
				LayoutParams lp = new LayoutParams(w,h);
				lp.leftMargin = x + (i % 2) *(xPadding+w);
				// In two columns, program i goes to column i % 2 and row i / 2; program 3 lands at
				// x + xPadding + w, y + yPadding + h.
				lp.topMargin = y + (i / 2 )*(yPadding+h);
				programs.get(i).text.setLayoutParams(lp);
				programs.get(i).text.setBackgroundResource(bgres);
			}
		} else {
			for (int i = 0; i < count; i++) {
				LayoutParams lp = new LayoutParams(w,h);
				lp.leftMargin = x;
				// In one column, program i sits i × (h + yPadding) below y.
				lp.topMargin = y + (yPadding+h) * i;
				programs.get(i).text.setLayoutParams(lp);
				programs.get(i).text.setBackgroundResource(bgres);
			}
		}
		// Setting mainLayout as the content here is what replaces activity_main, and each
		// realignment sets it again.
		setContentView(mainLayout);
	}
	// *** Buttons
	// ***** Manual Button
	private void goManual() {
		// Enters manual mode. The presets show the selected zone's colors, every zone switches to
		// manual, and the sliders are set up for the selected zone's type. A selected output
		// button must exist, and onCreate selects zone 0's.
		manualButton.setText("PROGRAM");
		mainLayout.setBackgroundResource(R.drawable.bgn_manual);
		Zone selectedZone = null;
		for (int j = 0; j < zones.length; ++j) {
			if (zones[j].zoneOutputButton.isSelected()) {
				selectedZone = zones[j];
				break;
			}
		}
		for (int i = 0; i < presetButtons.length; ++i) {
			presetButtons[i].setVisibility(View.VISIBLE);
			presetButtons[i].setColor(selectedZone.presetColors[i]);
			presetButtons[i].setDisplayAsDimmer(selectedZone.isDimmer());
			presetButtons[i].setDimmerLength(selectedZone.getTypeLength());
		}
		for (Zone z : zones) {
			z.goManual();
			if (z.zoneOutputButton != null && z.zoneOutputButton.isSelected()) {
				updateUIForType(z.getType());
			}
		}

		for (int i = 0; i < editColors.length; ++i)
		{
			editColors[i].setVisibility(View.GONE);
		}
		for (int i = 0; i < masterSliders.length; ++i)
			masterSliders[i].setVisibility(View.GONE);
		for (int i = 0; i < manualZones.length; ++i)
			manualZones[i] = false;
		editRecallButton.setVisibility(View.GONE);
		editInsertButton.setVisibility(View.GONE);
		editAddButton.setVisibility(View.GONE);
		editMoveUpButton.setVisibility(View.GONE);
		editMoveDownButton.setVisibility(View.GONE);
		editDeleteButton.setVisibility(View.GONE);
	}

	// ***** PROGRAM Button
	private void goProgram() {
		// Returns to program mode. It hides all manual and edit controls, shows master sliders by
		// each zone's flag, clears each zone's manual flag, and lets each zone restore its program
		// view with the channel-value setting.
		mainLayout.setBackgroundResource(R.drawable.bgn_program);
		for (int i = 0; i < presetButtons.length; ++i)
			presetButtons[i].setVisibility(View.GONE);
		for (Zone z : zones) {
			z.goProgram(showChannelValues);
			z.manual = false;
		}
		for (int i = 0; i < editColors.length; ++i)
			editColors[i].setVisibility(View.GONE);
		for (int i = 0; i < sliders.length; ++i)
			sliders[i].setVisibility(View.GONE);
		palette.setVisibility(View.GONE);
		for (int i = 0; i < masterSliders.length; ++i)
			masterSliders[i].setVisibility(zones[i].masterVisible ? View.VISIBLE
					: View.GONE);
		for (int i = 0; i < manualZones.length; ++i)
			manualZones[i] = false;
		editRecallButton.setVisibility(View.GONE);
		editInsertButton.setVisibility(View.GONE);
		editAddButton.setVisibility(View.GONE);
		editMoveUpButton.setVisibility(View.GONE);
		editMoveDownButton.setVisibility(View.GONE);
		editDeleteButton.setVisibility(View.GONE);
		paletteButton.setVisibility(View.GONE);
		manualButton.setText("MANUAL");
	}

	// ***** EDIT Button
	private void goEdit(Zone zone, Zone.cProgram prog) {
		// Enters scene editing for prog. Only the edited zone's output button stays enabled and
		// selected, so slider and palette input reaches that zone alone. Each row takes the zone's
		// type, and one row is shown per scene.
		editProgram = prog;
		editZone = zone;
		mainLayout.setBackgroundResource(R.drawable.bgn_edit);
		for (int i = 0; i < presetButtons.length; ++i)
			presetButtons[i].setVisibility(View.GONE);
		for (Zone z : zones) {
			z.zoneOutputButton.setVisibility(View.VISIBLE);
			z.zoneOutputButton.setEnabled(z.equals(zone));
			z.zoneOutputButton.setSelected(z.equals(zone));
			z.plusButton.setVisibility(View.GONE);
			z.zoneLabel.setVisibility(View.GONE);
			z.channel.setVisibility(View.GONE);
			z.hideProgramButtons();
		}
		for (int i = 0; i < sliders.length; ++i)
			sliders[i].setVisibility(View.VISIBLE);
		for (int i = 0; i < editColors.length; ++i)
		{
			editColors[i].setType(zone.getType());
			editColors[i].setVisibility(i<prog.getSceneCount()?View.VISIBLE:View.GONE);
			if(i<prog.getSceneCount())editColors[i].setRGBAW(prog.getScene(i));
		}
		// Entering edit mode always selects row 0.
		editColors[selectedSceneIndex = 0].setSelected(true);
		if (paletteButton.isSelected()) {
			palette.setVisibility(View.VISIBLE);
			for (int i = 0; i < 3; ++i)
				sliders[i].setVisibility(View.GONE);
		} else {
			palette.setVisibility(View.GONE);
			for (int i = 0; i < 3; ++i)
				sliders[i].setVisibility(View.VISIBLE);
		}
		// updateUIForType then shows the sliders the type needs and leaves the palette deselected
		// and hidden.
		updateUIForType(zone.getType());
		for (int i = 0; i < masterSliders.length; ++i)
			masterSliders[i].setVisibility(View.GONE);
		for (int i = 0; i < manualZones.length; ++i)
			manualZones[i] = false;
		editRecallButton.setVisibility(View.VISIBLE);
		editInsertButton.setVisibility(View.VISIBLE);
		editAddButton.setVisibility(View.VISIBLE);
		editMoveUpButton.setVisibility(View.VISIBLE);
		editMoveDownButton.setVisibility(View.VISIBLE);
		editDeleteButton.setVisibility(View.VISIBLE);
		// DONE makes the mode button call doneEdit.
		manualButton.setText("DONE");
		refreshEditButtonStates();
		// Loads row 0 into the controls; the slider callbacks this fires write the same values
		// back into scene 0.
		setCurrentColor(toRecall = editColors[selectedSceneIndex].getColorArray());
	}

	/**
	 * Switches from the palette to the RGB sliders. It seeds them with the palette's color and
	 * moves amber and white back next to blue.
	 */
	private void goRGBSliders() {
		for (int i = 0; i < 3; ++i)
			sliders[i].setVisibility(View.VISIBLE);
		palette.setVisibility(View.GONE);
		LayoutParams lp = (LayoutParams) sliders[3].getLayoutParams();
		lp.leftMargin = getXOnScreen(493f, 1279f);
		lp = (LayoutParams) sliders[4].getLayoutParams();
		lp.leftMargin = getXOnScreen(621f, 1279f);
		int color = palette.getColor();
		sliders[0].setValue(Color.red(color));
		sliders[1].setValue(Color.green(color));
		sliders[2].setValue(Color.blue(color));
		for (Zone z : zones) {
			if (z.zoneOutputButton != null && z.zoneOutputButton.isSelected()) {
				updateUIForType(z.getType());
				break;
			}
		}
	}

	/**
	 * Switches to the palette. It seeds the palette from the RGB slider values with its cursor
	 * hidden, and shifts the amber and white sliders right to 528 and 656 units to make room.
	 */
	private void goPalette() {
		for (int i = 0; i < 3; ++i)
			sliders[i].setVisibility(View.GONE);
		palette.hideCursor();
		palette.resetPercent();
		palette.setColor(Color.rgb(sliders[0].getValue(), sliders[1].getValue(),
				sliders[2].getValue()));
		palette.setVisibility(View.VISIBLE);
		LayoutParams lp = (LayoutParams) sliders[3].getLayoutParams();
		lp.leftMargin = getXOnScreen(528f, 1279f);
		lp = (LayoutParams) sliders[4].getLayoutParams();
		lp.leftMargin = getXOnScreen(656f, 1279f);
	}

	// *** Events
	private OnValueChangedListener redChangedListener = new OnValueChangedListener() {
		@Override
		public void onValueChanged(SliderView v, int newValue) {
			// Every zone whose output button is selected gets the new red value in its preview
			// strip and on channel 0, and is marked manual.
			for (Zone z : zones) {
				if (z.zoneOutputButton.isSelected()) {
					z.color.setRed(newValue);
					z.channel.setValue(0, newValue);
					z.manual = true;
				}
			}
			// Outside edit mode selectedSceneIndex is -1, so only the zone preview changes.
			// While editing, the selected scene tracks the slider too.
			if(selectedSceneIndex>=0){
				editColors[selectedSceneIndex].setRed(newValue);
				editProgram.setScene(selectedSceneIndex, editColors[selectedSceneIndex].getColorArray());
			}
		}
	};
	/**
	 * Green, blue, amber and white below follow the same flow as red, on channels 1 to 4.
	 */
	private OnValueChangedListener greenChangedListener = new OnValueChangedListener() {
		@Override
		public void onValueChanged(SliderView v, int newValue) {
			for (Zone z : zones) {
				if (z.zoneOutputButton.isSelected()) {
					z.color.setGreen(newValue);
					z.channel.setValue(1, newValue);
					z.manual = true;
				}
			}
			if(selectedSceneIndex>=0){
				editColors[selectedSceneIndex].setGreen(newValue);
				editProgram.setScene(selectedSceneIndex, editColors[selectedSceneIndex].getColorArray());
			}
		}
	};
	private OnValueChangedListener blueChangedListener = new OnValueChangedListener() {
		@Override
		public void onValueChanged(SliderView v, int newValue) {
			for (Zone z : zones) {
				if (z.zoneOutputButton.isSelected()) {
					z.color.setBlue(newValue);
					z.channel.setValue(2, newValue);
					z.manual = true;
				}
			}
			if(selectedSceneIndex>=0){
				editColors[selectedSceneIndex].setBlue(newValue);
				editProgram.setScene(selectedSceneIndex, editColors[selectedSceneIndex].getColorArray());
			}
		}
	};
	private OnValueChangedListener amberChangedListener = new OnValueChangedListener() {
		@Override
		public void onValueChanged(SliderView v, int newValue) {
			for (Zone z : zones) {
				if (z.zoneOutputButton.isSelected()) {
					z.color.setAmber(newValue);
					z.channel.setValue(3, newValue);
					z.manual = true;
				}
			}
			if(selectedSceneIndex>=0){
				editColors[selectedSceneIndex].setAmber(newValue);
				editProgram.setScene(selectedSceneIndex, editColors[selectedSceneIndex].getColorArray());
			}
		}
	};
	private OnValueChangedListener whiteChangedListener = new OnValueChangedListener() {
		@Override
		public void onValueChanged(SliderView v, int newValue) {
			for (Zone z : zones) {
				if (z.zoneOutputButton.isSelected()) {
					z.color.setWhite(newValue);
					z.channel.setValue(4, newValue);
					z.manual = true;
				}
			}
			if(selectedSceneIndex>=0){
				editColors[selectedSceneIndex].setWhite(newValue);
				editProgram.setScene(selectedSceneIndex, editColors[selectedSceneIndex].getColorArray());
			}
		}
	};
	/**
	 * Palette drags update channels 0–2 of the selected zone and of the selected scene; amber and
	 * white stay with their sliders.
	 */
	private OnColorChangedListener paletteColorChangedListener = new OnColorChangedListener() {
		@Override
		public void onColorChanged(int newColor) {
			for (Zone z : zones) {
				if (z.zoneOutputButton.isSelected()) {
					z.color.setRGB(newColor);
					z.channel.setValue(0, Color.red(newColor));
					z.channel.setValue(1, Color.green(newColor));
					z.channel.setValue(2, Color.blue(newColor));
					z.manual = true;
				}
			}
			if(selectedSceneIndex>=0){
				editColors[selectedSceneIndex].setRGB(newColor);
				editProgram.setScene(selectedSceneIndex, editColors[selectedSceneIndex].getColorArray());
			}
		}
	};
	private OnClickListener outputZoneButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// A click on the zone that is already selected does nothing. Otherwise all buttons are
			// cleared before the zone's color is loaded, and v is selected only afterwards. As a
			// result, the slider callbacks that setCurrentColor fires find no selected zone and
			// mark none manual. The presets then switch to this zone's set.
			if (!v.isSelected()) {
				for (Zone z : zones) {
					z.zoneOutputButton.setSelected(false);
				}
				Zone thisZone = (Zone) v.getTag();
				updateUIForType(thisZone.getType());
				setCurrentColor(thisZone.color.getColorArray());
				v.setSelected(true);
				for (int i = 0; i < presetButtons.length; ++i) {
					presetButtons[i].setColor(thisZone.presetColors[i]);
					presetButtons[i].setDisplayAsDimmer(thisZone.isDimmer());
					presetButtons[i].setDimmerLength(thisZone.getTypeLength());
				}
			}
		}
	};
	private OnClickListener presetClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Loading a preset goes through setCurrentColor, so the slider listeners apply it to
			// the selected zone.
			PresetButton button = (PresetButton) v;
			Toast.makeText(v.getContext(), "Preset loaded!", Toast.LENGTH_SHORT)
					.show();
			setCurrentColor(button.getColorArray());
		}
	};
	private OnLongClickListener presetLongClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// A long press stores the current color in this preset slot of the selected zone and
			// repaints the button. Without a code it saves at once. With a code it saves only
			// after a matching entry, and it finds the slot with indexOf instead of the loop.
			final PresetButton button = (PresetButton) v;
			if(!myApplication.needCode()) {
				Toast.makeText(v.getContext(), "Preset saved!",
						Toast.LENGTH_SHORT).show();
				for (int i = 0; i < zones.length; ++i) {
					if (zones[i].zoneOutputButton.isSelected()) {
						for (int j = 0; j < presetButtons.length; ++j)
						{
							if (button.equals(presetButtons[j])) {
								zones[i].presetColors[j] = getCurrentColor();
								break;
							}
						}
						break;
					}
				}
				button.setColor(getCurrentColor());
				return true;
			}
			final EditText et = new EditText(MainActivity.this);
			et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
			et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_SEND);
			et.setHint("Code");
			et.setSingleLine();
			et.setTransformationMethod(PasswordTransformationMethod.getInstance());
			new AlertDialog.Builder(MainActivity.this).setView(et).setTitle("Enter code").setNegativeButton("Cancel", null).setPositiveButton("Okay", new Dialog.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(et.getText().toString().equals(myApplication.code)){
						Toast.makeText(MainActivity.this, "Preset saved!", Toast.LENGTH_SHORT).show();
						for (Zone z : zones) {
							if (z.zoneOutputButton.isSelected()) {
								z.presetColors[java.util.Arrays.asList(presetButtons).indexOf(button)] = getCurrentColor();
							}
						}
						button.setColor(getCurrentColor());
					}else{
						Toast.makeText(MainActivity.this, "Wrong code", Toast.LENGTH_SHORT).show();
					}
				}
			}).show();
			return true;
		}
	};
	private OnClickListener addProgramClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The zone comes from the add button's tag. After the code check, when one is needed,
			// a new program is created, laid out and opened for editing.
			final Zone z = (Zone) v.getTag();
			if(myApplication.needCode()){
				final EditText et = new EditText(MainActivity.this);
				et.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
				et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_SEND);
				et.setHint("Code");
				et.setSingleLine();
				et.setTransformationMethod(PasswordTransformationMethod.getInstance());
				new AlertDialog.Builder(MainActivity.this).setView(et).setTitle("Enter code").setNegativeButton("Cancel", null).setPositiveButton("Okay", new Dialog.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(et.getText().toString().equals(myApplication.code)){
							goEdit(z,addNewProgram(z));
						}else{
							Toast.makeText(MainActivity.this, "Wrong code", Toast.LENGTH_SHORT).show();
						}
					}
				}).show();				
			}else{
				goEdit(z,addNewProgram(z));
			}
		}
	};
	/**
	 * Builds R, G, B, A, W from the palette when the palette button is selected, and from the
	 * sliders otherwise. Amber and white always come from sliders 3 and 4.
	 */
	private int[] getCurrentColor() {
		int[] result = new int[5];
		if (paletteButton.isSelected()) {
			int color = palette.getColor();
			result[0] = Color.red(color);
			result[1] = Color.green(color);
			result[2] = Color.blue(color);
		} else {
			result[0] = sliders[0].getValue();
			result[1] = sliders[1].getValue();
			result[2] = sliders[2].getValue();
		}
		result[3] = sliders[3].getValue();
		result[4] = sliders[4].getValue();
		return result;
	}

	/**
	 * In palette mode the RGB part goes to the palette and straight to the first selected zone's
	 * strip and readout, while amber and white are set through their sliders and fired. Either
	 * way, the slider callbacks also write into the selected scene while editing.
	 */
	private void setCurrentColor(int[] color) {
		if (paletteButton.isSelected()) {
			// Set Palette
			palette.resetPercent();
			int palColor = Color.rgb(color[0], color[1], color[2]);
			palette.setColor(palColor);
			palette.hideCursor();
			// Set Zone visual
			for (int i = 0; i < zones.length; ++i) {
				if (zones[i].zoneOutputButton.isSelected()) {
					zones[i].color.setRGB(palColor);
					zones[i].channel.setValues(color);
					break;
				}
			}
			// Set Amber/White
			sliders[3].setValue(color[3]);
			// Firing the listener after setValue is what carries the value on to the zone and the
			// scene.
			sliders[3].callOnValueChanged();
			sliders[4].setValue(color[4]);
			sliders[4].callOnValueChanged();
		} else {
			// Each slider is set and fired in turn, so color must have no more than five entries.
			for (int i = 0; i < color.length; ++i) {
				sliders[i].setValue(color[i]);
				sliders[i].callOnValueChanged();
			}
		}
	}

	// ---------------------------------------- Helpers
	public int[] indexOfProgram(cProgramOld p) {
		return new int[] { -1, -1 };
	}

	private void doneEdit() {
		// set scenes in edited program
		for(int i=0;i<editProgram.getSceneCount();++i){
			// Copies every scene row back into the program before the edit state is cleared.
			editProgram.setScene(i, editColors[i].getColorArray());
		}
		// set null edit program
		editProgram = null;
		editZone = null;
		// Resetting the index to -1 stops the slider listeners from writing into editColors and
		// the now null editProgram.
		if(selectedSceneIndex>=0){
			editColors[selectedSceneIndex].setSelected(false);
			selectedSceneIndex = -1;
		}
		goProgram();
	}

	/**
	 * These enabled states are what keep the edit handlers in range. Recall, insert, move and
	 * delete all index editColors with selectedSceneIndex without checking it themselves.
	 */
	private void refreshEditButtonStates(){
		if(editProgram!=null){
			// With three scenes and row 2 selected: recall is on, insert and add depend on canAdd,
			// move down is off (2 < 2 fails), move up is on, and delete is on.
			final int index = selectedSceneIndex;
			editRecallButton.setEnabled(index>=0);
			editInsertButton.setEnabled(editProgram.canAdd() && index>=0);
			editAddButton.setEnabled(editProgram.canAdd());
			editMoveDownButton.setEnabled(index<editProgram.getSceneCount()-1 && index>=0);
			editMoveUpButton.setEnabled(index>0 && index>=0);
			editDeleteButton.setEnabled(index>=0 && editProgram.getSceneCount()>1);
		}
	}
	public void updateUIForType(int type) {
		// Dimmer-1 types, matched on the bits masked by 0xFF00, get one slider; every other type
		// gets getLengthForType.
		int length = ((type&0xFF00)==Zone.TYPE_DIMMER_1_ID)?1:Zone.getLengthForType(type);
		
		// Change Palette type
		switch (type) {
		// RGB types tint each slider by its channel and offer the palette button; dimmer types
		// tint all sliders white and hide it.
		case Zone.TYPE_RGBAW:
		case Zone.TYPE_RGBW:
		case Zone.TYPE_RGBA:
		case Zone.TYPE_RGB:
			sliders[0].setPercentColor(Color.RED);
			sliders[1].setPercentColor(Color.GREEN);
			sliders[2].setPercentColor(Color.BLUE);
			sliders[3].setPercentColor(0xFFFF8000);
			sliders[4].setPercentColor(Color.WHITE);			
			paletteButton.setVisibility(View.VISIBLE);
			break;
		case Zone.TYPE_DIMMER_1_1:
		case Zone.TYPE_DIMMER_1_2:
		case Zone.TYPE_DIMMER_1_3:
		case Zone.TYPE_DIMMER_1_4:
		case Zone.TYPE_DIMMER_1_5:
		case Zone.TYPE_DIMMER_2:
		case Zone.TYPE_DIMMER_3:
		case Zone.TYPE_DIMMER_4:
		case Zone.TYPE_DIMMER_5:
			sliders[0].setPercentColor(Color.WHITE);
			sliders[1].setPercentColor(Color.WHITE);
			sliders[2].setPercentColor(Color.WHITE);
			sliders[3].setPercentColor(Color.WHITE);
			sliders[4].setPercentColor(Color.WHITE);
			paletteButton.setVisibility(View.GONE);
			break;
		}
		// Any type change leaves the sliders active, not the palette.
		paletteButton.setSelected(false);
		palette.setVisibility(View.GONE);

		int[] index = { 0, 1, 2, 3, 4 };
		// For TYPE_RGBW slider 4 is shown, placed in the fourth position, and slider 3 is hidden.
		if (type == Zone.TYPE_RGBW) {
			index[4] = 3;
			index[3] = 4;
		}
		// Visible sliders spread across 627 units starting at 109, with a gap of (627 − length ×
		// 111) / (length − 1) in integer division. Five sliders get a gap of 18 and sit at 109,
		// 238, 367, 496 and 625; three get 147 and sit at 109, 367 and 625. A lone slider stays at
		// 109. Position i goes to slider index[i], which is how the RGBW swap puts white in the
		// fourth place.
		for (int i = 0; i < sliders.length; ++i) {
			sliders[i].setVisibility(index[i] < length ? View.VISIBLE
					: View.GONE);
			int paddW;
			if(length>1)
				paddW=((627-length*111)/(length-1));
			else
				paddW=(627-length*111);
			((LayoutParams) sliders[index[i]].getLayoutParams()).leftMargin = getXOnScreen(
					109f + i * (111f+paddW), 1279f);
		}
	}

	@Override
	protected void onResume() {
		// Registers this activity for connection callbacks each time it comes to the front.
		app.setUdpCallback(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Saves zones, devices and the channel-value flag whenever the activity leaves the
		// foreground.
		app.save(zones,devices,showChannelValues);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		// recreating is true only after importFile, which starts a replacement activity that still
		// needs the connection.
		if(!recreating){
			app.destroyConnection();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back ends editing when a program is open; otherwise it finishes the activity and
		// destroys every zone.
		if (editProgram == null) {
			Log.v("quiting app", "quiting");
			finish();
			for(Zone z : zones){
				z.destroy();
			}
		} else {
			doneEdit();
		}
	}

	// ------------------- Static methods
	public static int getXOnScreen(final float originalX,
			final float originalWidth) {
		// Scales a reference coordinate to pixels: 38 of 1279 on a 1920-pixel-wide screen gives
		// round(57.04) = 57.
		return Math.round(originalX / originalWidth * dm.widthPixels);
	}

	public static int getYOnScreen(final float originalY,
			final float originalHeight) {
		return Math.round(originalY / originalHeight * dm.heightPixels);
	}

	// ------------------- Loading and Saving Methods
	private void load() {
		// Copies the application's loaded zones, devices and channel-value flag into this
		// activity, then applies the keep-screen-on and continuous-DMX settings.
		app.load();
		this.zones = app.zones;
		this.devices = app.devices;
		this.showChannelValues = app.showChannelValues;
		notifyKeepaliveChanged();
		notifyDmxContiChanged();
	}

	/**
	 * Adds the keep-screen-on window flag while keepAlive is set and clears it otherwise.
	 */
	private void notifyKeepaliveChanged() {
		if(app.keepAlive) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	private void notifyDmxContiChanged() {
		// Passes the continuous-DMX setting to the interface configuration.
		InterfaceConfig.TSC.setContinuousDmx(app.dmxConti);
	}

	public void addTextViewForProgram(final Zone zone,final Zone.cProgram prog) {
		// Creates a program's button, tags it with the program and stores it in prog.text. A tap
		// toggles the program between running and stopped; a long press opens its edit dialog
		// behind the code check. The button is added without layout params, so callers follow up
		// with alignProgramButtons.
		TextView button = new TextView(this);
		button.setTag(prog);
		button.setText(prog.getName());
		button.setGravity(Gravity.CENTER);
		button.setTypeface(null, Typeface.BOLD);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getYOnScreen(26f, 717f));
		button.setTextColor(Color.WHITE);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (prog.isRunning()) {
					prog.stop();
				} else {
					prog.start();
				}
			}
		});
		button.setOnLongClickListener(new OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				if(myApplication.needCode()){
					final EditText et = new EditText(MainActivity.this);
					et.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
					et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_SEND);
					et.setHint("Code");
					et.setSingleLine();
					et.setTransformationMethod(PasswordTransformationMethod.getInstance());
					new AlertDialog.Builder(MainActivity.this).setView(et).setTitle("Enter code").setNegativeButton("Cancel", null).setPositiveButton("Okay", new Dialog.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(et.getText().toString().equals(myApplication.code)){
								showEditDialogFor(zone, prog);
							}else{
								Toast.makeText(MainActivity.this, "Wrong code", Toast.LENGTH_SHORT).show();
							}
						}
					}).show();
				}else{
					showEditDialogFor(zone, prog);
				}
				return true;
			}
		});
		mainLayout.addView(button);
		prog.text = button;
	}
	
	public void deleteProgram(Zone zone,Zone.cProgram program){
		// The zone id picks the column (id % 2) and row (id / 2) used to realign the remaining
		// buttons, as in onCreate.
		int index = zone.getId();
		mainLayout.removeView(program.text);
		zone.removeProgram(program);
		alignProgramButtons(getXOnScreen(42f + index % 2 * 623f, 1279f),
				getYOnScreen(127f + index / 2 * 285f, 717f), zone);
	}
	
	public Zone.cProgram addNewProgram(Zone zone){
		// Returns the new program so the add button can open it in edit mode straight away.
		Zone.cProgram added = zone.addNewProgram();
		addTextViewForProgram(zone, added);
		int index = zone.getId();
		alignProgramButtons(getXOnScreen(42f + index % 2 * 623f, 1279f),
				getYOnScreen(127f + index / 2 * 285f, 717f), zone);
		return added;
	}
	
	public Zone[] getZones() {return zones;}
	
	public void showEditDialogFor(final Zone z, final Zone.cProgram p){
		// Wires the edit dialog's actions back to this activity: wait and speed are stored as
		// given, an empty rename is ignored, edit enters scene editing for z, and delete removes
		// the button and the program.
		new EditDialogBuilder(this, z, p,new EditDialogBuilder.EditDialogListener(){
			
			@Override
			public void onWaitSpeedClicked(Zone.cProgram program, int wait, int speed) {
				program.speed = speed;
				program.wait = wait;
			}
			@Override
			public void onRenameClicked(Zone.cProgram program, String newName) {
				if (newName.length() > 0) {
					program.setName(newName);
				}
			}
			@Override
			public void onEditClicked(Zone.cProgram program) {
				goEdit(z,program);
			}

			@Override
			public void onDeleteClicked(Zone.cProgram program) {
				deleteProgram(z,program);
			}
		}).show();
	}

	@SuppressWarnings("deprecation")
	private void showMenu() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Menu");
// The item order must match the case numbers in the switch below. Toggle labels name the state the
// item switches to, such as offering DMX while percent is shown.
String [] items = {
		SliderView.isShowAsPercent()?"Show channel values as DMX":"Show channel values as percent",
		showChannelValues?"Hide channel values":"Show channel values",
		"Factory reset",
		"Code",
		"Keep screen on: "+(app.keepAlive?"true":"false"),
		"Send dmx after exit: "+(app.dmxConti?"true":"false"),
		"Import settings",
		"Export settings",
		"Send settings via Wi-Fi",
		"Receive settings via Wi-Fi"};
		builder.setItems(items, new DialogInterface.OnClickListener(){			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// Flips percent display for all sliders, then refreshes the palette, slider
					// and channel texts that show values.
					SliderView.setShowAsPercent(!SliderView
							.isShowAsPercent());
					palette.updateText();
					for (int i = 0; i < sliders.length; ++i) {
						sliders[i].refreshText();
					}
					for (Zone z : zones) {
						if (z.channel != null) {
							z.channel.invalidate();
						}
					}
					break;
				case 1:
					// In program mode the readouts change now; in other modes goProgram applies
					// showChannelValues on return.
					showChannelValues = !showChannelValues;
					if (manualButton.getText().equals("MANUAL")) {
						for (Zone z : zones) {
							z.channel.setVisibility(showChannelValues ? View.VISIBLE : View.GONE);
						}
					}
					break;
				case 2:
					// Each checkbox toggles one element of checked, which is read when Reset is
					// pressed: 0 system parameters, 1 preset colors, 2 programs.
					final boolean[] checked = new boolean[3];
					(new AlertDialog.Builder(MainActivity.this))
					.setTitle("Factory reset options")
					.setPositiveButton("Reset",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// System reset gives zone j the name ZONE-(j+1), id j and DMX
									// address j × 5, so zone 2 starts at 10. It also sets type
									// RGBAW, button size 0, master hidden, and then full master
									// level.
									if (checked[0]) {
										for (int j = 0; j < zones.length; ++j) {
											zones[j].setName("ZONE-" + (j + 1));
											zones[j].setId(j);
											zones[j].setDmxAddr(j * 5);
											zones[j].setType(Zone.TYPE_RGBAW);
											zones[j].channel
											.setVisibility(View.GONE);
											zones[j].buttonSize = 0;
											zones[j].masterVisible = false;
											alignProgramButtons(
													getXOnScreen(
															42f + j % 2 * 623f,
															1279f),
															getYOnScreen(
																	127f + j
																	/ 2
																	* 285f, 717f),
																	zones[j]);
										}
										showChannelValues = false;
										SliderView.setShowAsPercent(false);
										for (int i = 0; i < masterSliders.length; ++i) {
											masterSliders[i]
													.setVisibility(View.GONE);
											zones[i].setMasterPercent(1f);
										}
										for (int j = 0; j < sliders.length; ++j) {
											sliders[j].refreshText();
										}
									}
									if (checked[1]) {
										// Preset reset repaints the 16 buttons and gives every
										// zone the default row for each slot.
										for (int i = 0; i < presetButtons.length; ++i) {
											presetButtons[i]
													.setColor(DEFAULT_PRESET_COLORS[i]);
											for (Zone z : zones) {
												z.presetColors[i] = DEFAULT_PRESET_COLORS[i];
											}
										}
									}
									if (checked[2]) {
										for (Zone z : zones) {
											ArrayList<Zone.cProgram> programs = z
													.getPrograms();
											// Programs are removed from the front until the list
											// is empty, with each button taken off the layout
											// first.
											while (programs.size() > 0) {
												Zone.cProgram program = programs
														.get(0);
												mainLayout
												.removeView(program.text);
												z.removeProgram(0);
											}
										}
									}
								}
							})
							.setNegativeButton("Cancel", null)
							.setMultiChoiceItems(
									new String[] { "System parameters",
											"Preset colors", "Programs" },
											checked,
											new DialogInterface.OnMultiChoiceClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which, boolean isChecked) {
									checked[which] = isChecked;
								}
							}).show();
					break;
				case 3:
					// Sets a new code only if it is entered the same way twice; an empty first
					// entry closes without change. Clear appears only while a code is needed, and
					// it sets the code to the empty string.
					final EditText first =	new EditText(MainActivity.this);
					first.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
					first.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_SEND);
					first.setHint("Code");
					first.setSingleLine();
					first.setTransformationMethod(PasswordTransformationMethod.getInstance());
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setView(first).setTitle("Enter new code").setNegativeButton("Cancel", null).setPositiveButton("Okay", new Dialog.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(first.getText().length()!=0){
								final EditText second = new EditText(MainActivity.this);
								second.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
								second.setHint("Code");
								second.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_SEND);
								second.setSingleLine();
								second.setTransformationMethod(PasswordTransformationMethod.getInstance());
								new AlertDialog.Builder(MainActivity.this).setView(second).setTitle("Enter new code again").setNegativeButton("Cancel", null).setPositiveButton("Okay", new Dialog.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if(first.getText().toString().equals(second.getText().toString())){
											myApplication.code = second.getText().toString();
											Toast.makeText(MainActivity.this, "Success", Toast.LENGTH_SHORT).show();
										}else{
											Toast.makeText(MainActivity.this, "Codes doesn't match", Toast.LENGTH_SHORT).show();
										}
									}
								}).show();
							}
						}
					});
					if(myApplication.needCode()) {
						builder.setNeutralButton("Clear", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								myApplication.code="";
								Toast.makeText(MainActivity.this, "Cleared", Toast.LENGTH_SHORT).show();
							}
						});
					}
					builder.show();
					break;
				case 4:
					// Keep-screen-on and continuous DMX flip the application flags and apply them
					// at once.
					app.keepAlive = !app.keepAlive;
					notifyKeepaliveChanged();
					break;
				case 5:
					app.dmxConti = !app.dmxConti;
					notifyDmxContiChanged();
					break;
				case 6:
					// Import lists files in the settings directory that checkExtension accepts,
					// then restarts the activity from the chosen one.
					new FileDialog(MainActivity.this, new File(myApplication.TSC_DIRECTORY)).setFilter(new FileFilter(){
						@Override
						public boolean accept(File pathname) {
							return myApplication.checkExtension(pathname);
						}
					}).setOnFileSelectedListener(new FileSelectListener(){
						@Override
						public boolean onFileSelected(FileDialog dialog, File f) {
							importFile(f);
							return true;
						}
					}).show();
					break;
				case 7:
					new FileDialog(MainActivity.this, new File(myApplication.TSC_DIRECTORY)).setFilter(new FileFilter(){
						@Override
						public boolean accept(File pathname) {
							// Export also lists directories. Picking a directory asks for a name
							// and writes name plus TSC_EXTENSION inside it; picking a file writes
							// over it.
							return pathname.isDirectory() ||myApplication.checkExtension(pathname);
						}
					}).setOnFileSelectedListener(new FileSelectListener(){
						@Override
						public boolean onFileSelected(FileDialog dialog,final File f) {
							if(f.isDirectory()){
								new RenameDialog(MainActivity.this, "export").setRenameListener(new RenameDialog.RenameListener(){
									@Override
									public void renamed(RenameDialog dialog,
											String name) {
										exportFile(new File(f,name + myApplication.TSC_EXTENSION));
									}
								}).show();
							}else{
								exportFile(f);
							}
							return true;
						}
					}).show();
					break;
				case 8:
					// If opening a transferer fails, the error is only printed.
					try {
						new SendTransferer(MainActivity.this, TRANSFER_PORT);
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				case 9:
					try {
						new ReceiveTransferer(MainActivity.this, TRANSFER_PORT);
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				}
			}}).show();
	}
	/**
	 * Writes the current zones, devices and channel-value flag to f through the application. If f
	 * cannot be opened, the error is printed and nothing is written.
	 */
	public void exportFile(File f){
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(f);
			app.save(fos,zones,devices,showChannelValues);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Per-zone options. The DMX item shows the address one-based, while the zone stores it
	 * zero-based.
	 */
	public void showZoneMenu(final Zone z) {
		new AlertDialog.Builder(this).setTitle(z.getName()+": Options").setItems(new String[]{
				"Rename",
				"Set DMX address ("+(z.getDmxAddr()+1)+")",
				"Change output type",
				"Change program button size",(z.plusVisible?"Hide":"Show")+" add buttons",z.masterVisible?"Hide master controls":"Show master controls"
		},new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
				case 0:
					final EditText et = new EditText(MainActivity.this);
					et.setText(z.getName());
					et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_SEND);
					et.setSingleLine();
					et.setSelection(et.getText().length());
					final AlertDialog renDialog = new AlertDialog.Builder(MainActivity.this).setTitle(z.getName()+": Rename").setView(et).setPositiveButton("Save", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// An empty name resets the zone to ZONE-(id + 1).
							String name =et.getText().toString();
							if (name.length() > 0) {
								z.setName(name);
							} else {
								z.setName("ZONE-" + (z.getId() + 1));
							}
						}
					}).setNegativeButton("Cancel", null).show();
					et.setOnEditorActionListener(new OnEditorActionListener(){
						@Override
						public boolean onEditorAction(TextView tv, int actionId,KeyEvent arg2) {
							if (actionId == EditorInfo.IME_ACTION_SEND) {
								if (tv.getText().length() > 0) {
									renDialog
											.getButton(Dialog.BUTTON_POSITIVE)
											.performClick();
								}
							}
							return false;
						}
						});
					break;
				case 1:
					final EditText et1 = new EditText(MainActivity.this);
					et1.setText(""+(z.getDmxAddr()+1));
					et1.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_SEND);
					et1.setInputType(InputType.TYPE_CLASS_NUMBER);
					et1.setSingleLine();
					et1.setSelection(et1.getText().length());
					final AlertDialog dmxDialog = new AlertDialog.Builder(MainActivity.this).setTitle(z.getName()+": Set DMX address").setView(et1).setPositiveButton("Save", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							String dmx =et1.getText().toString();
							if (dmx.length() > 0) {
								// Entered addresses are one-based: 1 stores 0, 10 stores 9, and 0
								// or an empty field store 0.
								int addr = Integer.parseInt(dmx)-1;
								if(addr<0)addr=0;
								z.setDmxAddr(addr);
							} else {
								z.setDmxAddr(0);
							}
						}
					}).setNegativeButton("Cancel", null).show();
					et1.setOnEditorActionListener(new OnEditorActionListener(){
						@Override
						public boolean onEditorAction(TextView tv, int actionId,KeyEvent arg2) {
							if (actionId == EditorInfo.IME_ACTION_SEND) {
								if (tv.getText().length() > 0) {
									dmxDialog
											.getButton(Dialog.BUTTON_POSITIVE)
											.performClick();
								}
							}
							return false;
						}
						});
					break;
				case 2:
					final String[] names = {
							"TYPE_RGBAW (5 ch)",
							"TYPE_RGBA (4 ch)",
							"TYPE_RGBW (4 ch)",
							"TYPE_RGB (3 ch)",
							"TYPE_DIMMER 1 (1 ch)",
							"TYPE_DIMMER 1 (2 ch)",
							"TYPE_DIMMER 1 (3 ch)",
							"TYPE_DIMMER 1 (4 ch)",
							"TYPE_DIMMER 1 (5 ch)",
							"TYPE_DIMMER 2 (2 ch)",
							"TYPE_DIMMER 3 (3 ch)",
							"TYPE_DIMMER 4 (4 ch)",
							"TYPE_DIMMER 5 (5 ch)"};
					new AlertDialog.Builder(MainActivity.this).setTitle(z.getName()+": Set output type").setItems(names, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Must stay in the same order as names, since the chosen row index
							// picks the type.
							int[] types = {
									Zone.TYPE_RGBAW,
									Zone.TYPE_RGBA,
									Zone.TYPE_RGBW,
									Zone.TYPE_RGB,
									Zone.TYPE_DIMMER_1_1,
									Zone.TYPE_DIMMER_1_2,
									Zone.TYPE_DIMMER_1_3,
									Zone.TYPE_DIMMER_1_4,
									Zone.TYPE_DIMMER_1_5,
									Zone.TYPE_DIMMER_2,
									Zone.TYPE_DIMMER_3,
									Zone.TYPE_DIMMER_4,
									Zone.TYPE_DIMMER_5,
									};
							z.setType(types[which]);
						}
						}).show();
					break;
				case 3:
					String[] list = {"SIZE 1","SIZE 2","SIZE 3","SIZE 4","SIZE 5"};
					new AlertDialog.Builder(MainActivity.this).setTitle(z.getName()+": Set size").setNegativeButton("Cancel", null).setSingleChoiceItems(list, z.buttonSize, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,	int which) {
							// buttonSize 0–4 is shown as SIZE 1–5. Every zone is realigned, and
							// the dialog closes on the first pick.
							z.buttonSize  = which;
							for(int j=0;j<zones.length;++j){
								alignProgramButtons(getXOnScreen(42f + j % 2 * 623f,1279f),
										getYOnScreen(127f + j/ 2* 285f, 717f),zones[j]);
							}
							dialog.dismiss();
						}
					}).show();
					break;
				case 4:
					// Flips plusVisible and applies it to the add button in one step.
					z.plusButton.setVisibility((z.plusVisible=!z.plusVisible)?View.VISIBLE:View.GONE);
					break;
				case 5:
					// The master slider shows or hides now only in program mode, and hiding it
					// resets the zone to full level. All zones are realigned because their button
					// width depends on masterVisible.
					z.masterVisible = !z.masterVisible;
					if(manualButton.getText().equals("MANUAL")){
						masterSliders[z.getId()].setVisibility(z.masterVisible?View.VISIBLE:View.GONE);
						if(!z.masterVisible){
							zones[z.getId()].setMasterPercent(1);
						}
					}
					for(int j=0;j<zones.length;++j){
						alignProgramButtons(getXOnScreen(42f + j % 2 * 623f,1279f),
								getYOnScreen(127f + j/ 2* 285f, 717f),zones[j]);
					}
					break;
				}
			}
		}).show();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Forwards the USB broadcasts matched by filter through onNewIntent to the
			// application.
			onNewIntent(intent);
			DebugLog.log("MainActivity onReceive "+intent);
		}
	};

	@Override
	public void connectionChanged(Connectable sender, ConnectionState state) {
		// Colors the lamp red, yellow or green for disconnected, connecting and connected; a state
		// not listed here keeps the previous color.
		switch(state){
		case DISCONNECTED:
			connectPaint.setColor(Color.RED);
			break;
		case CONNECTING:
			connectPaint.setColor(Color.YELLOW);
			break;
		case CONNECTED:
			connectPaint.setColor(Color.GREEN);
			break;
		}
		// post and postInvalidate hand the label text and the lamp redraw to the UI thread, so
		// this works when the callback arrives on another thread. Wi-Fi and USB lines follow DMX,
		// and when neither is connected the text is padded back to the start-up text.
		connection.post(new Runnable(){
			@Override
			public void run() {
				String val = "DMX\n\n";
				if(app.isUdpConnected()){
					val+="\nWi-Fi";
				}
				if(app.isUsbConnected()||app.isAccessoryConnected()|| app.isCdcConnected()){
					val+="\nUSB";
				}
				if(val.equals("DMX\n\n"))val+="\n";
				connection.setText(val);
			}
		});
		dmxIndicator.postInvalidate();
	}
	public void importFile(File file) {
		// Loads the chosen file into the application, then finishes and starts a fresh
		// MainActivity, which reads the imported data in onCreate. recreating stops onDestroy from
		// closing the connection. If the file cannot be opened, the error is printed and nothing
		// restarts.
		app.invalidateLoad();
		try {
			app.load(new FileInputStream(file));
			recreating = true;
			finish();
			startActivity(new Intent(getApplicationContext(), MainActivity.class));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
}
