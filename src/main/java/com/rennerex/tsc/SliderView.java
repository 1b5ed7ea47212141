/*
 * A vertical control for an integer value from 0 to 255, built in code from a numeric label, plus
 * and minus buttons, a fill bar and an image laid over it. Dragging on the image, tapping a button
 * or holding one all go through writeValue, which clamps the value, updates the label and notifies
 * the one listener; the fill bar redraws from value whenever it is invalidated. Holding a button
 * starts a Handler chain that keeps stepping until release or a bound, and it speeds up after 40
 * steps. The percent-or-number display mode is static, so every instance shares it.
 */
package com.rennerex.tsc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SliderView extends RelativeLayout {
	/**
	 * Called with the clamped new value only after writeValue sees a real change, or with the
	 * unchanged current value from callOnValueChanged.
	 */
	public interface OnValueChangedListener {
		public void onValueChanged(SliderView slider, int newValue);
	}

	public static final int SHOW_VALUE = 1;
	public static final int SHOW_PERCENTAGE = 2;
	
	/**
	 * getSecond reads this at index 255 - value, so the order runs opposite to value: value 255
	 * reads index 0 (50) and value 0 reads index 255.
	 */
	public static final int secondTable[] = new int[] { 50, 54, 57, 61, 65, 69, 72, 76, 80, 84, 87, 91, 95, 98, 102, 106, 110, 113, 117, 121, 125, 128, 132, 136, 139, 143, 147, 151, 154,
			158, 162, 165, 169, 173, 177, 180, 184, 188, 192, 195, 199, 203, 206, 210, 214, 218, 221, 225, 229, 233, 236, 240, 244, 247, 251, 255, 259, 262, 266, 270, 274, 277, 281, 285, 288,
			292, 296, 300, 303, 307, 311, 315, 318, 322, 326, 329, 333, 337, 341, 344, 348, 352, 355, 359, 363, 367, 370, 374, 378, 382, 385, 389, 393, 396, 400, 404, 408, 411, 415, 419, 423, 426,
			430, 434, 437, 441, 445, 449, 452, 456, 460, 464, 467, 471, 475, 478, 482, 486, 490, 493, 497, 501, 505, 508, 512, 516, 519, 523, 527, 531, 534, 538, 542, 545, 549, 553, 557, 560,
			564, 568, 572, 575, 579, 583, 586, 590, 594, 598, 601, 605, 609, 613, 616, 620, 624, 627, 631, 635, 639, 642, 646, 650, 654, 657, 661, 665, 668, 672, 676, 680, 683, 687, 691, 695, 698,
			702, 706, 709, 713, 717, 721, 724, 728, 732, 735, 739, 743, 747, 750, 754, 758, 762, 765, 769, 773, 776, 780, 784, 788, 791, 795, 799, 803, 806, 810, 814, 817, 821, 825, 829, 832, 836,
			840, 844, 847, 851, 855, 858, 862, 866, 870, 873, 877, 881, 885, 888, 892, 896, 899, 903, 907, 911, 914, 918, 922, 925, 929, 933, 937, 940, 944, 948, 952, 955, 959, 963, 966, 970, 974,
			978, 981, 985, 989, 993, 996, 1000 };

	private int id;
	/**
	 * Static, so one setting applies to every SliderView; each label only changes on its own next
	 * refreshText.
	 */
	private static boolean showAsPercent = false;
	public TextView valTv;

	/**
	 * Kept in 0..255 by writeValue; the fill bar, the label and getSecond all read it.
	 */
	private int value;

	private TextView plusButton;
	private TextView minusButton;

	private Vibrator vibrator;

	private Paint percentPaint;

	private View percentView;

	private ImageView sliderBg;

	private OnValueChangedListener onValueChangedListener;
	
	public void setOnValueChangedListener(OnValueChangedListener onValueChangedListener) {
		this.onValueChangedListener = onValueChangedListener;
	}

	/**
	 * Maps the touch height to a value with the top as 255 and the bottom as 0, using
	 * percentView's height because the fill is drawn there.
	 */
	private final OnTouchListener bgTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(final View v, final MotionEvent event) {

			float eventY = event.getY();
			final int h = percentView.getHeight();
			if (eventY < 0) {
				eventY = 0;
			} else if (eventY > h) {
				eventY = h;
			}
			// With h = 400 and eventY = 100: 100 / 400 * 255 = 63.75, which rounds to 64, giving
			// 191. Touches above or below the view were clamped first, so they give exactly 255 or
			// 0.
			writeValue(255 - Math.round(eventY / h * 255));
			percentView.invalidate();
			return true;
		}
	};

	/**
	 * Step of the running hold: 1 for plus, -1 for minus, 0 when no hold is active.
	 */
	private int longdir = 0;

	/**
	 * Steps taken in the current hold; once it passes 40 the delay drops.
	 */
	private int accel = 0;

	/**
	 * Milliseconds before the next repeated step: 50 at the start, 16 after 40 steps, set back to
	 * 50 on release.
	 */
	private int timeout = 50;

	@SuppressLint("ClickableViewAccessibility")
	public SliderView(Context context, int bgRes, int percentColor) {
		super(context);
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		id = 0;
		value = 0;
		valTv = new TextView(context);
		if (showAsPercent)
			valTv.setText(String.format("%01d%%", value * 100 / 255));
		else
			valTv.setText(String.format("%03d", value));

		valTv.setGravity(Gravity.CENTER);
		// These ids let the RelativeLayout rules further down refer to the children.
		valTv.setId(2);
		valTv.setTypeface(null, Typeface.BOLD);
		valTv.setBackgroundColor(Color.BLACK);
		valTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.getYOnScreen(26.0f, 717));
		valTv.setTextColor(Color.WHITE);

		sliderBg = new ImageView(context);
		sliderBg.setId(4);
		sliderBg.setAdjustViewBounds(true);
		sliderBg.setImageResource(bgRes);
		sliderBg.setScaleType(ImageView.ScaleType.FIT_XY);
		sliderBg.setOnTouchListener(bgTouchListener);

		final Handler mHandler = new Handler();
		final Runnable mUpdateTask = new Runnable() {
			@Override
			public void run() {
				// setValue does not vibrate, so a held button reaching an end stays silent, unlike
				// a tap.
				setValue(value + longdir);
				accel++;
				if (accel > 40)
					timeout = 16;
				// The chain ends by itself once the value reaches the bound it is moving toward,
				// so a hold at 255 or 0 stops rescheduling.
				if ((longdir < 0 && value > 0) || (longdir > 0 && value < 255))
					mHandler.postAtTime(this, SystemClock.uptimeMillis() + timeout);
			}
		};

		plusButton = new TextView(context);
		plusButton.setText("+");
		plusButton.setGravity(Gravity.CENTER);
		plusButton.setBackgroundResource(R.drawable.slider_plus_minus_selector);
		plusButton.setTypeface(null, Typeface.BOLD);
		plusButton.setTextColor(Color.WHITE);
		plusButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.getYOnScreen(26.0f, 717));
		plusButton.setId(6);
		plusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// One step per tap; writeValue clamps it and vibrates only when this step first
				// reaches 255.
				writeValue(value + 1);
				percentView.invalidate();
			}
		});
		plusButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(final View arg0) {
				// Dropping any pending step first keeps a single chain running. Returning true
				// consumes the long press, so the release does not add an extra click step.
				mHandler.removeCallbacks(mUpdateTask);
				longdir = 1;
				mHandler.postAtTime(mUpdateTask, SystemClock.uptimeMillis() + timeout);
				return true;
			}
		});
		plusButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(final View v, final MotionEvent event) {
				switch (event.getAction()) {
				// Releasing the button, or a cancelled gesture, resets the speed-up state and
				// cancels the chain. Returning false lets click and long-click detection still run.
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					longdir = 0;
					accel = 0;
					timeout = 50;
					mHandler.removeCallbacks(mUpdateTask);
					break;
				}
				return false;
			}
		});
		minusButton = new TextView(context);
		minusButton.setText("-");
		minusButton.setGravity(Gravity.CENTER);
		minusButton.setBackgroundResource(R.drawable.slider_plus_minus_selector);
		minusButton.setTypeface(null, Typeface.BOLD);
		minusButton.setTextColor(Color.WHITE);
		minusButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.getYOnScreen(26.0f, 717));
		minusButton.setId(8);
		minusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				writeValue(value - 1);
				percentView.invalidate();
			}
		});
		minusButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(final View arg0) {
				mHandler.removeCallbacks(mUpdateTask);
				longdir = -1;
				mHandler.postAtTime(mUpdateTask, SystemClock.uptimeMillis() + timeout);
				return true;
			}
		});
		// Same reset as the plus button, because both share longdir, accel, timeout and the one
		// task.
		minusButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(final View v, final MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					longdir = 0;
					accel = 0;
					timeout = 50;
					mHandler.removeCallbacks(mUpdateTask);
					break;
				}
				return false;
			}
		});

		percentPaint = new Paint();
		percentPaint.setColor(percentColor);

		percentView = new View(context) {
			@Override
			protected void onDraw(final Canvas canvas) {
				super.onDraw(canvas);
				final int w = getWidth();
				final int h = getHeight();
				// The fill rises from the bottom: with h = 300 and value = 51, the top edge is 300
				// - 60 = 240, so the lowest fifth is painted.
				canvas.drawRect(0.0f, h - (h * ((float) value / 255.0f)), w, h, percentPaint);
			}
		};
		percentView.setBackgroundColor(Color.rgb(0xb3, 0xb3, 0xb3));
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, MainActivity.getYOnScreen(40.0f, 717));
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		this.addView(valTv, lp);

		// Plus sits under the label and minus at the bottom; the fill bar and the image are
		// stretched to fill the space between them.
		LayoutParams lp1 = new LayoutParams(MainActivity.getXOnScreen(79, 1279), MainActivity.getYOnScreen(40.0f, 717));
		lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp1.addRule(RelativeLayout.BELOW, valTv.getId());
		lp1.topMargin = MainActivity.getYOnScreen(6.0f, 717);
		lp1.bottomMargin = MainActivity.getYOnScreen(6.0f, 717);
		this.addView(plusButton, lp1);
		LayoutParams lp2 = new LayoutParams(MainActivity.getXOnScreen(79, 1279), MainActivity.getYOnScreen(40.0f, 717));
		lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp2.topMargin = MainActivity.getYOnScreen(6.0f, 717);
		this.addView(minusButton, lp2);
		LayoutParams lp3 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp3.addRule(RelativeLayout.BELOW, plusButton.getId());
		lp3.addRule(RelativeLayout.ABOVE, minusButton.getId());
		// Aligning to sliderBg's edges makes the fill exactly as wide as the image. percentView is
		// added before sliderBg, so the image is drawn over the fill.
		lp3.addRule(RelativeLayout.ALIGN_LEFT, sliderBg.getId());
		lp3.addRule(RelativeLayout.ALIGN_RIGHT, sliderBg.getId());
		this.addView(percentView, lp3);
		
		LayoutParams lp4 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lp4.addRule(RelativeLayout.BELOW, plusButton.getId());
		lp4.addRule(RelativeLayout.ABOVE, minusButton.getId());
		lp4.addRule(RelativeLayout.CENTER_HORIZONTAL);
		this.addView(sliderBg, lp4);

	}

	

	/**
	 * Sets the start value without vibration, and no listener can be set yet, so no callback
	 * fires.
	 */
	public SliderView(Context context, int bgRes, int percentColor, int val) {
		this(context, bgRes, percentColor);
		writeValue(val, false);
		percentView.invalidate();
	}

	
	private void writeValue(int val) {
		writeValue(val, true);

	}

	/**
	 * Clamps v to 0..255 and does nothing when the result equals the current value. This means
	 * repeated taps at a bound neither vibrate nor notify.
	 */
	private void writeValue(int v, boolean vibrate) {
		if (v > 255) {
			v = 255;
		} else if (v < 0) {
			v = 0;
		}
		if (v != value) {
			// Vibrates only when a step newly arrives at a bound: 254 asked to become 300 is
			// clamped to 255 and vibrates once; a later request from 255 changes nothing.
			if (vibrate && ((value < 255 && v == 255) || (value > 0 && v == 0)))
				vibrator.vibrate(20);
			value = v;
			refreshText();
			if (onValueChangedListener != null)
				onValueChangedListener.onValueChanged(this, v);
		}

	}

	/**
	 * Sends the current value even though nothing changed, so a listener can be brought into sync.
	 */
	public void callOnValueChanged() {
		if (onValueChangedListener != null)
			onValueChangedListener.onValueChanged(this, value);
	}

	public void refreshText() {
		// Integer division: value 128 gives 12800 / 255 = 50, shown as "50%"; in number mode, 7 is
		// shown as "007".
		if (showAsPercent)
			valTv.setText(String.format("%01d%%", value * 100 / 255));
		else
			valTv.setText(String.format("%03d", value));
	}

	public float getBpm() {
		// 1000 divided by the table entry: value 255 reads 50, giving 20.0.
		return 1000.0f / getSecond();
	}

	public void setValue(int val) {
		// Notifies the listener on a change like a touch does, but never vibrates.
		writeValue(val, false);
		percentView.invalidate();
	}

	public int getValue() {
		return value;
	}

	public float getPercent() {
		return (float) value / 255.0f;
	}

	public int getSliderId() {
		return id;
	}

	public void setSliderEnabled(Boolean enabled) {
		// Removing the listener turns off dragging only; the plus and minus buttons still change
		// the value.
		sliderBg.setOnTouchListener(enabled ? bgTouchListener : null);

	}

	public void setShowAsPercent(Boolean b) {
		// Changes the shared mode for every slider but refreshes only this slider's label.
		showAsPercent = b;
		refreshText();
	}

	public static boolean isShowAsPercent() {
		return showAsPercent;
	}

	public static void setShowAsPercent(boolean showAsPercent) {
		// Changes the mode without touching any label, so the text updates on each slider's next
		// refreshText.
		SliderView.showAsPercent = showAsPercent;
	}

	public int getSecond() {
		// value 0 gives index 255 and value 255 gives index 0.
		return secondTable[255 - value];
	}



	public void setValTvText(String text) {
		// The text stays until the next refreshText, which any value change triggers.
		valTv.setText(text);		
	}



	public void showControls(Boolean show) {
		if(show){
			// GONE takes the views out of the layout pass instead of just hiding them.
			valTv.setVisibility(View.VISIBLE);
			minusButton.setVisibility(View.VISIBLE);
			plusButton.setVisibility(View.VISIBLE);
		}else{
			valTv.setVisibility(View.GONE);
			minusButton.setVisibility(View.GONE);
			plusButton.setVisibility(View.GONE);
		}
		
	}



	public void setPercentColor(int percentColor) {
		percentPaint.setColor(percentColor);
		// The fill is only repainted on invalidate, so the new color needs this call to show.
		percentView.invalidate();
	}
	
	public int getPercentColor(){
		return percentPaint.getColor();
	}


}
