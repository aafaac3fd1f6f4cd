/*
 * Builds a single scrolling settings screen out of grouped lists for cellular data, Wi-Fi,
 * Bluetooth and location, volumes, brightness, airplane mode and shortcuts, and keeps each row in
 * step with device state. Row items hold the displayed state. Switch and slider handlers write
 * changes through SystemManager or AudioManager. Broadcast receivers and onResume read the state
 * back into the items and refresh the adapter that owns them. Receivers are registered in onResume
 * and removed in onPause, and the Bluetooth receiver has its own flag. Third-party settings
 * activities are found once, by a background task started when the brightness list scrolls into
 * view, and are appended to the last list with ids offset from the fixed menu ids.
 */
package net.norteza.iSettings;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import iOS.app.Activity;
import iOS.graphics.drawable.EmptyDrawable;
import iOS.graphics.icon.SmallIconDecorator;
import iOS.widget.ComplexAdapter;
import iOS.widget.FixedListView;
import iOS.widget.ScrollView;
import iOS.widget.ScrollView.OnScrollListener;
import iOS.widget.Slider;
import iOS.widget.Slider.OnTouchUpListener;
import iOS.widget.Slider.OnValueChangeListener;
import iOS.widget.Switcher;
import iOS.widget.Switcher.OnAnimationEndListener;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Vector;

public class MainActivity extends Activity {
	/**
	 * Item ids that the shared click listener switches on. Extension rows get MENU_EXT_APPS plus
	 * their load index, so 10, 11, 12 and so on, which stays above every fixed id from 1 to 7.
	 */
	private static final int MENU_WIFI = 1, MENU_GPS = 2, MENU_BLUETOOTH = 3, MENU_SOUNDS = 4, MENU_APPLICATIONS = 5,
			MENU_WALLPAPER = 6, MENU_SYSTEM_SETTINGS = 7, MENU_EXT_APPS = 10;

	// Views
	private ScrollView scrollView;
	/**
	 * Parent of the list sections; initSettings removes the cellular list from it when mobile data
	 * is not available.
	 */
	private LinearLayout container;
	private FixedListView settingsCellData, settingsSwitches, settingsSounds, settingsBrightness, settingsAirplane,
			settingsEtc;

	// Adapters & items
	private ComplexAdapter adapterMobileData, adapterSwitches, adapterSounds, adapterBrightness, adapterAirplane, adapterEtc;
	/**
	 * Rows are kept as fields so receivers and onResume can change switchOn, switchEnabled or
	 * sliderValue in place and then refresh the owning adapter.
	 */
	private ComplexAdapter.ItemSwitcher itemMobileData, itemWifi, itemAutoBrightness, itemBluetooth, itemAirplane;
	private ComplexAdapter.ItemNextIndicator itemGps;
	private ComplexAdapter.ItemSlider itemMediaVolume, itemRingtoneVolume, itemBrightness;
	/**
	 * Row that shows the connected network name and its signal bars. It is null while no such row
	 * is shown, and the detector uses that null to choose between inserting the row and updating
	 * it.
	 */
	private ComplexAdapter.ItemAdditionalImage itemWifiConnection;

	/**
	 * Blank 29dp image, sized in init, used as the image of the connection row.
	 */
	private EmptyDrawable emptyIconFill;

	/**
	 * Created while the activity is constructed on the main thread, so the runnables it posts run
	 * on the UI thread and may touch views.
	 */
	private Handler handler = new Handler();
	/**
	 * Extension loader that is still running, or null if none was started or it has finished;
	 * onDestroy cancels it while it is set.
	 */
	private ExtAppLoader appLoader;

	private SystemManager system;

	/**
	 * Launch intents for extension apps, keyed by load order starting at 0; adding MENU_EXT_APPS
	 * to the key gives the row id.
	 */
	private SparseArray<Intent> extApps = new SparseArray<Intent>();

	/**
	 * bluetoothReceiverRegistered keeps register and unregister calls paired, because
	 * unregistering a receiver that is not registered throws IllegalArgumentException.
	 * extAppLoaded limits loading to one run. wifiConnectionDetectorQueued keeps at most one
	 * detector post pending.
	 */
	private boolean bluetoothReceiverRegistered = false, extAppLoaded = false, wifiConnectionDetectorQueued = false;

