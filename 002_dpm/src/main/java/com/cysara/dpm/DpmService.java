/*
 * Links Android system state to a native daemon reached over the reserved local socket "dpmd", and
 * serves a binder interface for feature, policy and vendor trigger calls. A receiver thread
 * connects, retrying every 4 seconds, then reads length-prefixed parcels. Replies are matched by
 * serial against mRequestsList; unsolicited events are dispatched by message id. Every outgoing
 * DpmRequest passes through send(), which queues it for the DpmSender handler thread, the only
 * code that writes to the socket. Broadcast receivers turn screen, Wi-Fi, mobile data, tethering
 * and package changes into notify requests, and cached state is pushed again about one second
 * after each reconnect.
 */
package com.cysara.dpm;

import android.app.ActivityManager;
import android.app.IAlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IPowerManager;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * NSRM policy calls are delegated to mNsrm, which exists only after Initialize() with NSRM
 * enabled. Vendor trigger and TCM state are kept in this object and guarded by its monitor.
 */
public final class DpmService extends IDpmService.Stub {
    private static final String SUB_TYPE = "SERVICE";
    private static final boolean DBG = false;

    /**
     * Bits of the persist.dpm.feature property. A feature counts as enabled only when its bit is
     * set, for example value 0x4 enables NSRM but not TCM.
     */
    private static final int DPM_CONFIG_FEATURE_MASK_NSRM         = (1 << 2);
    private static final int DPM_CONFIG_FEATURE_MASK_TCM          = (1 << 3);
    /**
     * Default used when persist.dpm.feature is unset: 0xf sets bits 0 to 3, so both the NSRM bit
     * (4) and the TCM bit (8) are on.
     */
    private static final int DPM_ENABLE_PROPERTY_MASK             = 0xf;

    /**
     * Feature ids written into GET/SET feature status requests. Only NSRM_FEATURE and TCM_FEATURE
     * are routed by the feature reply handlers; any other id is logged as unknown.
     */
    public static final int FD_FEATURE = 1;
    public static final int CT_FEATURE = 2;
    public static final int NSRM_FEATURE = 3;
    public static final int TCM_FEATURE = 4;

    /**
     * Action of the sticky broadcast built by sendPrefChangedBroadcast, whose three extras use the
     * key names declared below.
     */
    public static final String DPM_PREFERENCE_CHANGED_ACTION =
                            "com.cysara.dpmframework.DPM_PREFERENCE_CHANGED";

    public static final String EXTRA_FEATURE_ID = "dpmFeatureId";
    public static final String EXTRA_FEATURE_PARAMETER = "dpmFeatureParameter";
    public static final String EXTRA_PARAMETER_VALUE = "dpmParameterValue";

    /**
     * Values placed in the broadcast's feature id and parameter extras;
     * handleTcmFeatureStatusSetResponse sends the TCM pair with the status reported by dpmd.
     */
    public static final int EXTRA_NSRM_FEATURE = 1;
    // NSRM feature constants
    public static final int EXTRA_NSRM_FEATURE_ENABLED = 1;

    // TCM feature constants
    public static final int EXTRA_TCM_FEATURE = 2;
    public static final int EXTRA_TCM_FEATURE_ENABLED = 1;
    /**
     * Name of a stacked link whose IPv4 address replaces the mobile IPv4 interface and address in
     * setWwanInfo when the main link only carries IPv6.
     */
    private static final String CLAT_INTERFACE_NAME = "clat4";
    private static final int MAX_DNS_ADDRS = 2;

    /**
     * Set by the receiver thread after a successful connect and set back to null on disconnect;
     * the sender reads it once per message and drops requests while it is null.
     */
    LocalSocket mSocket;
    HandlerThread mSenderThread;
    DpmSender mSender;
    Thread mReceiverThread;
    DpmReceiver mReceiver;
    PackageListener   mPackageListener = null;
    DpmNsrm             mNsrm = null;
    private Class       mNsrmClass = null;
    private Object      mNsrmObj = null;
    IPowerManager       powerMgr = null;
    IAlarmManager       alarmMgr = null;

    private Context mContext;
    /**
     * The sender decrements this once for each EVENT_SEND message it handles, on every path, using
     * a local flag to avoid a second decrement.
     */
    int mRequestMessagesPending;

    private boolean mScreenOn;
    private boolean wifiTethered = false;
    private boolean usbTethered = false;
    private boolean bluetoothTethered = false;
    private boolean nsrmFeature = false;

    /**
     * Requests already written to dpmd and waiting for a solicited reply. Every access
     * synchronizes on the list itself because the sender thread adds entries while the receiver
     * thread removes them or clears the list on disconnect.
     */
    ArrayList<DpmRequest> mRequestsList = new ArrayList<DpmRequest>();

    // arrays of index values of info in hash map,
    // pid. uid and elapsedTime and their index
    Map<String, int[]> processesMap = new HashMap<String, int[]>();
    private static int PID_INDEX = 0;
    private static int UID_INDEX = 1;
    private static int ELAPSED_TIME_INDEX = 2;

    /**
     * When persist.dpm.loglevel equals either of these values, the constructor sets
     * DpmMsg.ADDTL_MSG; any other value leaves it unchanged.
     */
    static final int DPM_DEBUG_LOGLEVEL = 0x0f86;
    static final int DPM_VERBOSE_LOGLEVEL = 0x1e91;

    // Messages handled by the sender thread
    public static final int EVENT_SEND = 1;
    /**
     * EVENT_TOGGLE_WIFI makes the sender disconnect Wi-Fi and then reassociate. EVENT_POSTDPMDINIT
     * is posted with a 1000 ms delay after each connect so postDpmdUpInit runs after the init and
     * feature requests queued before it.
     */
    public static final int EVENT_TOGGLE_WIFI = 2;
    public static final int EVENT_POSTDPMDINIT = 3;

    /**
     * Static connection flags, shared by every instance. isDpmdUp is true between connect and
     * disconnect; the receiver thread sets the other two on each disconnect.
     */
    static boolean isDpmdUp = false;
    static boolean isDpmdDisconnected = false;
    static boolean isDispatched = false;

    /**
     * Cap on an outgoing marshalled parcel and the size of the receive buffer. 8192 fits in the
     * two low bytes of the length prefix, which is why the sender zeroes the top two.
     */
    static final int DPM_MAX_COMMAND_BYTES = (8 * 1024);
    /**
     * First int of every inbound parcel; processResponse uses it to choose solicited or
     * unsolicited handling and rejects any other value.
     */
    static final int RESPONSE_SOLICITED = 0;
    static final int RESPONSE_UNSOLICITED = 1;

    static final String SOCKET_NAME_DPM = "dpmd";
    /**
     * Pause between connect attempts while the daemon socket cannot be reached.
     */
    static final int SOCKET_OPEN_RETRY_MILLIS = 4 * 1000;

    // Message ids exchanged with dpmd
    static final int DPM_D_REQ_REQUEST_GET_APP_INFO_LIST = 1;
    /**
     * The same id space serves two purposes: the id given to DpmRequest.obtain for outgoing
     * requests, and the second int of unsolicited inbound parcels, which processUnsolicited
     * switches on.
     */
    static final int DPM_S_REQ_GET_FEATURE_STATUS        = 2;
    static final int DPM_S_RSP_GET_FEATURE_STATUS        = 3;
    static final int DPM_S_REQ_SET_FEATURE_STATUS        = 4;
    static final int DPM_S_RSP_SET_FEATURE_STATUS        = 5;
    static final int DPM_S_REQ_REFRESH_NSRM_CONFIG       = 6;
    static final int DPM_S_RSP_REFRESH_NSRM_CONFIG       = 7;
    static final int DPM_D_NOTIFY_NSRM_BLOCKED_UID       = 8;
    static final int DPM_S_NOTIFY_INIT_DONE              = 9;
    static final int DPM_S_NOTIFY_WLAN_STATE_CHG         = 10;
    static final int DPM_S_NOTIFY_WWAN_STATE_CHG         = 11;
    public static final int DPM_S_NOTIFY_NSRM_BKG_EVT_STATE_CHG = 12;
    static final int DPM_S_NOTIFY_APP_INFO_LIST_CHG      = 13;
    static final int DPM_S_NOTIFY_SCREEN_STATE_CHG       = 14;
    static final int DPM_S_NOTIFY_TETHERING_STATE_CHG    = 15;

    static final int DPM_S_NOTIFY_VENDOR_TRIGGER_STATE_CHG = 16;

    static final int DPM_S_NOTIFY_RUNNING_APP_LIST = 17;
    static final int DPM_D_REQ_GET_RUNNING_APP_LIST    = 18;
    static final int DPM_D_REQ_UPDATE_APP_LEARNED_INFO = 19;

    /**
     * Subtype codes for Wi-Fi; setWlanInfo stores WLAN_G for every Wi-Fi update.
     */
    static final int DPM_NET_SUBTYPE_WLAN_B              = 20;
    static final int DPM_NET_SUBTYPE_WLAN_G              = 21;

    /**
     * Booleans passed to sendScreenState and sendTetheringState, which encode true as 1 and false
     * as 0.
     */
    boolean DPM_EVENT_STATE_ON = true;
    boolean DPM_EVENT_STATE_OFF = false;

    public static final String systemPath = "/system/etc/dpm/";
    public static final String dataPath = "/data/dpm/";

    /**
     * checkFeatureEnabled tests only NSRM and TCM; FD and CONNTRACK fall to its default branch and
     * are reported as not enabled.
     */
    public enum FeatureType {
        FD,
        CONNTRACK,
        NSRM,
        TCM,
    }

    /**
     * Upper bound on live vendor triggers checked by createVendorTrigger; it is also the initial
     * capacity of the trigger table.
     */
    public static final int DPM_NSRM_NO_VENDOR_TRIGGERS = 100;
    /**
     * mVendorTriggerId only increases, so ids start at 1 and a deleted id is not handed out again;
     * mVendorTriggerNum counts the live triggers held against the cap.
     */
    private static int  mVendorTriggerId = 0;
    private static int  mVendorTriggerNum = 0;
    /**
     * Aggregate vendor trigger state last sent to dpmd. enable, disable and delete change it only
     * on a transition, and postDpmdUpInit sends it again after a reconnect.
     */
    private boolean mVendorTriggerState = false;
    /**
     * Scratch values that deleteVendorTrigger and disableVendorTrigger reset on entry; bDpmdCmd
     * decides whether dpmd must be told the aggregate state went off.
     */
    private int     hashSize = 0;
    private boolean bDpmdCmd = true;

    /**
     * One record per vendor trigger, stored in mVendorTriggerTable under the decimal string of its
     * id; processDied is set only once linkToDeath succeeds.
     */
    private class DpmNsrmVendorTriggerInfo {
        int     id;
        String  tag;
        IBinder binder;
        IBinder.DeathRecipient processDied;
        boolean state;
    }

    /* Store Vendor Trigger Info */
    Hashtable       mVendorTriggerTable = null;

    /**
     * Looked up in the constructor; receivers and send helpers skip Wi-Fi work while it is null.
     */
    private WifiManager   mWifiManager;
    private TelephonyManager mTelephonyManager;
    private int     mDefaultNetwork = 17;

    /* RAT related information*/
    private class DpmRatInfo {
        /**
         * Holds a NetworkInfo.State ordinal from NetworkStateToInt or NetworkStateStringToInt, so
         * Wi-Fi and mobile states share one encoding; -1 fields mean not yet known.
         */
        int networkType;             /* WIFI or MOBILE */
        int networkState;            /* Network state */
        int subType;                 /* WLAN -> b,g,n,ac
                                             WWAN-> LTE, HSPA, etc*/
        String  ipAddrV4;
        String  ipAddrV6;
        String  ifNameV4;
        String  ifNameV6;

