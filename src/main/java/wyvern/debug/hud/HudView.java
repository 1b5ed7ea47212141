/*
 * View that keeps the latest 50 log lines, each with a color, and draws them newest first from the
 * top, wrapping long lines. The log methods append while holding the object's lock, drop the
 * oldest entries beyond 50, and call postInvalidate so they work from any thread. onDraw holds the
 * same lock while it reads the list.
 */
package wyvern.debug.hud;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import wyvern.debug.IDebugLog;

public class HudView 
	extends View
	implements IDebugLog
{

	/**
	 * A null text is stored as "null", so onDraw can always take its length.
	 */
	private class LogLine {
		
		private int color;
		private String text;
		public LogLine(int color, String text) {
			this.color = color;
			if (text == null) {
				this.text = "null";
			}
			else
				this.text = text;
		}
		
		public String toString() 
		{
			return text;
		}
	}
	
	private List<LogLine> lines;
	private Paint paint;
	
	public HudView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		lines = new ArrayList<LogLine>(64);
		paint = new Paint();
	}

	public HudView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		lines = new ArrayList<LogLine>(64);
		paint = new Paint();
	}

	public HudView(Context context) 
	{
		super(context);
		lines = new ArrayList<LogLine>(64);
		paint = new Paint();
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected synchronized void onDraw(Canvas canvas) 
	{
		float height = getHeight();
		float width = getWidth();
		float indent = width / 20.0f;
		// Continuation lines start at indent, so they get the width minus that indent. For
		// example, width 400 gives an indent of 20 and 380 pixels for wrapped parts.
		float maxIndentWidth = width - indent;
		float lh = paint.getTextSize();
		// The first baseline sits one text size below the top so the glyphs of the first line are
		// not cut off.
		float y = lh;
		int currentColor = paint.getColor();
		for (int i = lines.size() - 1; i >= 0; --i) 
		{
			LogLine l = lines.get(i);
			if (currentColor != l.color)
				paint.setColor(currentColor = l.color);
			String s = l.text;
			int len = s.length();
			// first part of the line starts at the left edge
			int j = paint.breakText(s, true, width, null);
			canvas.drawText(s, 0, j, 0.0f, y, paint);
			y += lh;
			// remaining parts are indented
			while (j < len) 
			{
				// breakText returns a count starting from j, so j is added to get the end index.
				int newindex = paint.breakText(s, j, len, true, maxIndentWidth, null) + j;
				canvas.drawText(s, j, newindex, indent, y, paint);
				y += lh;
				// Drawing stops as soon as the baseline passes the bottom edge, so no older lines
				// are drawn.
				if (y > height)
					return;
				j = newindex;
			}
		}
	}

	/* (non-Javadoc)
	 * @see wyvern.debug.IDebugLog#log(java.lang.String)
	 */
	@Override
	public synchronized void log(String message) 
	{
		lines.add(new LogLine(Color.WHITE, message));
		// Entries are removed from the front, the oldest end, until at most 50 remain.
		while (lines.size() > 50)
			lines.remove(0);
		postInvalidate();
	}

	/* (non-Javadoc)
	 * @see wyvern.debug.IDebugLog#log(java.lang.Throwable)
	 */
	@Override
	public synchronized void log(Throwable exc) 
	{
		int location = lines.size();
		// Every entry is inserted at the same index, which pushes earlier ones after it. With
		// frames f0 and f1 the list ends f1, f0, message. onDraw works from the end, so the
		// message appears above f0 and f1 in stack order.
		lines.add(location, new LogLine(Color.RED, exc.getMessage()));
		StackTraceElement[] elements = exc.getStackTrace();
		for (StackTraceElement ste : elements) 
			lines.add(location, new LogLine(Color.RED, ste.toString()));
		while (lines.size() > 50)
			lines.remove(0);
		postInvalidate();
	}
	
	public synchronized void log(int color, String message) 
	{
		lines.add(new LogLine(color, message));
		while (lines.size() > 50)
			lines.remove(0);
		postInvalidate();
	}
}
