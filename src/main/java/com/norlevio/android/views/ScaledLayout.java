/*
 * Lays out children on a virtual grid of layoutWidth by layoutHeight units and scales that grid to
 * the pixel size the layout actually gets. onMeasure first picks this view's own size from the
 * measure specs, keeping the grid's aspect ratio where the spec leaves room. It then measures
 * every child exactly at its grid size times the same scale. onLayout places each visible child at
 * its grid x,y scaled the same way and reuses the sizes set during measuring. LayoutParams carries
 * each child's grid position and size, taken from XML attributes or passed in code.
 */
package com.norlevio.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.norlevio.library.R;

public class ScaledLayout extends ViewGroup {

	/**
	 * Grid size in units, not pixels. Child x and width are divided by layoutWidth and child y and
	 * height by layoutHeight when scaling. Set by the code constructor, or read from XML with a
	 * default of 100.
	 */
	private int layoutWidth;
	private int layoutHeight;
	
	/**
	 * Per-child grid placement. x and y are grid units, and width and height are grid units unless
	 * they hold MATCH_PARENT.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public int x, y;

		public LayoutParams (int width, int height, int x, int y) {
			super (width, height);
			this.x = x;
			this.y = y;
		}
		
		/**
		 * The base constructor reads the standard layout size attributes, and scaledWidth and
		 * scaledHeight override them only when present. A child can therefore give match_parent in
		 * the usual attribute and a grid size in the custom one.
		 */
		public LayoutParams(Context c, AttributeSet attrs) {
	        super(c, attrs);

	        TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.ScaledLayout_Layout);
	        x = a.getInt (R.styleable.ScaledLayout_Layout_scaledX, 0);
	        y = a.getInt (R.styleable.ScaledLayout_Layout_scaledY, 0);
	        
	        if (a.hasValue (R.styleable.ScaledLayout_Layout_scaledWidth))
	        	width = a.getInt (R.styleable.ScaledLayout_Layout_scaledWidth, 0);
	        if (a.hasValue (R.styleable.ScaledLayout_Layout_scaledHeight))
	        	height = a.getInt (R.styleable.ScaledLayout_Layout_scaledHeight, 0);
	        
