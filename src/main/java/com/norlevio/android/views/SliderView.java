/*
 * Draws a vertical slider: a background drawable with a knob drawable moved up and down over it,
 * whose position maps to an int between minVal and maxVal. The knob is a fraction of the view's
 * width wide, and its height follows the knob's intrinsic aspect ratio. knobRect and backRect are
 * recomputed on a size change and whenever the knob, background, alignment or knob width changes,
 * and onDraw only paints the two drawables into those rects. Touches on the knob drag it from the
 * grab point, while touches elsewhere jump the knob's centre to the finger. Each touch step goes
 * through setValue(float), and a changed value triggers the listener and, at either end, haptic
 * feedback.
 */
package com.norlevio.android.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.norlevio.library.R;

@TargetApi(Build.VERSION_CODES.FROYO)
public class SliderView extends View {

        /**
         * Called from onTouchEvent when a touch changes the value, and from callListener. Neither
         * setValue overload calls it.
         */
        public interface OnValueChangedListener {
                void valueChanged(SliderView slider, int value);
        }

        /**
         * Horizontal placement of the knob within the view width, applied by updateAlign.
         */
        public static final int ALIGN_MIDDLE = 0;
        public static final int ALIGN_LEFT = 1;
        public static final int ALIGN_RIGHT = 2;

        /**
         * HIGH_START puts maxVal at the top of the travel; LOW_START puts minVal at the top.
         */
        public static final int DIRECTION_HIGH_START = 0;
        public static final int DIRECTION_LOW_START = 1;

        private static final int DEFAULT_MIN_VALUE = 0;
        private static final int DEFAULT_MAX_VALUE = 255;

        private Drawable knob;
        private Drawable background;
        /**
         * Current pixel bounds shared by the layout helpers, touch handling and onDraw. knobRect's
         * height is the knob height, and its top is the knob's position on the track.
         */
        private final Rect backRect = new Rect();
        private final Rect knobRect = new Rect();

        /**
         * touchStartY is the finger's offset below the knob top, so the knob top is touchY -
         * touchStartY while dragging.
         */
        private float touchY;
        private float touchStartY;
        private float knobWidthPercent = 1.0f;
        private int knobAlign = ALIGN_MIDDLE;
        /**
         * Fractions of the stretched background height that lie above the knob centre's highest
         * point (min) and below its lowest point (max). updateBackBounds stretches the background
         * so the middle part spans the knob centre's travel.
         */
        private float backMinPercent;
        private float backMaxPercent;

        /**
         * Meant to stay within minVal..maxVal. A value from XML or the constructor is only clamped
         * once setValue(int) runs, which onSizeChanged does.
         */
        private int value = 0;
        private int minVal = DEFAULT_MIN_VALUE;
        private int maxVal = DEFAULT_MAX_VALUE;
        private int direction = DIRECTION_HIGH_START;

        private boolean vibrate = true;

        private OnValueChangedListener valueListener;

        /**
         * Both drawables must be non-null, since setFilterBitmap is called on them here. The rects
         * stay empty until onSizeChanged sizes them.
         */
        public SliderView(Context context, Drawable background, float backMinPercent, float backMaxPercent, Drawable knob, float knobWidthPercentComparedToWidth) {
                super(context);
                this.knob = knob;
                this.knob.setFilterBitmap(true);
                this.knobWidthPercent = knobWidthPercentComparedToWidth;
                this.knobAlign = ALIGN_MIDDLE;

                this.background = background;
                this.background.setFilterBitmap(true);
                this.backMinPercent = backMinPercent;
                this.backMaxPercent = backMaxPercent;

                this.value = 0;
                this.minVal = DEFAULT_MIN_VALUE;
                this.maxVal = DEFAULT_MAX_VALUE;
                this.direction = DIRECTION_HIGH_START;
        }

        public SliderView(Context context, AttributeSet attrs) {
                super(context, attrs);
                getAttributes(attrs);
        }

        public SliderView(Context context, AttributeSet attrs, int defStyle) {
                super(context, attrs, defStyle);
                getAttributes(attrs);
        }

        /**
         * Reads the drawables and settings from XML. Background overhangs default to 0, so the
         * background then spans exactly the knob centre's travel.
         */
        private void getAttributes(AttributeSet attrs) {
                final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SliderView);