	/**
	 * Shared by the switches, sounds and etc lists. It picks the target by item id and pauses the
	 * sending list before starting another screen; onResume resumes the lists.
	 */
	private FixedListView.OnItemClickListener settings_onItemClick = new FixedListView.OnItemClickListener() {
		@Override
		public void onItemClick(FixedListView sender, View view, int position, long id) {
			switch ((int) id) {
			case MENU_WIFI: {
				sender.pause();

				final Intent intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
				startActivity(intent);
			}
				break;
			case MENU_SOUNDS: {
				sender.pause();

				final Intent intent = new Intent("android.settings.SOUND_SETTINGS");
				startActivity(intent);
			}
				break;
			case MENU_BLUETOOTH: {
				sender.pause();

				final Intent intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
				startActivity(intent);
			}
				break;
			case MENU_SYSTEM_SETTINGS: {
				sender.pause();

				final Intent intent = new Intent("android.settings.SETTINGS");
				startActivity(intent);
			}
				break;
			case MENU_APPLICATIONS: {
				sender.pause();

				final Intent intent = new Intent("android.settings.APPLICATION_SETTINGS");
				startActivity(intent);
			}
				break;
			case MENU_GPS: {
				sender.pause();

				final Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
				startActivity(intent);
			}
				break;
			case MENU_WALLPAPER: {
				sender.pause();

				Intent intent = new Intent(Intent.ACTION_SET_WALLPAPER);
				// Wraps the wallpaper intent in a chooser titled from a string resource, so the
				// user picks which app handles it.
				intent = Intent.createChooser(intent, getText(R.string.chooser_wallpaper));
				startActivity(intent);
			}
				break;
			default: {
				sender.pause();

				// Maps a row id back to its extApps key. For example, row id 12 gives key 2, the
				// third app loaded. An id with no stored intent gives null and nothing is started.
				int extAppId = (int) id - MENU_EXT_APPS;

				Intent extApp = extApps.get(extAppId);

				if (extApp != null) {
					// setFlags replaces all flags on the stored intent, which is reused on every
					// click. REORDER_TO_FRONT brings an existing instance of that activity forward
					// instead of creating another.
					extApp.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(extApp);
				}
			}
				break;
			}
		}
	};

	/**
	 * Registered only while the cellular list exists. On each connectivity broadcast it rereads
	 * mobile data state and redraws only if the switch differs.
	 */
	private BroadcastReceiver receiverConnectivityChange = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (itemMobileData != null) {
				final boolean enabled = system.isMobileDataEnabled();

				if (itemMobileData.switchOn != enabled) {
					itemMobileData.switchOn = enabled;
					adapterMobileData.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * On each supplicant state change it rereads Wi-Fi on/off, then schedules the connection
	 * detector 800 ms later. Further broadcasts in that window do not post again while the flag is
	 * set.
	 */
	private BroadcastReceiver receiverWifiStateChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final boolean enabled = system.isWifiEnabled();

			if (itemWifi.switchOn != enabled) {
				itemWifi.switchOn = enabled;
				adapterSwitches.notifyDataSetChanged();
			}

			if (!wifiConnectionDetectorQueued) {
				wifiConnectionDetectorQueued = true;
				handler.postDelayed(wifiConnectionDetector, 800);
			}
		}
	};

