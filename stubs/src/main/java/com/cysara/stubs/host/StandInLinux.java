/*
 * Stand-in for the device kernel's clock-tick rate (host): the host's libcore answers 0 for
 * sysconf(_SC_CLK_TCK); Linux answers USER_HZ, 100, which is what /proc/<pid>/stat counts in.
 */
package com.cysara.stubs.host;

import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class StandInLinux extends ShadowLinux {
    private static final long USER_HZ = 100;

    @Implementation
    public long sysconf(int name) {
        return name == OsConstants._SC_CLK_TCK ? USER_HZ : 0;
    }
}