                int knobres = a.getResourceId(R.styleable.SliderView_sliderKnobResource, 0);
                this.knob = knobres == 0 ? null : getResources().getDrawable(knobres);
                this.knob.setFilterBitmap(true);
                this.knobWidthPercent = a.getFloat(R.styleable.SliderView_sliderKnobWidthPercent, 1.0f);
                this.knobAlign = a.getInt(R.styleable.SliderView_sliderKnobAlign, ALIGN_MIDDLE);

                int bgres = a.getResourceId(R.styleable.SliderView_sliderBackgroundResource, 0);
                this.background = bgres == 0? null : getResources().getDrawable(bgres);
                this.background.setFilterBitmap(true);
                this.backMinPercent = a.getFloat(R.styleable.SliderView_sliderBackMinPercent, 0);
                this.backMaxPercent = a.getFloat(R.styleable.SliderView_sliderBackMaxPercent, 0);

                this.value = a.getInt(R.styleable.SliderView_sliderValue, 0);
                this.minVal = a.getInt(R.styleable.SliderView_sliderMinValue, DEFAULT_MIN_VALUE);
                this.maxVal = a.getInt(R.styleable.SliderView_sliderMaxValue, DEFAULT_MAX_VALUE);
                this.direction = a.getInt(R.styleable.SliderView_sliderDirection, DIRECTION_HIGH_START);
                this.vibrate = a.getBoolean(R.styleable.SliderView_sliderVibrate, true);

