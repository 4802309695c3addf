/*
 * Stand-in for the device's audio streams (host): the host's AudioSystem has no control for
 * isStreamActive, so this shadow answers it with the streams a run or test sets active.
 */
package com.cysara.stubs.host;

import android.media.AudioSystem;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

@Implements(value = AudioSystem.class, isInAndroidSdk = false)
public class StandInAudioSystem extends ShadowAudioSystem {
    private static final Set<Integer> sActiveStreams = ConcurrentHashMap.newKeySet();

    @Implementation
    protected static boolean isStreamActive(int stream, int inPastMs) {
        return sActiveStreams.contains(stream);
    }

    public static void setStreamActive(int stream, boolean active) {
        if (active) {
            sActiveStreams.add(stream);
        } else {
            sActiveStreams.remove(stream);
        }
    }

    /** Sets every stream back to inactive, as on a new device. */
    public static void reset() {
        sActiveStreams.clear();
    }
}
