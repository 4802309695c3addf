package com.cysara.dpm;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.ServiceManager;

import com.cysara.stubs.dpmd.Dpmd;
import com.cysara.stubs.host.HostImage;

import java.time.Duration;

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
}