	        a.recycle();
	    }
	    
	    /**
	     * Converts foreign params by keeping their width and height and placing the child at the
	     * grid origin.
	     */
	    public LayoutParams(ViewGroup.LayoutParams source) {
	        super(source);
	        x = 0;
	        y = 0;
	    }
	}

	public ScaledLayout(Context context, int layoutWidth, int layoutHeight) {
		super (context);
		this.layoutWidth = layoutWidth;
		this.layoutHeight = layoutHeight;
	}
	
	public ScaledLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.getAttributes (context, attrs);
    }
	
	public ScaledLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.getAttributes (context, attrs);
    }
	
	/**
	 * Reads the grid size from XML, with each side defaulting to 100 units. The TypedArray is
	 * recycled because it is a shared framework object.
	 */
	private void getAttributes (Context context, AttributeSet attrs) {
		 TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScaledLayout);
		 layoutWidth = a.getInt (R.styleable.ScaledLayout_scaledLayoutWidth, 100);
		 layoutHeight = a.getInt (R.styleable.ScaledLayout_scaledLayoutHeight, 100);
         a.recycle();
	}


	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		final int count = getChildCount();
		final int width = r - l;
		final int height = b - t;
		int childx, childy, childw, childh;

		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == View.VISIBLE) {
				childw = child.getMeasuredWidth();
				childh = child.getMeasuredHeight();
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				// Scales the grid position to pixels; the float cast comes before the multiply so
				// the integer division does not truncate. Example: x 25 on a 100-unit grid in a
				// 400 px wide layout gives round(25 * 400 / 100) = 100 px.
				childx = Math.round ((float) lp.x * width / layoutWidth);
				childy = Math.round ((float) lp.y * height / layoutHeight);
				// Uses the measured size that onMeasure set exactly, so the child's placement
				// relies on measuring having run first.
				child.layout (childx, childy, childx + childw, childy + childh);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int childw, childh;
		int widthMode = MeasureSpec.getMode (widthMeasureSpec);
		int widthSize = MeasureSpec.getSize (widthMeasureSpec);
		int heightMode = MeasureSpec.getMode (heightMeasureSpec);
		int heightSize = MeasureSpec.getSize (heightMeasureSpec);
		// With no constraint, one grid unit is treated as one pixel.
		float desiredWidth = layoutWidth;
		float desiredHeight = layoutHeight;
		int width, height;

		switch (widthMode) {
			case MeasureSpec.AT_MOST: { // LAYOUT_WIDTH = wrap_content

				switch (heightMode) {
					case MeasureSpec.AT_MOST: { // LAYOUT_HEIGHT = wrap_content
						// (either wide or tall, but nothing fills parent)
						float ratio = desiredWidth / desiredHeight;
						float mostRatio = (float) widthSize / (float) heightSize;
						if (mostRatio > ratio) {
							// Most space is wider than full image, so image fills height.
							height = heightSize;
							width = Math.min ((int) (((float) height / desiredHeight) * desiredWidth), widthSize);
						} else {
							// Most space is taller than full image, so image fills width
							width = widthSize;
							height = Math.min ((int) (((float) width / desiredWidth) * desiredHeight), heightSize);
						}
						break;
					}

					case MeasureSpec.EXACTLY: { // LAYOUT_HEIGHT = fill_parent
						// width fits content, height fills parent
						height = heightSize;
						width = Math.min ((int) (((float) height / desiredHeight) * desiredWidth), widthSize);
						break;
					}

					// Height unconstrained: width takes the full spec size and height follows the
					// grid ratio.
					default: { // ??? height fits content
						width = widthSize;
						height = Math.round (width / desiredWidth * desiredHeight);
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
						height = Math.min ((int) (((float) width / desiredWidth) * desiredHeight), heightSize);
						break;
					}

					case MeasureSpec.EXACTLY: { // LAYOUT_HEIGHT = fill_parent
						// both fill parent
						height = heightSize;
						break;
					}

					default: { // ??? height fits content
						height = Math.round (width / desiredWidth * desiredHeight);
						break;
					}

				}

				break;
			}
			// Width unconstrained: in both height cases below, height takes the spec size and
			// width follows the ratio with no cap.
			default: { // ??? LAYOUT_WIDTH fits content

				switch (heightMode) {

					case MeasureSpec.AT_MOST: { // LAYOUT_HEIGHT = wrap_content
						// width fits content, height fits content
						height = heightSize;
						width = Math.round (height / desiredHeight * desiredWidth);
						break;
					}

					case MeasureSpec.EXACTLY: { // LAYOUT_HEIGHT = fill_parent
						// width fits content, height fills parent
						height = heightSize;
						width = Math.round (height / desiredHeight * desiredWidth);
						break;
					}

					default: { // ??? LAYOUT_HEIGHT fits content
						// both fit content
						width = Math.round (desiredWidth);
						height = Math.round (desiredHeight);
						break;
					}

				}

				break;
			}

		}

		final int count = getChildCount ();

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			// Child width and height are not the same as the user thinks.
			switch (lp.width) {
				case LayoutParams.WRAP_CONTENT:
					// Hm, we don't support this!
					throw new RuntimeException ("Child width must be MATCH_PARENT or specified by custom width attribute");
				case LayoutParams.MATCH_PARENT:
					// Layout_width = match_parent. Child should be as wide as possible
					childw = width;
					break;
				default:
					// Layout_width = some value. Child should be that wide (scaled)
					childw = Math.round ((float) lp.width * width / layoutWidth);
			}
			switch (lp.height) {
				case LayoutParams.WRAP_CONTENT:
					// Hm, we don't support this!
					throw new RuntimeException ("Child height must be MATCH_PARENT or specified by custom width attribute");
				case LayoutParams.MATCH_PARENT:
					// Layout_height = match_parent. Child should be as tall as possible
					childh = height;
					break;
				default:
					// Layout_height = some value. Child should be that tall (scaled)
					childh = Math.round ((float) lp.height * height / layoutHeight);
			}
			child.measure (MeasureSpec.makeMeasureSpec (childw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec (childh, MeasureSpec.EXACTLY));
		}
		
		setMeasuredDimension (width, height);
	}
	
	/**
	 * Only this class's LayoutParams pass. Other params given to addView are converted by the
	 * framework through generateLayoutParams(ViewGroup.LayoutParams).
	 */
	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
	    return p instanceof LayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
	    // A child added without params fills the whole layout from the origin.
	    return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
	    return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
	    return new LayoutParams(p);
	}
	
	@Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

	public int getLayoutWidth () {
		return layoutWidth;
	}

	public int getLayoutHeight () {
		return layoutHeight;
	}
	
	/**
	 * Maps value linearly from 0..fromRange to 0..toRange; for example, 25 of 100 mapped to 400
	 * gives 100.
	 */
	public static float getScaledValue (float value, float fromRange, float toRange) {
		return (value / fromRange) * toRange;
	}
	
	public static int getScaledValueRound (float value, float fromRange, float toRange) {
		return Math.round (getScaledValue (value, fromRange, toRange));
	}
}
