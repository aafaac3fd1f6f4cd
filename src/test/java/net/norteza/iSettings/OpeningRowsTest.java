/*
 * Checks what tapping the rows of MainActivity's grouped lists starts or shows: the intents of
 * link rows, a row for the connected Wi-Fi network that follows broadcasts, and rows for other
 * apps that answer "iSettings.intent.SETTINGS", which load only after the list is scrolled. Each
 * test starts the activity with Screen.start and drives it with Screen's touch and settle helpers.
 * Posted work runs only while settle advances the clock, so the waits in these tests decide what a
 * row lookup can see.
 */
package net.norteza.iSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpeningRowsTest {

	/**
	 * The application context, whose WifiManager shadow the tests set and whose broadcasts are
	 * expected to reach the activity's receivers.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/** Taps the row, answers the screen it started, and comes back as the back key does. */
	private Intent open(MainActivity activity, String row) {
		// Screen.tap scrolls the row into view and puts a finger down and up on its left part.
		Screen.tap(activity, Screen.row(activity, row));
		// Pops the next intent the activity started, or null if the tap started none; the last
		// loop of the first test relies on that null.
		Intent started = shadowOf(activity).getNextStartedActivity();
		// Runs the lifecycle calls the activity gets when the started screen is left. It uses the
		// controller built by Screen.start, so start must come first.
		Screen.controller.pause().stop().restart().start().resume();
		// Settling for 400 ms lets work the restart posts run and the window redraw before the
		// next row is looked up.
		Screen.settle(activity);
		return started;
	}

	@Test
	public void rowsStartTheirScreensWithThisTitle() {
		MainActivity activity = Screen.start();
		// Each pair holds a row's text and the action its intent must carry; row[0] is also the
		// assertion message, so a failure names the row.
		String[][] rows = {
				{ "Wi-Fi", "android.net.wifi.PICK_WIFI_NETWORK" },
				{ "Bluetooth", "android.settings.BLUETOOTH_SETTINGS" },
				{ "Location Services", "android.settings.LOCATION_SOURCE_SETTINGS" },
				{ "Sounds", "android.settings.SOUND_SETTINGS" },
				{ "Applications", "android.settings.APPLICATION_SETTINGS" },
				{ "System Settings", "android.settings.SETTINGS" } };
		for (String[] row : rows) {
			Intent started = open(activity, row[0]);
			assertEquals(row[0], row[1], started.getAction());
			// Every started screen gets the title of this screen in this extra.
			assertEquals("Settings", started.getStringExtra("iOS.Activity.previousActivityTitle"));
		}

		// Wallpaper does not start ACTION_SET_WALLPAPER directly but a chooser that wraps it and
		// carries its own title.
		Intent chooser = open(activity, "Wallpaper");
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SET_WALLPAPER, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		assertEquals("Set wallpaper from", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		assertEquals("Settings", chooser.getStringExtra("iOS.Activity.previousActivityTitle"));

		// Switch and slider rows start nothing when tapped, so open returns null for them.
		for (String row : new String[] { "Cellular Data", "Media Volume", "Airplane Mode" })
			assertNull(row, open(activity, row));
	}

	/**
	 * The width of the row's additional image tells the signal images apart: the test expects 20
	 * at RSSI -50 and 5 at a zero signal level.
	 */
	private static int barsWidth(View row) {
		return ((ImageView) row.findViewById(R.id.complex_list_item_additional_image)).getDrawable().getIntrinsicWidth();
	}

	@Test
	public void connectedNetworkRowAppearsChangesAndGoes() {
		// The connection is set before the activity starts, yet the network row appears only after
		// a broadcast.
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo home = ShadowWifiInfo.newInstance();
		shadowOf(home).setSSID("Home");
		shadowOf(home).setRssi(-50);
		shadowOf(wifi).setConnectionInfo(home);
		MainActivity activity = Screen.start();
		ViewGroup switches = (ViewGroup) activity.findViewById(R.id.settings1);
		// The name is read back from WifiManager rather than written as "Home", so lookups match
		// whatever form getSSID returns.
		String name = wifi.getConnectionInfo().getSSID();
		// Before any broadcast the switches group holds its 3 rows and no network row.
		assertEquals(3, switches.getChildCount());

		app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
		// The network row is added after a delay: it is still absent after 100 ms and present
		// after another 1000 ms.
		Screen.settle(activity, 100);
		assertNull(Screen.row(activity, name));
		Screen.settle(activity, 1000);
		View row = Screen.row(activity, name);
		assertEquals(4, switches.getChildCount());
		// The network row is inserted as the second row of the group, after the Wi-Fi switch row.
		assertEquals(row, switches.getChildAt(1));
		// A positive height shows the new row has been laid out.
		assertTrue(row.getHeight() > 0);
		assertEquals(20, barsWidth(row));

		// Robolectric's WifiManager makes the signal level from a share that it is given, not from the RSSI
		shadowOf(home).setRssi(-100);
		ShadowWifiManager.setSignalLevelInPercent(0f);
		app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
		// Unlike the join, a signal change shows within 50 ms.
		Screen.settle(activity, 50);
		assertEquals(5, barsWidth(Screen.row(activity, name)));

		// A connection info whose SSID is null makes the row go within 1200 ms, leaving the 3
		// rows.
		shadowOf(wifi).setConnectionInfo(new WifiInfo() {
			@Override
			public String getSSID() {
				return null;
			}
		});
		app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
		Screen.settle(activity, 1200);
		assertNull(Screen.row(activity, name));
		assertEquals(3, switches.getChildCount());

		// not connected on a recent platform: the name is a placeholder
		shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
		// A fresh ShadowWifiInfo must not bring the row back.
		app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
		Screen.settle(activity, 1200);
		assertEquals(3, switches.getChildCount());
	}

	@Test
	public void settingsAppsLoadOnceWhenScrolledToAndStart() throws InterruptedException {
		// The package manager is made to report one more activity for the settings action; the
		// package name is set on both activityInfo and its applicationInfo, and nonLocalizedLabel
		// gives the row its text.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.name = "com.other.Settings";
		info.activityInfo.packageName = "com.other";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = "com.other";
		info.nonLocalizedLabel = "Other Settings";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("iSettings.intent.SETTINGS"), info);
		MainActivity activity = Screen.start();
		ViewGroup etc = (ViewGroup) activity.findViewById(R.id.settings_etc);
		// Until the list is scrolled, settings_etc holds only its 3 rows.
		assertEquals(3, etc.getChildCount());

		// The swipe runs twice; the count of 4 checked afterwards shows the second scroll does not
		// load the app again.
		for (int i = 0; i < 2; ++i) {
			// Dragging 150 px up scrolls settings_etc into view, which starts the load.
			Screen.touch(activity, MotionEvent.ACTION_DOWN, 160, 400);
			Screen.touch(activity, MotionEvent.ACTION_MOVE, 160, 250);
			Screen.touch(activity, MotionEvent.ACTION_UP, 160, 250);
			// the apps load on a background thread
			for (int wait = 0; wait < 100 && etc.getChildCount() == 3; ++wait) {
				Thread.sleep(20);
				Screen.settle(activity, 16);
			}
			// A further wait gives a second load time to add a duplicate row before the count is
			// checked.
			Thread.sleep(200);
			Screen.settle(activity, 16);
		}
		assertEquals(4, etc.getChildCount());
		View row = Screen.row(activity, "Other Settings");
		assertEquals(etc.getChildAt(3), row);
		// The app's icon is shown as a BitmapDrawable.
		assertTrue(((ImageView) row.findViewById(R.id.complex_list_item_image)).getDrawable() instanceof BitmapDrawable);

		Intent started = open(activity, "Other Settings");
		// The started intent names the app's activity by its package and class name, as registered
		// above.
		assertEquals(new ComponentName("com.other", "com.other.Settings"), started.getComponent());
	}
}