        public DpmRatInfo() {
            ipAddrV4 = null;
            ipAddrV6 = null;
            ifNameV4 = null;
            ifNameV6 = null;
            networkType = -1;
            // NetworkStateToInt(UNKNOWN) yields the ordinal of UNKNOWN, so a fresh record reports
            // an unknown state rather than -1.
            networkState = NetworkStateToInt(NetworkInfo.State.UNKNOWN);
            subType = -1;
        }
    }

    private class DpmWifiInfo extends DpmRatInfo {
        /**
         * Fixes the type to TYPE_WIFI; the soft AP, RSSI, SSID and BSSID fields below keep their
         * initial values until a Wi-Fi broadcast fills them.
         */
        public DpmWifiInfo() {
            super();
            networkType = ConnectivityManager.TYPE_WIFI;
        }

        int softApState = WifiManager.WIFI_AP_STATE_DISABLED;
        int rssi = 0;
        String ssid = null;
        String bssid = null;
    }

    /**
     * Both records are created once in the constructor and updated in place, so each broadcast
     * overwrites the previous snapshot; fields whose extra is missing from an intent keep their
     * earlier values.
     */
    private DpmWifiInfo             _dpmWifiInfo;
    private DpmWwanInfo             _dpmWwanInfo;

    /**
     * Each of the three parcelable extras updates its own part of the record only if present, so a
     * WIFI_STATE_CHANGED intent without them refreshes only the subtype and soft AP state.
     */
    private void setWlanInfo(Intent intent) {

        if (intent == null)
            return;

        /* Get the network info */
        NetworkInfo dpmNi = intent.getParcelableExtra("networkInfo");

        /* Update Properties */
        LinkProperties dpmLp = intent.getParcelableExtra("linkProperties");

        /* Update wifi Info */
        WifiInfo dpmWi = intent.getParcelableExtra("wifiInfo");

        /* Subtype is not fetched; WLAN G is assumed */
         _dpmWifiInfo.subType = DPM_NET_SUBTYPE_WLAN_G;

        if (dpmNi != null) {
            _dpmWifiInfo.networkState = NetworkStateToInt(dpmNi.getState());
        }

        if (dpmLp != null) {
            _dpmWifiInfo.ifNameV4 = _dpmWifiInfo.ipAddrV4 = null;
            _dpmWifiInfo.ifNameV6 = _dpmWifiInfo.ipAddrV6 = null;
            Collection<LinkAddress> linkAddresses = dpmLp.getLinkAddresses();
            InetAddress inetAddress;
            for (LinkAddress linkAddress : linkAddresses) {
                inetAddress = linkAddress.getAddress();
                if (inetAddress instanceof Inet4Address) {
                    // Link-local and loopback addresses are skipped so only a routable address is
                    // reported; the interface name is stored only together with such an address.
                    if (inetAddress.isLinkLocalAddress() != true
                        && inetAddress.isLoopbackAddress() != true) {
                        _dpmWifiInfo.ifNameV4 = dpmLp.getInterfaceName();
                        _dpmWifiInfo.ipAddrV4 = inetAddress.getHostAddress();
                    }
                }  else if (inetAddress instanceof Inet6Address) {
                    if (inetAddress.isLinkLocalAddress() != true
                        && inetAddress.isLoopbackAddress() != true) {
                        _dpmWifiInfo.ifNameV6 = dpmLp.getInterfaceName();
                        _dpmWifiInfo.ipAddrV6 = inetAddress.getHostAddress();
                    }
                }
            }

        }

        if (dpmWi != null) {
            _dpmWifiInfo.rssi = dpmWi.getRssi();
            // getSSID returns UTF-8 SSIDs wrapped in double quotes, and removeDoubleQuotes strips
            // them so dpmd gets the bare name.
            _dpmWifiInfo.ssid = WifiInfo.removeDoubleQuotes(dpmWi.getSSID());
            _dpmWifiInfo.bssid = dpmWi.getBSSID();
        }


        // Soft AP state is read from WifiManager at the moment of the update, not from the intent.
        if (mWifiManager != null) {
            /* Update softAp options */
            _dpmWifiInfo.softApState = mWifiManager.getWifiApState();
        }

        return;
    }

    /**
     * Returns the live shared record, not a copy, so callers see later updates made by the
     * broadcast receiver.
     */
    DpmWifiInfo getWlanInfo() {
        return _dpmWifiInfo;
    }


    /* WWAN related information*/
    private class DpmWwanInfo extends DpmRatInfo {
        /**
         * Fixes the type to TYPE_MOBILE. roaming is 0 or 1, apn comes from ApnTypeToInt, and
         * mccMnc is the operator numeric from TelephonyManager.
         */
        public DpmWwanInfo() {
            super();
            networkType = ConnectivityManager.TYPE_MOBILE;
        }

        int  roaming = 0;
        int  apn = -1;
        String mccMnc = null;
    }

    private void setWwanInfo(Intent intent) {

        if (intent == null)
            return;
        /* Get the Network state */
        String state = intent.getStringExtra("state");
        // The broadcast carries the state as a string, so it goes through the string mapper; names
        // it does not list become the UNKNOWN ordinal.
        _dpmWwanInfo.networkState = NetworkStateStringToInt(state);

        /* Get the APN */
        String apnType = intent.getStringExtra("apnType");
        // apnToInt is filled only when the receiver thread connects, so before the first connect
        // every APN type maps to DPM_APN_TYPE_INVALID (9).
        _dpmWwanInfo.apn = apnToInt.getApnIntValue(apnType);

        /* Update Link properties */
        LinkProperties lp = intent.getParcelableExtra("linkProperties");
        if (lp != null) {
            // Cleared before the scan for the same reason as on Wi-Fi: otherwise an address
            // removed from the link would stay in the record.
            _dpmWwanInfo.ifNameV4 = _dpmWwanInfo.ipAddrV4 = null;
            _dpmWwanInfo.ifNameV6 = _dpmWwanInfo.ipAddrV6 = null;
            Collection<LinkAddress> linkAddresses = lp.getLinkAddresses();
            InetAddress inetAddress;
            for (LinkAddress linkAddress : linkAddresses) {
               inetAddress = linkAddress.getAddress();
               if (inetAddress instanceof Inet4Address) {
                   if (inetAddress.isLinkLocalAddress() != true
                       && inetAddress.isLoopbackAddress() != true) {
                       _dpmWwanInfo.ifNameV4 = lp.getInterfaceName();
                       _dpmWwanInfo.ipAddrV4 = inetAddress.getHostAddress();
                   }
               } else if (inetAddress instanceof Inet6Address) {
                   if (inetAddress.isLinkLocalAddress() != true
                       && inetAddress.isLoopbackAddress() != true) {
                       _dpmWwanInfo.ifNameV6 = lp.getInterfaceName();
                       _dpmWwanInfo.ipAddrV6 = inetAddress.getHostAddress();
                   }
                   // Runs once for each usable IPv6 address. A stacked clat4 link with a usable
                   // IPv4 address overrides ifNameV4 and ipAddrV4, so an IPv6-only network still
                   // reports an IPv4 address and the name clat4.
                   for (LinkProperties link : lp.getStackedLinks()) {
                       if (link.getInterfaceName().equals(CLAT_INTERFACE_NAME)) {
                           Collection<LinkAddress> stackedLinkAddresses = link.getLinkAddresses();
                           for (LinkAddress stackedLinkAddress : stackedLinkAddresses) {
                               InetAddress address = stackedLinkAddress.getAddress();
                               if (address instanceof Inet4Address) {
                                   if (!address.isLinkLocalAddress() &&
                                           !address.isLoopbackAddress()) {
                                       _dpmWwanInfo.ifNameV4 = link.getInterfaceName();
                                       _dpmWwanInfo.ipAddrV4 = address.getHostAddress();
                                   }
                               }
                           }
                       } else {
                           logd(SUB_TYPE, "no clat4 interface present for ipv6 address");
                       }
                   }
               }
            }
        }

        // Roaming becomes 1 or 0, and subType takes TelephonyManager's data network type, not one
        // of the WLAN subtype codes.
        if (mTelephonyManager != null) {
            _dpmWwanInfo.roaming = (mTelephonyManager.isNetworkRoaming() == true) ? 1 : 0;
            _dpmWwanInfo.mccMnc = mTelephonyManager.getNetworkOperator();
            _dpmWwanInfo.subType = mTelephonyManager.getDataNetworkType();
        }

        return;
    }

    DpmWwanInfo getWwanInfo() {
        return _dpmWwanInfo;
    }

    private class ApnTypeToInt {
        /**
         * Codes 0 to 8 name known APN types; 9 doubles as the upper bound and the invalid code.
         */
        final static int    DPM_APN_TYPE_MIN        = 0;
        final static int    DPM_APN_TYPE_DEFAULT    = 0;
        final static int    DPM_APN_TYPE_MMS        = 1;
        final static int    DPM_APN_TYPE_SUPL       = 2;
        final static int    DPM_APN_TYPE_DUN        = 3;
        final static int    DPM_APN_TYPE_HIPRI      = 4;
        final static int    DPM_APN_TYPE_FOTA       = 5;
        final static int    DPM_APN_TYPE_IMS        = 6;
        final static int    DPM_APN_TYPE_CBS        = 7;
        final static int    DPM_APN_TYPE_IA         = 8;
        final static int    DPM_APN_TYPE_MAX        = 9;
        final static int    DPM_APN_TYPE_INVALID    = DPM_APN_TYPE_MAX;

        private final Map<String, Integer> apnCodes = new HashMap<String, Integer>();

        /**
         * Called on every connect; each put overwrites the same key, so repeated calls leave the
         * map unchanged.
         */
        private void constructApnMap() {
            apnCodes.put("default", DPM_APN_TYPE_DEFAULT);
            apnCodes.put("mms", DPM_APN_TYPE_MMS);
            apnCodes.put("sulp", DPM_APN_TYPE_SUPL);
            apnCodes.put("dun", DPM_APN_TYPE_DUN);
            apnCodes.put("hipri", DPM_APN_TYPE_HIPRI);
            apnCodes.put("fota", DPM_APN_TYPE_FOTA);
            apnCodes.put("ims", DPM_APN_TYPE_IMS);
            apnCodes.put("cbs", DPM_APN_TYPE_CBS);
            apnCodes.put("ia", DPM_APN_TYPE_IA);
        }

        /**
         * A null or unmapped type finds no entry in the HashMap and returns DPM_APN_TYPE_INVALID;
         * for example "mms" gives 1 and "xyz" gives 9.
         */
        private int getApnIntValue(String apn) {
            Integer value = apnCodes.get(apn);

            if (null == value) {
                return DPM_APN_TYPE_INVALID;
            } else {
                return value;
            }
        }
    }

    /**
     * Constructed with an empty map; see constructApnMap for when it is filled.
     */
    ApnTypeToInt apnToInt = new ApnTypeToInt();

