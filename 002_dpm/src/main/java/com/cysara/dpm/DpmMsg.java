package com.cysara.dpm;

import android.util.Log;

/**
 * Log lines of the DPM service, tagged with the sub type of the part that writes them. Debug and
 * verbose lines pass only when ADDTL_MSG is set (persist.dpm.loglevel).
 */
public final class DpmMsg {
    private static final String TAG = "DPM";

    static boolean ADDTL_MSG = false;

    private static String format(String subType, String msg) {
        return "[" + subType + "] " + msg;
    }

    public static void logd(String subType, String msg) {
        if (ADDTL_MSG) {
            Log.d(TAG, format(subType, msg));
        }
    }

    public static void logv(String subType, String msg) {
        if (ADDTL_MSG) {
            Log.v(TAG, format(subType, msg));
        }
    }

    public static void logi(String subType, String msg) {
        Log.i(TAG, format(subType, msg));
    }

    public static void logw(String subType, String msg) {
        Log.w(TAG, format(subType, msg));
    }

    public static void loge(String subType, String msg) {
        Log.e(TAG, format(subType, msg));
    }

    public static void rlog(String subType, String msg) {
        Log.i(TAG, format(subType, msg));
    }
}
