/*
 * Exercises FixedListView with a four-row ComplexAdapter. Taps reach the item click listener
 * unless the finger moves too far or the list is paused. animateItem collapses and expands a row
 * to zero and back to its measured height and runs a callback, including animations started from
 * another animation's callback. setUp builds the list and the recording listener that every test
 * uses. touch and tap send synthetic MotionEvents straight to the list at a row's vertical centre.
 */
package iOS.widget;

import static org.junit.Assert.assertEquals;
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
public class FixedListViewTest {

	private Activity activity;
	private FixedListView list;
	private ComplexAdapter adapter;
	/**
	 * Each click is recorded as position:id, so a whole sequence can be compared as one string.
	 */
	private final List<String> clicks = new ArrayList<String>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Vector<ComplexAdapter.Item> items = new Vector<ComplexAdapter.Item>();
		for (int i = 0; i < 4; ++i) {
			ComplexAdapter.Item item = new ComplexAdapter.Item();
			item.text = "Row " + i;
			// The ids start at 10, so a logged click shows the item's id separately from its
			// position.
			item.id = 10 + i;
			items.add(item);
		}
		list = new FixedListView(activity);
		adapter = new ComplexAdapter(activity, items, 0);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new FixedListView.OnItemClickListener() {
			@Override
			public void onItemClick(FixedListView parent, View view, int position, long id) {
				clicks.add(position + ":" + id);
			}
		});
		activity.setContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Idling the main looper for a second lets layout run, so that rows have their positions
		// and heights before any touch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void touch(int action, float x, View row) {
		long now = SystemClock.uptimeMillis();
		// y is the row's vertical centre in the list's coordinates, since the event goes to the
		// list itself. The trailing 0 is the meta state.
		MotionEvent ev = MotionEvent.obtain(now, now, action, x, row.getTop() + row.getHeight() / 2, 0);
		list.dispatchTouchEvent(ev);
		// Obtained events come from a pool, so each is recycled after dispatch.
		ev.recycle();
	}

	private void tap(View row) {
		touch(MotionEvent.ACTION_DOWN, 50, row);
		touch(MotionEvent.ACTION_UP, 50, row);
		// Settling for 300 ms gives any delayed click handling time to run before the assertions.
		Screen.settle(activity, 300);
	}

	@Test
	public void tapReachesTheListenerAMovePastTheSlopDoesNot() {
		tap(list.getChildAt(1));
		// Row 1 carries id 11.
		assertEquals("[1:11]", clicks.toString());

		touch(MotionEvent.ACTION_DOWN, 50, list.getChildAt(0));
		// The move from x 50 to 90, 40 px, is expected to pass the touch slop and cancel the tap,
		// so no second click is logged.
		touch(MotionEvent.ACTION_MOVE, 90, list.getChildAt(0));
		touch(MotionEvent.ACTION_UP, 90, list.getChildAt(0));
		assertEquals("[1:11]", clicks.toString());
	}

	@Test
	public void pausedListIgnoresTapsUntilResumed() {
		// While paused, the list is expected to drop taps. resume brings them back.
		list.pause();
		tap(list.getChildAt(0));
		assertTrue(clicks.isEmpty());

		list.resume();
		tap(list.getChildAt(0));
		assertEquals("[0:10]", clicks.toString());
	}

	@Test
	public void animateItemExpandsAndCollapsesToTheirSizesAndRunsTheCallback() {
		final List<String> done = new ArrayList<String>();
		ComplexAdapter.Item item = adapter.getItem(1);
		View row = list.getChildAt(1);
		// The height is taken before animating, so that the expand can be checked to return
		// exactly to it.
		int height = row.getHeight();

		list.animateItem(item, FixedListView.ANIMATION_COLLAPSE, new Runnable() {
			@Override
			public void run() {
				done.add("collapsed");
			}
		});
		// 300 ms is taken as enough for the collapse to end and run its Runnable.
		Screen.settle(activity, 300);
		assertEquals(0, row.getHeight());
		assertEquals("[collapsed]", done.toString());

		list.animateItem(item, FixedListView.ANIMATION_EXPAND, new Runnable() {
			@Override
			public void run() {
				done.add("expanded");
			}
		});
		Screen.settle(activity, 300);
		assertEquals(height, row.getHeight());
		// Expanding also restores full opacity.
		assertEquals(1f, row.getAlpha(), 0f);
		assertEquals("[collapsed, expanded]", done.toString());
	}

	@Test
	public void animationsThatEndingOnesStartRunToo() {
		// This collapses rows 0 and 1, and each one's callback then starts collapsing row 2 or row
		// 3. All four rows must therefore reach zero height within the 600 ms settle.
		for (int i = 0; i < 2; ++i) {
			final ComplexAdapter.Item next = adapter.getItem(i + 2);
			list.animateItem(adapter.getItem(i), FixedListView.ANIMATION_COLLAPSE, new Runnable() {
				@Override
				public void run() {
					list.animateItem(next, FixedListView.ANIMATION_COLLAPSE, null);
				}
			});
		}
		Screen.settle(activity, 600);
		for (int i = 0; i < 4; ++i)
			assertEquals(0, list.getChildAt(i).getHeight());
	}
}
