/*
 * Draws a horizontal ruler for the ZoomSlider base class, whose value runs along X and is read at
 * the view's centre. onDraw steps tick positions from offset x by dif across the width and skips
 * ticks beyond an active bound. The hooks at the end give the base class X coordinates and the
 * width for its drag, pinch and setValue logic.
 */
package com.norlevio.android.views.zoomslider;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint.Align;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class HorizontalZoomSlider extends ZoomSlider {

    public HorizontalZoomSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HorizontalZoomSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalZoomSlider(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Label sizes track the height: at h = 84 the line paint gets 20 and the text paint 26.25.
        line.setTextSize(h / 4.2F);
        text.setTextSize(h / 3.2F);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int szel = getWidth();
        int mag = getHeight();
        int skala = ZOOMS[zoom];
        float textSize = text.getTextSize();
        float textUpperSize = line.getTextSize();
        float segedTexWidth = line.getStrokeWidth();
        // With x = 7, dif = 20 and a width of 100, ticks fall at 7, 27, 47, 67 and 87; with
        // firstLineValue 100 and skala 10 they read 100 to 140, and only 100 is long.
        for (float mozog = x, szam = 0; mozog < szel; mozog += dif, szam++) {
            int valos = firstLineValue + (int) szam * skala;
            if ((!minAffected || valos >= minValue) && (!maxAffected || valos <= maxValue)) {
                // every fifth line is a long, labelled one
                if (valos % (skala * 5) == 0) {
                    int displayValue = getDisplayValue(valos);
                    // A display value of 1234 splits into ezers "12", which ends at the tick, and
                    // szasjegy "34", which is zero-padded and drawn in the smaller line paint just
                    // past the tick.
                    String ezers = Integer.toString(displayValue / 100);
                    String szasjegy = formatZ2D0.format(displayValue % 100);
                    canvas.drawLine(mozog, 0, mozog, mag, line);
                    // TOP puts short ticks in the upper half and drops labels one text size below
                    // the middle; other gravities use the lower half with labels on the middle.
                    if (gravity == Gravity.TOP) {
                        text.setTextAlign(Align.RIGHT);
                        canvas.drawText(ezers, mozog, (float) (mag / 2.0 + textSize), text);
                        text.setTextAlign(Align.LEFT);
                        canvas.drawText(szasjegy, mozog + segedTexWidth, (float) (mag / 2.0 + textSize), line);
                    } else {
                        text.setTextAlign(Align.RIGHT);
                        canvas.drawText(ezers, mozog, (float) (mag / 2.0), text);
                        text.setTextAlign(Align.LEFT);
                        canvas.drawText(szasjegy, mozog + segedTexWidth, (float) (mag / 2.0), line);
                    }
                } else {
                    if (gravity == Gravity.TOP) {
                        canvas.drawLine(mozog, 0, mozog, (float) (mag / 2.0), line);
                    } else {
                        canvas.drawLine(mozog, (float) (mag / 2.0), mozog, mag, line);
                    }
                }
            }
        }
        // The ImageView's drawable is painted afterwards, over the ticks.
        super.onDraw(canvas);
    }

    @Override
    protected float getDimensionFromMotionEvent(MotionEvent event) {
        return event.getX();
    }

    @Override
    protected float getDimensionFromMotionEvent(MotionEvent event, int pointerIndex) {
        return event.getX(pointerIndex);
    }

    @Override
    protected int getViewDimension() {
        return getWidth();
    }
}
