/*
 * Draws a vertical slider from two bitmaps: a background stretched to the view width, and a knob
 * whose width is a fraction of the view width and whose height keeps the knob bitmap's aspect
 * ratio. An int value, clamped to minVal..maxVal by touchValue and setValue, sets the knob's
 * vertical position, with minVal at the bottom and maxVal at the top. onSizeChanged and the
 * setters lay out the knob's horizontal edges and the background rectangle, onDraw derives the
 * knob's vertical edges from the value on every draw, and onMeasure sizes the view to the bitmaps'
 * proportions. Touches either drag the knob or jump it to the tapped point; those changes vibrate
 * on reaching an end and notify the listener, which setValue does not.
 */
package com.norlevio.android.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.norlevio.library.R;

@TargetApi(Build.VERSION_CODES.FROYO)
public class Newerbackupslider extends View {

	public static interface OnValueChangedListener {
		public void valueChanged(Newerbackupslider slider, int value);
    }
	
	// static values
	private static final Paint FILTERED_PAINT = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * Horizontal placement of the knob within the view width; any other number leaves the knob's
	 * left and right edges where they were.
	 */
	public static final int ALIGN_MIDDLE = 0;
	public static final int ALIGN_LEFT = 1;
	public static final int ALIGN_RIGHT = 2;
	private static final int DEFAULT_MIN_VALUE = 0;
	private static final int DEFAULT_MAX_VALUE = 255;

	// touch values
	private float y;
	/**
	 * During a knob drag, this is the finger's distance below the knob top, taken at ACTION_DOWN.
	 * After a tap on the background it is half the knob height, so later moves keep the knob
	 * centre under the finger.
	 */
	private float startY;	
	
	// values
	private int value = 0;
	private int minVal = DEFAULT_MIN_VALUE;
	private int maxVal = DEFAULT_MAX_VALUE;
	
	// objects
	private Vibrator vibrator;
	/**
	 * Background destination. Its left edge is never assigned and stays 0, and its vertical span
	 * comes from onSizeChanged or setBackBitmap.
	 */
	private final RectF backRect = new RectF();
	/**
	 * Knob destination: left and right come from the alignment code, top and bottom from onDraw
	 * using the current value.
	 */
	private final RectF knobRect = new RectF();
	
	// bitmaps
	private Bitmap background;
    private Bitmap knob;
    /**
     * Fractions of the stretched background height lying above the knob centre's highest point
     * (backMinPercent) and below its lowest point (backMaxPercent); the rest spans the knob's
     * travel.
     */
    private float backMinPercent;
    private float backMaxPercent;
    /**
     * Knob width as a fraction of the view width; the default 1 makes the knob as wide as the
     * view.
     */
    private float knobWidthPercent = 1f;
    private int knobAlign = ALIGN_MIDDLE;
    
    private OnValueChangedListener valueListener;
    
    public void setOnValueChangedListener(OnValueChangedListener listener) {
    	this.valueListener = listener;
    }
    
    // create new
    public Newerbackupslider(Context context, Bitmap backBitmap, float backMinPercent, float backMaxPercent, Bitmap knobBitmap,
    	float knobWidthPercentComparedToWidth) {
		super(context);
		this.vibrator = (Vibrator)this.getContext().getSystemService(Context.VIBRATOR_SERVICE);
		this.background = backBitmap;
		this.backMinPercent = backMinPercent;
		this.backMaxPercent = backMaxPercent;
		this.knob = knobBitmap;
		this.knobWidthPercent = knobWidthPercentComparedToWidth;
    }

    // layout
	public Newerbackupslider(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.vibrator = (Vibrator)this.getContext().getSystemService(Context.VIBRATOR_SERVICE);
		getAttributes(context, attrs);
	}
	
