/*
 * Boots the app through Host.started, which already consumes the start messages up to the vendor
 * trigger. It then checks dpmd's whole received log: message ids in arrival order, selected
 * fields, the eight background-event states, and the policy row dpmd read back on REFRESH.
 */
package com.cysara.dpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.ServiceManager;

import com.cysara.stubs.dpmd.Dpmd;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startRegistersTheServiceSendsEveryStateAndLoadsTheDefaultPolicy() throws Exception {
        Dpmd dpmd = Host.started();

        List<Integer> ids = new ArrayList<>();
        List<Dpmd.Message> states = new ArrayList<>();
        for (Dpmd.Message m : dpmd.received()) {
            ids.add(m.id);
            if (m.id == Dpmd.NSRM_BKG_EVT_STATE_CHG) {
                states.add(m);
            }
        }
        // Index 5 is the screen state, index 6 the app list and index 16 the vendor trigger; the
        // eight 12s fill indexes 8 to 15.
        assertEquals(List.of(9, 2, 2, 10, 11, 14, 13, 6, 12, 12, 12, 12, 12, 12, 12, 12, 16), ids);
        assertEquals(List.of(1, 3), dpmd.received().get(1).fields);
        assertEquals(List.of(1, 4), dpmd.received().get(2).fields);
        assertEquals(List.of(1, 1), dpmd.received().get(5).fields);
        int uid = RuntimeEnvironment.getApplication().getApplicationInfo().uid;
        // An app list decodes as two ints, then one string-and-int pair for each count in the
        // second int, so a count of 1 means a single entry: this app.
        assertEquals(List.of(0, 1, "com.cysara.dpm", uid), dpmd.received().get(6).fields);
        int[] types = {2, 3, 4, 5, 6, 8, 10, 13};
        for (int i = 0; i < types.length; i++) {
            assertEquals(List.of(2, types[i], 0), states.get(i).fields);
        }
        assertEquals(List.of(1, 0), dpmd.received().get(16).fields);

        // REFRESH came after the fallback policy was stored, and the /data copy was restored.
        assertEquals("2.0", dpmd.policy().get("version"));
        assertEquals("1200", dpmd.policy().get("tsyncWrite"));
        String restored = Files.readString(Path.of("/data/dpm/nsrm/NsrmConfiguration.xml"));
        assertTrue(restored.contains("<Version>2.0</Version>"));
        assertSame(Host.service().asBinder(), ServiceManager.getService("dpmservice"));
    }
}
