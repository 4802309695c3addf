package com.cysara.dpm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.ServiceManager;

import com.cysara.stubs.dpmd.Dpmd;
import com.cysara.stubs.host.HostImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** The app as the host started it, seen from dpmd's side and from a client's. */
final class Host {
    private Host() {
    }

    /** Installs the started app, waits until its start is done and returns its dpmd. */
    static Dpmd started() throws Exception {
        HostImage.grantPermissions(RuntimeEnvironment.getApplication());
        Dpmd dpmd = HostImage.dpmd();
        expect(dpmd, Dpmd.INIT_DONE);
        expect(dpmd, Dpmd.GET_FEATURE_STATUS);
        expect(dpmd, Dpmd.GET_FEATURE_STATUS);
        // dpmd is connected; the rest of the start waits one second on the service's clock.
        idle(Duration.ofSeconds(1));
        expect(dpmd, Dpmd.VENDOR_TRIGGER_STATE_CHG);
        dpmd.markRead();
        return dpmd;
    }

    static IDpmService service() {
        return IDpmService.Stub.asInterface(ServiceManager.getService("dpmservice"));
    }

    static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** The next message of this id that dpmd receives, within ten seconds. */
    static Dpmd.Message expect(Dpmd dpmd, int id) throws InterruptedException {
        Dpmd.Message m = dpmd.await(msg -> msg.id == id, 10000);
        assertNotNull("dpmd received no message " + id, m);
        return m;
    }

    /** Asserts that dpmd receives no further message of this id within half a second. */
    static void expectNone(Dpmd dpmd, int id) throws InterruptedException {
        assertNull(dpmd.await(msg -> msg.id == id, 500));
    }

    /** Waits up to ten seconds for the service to reach a state. */
    static void until(BooleanSupplier state) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        boolean reached;
        while (!(reached = state.getAsBoolean()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(reached);
    }

    /** Writes the default policy, with each pair of strings replaced, to a new file. */
    static String policy(String... replacements) throws Exception {
        String xml = Files.readString(Path.of(System.getProperty("dpm.image"),
                "dpm/nsrm/NsrmConfiguration.xml"));
        for (int i = 0; i < replacements.length; i += 2) {
            xml = xml.replace(replacements[i], replacements[i + 1]);
        }
        Path file = Files.createTempFile("policy", ".xml");
        Files.writeString(file, xml);
        return file.toString();
    }
}
