/*
 * Stand-in for the device image and its boot (host). Before the host creates the app it lays out
 * the NSRM folders as a new device image has them (the default policy from dpm.image under
 * /system/etc/dpm, an empty /data/dpm/nsrm), resets the ServiceManager and audio stand-ins and
 * starts a new dpmd stand-in on a socket folder of its own. After the app is created,
 * grantPermissions does what installing does on a device.
 */
package com.cysara.stubs.host;

import android.app.Application;
import android.content.pm.PackageManager;

import com.cysara.stubs.dpmd.Dpmd;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import static org.robolectric.Shadows.shadowOf;

public class HostImage implements TestEnvironmentLifecyclePlugin {
    private static final String POLICY = "dpm/nsrm/NsrmConfiguration.xml";
    private static Dpmd sDpmd;

    /** The dpmd stand-in of the app that the host started last. */
    public static Dpmd dpmd() {
        return sDpmd;
    }

    @Override
    public void onSetupApplicationState() {
        try {
            Path data = Path.of("/data/dpm/nsrm");
            if (Files.exists(data)) {
                try (Stream<Path> files = Files.walk(data)) {
                    files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            }
            Files.createDirectories(data);
            Path policy = Path.of("/system/etc", POLICY);
            Files.createDirectories(policy.getParent());
            Files.copy(Path.of(System.getProperty("dpm.image"), POLICY), policy,
                    StandardCopyOption.REPLACE_EXISTING);

            StandInServiceManager.reset();
            StandInAudioSystem.reset();
            // Earlier apps keep their dpmd; each new app gets its own socket folder.
            Path socketDir = Files.createTempDirectory("dpm-socket");
            System.setProperty(StandInLocalSocket.SOCKET_DIR, socketDir.toString());
            sDpmd = new Dpmd(socketDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Grants the permissions the app's manifest requests. */
    public static void grantPermissions(Application app) throws PackageManager.NameNotFoundException {
        String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
    }
}
