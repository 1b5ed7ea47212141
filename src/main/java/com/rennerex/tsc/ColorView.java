/*
 * Shows a colour preview for a zone as filled rectangles inset 2 px on a black background. A
 * five-slot array holds red, green, blue, amber and white, or one level per channel for dimmer
 * types. Setters update the slots and redraw, and onDraw picks the rectangle layout by type. RGBAW
 * gets a half for RGB and a quarter each for amber and white; RGBA and RGBW are split in halves;
 * RGB fills the whole view.
 */
package com.rennerex.tsc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.Arrays;

public class ColorView extends View {

	/**
	 * Slot order: 0 red, 1 green, 2 blue, 3 amber, 4 white; dimmer types use the slots as
	 * per-channel levels.
	 */
	private int color[] = new int[5];
	private int type = Zone.TYPE_RGBAW;
	private final Paint paint;

	public ColorView(Context context, int type) {
		super(context);
		this.type = type;
		paint = new Paint();
		setBackgroundColor(Color.BLACK);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int h = this.getHeight();
		int w = this.getWidth();
		switch( type ) {
		case Zone.TYPE_RGBAW:
			paint.setColor(Color.rgb(color[0], color[1], color[2]));
			canvas.drawRect(2, 2, w / 2f - 2, h - 2, paint);
			// Amber is previewed as full red with half green, so an amber of 200 is painted as
			// rgb(200, 100, 0).
			paint.setColor(Color.rgb(color[3], color[3] / 2, 0));
			canvas.drawRect(w / 2f + 2, 2, 3.f * w / 4f - 2, h - 2, paint);
			paint.setColor(Color.rgb(color[4], color[4], color[4]));
			canvas.drawRect(3.f * w / 4f + 2, 2, w - 2, h - 2, paint);
			break;
		case Zone.TYPE_RGBA:
			paint.setColor(Color.rgb(color[0], color[1], color[2]));
			canvas.drawRect(2, 2, w / 2f - 2, h - 2, paint);
			paint.setColor(Color.rgb(color[3], color[3] / 2, 0));
			canvas.drawRect(w / 2f + 2, 2, w - 2, h - 2, paint);
			break;
		case Zone.TYPE_RGBW:
			paint.setColor(Color.rgb(color[0], color[1], color[2]));
			canvas.drawRect(2, 2, w / 2f - 2, h - 2, paint);
			paint.setColor(Color.rgb(color[4], color[4], color[4]));
			canvas.drawRect(w / 2f + 2, 2, w - 2, h - 2, paint);
			break;
		case Zone.TYPE_RGB:
			paint.setColor(Color.rgb(color[0], color[1], color[2]));
			canvas.drawRect(2, 2, w - 2, h - 2, paint);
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
			float len = Zone.getLengthForType(type);
			// For five channels on a 100 px view: width = (100 - 12) / 5 = 17.6, and the starts
			// are 2 + i*98/5, giving 2, 21.6, 41.2 and so on, leaving a gap of about 2 px between
			// bars.
			float width = (w - 2 * (len + 1)) / len;
			for (int i = 0; i < color.length; i++) {
				float start = 2 + i * (w - 2) / len;
				paint.setColor(Color.rgb(color[i], color[i], color[i]));
				canvas.drawRect(start, 2, start + width, h - 2, paint);
			}
			break;

		}

	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// The rectangles are inset by 2 px, so the background shows as a border, yellow while
		// selected and black otherwise.
		setBackgroundColor(selected ? Color.YELLOW : Color.BLACK);
	}

	public void setRGB( int r, int g, int b ) {
		color[0] = r;
		color[1] = g;
		color[2] = b;
		invalidate();
	}

	public void setRGB( int rgb ) {
		setRGB(Color.red(rgb), Color.green(rgb), Color.blue(rgb));
	}

	public void setRGBAW( int r, int g, int b, int amber, int white ) {
		setRGBAW( new int[] { r, g, b, amber, white } );
	}

	public void setRGBAW( int[] color ) {
		// Copies as many entries as the given array holds, so it may be shorter than five but not
		// longer.
		System.arraycopy( color, 0, this.color, 0, color.length );
		invalidate();
	}

	public void setRed(int value) {
		// Masking off the low byte compares only the type family; in the dimmer 1 family a single
		// value fills all five slots, so every bar shows the same level.
		if (( getType() & 0xff00) == Zone.TYPE_DIMMER_1_ID ) {
			for( int i = 0; i < color.length; i++ )
				color[i] = value;
		}
		else
			color[0] = value;
		invalidate();
	}


	public void setGreen(int value) {
		color[1] = value;
		invalidate();
	}


	public void setBlue(int value) {
		color[2] = value;
		invalidate();
	}


	public void setAmber(int value) {
		color[3] = value;
		invalidate();
	}


	public void setWhite(int value) {
		color[4] = value;
		invalidate();
	}


	public int getRed() {
		return color[0];
	}


	public int getGreen() {
		return color[1];
	}


	public int getBlue() {
		return color[2];
	}

	public int getRGB() {
		// Combines only the red, green and blue slots into an opaque colour; amber and white are
		// left out.
		return Color.rgb(color[0], color[1], color[2]);
	}

	public int getAmber() {
		return color[3];
	}


	public int getWhite() {
		return color[4];
	}

	public int[] getColorArray() {
		// Returns a copy, so callers cannot change the view's slots without going through a setter
		// and its redraw.
		return Arrays.copyOf(color, color.length);
	}
}
