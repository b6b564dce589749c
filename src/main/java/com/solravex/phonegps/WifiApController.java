/*
 * Reads and toggles the Wi-Fi access point through WifiManager methods that are looked up by name
 * with reflection. A static block caches the four methods once, when the class loads, and create
 * returns a controller only if all four were found. setApEnabled passes the current access point
 * configuration back with the new state. On any reflective failure every call logs and returns
 * false or null.
 */
package com.solravex.phonegps;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;

public class WifiApController {
    private WifiManager wifiManager;

    private static Method getWifiApConfigurationMethod;
    private static Method isWifiApEnabledMethod;
    private static Method getWifiApStateMethod;
    private static Method setWifiApEnabledMethod;

    static {
        // getDeclaredMethods includes non-public methods; names alone are matched, so if a name
        // has overloads the last one listed wins.
        for (Method method : WifiManager.class.getDeclaredMethods()) {
            String methodName = method.getName();

            if (methodName.equals("getWifiApState")) {
                getWifiApStateMethod = method;
            } else if (methodName.equals("isWifiApEnabled")) {
                isWifiApEnabledMethod = method;
            } else if (methodName.equals("setWifiApEnabled")) {
                setWifiApEnabledMethod = method;
            } else if (methodName.equals("getWifiApConfiguration")) {
                getWifiApConfigurationMethod = method;
            }
        }
    }

    private WifiApController(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    /**
     * Returns null instead of a controller when any method is missing, so callers must check the
     * result.
     */
    public static WifiApController create(WifiManager wifiManager) {
        // Only permit creation if all required methods were successfully
        // retrieved.
        if (!isSupported()) {
            return null;
        }
        else {
            return new WifiApController(wifiManager);
        }
    }

    public static boolean isSupported() {
        return (getWifiApStateMethod != null &&
                isWifiApEnabledMethod != null &&
                setWifiApEnabledMethod != null &&
                getWifiApConfigurationMethod != null);
    }

    public boolean setApEnabled(boolean enabled) {
        try {
            WifiConfiguration config = getApConfig();

            // With no configuration the access point is left untouched and false is returned.
            if (config != null) {
                return (Boolean) setWifiApEnabledMethod.invoke(wifiManager, config, enabled);
            }
        } catch (Exception e) {
            Log.v("BadPhone", "" + e.toString(), e);
        }

        return false;
    }

    public boolean isApEnabled() {
        try {
            // Any exception yields false, so false does not prove the access point is off.
            return (Boolean) isWifiApEnabledMethod.invoke(wifiManager);
        } catch (Exception e) {
            Log.v("BatPhone", "" + e.toString(), e);
        }
        return false;
    }

    public WifiConfiguration getApConfig() {
        try {
            // Returns null on any reflective failure, which makes setApEnabled do nothing.
            return (WifiConfiguration) getWifiApConfigurationMethod.invoke(wifiManager);
        } catch (Exception e) {
            Log.v("BatPhone", "" + e.toString(), e);
        }
        return null;
    }
}