    /**
     * Registered in the constructor without a handler, so callbacks run on the main thread. Each
     * branch turns one system broadcast into a request queued through send().
     */
    BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            logd(SUB_TYPE, "DPM received action " + action);

            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // The screen event is sent before mScreenOn changes; postDpmdUpInit later
                // overwrites mScreenOn from PowerManager.
                sendScreenState(DPM_EVENT_STATE_ON);
                mScreenOn = true;
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                sendScreenState(DPM_EVENT_STATE_OFF);
                mScreenOn = false;
            } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                || action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // Without a WifiManager the Wi-Fi record is neither updated nor sent.
                if (mWifiManager == null) {
                    logw(SUB_TYPE, "DPM received action Network State Changed,"
                         + " null WifiManager");

                    return;
                }
                setWlanInfo(intent);
                DpmWifiInfo dpmWifiInfo = getWlanInfo();
                if (dpmWifiInfo != null) {
                    /* Update the wlan status to dpmd */
                    sendWifiStatus(dpmWifiInfo);
                }
            } else if (action.equals("android.intent.action.ANY_DATA_STATE")) {
                 // A missing apnType is logged and dropped; only the "default" APN is forwarded,
                 // so state changes on other APNs never reach dpmd.
                 String apnType = intent.getStringExtra("apnType");
                 if (apnType == null) {
                     loge(SUB_TYPE, "DPM error getting apnType");
                     return;
                 }

                 if (!apnType.equals("default")) {
                     dlogd(SUB_TYPE, "DPM currently does not support this apnType=" + apnType);
                     return;
                 }

                 setWwanInfo(intent);
                 DpmWwanInfo dpmWwanInfo = getWwanInfo();
                 if (dpmWwanInfo != null) {
                     sendWwanStatus(dpmWwanInfo);
                 }

            } else if (action.equals("android.net.conn.TETHER_STATE_CHANGED")) {
                // Only active interfaces are matched. Each type flag is set when any active
                // interface name matches one of that type's regular expressions, and the flags are
                // cleared together only when the active list is empty.
                ArrayList<String> available = intent.getStringArrayListExtra("availableArray");
                ArrayList<String> active = intent.getStringArrayListExtra("activeArray");
                ArrayList<String> errored = intent.getStringArrayListExtra("erroredArray");
                logd(SUB_TYPE,"available = " + available.size() + " active = " + active.size() + " errored = " + errored.size());
                ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(
                                               Context.CONNECTIVITY_SERVICE);

                String[] wifiRegexs = cm.getTetherableWifiRegexs();
                String[] usbRegexs = cm.getTetherableUsbRegexs();
                String[] bluetoothRegexs = cm.getTetherableBluetoothRegexs();

                for(String s : active) {
                    for(String regex : wifiRegexs) {
                        if(s.matches(regex)) {
                            logd(SUB_TYPE,"wifi tethered");
                            wifiTethered = true;
                        }
                    }
                }

                for(String susb : active) {
                    for(String regexusb : usbRegexs) {
                        if(susb.matches(regexusb)) {
                            logd(SUB_TYPE,"usb tethered");
                            usbTethered = true;
                        }
                    }
                }

                for(String sbt : active) {
                    for(String regexbt : bluetoothRegexs) {
                        if(sbt.matches(regexbt)) {
                            logd(SUB_TYPE,"bluetooth tethered");
                            bluetoothTethered = true;
                        }
                    }
                }

                // With no active interface all three flags reset, so the OFF state is sent below.
                if(active.size() == 0) {
                    wifiTethered = false;
                    usbTethered = false;
                    bluetoothTethered = false;
                    logd(SUB_TYPE,"Tethering disabled");
                }

                // ON is sent when any of the three flags is set, OFF otherwise, on every tether
                // broadcast, including repeats of the same state.
                if (wifiTethered == true || usbTethered == true || bluetoothTethered == true) {
                    sendTetheringState(DPM_EVENT_STATE_ON);
                } else {
                    sendTetheringState(DPM_EVENT_STATE_OFF);
                }
            } else {
                logw(SUB_TYPE, "DPM received unexpected action: " + action);
            }
        }
    };

    /**
     * Runs on the DPMSender HandlerThread, so messages are handled one at a time in queue order,
     * and all socket writes and the shared length buffer stay on one thread. run() does nothing.
     */
    public class DpmSender extends Handler implements Runnable {
        private static final String SUB_TYPE = "REQ:SNDR";

        public DpmSender(Looper looper) {
            super(looper);
        }

        // Length prefix written before each parcel sent to dpmd
        byte[] dataLength = new byte[4];

        @Override
        public void run() {
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.obj is meaningful only for EVENT_SEND; the other events ignore it.
            DpmRequest rr = (DpmRequest) msg.obj;
            DpmRequest req = null;

            switch (msg.what) {
                case EVENT_SEND: {
                    boolean alreadySubtracted = false;
                    try {
                        // mSocket is read once into a local, so a disconnect on the receiver
                        // thread during this write cannot turn the reference null halfway.
                        LocalSocket s = mSocket;

                        if (s == null) {
                            // With no connection the request is released and dropped, not kept for
                            // a later connect.
                            rr.release();
                            mRequestMessagesPending--;
                            alreadySubtracted = true;
                            return;
                        }

                        // Added to the pending list before the write, so a reply that arrives
                        // quickly can already be matched by serial.
                        synchronized (mRequestsList) {
                            mRequestsList.add(rr);
                        }

                        mRequestMessagesPending--;
                        alreadySubtracted = true;

                        // After marshalling, the parcel is recycled and mp is cleared, so the
                        // pooled parcel cannot be reached again through this request.
                        byte[] data = rr.mp.marshall();
                        rr.mp.recycle();
                        rr.mp = null;

                        // An oversized parcel throws here and is handled by the RuntimeException
                        // branch below, which removes and releases the request.
                        if (data.length > DPM_MAX_COMMAND_BYTES) {
                            throw new RuntimeException(
                                    "Parcel larger than max bytes allowed! "
                                    + data.length);
                        }

                        // parcel length in big endian
                        dataLength[0] = dataLength[1] = 0;
                        // Four-byte big-endian length prefix; the top two bytes are zero because
                        // the check above caps length at 8192. A 300-byte parcel is sent as 0, 0,
                        // 0x01, 0x2C.
                        dataLength[2] = (byte) ((data.length >> 8) & 0xff);
                        dataLength[3] = (byte) ((data.length) & 0xff);

                        s.getOutputStream().write(dataLength);
                        s.getOutputStream().write(data);
                    } catch (IOException ex) {
                        logw(SUB_TYPE, "IOException " + ex);
                        // Release happens only if the request was still in the list, or if it had
                        // not yet been counted. That way a request the receiver thread already
                        // released while clearing the list on disconnect is not released a second
                        // time.
                        req = findAndRemoveRequestFromList(rr.mSerial);
                        // make sure this request has not already been handled,
                        // eg, if the socket closed and the list was cleared
                        if (req != null || !alreadySubtracted) {
                            rr.release();
                        }
                    } catch (RuntimeException exc) {
                        logw(SUB_TYPE, "Uncaught exception " + exc);
                        req = findAndRemoveRequestFromList(rr.mSerial);
                        if (req != null || !alreadySubtracted) {
                            rr.release();
                        }
                    }

                    // Keeps the pending counter at exactly one decrement per EVENT_SEND, even when
                    // an exception skipped the decrement above.
                    if (!alreadySubtracted) {
                        mRequestMessagesPending--;
                    }
                    break;
                }
                case EVENT_TOGGLE_WIFI:
                    logw(SUB_TYPE, "event_toggle_wifi ...reassociating");
                    mWifiManager.disconnect();
                    mWifiManager.reassociate();
                    break;
                case EVENT_POSTDPMDINIT:
                    // Runs on this sender thread, so the status pushes it makes are queued behind
                    // the requests posted at connect time.
                    postDpmdUpInit();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads a length-prefixed message from the dpmd socket into buffer.
     *
     * @return length of the message, or -1 on end of stream
     */
    private static int readDPMMessage(InputStream is, byte[] buffer)
            throws IOException {
        int countRead;
        int offset;
        int remaining;
        int messageLength;

        // First, read in the length of the message
        offset = 0;
        // Reads exactly four header bytes, looping because a stream read may return fewer bytes
        // than asked; a negative count means end of stream.
        remaining = 4;
        do {
            countRead = is.read(buffer, offset, remaining);

            if (countRead < 0 ) {
                logw(SUB_TYPE, "Hit EOS reading message length");
                return -1;
            }

            offset += countRead;
            remaining -= countRead;
        } while (remaining > 0);

        // Big-endian decode of the header; bytes 00 00 01 2C give 300. A length above the buffer
        // size or one with the top bit set makes read throw, and the caller's Throwable handler
        // then treats it as a disconnect.
        messageLength = ((buffer[0] & 0xff) << 24)
                | ((buffer[1] & 0xff) << 16)
                | ((buffer[2] & 0xff) << 8)
                | (buffer[3] & 0xff);

        // Then, re-use the buffer and read in the message itself
        offset = 0;
        // The message reuses the same buffer, overwriting the header. A length of 0 performs a
        // single zero-length read and returns 0.
        remaining = messageLength;
        do {
            countRead = is.read(buffer, offset, remaining);

            if (countRead < 0 ) {
                logw(SUB_TYPE, "Hit EOS reading message.  messageLength=" + messageLength
                        + " remaining=" + remaining);
                return -1;
            }

            offset += countRead;
            remaining -= countRead;
        } while (remaining > 0);

        return messageLength;
    }

    class DpmReceiver implements Runnable {
        private static final String SUB_TYPE = "REQ:RCVR";
        /**
         * One receive buffer reused for every message; readDPMMessage leaves each message at
         * offset 0.
         */
        byte[] buffer = new byte[DPM_MAX_COMMAND_BYTES];

        @Override
        public void run() {
            // Counts failed connect attempts since the last success. Attempts 1 to 7 log only in
            // debug builds, attempt 8 logs a warning, and later ones are silent.
            int retryCount = 0;

            try {
                for (;;) {
                    LocalSocket s = null;
                    LocalSocketAddress l;

                    try {
                        rlog(SUB_TYPE, "DPM creating socket");
                        s = new LocalSocket();
                        // Connects to the dpmd socket in Android's reserved socket namespace; a
                        // failed connect falls to the retry path below.
                        l = new LocalSocketAddress(SOCKET_NAME_DPM,
                                LocalSocketAddress.Namespace.RESERVED);
                        s.connect(l);
                    } catch (IOException ex) {
                        try {
                            if (s != null) {
                                s.close();
                            }
                        } catch (IOException ex2) {
                            // ignore failure to close after failed connect
                        }

                        // log the first few failures, then keep retrying silently
                        if (retryCount == 8) {
                            logw(SUB_TYPE, "Couldn't find '" + SOCKET_NAME_DPM
                                    + "' socket after " + retryCount
                                    + " times, continuing to retry silently");
                        } else if (retryCount > 0 && retryCount < 8) {
                            dlogi(SUB_TYPE, "Couldn't find '" + SOCKET_NAME_DPM
                                    + "' socket; retrying after timeout");
                        }

                        try {
                            // Sleeps 4 seconds between attempts. An interrupt only cuts the wait
                            // short and the loop retries.
                            Thread.sleep(SOCKET_OPEN_RETRY_MILLIS);
                        } catch (InterruptedException er) {
                            dlogi(SUB_TYPE, "dpmd socket open retry timer was interrupted");
                        }

                        retryCount++;
                        continue;
                    }

                    retryCount = 0;

                    // The connection is published before anything is queued, so the sender can
                    // write the requests that follow.
                    mSocket = s;
                    rlog(SUB_TYPE, "Connected to '" + SOCKET_NAME_DPM + "' socket");
                    isDpmdUp = true;
                    // Queued first so the init-done notice precedes the feature status requests;
                    // the APN map is filled here so later mobile updates encode the APN type.
                    sendInitReq();
                    apnToInt.constructApnMap();
                    // The delayed post-init runs after the immediately queued init and feature
                    // requests, giving dpmd a moment before cached state is pushed.
                    mSender.sendEmptyMessageDelayed(EVENT_POSTDPMDINIT, 1000);
                    requestFeaturesSettings();

                    int length = 0;
                    try {
                        InputStream is = mSocket.getInputStream();

                        for (;;) {
                            Parcel p;

                            // Blocks until a full message arrives; -1 ends the inner loop as a
                            // normal end of stream.
                            length = readDPMMessage(is, buffer);

                            if (length < 0) {
                                // End-of-stream reached
                                break;
                            }

                            // Each message gets a fresh pooled Parcel that is recycled after
                            // dispatch. processResponse runs on this receiver thread, so every
                            // handler it calls does too.
                            p = Parcel.obtain();
                            p.unmarshall(buffer, 0, length);
                            p.setDataPosition(0);

                            processResponse(p);
                            p.recycle();
                        }
                    } catch (IOException ex) {
                        rlog(SUB_TYPE, "'" + SOCKET_NAME_DPM + "' socket closed" + ex);
                    } catch (Throwable tr) {
                        logw(SUB_TYPE, "Uncaught exception read length=" + length
                                + "Exception:" + tr.toString());
                    }

                    rlog(SUB_TYPE, "Disconnected from '" + SOCKET_NAME_DPM + "' socket");
                    // Any read failure, end of stream or handler exception leads here, then to a
                    // fresh connect attempt from the top of the outer loop.
                    isDpmdUp = false;
                    isDpmdDisconnected = true;
                    isDispatched = false;

                    try {
                        mSocket.close();
                    } catch (IOException ex) {
                        // ignore failure to close a dead socket
                    }

                    mSocket = null;
                    // Serials restart for the new connection, so any reply still tied to the old
                    // connection cannot match a new request.
                    DpmRequest.resetSerial();

                    // Release any pending requests; dpmd will not answer them
                    synchronized (mRequestsList) {
                        // dpmd will not answer requests sent on the closed socket, so each pending
                        // one is released and the list is emptied under its own lock.
                        for (int i = 0, sz = mRequestsList.size() ; i < sz ; i++) {
                            DpmRequest rr = mRequestsList.get(i);
                            rr.release();
                        }

                        mRequestsList.clear();
                    }
                }
            } catch (Throwable tr) {
                // A Throwable that escapes the outer loop ends the thread, and no further
                // reconnect happens.
                logw(SUB_TYPE, "Uncaught exception " + tr);
            }
        }
    }

    /**
     * Runs on the sender thread about one second after each connect. It pushes the cached Wi-Fi,
     * mobile and screen state, then the package list, NSRM post-init and vendor trigger state, so
     * a restarted dpmd learns the current state.
     */
    private void postDpmdUpInit() {
        logd(SUB_TYPE, "starting initialization of components that require dpmd to have started");

        DpmWifiInfo dpmWifiInfo = getWlanInfo();
        if (dpmWifiInfo != null) {
            sendWifiStatus(dpmWifiInfo);
        }

        DpmWwanInfo dpmWwanInfo = getWwanInfo();
        if (dpmWwanInfo != null) {
            sendWwanStatus(dpmWwanInfo);
        }

        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            // The current screen state is read from PowerManager instead of trusting mScreenOn,
            // which may be stale after a reconnect.
            mScreenOn = pm.isScreenOn();
            sendScreenState(mScreenOn);
        }

        initializePackageListener();
        nsrmPostInit();
        sendVendorTriggerState(mVendorTriggerState);
    }

    /**
     * On the first call with NSRM enabled, this creates the listener, registers for package
     * broadcasts and sends the full package list. Later calls only resend the list. With NSRM
     * disabled and no listener, it does nothing.
     */
    private void initializePackageListener() {
        if (mPackageListener != null) {
            mPackageListener.sendInstalledPackageInfo();
        } else if (nsrmFeature == true) {
            mPackageListener = new PackageListener();
            mPackageListener.initialize();
        }
    }

    private void handleGetAppInfoMsg(Parcel p) {
        // Triggered when dpmd asks for the app list; the parcel carries nothing that is read.
        initializePackageListener();
    }

    private void handleNsrmBlockedUid(Parcel p) {
        dlogv(SUB_TYPE, "handleNsrmBlockedUid called");
        // Payload is a uid followed by an int flag: only 1 means blocked, and any other value
        // unblocks.
        int uid = p.readInt();
        int isBlockedInt = p.readInt();
        boolean isBlocked = (isBlockedInt == 1);

        try {
            // Power is updated before alarm, so a RemoteException from the power service leaves
            // the alarm service unchanged. A null service reference is caught as
            // NullPointerException and only logged.
            powerMgr.updateBlockedUids(uid, isBlocked);
            alarmMgr.updateBlockedUids(uid, isBlocked);
        } catch (RemoteException e) {
            dlogw(SUB_TYPE, "RemoteException" + e);
        } catch (NullPointerException e) {
            dlogw(SUB_TYPE, "alarm/power obj NULL" + e);
        }
    }

    /**
     * Asks for NSRM then TCM status; the answers come back as unsolicited
     * DPM_S_RSP_GET_FEATURE_STATUS messages routed by handleFeatureStatusNotification.
     */
    private void requestFeaturesSettings() {
        requestFeatureSettings(NSRM_FEATURE);
        requestFeatureSettings(TCM_FEATURE);
    }

    private boolean requestFeatureSettings(int featureId) {
        DpmRequest rr = DpmRequest.obtain(DPM_S_REQ_GET_FEATURE_STATUS);
        if (rr == null) {
            logw(SUB_TYPE, "requestFeatureSettings: rr=NULL");
            return false;
        }
        // The leading int counts the ints that follow, here the single feature id;
        // requestFeatureSettingsChange writes 2 for its two.
        rr.mp.writeInt(1);
        rr.mp.writeInt(featureId);

        dlogi(SUB_TYPE, "requestFeatureSettings: featureId: " + featureId);
        send(rr);
        return true;
    }

    /**
     * Must finish before the first send(), because send posts to mSender. The receiver thread
     * starts last, so the sender, managers and info records exist before any connect-time work
     * runs.
     */
    public DpmService(Context context) {
        mRequestMessagesPending = 0;

        mContext = context;
        powerMgr = IPowerManager.Stub.asInterface(ServiceManager.getService("power"));
        alarmMgr = IAlarmManager.Stub.asInterface(ServiceManager.getService("alarm"));

        // Read once here. checkFeatureEnabled reads the property again on each call, but
        // nsrmFeature keeps the value seen at construction.
        int dpmFeature = SystemProperties.getInt("persist.dpm.feature",
                             DPM_ENABLE_PROPERTY_MASK);

        if ((dpmFeature & DPM_CONFIG_FEATURE_MASK_NSRM)
              == DPM_CONFIG_FEATURE_MASK_NSRM) {
            nsrmFeature = true;
        }

        dlogw(SUB_TYPE, "initNsrm nsrmFeature: " + nsrmFeature);

        // The sender thread is started before its looper is requested; getLooper waits for the
        // thread to prepare one.
        mSenderThread = new HandlerThread("DPMSender");
        mSenderThread.start();
        int val = SystemProperties.getInt("persist.dpm.loglevel", 0);
        if ((val == DPM_DEBUG_LOGLEVEL) || (val == DPM_VERBOSE_LOGLEVEL))
            DpmMsg.ADDTL_MSG = true;

        Looper looper = mSenderThread.getLooper();

        if (looper != null)
            mSender = new DpmSender(looper);
        else {
            // With no looper the constructor stops early, so no broadcast receiver is registered
            // and no receiver thread starts.
            loge(SUB_TYPE, "Looper obj is NULL.");
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction("android.intent.action.ANY_DATA_STATE");
        filter.addAction("android.net.conn.TETHER_STATE_CHANGED");
        // Registered before the Wi-Fi and mobile records below are created.
        context.registerReceiver(mIntentReceiver, filter);
        mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        _dpmWifiInfo = new DpmWifiInfo();
        _dpmWwanInfo = new DpmWwanInfo();

        mReceiver = new DpmReceiver();
        // Started last; its connect and post-init work uses mSender, mWifiManager and the info
        // records set above.
        mReceiverThread = new Thread(mReceiver, "DPMReceiver");
        mReceiverThread.start();

    }

    /**
     * Only queues the request; the write happens later on the sender thread in FIFO order. The
     * method returns at once, and a failed write is handled there.
     */
    public synchronized void send(DpmRequest rr) {
            Message msg = mSender.obtainMessage(EVENT_SEND, rr);
            msg.sendToTarget();
    }

    public void Initialize(){
        // Creates the NSRM helper only when the NSRM bit was set at construction; until then the
        // NSRM binder calls return DPM_RET_FEATURE_UNSUPPORTED and NSRM replies from dpmd are
        // ignored.
        initNsrm();
    }

    private void initNsrm() {
        if (nsrmFeature == true) {
            mNsrm = new DpmNsrm(mContext, this);
        }
    }

    private void processResponse(Parcel p) {
        int type;

        // The first int selects the handler, which then reads the rest of the parcel from the
        // current position.
        type = p.readInt();

        if (type == RESPONSE_UNSOLICITED) {
            processUnsolicited(p);
        } else if (type == RESPONSE_SOLICITED) {
            processSolicited(p);
        } else {
            dlogw(SUB_TYPE, "malformed message, expected"
                    + " RESPONSE_UNSOLICITED or RESPONSE_SOLICITED,"
                    + " rejecting");
        }
    }

    /**
     * Linear search by serial under the list lock; the first match is removed and returned, and
     * null means no pending request has that serial.
     */
    private DpmRequest findAndRemoveRequestFromList(int serial) {
        synchronized(mRequestsList) {
            for (int i = 0, s = mRequestsList.size() ; i < s ; i++) {
                DpmRequest rr = mRequestsList.get(i);

                if (rr.mSerial == serial) {
                    mRequestsList.remove(i);
                    return rr;
                }
            }
        }

        return null;
    }

    private void processSolicited (Parcel p) {
        int serial;
        int error;
        DpmRequest rr;
        // A solicited reply carries the serial then an error code. A nonzero error calls onError
        // before release; a zero error just releases the request.
        serial = p.readInt();
        error = p.readInt();
        rr = findAndRemoveRequestFromList(serial);

        // A reply with no pending request, for example one that arrived after the list was cleared
        // on disconnect, is logged and dropped.
        if (rr == null) {
            logw(SUB_TYPE, "Unexpected solicited response! sn: "
                + serial + " error: " + error);
            return;
        }

        if (error != 0) {
            rr.onError(error);
            rr.release();
            return;
        }

        rr.release();
        return;
    }

    private void processUnsolicited (Parcel p) {
        int response;
        dlogi(SUB_TYPE, "processUnsolicited called");
        // The message id follows the response type; each handler reads its own payload from the
        // parcel's current position.
        response = p.readInt();

        switch(response) {
            case DPM_D_REQ_REQUEST_GET_APP_INFO_LIST:
                rlog(SUB_TYPE, "DPM_D_REQ_REQUEST_GET_APP_INFO_LIST");
                handleGetAppInfoMsg(p);
                break;
            case DPM_S_RSP_GET_FEATURE_STATUS:
                rlog(SUB_TYPE, "DPM_S_RSP_GET_FEATURE_STATUS");
                handleFeatureStatusNotification(p);
                break;
            case DPM_S_RSP_SET_FEATURE_STATUS:
                rlog(SUB_TYPE, "DPM_S_RESP_SET_FEATURE_STATUS received");
                handleFeatureStatusSetResponse(p);
                break;
            case DPM_S_RSP_REFRESH_NSRM_CONFIG:
                rlog(SUB_TYPE, "DPM_S_RSP_REFRESH_NSRM_CONFIG");
                handleNsrmRefreshResponse(p);
                break;
            case DPM_D_NOTIFY_NSRM_BLOCKED_UID:
                rlog(SUB_TYPE, "DPM_D_NOTIFY_NSRM_BLOCKED_UID received");
                handleNsrmBlockedUid(p);
                break;
            case DPM_D_REQ_GET_RUNNING_APP_LIST:
                rlog(SUB_TYPE, "DPM_D_REQ_GET_RUNNING_APP_LIST");
                handleGetRunningAppListRequest();
                break;
            case DPM_D_REQ_UPDATE_APP_LEARNED_INFO:
                rlog(SUB_TYPE, "DPM_D_REQ_UPDATE_APP_LEARNED_INFO");
                handleUpdateNsrmAppLearnedInfo(p);
                break;
            default:
                logw(SUB_TYPE, "UNKOWN Unsolicited Event " + response);
                break;
        }
    }

    /**
     * Maps the state names carried by the mobile data broadcast to NetworkInfo.State ordinals; any
     * name not listed becomes UNKNOWN's ordinal.
     */
    private int NetworkStateStringToInt(String state) {

        switch (state) {
            case "CONNECTING":
                return NetworkInfo.State.CONNECTING.ordinal();
            case "CONNECTED":
                return NetworkInfo.State.CONNECTED.ordinal();
            case "SUSPENDED":
                return NetworkInfo.State.SUSPENDED.ordinal();
            case "DISCONNECTING":
                return NetworkInfo.State.DISCONNECTING.ordinal();
            case "DISCONNECTED":
                return NetworkInfo.State.DISCONNECTED.ordinal();
            default:
                return NetworkInfo.State.UNKNOWN.ordinal();
        }
    }

    /**
     * Returns the ordinal of the same constant, matching NetworkStateStringToInt's encoding, so
     * "CONNECTED" and State.CONNECTED give equal values; unlisted states give -1.
     */
    private int NetworkStateToInt(NetworkInfo.State state) {
        switch (state) {
            case CONNECTING:
                return NetworkInfo.State.CONNECTING.ordinal();
            case CONNECTED:
                return NetworkInfo.State.CONNECTED.ordinal();
            case SUSPENDED:
                return NetworkInfo.State.SUSPENDED.ordinal();
            case DISCONNECTING:
                return NetworkInfo.State.DISCONNECTING.ordinal();
            case DISCONNECTED:
                return NetworkInfo.State.DISCONNECTED.ordinal();
            case UNKNOWN:
                return NetworkInfo.State.UNKNOWN.ordinal();
            default:
                return -1;
        }
    }

    private void sendWifiStatus(DpmWifiInfo dpmWifiInfo) {

        // Nothing is sent without a WifiManager, even when a record is passed in.
        if (mWifiManager == null || dpmWifiInfo == null) {
                dlogw(SUB_TYPE, "sendWlanStatus: null mWifiManager or dpmWifiInfo");
                return;
        }

        try {
            logi(SUB_TYPE, "sendWifiStatus - subType: "
                + dpmWifiInfo.subType + " networkState: " + dpmWifiInfo.networkState
                + " softApState: " + dpmWifiInfo.softApState
                + " rssi=" + dpmWifiInfo.rssi + " ssid=" + dpmWifiInfo.ssid
                + " bssid=" + dpmWifiInfo.bssid+ " ipV4Addr=" + dpmWifiInfo.ipAddrV4
                + " ifNameV4=" + dpmWifiInfo.ifNameV4 + " ipAddrV6=" + dpmWifiInfo.ipAddrV6
                + " ifNameV6=" + dpmWifiInfo.ifNameV6);

            DpmRequest rr = DpmRequest.obtain(DPM_S_NOTIFY_WLAN_STATE_CHG);
            if (rr == null) {
                    logw(SUB_TYPE, "updateWlanStatus: rr=NULL - no updated");
                    return;
            }
            // Field order is the wire layout dpmd parses: four ints (subtype, state, soft AP
            // state, RSSI) then six strings, where an unset address or name goes out as a null
            // string.
            rr.mp.writeInt(dpmWifiInfo.subType);
            rr.mp.writeInt(dpmWifiInfo.networkState);
            rr.mp.writeInt(dpmWifiInfo.softApState);
            rr.mp.writeInt(dpmWifiInfo.rssi);
            rr.mp.writeString(dpmWifiInfo.ssid);
            rr.mp.writeString(dpmWifiInfo.bssid);
            rr.mp.writeString(dpmWifiInfo.ipAddrV4);
            rr.mp.writeString(dpmWifiInfo.ifNameV4);
            rr.mp.writeString(dpmWifiInfo.ipAddrV6);
            rr.mp.writeString(dpmWifiInfo.ifNameV6);

            send(rr);
        } catch (NullPointerException npe) {
            logw(SUB_TYPE, "sendWifiStatus: null pointer" + npe);
        }
    }

    private void sendWwanStatus(DpmWwanInfo dpmWwanInfo) {

        // Nothing is sent without a TelephonyManager, even when a record is passed in.
        if ((mTelephonyManager == null) || (dpmWwanInfo == null)) {
            dlogw(SUB_TYPE, "sendWwanStatus: null TelephonyManager or dpmWwanInfo");
            return;
        }

        try {

            DpmRequest rr = DpmRequest.obtain(DPM_S_NOTIFY_WWAN_STATE_CHG);
            if (rr == null) {
               logw(SUB_TYPE,"sendWwanStatus: rr=NULL - no updated");
               return;
            }

            dlogi(SUB_TYPE,"sendWwanStatus type=" + dpmWwanInfo.networkType
                     + " state=" + dpmWwanInfo.networkState
                     + " subType=" + dpmWwanInfo.subType
                     + " roaming=" + dpmWwanInfo.roaming
                     + " apn=" + dpmWwanInfo.apn
                     + " ipV4Addr=" + dpmWwanInfo.ipAddrV4
                     + " ifNameV4=" + dpmWwanInfo.ifNameV4
                     + " ipV6Addr=" + dpmWwanInfo.ipAddrV6
                     + " ifNameV6=" + dpmWwanInfo.ifNameV6
                     + " mccMnc=" + dpmWwanInfo.mccMnc);

            // Wire layout: five ints (type, state, subtype, roaming, APN code) then five strings
            // ending with the operator numeric.
            rr.mp.writeInt(dpmWwanInfo.networkType);
            rr.mp.writeInt(dpmWwanInfo.networkState);
            rr.mp.writeInt(dpmWwanInfo.subType);
            rr.mp.writeInt(dpmWwanInfo.roaming);
            rr.mp.writeInt(dpmWwanInfo.apn);
            rr.mp.writeString(dpmWwanInfo.ipAddrV4);
            rr.mp.writeString(dpmWwanInfo.ifNameV4);
            rr.mp.writeString(dpmWwanInfo.ipAddrV6);
            rr.mp.writeString(dpmWwanInfo.ifNameV6);
            rr.mp.writeString(dpmWwanInfo.mccMnc);

            send(rr);

       } catch (NullPointerException npe) {
           logw(SUB_TYPE, "sendWwanStatus: null pointer " + npe);
       }
    }

    private void sendScreenState(boolean state) {
        DpmRequest rr = DpmRequest.obtain(DPM_S_NOTIFY_SCREEN_STATE_CHG);
        if (rr == null) {
            logw(SUB_TYPE, "sendScreenState: rr = NULL");
            return;
        }
        // Same layout as the tethering and vendor trigger notices: a count of 1, then 1 for on or
        // 0 for off.
        rr.mp.writeInt(1);
        rr.mp.writeInt(state ? 1 : 0);
        dlogi(SUB_TYPE, "sendScreenState: state: " + state);
        send(rr);
    }

    private void sendTetheringState(boolean state) {
        DpmRequest rr = DpmRequest.obtain(DPM_S_NOTIFY_TETHERING_STATE_CHG);
        if (rr == null) {
            logw(SUB_TYPE, "sendTetheringState: rr = NULL");
            return;
        }
        rr.mp.writeInt(1);
        rr.mp.writeInt(state ? 1 : 0);
        dlogi(SUB_TYPE, "sendTetheringState: state: " + state);
        send(rr);
    }

    private void sendVendorTriggerState(boolean state) {
        DpmRequest rr = DpmRequest.obtain(DPM_S_NOTIFY_VENDOR_TRIGGER_STATE_CHG);
        if (rr == null) {
            logw(SUB_TYPE, "sendVendorTriggerState: rr = NULL");
            return;
        }
        rr.mp.writeInt(1);
        rr.mp.writeInt(state ? 1 : 0);
        DpmMsg.logi(SUB_TYPE, "sendVendorTriggerState: state: " + state);
        send(rr);
    }

    private boolean sendInitReq() {
        // Carries no payload; the receiver thread queues it first after each connect.
        DpmRequest rr = DpmRequest.obtain(DPM_S_NOTIFY_INIT_DONE);
        if (rr == null){
           logw(SUB_TYPE,"sendinitReq: rr=NULL");
           return false;
        }

        send(rr);
        return true;
    }

    /**
     * Plain pass-through to send(), used for app list chunks.
     */
    private void sendAppInfoList(DpmRequest rr) {
        dlogi(SUB_TYPE, "sendAppInfoList");
         send(rr);
    }

    /**
     * Created only when NSRM is enabled. It sends the full installed package list on demand and a
     * one-entry update for each added, removed or replaced package.
     */
    private class PackageListener {
        private boolean isInitialized = false;
        /**
         * Parcel position of the app count written by initRequest, kept so the count can be
         * patched once the true number of entries is known.
         */
        private int dataPosNumOfApps;
        private IntentFilter mFilter;
        static final int DPM_PKG_ACTION_ADD = 0;
        static final int DPM_PKG_ACTION_REMOVE = 1;
        static final int DPM_PKG_ACTION_REPLACE = 2;
        PackageListener() {
            DpmMsg.logi(SUB_TYPE, "PackageListener constructor");
        }

        BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                DpmMsg.logi(SUB_TYPE, "PackageListener receive intent: " + action);

                if (action.equals(Intent.ACTION_PACKAGE_ADDED)
                   || action.equals(Intent.ACTION_PACKAGE_REMOVED)
                   || action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                   sendUpdatedPackageInfo(intent);
                }
            }
        };

        /**
         * Each entry is the package name followed by its uid; false only when no request could be
         * obtained.
         */
        private boolean addPackageInfo(DpmRequest rr, String pkgName, int uid) {
            if (rr == null) {
                DpmMsg.logw(SUB_TYPE, "addPackageInfo: rr is Null"
                        + "not adding package info");
                return false;
            }

            rr.mp.writeString(pkgName);
            rr.mp.writeInt(uid);
            return true;
        }

        private boolean initRequest(DpmRequest rr,
                int action, int numOfApps) {
            if (rr == null)
                return false;

            // Layout is action then app count; the count is a placeholder that callers may
            // overwrite at the recorded position.
            rr.mp.writeInt(action);
            dataPosNumOfApps = rr.mp.dataPosition();
            rr.mp.writeInt(numOfApps);
            dlogi(SUB_TYPE, "initRequest: numApps:" + numOfApps);
            return true;
        }

        /**
         * Sends every enabled package that has application info, as ADD entries split across
         * requests. Returns false only when a request cannot be obtained; a NullPointerException
         * is logged and still returns true.
         */
        protected boolean sendInstalledPackageInfo() {
            String pkgName;
            int uid;
            final List<PackageInfo> installedPackages;
            int numPkgsCopied = 0;
            installedPackages = mContext.getPackageManager().getInstalledPackages(
                    PackageManager.GET_SIGNATURES);

            DpmRequest rr = DpmRequest.obtain(DPM_S_NOTIFY_APP_INFO_LIST_CHG);
            // The placeholder is the total installed count; disabled packages and ones without
            // application info are skipped, so the count is patched below.
            if (!initRequest(rr, DPM_PKG_ACTION_ADD, installedPackages.size())){
                return false;
            }
            try {
                for (int i = 0; i < installedPackages.size(); i++) {
                    if (installedPackages.get(i).applicationInfo != null
                            && installedPackages.get(i).applicationInfo.enabled) {
                        pkgName = installedPackages.get(i).packageName;
                        uid =  installedPackages.get(i).applicationInfo.uid;

                        if (!addPackageInfo(rr, pkgName, uid)) {
                            DpmMsg.logi(SUB_TYPE, "initPackageInfo: appname:"
                                    + pkgName + " uid:" + uid
                                    + " failed");
                            continue;
                        }
                        numPkgsCopied++;
                        // Past about 6.4 KB, the count is patched and the chunk sent, and a new
                        // request begins whose placeholder is the number of packages left.
                        // Overwriting the count does not change the data size.
                        if (rr.mp.dataSize()  >= 6553.6) {
                            rr.mp.setDataPosition(dataPosNumOfApps);
                            rr.mp.writeInt(numPkgsCopied);
                            dlogi(SUB_TYPE, "numPkgsCopied =" + numPkgsCopied);
                            /* Keep each buffer sent to dpmd below
                             * about 6.4k: send the package info
                             * collected so far and start a new request
                             */
                            sendAppInfoList(rr);

                            /* initialize the rest of the request */
                            numPkgsCopied = 0;
                            rr = DpmRequest.obtain(DPM_S_NOTIFY_APP_INFO_LIST_CHG);
                            // For example, with 300 packages and a split after index 149, the
                            // first chunk says 150 and the next starts with a placeholder of 150
                            // before its own patch.
                            if (!initRequest(rr, DPM_PKG_ACTION_ADD,
                                     (installedPackages.size() - (i + 1))))
                                return false;
                        }
                    }
                }

                // Patches and sends the last chunk. If a split fell on the final package, this
                // chunk carries a count of 0 and no entries.
                rr.mp.setDataPosition(dataPosNumOfApps);
                rr.mp.writeInt(numPkgsCopied);
                sendAppInfoList(rr);

            } catch (NullPointerException ex) {
                DpmMsg.logw(SUB_TYPE, "initPackageInfo got exception: " + ex.getMessage());
            }

            return true;
        }

        private void initialize() {
            DpmMsg.logi(SUB_TYPE, "PackageListener initialize");

            // The "package" data scheme must be in the filter for the package added, removed and
            // replaced broadcasts to match.
            mFilter = new IntentFilter();
            mFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            mFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            mFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            mFilter.addDataScheme("package");
            mContext.registerReceiver(mIntentReceiver, mFilter);

            if (sendInstalledPackageInfo()){
                DpmMsg.logi(SUB_TYPE, "PackageListener: send installed package info to dpmd");
            } else {
                DpmMsg.loge(SUB_TYPE, "PackageListener: Failed to send installed package"
                        +" info to dpmd");
            }
            // Set even when the initial send failed.
            isInitialized = true;
        }

        /**
         * Runs on the main thread for each package broadcast and sends one entry whose action code
         * is 0 for add, 1 for remove or 2 for replace.
         */
        private void sendUpdatedPackageInfo(Intent intent) {
            DpmMsg.logi(SUB_TYPE, "PackageListener sendUpdatedPackageInfo");

            String action = intent.getAction();

            try {
                Bundle extras = intent.getExtras();
                if (extras == null)
                    return;
                // The uid comes from EXTRA_UID, and the package name is the data URI's
                // scheme-specific part: "package:com.example.app" gives "com.example.app".
                final int uid = extras.getInt(Intent.EXTRA_UID);
                final Uri appNameUri = intent.getData();
                final String appName = appNameUri.getSchemeSpecificPart();
                DpmRequest rr = DpmRequest.obtain(DPM_S_NOTIFY_APP_INFO_LIST_CHG);

                if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    if (!initRequest(rr, DPM_PKG_ACTION_REMOVE, 1))
                        return;
                } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                    if (!initRequest(rr, DPM_PKG_ACTION_ADD, 1))
                        return;
                } else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                    if (!initRequest(rr, DPM_PKG_ACTION_REPLACE, 1))
                        return;
                }
                if (!addPackageInfo(rr, appName, uid)) {
                    DpmMsg.logi(SUB_TYPE, "sendUpdatedPackageInfo: appname:"
                            + appName + " uid:" + uid
                            + " failed");
                    return;
                }
                sendAppInfoList(rr);

            } catch (NullPointerException ex) {
                DpmMsg.logw(SUB_TYPE, "Can't update package Exception: " + ex.getMessage());
            }
        }

        /**
         * Only logs before delegating to the default finalizer.
         */
        @Override
        protected void finalize() throws Throwable {
            try {
                DpmMsg.logw(SUB_TYPE, "Finalize....");
            } finally {
                super.finalize();
            }
        }
    }

    /**
     * Binder return codes: 1000 means success and the negative values are errors; createTrigger
     * returns a positive trigger id on success.
     */
    public final static int DPM_RET_SUCCESS                               = 1000;
    public final static int DPM_RET_ERROR                                 = -1;
    public final static int DPM_RET_BUSY                                  = -2;
    public final static int DPM_RET_INVALID_ARGS                          = -3;
    public final static int DPM_RET_FEATURE_UNSUPPORTED                   = -4;
    public final static int DPM_RET_FILE_SIZE_TOO_LARGE                   = -5;
    public final static int DPM_RET_PATH_ACCESS_DENIED                    = -6;
    public final static int DPM_RET_PATH_NAME_TOO_LONG                    = -7;
    public final static int DPM_RET_INVALID_VERSION                       = -8;
    public final static int DPM_RET_INVALID_TRIGGER_TYPE                  = -9;
    public final static int DPM_RET_TRIGGER_OPERATION_UNSUPPORTED         = -10;
    public final static int DPM_RET_NO_MEMORY                             = -11;
    public final static int DPM_RET_MAX_NO_TRIGGERS                       = -12;
    private final static int DPM_VENDOR_TRIGGER                           = 1;

    /**
     * Layout is the count 2, then the feature id and the new value. The outcome arrives later as
     * DPM_S_RSP_SET_FEATURE_STATUS and is handled by handleFeatureStatusSetResponse.
     */
    public boolean requestFeatureSettingsChange(int featureId, int newValue) {
        DpmRequest rr = DpmRequest.obtain(DPM_S_REQ_SET_FEATURE_STATUS);
        if (rr == null) {
            logw(SUB_TYPE, "requestFeatureSettingsChange: rr=NULL");
            return false;
        }
        rr.mp.writeInt(2);
        rr.mp.writeInt(featureId);
        rr.mp.writeInt(newValue);

        dlogi(SUB_TYPE, "requestFeatureSettingsChange: feature id: " + featureId + " new value: " + newValue);
        send(rr);
        return true;
    }

    public boolean checkFeatureEnabled(FeatureType feature) {
        boolean enabled = false;
        // Read on every call, so a property change takes effect without a restart; for example,
        // with value 0x8 TCM is enabled and NSRM is not.
        int value = SystemProperties.getInt("persist.dpm.feature",
                DPM_ENABLE_PROPERTY_MASK);

        switch (feature) {
            case NSRM:
                if ((value & DPM_CONFIG_FEATURE_MASK_NSRM) == DPM_CONFIG_FEATURE_MASK_NSRM) {
                    enabled = true;
                }
                break;
            case TCM:
                if ((value & DPM_CONFIG_FEATURE_MASK_TCM) == DPM_CONFIG_FEATURE_MASK_TCM) {
                    enabled = true;
                }
                break;
            default:
                enabled = false;
                break;
        }

        if(!enabled) {
            loge(SUB_TYPE, "Feature " + feature + " is not enabled");
            return false;
        }

        return true;
    }

    /**
     * Queues a payload-free refresh request; the reply is handled by handleNsrmRefreshResponse,
     * which passes it to mNsrm.
     */
    public boolean nsrmConfigRefresh() {
        DpmRequest rr = DpmRequest.obtain(DPM_S_REQ_REFRESH_NSRM_CONFIG);
        logi(SUB_TYPE, "nsrmConfigRefresh");

        if (rr == null) {
            logw(SUB_TYPE, "nsrmConfigRefresh: rr=NULL");
            return false;
        }
        send(rr);
        return true;
    }

    @Override
    public int getPolicyVersion(int policyType) {
        // The four NSRM binder calls share one pattern: delegate when mNsrm exists, otherwise
        // return DPM_RET_FEATURE_UNSUPPORTED (-4).
        if (mNsrm != null)
            return mNsrm.getPolicyVersion(policyType);
        return DPM_RET_FEATURE_UNSUPPORTED;
    }

    @Override
    public int updatePolicy(int policyType, String filePath) {
        if (mNsrm != null)
            return mNsrm.updatePolicy(policyType, filePath);
        return DPM_RET_FEATURE_UNSUPPORTED;
    }

    @Override
    public int getNSRMEnabled() {
        if (mNsrm != null)
            return mNsrm.getNSRMEnabled();
        return DPM_RET_FEATURE_UNSUPPORTED;
    }

    @Override
    public int setNSRMEnabled(int nsrmSetType) {
        if (mNsrm != null)
            return mNsrm.setNSRMEnabled(nsrmSetType);
        return DPM_RET_FEATURE_UNSUPPORTED;
    }

    @Override
    public int setTCMFeature(int value) {
        DpmMsg.logd(SUB_TYPE, "setTCMFeature() tcmSetType " + value);
        synchronized(this) {
            if (!checkFeatureEnabled(FeatureType.TCM)) {
                return DPM_RET_FEATURE_UNSUPPORTED;
            }
            // Compared against the last requested value rather than the reported one, so repeating
            // a request before dpmd answers is not sent twice.
            if (mTcmRuntimeFeatureRequestedStatus == value) {
                return DPM_RET_SUCCESS; // no change, don't bother
            }

            // Recorded before sending; the reply handlers later replace both fields with the
            // status dpmd actually reports.
            mTcmRuntimeFeatureRequestedStatus = value;
            requestFeatureSettingsChange(TCM_FEATURE, value);
            return DPM_RET_SUCCESS;
        }
    }

    @Override
    public int getTCMFeatureEnabled() {
        DpmMsg.logd(SUB_TYPE, "getTCMFeatureEnabled()");

        synchronized (this) {
            if (!checkFeatureEnabled(FeatureType.TCM)) {
                return DPM_RET_FEATURE_UNSUPPORTED;
            }
            // Returns the last status dpmd reported; -1 means no report yet, so OFF's value 1 is
            // returned.
            if (mTcmRuntimeFeatureStatus != -1) {
                return mTcmRuntimeFeatureStatus;
            }
            // default is OFF
            return TCMFeatureType.OFF.value();
        }
    }

    /**
     * Synchronized because it runs both from binder calls and from binderDied. It removes the
     * trigger and tells dpmd the aggregate state is off only when no remaining trigger is enabled.
     */
    private synchronized int deleteVendorTrigger(int id) {

        hashSize = 0;
        bDpmdCmd = true;
        // Delete only if trigger exists
        DpmNsrmVendorTriggerInfo triggerInfo = mVendorTriggerTable == null ? null
                : (DpmNsrmVendorTriggerInfo) mVendorTriggerTable.get(Integer.toString(id));

        if (triggerInfo == null) {
            DpmMsg.logi(SUB_TYPE, "deleteVendorTrigger mVendorTriggerInfo == null");
            return DPM_RET_ERROR;
        }

        // Size is taken before the removal, so 1 means the deleted trigger was the last entry.
        hashSize = mVendorTriggerTable.size();
        DpmMsg.logi(SUB_TYPE, "deleteVendorTrigger hashSize=" + hashSize);

        if (hashSize == 0) {
            /*
             * Trigger is not found
             */
            return DPM_RET_ERROR;
        }

        mVendorTriggerTable.remove(Integer.toString(id));
        // The death link is removed together with the entry, so a later death of that client does
        // not delete the same id again.
        triggerInfo.binder.unlinkToDeath(triggerInfo.processDied, 0);
        mVendorTriggerNum--;
        /* The deleted trigger was the only entry */
        if (hashSize == 1) {

            if (mVendorTriggerState == false) {
                /*
                 * No trigger is enabled
                 * So update mvendorTriggerstate only
                 * dont send cmd to dpmd
                 */
                bDpmdCmd = false;
            } else {
                bDpmdCmd = true;
            }
            DpmMsg.logi(SUB_TYPE, "deleteVendorTrigger bDpmdCmd = " + bDpmdCmd);

        } else {
            // For example, with trigger 1 enabled and trigger 2 disabled, deleting 1 finds no
            // enabled trigger among the rest, bDpmdCmd stays true, and the off state is sent
            // below.
            Enumeration keys = mVendorTriggerTable.keys();
            Object key;
            DpmNsrmVendorTriggerInfo value;

            while(keys.hasMoreElements()) {
                key = keys.nextElement();
                value = (DpmNsrmVendorTriggerInfo) mVendorTriggerTable.get(key);
                /*
                 * Search in the hash table and see if any enabled trigger
                 * is present
                 */
                if (value.state == true) {
                    // Another trigger is still enabled
                    bDpmdCmd = false;
                    DpmMsg.logi(SUB_TYPE, "deleteVendorTrigger " + "value.state=" + value.state);
                    break;
                }
            }
        }

        // An off message goes out only when the aggregate state was on, so deleting from an
        // already-off state sends nothing.
        if (bDpmdCmd && mVendorTriggerState) {
            /*
             * Disable the trigger state in DPMd
             */
            DpmMsg.logi(SUB_TYPE, "deleteVendorTrigger " +
                    "mVendorTriggerState = " + mVendorTriggerState);
            mVendorTriggerState = false;
            sendVendorTriggerState(false);
        }

        DpmMsg.logi(SUB_TYPE, "deleteVendorTrigger");
        return DPM_RET_SUCCESS;
    }

    /**
     * Registered on each creator's binder; when that client's process dies, its trigger is deleted
     * so its enabled state cannot keep the aggregate on.
     */
    private final class TriggerCreatorDied implements IBinder.DeathRecipient {
        public final IBinder mToken;
        public final int mId;

        public TriggerCreatorDied(IBinder token, int id) {
            mToken = token;
            mId = id;
        }

        @Override
        public void binderDied() {
            DpmMsg.logi(SUB_TYPE, "binderDied Id:" + mId);
            deleteVendorTrigger(mId);
        }
    }

    /**
     * Called under createTrigger's lock. Returns the new id, or DPM_RET_MAX_NO_TRIGGERS once 100
     * live triggers exist, or DPM_RET_ERROR when the client is already dead.
     */
    private int createVendorTrigger(String tag, IBinder binder) {

        if (mVendorTriggerNum >= DPM_NSRM_NO_VENDOR_TRIGGERS) {
            DpmMsg.logi(SUB_TYPE, "createVendorTrigger " +
                    "Max no. of triggers reached");
            return DPM_RET_MAX_NO_TRIGGERS;
        }

        // The table is created lazily on the first trigger, so enable, disable and delete must
        // treat a null table as an unknown id.
        if (mVendorTriggerTable == null) {
            mVendorTriggerTable = new Hashtable<String, DpmNsrmVendorTriggerInfo>
             (DPM_NSRM_NO_VENDOR_TRIGGERS);
            if (mVendorTriggerTable == null) {
                DpmMsg.logi(SUB_TYPE, "createVendorTrigger " +
                        "failed");
                return DPM_RET_NO_MEMORY;
            }
        }

        DpmNsrmVendorTriggerInfo triggerInfo = new DpmNsrmVendorTriggerInfo();

        if (triggerInfo == null) {
            DpmMsg.logi(SUB_TYPE, "createVendorTrigger " +
                    "mVendorTriggerInfo == null");
            return DPM_RET_NO_MEMORY;
        }

        // Pre-increment from 0 makes the first id 1. An id consumed by a failed link below is not
        // reused.
        mVendorTriggerId++;
        mVendorTriggerNum++;
        triggerInfo.id = mVendorTriggerId;
        triggerInfo.binder = binder;
        triggerInfo.tag = tag;
        /* By default the vendor trigger is disabled during creation */
        triggerInfo.state = false;

        // Stored before linking to death; if the link fails, the entry and the count are rolled
        // back.
        mVendorTriggerTable.put(Integer.toString(mVendorTriggerId), triggerInfo);

        TriggerCreatorDied processDied = new TriggerCreatorDied(binder, mVendorTriggerId);

        if (processDied == null) {
            DpmMsg.logi(SUB_TYPE, "createVendorTrigger " +
                    "processDied == null");
            return DPM_RET_NO_MEMORY;
        }

        try {
            // linkToDeath throws RemoteException when the client binder is already dead, which
            // leads to the rollback below.
            binder.linkToDeath(processDied, 0);
            triggerInfo.processDied = processDied;
        } catch (RemoteException e) {
            DpmMsg.logi(SUB_TYPE, "linkToDeath failed" + e);
            mVendorTriggerTable.remove(Integer.toString(mVendorTriggerId));
            mVendorTriggerNum--;
            return DPM_RET_ERROR;
        }
        DpmMsg.logi(SUB_TYPE, "createTrigger Id:"
                    +mVendorTriggerId);
        return mVendorTriggerId;
    }

    @Override
    public synchronized int createTrigger(String tag, int triggerType, IBinder binder) {

        /*
         * There is only one  trigger type DPM_VENDOR_TRIGGER
         */
        switch (triggerType) {
            // Type 1 is the only one handled; any other type returns DPM_RET_FEATURE_UNSUPPORTED.
            case DPM_VENDOR_TRIGGER:
                return createVendorTrigger(tag, binder);
            default :
                break;
        }
        return DPM_RET_FEATURE_UNSUPPORTED;
    }

    /**
     * Called under enable's lock. dpmd is told only on the off-to-on transition of the aggregate
     * state, so enabling a second trigger sends nothing.
     */
    private int enableVendorTrigger(int id) {

        DpmNsrmVendorTriggerInfo triggerInfo = mVendorTriggerTable == null ? null
                : (DpmNsrmVendorTriggerInfo) mVendorTriggerTable.get(Integer.toString(id));

        if (triggerInfo == null) {
            DpmMsg.logi(SUB_TYPE, "enableVendorTrigger " +
                    "mVendorTriggerInfo == null");
            return DPM_RET_ERROR;
        }

        triggerInfo.state = true;
        // The put stores the same object again; the state change above already took effect through
        // the shared reference.
        mVendorTriggerTable.put(Integer.toString(id), triggerInfo);
        if (mVendorTriggerState == false) {
            DpmMsg.logi(SUB_TYPE, "enableVendorTrigger " +
                       "mVendorTriggerState == false");
            mVendorTriggerState = true;
            sendVendorTriggerState(true);
        }
        DpmMsg.logi(SUB_TYPE, "enableVendorTrigger " +
                   "id " + id + " vendorInfo.state " + triggerInfo.state +
                   " state " + mVendorTriggerState);
        return DPM_RET_SUCCESS;
    }

    @Override
    public synchronized int enable(int triggerType, int id) {
        DpmMsg.logi(SUB_TYPE, "enable Trigger "
                + triggerType + " id " + id);

        /*
         * There is only one  trigger type DPM_VENDOR_TRIGGER
         */
        switch (triggerType) {
            case DPM_VENDOR_TRIGGER:
                return enableVendorTrigger(id);
            default :
                break;
        }
        return DPM_RET_FEATURE_UNSUPPORTED;
    }

    /**
     * Called under disable's lock. It turns the aggregate off only when no other trigger is still
     * enabled.
     */
    private int disableVendorTrigger(int id) {

        hashSize = 0;
        bDpmdCmd = true;
        DpmNsrmVendorTriggerInfo triggerInfo = mVendorTriggerTable == null ? null
                : (DpmNsrmVendorTriggerInfo) mVendorTriggerTable.get(Integer.toString(id));

        if (triggerInfo == null) {
            DpmMsg.logi(SUB_TYPE, "disableVendorTrigger null");
            return DPM_RET_ERROR;
        }

        // Disabling a trigger that is already off succeeds without any scan or message.
        if (triggerInfo.state == false) {
            /*
             * Trigger is already disabled
             */
            DpmMsg.logi(SUB_TYPE, "disableVendorTrigger " +
                    "state == false");
            return DPM_RET_SUCCESS;
        }

        Enumeration keys = mVendorTriggerTable.keys();
        Object key;
        DpmNsrmVendorTriggerInfo value;

        // For example, with triggers 1 and 2 both enabled, disabling 1 finds 2 and keeps dpmd on;
        // disabling 2 afterwards finds none and sends off.
        while(keys.hasMoreElements()) {
            key = keys.nextElement();
            value = (DpmNsrmVendorTriggerInfo) mVendorTriggerTable.get(key);
            /*
             * Search in the hash table and see if any other enabled trigger
             * is present. If so set the bDpmdCmd to false
             */
            if (value.state == true && !key.toString().equals(Integer.toString(id))) {
                bDpmdCmd = false;
                DpmMsg.logi(SUB_TYPE, "disableVendorTrigger bDpmdCmd == false");
                break;
            }
        }

        if (bDpmdCmd == true) {
            /* Send a disable command to dpmd only if there are no other trigger
             * present. we dont want to disable the current trigger state in dpmd
             * if there are other enabled triggers
             */
            if (mVendorTriggerState) {
                DpmMsg.logi(SUB_TYPE, "disableVendorTrigger " +
                        "bDpmdCmd == true && mVendorTriggerState == true");
                mVendorTriggerState = false;
                sendVendorTriggerState(false);
            }
        }

        triggerInfo.state = false;
        mVendorTriggerTable.put(Integer.toString(id), triggerInfo);

        DpmMsg.logi(SUB_TYPE, "disableVendorTrigger " +
                "id " + id + " mVendorTriggerInfo.state " + triggerInfo.state +
                " state " + mVendorTriggerState);
        return DPM_RET_SUCCESS;
    }

    @Override
    public synchronized int disable(int triggerType, int id) {
        DpmMsg.logi(SUB_TYPE, "disable Trigger "
                + triggerType + " id " + id);

        /*
         * There is only one  trigger type DPM_VENDOR_TRIGGER
         */
        switch (triggerType) {
            case DPM_VENDOR_TRIGGER:
                return disableVendorTrigger(id);
            default :
                break;
        }
        return DPM_RET_FEATURE_UNSUPPORTED;
    }

    @Override
    public synchronized int getStatus(int triggerType) {
        DpmMsg.logi(SUB_TYPE, "getStatus trigger type: " +triggerType);

        /*
         * There is only one  trigger type DPM_VENDOR_TRIGGER
         */
        switch (triggerType) {
            case DPM_VENDOR_TRIGGER:
                 // Reports the aggregate vendor trigger state as 1 or 0, not the state of any
                 // single trigger.
                 return (mVendorTriggerState ? 1 : 0);
            default :
                break;
        }
        return DPM_RET_FEATURE_UNSUPPORTED;
    }

    @Override
    public synchronized int deleteTrigger(int triggerType, int id) {
        DpmMsg.logi(SUB_TYPE, "deleteTrigger" + triggerType
                + " id " + id);

        /*
         * There is only one  trigger type DPM_VENDOR_TRIGGER
         */
        switch (triggerType) {
            case DPM_VENDOR_TRIGGER:
                return deleteVendorTrigger(id);
            default :
                break;
        }
        return DPM_RET_FEATURE_UNSUPPORTED;
    }

    /* This serves as a response to a previous request */
    public void handleFeatureStatusNotification(Parcel p) {
        // Runs on the receiver thread. The feature id selects the handler that reads the rest of
        // the payload; NSRM replies are dropped while mNsrm is null.
        int featureId = p.readInt();

        // Need to know which feature is it for
        if (featureId == NSRM_FEATURE) {
            if (mNsrm != null) {
                mNsrm.handleFeatureStatusNotification(p);
            }
        } else if (featureId == TCM_FEATURE) {
            handleTcmFeatureStatusNotification(p);
        } else {
            DpmMsg.loge(SUB_TYPE, "handleFeatureStatusNotification(): unknown feature id.");
        }
    }

    /**
     * Both fields are guarded by this object's monitor: the status is the last value dpmd
     * reported, the requested value is the last one asked for, and -1 means none yet.
     */
    private int mTcmRuntimeFeatureStatus = -1;
    private int mTcmRuntimeFeatureRequestedStatus = -1;

    /**
     * OFF is 1 and ON is 2; getTCMFeatureEnabled falls back to OFF's value before dpmd has
     * reported a status.
     */
    private enum TCMFeatureType {
        OFF(1),
        ON(2);
        private final int newValue;

        private TCMFeatureType(int value) {
            newValue = value;
        }

        public int value() {
            return newValue;
        }
    }

    public void handleTcmFeatureStatusNotification(Parcel p) {
        // The payload is the status alone. Both fields are set to it, so a later setTCMFeature
        // with the same value sends nothing.
        int featureStatus = p.readInt();

        synchronized(this) {
            mTcmRuntimeFeatureStatus = featureStatus;
            mTcmRuntimeFeatureRequestedStatus = featureStatus;
        }
    }

    public void handleFeatureStatusSetResponse(Parcel p) {
        // Same routing as handleFeatureStatusNotification, but for replies to set requests.
        int featureId = p.readInt();

        // Need to know which feature is it for
        if (featureId == NSRM_FEATURE) {
            if (mNsrm != null) {
                mNsrm.handleFeatureStatusSetResponse(p);
            }
        } else if (featureId == TCM_FEATURE) {
            handleTcmFeatureStatusSetResponse(p);
        } else {
            DpmMsg.loge(SUB_TYPE, "handleFeatureStatusNotification(): unknown feature id.");
        }
    }

    public void handleTcmFeatureStatusSetResponse(Parcel p) {
        // The payload is the status followed by a version int that is read only to keep the parcel
        // position correct.
        int featureStatus = p.readInt();
        // TCM version, not used
        p.readInt();

        DpmMsg.logi(SUB_TYPE, "handleTcmFeatureStatusSetResponse(): feature status: " + featureStatus);

        synchronized(this) {
            mTcmRuntimeFeatureStatus = featureStatus;
            mTcmRuntimeFeatureRequestedStatus = featureStatus;
        }
        // Announces the reported status to other apps through the sticky preference broadcast.
        sendPrefChangedBroadcast(EXTRA_TCM_FEATURE, EXTRA_TCM_FEATURE_ENABLED, mTcmRuntimeFeatureStatus);
    }

    public void handleNsrmRefreshResponse(Parcel p) {
        if (mNsrm != null) {
            mNsrm.handleNsrmRefreshResponse(p);
        }
    }

    public void handleUpdateNsrmAppLearnedInfo(Parcel p) {
        if (mNsrm != null) {
            mNsrm.handleUpdateNsrmAppLearnedInfo(p);
        }
    }

    public void nsrmPostInit() {
        if (mNsrm != null) {
            mNsrm.nsrmPostInit();
        }
    }

    /**
     * Sticky, so a receiver registered later still gets the last value. On the receiver thread the
     * calling identity is this process, so the permission check tests this process; a
     * SecurityException is logged and no broadcast is sent.
     */
    public synchronized void sendPrefChangedBroadcast(int featureId,
                                                      int featureParameter, int value) {
        Intent intent = new Intent(DPM_PREFERENCE_CHANGED_ACTION);
        intent.putExtra(EXTRA_FEATURE_ID, featureId);
        intent.putExtra(EXTRA_FEATURE_PARAMETER, featureParameter);
        intent.putExtra(EXTRA_PARAMETER_VALUE, value);
        try {
            mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BROADCAST_STICKY,
                                                    "DPM sendPrefChangedBroadcast()");
            mContext.sendStickyBroadcast(intent);
        } catch (SecurityException se) {
            loge(SUB_TYPE, "sendPrefChangedBroadcast() SecurityException: " + se);
        }
    }

    /**
     * Runs on the receiver thread when dpmd asks. It rebuilds processesMap from running app
     * processes, skipping system and root uids, then sends the result.
     */
    public void handleGetRunningAppListRequest() {
        int startTime;
        ActivityManager activityManager = (ActivityManager)
                mContext.getSystemService(Context.ACTIVITY_SERVICE);

        if (activityManager == null) {
            rlog(SUB_TYPE, "activityManager null");
            return;
        }

        List<ActivityManager.RunningAppProcessInfo> runningAppList =
                                activityManager.getRunningAppProcesses();
        // Seconds since boot, the same base as getStartTime, so the difference is the process age;
        // uptime 5000 s and start 4200 s give 800.
        int elapsedRealtime = (int) (SystemClock.elapsedRealtime() / 1000);

        processesMap.clear();

        // don't handle the root or system processes
        for (ActivityManager.RunningAppProcessInfo process : runningAppList) {
            try {
                if (process.uid != Process.SYSTEM_UID && process.uid != Process.ROOT_UID) {
                    startTime = getStartTime(process.pid, process.processName);
                    // A process that exited between listing and reading gets age -1 here and is
                    // removed by the sweep below; an IOException skips that process alone.
                    if (startTime == -1) {
                        processesMap.put(process.processName,
                                new int[] {process.pid, process.uid,-1});
                    } else {
                        processesMap.put(process.processName,
                                new int[] {process.pid, process.uid, elapsedRealtime-startTime});
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Removes entries through the iterator, since removing from the map during iteration would
        // throw ConcurrentModificationException.
        Iterator<Map.Entry<String, int[]>> it = processesMap.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue()[ELAPSED_TIME_INDEX] == -1) {
                it.remove();
            }
        }
        sendRunningAppList();
    }

    /* Returns the process start time in seconds since boot, or -1 if the process is gone */
    private int getStartTime(int pid, String processName) throws IOException {
        // A missing file means the process is gone, which gives -1; parse and reflection errors
        // are rethrown as IOException.
        String path = "/proc/" + pid + "/stat";
        String stat = "";
        BufferedReader reader = null;
        String field2End = ") ";
        String fieldSep = " ";
        int fieldStartTime = 20;
        boolean processExists = true;

        try {
            reader = new BufferedReader(new FileReader(path));
            stat = reader.readLine();
        } catch (FileNotFoundException e) {
            processExists = false;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        try {
            if (processExists) {
                // Parsing starts at the last ") " so spaces or parentheses in the command name
                // cannot shift fields. After the split, index 0 is ")" and index k holds stat
                // field k+2, so index 20 is field 22, the start time in clock ticks since boot.
                String[] fields = stat.substring(stat.lastIndexOf(field2End)).split(fieldSep);

                long t = Long.parseLong(fields[fieldStartTime]);
                // Ticks per second come from sysconf(_SC_CLK_TCK), reached through reflection; for
                // example 420000 ticks at 100 per second gives 4200 s.
                Class<?> clazz = Class.forName("android.system.OsConstants");
                Field field = clazz.getField("_SC_CLK_TCK");
                int clockTicksName = field.getInt(null);

                Class<?> libCore = Class.forName("libcore.io.Libcore");
                Object os = libCore.getField("os").get(null);

                long ticksPerSecond = (Long) os.getClass().getMethod("sysconf", int.class)
                        .invoke(os, clockTicksName);
                // A zero tick rate returns 0 instead of dividing by zero.
                return ticksPerSecond == 0 ? 0 : (int) (t / ticksPerSecond);
            } else {
                logd(SUB_TYPE, "Missing process: " + processName + " pid: " + pid);
                return -1;
            }
        } catch (NumberFormatException e) {
            throw new IOException(e);
        } catch (IndexOutOfBoundsException e) {
            throw new IOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    /**
     * Layout is an app count, then per app its name, uid, pid and age in seconds, split into
     * chunks the same way as the installed package list.
     */
    public void sendRunningAppList() {
        DpmRequest rr = DpmRequest.obtain(DPM_S_NOTIFY_RUNNING_APP_LIST);
        int numAppsCopied = 0;
        if (rr == null) {
            logw(SUB_TYPE, "sendRunningAppList - rr is null");
            return;
        }

        for (String process : processesMap.keySet()) {
            dlogd("Process", "process: " + process + " uid: "
                    + processesMap.get(process)[UID_INDEX] + " pid: "
                    + processesMap.get(process)[PID_INDEX] + " elapsedTime: "
                    + processesMap.get(process)[ELAPSED_TIME_INDEX]);
        }

        int maxApps = processesMap.size();
        dlogd(SUB_TYPE, "total number of apps: " + maxApps);
        String[] keySet = processesMap.keySet().toArray(new String[0]);

        // Records where the count sits so it can be patched later; the total app count is only a
        // placeholder.
        int dataPos = rr.mp.dataPosition();
        rr.mp.writeInt(maxApps);

        for (int i=0; i< maxApps; i++) {
            rr.mp.writeString(keySet[i]);
            rr.mp.writeInt(processesMap.get(keySet[i])[UID_INDEX]);
            rr.mp.writeInt(processesMap.get(keySet[i])[PID_INDEX]);
            rr.mp.writeInt(processesMap.get(keySet[i])[ELAPSED_TIME_INDEX]);
            numAppsCopied++;

            // Past about 6.4 KB, the count is patched and the chunk sent, and a new request starts
            // with the number of apps still to come as its placeholder.
            if (rr.mp.dataSize()  >= 6553.6) {
                rr.mp.setDataPosition(dataPos);
                rr.mp.writeInt(numAppsCopied);
                logd(SUB_TYPE, "numAppsCopied = " + numAppsCopied
                        + " data size = " + rr.mp.dataSize());
                /* Keep each buffer sent to dpmd below
                 * about 6.4k: send the app info collected
                 * so far and start a new request
                 */
                send(rr);

                numAppsCopied = 0;
                rr = DpmRequest.obtain(DPM_S_NOTIFY_RUNNING_APP_LIST);
                dataPos = rr.mp.dataPosition();
                rr.mp.writeInt(maxApps - (i + 1));
            }
        }

        // Patches and sends the final chunk, which carries a count of 0 if the last app filled the
        // previous chunk exactly.
        rr.mp.setDataPosition(dataPos);
        rr.mp.writeInt(numAppsCopied);
        send(rr);
    }

    private static void logd(String subType, String s) {
        DpmMsg.logd(subType, s);
    }

    /**
     * The d-prefixed helpers log only when DBG is true; with DBG false they do nothing.
     */
    private static void dlogd(String subType, String s) {
        if (DBG) {
            logd(subType, s);
        }
    }

    private static void logv(String subType, String s) {
        DpmMsg.logv(subType, s);
    }

    private static void dlogv(String subType, String s) {
        if (DBG) {
            logv(subType, s);
        }
    }

    private static void logi(String subType, String s) {
        DpmMsg.logi(subType, s);
    }

    private static void dlogi(String subType, String s) {
        if (DBG) {
            logi(subType, s);
        }
    }

    private static void logw(String subType, String s) {
        DpmMsg.logw(subType, s);
    }

    private static void dlogw(String subType, String s) {
        if (DBG) {
            logw(subType, s);
        }
    }

    private static void loge(String subType, String s) {
        DpmMsg.loge(subType, s);
    }

    private static void dloge(String subType, String s) {
        if (DBG) {
            loge(subType, s);
        }
    }

    /**
     * Passes straight to DpmMsg.rlog, with no DBG gate.
     */
    private static void rlog(String subType, String s){
        DpmMsg.rlog(subType, s);
    }
}
