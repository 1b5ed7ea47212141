/*
 * Draws a row of numeric channel values, one equal-width column per channel of the zone type. Each
 * value is shown either raw (0–255) or as a percentage, following SliderView's global setting. The
 * values sit in a five-slot array filled by setValues or setValue, and each setter or a type
 * change triggers a redraw.
 */
package com.rennerex.tsc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class ChannelValueView extends View {

	private int type = Zone.TYPE_RGBAW;
	int[] values = new int[5];
	private final Paint paint;

	public ChannelValueView(Context context, int type) {
		super(context);
		this.type = type;
		paint = new Paint();
		paint.setColor(Color.WHITE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int w = this.getWidth();
		int h = this.getHeight();

		int typeLen = Zone.getLengthForType(type);
		// Integer division, so a width of 100 with 3 channels gives columns of 33 px and a little
		// unused space at the right.
		float textWidth = w/typeLen;
		// The text size equals the view height, and the text is drawn with its baseline at the
		// bottom edge.
		paint.setTextSize(h);
		float tw;
		int[] valueIndex = new int[5];
		valueIndex[0] = 0;
		valueIndex[1] = 1;
		valueIndex[2] = 2;
		valueIndex[3] = 3;
		valueIndex[4] = 4;
		// for this type the fourth column shows the white channel
		if( type== Zone.TYPE_RGBW )
			valueIndex[3] = 4;

		for( int i = 0; i < typeLen; i++ ) {
			paint.setTextScaleX(1);
			int val;
			// Percent mode rounds the scaled value: 128 becomes 128/255*100 = 50.2, which rounds
			// to 50.
			if( SliderView.isShowAsPercent() )
				val = Math.round(values[valueIndex[i]]/255f*100f);
			else
				val = values[valueIndex[i]];
			tw = paint.measureText(""+val);
			// Text wider than its column is squeezed horizontally to fit and drawn from the
			// column's left edge; narrower text is centred.
			if( tw > textWidth ) {
				paint.setTextScaleX(textWidth/tw);
				canvas.drawText(""+val, i*textWidth, h, paint);
			}
			else {
				canvas.drawText(""+val, (float)i*textWidth+(textWidth-tw)/2f, h, paint);
			}
		}
	}

	public void setValues( int[] values ) {
		// Exactly five entries are copied, so the source array must hold at least five.
		System.arraycopy( values, 0, this.values, 0, this.values.length );
		invalidate();
	}

	public void setValue( int i, int value ) {
		values[i] = value;
		invalidate();
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
		invalidate();
	}
}
