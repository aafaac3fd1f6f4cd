/*
 * Drives Slider with synthetic touch events on a 223x23 view. It checks how the value maps to the
 * handle position through min and max, that setValue clamps without notifying, and that the change
 * and touch-up listeners fire only when warranted. It also checks that layout gravity places the
 * handle. setUp records every listener call in order in calls, so each test compares the whole
 * sequence as one string.
 */
package iOS.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.norteza.iSettings.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SliderTest {

	private Activity activity;
	private Slider slider;
	private final List<String> calls = new ArrayList<String>();

	@Before
	public void setUp() {
		// a slider 223 px wide: the 23 px handle travels over 200 px
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		slider = new Slider(activity);
		activity.setContentView(slider, new ViewGroup.LayoutParams(223, 23));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		slider.setOnValueChangeListener(new Slider.OnValueChangeListener() {
			@Override
			public void onValueChange(Slider s, int oldValue, int newValue) {
				calls.add(oldValue + ">" + newValue);
			}
		});
		slider.setOnTouchUpListener(new Slider.OnTouchUpListener() {
			@Override
			public void onTouchUp(Slider s, int value) {
				calls.add("up " + value);
			}
		});
	}

	private void touch(int action, float x) {
		long now = SystemClock.uptimeMillis();
		// y 11 is the middle of the 23 px height. Events go straight to the slider.
		MotionEvent ev = MotionEvent.obtain(now, now, action, x, 11, 0);
		slider.dispatchTouchEvent(ev);
		ev.recycle();
	}

	/**
	 * A drag is a down, a single move and an up at the move's x.
	 */
	private void drag(float from, float to) {
		touch(MotionEvent.ACTION_DOWN, from);
		touch(MotionEvent.ACTION_MOVE, to);
		touch(MotionEvent.ACTION_UP, to);
	}

	@Test
	public void valueAndPositionMapThroughMinAndMax() {
		slider.setMinValue(20);
		slider.setMaxValue(220);
		slider.setValue(120);

		// the handle of 120 lies at 100 px; moved by 50 px it stands for 170
		drag(111, 161);
		// The 100 px handle position is (120 - 20) * 200 / (220 - 20). x 111 is that handle's
		// centre, about half of 23 past 100, and 50 px more is 50 value units over this 200-wide
		// range.
		assertEquals(170, slider.getValue());
		// The single move gives one change event, and the touch-up then reports the final value.
		assertEquals("[120>170, up 170]", calls.toString());
	}

	@Test
	public void setValueClamps() {
		slider.setMinValue(20);
		slider.setMaxValue(220);
		slider.setValue(500);
		assertEquals(220, slider.getValue());
		slider.setValue(-5);
		assertEquals(20, slider.getValue());
		// Setting the value from code never calls the listeners here, even when it is clamped.
		assertTrue(calls.isEmpty());
	}

	@Test
	public void valueChangeOnlyOnARealChangeTouchUpOnlyAfterADrag() {
		slider.setMaxValue(10);
		slider.setValue(0);

		// A tap without a move changes nothing and, with no drag, sends no touch-up.
		touch(MotionEvent.ACTION_DOWN, 11);
		touch(MotionEvent.ACTION_UP, 11);
		assertTrue(calls.isEmpty());

		// 20 px a step: 17 px rounds to 1, 22 px stays 1, 34 px rounds to 2
		touch(MotionEvent.ACTION_DOWN, 11);
		// The down at 11 grabs the centre of the handle for 0, and the moves are measured from
		// there.
		touch(MotionEvent.ACTION_MOVE, 28);
		// 22 px still rounds to 1, so no event is sent for this move.
		touch(MotionEvent.ACTION_MOVE, 33);
		touch(MotionEvent.ACTION_MOVE, 45);
		touch(MotionEvent.ACTION_UP, 45);
		assertEquals("[0>1, 1>2, up 2]", calls.toString());
	}

	@Test
	public void aNewRangeMovesTheHandleOfAKeptValue() {
		// 50 of 0..200 lies at 50 px; moved by 50 px it stands for 100
		slider.setMaxValue(200);
		// The value of 50 is kept when max becomes 200, and x 61 is the centre of its handle.
		drag(61, 111);
		// 100 of -200..200 lies at 150 px; moved by 20 px it stands for 140
		slider.setMinValue(-200);
		// With min at -200, 100 lies at (100 + 200) * 200 / 400 = 150 px. 20 px there is 20 * 400
		// / 200 = 40 units, so the value becomes 140.
		drag(161, 181);
		// setMinValue itself sends no change event. Only the drags report.
		assertEquals("[50>100, up 100, 100>140, up 140]", calls.toString());
	}

	@Test
	public void gravityFromTheLayoutPlacesTheHandle() {
		// A 100 px tall slider with gravity top must draw its handle at the top rather than the
		// centre.
		Slider top = new Slider(activity, Robolectric.buildAttributeSet().addAttribute(android.R.attr.gravity, "top").build());
		activity.setContentView(top, new ViewGroup.LayoutParams(223, 100));
		shadowOf(Looper.getMainLooper()).idle();

		Bitmap bitmap = Screen.picture(top);
		// Opaque pixels at y 2 and none at y 60, both under the middle, show where the handle was
		// drawn.
		assertFalse(Color.alpha(bitmap.getPixel(111, 2)) == 0);
		assertEquals(0, Color.alpha(bitmap.getPixel(111, 60)));
	}
}
