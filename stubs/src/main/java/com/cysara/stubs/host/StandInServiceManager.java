/*
 * Stand-in for the device's ServiceManager (host). The host's addService keeps nothing; this
 * shadow keeps added binders so getService returns them. "power", "alarm" and "deviceidle" are
 * answered by stand-ins that record updateBlockedUids calls and answer getIdleStateDetailed with
 * the state a run or test sets; their other calls go on to what Robolectric gives.
 */
package com.cysara.stubs.host;

import android.app.IAlarmManager;
import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.IDeviceIdleController;
import android.os.IInterface;
import android.os.IPowerManager;
import android.os.ServiceManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class StandInServiceManager extends ShadowServiceManager {
    private static final Map<String, IBinder> sServices = new ConcurrentHashMap<>();
    private static final List<String> sBlockedUidCalls = new ArrayList<>();
    private static volatile int sIdleState;

    @Implementation
    protected static void addService(String name, IBinder service) {
        sServices.put(name, service);
    }

    @Implementation
    protected static IBinder getService(String name) {
        IBinder service = sServices.get(name);
        return service != null ? service : ShadowServiceManager.getService(name);
    }

    /** Sets the host's services back to a new device's: the vendor stand-ins and nothing added. */
    public static void reset() {
        sServices.clear();
        synchronized (sBlockedUidCalls) {
            sBlockedUidCalls.clear();
        }
        sIdleState = 0;
        standIn("power", IPowerManager.class);
        standIn("alarm", IAlarmManager.class);
        standIn(Context.DEVICE_IDLE_CONTROLLER, IDeviceIdleController.class);
    }

    private static void standIn(String name, Class<? extends IInterface> type) {
        String descriptor = type.getName();
        IBinder original = ShadowServiceManager.getService(name);
        Object host = original == null ? null : original.queryLocalInterface(descriptor);
        Binder binder = new Binder();
        IInterface service = (IInterface) Proxy.newProxyInstance(type.getClassLoader(),
                new Class<?>[] {type}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "updateBlockedUids":
                            synchronized (sBlockedUidCalls) {
                                sBlockedUidCalls.add(name + " " + args[0] + " " + args[1]);
                            }
                            return null;
                        case "getIdleStateDetailed":
                            return sIdleState;
                        case "asBinder":
                            return binder;
                        default:
                            if (host == null) {
                                return null;
                            }
                            try {
                                return method.invoke(host, args);
                            } catch (InvocationTargetException e) {
                                throw e.getCause();
                            }
                    }
                });
        binder.attachInterface(service, descriptor);
        sServices.put(name, binder);
    }

    /** The updateBlockedUids calls so far, each as "service uid blocked". */
    public static List<String> blockedUidCalls() {
        synchronized (sBlockedUidCalls) {
            return new ArrayList<>(sBlockedUidCalls);
        }
    }

    /** Sets the state getIdleStateDetailed answers. */
    public static void setIdleState(int state) {
        sIdleState = state;
    }
}
