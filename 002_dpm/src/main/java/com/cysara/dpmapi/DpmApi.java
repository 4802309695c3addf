/*
 * Gives clients handles on the DPM service's NSRM triggers. getNsrmTrigger looks the service up in
 * ServiceManager by SERVICE_NAME, asks it to create a trigger with a new Binder token, and wraps
 * the returned id together with that token. The handle's enable and disable send the type's int
 * value and that id back to the service. A negative result or a RemoteException turns into a
 * DpmApiException that carries the code or the exception text.
 */
package com.cysara.dpmapi;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.cysara.dpm.IDpmService;

/** Client side of the DPM service. */
public class DpmApi {
    /** Name under which the DPM service is registered in ServiceManager. */
    public static final String SERVICE_NAME = "dpmservice";

    /**
     * mValue is the int sent over binder for the type; DPM_VENDOR_TRIGGER sends 1.
     */
    public enum DpmNsrmTriggerType {
        DPM_VENDOR_TRIGGER(1);

        private final int mValue;

        DpmNsrmTriggerType(int value) {
            mValue = value;
        }
    }

    public DpmApi(Context context) {
    }

    /**
     * The lookup is repeated on every call, so a service registered after this client was built is
     * still found.
     */
    private static IDpmService getService() throws DpmApiException {
        IDpmService service = IDpmService.Stub.asInterface(ServiceManager.getService(SERVICE_NAME));
        if (service == null) {
            throw new DpmApiException("DPM service not found");
        }
        return service;
    }

    public DpmNsrmTrigger getNsrmTrigger(String tag, DpmNsrmTriggerType type)
            throws DpmApiException {
        // Each trigger gets its own token, which the DpmNsrmTrigger it returns keeps.
        IBinder token = new Binder();
        try {
            int id = getService().createTrigger(tag, type.mValue, token);
            // Only a negative id is an error code; it is passed on in the exception message.
            if (id < 0) {
                throw new DpmApiException("createTrigger failed: " + id);
            }
            return new DpmNsrmTrigger(type, id, token);
        } catch (RemoteException e) {
            throw new DpmApiException("createTrigger failed: " + e);
        }
    }

    /** An NSRM trigger held by this client; the service deletes it when the token's owner dies. */
    public class DpmNsrmTrigger {
        private final DpmNsrmTriggerType mType;
        private final int mId;
        // Held as long as the trigger: the service deletes the trigger when this token dies.
        private final IBinder mToken;

        DpmNsrmTrigger(DpmNsrmTriggerType type, int id, IBinder token) {
            mType = type;
            mId = id;
            mToken = token;
        }

        public void enable() throws DpmApiException {
            try {
                check("enable", getService().enable(mType.mValue, mId));
            } catch (RemoteException e) {
                throw new DpmApiException("enable failed: " + e);
            }
        }

        public void disable() throws DpmApiException {
            try {
                check("disable", getService().disable(mType.mValue, mId));
            } catch (RemoteException e) {
                throw new DpmApiException("disable failed: " + e);
            }
        }

        /**
         * Only negative results fail, so success codes such as 1000 pass.
         */
        private void check(String call, int result) throws DpmApiException {
            if (result < 0) {
                throw new DpmApiException(call + " failed: " + result);
            }
        }
    }
}
