/*
 * Exercises the library's custom controls in a Robolectric activity by laying them out at fixed
 * sizes, sending synthetic touch and two-finger events and checking values, drawn rectangles,
 * child bounds, click counts and drawable states. layOut measures, lays out and draws a view once;
 * touch and pinch build the events. The reported and haptics lists collect what value listeners
 * and the overridden performHapticFeedback see, so a test can check the sequence of changes and
 * which of them vibrated. slider builds a SliderView with range 10..110 at 100 x 300 pixels, so
 * every knob position can be traced in pixels.
 */
package com.norlevio.android.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewConfiguration;

import com.norlevio.android.views.zoomslider.HorizontalZoomSlider;
import com.norlevio.android.views.zoomslider.VerticalZoomSlider;
import com.norlevio.android.views.zoomslider.ZoomSlider;
import com.norlevio.library.R;
import com.rennerex.tsc.myButton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets its own activity and empty
	 * lists.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<Integer> reported = new ArrayList<Integer>();
	private final List<Integer> haptics = new ArrayList<Integer>();

	private static void layOut(View v, int w, int h) {
		// EXACTLY specs force the given size; measure, layout and a draw into an off-screen bitmap
		// run in the order a window would run them.
		v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		v.layout(0, 0, w, h);
		v.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));
	}

	private static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A single-pointer event whose down time and event time are the same moment.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** A two-finger event along x (y for the vertical slider) at a and b. */
	private static void pinch(View v, int action, float a, float b) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			// Both x and y take the same coordinate, so one call works for the horizontal and the
			// vertical slider.
			coords[i].x = coords[i].y = i == 0 ? a : b;
		}
		long now = SystemClock.uptimeMillis();
		// Two pointers, no meta or button state, precision 1 on both axes, device, edge flags,
		// source and flags all 0.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private SliderView slider(String direction, String vibrate) {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.sliderKnobResource, "@drawable/btn_slider_plus") // 79 x 40
				.addAttribute(R.attr.sliderBackgroundResource, "@drawable/slider_ch")
				.addAttribute(R.attr.sliderKnobWidthPercent, "0.5")
				.addAttribute(R.attr.sliderMinValue, "10")
				.addAttribute(R.attr.sliderMaxValue, "110")
				.addAttribute(R.attr.sliderValue, "60")
				.addAttribute(R.attr.sliderDirection, direction)
				.addAttribute(R.attr.sliderVibrate, vibrate).build();
		SliderView slider = new SliderView(activity, attrs) {
			@Override
			public boolean performHapticFeedback(int feedbackConstant, int flags) {
				haptics.add(getValue());
				return true;
			}
		};
		slider.setOnValueChangedListener(new SliderView.OnValueChangedListener() {
			public void valueChanged(SliderView s, int value) {
				reported.add(value);
			}
		});
		// knob 50 x 25, so the knob top travels 0..275
		layOut(slider, 100, 300);
		return slider;
	}

	@Test
	public void sliderWithMinimumReportsValuesFromTouchAndCode() {
		SliderView high = slider("highStart", "true");
		assertEquals(60, high.getValue());
		// For highStart the knob top at 60 is (110 - 60) / 100 x 275 = 137.5, so y 150 falls on
		// the knob, between 138 and 163.
		touch(high, MotionEvent.ACTION_DOWN, 50, 150); // on the knob (top 138): no jump
		assertEquals(60, high.getValue());
		touch(high, MotionEvent.ACTION_DOWN, 50, 5); // above the knob: jumps to the top end
		touch(high, MotionEvent.ACTION_MOVE, 50, 290); // dragged to the bottom end
		// Every change is reported once: the top end 110, then the bottom end 10.
		assertEquals("[110, 10]", reported.toString());
		assertEquals("[110, 10]", haptics.toString()); // each end vibrates
		// (110 - 35) / 100 x 275 = 206.25 puts the knob top at 206; a press and move at 210 stay
		// on the knob and leave 35.
		high.setValue(35);
		touch(high, MotionEvent.ACTION_DOWN, 50, 210); // knob top 206
		touch(high, MotionEvent.ACTION_MOVE, 50, 210);
		assertEquals(35, high.getValue());

		reported.clear();
		SliderView low = slider("lowStart", "false");
		// On a lowStart slider the top end is the minimum, so y 5 gives 10.
		touch(low, MotionEvent.ACTION_DOWN, 50, 5);
		assertEquals("[110, 10]", haptics.toString()); // sliderVibrate="false": no vibration at 10
		touch(low, MotionEvent.ACTION_MOVE, 50, 81.25f); // knob top a quarter of 275 down
		// A quarter of 275 is 68.75, plus half the 25 px knob is 81.25; the value is 10 + 100 / 4
		// = 35.
		assertEquals("[10, 35]", reported.toString());
		// (85 - 10) / 100 x 275 = 206.25, the same knob top as before, so y 210 again lands on the
		// knob.
		low.setValue(85);
		touch(low, MotionEvent.ACTION_DOWN, 50, 210);
		touch(low, MotionEvent.ACTION_MOVE, 50, 210);
		assertEquals(85, low.getValue());
	}

	/** The rectangles the older sliders draw their bitmaps to: the background, then the knob. */
	private static List<String> drawn(View v) {
		// Records the target rectangle of each drawBitmap(Bitmap, Rect, RectF, Paint) call; index
		// 1 is the knob.
		final List<String> rects = new ArrayList<String>();
		v.draw(new Canvas() {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
				rects.add(dst.toShortString());
			}
		});
		return rects;
	}

	@Test
	public void slidersPlaceTheKnobForTheirRangeWidthAndAlign() {
		Drawable knob = activity.getDrawable(com.rennerex.tsc.R.drawable.btn_slider_plus);
		Drawable back = activity.getDrawable(com.rennerex.tsc.R.drawable.slider_ch);
		SliderView slider = new SliderView(activity, back, 0, 0, knob, 0.5f, 60);
		layOut(slider, 100, 300);
		slider.setKnobWidthPercent(0.8f); // knob 80 x 41, still centred; the background follows its height
		slider.draw(new Canvas(Bitmap.createBitmap(100, 300, Bitmap.Config.ARGB_8888)));
		// Width 0.8 x 100 = 80, height 40 x 80 / 79 = 40.5, which rounds to 41; left (100 - 80) /
		// 2 = 10.
		assertEquals("[10,198][90,239]", knob.getBounds().toShortString());
		// Inset by half the knob height, 20.5, at top and bottom, which gives 21 and 280.
		assertEquals("[0,21][100,280]", back.getBounds().toShortString());

		// the older copies: knob 50 x 25.3, at the bottom for the minimum 10
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.sliderKnobResource, "@drawable/btn_slider_plus")
				.addAttribute(R.attr.sliderBackgroundResource, "@drawable/slider_ch").addAttribute(R.attr.sliderKnobWidthPercent, "0.5")
				.addAttribute(R.attr.sliderMinValue, "10").addAttribute(R.attr.sliderMaxValue, "110").addAttribute(R.attr.sliderValue, "10").build();
		BackupSliderView backup = new BackupSliderView(activity, attrs);
		layOut(backup, 100, 300);
		// Knob height 40 x 50 / 79 = 25.316..., so its top is 300 - 25.316 = 274.68353; left (100
		// - 50) / 2 = 25.
		assertEquals("[25.0,274.68353][75.0,300.0]", drawn(backup).get(1));
		Newerbackupslider newer = new Newerbackupslider(activity, attrs);
		newer.setOnValueChangedListener(new Newerbackupslider.OnValueChangedListener() {
			public void valueChanged(Newerbackupslider s, int value) {
				reported.add(value);
			}
		});
		layOut(newer, 100, 300);
		newer.setKnobAlign(Newerbackupslider.ALIGN_RIGHT);
		// ALIGN_RIGHT moves the 50 px knob to 50..100.
		assertEquals("[50.0,274.68353][100.0,300.0]", drawn(newer).get(1));
		newer.setKnobAlign(Newerbackupslider.ALIGN_MIDDLE);
		assertEquals("[25.0,274.68353][75.0,300.0]", drawn(newer).get(1));
		touch(newer, MotionEvent.ACTION_DOWN, 50, 5); // above the knob: jumps to the top end
		touch(newer, MotionEvent.ACTION_MOVE, 50, 290); // dragged to the bottom end
		// The older copy reports the jump and the drag the same way as SliderView.
		assertEquals("[110, 10]", reported.toString());
	}

	@Test
	public void zoomSlidersScrollAndZoom() {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.zoomSliderMinValue, "0")
				.addAttribute(R.attr.zoomSliderMaxValue, "1000").addAttribute(R.attr.zoomSliderStartValue, "500").build();
		HorizontalZoomSlider h = new HorizontalZoomSlider(activity, attrs);
		h.setOnValueChangedListener(new ZoomSlider.OnValueChangedListener() {
			public void valueChanged(ZoomSlider cv, int value, int displayValue) {
				reported.add(value);
			}
		});
		// The range is 0..1000, starting at 500.
		layOut(h, 300, 84);
		assertEquals(500, h.getValue());
		// spreading two fingers switches from steps of 1000 to steps of 400 around the value
		touch(h, MotionEvent.ACTION_DOWN, 100, 40);
		// The second finger goes down at pointer index 1, 100 px from the first; the moves spread
		// them to 140, then 200 apart.
		pinch(h, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200);
		pinch(h, MotionEvent.ACTION_MOVE, 80, 220);
		pinch(h, MotionEvent.ACTION_MOVE, 50, 250);
		touch(h, MotionEvent.ACTION_UP, 50, 40);
		// The pinch alone leaves the value unchanged.
		assertEquals(500, h.getValue());
		reported.clear();
		// ticks are 20 px apart: dragging 10 px left moves half a step of 400 under the centre
		touch(h, MotionEvent.ACTION_DOWN, 100, 40);
		touch(h, MotionEvent.ACTION_MOVE, 90, 40);
		// 10 px is half of a 20 px tick, and half of a 400 step is 200, so 500 becomes 700;
		// dragging left raises the value.
		assertEquals("[700]", reported.toString());
		touch(h, MotionEvent.ACTION_MOVE, 0, 40); // past the maximum
		assertEquals(1000, h.getValue());
		h.setValue(-5);
		// Out-of-range values from code are clamped to the minimum 0.
		assertEquals(0, h.getValue());
		// Drawing at the minimum after the zoom must not throw.
		h.draw(new Canvas(Bitmap.createBitmap(300, 84, Bitmap.Config.ARGB_8888)));

		VerticalZoomSlider v = new VerticalZoomSlider(activity);
		layOut(v, 84, 300);
		touch(v, MotionEvent.ACTION_DOWN, 40, 100);
		touch(v, MotionEvent.ACTION_MOVE, 10, 80); // up one tick of 1000, x ignored
		// Moving 20 px up is one tick.
		assertEquals(1000, v.getValue());
	}

	@Test
	public void scaledLayoutPlacesChildrenOnItsGrid() {
		ScaledLayout layout = new ScaledLayout(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.scaledLayoutWidth, "200").addAttribute(R.attr.scaledLayoutHeight, "100").build());
		View child = new View(activity);
		layout.addView(child, layout.generateLayoutParams(Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.layout_width, "match_parent").addAttribute(android.R.attr.layout_height, "match_parent")
				.addAttribute(R.attr.scaledX, "50").addAttribute(R.attr.scaledY, "25")
				.addAttribute(R.attr.scaledWidth, "100").addAttribute(R.attr.scaledHeight, "50").build()));
		View full = new View(activity);
		layout.addView(full);
		// wrap_content in 800 x 300 keeps the grid's 2:1 aspect
		layout.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
		layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
		// 800 x 300 at 2:1 is limited by the height, so the layout is 600 x 300, scale 3.
		assertEquals(600, layout.getWidth());
		assertEquals(300, layout.getHeight());
		// Every grid value is multiplied by 3: x 50 gives 150, y 25 gives 75, 100 x 50 gives 300 x
		// 150.
		assertEquals(150, child.getLeft());
		assertEquals(75, child.getTop());
		assertEquals(300, child.getWidth());
		assertEquals(150, child.getHeight());
		// A child added without scaled attributes fills the whole layout.
		assertEquals(600, full.getWidth());
		assertEquals(0, full.getLeft());
	}

	@Test
	public void clickerRepeatsWhileHeld() {
		ClickerButton button = new ClickerButton(activity, Robolectric.buildAttributeSet().build());
		// Attached to the activity's window, so what the button posts runs on the main Looper.
		activity.setContentView(button);
		final int[] clicks = new int[1];
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clicks[0]++;
			}
		});
		touch(button, MotionEvent.ACTION_DOWN, 5, 5);
		touch(button, MotionEvent.ACTION_UP, 5, 5);
		shadowOf(Looper.getMainLooper()).idle();
		// A quick tap gives exactly one click.
		assertEquals(1, clicks[0]);

		touch(button, MotionEvent.ACTION_DOWN, 5, 5);
		// Held for the long-press timeout plus 520 ms, the button must have repeated to at least
		// 10 clicks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 520));
		assertTrue(clicks[0] + " clicks", clicks[0] >= 10);
		touch(button, MotionEvent.ACTION_UP, 5, 5);
		int held = clicks[0];
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// After release, a further second of Looper time adds no clicks.
		assertEquals(held, clicks[0]);

		// a scrolling parent takes the held gesture: it ends with CANCEL, and so do the repeats
		touch(button, MotionEvent.ACTION_DOWN, 5, 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 520));
		// CANCEL must end the repeats just as UP does.
		touch(button, MotionEvent.ACTION_CANCEL, 5, 5);
		held = clicks[0];
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(held, clicks[0]);
	}

	@Test
	public void myButtonShowsItsStates() {
		// state drawables told apart by width: off 478, on 79, on pressed 28, off pressed 36
		myButton button = new myButton(activity, com.rennerex.tsc.R.drawable.btn_slider_plus, com.rennerex.tsc.R.drawable.btn_editprogram,
				R.drawable.file, R.drawable.folder, "PROG-1");
		activity.setContentView(button);
		layOut(button, 200, 60);
		// Not pressed, not selected: the off drawable.
		assertEquals(478, button.getDrawable().getCurrent().getIntrinsicWidth());
		touch(button, MotionEvent.ACTION_DOWN, 5, 5);
		// Pressed while off.
		assertEquals(36, button.getDrawable().getCurrent().getIntrinsicWidth());
		button.setSelected(true);
		// Selected while still pressed: on pressed.
		assertEquals(28, button.getDrawable().getCurrent().getIntrinsicWidth());
		touch(button, MotionEvent.ACTION_UP, 5, 5);
		shadowOf(Looper.getMainLooper()).idle();
		// Released and selected: the on drawable.
		assertEquals(79, button.getDrawable().getCurrent().getIntrinsicWidth());
		// Lays out and draws once more in the final state.
		layOut(button, 200, 60);
	}
}