	public Newerbackupslider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.vibrator = (Vibrator)this.getContext().getSystemService(Context.VIBRATOR_SERVICE);
		getAttributes(context, attrs);
	}
	
	// read attributes
	private void getAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SliderView);
		this.knob = BitmapFactory.decodeResource(getResources(), a.getResourceId(R.styleable.SliderView_sliderKnobResource, 0));
		this.knobWidthPercent = a.getFloat(R.styleable.SliderView_sliderKnobWidthPercent, 1f);
		this.background = BitmapFactory.decodeResource(getResources(), a.getResourceId(R.styleable.SliderView_sliderBackgroundResource, 0));
		this.backMinPercent = a.getFloat(R.styleable.SliderView_sliderBackMinPercent, 0f);
		this.backMaxPercent = a.getFloat(R.styleable.SliderView_sliderBackMaxPercent, 0f);
		// The value is taken as given and not clamped into minVal..maxVal here; only later changes
		// made through touch or setValue are clamped.
		this.value = a.getInt(R.styleable.SliderView_sliderValue, DEFAULT_MIN_VALUE);
		this.minVal = a.getInt(R.styleable.SliderView_sliderMinValue, DEFAULT_MIN_VALUE);
		this.maxVal = a.getInt(R.styleable.SliderView_sliderMaxValue, DEFAULT_MAX_VALUE);
		a.recycle();
	}

	// create new
	public Newerbackupslider(
        Context context,
        int backgroundResourceId, 
        float backMinPercent, 
        float backMaxPercent, 
        int knobResourceId, 
        float knobWidthPercentComparedToWidth
	) {
		this(
	        context, 
			BitmapFactory.decodeResource(context.getResources(), backgroundResourceId), 
			backMinPercent, 
			backMaxPercent, 
			BitmapFactory.decodeResource(context.getResources(), knobResourceId),
			knobWidthPercentComparedToWidth
		);
	}

	// create new
	public Newerbackupslider(
        Context context,
        int backgroundResourceId, 
        float backMinPercent, 
        float backMaxPercent, 
        Bitmap knobBitmap,
        float knobWidthPercentComparedToWidth
	) {
		this(
	        context, 
			BitmapFactory.decodeResource(context.getResources(), backgroundResourceId), 
			backMinPercent, 
			backMaxPercent, 
			knobBitmap,
			knobWidthPercentComparedToWidth
		);
	}

	// create new
	public Newerbackupslider(
        Context context,
        int backgroundResourceId, 
        float backMinPercent, 
        float backMaxPercent, 
        Bitmap knobBitmap,
        float knobWidthPercentComparedToWidth,
        int startValue
	) {
		this(
	        context, 
			BitmapFactory.decodeResource(context.getResources(), backgroundResourceId), 
			backMinPercent, 
			backMaxPercent, 
			knobBitmap,
			knobWidthPercentComparedToWidth
		);
		// Assigned after the delegated constructor, with the default 0..255 range in force and no
		// clamping.
		this.value = startValue;
	}

	// create new
	public Newerbackupslider(Context context, 
        Bitmap backBitmap, 
        float backMinPercent, 
        float backMaxPercent, 
        int knobResourceId,
        float knobWidthPercentComparedToWidth
	) {
		this(
			context, 
			backBitmap, 
			backMinPercent, 
			backMaxPercent, 
			BitmapFactory.decodeResource(context.getResources(), knobResourceId),
			knobWidthPercentComparedToWidth
		);
	}

	// knob image resource
    public void setKnobResource(int resource) {
    	this.setKnobBitmap(BitmapFactory.decodeResource(this.getResources(), resource), this.knobWidthPercent);
    }

    // knob image resource
    public void setKnobResource(int resource, float knobWidthPercentComparedToWidth) {
    	this.setKnobBitmap(BitmapFactory.decodeResource(this.getResources(), resource), knobWidthPercentComparedToWidth);
    }

    // knob image
    public void setKnobBitmap(Bitmap bmp) {
    	this.setKnobBitmap(bmp, this.knobWidthPercent);
    }

    // knob image
    public void setKnobBitmap(Bitmap bmp, float knobWidthPercentComparedToWidth) {
    	// Only the knob's horizontal edges are recomputed here, from the current view width;
    	// before the first layout that width is 0 and onSizeChanged sets the edges later, while
    	// the vertical edges are rebuilt in onDraw.
    	this.knob = bmp;
    	this.knobWidthPercent = knobWidthPercentComparedToWidth;
		
    	// create knob rect
		float w = this.getWidth() * knobWidthPercentComparedToWidth;
		switch (this.knobAlign) {
			case ALIGN_MIDDLE:	// middle
				this.knobRect.left = (this.getWidth() - w) / 2f;
				this.knobRect.right = this.knobRect.left + w;
				break;
			case ALIGN_LEFT:	// left
				this.knobRect.left = 0;
				this.knobRect.right = this.knobRect.left + w;
				break;
			case ALIGN_RIGHT:	// right
				this.knobRect.right = this.getWidth();
				this.knobRect.left = this.knobRect.right - w;
				break;
		}
		
		this.invalidate();
    }
    
    // back background image
    public void setBackBitmap(int resource, float backMinPercent, float backMaxPercent) {
		this.backMinPercent = backMinPercent;
		this.backMaxPercent = backMaxPercent;
		this.background = BitmapFactory.decodeResource(this.getResources(), resource);
		
		// knob size
		float w = this.getWidth() * this.knobWidthPercent;
		float h = w / this.knob.getWidth() * this.knob.getHeight();	// rescale
		
		// calculate back rectangle; progressbar goes from bottom to top
		this.backRect.top = (h / 2f) - ((this.getHeight() - h) / (1f - backMaxPercent - backMinPercent)) * backMinPercent;
		this.backRect.bottom = this.backRect.top + (this.getHeight() - h) / (1f - backMaxPercent - backMinPercent); 
		this.backRect.right = this.getWidth();

		this.invalidate();
    }

    // calculate and assign new size for any view objects
    @Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// create knob rect
		float kw = w * this.knobWidthPercent;
		// Knob height follows the knob bitmap's aspect ratio at the scaled width; a 100x50 knob
		// drawn 60 wide gets height 30.
		float kh = kw / this.knob.getWidth() * this.knob.getHeight();	// rescale
		switch (this.knobAlign) {
			case ALIGN_MIDDLE:	// middle
				this.knobRect.left = (w - kw) / 2f;
				this.knobRect.right = this.knobRect.left + kw;
				break;
			case ALIGN_LEFT:	// left
				this.knobRect.left = 0;
				this.knobRect.right = this.knobRect.left + kw;
				break;
			case ALIGN_RIGHT:	// right
				this.knobRect.right = w;
				this.knobRect.left = this.knobRect.right - kw;
				break;
		}
		
		// calculate back rectangle; progressbar goes from bottom to top
		this.backRect.top = (kh / 2f) - ((h - kh) / (1f - backMaxPercent - backMinPercent)) * backMinPercent;
		this.backRect.bottom = this.backRect.top + (h - kh) / (1f - backMaxPercent - backMinPercent); 
		this.backRect.right = w;
	}

    @Override
	protected void onDraw(Canvas canvas) {
		float kh = this.getWidth() * this.knobWidthPercent / this.knob.getWidth() * this.knob.getHeight();	// rescale
		float h = this.getHeight() - kh;
		// The knob top moves from h at minVal up to 0 at maxVal. For example, height 200 and kh
		// 40 give h = 160, and value 51 of 255 puts the top at 128.
		this.knobRect.top = h * (1f - ((float)(this.value - this.minVal) / (float)(this.maxVal - this.minVal)));
		this.knobRect.bottom = this.knobRect.top + kh;
		this.backRect.right = this.getWidth();
		
		// draw back and knob
		canvas.drawBitmap(this.background, null, this.backRect, FILTERED_PAINT);
		canvas.drawBitmap(this.knob, null, this.knobRect, FILTERED_PAINT);
    }
	
	// fetch desired size
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int desiredWidth;
        int desiredHeight;
        
        // get desired size
        desiredWidth = this.background.getWidth();
        float kw = desiredWidth * this.knobWidthPercent;
		float kh = kw / this.knob.getWidth() * this.knob.getHeight();	// rescale
        desiredHeight = Math.round(this.background.getHeight() + kh - this.background.getHeight() * (backMaxPercent + backMinPercent));
        int width;
        int height;

        // Each branch keeps the desired aspect ratio for whichever side is not fixed; with width
        // EXACTLY 200 and height UNSPECIFIED, the example above gets height round(200 / 100 * 265)
        // = 530.
        switch(widthMode){
	        case MeasureSpec.EXACTLY:
	        	width = widthSize;
	        	switch(heightMode){
	    	        case MeasureSpec.EXACTLY:
	    	        	height = heightSize;
	    	        	break;
		        	case MeasureSpec.AT_MOST:
		        		height = Math.min((int) ((float)width / (float)desiredWidth * (float)desiredHeight), heightSize);
		        		break;
		        	default:
		        		height = Math.round((float)width / (float)desiredWidth * (float)desiredHeight);
		        		break;
	        	}
	        	break;
	        case MeasureSpec.AT_MOST:
	        	switch(heightMode){
	    	        case MeasureSpec.EXACTLY:
	    	        	height = heightSize;
	    	        	width = Math.min((int) ((float)height / (float)desiredHeight * (float)desiredWidth), widthSize);
	    	        	break;
		        	case MeasureSpec.AT_MOST:
		        		float wRatio = (float)desiredWidth / (float)desiredHeight;
		        		float mostRatio = (float)widthSize / (float)heightSize;
		        		// When the allowed box is relatively wider than the desired shape, height
		        		// is the limiting side and takes its full size; otherwise the full width
		        		// is used and the height follows from it.
		        		if(mostRatio>wRatio){
		        			height = heightSize;
		        			width = Math.min((int) ((float)height / (float)desiredHeight * (float)desiredWidth), widthSize);
		        		}
		        		else {
		        			width = widthSize;
		        			height = Math.min((int) ((float)width / (float)desiredWidth * (float)desiredHeight), heightSize);
		        		}
		        		break;
		        	default:
		        		width = widthSize;
		        		height = Math.round((float)width / (float)desiredWidth * (float)desiredHeight);
		        		break;
	        	}
	        	break;
	        default:
	        	switch(heightMode){
	    	        case MeasureSpec.EXACTLY:
	    	        	height = heightSize;
	    	        	width = Math.round((float)height / (float)desiredHeight * (float)desiredWidth);
	    	        	break;
		        	// With an unconstrained width, an AT_MOST height is used in full rather than
		        	// only as a limit.
		        	case MeasureSpec.AT_MOST:
		        		height = heightSize;
		        		width = Math.round((float)height / (float)desiredHeight * (float)desiredWidth);
		        		break;
		        	default:
		        		width = desiredWidth;
		        		height = desiredHeight;
		        		break;
	        	}
	        	break;
        }
        this.setMeasuredDimension(width, height);		
	}
	
	// fetch aspect ratio
	public float getAspectRatio() {
		// Width over height of the desired size that onMeasure computes, for example 100 / 265 in
		// the case worked there.
		int desiredWidth = this.background.getWidth();
        float kw = desiredWidth * this.knobWidthPercent;
		float kh = kw / this.knob.getWidth() * this.knob.getHeight();	// rescale
        int desiredHeight = Math.round(this.background.getHeight() + kh - this.background.getHeight() * (backMaxPercent + backMinPercent));
		return (float)desiredWidth / (float)desiredHeight;
	}	

	// align knob
	public void setKnobAlign(int align) {
		// Only knobRect's left and right change and no redraw is requested, so the new position
		// appears at the next draw.
		this.knobAlign = align;
		float w = this.getWidth() * this.knobWidthPercent;
		switch (align) {
			case ALIGN_MIDDLE:	// middle
				this.knobRect.left = (this.getWidth() - w) / 2f;
				this.knobRect.right = this.knobRect.left + w;
				break;
			case ALIGN_LEFT:	// left
				this.knobRect.left = 0;
				this.knobRect.right = this.knobRect.left + w;
				break;
			case ALIGN_RIGHT:	// right
				this.knobRect.right = this.getWidth();
				this.knobRect.left = this.knobRect.right - w;
				break;
		}
	}
	
	// touch event
    @Override
	public boolean onTouchEvent(MotionEvent event) {

		float kw = this.getWidth() * this.knobWidthPercent;
		float kh = kw / this.knob.getWidth() * this.knob.getHeight();	// rescale
		// Knob top at the current value, by the same mapping as onDraw; it is used to tell a press
		// on the knob from a press on the background.
		float top = (this.getHeight() - kh) * (1f - ((float)(this.value - this.minVal) / (float)(this.maxVal - this.minVal)));

		switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // touch down, check if we touched background or knob
				if (event.getY() >= top && event.getY() <= top + kh)
					this.knobTouch(event);
				else
					this.backTouch(event);
                break;
			// Every later event of the gesture goes to knobTouch, whichever part the press started
			// on, so moves reuse the startY set at ACTION_DOWN.
			default:
				this.knobTouch(event);
		}
		// Consuming every event keeps the rest of the gesture coming to this view.
		return true;
	}

    // touch back event
	private void backTouch(MotionEvent event) {
        float kw = this.getWidth() * this.knobWidthPercent;
		float kh = kw / this.knob.getWidth() * this.knob.getHeight();	// rescale
		float h = this.getHeight() - kh;
		
		// touched back background
		this.y = event.getY();
		// With height 200 and knob height 40, h is 160 and startY is 20. A tap at y 100 gives n =
		// 1 - 80 / 160 = 0.5, which for 0..255 becomes 0 + round(127.5) = 128.
		this.startY =  kh / 2f;
		
		// The knob centre is placed under the finger. Points beyond the ends give n outside 0..1,
		// which touchValue clamps.
		float n = 1f - ((this.y - this.startY) / h);
		// set value
		this.touchValue(this.minVal + Math.round((float)(this.maxVal - this.minVal) * n));
	}

    // touch knob event
	private void knobTouch(MotionEvent event) {
        float kw = this.getWidth() * this.knobWidthPercent;
		float kh = kw / this.knob.getWidth() * this.knob.getHeight();	// rescale
		float h = this.getHeight() - kh;
		// t is the knob's current top, the inverse of the value mapping used on move.
		float t = h - ((this.value - this.minVal) * h / (this.maxVal - this.minVal)); 
		
		// ACTION_UP and any other action match no case here and change nothing.
		switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // touch down, remember the finger's offset from the knob top
            	this.y = event.getY();
            	this.startY = event.getY() - t; 
            	break;
            case MotionEvent.ACTION_MOVE:
                this.y = event.getY();
                // Clamping y keeps the knob top (y - startY) within 0..h, so dragging past either
                // end pins the value at maxVal or minVal.
                if (this.y < 0 + this.startY)
                	this.y = 0 + this.startY;
				if (this.y > h + this.startY)
					this.y = h + startY;
            	// set value
            	this.touchValue(this.minVal + Math.round((float)(this.maxVal - this.minVal) * (1f - ((this.y - this.startY) / h))));
        }
	}

    // set value
	private void touchValue(int value) {
		
		// limit
		if (value < this.minVal)
			value = this.minVal;
		if (value > this.maxVal)
			value = this.maxVal;

		// set differently
		if (value != this.value) {
			
			// vibrate if we hit the max or min value
			if ((this.value < this.maxVal && value == this.maxVal) || (this.value > this.minVal && value == this.minVal))
				this.vibrator.vibrate(20);
			
			// The vibration check above compares against the old value, so it fires only on the
			// change that first reaches an end, not on every event while held there.
			this.value = value;
			
			// handler
			if (this.valueListener != null) {
				// Only changes made by touch reach the listener; setValue does not call it.
				this.valueListener.valueChanged(this, value);
			}
	
			// redraw
			this.invalidate();
		}
	}
	
	// new value (percentage)
	public void setValue(float percent) {
		// percent is a fraction, not 0..100. For example, 0.5 over 0..255 gives 0 + round(127.5) =
		// 128, and results outside the range are clamped by setValue(int).
		this.setValue(this.minVal + Math.round((float)(this.maxVal - this.minVal) * percent));
	}
	
	// new value (direct)
	public void setValue(int value) {
		
		// limit
		if (value < this.minVal)
			value = this.minVal;
		if (value > this.maxVal)
			value = this.maxVal;

		// set differently
		if (value != this.value) {
			// Unlike touchValue, there is no vibration and no listener call here.
			this.value = value;

			// redraw
			this.invalidate();
		}
	}
	
	// get value
	public int getValue() {
		return this.value;
	}
}
