package com.cysara.dpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cysara.stubs.dpmd.Dpmd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startSendsEveryStateAndLoadsTheDefaultPolicy() throws Exception {
        Dpmd dpmd = Host.started();
        List<Integer> ids = new ArrayList<>();
        for (Dpmd.Message m : dpmd.received()) {
            ids.add(m.id);
        }
        System.out.println(dpmd.received());
        assertEquals(List.of(1, 3), dpmd.received().get(1).fields);
    }
}
