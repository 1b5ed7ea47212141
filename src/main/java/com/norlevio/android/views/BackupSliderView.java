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

/**
 * A vertical slider: maxVal puts the knob at the top and minVal at the bottom. The knob is scaled
 * to a fraction of the view width and keeps its bitmap's aspect ratio. Background and knob must be
 * set before measuring or drawing.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class BackupSliderView extends View {
	
    /**
     * Values for setAlign. Any other value leaves the knob's horizontal position unchanged.
     */
    public final static int ALIGN_MIDDLE = 0;
    public final static int ALIGN_LEFT = 1;

	private final static int DEFAULT_MIN_VALUE = 0;
	private final static int DEFAULT_MAX_VALUE = 255;
	
	private int value = 0;

	private int minVal = DEFAULT_MIN_VALUE;
	private int maxVal = DEFAULT_MAX_VALUE;
	
	private final RectF knobRect = new RectF();
	private final RectF backRect = new RectF();

	private Bitmap background;
	private Bitmap knob;
	private float knobWidthPercent = 1.0f;
	/**
	 * Fractions of the background bitmap, at its top and at its bottom, that reach past the
	 * knob-centre travel. Their sum must stay below 1.
	 */
	private float backMinPercent;
	private float backMaxPercent;
	
	private float y;
	private float startY;

	private OnValueChangedListener valueListener; 
	
	/**
	 * The end-stop pulse in setValue needs the VIBRATE permission.
	 */
	private Vibrator vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
	
	private int align = ALIGN_MIDDLE;
	
	/**
	 * Shared by all instances; the filter flag smooths the scaled bitmaps.
	 */
	private static final Paint FILTERED_PAINT = new Paint(Paint.FILTER_BITMAP_FLAG);

	public BackupSliderView(Context context, Bitmap backBitmap, float backMinPercent, float backMaxPercent, Bitmap knobBitmap, float knobWidthPercentComparedToWidth) {
		super(context);
		background = backBitmap;
		this.backMinPercent = backMinPercent;
		this.backMaxPercent = backMaxPercent;
		knob = knobBitmap; 
		knobWidthPercent = knobWidthPercentComparedToWidth;
	}
    
    public BackupSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getAttributes(context,attrs);
    }

    public BackupSliderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getAttributes(context,attrs);
    }
    
    private void getAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SliderView);
        knob = BitmapFactory.decodeResource(getResources(), a.getResourceId( R.styleable.SliderView_sliderKnobResource, 0));
        knobWidthPercent = a.getFloat(R.styleable.SliderView_sliderKnobWidthPercent, 1.0f);
        background = BitmapFactory.decodeResource(getResources(), a.getResourceId( R.styleable.SliderView_sliderBackgroundResource, 0));
        backMinPercent = a.getFloat(R.styleable.SliderView_sliderBackMinPercent, 0.0f);
        backMaxPercent = a.getFloat(R.styleable.SliderView_sliderBackMaxPercent, 0.0f);
        // Attribute values are not clamped here; the first setValue clamps them.
        value = a.getInt(R.styleable.SliderView_sliderValue, 0);
        minVal = a.getInt(R.styleable.SliderView_sliderMinValue, DEFAULT_MIN_VALUE);
        maxVal = a.getInt(R.styleable.SliderView_sliderMaxValue, DEFAULT_MAX_VALUE);
        a.recycle();
    }

    public BackupSliderView(Context context, int backgroundResourceId, float backMinPercent, float backMaxPercent, int knobResourceId, float knobWidthPercentComparedToWidth) {
		this(context, BitmapFactory.decodeResource(context.getResources(), backgroundResourceId),
                backMinPercent, backMaxPercent, BitmapFactory.decodeResource(context.getResources(), knobResourceId),
                knobWidthPercentComparedToWidth);
	}

	public BackupSliderView(Context context, int backgroundResourceId, float backMinPercent, float backMaxPercent, Bitmap knobBitmap, float knobWidthPercentComparedToWidth) {
		this(context, BitmapFactory.decodeResource(context.getResources(), backgroundResourceId),
                backMinPercent, backMaxPercent, knobBitmap, knobWidthPercentComparedToWidth);
	}

    public BackupSliderView(Context context, int backgroundResourceId, float backMinPercent, float backMaxPercent, Bitmap knobBitmap, float knobWidthPercentComparedToWidth, int startValue) {
        this(context, BitmapFactory.decodeResource(context.getResources(), backgroundResourceId),
        backMinPercent, backMaxPercent, knobBitmap, knobWidthPercentComparedToWidth);
        value = startValue;
    }

	public BackupSliderView(Context context, Bitmap backBitmap, float backMinPercent, float backMaxPercent, int knobResourceId, float knobWidthPercentComparedToWidth) {
		this(context, backBitmap, backMinPercent, backMaxPercent,
                BitmapFactory.decodeResource(context.getResources(), knobResourceId), knobWidthPercentComparedToWidth);
	}

    /**
     * Set the OnValueChangedListener to get the events of changes
     * @param listener Instance for receiving events of change
     */
    public void setOnValueChangedListener(OnValueChangedListener listener) {
		valueListener = listener;
	}
	
	/**
	 * Set knob resource to the slider
	 * @param resource Resource identification of the knob image
	 */
	public void setKnobResource(int resource) {
		setKnobBitmap(BitmapFactory.decodeResource(getResources(), resource), knobWidthPercent);
	}
	
	/**
	 * Set knob resource and the width-percentage to the slider
	 * @param resource Resource identification of the knob image
	 * @param knobWidthPercentComparedToWidth Relation between the width of the slider and the width of the knob.
	 * 		  The value is 0. to 1.
	 */
	public void setKnobResource(int resource, float knobWidthPercentComparedToWidth) {
		setKnobBitmap(BitmapFactory.decodeResource(getResources(), resource), knobWidthPercentComparedToWidth);
	}
	
	/**
	 * Set knob bitmap to the slider
	 * @param bmp Bitmap image of the knob image
	 */
	public void setKnobBitmap(Bitmap bmp) {
		setKnobBitmap(bmp, knobWidthPercent);
	}

	/**
	 * Set knob bitmap and the width-percentage to the slider
	 * @param bmp Bitmap image of the knob image
	 * @param knobWidthPercentComparedToWidth Relation between the width of the slider and the width of the knob.
	 * 		  The value is 0. to 1.
	 */
	public void setKnobBitmap(Bitmap bmp, float knobWidthPercentComparedToWidth) {
		knob = bmp;
        knobWidthPercent = knobWidthPercentComparedToWidth;
		// Only the horizontal span is set here; top and bottom are recomputed in every onDraw.
		// Before layout getWidth() is 0, so onSizeChanged sets it again. The background band
		// follows the new knob height, as in onSizeChanged.
		float w = getWidth() * knobWidthPercentComparedToWidth;
		float kh = w / bmp.getWidth() * bmp.getHeight();
		float b = (getHeight() - kh) / (1.0f - backMaxPercent - backMinPercent);
		backRect.top = kh / 2 - backMinPercent * b;
		backRect.bottom = backRect.top + b;
		switch (align) {
		case ALIGN_MIDDLE:
			knobRect.left = (getWidth() - w) / 2;
			knobRect.right = knobRect.left + w;
			break;
		case ALIGN_LEFT:
			knobRect.left = 0;
			knobRect.right = knobRect.left + w;
			break;
		}
		invalidate();
	}
	
	/**
	 * Set back resource and percentages
	 * @param resource Resource identification of the back image
	 * @param bMinPerc Relation between minimum value and height of the slider
	 * @param bMaxPerc Relation between maximum value and height of the slider
	 */
	public void setBackBitmap(int resource, float bMinPerc, float bMaxPerc) {
		backMinPercent = bMinPerc;
		backMaxPercent = bMaxPerc;
		background = BitmapFactory.decodeResource(getResources(), resource);
		// Uses the same placement as onSizeChanged, with the current size.
		float w = getWidth() * knobWidthPercent;
		float h = w / knob.getWidth() * knob.getHeight();
		float b = getHeight() - h;
		b = b / (1.0f - backMaxPercent - backMinPercent);
		backRect.top = h / 2 - backMinPercent * b;
		backRect.bottom = backRect.top + b;
		backRect.right = getWidth();
		invalidate();		
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float kw = w * knobWidthPercent;
        // Knob height follows from its scaled width and the bitmap's aspect. Width 100, percent
        // 0.5 and an 80x40 knob give kw 50 and kh 25.
        float kh = kw / knob.getWidth() * knob.getHeight();
		switch (align) {
		case ALIGN_MIDDLE:
			knobRect.left = (w - kw) / 2;
			knobRect.right = knobRect.left + kw;
			break;
		case ALIGN_LEFT:
			knobRect.left = 0;
			knobRect.right = knobRect.left + kw;
			break;
		}
		// Stretches the background so its band between backMinPercent and backMaxPercent runs from
		// the knob centre at the top to the knob centre at the bottom. With h 300, kh 40 and both
		// 0.1: b = 260 / 0.8 = 325, top = 20 - 32.5 = -12.5, bottom = 312.5.
		float b = h - kh;
		b = b / (1.0f - backMaxPercent - backMinPercent);
		backRect.top = kh / 2 - backMinPercent * b;
		backRect.bottom = backRect.top + b;
		backRect.right = w;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		float kh = getWidth() * knobWidthPercent / knob.getWidth() * knob.getHeight();
		float b = getHeight() - kh;
		// Example: height 300, kh 40 and value 128 of 255 give p ≈ 0.498, so the knob top is at
		// about 129.5.
		float p = 1.0f - ((float)(value - minVal))/(maxVal - minVal);
		knobRect.top = b * p;
		knobRect.bottom = knobRect.top + kh;
		backRect.right = getWidth();
		canvas.drawBitmap(background, null, backRect, FILTERED_PAINT);
		canvas.drawBitmap(knob, null, knobRect, FILTERED_PAINT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int height = 0;

		int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int wSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int hSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int backWidth = background.getWidth();
		float kw = backWidth * knobWidthPercent;
        float kh = kw / knob.getWidth() * knob.getHeight();
		// Natural height in bitmap pixels is the band plus one knob height. A 100x400 background
		// with kh 25 and both percents 0.1 gives round(400 + 25 - 80) = 345.
		int backHeight = Math.round(background.getHeight() + kh - background.getHeight() * (backMaxPercent + backMinPercent));
		
		// Branches keep backWidth:backHeight where the spec allows. EXACTLY on both sides, or a
		// limit that clips, takes the spec size. With the sizes above, width EXACTLY 200 and an
		// UNSPECIFIED height give 690.
		switch (wSpecMode) {
		case MeasureSpec.UNSPECIFIED:
			switch (hSpecMode) {
			case MeasureSpec.UNSPECIFIED:
				width = backWidth;
				height = backHeight;
				break;
			case MeasureSpec.AT_MOST:
				height = hSpecSize;
				width = Math.round((float)height / backHeight * backWidth);
				break;
			case MeasureSpec.EXACTLY:
				height = hSpecSize;
				width = Math.round((float)height / backHeight * backWidth);
				break;				
			}
			break;
		case MeasureSpec.AT_MOST:
			switch (hSpecMode) {
			case MeasureSpec.UNSPECIFIED:
				width = wSpecSize;
				height = Math.round((float)width / backWidth * backHeight);
				break;
			case MeasureSpec.AT_MOST:
				float ratio = ((float)backWidth/backHeight);
				float wSpecRatio = ((float)wSpecSize/hSpecSize);
				// The spec box is wider than the slider's ratio, so height is the limit.
				if (wSpecRatio > ratio) {
					height = hSpecSize;
					width = (int)((float)height/backHeight*backWidth);
					width = Math.min(width, wSpecSize);
				} else {
					width = wSpecSize;
					height = (int)((float)width/backWidth*backHeight);
					height = Math.min(height, hSpecSize);
				}					
				break;
			case MeasureSpec.EXACTLY:
				height = hSpecSize;
				width = (int)((float)height/backHeight*backWidth);
				width = Math.min(width, wSpecSize);
				break;
			}
			break;
		case MeasureSpec.EXACTLY:
			width = wSpecSize;
			switch (hSpecMode) {
			case MeasureSpec.UNSPECIFIED:
				height = Math.round((float)width / backWidth * backHeight);
				break;
			case MeasureSpec.AT_MOST:
				height = Math.min((int)((float)width/backWidth*backHeight), hSpecSize);
				break;
			case MeasureSpec.EXACTLY:
				height = hSpecSize;
				break;
			}
			break;
		}

		setMeasuredDimension(width, height);
	}

    /**
     * This is the same ratio onMeasure uses for the natural size.
     */
    public float getAspectRatio() {
        int backWidth = background.getWidth();
        float kw = backWidth * knobWidthPercent;
        float kh = kw / knob.getWidth() * knob.getHeight();
        int backHeight = Math.round(background.getHeight() + kh - background.getHeight() * (backMaxPercent + backMinPercent));
        return (float)backWidth/backHeight;
    }

    /**
     * Align the position of the knob
     * @param align ALIGN_MIDDLE (default) aligns the knob to the middle of x
     * @param align ALIGN_LEFT aligns the knob to the left of the view
     */
    public void setAlign(int align) {
		this.align = align;
		// Uses the scaled width, like onSizeChanged and setKnobBitmap.
		float w = getWidth() * knobWidthPercent;
		switch (align) {
		case ALIGN_MIDDLE:
			knobRect.left = (getWidth() - w) / 2;
			knobRect.right = knobRect.left + w;
			break;
		case ALIGN_LEFT:
			knobRect.left = 0;
			knobRect.right = knobRect.left + w;
			break;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float kw = getWidth() * knobWidthPercent;
        float kh = kw / knob.getWidth() * knob.getHeight();
		// Computes the same knob top as onDraw.
		float top = (getHeight() - kh) * (1.0f - ((float)(value - minVal))/(maxVal - minVal));
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// A press outside the knob jumps the value to the touch point. A press on the knob
				// starts a drag without moving it.
				if (event.getY() < top || event.getY() > top + kh) {
					backTouch(event);
				} else { 
					knobTouch(event);
				}
				break;
			default:
				// Move events after either kind of press go to knobTouch, which uses the startY
				// left by that press.
				knobTouch(event);
				break;
		}
		// The event is always consumed, so the view keeps receiving the rest of the gesture.
		return true;
	}
	
	private void backTouch(MotionEvent event) {
		float w = getWidth() * knobWidthPercent;
        float h = w / knob.getWidth() * knob.getHeight();
		float m = getHeight() - h;
		y = event.getY();
		// Puts the knob centre under the finger. Height 300, kh 40 and y 150 give 1 - 130 / 260 =
		// 0.5, which becomes 128 on a 0..255 range. Later moves keep this half-knob offset.
		startY = h / 2;
		setValue(1.0f - (y - startY) / m, true, true);
	}
	
	private void knobTouch(MotionEvent event) {
		float w = getWidth() * knobWidthPercent;
        float h = w / knob.getWidth() * knob.getHeight();
		float m = getHeight() - h;
		float top = m - ((value - minVal) * m / (maxVal - minVal));
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			y = event.getY();
			// Records the finger's offset inside the knob, so the knob does not jump when a drag
			// starts.
			startY = event.getY() - top;
			break;
		case MotionEvent.ACTION_MOVE:
			y = event.getY();
			// Clamps the finger so the fraction passed to setValue stays within 0..1.
			if (y < startY + 0.0f) {
				y = startY + 0.0f; 
			}
			if (y > startY + m) {
				y = startY + m;
			}
			setValue(1.0f - (y - startY) / m, true, true);
			break;
		default:
			break;
		}
	}

	/**
	 * Set the value for the slider (0. to 1.)
	 * @param percent Relative position of the slider 
	 */
    public void setValue(float percent) {
        // An int argument such as setValue(1) picks the int overload and sets value 1, not the
        // top. Pass 1.0f for a fraction.
        setValue(minVal + Math.round((maxVal - minVal) * percent), false, true);
    }

	public void setValue(float percent, boolean vibrate) {
		setValue(minVal + Math.round((maxVal - minVal) * percent), vibrate, true);
	}
	
	public void setValue(float percent, boolean vibrate, boolean callListener) {
		setValue(minVal + Math.round((maxVal - minVal) * percent), vibrate, callListener);
	}

    public void setValue(int value) {
        setValue(value, false, true);
    }
    
	public void setValue(int value, boolean vibrate) {
		setValue(value, vibrate, true);
	}
	
	public void setValue(int value, boolean vibrate, boolean callListener) {
		// Out-of-range values are clamped, not rejected.
		if (value < minVal) {
			value = minVal;
		}
		if (value > maxVal) {
			value = maxVal;
		}
		// An unchanged value neither redraws nor notifies the listener.
		if (value != this.value) {
			// Vibrates only when arriving at an end from inside the range, so holding at the end
			// gives a single pulse.
			if (vibrate && (((this.value < maxVal && value == maxVal) || (this.value > minVal && value == minVal)))) {
				vibrator.vibrate(20);	
			}
			this.value = value;
			if (callListener && valueListener != null) {
				valueListener.valueChanged(this, value);
			}
			invalidate();
		}
	}

	/**
	 * Returns the value of the slider.
	 * @return The value, the slider is set. 
	 */
	public int getValue() {
		return value;
	}

	public interface OnValueChangedListener {
		public void valueChanged(BackupSliderView view, int value);
	}

}
