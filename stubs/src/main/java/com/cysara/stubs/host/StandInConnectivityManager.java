/*
 * Stand-in for the device's tethering configuration (host): the host's tethering manager blocks
 * forever when asked for the tetherable interface patterns, so this shadow answers with the
 * patterns a device's configuration gives.
 */
package com.cysara.stubs.host;

import android.net.ConnectivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

@Implements(ConnectivityManager.class)
public class StandInConnectivityManager extends ShadowConnectivityManager {
    @Implementation
    protected String[] getTetherableWifiRegexs() {
        return new String[] {"wlan\\d", "softap\\d"};
    }

    @Implementation
    protected String[] getTetherableUsbRegexs() {
        return new String[] {"rndis\\d"};
    }

    @Implementation
    protected String[] getTetherableBluetoothRegexs() {
        return new String[] {"bt-pan"};
    }
}
