/*
 * Drives the brightness and volume sliders and checks that the window, Settings.System and
 * AudioManager follow them, that volume keys move the ring stream and its slider, and that the
 * scroll view does not take a slider's drag. dragHandle finds the handle from the slider's value,
 * so the min and max passed must be the slider's own range: 20 to 255 for brightness and 0 to the
 * stream's maximum for volume. setting() reads with a default of -100, so a value never written
 * cannot pass for a real one.
 */
package net.norteza.iSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import iOS.widget.Slider;
import iOS.widget.Switcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlidersTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final ContentResolver cr = app.getContentResolver();
	/**
	 * Its adjustVolume is the shadow that moves the ring stream one step and clamps it to its
	 * range.
	 */
	private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

	private static Slider slider(View row) {
		return (Slider) row.findViewById(R.id.complex_list_item_slider);
	}

	private static Slider brightness(MainActivity activity) {
		// The brightness row is the first child of the settings_brightness group.
		return slider(((ViewGroup) activity.findViewById(R.id.settings_brightness)).getChildAt(0));
	}

	/** Drags the slider's handle, which lies where its value puts it between min and max, by dx. */
	private static void dragHandle(MainActivity activity, Slider slider, int min, int max, float dx) {
		// The handle's width in pixels. Its left edge moves over the slider's width less this
		// width as the value goes from min to max.
		int handle = Math.round(23 * slider.getResources().getDisplayMetrics().density);
		// For example, at density 1 the handle is 23 px. A 223 px slider holding 100 in the range
		// 20 to 255 puts the handle's left edge at 80 / 235 * 200 ≈ 68.1 px, and the drag then
		// starts at 68.1 + 11 (23 / 2 in int division) ≈ 79.1 px.
		float position = (float) (slider.getValue() - min) / (max - min) * (slider.getWidth() - handle);
		Screen.drag(activity, slider, position + handle / 2, dx);
	}

	private static float windowBrightness(MainActivity activity) {
		// In the range 0 to 1 while the window sets its own brightness; -1 when it leaves
		// brightness to the system.
		return activity.getWindow().getAttributes().screenBrightness;
	}

	private int setting(String name) {
		return Settings.System.getInt(cr, name, -100);
	}

	@Test
	public void brightnessDragPreviewsTheWindowAndReleaseSavesIt() {
		// The setting is written before start so that the slider and the window read 100 from it.
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 100);
		MainActivity activity = Screen.start();
		Slider slider = brightness(activity);
		assertEquals(100, slider.getValue());
		assertEquals(100 / 255f, windowBrightness(activity), 0.001f);

		dragHandle(activity, slider, 20, 255, 60);
		int value = slider.getValue();
		assertTrue(value > 100);
		// The window is expected to show the new value by the end of the drag.
		assertEquals(value / 255f, windowBrightness(activity), 0.001f);
		// The release stores the value the slider ended on.
		assertEquals(value, setting(Settings.System.SCREEN_BRIGHTNESS));

		// A drag far to the left clamps at the minimum, 20, rather than going below it.
		dragHandle(activity, slider, 20, 255, -1000);
		assertEquals(20, setting(Settings.System.SCREEN_BRIGHTNESS));
	}

	@Test
	public void autoBrightnessSavesTheModeAndSetsTheWindowBack() {
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 100);
		MainActivity activity = Screen.start();
		Switcher auto = (Switcher) Screen.row(activity, "Auto-Brightness").findViewById(R.id.complex_list_item_switcher);

		// Switching to automatic stores the mode and hands the window back to the system with -1.
		Screen.tap(activity, auto);
		Screen.settle(activity);
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
		assertEquals(-1f, windowBrightness(activity), 0f);

		// In automatic mode a drag still saves the value but leaves the window at -1.
		dragHandle(activity, brightness(activity), 20, 255, 60);
		int value = brightness(activity).getValue();
		assertEquals(-1f, windowBrightness(activity), 0f);
		assertEquals(value, setting(Settings.System.SCREEN_BRIGHTNESS));

		Screen.tap(activity, auto);
		Screen.settle(activity);
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
		// Back in manual mode the window takes the stored value again, as value / 255.
		assertEquals(value / 255f, windowBrightness(activity), 0.001f);
	}

	@Test
	public void volumeSlidersSetTheirStreams() {
		MainActivity activity = Screen.start();
		int[] streams = { AudioManager.STREAM_MUSIC, AudioManager.STREAM_RING };
		String[] rows = { "Media Volume", "Ringtone Volume" };
		for (int i = 0; i < 2; ++i) {
			int max = audio.getStreamMaxVolume(streams[i]);
			Slider slider = slider(Screen.row(activity, rows[i]));
			// A drag far right must end at the stream's maximum; the 80 px drag left must then
			// land below it, with the stream matching the slider.
			dragHandle(activity, slider, 0, max, 1000);
			assertEquals(max, slider.getValue());
			assertEquals(max, audio.getStreamVolume(streams[i]));
			dragHandle(activity, slider, 0, max, -80);
			assertTrue(slider.getValue() < max);
			assertEquals(slider.getValue(), audio.getStreamVolume(streams[i]));
		}
	}

	@Test
	public void volumeKeysAdjustTheVolumeAndTheSlidersFollow() {
		// Ring volume is set before start so the slider begins at 3.
		audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
		MainActivity activity = Screen.start();
		Slider ringtone = slider(Screen.row(activity, "Ringtone Volume"));

		// The key is consumed and moves the ring stream one step, 3 to 4; the slider follows with
		// no settle in between.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_RING));
		assertEquals(4, ringtone.getValue());

		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals(3, ringtone.getValue());

		// Other keys are not consumed and leave the volume unchanged.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
	}

	@Test
	public void scrollViewLeavesTheTouchToADraggedSlider() {
		MainActivity activity = Screen.start();
		Slider slider = slider(Screen.row(activity, "Media Volume"));
		View scrollView = activity.findViewById(R.id.scrollView);
		int[] xy = new int[2];
		slider.getLocationInWindow(xy);
		// The finger goes down 11 px from the slider's left edge, halfway up it.
		float x = xy[0] + 11, y = xy[1] + slider.getHeight() / 2;

		Screen.touch(activity, MotionEvent.ACTION_DOWN, x, y);
		// The first move is mostly sideways (40 right, 5 down); the next goes far right and 60 up,
		// which must not scroll the page once the slider has the drag.
		Screen.touch(activity, MotionEvent.ACTION_MOVE, x + 40, y + 5);
		Screen.touch(activity, MotionEvent.ACTION_MOVE, x + 1000, y - 60);
		Screen.touch(activity, MotionEvent.ACTION_UP, x + 1000, y - 60);
		assertEquals(0, scrollView.getScrollY());
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
