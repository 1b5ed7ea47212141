/*
 * Draws a vertical ruler for the ZoomSlider base class, whose value runs down the Y axis and is
 * read at the view's centre. onDraw steps tick positions from offset x by dif down the height,
 * values each one as firstLineValue plus its index times the ZOOMS step, and skips any tick beyond
 * an active bound. The hooks at the end give the base class Y coordinates and the height for its
 * drag, pinch and setValue logic.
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
public class VerticalZoomSlider extends ZoomSlider {

    public VerticalZoomSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalZoomSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalZoomSlider(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Label sizes track the width: a slider 126 pixels wide gets 30 for the line paint and
        // about 39.4 for the text paint.
        line.setTextSize(w / 4.2F);
        text.setTextSize(w / 3.2F);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int szel = getWidth();
        int mag = getHeight();
        int skala = ZOOMS[zoom];
        float textUpperSize = line.getTextSize();
        for (float mozog = x, szam = 0; mozog < mag; mozog += dif, szam++) {
            // With firstLineValue 200 and skala 50, successive ticks read 200, 250, 300 and so on;
            // those divisible by 250 get the long line.
            int valos = firstLineValue + (int) szam * skala;
            if ((!minAffected || valos >= minValue) && (!maxAffected || valos <= maxValue)) {
                // every fifth line is a long, labelled one
                if (valos % (skala * 5) == 0) {
                    int displayValue = getDisplayValue(valos);
                    String ezers = Integer.toString(displayValue / 100);
                    String szasjegy = formatZ2D0.format(displayValue % 100);
                    canvas.drawLine(0, mozog, szel, mozog, line);
                    // RIGHT gravity starts labels 5 pixels from the left edge, with szasjegy
                    // beginning where the measured ezers ends, and puts short ticks on the right
                    // half.
                    if (gravity == Gravity.RIGHT) {
                        canvas.drawText(ezers, 5.0F, mozog, text);
                        canvas.drawText(szasjegy, 5.0F + text.measureText(ezers), mozog, line);
                        canvas.drawText("", 5.0F + text.measureText(ezers), mozog + textUpperSize, line);
                    } else {
                        // Otherwise labels sit against the right edge: szasjegy ends 5 pixels from
                        // it and ezers ends where szasjegy begins. The RIGHT alignment set here
                        // stays on both paints afterwards.
                        text.setTextAlign(Align.RIGHT);
                        canvas.drawText(ezers, szel - line.measureText(szasjegy) - 5.0F, mozog, text);
                        line.setTextAlign(Align.RIGHT);
                        canvas.drawText(szasjegy, szel - 5.0F, mozog, line);
                        line.setTextAlign(Align.RIGHT);
                        canvas.drawText("", text.measureText(ezers) - 5.0F, mozog + textUpperSize, line);
                    }
                } else {
                    if (gravity == Gravity.RIGHT) {
                        canvas.drawLine((float) (szel / 2.0), mozog, szel, mozog, line);
                    } else {
                        canvas.drawLine(0, mozog, (float) (szel / 2.0), mozog, line);
                    }
                }
            }
        }
        // The ImageView's drawable is painted afterwards, over the ticks.
        super.onDraw(canvas);
    }

    @Override
    protected float getDimensionFromMotionEvent(MotionEvent event) {
        return event.getY();
    }

    @Override
    protected float getDimensionFromMotionEvent(MotionEvent event, int pointerIndex) {
        return event.getY(pointerIndex);
    }

    @Override
    protected int getViewDimension() {
        return getHeight();
    }
}
