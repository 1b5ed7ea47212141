/*
 * Draws an image button that switches among four drawables by pressed and selected state and
 * paints a white, bold, centred text label over the image. The constructor stores the four
 * resource ids before Initialize builds the selector from them, and setText redraws the label.
 */
package com.rennerex.tsc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageView;

public class myButton extends ImageView {

	public myButton(Context context, int resOn, int resOff, int onPressed,
			int offPressed, String text) {
		super(context);
		this.text = text;
		this.resOn = resOn;
		this.resOff = resOff;
		this.onPressed = onPressed;
		this.offPressed = offPressed;
		// Field initializers such as selector run before this body, so selector already exists
		// when Initialize fills it.
		Initialize();
	}

	/*
	 * Selector for the image states.
	 */
	private final StateListDrawable selector = new StateListDrawable();
	private String text;
	private int resOn, resOff, onPressed, offPressed;

	/**
	 * StateListDrawable uses the first state set that matches, so pressed-and-selected is added
	 * before pressed or selected alone, and the empty set comes last as the fallback.
	 */
	private void Initialize() {
		selector.addState(new int[] { android.R.attr.state_pressed,
				android.R.attr.state_selected }, getResources().getDrawable(
				this.onPressed));
		selector.addState(new int[] { android.R.attr.state_pressed },
				getResources().getDrawable(this.offPressed));
		selector.addState(new int[] { android.R.attr.state_selected },
				getResources().getDrawable(this.resOn));
		selector.addState(new int[] {}, getResources().getDrawable(this.resOff));

		// Make this Element Clickable
		this.setClickable(true);

		// Set Image Selector
		this.setImageDrawable(selector);
		this.setScaleType(ImageView.ScaleType.FIT_XY);

		// Create Text Paint
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.WHITE);
		textPaint.setFakeBoldText(true);
	}

	private Paint textPaint;
	private final Rect bounds = new Rect();

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int w = this.getWidth();
		final int h = this.getHeight();
		textPaint.setTextSize(22.0f);
		textPaint.getTextBounds(this.text, 0, this.text.length(), bounds);
		// Centres the label: x is (w minus text width) / 2, and the baseline sits half the
		// leftover height down plus the text height. For a 200x80 view and 60x16 text, that gives
		// x = 70, y = 48.
		canvas.drawText(text, (w - bounds.width()) / 2.0f, (h - bounds.height())
				/ 2.0f + bounds.height(), textPaint);
	}

	public void setText(String text) {
		this.text = text;
		// invalidate makes onDraw run again with the new text.
		invalidate();
	}

	public String getText() {
		return this.text;
	}

}
