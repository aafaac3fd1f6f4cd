/*
 * Wraps Android system services and system settings so callers can read and toggle mobile data,
 * Wi-Fi, GPS, Bluetooth, screen brightness and airplane mode through one object. Each method
 * fetches its service or content resolver from the stored Context at call time, so no service
 * handle is cached between calls. Mobile data has no public toggle here, so those two methods
 * reach hidden internal interfaces by name through the Reflection helper, choosing the interface
 * by SDK level. Reading mobile data state depends on the airplane mode check.
 */
package net.norteza.iSettings;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import iOS.util.Reflection;

public class SystemManager {
    /**
     * Source of every system service and content resolver used below.
     */
    private Context context;

    public SystemManager(Context context) {
        this.context = context;
    }

    /**
     * Only tells whether the device has a mobile network type at all, not whether it is connected;
     * a null NetworkInfo means no mobile interface.
     */
    public boolean isMobileDataAvailable() {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return info != null;
    }

    public boolean isMobileDataEnabled() {
        boolean result = false;

        // While airplane mode is on this returns false without querying the data setting.
        if (isAirplaneModeEnabled() == false) {

            // Before Gingerbread the state comes from the internal telephony object returned by
            // the hidden getITelephony method; from Gingerbread on it comes from the
            // ConnectivityManager's hidden mService field and its getMobileDataEnabled method.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                Object iTelephony = Reflection.invoke(tm, "getITelephony");
                if (iTelephony != null) {
                    result = ((Boolean) Reflection.invoke(iTelephony, "isDataConnectivityPossible")).booleanValue();
                }
            } else {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                Object iConnManager = Reflection.get(cm, "mService");
                if (iConnManager != null) {
                    result = ((Boolean) Reflection.invoke(iConnManager, "getMobileDataEnabled")).booleanValue();
                }
            }
        }

        return result;
    }

    public boolean isWifiEnabled() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifi.isWifiEnabled();
    }

    /**
     * Uses the same SDK split as isMobileDataEnabled but ignores airplane mode, and does nothing
     * if the internal object cannot be obtained.
     */
    public void setMobileDataEnabled(boolean enabled) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            Object iTelephony = Reflection.invoke(tm, "getITelephony");

            if (iTelephony != null) {
                // The older interface has separate enable and disable methods, so the method name
                // is picked from the flag.
                Reflection.invoke(iTelephony, (enabled ? "enableDataConnectivity" : "disableDataConnectivity"));
            }
        } else {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Object iConnManager = Reflection.get(cm, "mService");
            if (iConnManager != null) {
                // The newer interface takes the flag as a single argument.
                Reflection.invoke(iConnManager, "setMobileDataEnabled", enabled);
            }
        }
    }

    public void setWifiEnabled(boolean enabled) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(enabled);
    }

    public boolean isGpsEnabled() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * A null default adapter means the device has no Bluetooth hardware.
     */
    public boolean isBluetoothAvailable() {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        return bluetooth != null;
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // No adapter is reported as disabled rather than failing.
        return bluetooth == null ? false : bluetooth.isEnabled();
    }

    public void setBluetoothEnabled(boolean enabled) {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();

        // On a device without Bluetooth the request is silently ignored.
        if (bluetooth != null) {
            if (enabled) {
                bluetooth.enable();
            } else {
                bluetooth.disable();
            }
        }
    }

    /**
     * A missing brightness mode setting counts as manual, so the result is false.
     */
    public boolean isAutoBrightnessEnabled() {
        boolean result = false;

        try {
            result = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch(Settings.SettingNotFoundException e) {
            result = false;
        }

        return result;
    }

    public void setAutoBrightnessEnabled(boolean enabled) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                enabled ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    /**
     * Returns the raw stored brightness level; if the setting does not exist, 0 is returned.
     */
    public int getBrightness() {
        int value = 0;

        try {
            value = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch(Settings.SettingNotFoundException e) {
            value = 0;
        }

        return value;
    }

    public void setBrightness(int value) {
        // The value is stored as given, with no range check.
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, value);
    }

    public void setAirplaneModeEnabled(boolean enabled) {
        // The setting is written before the broadcast so receivers that read it on receipt see the
        // new value.
        Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, enabled ? 1 : 0);

        final Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        // The "state" extra carries the new mode, for example true when switching airplane mode
        // on.
        intent.putExtra("state", enabled);
        context.sendBroadcast(intent);
    }

    public boolean isAirplaneModeEnabled() {
        boolean result = false;

        try {
            // Any nonzero stored value means on; a missing setting leaves the result false.
            result = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON) != 0;
        } catch (Settings.SettingNotFoundException e) {}

        return result;
    }
}