                a.recycle();
        }

        /**
         * Delegates to the drawable constructor and then overrides value. It is not clamped until
         * the first size change calls setValue(int).
         */
        public SliderView(Context context, Drawable background, float backMinPercent, float backMaxPercent, Drawable knob, float knobWidthPercentComparedToWidth,int value) {
                this(context, background, backMinPercent, backMaxPercent, knob, knobWidthPercentComparedToWidth);
                this.value = value;
        }

        /**
         * Treats the knob and background as this view's own drawables, in addition to those the
         * base View accepts.
         */
        @Override
        protected boolean verifyDrawable(Drawable who) {
                return who == knob || who == background || super.verifyDrawable(who);
        }

        public void setKnobResource(int resource) {
                setKnobDrawable(getResources().getDrawable(resource));
        }

        public void setKnobBitmap(Bitmap bmp) {
        	setKnobDrawable(new BitmapDrawable (getResources(), bmp));
        }

        /**
         * Resets knobRect.top to 0 so the rect holds the new knob height before setValue(value)
         * reads bottom - top to place the knob. The background bounds are then rebuilt, because
         * they depend on the knob height. Before the first layout, getWidth() is 0 and all sizes
         * come out 0.
         */
        public void setKnobDrawable(Drawable knob) {
                this.knob = knob;
                this.knob.setFilterBitmap(true);

                int knobW, knobH;

                knobW = Math.round(getWidth() * knobWidthPercent);
                // Example: width 100 and a percent of 0.8 give knobW 80, and a 40x20 knob image
                // then gives knobH 80 / 40 * 20 = 40.
                knobH = Math.round(((float) knobW / knob.getIntrinsicWidth())
                                * knob.getIntrinsicHeight());
                knobRect.top = 0;
                knobRect.bottom = knobRect.top + knobH;

                updateAlign(getWidth(), knobW);
                setValue(value);
                updateBackBounds(getHeight(), getWidth(), knobH);
        }

        public void setBackResource(int resource, float bMinPerc, float bMaxPerc) {
                setBackDrawable(getResources().getDrawable(resource), bMinPerc,
                                bMaxPerc);
        }

        public void setBackBitmap(Bitmap bmp, float bMinPerc, float bMaxPerc) {
        	setBackDrawable(new BitmapDrawable (getResources(), bmp), bMinPerc, bMaxPerc);
        }

        /**
         * Only the background bounds are rebuilt here. The knob is kept, and its current drawable
         * sets the knob height used for the overhang.
         */
        public void setBackDrawable(Drawable drawable, float bMinPerc,
                        float bMaxPerc) {

                this.backMinPercent = bMinPerc;
                this.backMaxPercent = bMaxPerc;
                this.background = drawable;
                this.background.setFilterBitmap(true);

                int knobW, knobH;

                knobW = Math.round((float) getWidth() * knobWidthPercent);
                knobH = Math.round(((float) knobW / knob.getIntrinsicWidth())
                                * knob.getIntrinsicHeight());

                updateBackBounds(getHeight(), getWidth(), knobH);

                postInvalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);

                int knobW, knobH;

                knobW = Math.round((float) w * knobWidthPercent);
                knobH = Math.round(((float) knobW / knob.getIntrinsicWidth())
                                * knob.getIntrinsicHeight());
                updateAlign(w, knobW);

                knobRect.top = 0;
                knobRect.bottom = knobRect.top + knobH;

                setValue(value);

                updateBackBounds(h, w, knobH);
        }

        @Override
        protected void onDraw(Canvas canvas) {

                // Bounds are set again on every draw, so the latest rects are always used.
                background.setBounds(backRect);
                background.draw(canvas);

                knob.setBounds(knobRect);
                knob.draw(canvas);
        }

        /**
         * The desired size comes from the background image. Its width is used directly, and its
         * height is the knob centre's travel at intrinsic scale plus one knob height. Example: a
         * 100x400 background, percent 0.5 and a 40x20 knob give knobW 50 and knobH 25. With min +
         * max = 0.3, desiredHeight is round(400 + 25 - 400 * 0.3) = 305.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

                final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
                final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
                final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
                final int desiredWidth = background.getIntrinsicWidth();
                final float knobW = (float) desiredWidth * knobWidthPercent;
                final float knobH = knobW / knob.getIntrinsicWidth()
                                * knob.getIntrinsicHeight();

                final int desiredHeight = Math
                                .round(background.getIntrinsicHeight() + knobH
                                                - background.getIntrinsicHeight()
                                                * (backMaxPercent + backMinPercent));

                int width, height;

                switch (widthMode) {
                case MeasureSpec.AT_MOST: { // LAYOUT_WIDTH = wrap_content
                        switch (heightMode) {
                        case MeasureSpec.AT_MOST: { // LAYOUT_HEIGHT = wrap_content
                                // Same fit as ScaledLayout: whichever side of the available space
                                // is relatively shorter is filled, and the other follows the
                                // ratio, capped at its limit.
                                float ratio = (float) desiredWidth
                                                / (float) desiredHeight;
                                float mostRatio = (float) widthSize
                                                / (float) heightSize;
                                if (mostRatio > ratio) {
                                        // Most space is wider than full image, so image fills
                                        // height.
                                        height = heightSize;
                                        width = Math
                                                        .min((int) (((float) height / desiredHeight) * desiredWidth),
                                                                        widthSize);
                                } else {
                                        // Most space is taller than full image, so image fills
                                        // width
                                        width = widthSize;
                                        height = Math
                                                        .min((int) (((float) width / desiredWidth) * desiredHeight),
                                                                        heightSize);
                                }
                                break;
                        }

                        case MeasureSpec.EXACTLY: { // LAYOUT_HEIGHT = fill_parent
                                // width fits content, height fills parent
                                height = heightSize;
                                width = Math
                                                .min((int) (((float) height / desiredHeight) * desiredWidth),
                                                                widthSize);
                                break;
                        }

                        default: { // ??? height fits content
                                width = widthSize;
                                height = Math.round(((float) width / desiredWidth)
                                                * desiredHeight);
                                break;
                        }

                        }

                        break;
                }
                case MeasureSpec.EXACTLY: { // LAYOUT_WIDTH = fill_parent

                        width = widthSize;

                        switch (heightMode) {

                        case MeasureSpec.AT_MOST: { // LAYOUT_HEIGHT = wrap_content
                                // width fills parent, height fits content
                                height = Math
                                                .min((int) (((float) width / desiredWidth) * desiredHeight),
                                                                heightSize);
                                break;
                        }

                        case MeasureSpec.EXACTLY: { // LAYOUT_HEIGHT = fill_parent
                                // both fill parent
                                height = heightSize;
                                break;
                        }

                        default: { // ??? height fits content
                                height = Math.round(((float) width / desiredWidth)
                                                * desiredHeight);
                                break;
                        }

                        }

                        break;
                }
                default: { // ??? LAYOUT_WIDTH fits content

                        switch (heightMode) {

                        case MeasureSpec.AT_MOST: { // LAYOUT_HEIGHT = wrap_content
                                // width fits content, height fits content
                                height = heightSize;
                                width = Math.round(((float) height / desiredHeight)
                                                * desiredWidth);
                                break;
                        }

                        case MeasureSpec.EXACTLY: { // LAYOUT_HEIGHT = fill_parent
                                // width fits content, height fills parent
                                height = heightSize;
                                width = Math.round(((float) height / desiredHeight)
                                                * desiredWidth);
                                break;
                        }

                        default: { // ??? LAYOUT_HEIGHT fits content
                                // both fit content
                                width = desiredWidth;
                                height = desiredHeight;
                                break;
                        }

                        }

                        break;
                }

                }

                setMeasuredDimension(width, height);
        }

        /**
         * Changes only the knob's horizontal placement; its vertical position and the value are
         * kept.
         */
        public void setKnobAlign(int align) {
                this.knobAlign = align;
                updateAlign(getWidth(), Math.round(getWidth() * knobWidthPercent));

                postInvalidate();
        }

        /**
         * An align value outside the three constants leaves knobRect's left and right unchanged.
         */
        private void updateAlign(int width, int knobwidth) {
                switch (knobAlign) {
                case ALIGN_MIDDLE:
                        knobRect.left = (width - knobwidth) / 2;
                        knobRect.right = knobRect.left + knobwidth;
                        break;
                case ALIGN_LEFT:
                        knobRect.left = 0;
                        knobRect.right = knobRect.left + knobwidth;
                        break;
                case ALIGN_RIGHT:
                        knobRect.right = width;
                        knobRect.left = knobRect.right - knobwidth;
                        break;
                }
        }

        /**
         * Stretches the background so its part between the two overhangs matches the knob centre's
         * path, from knobHeight/2 down to height - knobHeight/2. Example: height 300, knob 60, min
         * 0.1 and max 0.2 give travel 240 and newHeight round(240 / 0.7) = 343. The top is
         * round(30 - 34.3) = -4 and the bottom is 339, so the background may extend past the
         * view's edges.
         */
        private void updateBackBounds(int height, int width, int knobHeight) {

                int travel = height - knobHeight;

                int newHeight = Math.round((float) travel
                                / (1.0f - backMaxPercent - backMinPercent));

                backRect.top = Math.round((float) knobHeight / 2.0f - newHeight * backMinPercent);
                backRect.bottom = backRect.top + newHeight;
                backRect.left = 0;
                backRect.right = width;

                background.setBounds(backRect);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {

                // maxY is the knob top's range of travel in pixels. The hit test below checks only
                // y, so a touch at any x in the knob's row counts as a knob touch.
                final int knobH = knobRect.bottom - knobRect.top;
                final int top = knobRect.top;
                final int maxY = getHeight() - knobH;

                final int oldValue = value;

                switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                        if (event.getY() >= top && event.getY() <= top + knobH)
                                knobTouch(event, maxY);
                        else
                                backTouch(event, knobH, maxY);
                        break;

                default:
                        knobTouch(event, maxY);
                        break;
                }

                // The listener fires only when the integer value actually changes, so small drags
                // within one step do not call it.
                if (value != oldValue) {

                        // Feedback is given only on reaching minVal or maxVal, and the flag makes
                        // it play even when the system-wide haptic setting is off.
                        if (vibrate && (value == maxVal || value == minVal))
                                performHapticFeedback(
                                                HapticFeedbackConstants.LONG_PRESS,
                                                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

                        if (valueListener != null)
                                valueListener.valueChanged(this, getValue());
                }

                // Always consuming the event keeps the following MOVE events coming to this view.
                return true;
        }

        /**
         * Treats the finger as the knob's centre. Setting touchStartY to half the knob height also
         * makes later MOVE events in knobTouch keep the centre under the finger. Example: height
         * 300 and knob 60 give maxY 240, and a tap at y = 150 gives (150 - 30) / 240 = 0.5.
         */
        private void backTouch(MotionEvent event, int knobH, int maxY) {
                touchY = event.getY();
                touchStartY = knobH / 2.0f;

                setValue((float) (touchY - touchStartY) / (float) maxY);
        }

        /**
         * DOWN only records the grab offset without moving the knob. MOVE clamps touchY so the
         * knob top stays within 0..maxY. Other actions, such as UP, change nothing.
         */
        private void knobTouch(MotionEvent event, float maxY) {
                switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                        touchY = event.getY();
                        touchStartY = event.getY() - knobRect.top;
                        break;
                }

                case MotionEvent.ACTION_MOVE: {
                        touchY = event.getY();
                        if (touchY < touchStartY)
                                touchY = touchStartY;
                        else if (touchY > touchStartY + maxY)
                                touchY = touchStartY + maxY;

                        setValue((float) (touchY - touchStartY) / (float) maxY);
                        break;
                }

                }
        }

        /**
         * percent is the knob top's position as a fraction of its travel, with 0 at the top. The
         * knob moves smoothly with percent, while value is rounded to whole steps. Example:
         * HIGH_START, range 0..255, percent 0.25 gives value 255 - round(63.75) = 191 and knob top
         * round(240 * 0.25) = 60.
         */
        public void setValue(float percent) {

                if (percent < 0.0f)
                        percent = 0.0f;
                else if (percent > 1.0f)
                        percent = 1.0f;

                final int knobH = knobRect.bottom - knobRect.top;

                if (direction == DIRECTION_HIGH_START)
                        value = maxVal - Math.round((maxVal - minVal) * percent);
                else
                        value = Math.round((maxVal - minVal) * percent) + minVal;

                knobRect.top = Math.round(((float) getHeight() - knobH) * percent);
                knobRect.bottom = knobRect.top + knobH;

                postInvalidate();
        }

        /**
         * Inverse of setValue(float): it clamps, stores value and places the knob by the value's
         * fraction of the range. It does not call the listener. Example: 191 in 0..255 with
         * HIGH_START gives (255 - 191) / 255 ≈ 0.251 of a 240 px travel, so the top is 60.
         */
        public void setValue(int value) {

                if (value < minVal)
                        value = minVal;
                else if (value > maxVal)
                        value = maxVal;

                final int knobH = knobRect.bottom - knobRect.top;

                this.value = value;

                if (direction == DIRECTION_HIGH_START) {
                        knobRect.top = Math.round(((float) getHeight() - knobH)* ((float) (maxVal - value) / (float) (maxVal - minVal)));
                } else{
                        knobRect.top = Math.round(((float) getHeight() - knobH)* ((float) (value - minVal) / (float) (maxVal - minVal)));
                }

                knobRect.bottom = knobRect.top + knobH;

                postInvalidate();
        }

        public int getValue() {
                return value;
        }

        public void setOnValueChangedListener(OnValueChangedListener listener) {
                this.valueListener = listener;
        }

        public int getDirection() {
                return direction;
        }

        public float getKnobWidthPercent() {
                return knobWidthPercent;
        }

        public boolean isAtMax() {
                return value == maxVal;
        }

        public boolean isAtMin() {
                return value == minVal;
        }

        /**
         * Rebuilds the knob and background in the same order as setKnobDrawable, so the knob keeps
         * its value at the new size.
         */
        public void setKnobWidthPercent(float knobWidthPercent) {

                this.knobWidthPercent = knobWidthPercent;

                int knobW, knobH;

                knobW = Math.round(getWidth() * this.knobWidthPercent);
                knobH = Math.round(((float) knobW / knob.getIntrinsicWidth())
                                * knob.getIntrinsicHeight());

                knobRect.top = 0;
                knobRect.bottom = knobRect.top + knobH;

                updateAlign(getWidth(), knobW);
                setValue(value);
                updateBackBounds(getHeight(), getWidth(), knobH);

                postInvalidate();
        }

        public int getMinVal() {
                return minVal;
        }

        public int getMaxVal() {
                return maxVal;
        }

        /**
         * Lets a caller notify the listener after changing the value in code, since setValue does
         * not do so.
         */
        public void callListener() {
                if (valueListener != null)
                        valueListener.valueChanged(this, getValue());
        }
}
