/*
 * Taps the switch rows of MainActivity and checks that each changes the platform state it stands
 * for: Wi-Fi, Bluetooth, mobile data, and the airplane mode setting with its broadcast. It also
 * checks that each switch follows that state when a broadcast reports a change made elsewhere.
 * Mobile data is read through the connectivity proxy that Screen.start installs into
 * ConnectivityManager.mService, so start must run before it is looked up.
 */
package net.norteza.iSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import iOS.widget.Switcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import device.OldConnectivityService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SwitchRowsTest {

	private final Context app = RuntimeEnvironment.getApplication();

	private Switcher switcher(MainActivity activity, String text) {
		// A missing row gives a NullPointerException here.
		return (Switcher) Screen.row(activity, text).findViewById(R.id.complex_list_item_switcher);
	}

	private void tapSwitch(MainActivity activity, String text) {
		Screen.tap(activity, switcher(activity, text));
		// Settling lets the switch's posted work finish before the state is checked.
		Screen.settle(activity);
	}

	@Test
	public void wifiSwitchTurnsWifiOffAndOn() {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		MainActivity activity = Screen.start();
		// Wi-Fi is on when the activity starts, so its switch starts on.
		assertTrue(switcher(activity, "Wi-Fi").isOn());

		tapSwitch(activity, "Wi-Fi");
		assertFalse(wifi.isWifiEnabled());
		tapSwitch(activity, "Wi-Fi");
		assertTrue(wifi.isWifiEnabled());

		wifi.setWifiEnabled(false);
		app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
		// idle runs the receiver's queued work without advancing the clock.
		Screen.idle();
		assertFalse(switcher(activity, "Wi-Fi").isOn());
	}

	@Test
	public void bluetoothSwitchTurnsBluetoothOnAndOffAndFollowsBroadcastsAfterAirplaneMode() {
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		MainActivity activity = Screen.start();

		tapSwitch(activity, "Bluetooth");
		assertTrue(bluetooth.isEnabled());
		tapSwitch(activity, "Bluetooth");
		assertFalse(bluetooth.isEnabled());

		// Bluetooth is enabled while airplane mode is on; its switch must still follow the
		// broadcast.
		tapSwitch(activity, "Airplane Mode");
		bluetooth.enable();
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		Screen.idle();
		assertTrue(switcher(activity, "Bluetooth").isOn());
	}

	@Test
	public void cellularDataSwitchTurnsMobileDataOffAndFollowsConnectivityBroadcasts() {
		MainActivity activity = Screen.start();
		// The proxy keeps its own mobile data flag, which starts true.
		OldConnectivityService.MobileData service = (OldConnectivityService.MobileData) iOS.util.Reflection.get(
				app.getSystemService(Context.CONNECTIVITY_SERVICE), "mService");
		assertTrue(switcher(activity, "Cellular Data").isOn());

		tapSwitch(activity, "Cellular Data");
		assertFalse(service.getMobileDataEnabled());

		service.setMobileDataEnabled(true);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Screen.idle();
		assertTrue(switcher(activity, "Cellular Data").isOn());
	}

	@Test
	public void airplaneModeWritesTheSettingBroadcastsAndDisablesCellularData() {
		MainActivity activity = Screen.start();
		// SystemManager is read through the same connectivity service as the activity.
		SystemManager system = new SystemManager(app);

		tapSwitch(activity, "Airplane Mode");
		assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0));
		// get(0) is the first broadcast sent in this test, so the airplane mode change must be the
		// first.
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, sent.getAction());
		assertTrue(sent.getBooleanExtra("state", false));
		assertFalse(system.isMobileDataEnabled());

		// With airplane mode on, Cellular Data can still be switched on.
		tapSwitch(activity, "Cellular Data");
		assertTrue(switcher(activity, "Cellular Data").isOn());

		tapSwitch(activity, "Airplane Mode");
		assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1));
		// Once airplane mode is off, tapping turns Cellular Data off again.
		tapSwitch(activity, "Cellular Data");
		assertFalse(switcher(activity, "Cellular Data").isOn());
	}
}
