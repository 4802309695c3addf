/*
 * Stand-in for the device location SDK's test service. The device side is
 * reportMaxPowerAllocated, which the location stack (here a run or a test) calls when the power
 * allocated to FLP changes; it reaches every registered callback.
 */
package com.cysara.location.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IZatTestService {
    public interface IFlpMaxPowerAllocatedCallback {
        void onMaxPowerAllocatedChanged(double power_mW);
    }

    private final List<IFlpMaxPowerAllocatedCallback> mCallbacks = new CopyOnWriteArrayList<>();

    public void registerForMaxPowerAllocatedChange(IFlpMaxPowerAllocatedCallback callback) {
        mCallbacks.add(callback);
    }

    public void reportMaxPowerAllocated(double power_mW) {
        for (IFlpMaxPowerAllocatedCallback callback : mCallbacks) {
            callback.onMaxPowerAllocatedChanged(power_mW);
        }
    }
}
