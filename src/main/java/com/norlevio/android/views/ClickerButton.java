/*
 * Turns a press-and-hold into repeated clicks. A long press starts a Runnable that calls the
 * stored click listener and posts itself again, until the finger lifts, the touch is cancelled or
 * stopCallbacks runs. Each constructor installs the same long-click and touch listeners through
 * super. The public setters for those two listeners do nothing, so that wiring stays in place.
 */
package com.norlevio.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ClickerButton extends View {

	/**
	 * Counts repeat ticks since the current long press began; once it passes 40 the delay drops to
	 * 16 ms.
	 */
	private int accel = 0;
	private int timeout = 50;
	/**
	 * Set by stopCallbacks so that a tick already running does not post another; each long press
	 * clears it.
	 */
	private boolean stop = false;
    private OnClickListener listener;

	public ClickerButton(Context context) {
		super(context);
		
		super.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				// Clearing any pending tick first keeps a repeated long press from running two
				// chains at once; the first tick then fires 50 ms after the press is recognised.
				removeCallbacks(mUpdateTask);
				accel = 0;
				timeout = 50;
	
				stop = false;
				postDelayed(mUpdateTask, timeout);
				return true;
			}
		});

		// Returning false leaves the event to View, so normal tap and long-press detection still
		// work. Only ACTION_UP and ACTION_CANCEL (a scrolling parent took the gesture) are
		// watched, to end the repeats.
		super.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
		        switch( event.getAction() ) {
		            case MotionEvent.ACTION_UP:
		            case MotionEvent.ACTION_CANCEL:
		            	stopCallbacks();
		                break;
		        }
		        return false;
			}
		});		
	}

	/**
	 * Same listener wiring as the one-argument constructor.
	 */
	public ClickerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		super.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				removeCallbacks(mUpdateTask);
				accel = 0;
				timeout = 50;
	
				stop = false;
				postDelayed(mUpdateTask, timeout);
				return true;
			}
		});

		super.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
		        switch( event.getAction() ) {
		            case MotionEvent.ACTION_UP:
		            case MotionEvent.ACTION_CANCEL:
		            	stopCallbacks();
		                break;
		        }
		        return false;
			}
		});		
	}

	public ClickerButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		super.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				removeCallbacks(mUpdateTask);
				accel = 0;
				timeout = 50;
	
				stop = false;				
				postDelayed(mUpdateTask, timeout);
				return true;
			}
		});

		super.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
		        switch( event.getAction() ) {
		            case MotionEvent.ACTION_UP:
		            case MotionEvent.ACTION_CANCEL:
		            	stopCallbacks();
		                break;
		        }
		        return false;
			}
		});		
	}

	private final Runnable mUpdateTask = new Runnable() {

        public void run() {
        	if( listener != null )
				listener.onClick(ClickerButton.this);
        	accel++;

        	// With the reset values, the first 41 ticks are 50 ms apart and every later tick
        	// follows 16 ms after the one before.
        	if(accel>40)
        		timeout=16;
        	
        	if(!stop)
        		postDelayed(mUpdateTask, timeout);
        }
    };


    /**
     * A no-op, so any listener passed in is dropped and the one installed by the constructor
     * stays; setOnTouchListener below works the same way.
     */
    @Override
    public void setOnLongClickListener(android.view.View.OnLongClickListener l) {
    	// this method is blocked!
    }

    @Override
    public void setOnTouchListener(android.view.View.OnTouchListener l) {
    	// this method is blocked!	
    }

    @Override
    public void setOnClickListener(android.view.View.OnClickListener l) {
    	// Passing the listener to super keeps single taps working, while the stored copy is the
    	// one the repeat ticks call.
    	super.setOnClickListener(l);
    	// give the listener to our local var
    	this.listener = l;
    }
    
    public void stopCallbacks(){	// add this custom method if you want to stop the clicks on
    	removeCallbacks(mUpdateTask);	// some condition
    	stop = true;
    }
}
