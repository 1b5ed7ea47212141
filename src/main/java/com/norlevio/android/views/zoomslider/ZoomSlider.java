/*
 * Holds the scroll and zoom state shared by the horizontal and vertical ruler sliders, which only
 * supply an axis and draw the ticks. The value is whatever lies at the centre of the view:
 * firstLineValue is the value of the first visible tick, x its pixel offset, dif the tick spacing
 * in pixels and zoom an index into ZOOMS giving the value per tick. One-finger drags shift x,
 * two-finger pinches change dif and step zoom, and setValue rebuilds x and firstLineValue from a
 * value and then notifies the listener. Min and max bounds clamp only while their affected flags
 * are set.
 */
package com.norlevio.android.views.zoomslider;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.norlevio.library.R;

import java.text.DecimalFormat;

@TargetApi(Build.VERSION_CODES.FROYO)
public abstract class ZoomSlider extends ImageView {
    /**
     * Receives both the raw value and the display value from getDisplayValue.
     */
    public interface OnValueChangedListener {
        public abstract void valueChanged(ZoomSlider cv, int value, int displayValue);
    }

    /**
     * Maps a raw value to the number used in tick labels; without a delegate the raw value is
     * shown.
     */
    public interface DisplayValueDelegate {
        public int getDisplayValue(int value);
    }

    private OnValueChangedListener listener = null;

    private DisplayValueDelegate displayValueDelegate;

    protected Paint line;
    protected Paint text;

    /**
     * Bounds on the tick spacing; a pinch pushing dif past either one switches to the neighbouring
     * zoom step.
     */
    private static final int MAX_DIF = 50, MIN_DIF = 20;
    static final int ZOOM_STEP_1 = 1;
    static final int ZOOM_STEP_4 = 4;
    static final int ZOOM_STEP_10 = 10;
    static final int ZOOM_STEP_50 = 50;
    static final int ZOOM_STEP_100 = 100;
    static final int ZOOM_STEP_400 = 400;
    static final int ZOOM_STEP_1000 = 1000;
    static final int ZOOM_STEP_4000 = 4000;
    protected static final int MINIMUM_PALCIKA_SZAM = 10;
    /**
     * zoom starts at index 0, the coarsest step of 1000 per tick.
     */
    int dif = MIN_DIF, zoom = 0, firstLineValue = 0;
    float x;

    /**
     * Pads a label's lower two digits, so 5 prints as "05".
     */
    static final DecimalFormat formatZ2D0 = new DecimalFormat("00");

    /**
     * Ordered from coarsest to finest, so a higher zoom index means fewer value units per tick.
     */
    static final int[] ZOOMS = { ZOOM_STEP_1000, ZOOM_STEP_400, ZOOM_STEP_100, ZOOM_STEP_50, ZOOM_STEP_10, ZOOM_STEP_4, ZOOM_STEP_1 };

    private float startX;
    /**
     * Last value set or captured; it is kept across resizes and pinches so setValue can re-centre
     * it.
     */
    private int zoomValue = 0;

    /**
     * Set when a second finger goes down; it blocks one-finger scrolling until an up or cancel
     * clears it.
     */
    private boolean zoomed = false;

    private float startZoomDif;

    private boolean canScroll = true, canZoom = true;
    private int maxZoomIndex = ZOOMS.length - 1, minZoomIndex = 0;

    private boolean enabled = true;

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    public void setDisplayValueDelegate(DisplayValueDelegate displayValueDelegate) {
        this.displayValueDelegate = displayValueDelegate;
    }

