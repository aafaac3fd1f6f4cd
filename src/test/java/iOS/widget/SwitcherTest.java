/*
 * Checks Switcher's touch handling and its slide animation. A tap flips the switch and reports the
 * new state when the slide ends. A drag decides by how far it moved. A disabled switch ignores
 * touch. ComplexAdapter rows bind their switches to their items. A second tap or a setOn during
 * the slide leaves the drawn thumb matching the final state. Each switch is shown through show,
 * which lays it out as the activity's only content and attaches the shared end listener that logs
 * isOn at each animation end.
 */
package iOS.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import net.norteza.iSettings.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SwitcherTest {

	private Activity activity;
	/**
	 * Holds one entry per finished animation, with isOn at that moment.
	 */
	private final List<Boolean> ended = new ArrayList<Boolean>();
	private final Switcher.OnAnimationEndListener onEnd = new Switcher.OnAnimationEndListener() {
		@Override
		public void onAnimationEnd(Switcher sw) {
			ended.add(sw.isOn());
		}
	};

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private Switcher show(Switcher sw) {
		activity.setContentView(sw, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Idling lays the switch out, so its width and height are real before any touch.
		shadowOf(Looper.getMainLooper()).idle();
		sw.setOnAnimationEndListener(onEnd);
		return sw;
	}

	private static void touch(View v, int action, float x) {
		long now = SystemClock.uptimeMillis();
		// Half the height keeps every touch inside the switch vertically.
		MotionEvent ev = MotionEvent.obtain(now, now, action, x, v.getHeight() / 2, 0);
		v.dispatchTouchEvent(ev);
		ev.recycle();
	}

	private void drag(Switcher sw, float by) {
		// Drags start at x 15 and move right by the given amount.
		touch(sw, MotionEvent.ACTION_DOWN, 15);
		touch(sw, MotionEvent.ACTION_MOVE, 15 + by);
		touch(sw, MotionEvent.ACTION_UP, 15 + by);
	}

	@Test
	public void tapTogglesAndReportsOnAnimationEnd() {
		Switcher sw = show(new Switcher(activity));

		touch(sw, MotionEvent.ACTION_DOWN, 40);
		touch(sw, MotionEvent.ACTION_UP, 40);
		// isOn changes as soon as the finger lifts, but the end listener waits for the slide, so
		// nothing is logged yet.
		assertTrue(sw.isOn());
		assertTrue(ended.isEmpty());
		// 450 ms is taken as long enough for the slide to finish.
		Screen.settle(activity, 450);
		assertEquals(1, ended.size());
		assertTrue(ended.get(0));
	}

	@Test
	public void dragPastTheMiddleTurnsOnShortOfItStaysOff() {
		Switcher sw = show(new Switcher(activity));

		// A 20 px drag stays short of the middle, so the switch stays off. 40 px passes the middle
		// and turns it on.
		drag(sw, 20);
		assertFalse(sw.isOn());
		drag(sw, 40);
		assertTrue(sw.isOn());
	}

	@Test
	public void disabledSwitchIgnoresTouches() {
		Switcher sw = show(new Switcher(activity));
		// Neither taps nor drags may flip a disabled switch, and no animation end may be reported.
		sw.setEnabled(false);

		touch(sw, MotionEvent.ACTION_DOWN, 40);
		touch(sw, MotionEvent.ACTION_UP, 40);
		drag(sw, 40);
		Screen.settle(activity, 450);
		assertFalse(sw.isOn());
		assertTrue(ended.isEmpty());
	}

	@Test
	public void complexAdapterShowsSwitchRowsAndWritesTheTapBack() {
		// locked is on but disabled, and free is off and enabled, so both the on state and the
		// enabled flag must be bound to the row's switch.
		ComplexAdapter.ItemSwitcher locked = new ComplexAdapter.ItemSwitcher(), free = new ComplexAdapter.ItemSwitcher();
		locked.text = "Locked";
		locked.switchOn = true;
		locked.switchEnabled = false;
		free.text = "Free";
		Vector<ComplexAdapter.Item> items = new Vector<ComplexAdapter.Item>();
		items.add(locked);
		items.add(free);
		FixedListView list = new FixedListView(activity);
		// USE_SWITCHER makes the adapter give each row a switch.
		list.setAdapter(new ComplexAdapter(activity, items, ComplexAdapter.USE_SWITCHER));
		activity.setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();
		Switcher lockedSwitch = (Switcher) list.getChildAt(0).findViewById(net.norteza.iOS.R.id.complex_list_item_switcher);
		Switcher freeSwitch = (Switcher) list.getChildAt(1).findViewById(net.norteza.iOS.R.id.complex_list_item_switcher);
		assertTrue(lockedSwitch.isOn());
		assertFalse(freeSwitch.isOn());

		// Each switch is tapped at its middle. The disabled one must stay on, and the enabled one
		// must turn on and write true back into free.switchOn.
		for (Switcher sw : new Switcher[] { lockedSwitch, freeSwitch }) {
			touch(sw, MotionEvent.ACTION_DOWN, sw.getWidth() / 2);
			touch(sw, MotionEvent.ACTION_UP, sw.getWidth() / 2);
		}
		assertTrue(locked.switchOn);
		assertTrue(free.switchOn);
		assertTrue(freeSwitch.isOn());
	}

	/** Whether the drawn switch shows its blue, on side under its middle. */
	private static boolean drawnOn(Switcher sw) {
		return Screen.picture(sw).getPixel(sw.getWidth() / 2, 3) == 0xFF007FEA;
	}

	@Test
	public void aSecondTapOrASetOnDuringTheSlideLeavesTheThumbWhereTheSwitchIs() {
		Switcher sw = show(new Switcher(activity));

		// A second tap 50 ms into the first slide turns the switch back off. Only one end event,
		// carrying false, is expected, and the drawing must not stay on.
		touch(sw, MotionEvent.ACTION_DOWN, 40);
		touch(sw, MotionEvent.ACTION_UP, 40);
		Screen.settle(activity, 50);
		touch(sw, MotionEvent.ACTION_DOWN, 40);
		touch(sw, MotionEvent.ACTION_UP, 40);
		Screen.settle(activity, 450);
		assertFalse(sw.isOn());
		assertFalse(drawnOn(sw));
		assertEquals("[false]", ended.toString());

		// Settling for 1000 ms first clears any leftover animation before the setOn case.
		Screen.settle(activity, 1000);
		touch(sw, MotionEvent.ACTION_DOWN, 40);
		touch(sw, MotionEvent.ACTION_UP, 40);
		Screen.settle(activity, 50);
		// Calling setOn(false) from code during the slide must also bring the thumb back to off.
		sw.setOn(false);
		Screen.settle(activity, 450);
		assertFalse(sw.isOn());
		assertFalse(drawnOn(sw));
	}
}
