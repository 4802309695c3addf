/*
 * Stand-in for the device's boot (host launcher): boots the host with the app's manifest, so the
 * app's start runs against a new dpmd stand-in (HostImage), then drives the main looper and the
 * host's clock in step with real time for the given number of seconds. The service's log and
 * dpmd's lines go to standard output.
 */
package com.cysara.stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

public class HostLauncher {
    private static final long STEP_MILLIS = 100;

    public static void main(String[] args) throws Exception {
        Result result = new JUnitCore().run(Request.runner(new RobolectricTestRunner(HostLauncher.class)));
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        HostImage.grantPermissions(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + Long.getLong("dpm.seconds", 20) * 1000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(STEP_MILLIS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
        }
    }
}
