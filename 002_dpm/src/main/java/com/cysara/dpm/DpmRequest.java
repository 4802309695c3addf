/*
 * Builds the numbered messages sent to dpmd. obtain takes the next serial under the class lock and
 * writes the request id and then the serial as the Parcel's first two ints. release recycles the
 * Parcel, and onError logs both numbers.
 */
package com.cysara.dpm;

import android.os.Parcel;

/**
 * One message to dpmd: its Parcel starts with the request id and the request's serial number.
 */
public final class DpmRequest {
    private static final String SUB_TYPE = "REQ";
    private static int sNextSerial = 0;

    int mSerial;
    int mRequest;
    Parcel mp;

    static DpmRequest obtain(int request) {
        DpmRequest rr = new DpmRequest();
        // The class lock is also the one resetSerial holds, being static synchronized, so no two
        // requests share a serial.
        synchronized (DpmRequest.class) {
            rr.mSerial = sNextSerial++;
        }
        rr.mRequest = request;
        rr.mp = Parcel.obtain();
        rr.mp.writeInt(request);
        rr.mp.writeInt(rr.mSerial);
        return rr;
    }

    static synchronized void resetSerial() {
        sNextSerial = 0;
    }

    void release() {
        // Nulling mp makes a second release do nothing.
        if (mp != null) {
            mp.recycle();
            mp = null;
        }
    }

    void onError(int error) {
        DpmMsg.logw(SUB_TYPE, "request " + mRequest + " serial " + mSerial + " failed: " + error);
    }
}
