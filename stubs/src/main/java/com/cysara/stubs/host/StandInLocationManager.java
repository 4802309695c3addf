/*
 * Stand-in for the device's GPS status (host): the host refuses addGpsStatusListener above API 30,
 * so this shadow keeps the listeners and a run or test delivers GPS status events to them.
 */
package com.cysara.stubs.host;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class StandInLocationManager extends ShadowLocationManager {
    private final List<GpsStatus.Listener> mGpsListeners = new CopyOnWriteArrayList<>();

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        mGpsListeners.add(listener);
        return true;
    }

    /** Delivers a GpsStatus event (GPS_EVENT_STARTED, ...) as the GPS engine would. */
    public void sendGpsStatus(int event) {
        for (GpsStatus.Listener listener : mGpsListeners) {
            listener.onGpsStatusChanged(event);
        }
    }
}
