/*
 * Stand-in for the device location SDK's manager: hands out the one test service through which the
 * location stack reports FLP power allocation.
 */
package com.cysara.location.sdk;

import android.content.Context;

public class IZatManager {
    private static IZatManager sInstance;

    private final IZatTestService mTestService = new IZatTestService();

    public static synchronized IZatManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new IZatManager();
        }
        return sInstance;
    }

    public IZatTestService connectTestService() {
        return mTestService;
    }
}
