/*
 * Starts the settings app's MainActivity under Robolectric through Screen.start and checks its
 * layout and the device state it shows. The screen has six groups of rows with the expected
 * labels, and the cellular group goes when no mobile network exists. Switches and sliders are
 * filled from Wi-Fi, Bluetooth, audio volumes, brightness and airplane settings on start, and
 * again after a pause and resume. SystemManager's GPS flag follows the location provider. Rows are
 * looked up by their visible text through Screen.row.
 */
package net.norteza.iSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import iOS.widget.FixedListView;
import iOS.widget.Slider;
import iOS.widget.Switcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The Robolectric application provides the shadowed system services that tests change before
	 * starting the activity.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void startShowsTitleAndSixGroups() {
		MainActivity activity = Screen.start();

		assertEquals("Settings", ((TextView) activity.findViewById(R.id.titlebar_text)).getText().toString());
		ViewGroup container = (ViewGroup) activity.findViewById(R.id.container);
		// Each child of the container is one FixedListView group.
		assertEquals(6, container.getChildCount());
		// Holds the expected labels for each group in order. null marks a row whose text view is
		// hidden, which is the brightness slider row asserted further down.
		String[][] groups = {
				{ "Cellular Data" },
				{ "Wi-Fi", "Bluetooth", "Location Services" },
				{ "Sounds", "Media Volume", "Ringtone Volume" },
				{ null, "Auto-Brightness" },
				{ "Airplane Mode" },
				{ "Applications", "Wallpaper", "System Settings" } };
		for (int i = 0; i < groups.length; ++i) {
			FixedListView list = (FixedListView) container.getChildAt(i);
			assertEquals(groups[i].length, list.getChildCount());
			for (int j = 0; j < groups[i].length; ++j) {
				TextView text = (TextView) list.getChildAt(j).findViewById(R.id.complex_list_item_text);
				if (groups[i][j] == null)
					assertEquals(View.GONE, text.getVisibility());
				else
					assertEquals(groups[i][j], text.getText().toString());
			}
		}
		assertNotNull(container.getChildAt(3).findViewById(R.id.complex_list_item_slider));
	}

	@Test
	public void withoutMobileDataTheCellularGroupGoes() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		MainActivity activity = Screen.start();

		// Both the group's view id and its row are gone, while the other groups remain.
		assertNull(activity.findViewById(R.id.settings_cellular_data));
		assertNull(Screen.row(activity, "Cellular Data"));
		assertNotNull(Screen.row(activity, "Wi-Fi"));
	}

	@Test
	public void resumeShowsTheDeviceState() {
		ContentResolver cr = app.getContentResolver();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		// Values set before the start must show up at once: Wi-Fi off, music volume 7 and
		// brightness 120. Bluetooth has not been enabled, so its switch is expected off.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 120);
		MainActivity activity = Screen.start();
		// The controller that Screen.start keeps is used to pause and resume this same activity.
		ActivityController<MainActivity> controller = Screen.controller;

		assertFalse(switcher(activity, "Wi-Fi").isOn());
		assertFalse(switcher(activity, "Bluetooth").isOn());
		assertEquals(7, slider(Screen.row(activity, "Media Volume")).getValue());
		// The brightness slider row has no label, so it is reached as the first child of the
		// Auto-Brightness row's parent.
		assertEquals(120, slider((View) ((ViewGroup) Screen.row(activity, "Auto-Brightness").getParent()).getChildAt(0)).getValue());

		// The changes made while paused are expected to show after resume, when the activity reads
		// the device state again.
		controller.pause();
		BluetoothAdapter.getDefaultAdapter().enable();
		audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		Settings.System.putInt(cr, Settings.System.AIRPLANE_MODE_ON, 1);
		controller.resume();
		// Lets any work posted during resume run before the checks.
		Screen.idle();

		assertTrue(switcher(activity, "Bluetooth").isOn());
		assertEquals(3, slider(Screen.row(activity, "Ringtone Volume")).getValue());
		assertTrue(switcher(activity, "Auto-Brightness").isOn());
		assertTrue(switcher(activity, "Airplane Mode").isOn());
	}

	@Test
	public void gpsStateFollowsTheProvider() {
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The shadowed GPS provider state set just above is what isGpsEnabled is expected to
		// report.
		assertTrue(new SystemManager(app).isGpsEnabled());
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertFalse(new SystemManager(app).isGpsEnabled());
	}

	/**
	 * Throws NullPointerException if no row has that text.
	 */
	private static Switcher switcher(MainActivity activity, String text) {
		return (Switcher) Screen.row(activity, text).findViewById(R.id.complex_list_item_switcher);
	}

	private static Slider slider(View row) {
		return (Slider) row.findViewById(R.id.complex_list_item_slider);
	}
}
