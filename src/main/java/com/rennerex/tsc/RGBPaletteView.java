/*
 * Builds a colour picker from a circular palette image, a brightness bar with a draggable arrow,
 * and three R, G, B labels. A tap on the palette maps the touch point's angle and distance from
 * the centre to a base colour. That colour is stored in color and handed to the brightness bar.
 * The arrow's height sets percent, a 0..1 factor. getColor and updateText both scale the base
 * colour's channels by percent, and each change is reported to the listener with that scaled
 * colour.
 */
package com.rennerex.tsc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class RGBPaletteView extends RelativeLayout {
	
	/**
	 * Weight of the quadratic term F2 against the linear F1 in sugar_telit; at 0 the fade toward
	 * the rim is purely linear in the radius.
	 */
	private static final double EGYENLO_TERULETES_MODSZER_ARANYA = 0;
	/**
	 * Width in pixels of the outer band where a channel's minimum falls to 0, giving fully
	 * saturated colours.
	 */
	private static final int NUL_KOR_SAV = 30;
	private static final double ELFORG = 300;
	/**
	 * Within FEHER_KOR_SUGAR plus FEHER_KOR_SUGAR_ATMENET (17 px) of the centre, the minimum
	 * channel level is 1, so touches there map to white.
	 */
	private static final int FEHER_KOR_SUGAR = 10;
	private static final int FEHER_KOR_SUGAR_ATMENET = 7;
	private static final int SZIN_FELB_R = 255;
	private static final int SZIN_FELB_G = 255;
	private static final int SZIN_FELB_B = 255;
	
	/**
	 * Base colour picked on the palette, before percent is applied; getPaletteColor falls back to
	 * it when a touch maps to black.
	 */
	private int color = Color.WHITE;
	/**
	 * Brightness factor set by the arrow: 1 at the top of the bar, 0 at the bottom.
	 */
	float percent = 1;
	private boolean showCursor = false;
	/**
	 * Last palette point that produced a colour, in the palette's own coordinates; the cross is
	 * drawn there.
	 */
	private float x, y;
	private ImageView paletteView;
	private BrightnessSelectView selecter;
	private ImageView arrow;
	private final TextView valTv[] = new TextView[3];
	/**
	 * Shared by both arrow listeners: the strip stores the arrow's top in parent coordinates,
	 * while the arrow stores the grab point in its own coordinates.
	 */
	private float arrowY;
	private RelativeLayout valLayout;
	
	private Paint crossPaint = new Paint();
	private static final int crossLen = 8;
	private static final int crossDif = 2;
	
	public interface OnColorChangedListener {
		public void onColorChanged(int color);
	}
	private OnColorChangedListener onColorChangedListener;
	private int paletteSize;
	
	public void setOnColorChangedListener(OnColorChangedListener onColorChangedListener) {
		this.onColorChangedListener = onColorChangedListener;
	}

	public RGBPaletteView(Context context) {
		super(context);
		crossPaint.setColor(Color.BLACK);
		crossPaint.setStyle(Paint.Style.STROKE);
		crossPaint.setStrokeWidth(crossDif);
		
		//Draw the cross on palette
		this.paletteView = new ImageView(context) {
			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				// When the flag is off, the cross is skipped for this one pass and the flag is set
				// back. So the first draw before any tap shows nothing, and after hideCursor a
				// later redraw shows the cross again at the old point.
				if (showCursor) {
					// Four segments of length crossLen, each starting crossDif from (x, y), so the
					// centre stays clear; the 16 floats make 4 lines.
					canvas.drawLines(new float[] {
							x - crossLen - crossDif, y, x - crossDif, y,
							x + crossLen + crossDif, y, x + crossDif, y,
							x, y - crossLen - crossDif, x, y - crossDif,
							x, y + crossLen + crossDif, x, y + crossDif
						}, 0, 16, crossPaint);
				}
				else
					showCursor = true;
			}
			
		};
		
		
		//selected RGB value
		valLayout = new RelativeLayout(context);
		valLayout.setId(6);
		LayoutParams valLayoutLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		valLayoutLP.leftMargin = MainActivity.getXOnScreen(75, 1279);
		valLayoutLP.rightMargin = MainActivity.getXOnScreen(50, 1279);
		this.addView(valLayout, valLayoutLP);
		// Places the labels at left, centre and right, matching valTv[0], [1] and [2], which
		// updateText fills with R, G and B.
		int valAlign[] = new int[]{ALIGN_PARENT_LEFT, CENTER_HORIZONTAL, ALIGN_PARENT_RIGHT};
		for (int i = 0; i < valTv.length; i++) {
			valTv[i] = new TextView(context);
			valTv[i].setText("255");
			valTv[i].setGravity(Gravity.CENTER);
			valTv[i].setTypeface(null, Typeface.BOLD);
			valTv[i].setBackgroundColor(Color.BLACK);
			valTv[i].setTextSize(TypedValue.COMPLEX_UNIT_PX,  MainActivity.getYOnScreen(26, 717));
			valTv[i].setTextColor(Color.WHITE);
			LayoutParams lp = new LayoutParams(MainActivity.getXOnScreen(111, 1279), MainActivity.getYOnScreen(40, 721));
			lp.addRule(valAlign[i]);
			valLayout.addView(valTv[i], lp);
		}
				
		
		//Palette
		paletteView.setImageResource(R.drawable.rgb_palette);
		paletteView.setId(9);
		paletteView.setScaleType(ScaleType.FIT_START);
		paletteView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The palette is laid out square, so its height serves as the diameter for
				// getPaletteColor.
				paletteSize = v.getHeight();
				color = getPaletteColor(event.getX(), event.getY());
				updateText();
				if (onColorChangedListener != null) {
					onColorChangedListener.onColorChanged(getColor());
				}
				selecter.setColor(color);
				showCursor = true;
				// Redraws the palette so the cross moves to the x and y just stored by
				// getPaletteColor.
				v.invalidate();
				return true;
			}
			
		});
		// Side of the square palette: the larger of the two screen-scaled values.
		int paletteWidth = MainActivity.getXOnScreen(400, 1279);
		if (paletteWidth < MainActivity.getYOnScreen(400, 717))
			paletteWidth = MainActivity.getYOnScreen(400, 717);
		LayoutParams paletteLP = new LayoutParams(paletteWidth, paletteWidth);
		paletteLP.addRule(ALIGN_PARENT_BOTTOM);
		
		
		//Brightness
		selecter = new BrightnessSelectView(context, color);
		selecter.setId(10);
		LayoutParams selecterLP = new LayoutParams(MainActivity.getXOnScreen(15, 1279), LayoutParams.MATCH_PARENT);
		selecterLP.addRule(ALIGN_TOP, paletteView.getId());
		selecterLP.addRule(ALIGN_BOTTOM, paletteView.getId());
		selecterLP.addRule(RIGHT_OF, paletteView.getId());
		selecterLP.bottomMargin = selecterLP.topMargin = MainActivity.getYOnScreen(25, 717);
		selecterLP.leftMargin = MainActivity.getXOnScreen(15, 1279);
		this.addView(selecter, selecterLP);
		
		
		
		//** Arrow change with tap **
		View touchView = new View(context);
		touchView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int sliderH = arrow.getHeight();
				// The arrow's centre ranges from the bar's top to its bottom, so its top edge is
				// limited to those bounds less half its height.
				final float miny = selecter.getY() - sliderH / 2;
				final float maxy = selecter.getBottom() - sliderH / 2;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// The arrow is centred on the finger; touches come in this strip's
					// coordinates, the arrow is placed in the parent's.
					arrowY = v.getY() + event.getY() - sliderH / 2;
					if (arrowY < miny)
						arrowY = miny;
					else if (arrowY > maxy)
						arrowY = maxy;
					arrow.setY(arrowY);
					// Example: with miny 100 and maxy 300, an arrow at 250 gives (300 - 250) / 200
					// = 0.25.
					percent = (maxy - arrowY) / (maxy - miny);
					updateText();
					if (onColorChangedListener != null)
						onColorChangedListener.onColorChanged(getColor());
					break;
				case MotionEvent.ACTION_MOVE:
					// While arrowY still equals the arrow's top, arrow.getY() and arrowY cancel.
					// This then reduces to the DOWN formula, centring the arrow on the finger.
					float dy = event.getY() - arrowY;
					float sety = arrow.getY() + dy + v.getY() - sliderH / 2;
					if (sety < miny)
						sety = miny;
					else if (sety > maxy)
						sety = maxy;
					arrowY = sety;
					arrow.setY(sety);
					percent = (maxy - sety) / (maxy - miny);
					updateText();
					if (onColorChangedListener != null)
						onColorChangedListener.onColorChanged(getColor());
					break;
				}
				return true;
			}
		});
		RelativeLayout.LayoutParams touchLP = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		touchLP.addRule(ALIGN_TOP, paletteView.getId());
		touchLP.addRule(ALIGN_BOTTOM, paletteView.getId());
		touchLP.addRule(ALIGN_PARENT_RIGHT);
		this.addView(touchView, touchLP);
		
		//** Arrow can be change by slide it **
		arrow = new ImageView(context);
		arrow.setImageResource(R.drawable.rgbpaletta_csuszka);
		arrow.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int sliderH = arrow.getHeight();
				final float miny = selecter.getY() - sliderH / 2;
				final float maxy = selecter.getBottom() - sliderH / 2;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Touches come in the arrow's own coordinates, so this is the grab point
					// within the arrow.
					arrowY = event.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					// As the arrow moves with the finger, the event y drifts from the grab point
					// by the finger's motion. Adding that drift to the arrow's top keeps the grab
					// point under the finger.
					float dy = event.getY() - arrowY;
					float sety = arrow.getY() + dy;
					if (sety < miny)
						sety = miny;
					else if (sety > maxy)
						sety = maxy;
					arrow.setY(sety);
					percent = (maxy - sety) / (maxy - miny);
					updateText();
					if (onColorChangedListener != null)
						onColorChangedListener.onColorChanged(getColor());
					break;
				}
				return true;
			}
		});
		LayoutParams arrowLP = new LayoutParams(LayoutParams.WRAP_CONTENT, MainActivity.getYOnScreen(50, 717));
		arrowLP.addRule(ALIGN_TOP, paletteView.getId());
		arrowLP.addRule(ALIGN_LEFT, selecter.getId());
		arrowLP.leftMargin = MainActivity.getXOnScreen(10, 1279);
		this.addView(arrow, arrowLP);
		// Added last, so the palette is drawn above the full-width strip and gets touches before
		// it. The arrow, added after the strip, likewise takes touches over it.
		this.addView(paletteView, paletteLP);
	}

	/**
	 * Puts the arrow's centre at the bar's top, the percent 1 position; the labels and listener
	 * are not refreshed here.
	 */
	public void resetPercent() {
		percent = 1;
		arrow.setY(selecter.getY() - arrow.getHeight() / 2);
	}

	/**
	 * Example: base (200, 100, 0) at percent 0.5 gives (100, 50, 0).
	 */
	public int getColor() {
		int r = Math.round(Color.red(color) * percent);
		int g = Math.round(Color.green(color) * percent);
		int b = Math.round(Color.blue(color) * percent);
		return Color.rgb(r, g, b);
	}

	public void hideCursor() {
		showCursor = false;
		paletteView.invalidate();
	}
	
	public void updateText() {
		int r = Math.round(Color.red(color) * percent);
		int g = Math.round(Color.green(color) * percent);
		int b = Math.round(Color.blue(color) * percent);
		if (SliderView.isShowAsPercent()) {
			// Integer division truncates: a value of 100 shows as 100 * 100 / 255 = 39%.
			valTv[0].setText(String.format("%d%%", (r * 100 / 255)));
			valTv[1].setText(String.format("%d%%", (g * 100 / 255)));
			valTv[2].setText(String.format("%d%%", (b * 100 / 255)));
		} else {
			valTv[0].setText(String.format("%03d", r));
			valTv[1].setText(String.format("%03d", g));
			valTv[2].setText(String.format("%03d", b));
		}
	}
	
	/**
	 * Sets the base colour only; percent and the arrow stay as they are, and the listener is not
	 * called.
	 */
	public void setColor(int color) {
		this.color = color;
		selecter.setColor(color);
		updateText();
	}
	
	/**
	 * Maps a touch to a colour by its polar position around the palette's centre. The angle picks
	 * the hue, and the radius sets how far the weakest channel is lifted toward white.
	 */
	private int getPaletteColor(float x, float y) {
		double szog, sugar;
		int szin = 0;
		
		final double midX = x - paletteSize / 2.0;
		final double midY = y - paletteSize / 2.0;
		sugar = Math.sqrt(midX*midX+midY*midY);

		// Touches outside the inscribed circle leave szin at 0, which becomes black below and so
		// falls back to the current colour.
		if (sugar < paletteSize / 2) //Inside the palette circle
		{
			//Compute angle
			if (midY > 0) {
				// Screen y grows downward, so the angle runs clockwise from the +x axis.
				if (midX > 0)
					szog = Math.atan(midY / midX);
				else if (midX == 0)
					szog = Math.PI / 2;
				else
					szog = Math.PI - Math.atan(-midY / midX);
			} else {
				// For midY 0 and midX > 0 this yields 2π rather than 0.
				if (midX > 0)
					szog = 2 * Math.PI - Math.atan(-midY / midX);
				else if (midX == 0)
					szog = 3 * Math.PI / 2;
				else
					szog = Math.PI + Math.atan(midY / midX);
			}
	
			//Blue angle
			szog += 5 * Math.PI / 3;
			if (szog > 2 * Math.PI)
				szog -= 2 * Math.PI;
			// Example with paletteSize 400, touch at (380, 200): the angle 2π plus 5π/3 wraps to
			// 5π/3, which lies in (7π/6, 11π/6]. Blue is therefore the radius floor, here 0 since
			// the radius 180 is at least 170.
			double Blue = telit(szog, sugar);
	
			//Green angle
			double greenSzog = szog + Math.PI * 2 / 3;
			if (greenSzog > 2 * Math.PI)
				greenSzog -= 2 * Math.PI;
			// In the example, 5π/3 + 2π/3 wraps to π/3, inside the full band, so Green is 1.
			double Green = telit(greenSzog, sugar);
	
			//Red angle
			double redSzog = szog + Math.PI * 4 / 3;
			if (redSzog > 2 * Math.PI)
				redSzog -= 2 * Math.PI;
			// In the example, 3π wraps to π, halfway down the falling ramp, so Red is 0.5. The
			// result is (127, 255, 0).
			double Red = telit(redSzog, sugar);		
			
			
			//Compute Color
			szin = (int) (Blue * SZIN_FELB_B)
					+ ((int) (Green * SZIN_FELB_G) << 8) 
					+ ((int) (Red * SZIN_FELB_R) << 16);
		}
		// Also turns an outside touch's 0 into Color.BLACK, which the check below catches.
		szin = szin | 0xFF000000; //make the color opaque
		//If no color select
		if (szin == Color.BLACK) {
			// A black result keeps the previous colour and leaves the cross where it was.
			szin = color;
		} else {
			this.x = x;
			this.y = y;
		}
		
		return szin;
	}
	
	/**
	 * Intensity of one channel at angle szog: 1 over (π/6, 5π/6] and the radius floor over (7π/6,
	 * 11π/6], with linear 60° ramps between. The rising ramp spans the wrap: it goes from the
	 * floor at 11π/6 to halfway at 2π and to 1 at π/6. The three channels read this at angles 120°
	 * apart.
	 */
	private double telit(double szog, double sug)
	//kiszamolja a telitettseget egy szg pozicioban
	{
		double ret = 0;

		if ((szog > Math.PI / 6) && (szog <= 5 * Math.PI / 6)) //full intensity
			ret = 1;
		else if ((szog > 5 * Math.PI / 6) && (szog <= Math.PI + Math.PI / 6)) //falling transition
		{
			ret = sugar_telit(sug)
					+ (1 - sugar_telit(sug)) * (Math.PI + Math.PI / 6 - szog) / (Math.PI / 3);
		} else if ((szog > Math.PI + Math.PI / 6)
				&& (szog <= 2 * Math.PI - Math.PI / 6)) //minimum intensity
		{
			ret = sugar_telit(sug);
		} else if ((szog > 2 * Math.PI - Math.PI / 6) && (szog <= 2 * Math.PI)) //rising transition
		{
			ret = sugar_telit(sug) + (1 - sugar_telit(sug)) * (szog - (2
					* Math.PI - Math.PI / 6)) / (Math.PI / 3);
		} else if ((szog > 0) && (szog <= Math.PI / 6)) //rising transition
		{
			ret = sugar_telit(sug) + (1 - sugar_telit(sug)) * (Math.PI / 6 + szog) / (Math.PI / 3);
		}

		return ret;
	}

	/**
	 * Floor for a channel's intensity by radius: 1 near the centre, 0 in the outer NUL_KOR_SAV
	 * band, and linear in between. Example with paletteSize 400 and radius 100: (200 - 100 - 30) /
	 * (200 - 47) = 70/153, about 0.46, so the weakest channel is about 116.
	 */
	private double sugar_telit(double sugar)
	//Megadja a telitettseget a sugar fuggvenyeben
	{
		double F1, F2;
		double telit;

		if (sugar <= FEHER_KOR_SUGAR + FEHER_KOR_SUGAR_ATMENET) //a feher rez elhagyasa
		{
			if (sugar <= FEHER_KOR_SUGAR) {
				F1 = 1.0;
				F2 = 1.0;
			} else {
				F1 = 1.0;
				F2 = 1.0;
			}
		} else if (sugar >= (paletteSize / 2.0 - NUL_KOR_SAV)) //a kor ala eso reszeket jelentik
		{
			F1 = 0;
			F2 = 0;
		} else //a kor kozotti valodi szinek
		{
			F1 = ((paletteSize / 2.0 - sugar - NUL_KOR_SAV)) / (paletteSize / 2.0
					- FEHER_KOR_SUGAR - FEHER_KOR_SUGAR_ATMENET - NUL_KOR_SAV);
			F2 = ((Math.pow(paletteSize / 2.0 - NUL_KOR_SAV, 2)) - (Math.pow(
					sugar, 2)))
					/ (Math.pow(paletteSize / 2.0 - NUL_KOR_SAV, 2));
		}

		// With the weight at 0, only the linear F1 counts.
		telit = F1 * (1 - EGYENLO_TERULETES_MODSZER_ARANYA) + F2
				* EGYENLO_TERULETES_MODSZER_ARANYA;

		return telit;
	}

}
