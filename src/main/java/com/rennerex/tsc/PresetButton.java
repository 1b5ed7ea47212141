/*
 * Draws a lighting preset as colored rectangles over a clickable selector image. Each channel is
 * kept in its own Paint; setters change a paint and call invalidate, and onDraw shows either an
 * RGB-amber-white swatch or, in dimmer mode, one gray stripe per channel level.
 */
package com.rennerex.tsc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

public class PresetButton extends ImageView
{
	private final Paint rgbPaint = new Paint();
	private final Paint amberPaint = new Paint();
	private final Paint whitePaint = new Paint();
	private boolean displayAsDimmer = false;
	private int dimmerLength = 5;
	
	
	public PresetButton(Context context, int rgb, int amber, int white)
	{
		super(context);
		rgbPaint.setColor(rgb);
		// Amber is kept as red at the level and green at half of it, so 200 becomes rgb(200, 100,
		// 0); getAmber reads the red channel back.
		amberPaint.setColor(Color.rgb(amber,amber/2,0));
		whitePaint.setColor(Color.rgb(white,white,white));
		setScaleType(ScaleType.FIT_XY);
		setClickable(true);
		setImageResource(R.drawable.preset_selector);
	}
	
	public PresetButton(Context context, int[] colors)
	{
		super(context);
		setColor(colors);
		setScaleType(ScaleType.FIT_XY);
		setClickable(true);
		setImageResource(R.drawable.preset_selector);
	}
	
	public void setDimmerLength(int l)
	{
		dimmerLength = l;
		invalidate();
	}
	
	public void setDisplayAsDimmer(boolean enabled)
	{
		displayAsDimmer = enabled;
		invalidate();
	}
	
	public int getAmber()
	{
		return Color.red(amberPaint.getColor());
	}
	
	public void setAmber(int amber)
	{
		amberPaint.setColor(Color.rgb(amber,amber/2,0));
		invalidate();
	}
	
	public int getWhite()
	{
		// White is kept as an equal gray, so any one channel gives the level back.
		return Color.blue(whitePaint.getColor());
	}
	
	public void setWhite(int white)
	{
		whitePaint.setColor(Color.rgb(white,white,white));
		invalidate();
	}	
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		float width = getWidth();
		float height = getHeight();
		// Insets scale with the width: at 108 pixels the border is 7 and the gap between areas is
		// 2.7.
		float bg_padding = width * 7f / 108f;
		float min_padding = width * 5f / 200f;
		height-=bg_padding*2;
		width-=bg_padding*2;
		if(displayAsDimmer)
		{
			// Levels in order red, green, blue, amber, white; stripe i is drawn in the gray of
			// level i.
			int[] colors = new int[] {Color.red(rgbPaint.getColor()),Color.green(rgbPaint.getColor()),Color.blue(rgbPaint.getColor()),Color.red(amberPaint.getColor()),Color.blue(whitePaint.getColor())};
			for(int i = 0; i < dimmerLength; i++)
			{
				dimmerPaint.setColor(getWhiteFrom(colors[i]));
				canvas.drawRect(bg_padding, bg_padding+height/dimmerLength*i, getWidth()-bg_padding, bg_padding+(height/dimmerLength*(i+1))-min_padding,dimmerPaint);				
			}
		}
		else
		{
			// RGB fills the top two thirds; the bottom third splits into amber on the left and
			// white on the right, with gaps between areas.
			canvas.drawRect(bg_padding, bg_padding, getWidth()-bg_padding, bg_padding+height/3f*2f-min_padding, rgbPaint);
			canvas.drawRect(bg_padding, bg_padding+height/3f*2f+min_padding, width/2f+bg_padding-min_padding, getHeight()-bg_padding, amberPaint);
			canvas.drawRect(width/2f+bg_padding+min_padding, bg_padding+height/3f*2f+min_padding, getWidth()-bg_padding, getHeight()-bg_padding, whitePaint);
		}		
	}
	
	Paint dimmerPaint = new Paint();
	private static int getWhiteFrom(int value)
	{
		return Color.rgb(value, value, value);
	}
	
	public void setRGB(int color)
	{		
		rgbPaint.setColor(color);
		invalidate();		
	}
	
	public int getRGB()
	{		
		return rgbPaint.getColor();
		
	}
	
	
	/**
	 * Values in order red, green, blue, amber, white, matching what getColorArray returns.
	 */
	public void setColor(int[] colors)
	{
		rgbPaint.setColor(Color.rgb(colors[0], colors[1], colors[2]));
		amberPaint.setColor(Color.rgb(colors[3],colors[3]/2,0));
		whitePaint.setColor(Color.rgb(colors[4],colors[4],colors[4]));		
		invalidate();
	}
	
	public int[] getColorArray()
	{
		int rgb = rgbPaint.getColor();
		int[] colors = new int[] {Color.red(rgb), Color.green(rgb), Color.blue(rgb), getAmber(), getWhite()};
		return colors;
	}
}
