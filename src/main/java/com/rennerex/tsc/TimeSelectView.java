/*
 * A time picker with three wrapping fields: a minute count shown as h:mm (0 to 120), seconds (0 to
 * 59) and hundredths (0 to 99), each with its own plus and minus buttons, under a label that shows
 * a prefix string. Every change, whether from a tap, a held button or setTimeMs, writes to values
 * and then calls refreshText. Holding a button runs one shared Handler chain that reads longIndex
 * and longdir and repeats until release. getTimeInMilliSeconds and setTimeMs convert between the
 * fields and a millisecond count.
 */
package com.rennerex.tsc;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TimeSelectView extends LinearLayout {

	String prefix = "";
	TextView value;
	LinearLayout pickerLayout;
	TextView[] valueTv = new TextView[3];
	/**
	 * Field values by index: 0 is minutes (0..120), 1 is seconds (0..59), 2 is hundredths (0..99).
	 */
	int[] values = new int[3];
	/**
	 * The field of the running hold, or -1 when no hold is active.
	 */
	private int longIndex = -1;
	private int longdir = 0;
	private int accel = 0;
	private int timeout = 50;
	final Handler mHandler = new Handler();

	final Runnable mUpdateTask = new Runnable() {
		@Override
		public void run() {
			addToValue(longIndex, longdir);
			accel++;
			if (accel > 40)
				timeout = 16;

			// There is no end condition because the fields wrap. Only a release or a cancelled
			// gesture stops the chain.
			mHandler.postAtTime(this, SystemClock.uptimeMillis() + timeout);
		}
	};

	public TimeSelectView(Context context) {
		super(context);

		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		value = new TextView(context);
		value.setGravity(Gravity.CENTER);
		pickerLayout = new LinearLayout(context);
		pickerLayout.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
		lp.leftMargin = MainActivity.getXOnScreen(0, 1279);
		LayoutParams lpx = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpx.bottomMargin = MainActivity.getYOnScreen(8, 717);
		lpx.leftMargin = MainActivity.getXOnScreen(4, 1279);
		lpx.rightMargin = MainActivity.getXOnScreen(4, 1279);

		for (int i = 0; i < valueTv.length; i++) {
			// Copied into a final local so each button's listeners capture their own field index.
			final int index = i;
			LinearLayout l = new LinearLayout(context);
			l.setOrientation(LinearLayout.VERTICAL);
			l.setGravity(Gravity.CENTER_HORIZONTAL);
			valueTv[i] = new TextView(context);
			if (i == 0) {
				valueTv[i].setGravity(Gravity.RIGHT);
			}
			valueTv[i].setText("0");
			valueTv[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.getYOnScreen(30.0f, 717));
			l.addView(valueTv[i], new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			TextView unit = new TextView(context);
			// Unit captions under each field: "h:m" for the minute count, "s" for seconds and
			// ".00" for hundredths.
			unit.setText((i == 0 ? "h:m" : (i == 1 ? "s" : ".00")));
			unit.setGravity(Gravity.CENTER);
			unit.setTypeface(null, Typeface.BOLD);
			unit.setTextColor(Color.WHITE);
			unit.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.getYOnScreen(16.0f, 717));
			l.addView(unit, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			TextView plusButton = new TextView(context);
			plusButton.setText("+");
			plusButton.setGravity(Gravity.CENTER);
			plusButton.setBackgroundResource(R.drawable.slider_plus_minus_selector);
			plusButton.setTypeface(null, Typeface.BOLD);
			plusButton.setTextColor(Color.WHITE);
			plusButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.getYOnScreen(26.0f, 717));
			plusButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					addToValue(index, 1);

				}
			});

			plusButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(final View arg0) {
					mHandler.removeCallbacks(mUpdateTask);
					// All six buttons share one task and one set of hold state, so a new hold
					// replaces the field and direction of any earlier one.
					longIndex = index;
					longdir = 1;
					mHandler.postAtTime(mUpdateTask, SystemClock.uptimeMillis() + timeout);
					return true;
				}
			});
			plusButton.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(final View v, final MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						// Resetting longIndex to -1 makes any late addToValue call a no-op.
						longdir = 0;
						accel = 0;
						longIndex = -1;
						timeout = 50;
						mHandler.removeCallbacks(mUpdateTask);
						break;
					}
					return false;
				}
			});
			l.addView(plusButton, lpx);
			TextView minusButton = new TextView(context);
			minusButton.setText("-");
			minusButton.setGravity(Gravity.CENTER);
			minusButton.setBackgroundResource(R.drawable.slider_plus_minus_selector);
			minusButton.setTypeface(null, Typeface.BOLD);
			minusButton.setTextColor(Color.WHITE);
			minusButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.getYOnScreen(26.0f, 717));

			minusButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					addToValue(index, -1);

				}
			});
			minusButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(final View arg0) {
					mHandler.removeCallbacks(mUpdateTask);
					longdir = -1;
					longIndex = index;
					mHandler.postAtTime(mUpdateTask, SystemClock.uptimeMillis() + timeout);
					return true;
				}
			});
			minusButton.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(final View v, final MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						longdir = 0;
						accel = 0;
						longIndex = -1;
						timeout = 50;
						mHandler.removeCallbacks(mUpdateTask);
						break;
					}
					return false;
				}
			});
			l.addView(minusButton, lpx);
			pickerLayout.addView(l, lp);
		}

		addView(value, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(pickerLayout, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

	}

	private void addToValue(int index, int add) {
		// Index -1 is the idle longIndex, so calls made with it do nothing.
		if (index >= 0) {
			int maxVal = -1;
			switch (index) {
				case 0:
					maxVal = 120;
					break;
				case 1:
					maxVal = 59;
					break;
				case 2:
					maxVal = 99;
					break;
			}
			int val = values[index];

			val += add;
			// Wraps rather than clamps: seconds at 59 plus 1 becomes 0, and 0 minus 1 becomes 59.
			if (val < 0)
				val = maxVal;
			else if (val > maxVal)
				val = 0;

			values[index] = val;
			refreshText();
		}
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
		refreshText();
	}

	public int getTimeInMilliSeconds() {
		// values {75, 30, 5} gives (4500 + 30) * 1000 + 50 = 4530050 ms.
		return (values[0] * 60 + values[1]) * 1000 + values[2] * 10;
	}

	public void setTimeMs(int ms) {
		// 4530050 ms gives s = 4530, so 75 minutes, 30 seconds and hundredths (453005 % 100) = 5.
		// The minute count is not limited to 120 here.
		int s = ms / 1000;
		values[0] = s / 60;
		values[1] = s % 60;
		values[2] = (ms / 10) % 100;
		refreshText();

	}

	private void refreshText() {
		// The minute count is split into hours and minutes for display: 75 shows as "1:15",
		// seconds 5 as ": 05", and hundredths 5 as ". 05".
		valueTv[0].setText((values[0] / 60) + ":" + (values[0] % 60 < 10 ? "0" : "") + (values[0] % 60));
		valueTv[1].setText(": " + (values[1] < 10 ? "0" : "") + values[1]);
		valueTv[2].setText(". " + (values[2] < 10 ? "0" : "") + values[2]);
		// The prefix label is resized and set again on each refresh, so setPrefix only needs to
		// store the string and call this.
		value.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.getYOnScreen(26.0f, 717));
		value.setText(String.format("%s", prefix));
	}

}
