package com.rennerex.tsc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

/**
 * The brightness strip beside the color wheel: a vertical gradient from the selected color at
 * the top (percent 1) to black at the bottom (percent 0).
 */
public class BrightnessSelectView extends View {

	private int color;
	private final Paint paint = new Paint();

	public BrightnessSelectView(Context context, int color) {
		super(context);
		this.color = color;
	}

	public void setColor(int color) {
		this.color = color;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setShader(new LinearGradient(0, 0, 0, getHeight(), color, Color.BLACK, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
	}
}