	private Runnable wifiConnectionDetector = new Runnable() {
		@Override
		public void run() {
			// Cleared first, so a broadcast that arrives during or after this run can queue the
			// next check.
			wifiConnectionDetectorQueued = false;

			final WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
			final WifiInfo conn = wifiManager.getConnectionInfo();

			final String ssid = conn.getSSID();

			// No network is shown when the SSID is null, empty or the platform's UNKNOWN_SSID
			// placeholder.
			if (ssid == null || ssid.length() == 0 || WifiManager.UNKNOWN_SSID.equals(ssid)) {
				if (itemWifiConnection != null) {
					final ComplexAdapter.Item item = itemWifiConnection;
					// The field is cleared before the animation, so a later run sees no row and
					// can insert a new one while the old row collapses. The old item leaves the
					// adapter only once the collapse finishes.
					itemWifiConnection = null;

					settingsSwitches.animateItem(item, FixedListView.ANIMATION_COLLAPSE, new Runnable() {
						@Override
						public void run() {
							adapterSwitches.remove(item);
						}
					});
				}
			} else {
				if (itemWifiConnection == null) {
					itemWifiConnection = new ComplexAdapter.ItemAdditionalImage();
					itemWifiConnection.image = emptyIconFill;
					itemWifiConnection.enabled = false;
					itemWifiConnection.selected = true;
					itemWifiConnection.text = ssid;
					itemWifiConnection.imageRight = getWifiSignalDrawable(conn);

					// Position 1 puts the row directly under the Wi-Fi row, which is always first
					// in this list; the row then animates open.
					adapterSwitches.insert(itemWifiConnection, 1);

					settingsSwitches.animateItem(itemWifiConnection, FixedListView.ANIMATION_EXPAND, null);
				} else {
					// When the row already exists, its name and bars are updated in place instead
					// of re-inserting it.
					itemWifiConnection.text = conn.getSSID();
					itemWifiConnection.imageRight = getWifiSignalDrawable(conn);

					adapterSwitches.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * Signal strength changes only redraw the bars, and only while the connection row is shown.
	 */
	private BroadcastReceiver receiverRssiChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (itemWifiConnection != null) {
				final WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
				final WifiInfo conn = wifiManager.getConnectionInfo();

				itemWifiConnection.imageRight = getWifiSignalDrawable(conn);

				adapterSwitches.notifyDataSetChanged();
			}
		}
	};

	/**
	 * The slider value is used directly as the music stream volume index; initSettings sets the
	 * slider maximum from getStreamMaxVolume. Flags 0 set the volume without showing the system
	 * volume panel.
	 */
	private OnValueChangeListener onSetMediaVolumeChange = new OnValueChangeListener() {
		@Override
		public void onValueChange(Slider slider, final int oldValue, final int newValue) {
			final AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, newValue, 0);
		}
	};

	private OnValueChangeListener onSetRingtoneVolumeChange = new OnValueChangeListener() {
		@Override
		public void onValueChange(Slider slider, final int oldValue, final int newValue) {
			final AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
			audio.setStreamVolume(AudioManager.STREAM_RING, newValue, 0);
		}
	};

	/**
	 * While dragging, the value is applied only to this window as a preview, and not at all when
	 * auto brightness is on. The system setting is written once, on touch up, by onSetBrightness.
	 */
	private OnValueChangeListener onSetBrightnessTemp = new OnValueChangeListener() {
		@Override
		public void onValueChange(Slider slider, final int oldValue, final int newValue) {
			if (!itemAutoBrightness.switchOn) {
				setWindowBrightness(newValue);
			}
		}
	};

	private OnTouchUpListener onSetBrightness = new OnTouchUpListener() {
		@Override
		public void onTouchUp(Slider slider, final int value) {
			system.setBrightness(value);
		}
	};

	/**
	 * Runs after the switch animation, so sender.isOn() is the new state. When on, -1 makes the
	 * window follow the system brightness again. When off, the stored manual brightness is applied
	 * to the window.
	 */
	private OnAnimationEndListener onSetAutoBrightness = new Switcher.OnAnimationEndListener() {
		@Override
		public void onAnimationEnd(Switcher sender) {
			boolean checked = sender.isOn();

			system.setAutoBrightnessEnabled(checked);
			setWindowBrightness(checked ? -1 : system.getBrightness());
		}
	};

	/**
	 * The Bluetooth receiver is added by the airplane toggle. A manual Bluetooth toggle while
	 * airplane mode is off removes it before the new state is applied.
	 */
	private OnAnimationEndListener onBluetoothSwitchClick = new OnAnimationEndListener() {
		@Override
		public void onAnimationEnd(Switcher sender) {
			if (!system.isAirplaneModeEnabled()) {
				unregisterBluetoothReceiver();
			}

			system.setBluetoothEnabled(sender.isOn());
		}
	};

	/**
	 * Passes the row's switchOn value to the system, not sender.isOn(); the mobile data handler
	 * below does the same.
	 */
	private OnAnimationEndListener onWifiSwitchClick = new OnAnimationEndListener() {
		@Override
		public void onAnimationEnd(Switcher sender) {
			system.setWifiEnabled(itemWifi.switchOn);
		}
	};

	private OnAnimationEndListener onMobileDataSwitchClick = new OnAnimationEndListener() {
		@Override
		public void onAnimationEnd(Switcher sender) {
			system.setMobileDataEnabled(itemMobileData.switchOn);
		}
	};

	/**
	 * While airplane mode is on, the mobile data switch is disabled. The check passes only when
	 * the two are out of step; for example, turning airplane mode on while switchEnabled is true
	 * sets it to false. The Bluetooth receiver is registered before the mode changes, so the
	 * Bluetooth row follows any state broadcasts that come after.
	 */
	private OnAnimationEndListener onSetAirplaneMode = new OnAnimationEndListener() {
		@Override
		public void onAnimationEnd(Switcher sender) {
			boolean checked = sender.isOn();

			if (itemMobileData != null && itemMobileData.switchEnabled == checked) {
				itemMobileData.switchEnabled = !checked;
				adapterMobileData.notifyDataSetChanged();
			}

			registerBluetoothReceiver();

			system.setAirplaneModeEnabled(checked);
		}
	};

	private BroadcastReceiver receiverBluetooth = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			getBluetoothEnabled();
		}
	};

	/**
	 * Starts extension loading the first time the bottom of the visible area, height plus scrollY,
	 * reaches the top of the brightness list. For example, with a height of 800 and the list top
	 * at 1000, it fires at scrollY 200. The listener is then removed.
	 */
	private OnScrollListener scrollView_onScroll = new OnScrollListener() {
		@Override
		public void onScroll(View sender, int scrollY) {
			if (!extAppLoaded) {
				ScrollView scrollView = (ScrollView) sender;

				if (scrollView.getHeight() + scrollY >= settingsBrightness.getTop()) {
					extAppLoaded = true;
					scrollView.setOnScrollListener(null);
					loadExtApps();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views are looked up first because init and initSettings use them.
		setContentView(R.layout.activity_main);

		scrollView = (ScrollView) findViewById(R.id.scrollView);

		container = (LinearLayout) findViewById(R.id.container);

		settingsCellData = (FixedListView) findViewById(R.id.settings_cellular_data);
		settingsSwitches = (FixedListView) findViewById(R.id.settings1);
		settingsSounds = (FixedListView) findViewById(R.id.settings_volume);
		settingsBrightness = (FixedListView) findViewById(R.id.settings_brightness);
		settingsAirplane = (FixedListView) findViewById(R.id.settings_airplane);
		settingsEtc = (FixedListView) findViewById(R.id.settings_etc);

		// init must run before initSettings, which queries system on almost every row.
		init();

		initSettings();

		scrollView.setOnScrollListener(scrollView_onScroll);
	}

	private void init() {
		final DisplayMetrics dm = getResources().getDisplayMetrics();
		// Converts 29dp to pixels for the current density; at density 2.0 this gives 58 px.
		final int iconSizePx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 29, dm));
		emptyIconFill = new EmptyDrawable();
		emptyIconFill.setWidth(iconSizePx);
		emptyIconFill.setHeight(iconSizePx);

		system = new SystemManager(getApplicationContext());
	}

	/**
	 * The connectivity receiver is registered only when the cellular list exists. Otherwise it is
	 * nulled, so unregisterReceiversPause skips it.
	 */
	private void registerReceiversResume() {
		if (settingsCellData != null) {
			// settings for mobile data present, register receiver
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(receiverConnectivityChange, filter);
		} else {
			receiverConnectivityChange = null;
		}

		IntentFilter filter = new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		registerReceiver(receiverWifiStateChanged, filter);

		filter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
		registerReceiver(receiverRssiChanged, filter);
	}

	/**
	 * Mirrors registerReceiversResume exactly. Each receiver removed here must have been
	 * registered there, or unregisterReceiver throws.
	 */
	private void unregisterReceiversPause() {
		unregisterReceiver(receiverRssiChanged);
		unregisterReceiver(receiverWifiStateChanged);

		if (receiverConnectivityChange != null) {
			unregisterReceiver(receiverConnectivityChange);
		}
	}

	/**
	 * Each section builds a vector of items, wraps it in a ComplexAdapter whose flags name the row
	 * kinds used, and attaches it. Only the switches, sounds and etc lists get the click listener.
	 */
	private void initSettings() {
		// Cellular data
		if (system.isMobileDataAvailable()) {
			Vector<ComplexAdapter.Item> items = new Vector<ComplexAdapter.Item>();
			itemMobileData = new ComplexAdapter.ItemSwitcher();
			itemMobileData.text = getString(R.string.cellular_data);
			itemMobileData.enabled = false;
			itemMobileData.switchOn = system.isMobileDataEnabled();
			itemMobileData.switchEnabled = !system.isAirplaneModeEnabled();
			itemMobileData.onAnimationEndListener = onMobileDataSwitchClick;
			itemMobileData.hideImage();
			items.add(itemMobileData);

			adapterMobileData = new ComplexAdapter(this, items, ComplexAdapter.USE_SWITCHER);
			settingsCellData.setAdapter(adapterMobileData);
		} else {
			container.removeView(settingsCellData);
			settingsCellData = null;
		}

		// When the cellular list is gone, the switches list becomes the top section and gets a
		// 10dp top margin.
		if (settingsCellData == null) {
			// adjust top margin of switches settings list after removing mobile data list
			final DisplayMetrics dm = getResources().getDisplayMetrics();

			LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) settingsSwitches.getLayoutParams();
			p.topMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm));
			settingsSwitches.setLayoutParams(p);
		}

		// Switches
		Vector<ComplexAdapter.Item> items = new Vector<ComplexAdapter.Item>();

		itemWifi = new ComplexAdapter.ItemSwitcher();
		itemWifi.image = getResources().getDrawable(R.drawable.wifi);
		itemWifi.text = "Wi-Fi";
		// The Bluetooth, volume, brightness and airplane values are not set here; onResume reads
		// them every time the screen returns.
		itemWifi.switchOn = system.isWifiEnabled();
		itemWifi.id = MENU_WIFI;
		itemWifi.onAnimationEndListener = onWifiSwitchClick;
		items.add(itemWifi);

		if (system.isBluetoothAvailable()) {
			itemBluetooth = new ComplexAdapter.ItemSwitcher();
			itemBluetooth.image = getResources().getDrawable(R.drawable.bluetooth);
			itemBluetooth.text = "Bluetooth";
			itemBluetooth.id = MENU_BLUETOOTH;
			itemBluetooth.onAnimationEndListener = onBluetoothSwitchClick;
			items.add(itemBluetooth);
		}

		itemGps = new ComplexAdapter.ItemNextIndicator(this);
		itemGps.image = getResources().getDrawable(R.drawable.gps);
		itemGps.text = getString(R.string.location_services);
		itemGps.id = MENU_GPS;
		items.add(itemGps);

		adapterSwitches = new ComplexAdapter(this, items, ComplexAdapter.USE_SWITCHER | ComplexAdapter.USE_ADDITIONAL_IMAGE);
		settingsSwitches.setAdapter(adapterSwitches);
		settingsSwitches.setOnItemClickListener(settings_onItemClick);

		// Sounds
		final AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);

		items = new Vector<ComplexAdapter.Item>();

		ComplexAdapter.Item item = new ComplexAdapter.ItemNextIndicator(this);
		item.image = getResources().getDrawable(R.drawable.sounds);
		item.text = getString(R.string.sounds);
		item.id = MENU_SOUNDS;
		items.add(item);

		itemMediaVolume = new ComplexAdapter.ItemSlider();
		itemMediaVolume.text = getString(R.string.media_volume);
		itemMediaVolume.enabled = false;
		// Each volume slider's maximum is that stream's own maximum index, which can differ
		// between the music and ring streams.
		itemMediaVolume.sliderMax = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		itemMediaVolume.onValueChangeListener = onSetMediaVolumeChange;
		itemMediaVolume.hideImage();
		items.add(itemMediaVolume);

		itemRingtoneVolume = new ComplexAdapter.ItemSlider();
		itemRingtoneVolume.text = getString(R.string.ringtone_volume);
		itemRingtoneVolume.enabled = false;
		itemRingtoneVolume.sliderMax = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
		itemRingtoneVolume.onValueChangeListener = onSetRingtoneVolumeChange;
		itemRingtoneVolume.hideImage();
		items.add(itemRingtoneVolume);

		adapterSounds = new ComplexAdapter(this, items, ComplexAdapter.USE_SLIDER | ComplexAdapter.USE_ADDITIONAL_IMAGE);
		settingsSounds.setAdapter(adapterSounds);
		settingsSounds.setOnItemClickListener(settings_onItemClick);

		// Brightness
		items = new Vector<ComplexAdapter.Item>();

		itemBrightness = new ComplexAdapter.ItemSlider();
		itemBrightness.sliderImageLeft = getResources().getDrawable(R.drawable.brightness_dark);
		itemBrightness.sliderImageRight = getResources().getDrawable(R.drawable.brightness_bright);
		// The slider runs from 20 to 255 on the system brightness scale; setWindowBrightness
		// divides by 255 to get the window fraction.
		itemBrightness.sliderMin = 20;
		itemBrightness.sliderMax = 255;
		itemBrightness.enabled = false;
		itemBrightness.onValueChangeListener = onSetBrightnessTemp;
		itemBrightness.onTouchUpListener = onSetBrightness;
		itemBrightness.hideText();
		items.add(itemBrightness);

		itemAutoBrightness = new ComplexAdapter.ItemSwitcher();
		itemAutoBrightness.text = getString(R.string.auto_brightness);
		itemAutoBrightness.enabled = false;
		itemAutoBrightness.onAnimationEndListener = onSetAutoBrightness;
		itemAutoBrightness.hideImage();
		items.add(itemAutoBrightness);

		adapterBrightness = new ComplexAdapter(this, items,
				ComplexAdapter.USE_SWITCHER | ComplexAdapter.USE_SLIDER | ComplexAdapter.USE_ADDITIONAL_IMAGE);
		settingsBrightness.setAdapter(adapterBrightness);

		// Airplane
		items = new Vector<ComplexAdapter.Item>();

		// The airplane row uses the ItemOrangeSwitcher subtype but is stored in an ItemSwitcher
		// field.
		itemAirplane = new ComplexAdapter.ItemOrangeSwitcher();
		itemAirplane.image = getResources().getDrawable(R.drawable.airplane);
		itemAirplane.text = getString(R.string.airplane_mode);
		itemAirplane.enabled = false;
		itemAirplane.onAnimationEndListener = onSetAirplaneMode;
		items.add(itemAirplane);

		adapterAirplane = new ComplexAdapter(this, items, ComplexAdapter.USE_SWITCHER);
		settingsAirplane.setAdapter(adapterAirplane);

		// Etc
		items = new Vector<ComplexAdapter.Item>();

		item = new ComplexAdapter.ItemNextIndicator(this);
		item.image = getResources().getDrawable(R.drawable.apps);
		item.text = getString(R.string.applications);
		item.id = MENU_APPLICATIONS;
		items.add(item);

		item = new ComplexAdapter.ItemNextIndicator(this);
		item.image = getResources().getDrawable(R.drawable.wallpaper);
		item.text = getString(R.string.wallpaper);
		item.id = MENU_WALLPAPER;
		items.add(item);

		item = new ComplexAdapter.ItemNextIndicator(this);
		item.image = getResources().getDrawable(R.drawable.settings);
		item.text = getString(R.string.system_settings);
		item.id = MENU_SYSTEM_SETTINGS;
		items.add(item);

		// Extension rows are appended to this adapter later by ExtAppLoader.
		adapterEtc = new ComplexAdapter(this, items, ComplexAdapter.USE_ADDITIONAL_IMAGE);
		settingsEtc.setAdapter(adapterEtc);
		settingsEtc.setOnItemClickListener(settings_onItemClick);
	}

	@Override
	protected void onResume() {
		// Rereads device state each time the screen returns, since changes made elsewhere were not
		// observed while paused. This happens before the receivers are registered.
		getVolumes();
		getBluetoothEnabled();
		getBrightness();
		getAirplaneModeEnabled();

		registerReceiversResume();

		// After 300 ms it resumes the lists paused by the click handler. It also runs the scroll
		// check by hand, so extensions load even when the brightness list is already on screen
		// without any scrolling.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				settingsSwitches.resume();
				settingsSounds.resume();
				settingsEtc.resume();
				scrollView_onScroll.onScroll(scrollView, scrollView.getScrollY());
			}
		}, 300);

		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The Bluetooth receiver is dropped on every pause; after returning, the Bluetooth row
		// follows only onResume's read until airplane mode is toggled again.
		unregisterBluetoothReceiver();

		unregisterReceiversPause();
	}

	private Drawable getWifiSignalDrawable(WifiInfo conn) {
		Drawable d = null;

		if (conn != null) {
			// determine connection intensity and set additional picture
			final int level = WifiManager.calculateSignalLevel(conn.getRssi(), 4);
			int image = -1;

			switch (level) {
			case 0:
				image = R.drawable.wifi_bars_0;
				break;
			case 1:
				image = R.drawable.wifi_bars_1;
				break;
			case 2:
				image = R.drawable.wifi_bars_2;
				break;
			case 3:
				image = R.drawable.wifi_bars_3;
				break;
			}

			// image keeps -1 only if the level falls outside 0 to 3, and then no drawable is
			// returned.
			if (image >= 0) {
				d = getResources().getDrawable(image);
			}
		}

		return d;
	}

	// Display current status of bluetooth
	private void getBluetoothEnabled() {
		if (itemBluetooth != null) {
			final boolean enabled = system.isBluetoothEnabled();

			// The adapter is refreshed only when the switch actually changes, which avoids
			// redundant redraws from repeated broadcasts.
			if (itemBluetooth.switchOn != enabled) {
				itemBluetooth.switchOn = enabled;
				adapterSwitches.notifyDataSetChanged();
			}
		}
	}

	// Display current volumes
	private void getVolumes() {
		final AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);

		// Both sliders are reread and the adapter is always refreshed, even when neither volume
		// changed.
		itemMediaVolume.sliderValue = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		itemRingtoneVolume.sliderValue = audio.getStreamVolume(AudioManager.STREAM_RING);

		adapterSounds.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		final AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
		boolean result = true;

		// Volume keys are consumed here: adjustVolume lets the platform choose the stream, then
		// the sliders are reread so they match. Other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			audio.adjustVolume(AudioManager.ADJUST_LOWER, 0);
			getVolumes();
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			audio.adjustVolume(AudioManager.ADJUST_RAISE, 0);
			getVolumes();
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	// Display current brightness
	private void getBrightness() {
		boolean changed = false;
		int brightness = system.getBrightness();

		if (itemBrightness.sliderValue != brightness) {
			itemBrightness.sliderValue = brightness;
			changed = true;
		}

		boolean autoBrightness = system.isAutoBrightnessEnabled();

		if (itemAutoBrightness.switchOn != autoBrightness) {
			itemAutoBrightness.switchOn = autoBrightness;
			changed = true;
		}

		// With manual brightness, the window is set to the system value even when it has not
		// changed, because the window override may have been changed by a drag preview.
		if (!autoBrightness) {
			setWindowBrightness(brightness);
		}

		if (changed) {
			adapterBrightness.notifyDataSetChanged();
		}
	}

	private void setWindowBrightness(final int value) {
		final WindowManager.LayoutParams attrs = getWindow().getAttributes();
		// Negative values pass through unchanged; -1 means no override, so the window follows the
		// system. Other values become fractions, for example 128 becomes about 0.502.
		attrs.screenBrightness = value < 0 ? value : value / 255.0f;
		getWindow().setAttributes(attrs);
	}

	// Display current status of airplane mode
	private void getAirplaneModeEnabled() {
		boolean enabled = system.isAirplaneModeEnabled();

		if (itemAirplane.switchOn != enabled) {
			itemAirplane.switchOn = enabled;
			adapterAirplane.notifyDataSetChanged();
		}
	}

	// Register bluetooth receiver to monitor its status if it changes.
	// Only actual if device in Airplane mode.
	private void registerBluetoothReceiver() {
		// Calling this again while registered does nothing, so the airplane toggle may call it
		// repeatedly.
		if (!bluetoothReceiverRegistered) {
			IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			registerReceiver(receiverBluetooth, filter);
			bluetoothReceiverRegistered = true;
		}
	}

	private void unregisterBluetoothReceiver() {
		if (bluetoothReceiverRegistered) {
			unregisterReceiver(receiverBluetooth);
			bluetoothReceiverRegistered = false;
		}
	}

	/**
	 * Called only once per activity, guarded by extAppLoaded.
	 */
	private void loadExtApps() {
		appLoader = new ExtAppLoader(this);
		appLoader.execute();
	}

	@Override
	protected void onDestroy() {
		if (appLoader != null) {
			// cancel(false) does not interrupt the background thread; doInBackground checks
			// isCancelled before each app.
			appLoader.cancel(false);
		}

		super.onDestroy();
	}

	// Load third-party settings apps, process and show in list
	private static class ExtAppLoader extends AsyncTask<Object, Object, Object> {
		/**
		 * A weak reference keeps a pending task from holding the activity. Each callback checks
		 * for null and isFinishing before using it.
		 */
		private WeakReference<MainActivity> actv;

		public ExtAppLoader(MainActivity actv) {
			this.actv = new WeakReference<MainActivity>(actv);
		}

		@Override
		protected Object doInBackground(Object... params) {
			final MainActivity actv = this.actv.get();

			if (actv != null && !actv.isFinishing()) {
				final SmallIconDecorator decorator = new SmallIconDecorator(actv);

				final PackageManager pm = actv.getPackageManager();
				// Finds every activity that declares this action in an intent filter; each match
				// becomes one row.
				final Intent intent = new Intent("iSettings.intent.SETTINGS");
				final List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);

				for (ResolveInfo app : apps) {
					if (isCancelled()) {
						return null;
					}

					final String pkg = app.activityInfo.applicationInfo.packageName;
					final String activityName = app.activityInfo.name;
					final Drawable icon = app.loadIcon(pm);
					// Icon loading and decoration run here, off the UI thread, one app at a time.
					final Bitmap bitmap = decorator.processIconSmall(icon, pkg, activityName);
					final String title = app.loadLabel(pm).toString();

					// The order is bitmap, title, package, activity, and it must match the casts
					// in onProgressUpdate.
					publishProgress(bitmap, title, pkg, activityName);
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			final MainActivity actv = this.actv.get();

			if (actv != null && !actv.isFinishing()) {
				final ComplexAdapter.Item item = new ComplexAdapter.ItemNextIndicator(actv);
				item.image = new BitmapDrawable(actv.getResources(), (Bitmap) values[0]);
				item.text = (String) values[1];
				// Runs on the UI thread. The key is the number of apps added so far, so the first
				// app gets key 0 and row id 10.
				final int id = actv.extApps.size();
				item.id = id + MENU_EXT_APPS;

				final Intent launchIntent = new Intent();
				launchIntent.setComponent(new ComponentName((String) values[2], (String) values[3]));
				actv.extApps.put(id, launchIntent);

				actv.adapterEtc.add(item);
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			final MainActivity actv = this.actv.get();

			if (actv != null && !actv.isFinishing()) {
				// Clears the field only while the activity is still alive; onDestroy then has
				// nothing to cancel.
				actv.appLoader = null;
			}
		}
	}
}