    /**
     * Both paints start black; in the subclasses line draws the ticks and small digits and text
     * draws the large digits.
     */
    public ZoomSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.FIT_XY);
        line = new Paint();
        line.setColor(Color.BLACK);
        line.setStrokeWidth(2);
        line.setTextSize(20.0f);
        text = new Paint();
        text.setColor(Color.BLACK);
        text.setTextSize(32);
        text.setStrokeWidth(3);
        getAttributes(context, attrs);
    }

    public ZoomSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_XY);
        line = new Paint();
        line.setColor(Color.BLACK);
        line.setStrokeWidth(2);
        line.setTextSize(20.0f);
        text = new Paint();
        text.setColor(Color.BLACK);
        text.setTextSize(32);
        text.setStrokeWidth(3);
        getAttributes(context, attrs);
    }

    /**
     * Without attributes both bounds stay off and the start value stays 0.
     */
    public ZoomSlider(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_XY);
        line = new Paint();
        line.setColor(Color.BLACK);
        line.setStrokeWidth(2);
        line.setTextSize(20.0f);
        text = new Paint();
        text.setColor(Color.BLACK);
        text.setTextSize(32);
        text.setStrokeWidth(3);
    }
    /**
     * Each bound is switched on only when its attribute is present. The start value goes into
     * zoomValue because setValue needs the view's size; onSizeChanged applies it later.
     */
    private void getAttributes(Context context, AttributeSet attrs)
    {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ZoomSlider);
        minAffected = ta.hasValue(R.styleable.ZoomSlider_zoomSliderMinValue);
        if(minAffected)
        {
            minValue = ta.getInt(R.styleable.ZoomSlider_zoomSliderMinValue, Integer.MIN_VALUE);
        }
        maxAffected = ta.hasValue(R.styleable.ZoomSlider_zoomSliderMaxValue);
        if(maxAffected)
        {
            maxValue = ta.getInt(R.styleable.ZoomSlider_zoomSliderMaxValue, Integer.MAX_VALUE);
        }
        zoomValue = ta.getInt(R.styleable.ZoomSlider_zoomSliderStartValue, 0);
        ta.recycle();
    }

    /**
     * Always returns true so the rest of each gesture arrives here; while disabled, events are
     * consumed but change nothing.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (enabled) {
            switch (ev.getPointerCount()) {
            case 1:
                switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startX = getDimensionFromMotionEvent(ev);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Scrolling stays off after a pinch until the last finger lifts or the gesture
                    // is cancelled.
                    if (!zoomed & canScroll) {
                        float dx = getDimensionFromMotionEvent(ev) - startX;
                        x += dx;
                        // When the value for the new offset leaves a bound, setValue re-centres on
                        // the bound. The cast truncates where getValue rounds, and the max test
                        // uses maxValue - 1.
                        if (minAffected && firstLineValue + (int) ((getViewDimension() / 2.0f - x) / dif * ZOOMS[zoom]) < minValue) {
                            setValue(minValue);
                        }
                        if (maxAffected && firstLineValue + (int) ((getViewDimension() / 2.0f - x) / dif * ZOOMS[zoom]) > maxValue - 1) {
                            setValue(maxValue);
                        }
                        startX = getDimensionFromMotionEvent(ev);

                        if (listener != null) {
                            // zoomValue is refreshed here only when a listener is set.
                            zoomValue = getValue();
                            listener.valueChanged(this, zoomValue, getDisplayValue(zoomValue));
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    zoomed = false;
                    // Snapping through setValue rebuilds x and firstLineValue from the rounded
                    // value and reports that value again.
                    setValue(getValue());
                    break;
                }
                break;

            case 2:
                // z is the distance between the two pointers along this slider's axis only.
                float z = Math.abs(getDimensionFromMotionEvent(ev, 0) - getDimensionFromMotionEvent(ev, 1));
                switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    if (canZoom) {
                        float ddif = z - startZoomDif;
                        // Changes under 3 pixels are ignored; spreading the fingers 9 pixels adds
                        // round(9 / 3) = 3 to dif.
                        if (Math.abs(ddif) >= 3) {
                            dif += Math.round(ddif / 3);
                            startZoomDif = z;
                            // line spacing out of range: switch to the neighbouring zoom step
                            if (dif < MIN_DIF) {
                                // At zoom 4 (10 per tick), dif falling to 19 moves to zoom 3 (50
                                // per tick) at spacing 50; at minZoomIndex dif is held at MIN_DIF.
                                if (zoom > minZoomIndex) {
                                    dif = MAX_DIF;
                                    zoom--;
                                } else {
                                    dif = MIN_DIF;
                                }
                            }
                            if (dif > MAX_DIF) {
                                if (zoom < maxZoomIndex) {
                                    dif = MIN_DIF;
                                    zoom++;
                                } else {
                                    dif = MAX_DIF;
                                }
                            }
                            // Re-centring on the value captured at the second finger's touch keeps
                            // that value fixed as the scale changes.
                            setValue(zoomValue);
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    zoomed = false;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    startZoomDif = z;
                    zoomed = true;
                    zoomValue = getValue();
                    break;
                }
                break;
            }
            // keep x within one line spacing
            int skala = ZOOMS[zoom];
            // With dif 20 and step 10, x = -5 becomes 15 and firstLineValue rises by 10, so
            // getValue is unchanged.
            while (x < 0) {
                x += dif;
                firstLineValue += skala;
            }
            while (x >= dif) {
                x -= dif;
                firstLineValue -= skala;
            }

            postInvalidate();
        }
        return true;
    }

    /**
     * Length of the view along the slider axis; its half is the centre where the value is read.
     */
    protected abstract int getViewDimension();

    protected abstract float getDimensionFromMotionEvent(MotionEvent event, int pointerIndex);

    protected abstract float getDimensionFromMotionEvent(MotionEvent event);

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Re-centres the stored value once the view has a size, because x depends on the centre.
        setValue(zoomValue);
    }

    protected int getDisplayValue(int value) {
        return (displayValueDelegate != null) ? displayValueDelegate.getDisplayValue(value) : value;
    }

    public int getValue() {
        // With centre 100, x = 10, dif = 20, step 10 and firstLineValue 500 this gives 500 +
        // round(90 / 20 * 10) = 545.
        return firstLineValue + Math.round((getViewDimension() / 2.0f - x) / dif * ZOOMS[zoom]);
    }

    /**
     * Clamps only against active bounds and notifies the listener even when the value is
     * unchanged.
     */
    public void setValue(int value) {
        int skala;
        if ((value < minValue) && minAffected)
            value = minValue;
        if ((value > maxValue) && maxAffected)
            value = maxValue;
        zoomValue = value;
        skala = ZOOMS[zoom];
        float centerX = getViewDimension() / 2.0f;
        // Java's remainder keeps the sign, so -3 with step 10 gives -3, which is shifted to 7,
        // measured from the tick below.
        int valueover = value % skala;
        if (valueover < 0) {
            valueover += skala;
        }
        // Tracing 545 with step 10, dif 20 and centre 100: valueover 5, x = 90, wrapped to 10,
        // firstLineValue = 545 - 45 = 500.
        x = centerX - ((float) valueover) / skala * dif;
        x = x % dif;
        firstLineValue = value - Math.round((centerX - x) / dif * skala);
        postInvalidate();
        if (listener != null) {
            listener.valueChanged(this, value, getDisplayValue(value));
        }
    }

    public int getMin() {
        return minValue;
    }

    public int getMax() {
        return maxValue;
    }

    public boolean isMinAffected() {
        return minAffected;
    }

    public boolean isMaxAffected() {
        return maxAffected;
    }

    /**
     * A new bound re-clamps the current value only while that bound is active.
     */
    public void setMin(int minValue) {
        this.minValue = minValue;
        if (minAffected && zoomValue < minValue)
            setValue(minValue);

        postInvalidate();
    }

    public void setMax(int maxValue) {
        this.maxValue = maxValue;
        if (maxAffected && zoomValue > maxValue)
            setValue(maxValue);
        postInvalidate();
    }

    /**
     * Turning a bound on pulls the current value inside it at once.
     */
    public void setMinAffected(boolean enabled) {
        minAffected = enabled;
        if (minAffected && zoomValue < minValue)
            setValue(minValue);
        postInvalidate();
    }

    public void setMaxAffected(boolean enabled) {
        maxAffected = enabled;
        if (maxAffected && zoomValue > maxValue)
            setValue(maxValue);
        postInvalidate();
    }

    /**
     * Sets minZoomIndex to the coarsest step giving at least MINIMUM_PALCIKA_SZAM ticks over the
     * range. A range of 500 gets 0, 1 and 5 ticks from the first three steps and stops at index 3
     * (step 50, 10 ticks). A zoom below the result jumps up to it.
     */
    private void refreshMaxZoom() {
        if (maxAffected && minAffected) {
            int range = maxValue - minValue;
            for (int i = 0; i < ZOOMS.length - 1; i++) {
                int skala = ZOOMS[i];
                if (range / skala >= MINIMUM_PALCIKA_SZAM) {
                    minZoomIndex = i;
                    break;
                } else {
                    minZoomIndex = i + 1;
                }
            }
            if (zoom < minZoomIndex) {
                this.dif = MIN_DIF;
                zoom = minZoomIndex;
            }
        } else {
            minZoomIndex = 0;
        }

    }

    /**
     * Declared after the constructors, but Java initialises these before the constructor bodies
     * run, so getAttributes' assignments are kept.
     */
    protected boolean minAffected = false, maxAffected = false;
    protected int minValue = 0, maxValue = 1000;

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        // onTouchEvent checks only this flag.
        this.enabled = enabled;
    }

    public boolean canScroll() {
        return canScroll;
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    public boolean canZoom() {
        return canZoom;
    }

    public void setCanZoom(boolean canZoom) {
        this.canZoom = canZoom;
    }

    /**
     * Subclasses test for TOP or RIGHT to pick the side for short ticks and labels; any other
     * value gives the opposite layout.
     */
    protected int gravity = Gravity.NO_GRAVITY;

    public int getGravity() {
        return gravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }
}
