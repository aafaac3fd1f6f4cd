package net.norteza.iSettings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import device.OldConnectivityService;

/** Test helper: starts MainActivity as Android does, finds its rows and touches them as a finger would. */
public class Screen {

	/**
	 * This is the controller of the last start(); OpeningRowsTest drives its lifecycle.
	 */
	static ActivityController<MainActivity> controller;

	static MainActivity start() {
		// This must come before the activity is built, since SwitchRowsTest expects the
		// connectivity manager's service to be an OldConnectivityService.MobileData.
		OldConnectivityService.install(RuntimeEnvironment.getApplication());
		controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
		MainActivity activity = controller.get();
		// the screen is up a while before a finger touches it
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets time pass frame by frame as on the device: each frame runs the tasks then due and draws the window. */
	public static void settle(Activity activity, long millis) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		View decor = activity.getWindow().getDecorView();
		// The window must be laid out, because Bitmap.createBitmap throws on a zero width or
		// height.
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		// Time passes in whole 16 ms frames, rounded up: 100 ms runs 7 frames, which is 112 ms.
		for (long t = 0; t < millis; t += 16) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			// Only tasks due by now run, at most 10 per frame, so delayed posts wait for their
			// frame and a self-reposting task cannot spin forever.
			for (int i = 0; i < 10 && !looper.isIdle()
					&& looper.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis(); ++i)
				looper.runOneTask();
			decor.draw(canvas);
		}
	}

	static void settle(Activity activity) {
		// 400 ms is 25 frames.
		settle(activity, 400);
	}

	/** The view as it draws itself, in a bitmap of its size. */
	public static Bitmap picture(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Saves the activity's window as a PNG picture. */
	public static void save(Activity activity, String file) throws IOException {
		Bitmap bitmap = picture(activity.getWindow().getDecorView());
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("saved " + file);
	}

	/** The row of a grouped list whose text is the given one, or null. */
	public static View row(Activity activity, String text) {
		return find(activity.getWindow().getDecorView(), text);
	}

	private static View find(View v, String text) {
		// Only visible text matches. The first match in depth-first order wins, and its parent,
		// the row, is returned.
		if (v.getId() == R.id.complex_list_item_text && text.equals(((TextView) v).getText().toString())
				&& v.getVisibility() == View.VISIBLE)
			return (View) v.getParent();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); ++i) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** The view scrolled onto the screen, then a finger put down on its left part and lifted. */
	public static void tap(Activity activity, View v) {
		v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		// The tap lands at most 60 px in from the left: a 320 px row is hit at left + 60, a 40 px
		// view at left + 20.
		float x = xy[0] + Math.min(v.getWidth() / 2, 60), y = xy[1] + v.getHeight() / 2;
		touch(activity, MotionEvent.ACTION_DOWN, x, y);
		touch(activity, MotionEvent.ACTION_UP, x, y);
	}

	/** The view scrolled onto the screen, a finger put down on it at x (from its left), moved by dx and lifted. */
	static void drag(Activity activity, View v, float x, float dx) {
		v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		float y = xy[1] + v.getHeight() / 2;
		touch(activity, MotionEvent.ACTION_DOWN, xy[0] + x, y);
		// Four even steps: a dx of 60 moves through 15, 30, 45 and 60.
		for (int i = 1; i <= 4; ++i)
			touch(activity, MotionEvent.ACTION_MOVE, xy[0] + x + dx * i / 4, y);
		touch(activity, MotionEvent.ACTION_UP, xy[0] + x + dx, y);
	}

	static void touch(Activity activity, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
		activity.dispatchTouchEvent(ev);
		ev.recycle();
	}
}
