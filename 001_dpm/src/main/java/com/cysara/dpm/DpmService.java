/*
 * Keeps a native daemon, reached through the reserved local socket "dpmd", informed of device
 * state and passes its requests back into the platform. A receiver thread connects, retrying every
 * four seconds, and reads length-prefixed Parcel messages. It routes solicited replies by matching
 * their serial against mRequestsList, and routes unsolicited events to handlers. Every outgoing
 * request goes through send, which queues it for the DpmSender handler thread; that thread writes
 * it after a 4-byte length header. Screen, Wi-Fi, mobile-data and tethering broadcasts become
 * notification requests. Each new connection sends an init notice and, one second later, the
 * current state. The NSRM pieces exist only when bit 0x04 of persist.dpm.feature is set.
 */
package com.cysara.dpm;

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
import android.os.IPowerManager;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DpmService extends IDpmService.Stub {
   private static final String SUB_TYPE = "SERVICE";
   private final static boolean DBG = false;
   /**
    * Bit of the persist.dpm.feature property that enables NSRM; initNsrm tests it once at
    * construction, and checkFeatureEnabled tests it on every call.
    */
   private static final int DPM_CONFIG_FEATURE_MASK_NSRM = 0x04;
   // Dpm feature ids
   public static final int FD_FEATURE = 1;
   public static final int CT_FEATURE = 2;
   public static final int NSRM_FEATURE = 3;
   //DPM intent extras for feature preference change
   public static final String DPM_PREFERENCE_CHANGED_ACTION =
            "com.cysara.dpmframework.DPM_PREFERENCE_CHANGED";
   /**
    * Extras carried by the sticky DPM_PREFERENCE_CHANGED_ACTION broadcast that
    * sendPrefChangedBroadcast builds.
    */
   public static final String EXTRA_FEATURE_ID = "dpmFeatureId";
   public static final String EXTRA_FEATURE_PARAMETER ="dpmFeatureParameter";
   public static final String EXTRA_PARAMETER_VALUE = "dpmParameterValue";
    // Dpm inet interface for clat
   private static final String CLAT_INTERFACE_NAME = "clat4";
   //Max DNS entries
   private static final int MAX_DNS_ADDRS = 2;
   //Thread to listen for socket connection to DPMD Server
   Thread mReceiverThread;
   /**
    * mReceiver runs on mReceiverThread and owns the connect and read loop. mSender is the Handler
    * on mSenderThread and performs every socket write.
    */
   DpmReceiver mReceiver;
   HandlerThread mSenderThread;
   DpmSender mSender;
   /**
    * Set by the receiver thread after each connect and cleared on disconnect. The sender reads it
    * once per request and drops the request while it is null.
    */
   LocalSocket mSocket;
   /**
    * Both stay null unless NSRM is enabled at construction; every NSRM entry point checks for
    * that.
    */
   PackageListener mPackageListener = null;
   DpmNsrm mNsrm = null;
   private Class mNsrmClass = null;
   private Object mNsrmObj = null;
   /**
    * Binder proxies fetched from ServiceManager and used only by handleNsrmBlockedUid. A null
    * proxy ends in that method's NullPointerException handler.
    */
   IPowerManager powerMgr = null;
   IAlarmManager alarmMgr = null;
   private Context mContext;
   /**
    * Decremented by the sender exactly once per EVENT_SEND message, whichever exit path the
    * message takes.
    */
   int mRequestMessagesPending;
   /**
    * Last screen state reported to dpmd. Broadcasts update it, and postDpmdUpInit refreshes it
    * from PowerManager after each connection.
    */
   private boolean mScreenOn;
   /**
    * The three tethering flags are recomputed from scratch on every tethering broadcast.
    */
   private boolean wifiTethered = false;
   private boolean usbTethered = false;
   private boolean bluetoothTethered = false;
   //Pending Requests list
   ArrayList<DpmRequest> mRequestsList = new ArrayList<DpmRequest>();
   // Dpm debug mode
   static final int DPM_DEBUG_LOGLEVEL = 0x0f86;
   static final int DPM_VERBOSE_LOGLEVEL = 0x1E91;
   //DPM MSG Eventids
   public static final int EVENT_SEND = 1;
   public static final int EVENT_TOGGLE_WIFI = 2;
   public static final int EVENT_POSTDPMDINIT = 3;
   //Dpmd status
   static boolean isDpmdUp = false;
   static boolean isDpmdDisconnected = false;
   static boolean isDispatched = false;
   /**
    * Size limit for one message in either direction. The sender rejects larger parcels, and the
    * receiver's buffer has exactly this size, so readDPMMessage rejects longer lengths. 8 * 1024 =
    * 8192 fits in the two low header bytes the sender fills.
    */
   static final int DPM_MAX_COMMAND_BYTES = 8 * 1024;
    //field in the header to indicate the response type
   static final int RESPONSE_SOLICITED = 0;
   static final int RESPONSE_UNSOLICITED = 1;

   /**
    * Name in the reserved local socket namespace. Failed connects are retried after
    * SOCKET_OPEN_RETRY_MILLIS, which is 4000 ms.
    */
   static final String SOCKET_NAME_DPM = "dpmd";
   static final int SOCKET_OPEN_RETRY_MILLIS = 4 * 1000;

    /* Return values received in dpm request response  */
   public static final int DPM_RET_SUCCESS     = 1000;
    /* general error response for DPM transactions */
   public static final int DPM_RET_ERROR       = -1;
    /* returned if previous request has not completed yet */
   public static final int DPM_RET_BUSY        = -2;
   /* returned if incorrect arguments are sent in request */
   public static final int DPM_RET_INVALID_ARGS = -3;
   /* returned if feature is not enabled */
   public static final int DPM_RET_FEATURE_UNSUPPORTED = -4;
   /* returned if file size is too large to be copied */
   public static final int DPM_RET_FILE_SIZE_TOO_LARGE = -5;
   /* returned if DPMD cannot read/write into file path */
   public static final int DPM_RET_PATH_ACCESS_DENIED = -6;
   /* returned if file path name too long */
   public static final int DPM_RET_PATH_NAME_TOO_LONG = -7;
   /* returned if Policy File version is invalid */
   public static final int DPM_RET_INVALID_VERSION    = -8;

   /*Unsolicited messages*/
   static final int DPM_D_REQ_REQUEST_GET_APP_INFO_LIST          = 1;
   static final int DPM_S_REQ_GET_FEATURE_STATUS                 = 2;
   static final int DPM_S_RSP_GET_FEATURE_STATUS                 = 3;
   static final int DPM_S_REQ_SET_FEATURE_STATUS                 = 4;
   static final int DPM_S_RSP_SET_FEATURE_STATUS                 = 5;
   static final int DPM_S_REQ_REFRESH_NSRM_CONFIG                = 6;
   static final int DPM_S_RSP_REFRESH_NSRM_CONFIG                = 7;
   static final int DPM_D_NOTIFY_NSRM_BLOCKED_UID                = 8;

   //Solcited messages
   static final int DPM_S_NOTIFY_INIT_DONE                       = 9;
   static final int DPM_S_NOTIFY_WLAN_STATE_CHG                  = 10;
   static final int DPM_S_NOTIFY_WWAN_STATE_CHG                  = 11;
   public static final int DPM_S_NOTIFY_NSRM_BKG_EVT_STATE_CHG   = 12;
   static final int DPM_S_NOTIFY_APP_INFO_LIST_CHG               = 13;
   static final int DPM_S_NOTIFY_SCREEN_STATE_CHG                = 14;
   static final int DPM_S_NOTIFY_TETHERING_STATE_CHG             = 15;

   /**
    * setWlanInfo always reports DPM_NET_SUBTYPE_WLAN_G, whatever the actual Wi-Fi standard.
    */
   static final int DPM_NET_SUBTYPE_WLAN_B = 20;
   static final int DPM_NET_SUBTYPE_WLAN_G = 21;

   /**
    * Passed to sendScreenState and sendTetheringState, which encode true as 1 and false as 0.
    */
   boolean DPM_EVENT_STATE_ON = true;
   boolean DPM_EVENT_STATE_OFF = false;

   /**
    * checkFeatureEnabled can report only NSRM as enabled; FD and CONNTRACK always give false.
    */
   public enum FeatureType {
      FD, CONNTRACK, NSRM
   }

   //System path
   public static final String systemPath = "/system/etc/dpm/";
   //data path
   public static final String dataPath = "/data/dpm/";

   private WifiManager mWifiManager;
   private TelephonyManager mTelephonyManager;
   private int mDefaultNetwork = 17;
   /**
    * Single snapshots updated in place by the broadcast handlers on the main thread.
    * postDpmdUpInit reads them on the sender thread.
    */
   private DpmWifiInfo _dpmWifiInfo;
   private DpmWwanInfo _dpmWwanInfo;

   /**
    * Fields common to both radios. Each IPv4/IPv6 pair holds one address that is neither
    * link-local nor loopback, with its interface name, or null when no such address has been seen.
    */
   private class DpmRatInfo {
      int subType;
      int networkState;
      int networkType;
      String ipAddrV4 = null;
      String ipAddrV6 = null;
      String ifNameV4 = null;
      String ifNameV6 = null;

      public DpmRatInfo() {
         this.networkType = ConnectivityManager.TYPE_NONE;
         // UNKNOWN maps to 5 through NetworkStateToInt, so a fresh snapshot reports state 5 with
         // subType TYPE_NONE.
         this.networkState = NetworkStateToInt(NetworkInfo.State.UNKNOWN);
         this.subType = ConnectivityManager.TYPE_NONE;
      }
   }

   /**
    * Wi-Fi snapshot. rssi, ssid and bssid come from the broadcast's WifiInfo extra; softApState is
    * queried from WifiManager on every update.
    */
   private class DpmWifiInfo extends DpmRatInfo{
      int softApState = WifiManager.WIFI_AP_STATE_DISABLED;
      int rssi = 0; //Access point signal strength
      String ssid = null;
      String bssid = null;
        public DpmWifiInfo() {
          this.networkType = ConnectivityManager.TYPE_WIFI;
        }
   }

   /**
    * Mobile snapshot. apn stays -1 until the first default-APN data-state broadcast, then holds an
    * ApnTypeToInt code; roaming is stored as 1 or 0.
    */
   private class DpmWwanInfo extends DpmRatInfo {
      int roaming = 0;
      int apn = -1;
      String mccMnc = null;
      public DpmWwanInfo() {
         this.networkType = ConnectivityManager.TYPE_MOBILE;
      }
   }

   /**
    * Merges a Wi-Fi broadcast into _dpmWifiInfo. Each part is copied only when its extra is
    * present, so a field missing from this intent keeps the value from an earlier one.
    */
   private void setWlanInfo(Intent intent)
   {
      if (intent == null) {
         return;
      }

      final NetworkInfo dpmNi =
         intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
      final LinkProperties dpmLp =
         intent.getParcelableExtra(WifiManager.EXTRA_LINK_PROPERTIES);
      final WifiInfo dpmWi = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);

      this._dpmWifiInfo.subType = DPM_NET_SUBTYPE_WLAN_G;
      if (dpmNi != null) {
         this._dpmWifiInfo.networkState = NetworkStateToInt(dpmNi.getState());
      }

      if (dpmLp != null) {
         // Addresses are visited in order, and each qualifying one overwrites the previous one.
         // With two global IPv6 addresses, the later one in the collection is kept; link-local and
         // loopback addresses are skipped.
         Collection<LinkAddress> linkAddresses = dpmLp.getLinkAddresses();
            for(LinkAddress linkAddress : linkAddresses) {
             InetAddress addr = linkAddress.getAddress();
             if(addr instanceof Inet4Address) {
                if ((!addr.isLinkLocalAddress()) && (!addr.isLoopbackAddress())) {
                   this._dpmWifiInfo.ifNameV4= dpmLp.getInterfaceName();
                   this._dpmWifiInfo.ipAddrV4 = addr.getHostAddress();
                }
            } else if ((addr instanceof Inet6Address)) {
               if ((!addr.isLinkLocalAddress()) && (!addr.isLoopbackAddress())) {
                  this._dpmWifiInfo.ifNameV6= dpmLp.getInterfaceName();
                  this._dpmWifiInfo.ipAddrV6= addr.getHostAddress();
               }
            }
       }
      }

      if (dpmWi != null) {
         this._dpmWifiInfo.rssi = dpmWi.getRssi();
         // Removes surrounding double quotes, so an SSID reported as "lab" in quotes is stored as
         // lab.
         this._dpmWifiInfo.ssid = WifiInfo.removeDoubleQuotes(dpmWi.getSSID());
         this._dpmWifiInfo.bssid = dpmWi.getBSSID();
      }
      if (mWifiManager != null) {
         // Soft AP state is read live instead of from the intent.
         this._dpmWifiInfo.softApState = mWifiManager.getWifiApState();
      }
   }

   DpmWifiInfo getWlanInfo() {
      return this._dpmWifiInfo;
   }

   /**
    * Merges an ANY_DATA_STATE broadcast into _dpmWwanInfo from the "state", "apnType" and
    * "linkProperties" extras. It then fills roaming, operator code and data network type from
    * TelephonyManager.
    */
   private void setWwanInfo(Intent intent)
   {
      if (intent == null) {
         return;
      }

      //Setting network state
      final String state = intent.getStringExtra("state");
      // CONNECTING through DISCONNECTED map to 0 through 4; any other text maps to 5.
      this._dpmWwanInfo.networkState = NetworkStateStringToInt(state);

      final String apnType = intent.getStringExtra("apnType");
      // apnCodes is filled only after the first dpmd connection, so before that every type yields
      // DPM_APN_TYPE_MAX (9). Afterwards "default" gives 0, and unknown types still give 9.
      this._dpmWwanInfo.apn = apnToInt.getApnIntValue(apnType);

      // Getting interface name and IP address
      final LinkProperties lp = intent.getParcelableExtra("linkProperties");
      if (lp != null) {
          Collection <LinkAddress> linkAddresses = lp.getLinkAddresses();
            for(LinkAddress linkAddress : linkAddresses) {
             InetAddress addr = linkAddress.getAddress();
             if(addr instanceof Inet4Address) {
                if ((!addr.isLinkLocalAddress()) && (!addr.isLoopbackAddress())) {
                   this._dpmWwanInfo.ifNameV4 = lp.getInterfaceName();
                   this._dpmWwanInfo.ipAddrV4 = addr.getHostAddress();
                }
            } else if ((addr instanceof Inet6Address)) {
               if ((!addr.isLinkLocalAddress()) && (!addr.isLoopbackAddress())) {
                  this._dpmWwanInfo.ifNameV6= lp.getInterfaceName();
                  this._dpmWwanInfo.ipAddrV6= addr.getHostAddress();
               }
                 // For every IPv6 address on the link, link-local ones included, the stacked links
                 // are searched for the clat4 interface. A global IPv4 address found there
                 // replaces ifNameV4 and ipAddrV4, so on an IPv6-only network with CLAT the
                 // translated IPv4 address is reported.
                 for (LinkProperties link : lp.getStackedLinks()) {
                    if ((link.getInterfaceName().equals(CLAT_INTERFACE_NAME))) {
                       Collection <LinkAddress> stackedLinkAddresses = link.getLinkAddresses();
                       for(LinkAddress stackedLinkAddress : stackedLinkAddresses) {
                          InetAddress address = stackedLinkAddress.getAddress();
                          if ((address instanceof Inet4Address)) {
                             if ((!address.isLinkLocalAddress()) && (!address.isLoopbackAddress())) {
                                this._dpmWwanInfo.ifNameV4 = link.getInterfaceName();
                                this._dpmWwanInfo.ipAddrV4 = address.getHostAddress();
                             }
                          }
                       }
                    } else {
                       // Logged once for every stacked link that is not clat4, on each IPv6
                       // address.
                       logd(SUB_TYPE,"no clat4 interface present for ipv6 address");
                    }
                 }
            }
       }
      }

      if (mTelephonyManager != null) {
         // Roaming is encoded as 1 or 0.
         this._dpmWwanInfo.roaming = (mTelephonyManager.isNetworkRoaming() == true ? 1 : 0);
         this._dpmWwanInfo.mccMnc = mTelephonyManager.getNetworkOperator();
         // subType here is the telephony data network type, unlike the fixed Wi-Fi subtype.
         this._dpmWwanInfo.subType = mTelephonyManager.getDataNetworkType();
      }
   }

   DpmWwanInfo getWwanInfo() {
      return this._dpmWwanInfo;
   }

   /**
    * Turns the apnType string from data-state broadcasts into the integer codes sent to dpmd.
    * Lookups go through apnCodes, which constructApnMap fills.
    */
   private class ApnTypeToInt {
      static final int DPM_APN_TYPE_MIN = 0;
      static final int DPM_APN_TYPE_DEFAULT = 0;
      static final int DPM_APN_TYPE_MMS = 1;
      static final int DPM_APN_TYPE_SUPL = 2;
      static final int DPM_APN_TYPE_DUN = 3;
      static final int DPM_APN_TYPE_HIPRI = 4;
      static final int DPM_APN_TYPE_FOTA = 5;
      static final int DPM_APN_TYPE_IMS = 6;
      static final int DPM_APN_TYPE_CBS = 7;
      static final int DPM_APN_TYPE_IA = 8;
      static final int DPM_APN_TYPE_MAX = 9;
      /**
       * Unknown types share the value 9 with DPM_APN_TYPE_MAX.
       */
      static final int DPM_APN_TYPE_INVALID = DPM_APN_TYPE_MAX;

      private final Map<String, Integer> apnCodes = new HashMap<String, Integer>();

      /**
       * Called by the receiver thread after each successful connect. A repeated call puts the same
       * keys again, so the map's contents do not change.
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
       * A missing key, or a null apn (HashMap accepts null lookups), returns DPM_APN_TYPE_MAX. For
       * example, "ims" gives 6 and "xyz" gives 9.
       */
      private int getApnIntValue(String apn) {
         Integer value = apnCodes.get(apn);
         if (null == value) {
            return DPM_APN_TYPE_MAX;
         } else {
            return value.intValue();
         }
      }
   }

   ApnTypeToInt apnToInt = new ApnTypeToInt();

   /**
    * Turns system broadcasts into updates for dpmd. Each branch only builds requests and calls
    * send, so the actual socket writes happen later on the sender thread.
    */
   BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
      @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Package tracking starts at boot completion and runs once, guarded by isInitialized.
            // It does not exist when NSRM is off.
            if (action.equals(Intent.ACTION_BOOT_COMPLETED)){
              if (mPackageListener != null) {
                  if (!mPackageListener.isInitialized) {
                     mPackageListener.initialize();
                  }
               }
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // The new screen state is queued for dpmd before mScreenOn is updated.
                sendScreenState(DPM_EVENT_STATE_ON);
                mScreenOn= true;
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                sendScreenState(DPM_EVENT_STATE_OFF);
                mScreenOn = false;
            } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) || action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                  if (mWifiManager != null) {
                     setWlanInfo(intent);
                     DpmWifiInfo dpmWifiInfo =getWlanInfo();
                     if (dpmWifiInfo != null) {
                        sendWifiStatus(dpmWifiInfo);
                     }
                  } else {
                  logw(SUB_TYPE,
                        "DPM received action Network State Changed, null WifiManager");
               }
          } else if (action.equals("android.intent.action.ANY_DATA_STATE")) {
              // Only the "default" APN updates the mobile snapshot. Other APN types are logged and
              // ignored, and a missing apnType ends handling.
              final String apnType = intent.getStringExtra("apnType");
              if (apnType == null) {
                 loge(SUB_TYPE,"DPM error getting apnType");
                 return;
              }
               if (apnType.equals("default")) {
                  setWwanInfo(intent);
                  DpmWwanInfo dpmWwanInfo = getWwanInfo();
                  if (dpmWwanInfo != null) {
                     sendWwanStatus(dpmWwanInfo);
                  }
              }else {
                  dlogd(SUB_TYPE, "DPM currently does not support this apnType="+apnType);
              }
          } else if (action.equals(ConnectivityManager.ACTION_TETHER_STATE_CHANGED)) {
              ArrayList<String> available = intent.getStringArrayListExtra("availableArray");
              ArrayList<String> active = intent.getStringArrayListExtra("activeArray");
              ArrayList<String> errored = intent.getStringArrayListExtra("erroredArray");

              logd(SUB_TYPE, "available = " + available.size() + " active = " + active.size() + " errored = " + errored.size());
              ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
              String[] wifiRegexs = cm.getTetherableWifiRegexs();
              String[] usbRegexs = cm.getTetherableUsbRegexs();
              String[] bluetoothRegexs = cm.getTetherableBluetoothRegexs();

              // Re-evaluate the tethering state from the current active list
              wifiTethered = false;
              usbTethered = false;
              bluetoothTethered = false;

              for (String s : active){
                 for (String regex : wifiRegexs) {
                  if (s.matches(regex)){
                        logd(SUB_TYPE, "wifi tethered");
                    wifiTethered = true;
                  }
                }
              }

              for (String s : active){
                 for (String regex : usbRegexs) {
                  if (s.matches(regex)){
                        logd(SUB_TYPE, "usb tethered");
                    usbTethered = true;
                  }
                }
              }

              for (String s : active){
                 for (String regex : bluetoothRegexs) {
                  if (s.matches(regex)){
                        logd(SUB_TYPE, "bluetooth tethered");
                    bluetoothTethered = true;
                  }
                }
              }

              // One combined state is sent: OFF only when no active name matched any pattern list,
              // ON otherwise. For example, one active name matching a USB pattern sends ON. The
              // state is sent on every broadcast, changed or not.
              if(wifiTethered == false && usbTethered == false && bluetoothTethered == false) {
                sendTetheringState(DPM_EVENT_STATE_OFF);
              }else {
                sendTetheringState(DPM_EVENT_STATE_ON);
              }
          } else logw(SUB_TYPE, "DPM received unexpected action: " + action);
      }
   };

   /**
    * Handler on the DPMSender looper. It performs all writes to the dpmd socket, the Wi-Fi
    * reassociation and postDpmdUpInit, one message at a time, so none of these overlap. Its
    * Runnable run method does nothing.
    */
   public class DpmSender extends Handler implements Runnable {
      private final static String SUB_TYPE = "REQ:SNDR";
        public DpmSender(Looper looper) {
           super(looper);
      }

      @Override
      public void run() {
      }

      public void handleMessage(Message msg) {
            // msg.obj carries the request for EVENT_SEND; the other events ignore it.
            DpmRequest rr = (DpmRequest)msg.obj;
            DpmRequest req = null;

            switch (msg.what) {
            case EVENT_SEND: {
               // Tracks whether mRequestMessagesPending has already been decremented, so every
               // exit path decrements it exactly once.
               boolean alreadySubtracted = false;
                try {
                  // Read once so this send uses one reference throughout, even if the receiver
                  // thread clears mSocket meanwhile.
                  LocalSocket s = mSocket;
                  // With no connection, the request is released and dropped without an error
                  // callback.
                  if (s == null) {
                     rr.release();
                     mRequestMessagesPending--;
                     alreadySubtracted = true;
                     return;
                   }
                  // The request joins the pending list before its bytes are written, so a reply
                  // that reaches the receiver thread right after the write can already be matched
                  // by serial. The list is locked because both threads use it.
                  synchronized (mRequestsList) {
                     mRequestsList.add(rr);
                  }
                   mRequestMessagesPending--;
                   alreadySubtracted = true;
                   // The parcel is flattened and recycled here, so rr.mp is null from this point
                   // and nothing more can be written into the request.
                   byte[] data = rr.mp.marshall();
                   rr.mp.recycle();
                   rr.mp = null;
                   // The size check runs after the request entered the pending list. The exception
                   // is caught below, where the request is removed and released.
                   if (data.length > DPM_MAX_COMMAND_BYTES) {
                      throw new RuntimeException(
                            "Parcel larger than max bytes allowed! "
                                  + data.length);
                   }
                   // 4-byte big-endian length header whose top two bytes are always zero. For
                   // example, 300 bytes become 00 00 01 2C, matching the decoding in
                   // readDPMMessage.
                   dataLength[1] = dataLength[0] = 0;
                   dataLength[2] = (byte) ((data.length >> 8) & 0xff);
                   dataLength[3] = (byte) ((data.length) & 0xff);
                   s.getOutputStream().write(dataLength);
                   s.getOutputStream().write(data);
               } catch (IOException ex) {
                   logw(SUB_TYPE, "IOException " + ex);
                  // On a failure the request is taken back out of the list. It is released if it
                  // was still listed or if the failure came before the counter was decremented.
                  req = findAndRemoveRequestFromList(rr.mSerial);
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
               if (!alreadySubtracted) {
                   mRequestMessagesPending--;
               }
               break;
            }
            // Makes Wi-Fi drop its association and reassociate; mWifiManager must be non-null when
            // this event is handled.
            case EVENT_TOGGLE_WIFI: {
               logw(SUB_TYPE, "event_toggle_wifi ...reassociating");
               mWifiManager.disconnect();
               mWifiManager.reassociate();
               break;
            }
            // Handled one second after each connection, behind the init notice and the feature
            // query queued at connect time.
            case EVENT_POSTDPMDINIT: {
               postDpmdUpInit();
               break;
            }
            default:
               break;
            }
      }
      /**
       * Header scratch buffer reused by every send; only the sender thread touches it.
       */
      byte[] dataLength = new byte[4];
   }

   /**
    * Reads one framed message: a 4-byte big-endian length, then exactly that many payload bytes
    * into the start of buffer, overwriting the header. Short reads are repeated until complete.
    * End of stream at any point, or a length that is negative or larger than buffer, returns -1,
    * which ends the connection's read loop. On success it returns the payload length.
    */
   private static int readDPMMessage(InputStream is, byte[] buffer)
         throws IOException {
      int countRead;
      int offset;
      int remaining;
      int messageLength;

      offset = 0;
      remaining = 4;
      do {
         countRead = is.read(buffer, offset, remaining);

         if (countRead < 0) {
            logw(SUB_TYPE, "Hit EOS reading message length");
            return -1;
         }
         offset += countRead;
         remaining -= countRead;
      } while (remaining > 0);

      // Bytes 00 00 01 2C decode to 300. A first byte of 0x80 or above produces a negative int,
      // which is rejected below.
      messageLength = ((buffer[0] & 0xff) << 24) | ((buffer[1] & 0xff) << 16)
            | ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
      if (messageLength < 0 || messageLength > buffer.length) {
         logw(SUB_TYPE, "Invalid message length " + messageLength
               + ", max allowed " + buffer.length);
         return -1;
      }
      offset = 0;
      remaining = messageLength;

      do {
         countRead = is.read(buffer, offset, remaining);

         if (countRead < 0) {
            logw(SUB_TYPE, "Hit EOS reading message.  messageLength="
                  + messageLength + " remaining=" + remaining);
            return -1;
         }

         offset += countRead;
         remaining -= countRead;
      } while (remaining > 0);

      return messageLength;
   }

   /**
    * Runs on the DPMReceiver thread for the life of the service: connect, announce, read until the
    * stream ends, clean up, then connect again.
    */
   class DpmReceiver implements Runnable {
      private static final String SUB_TYPE = "REQ:RCVR";
      byte[] buffer;
      DpmReceiver() {
         // Sized to DPM_MAX_COMMAND_BYTES, which also caps the message length readDPMMessage
         // accepts.
         buffer = new byte[DPM_MAX_COMMAND_BYTES];
      }

      @Override
      public void run() {
         int retryCount = 0;
         try {
            for (;;) {
               LocalSocket s = null;
               LocalSocketAddress l;
               try {
                   rlog(SUB_TYPE, "DPM creating socket");
                  s = new LocalSocket();
                  l = new LocalSocketAddress(SOCKET_NAME_DPM,
                        LocalSocketAddress.Namespace.RESERVED);
                  // A failed connect closes the half-made socket, sleeps four seconds and retries
                  // without limit. Failures 1 through 7 log at debug level and failure 8 logs one
                  // warning; the first failure and those after the eighth log nothing.
                  s.connect(l);
               } catch (IOException ex) {
                  try {
                     if (s != null) {
                        s.close();
                     }
                  } catch (IOException ex2) {

                  }
                  if (retryCount == 8) {
                     logw(
                           SUB_TYPE,
                           "Couldn't find '"
                                 + SOCKET_NAME_DPM
                                 + "' socket after "
                                 + retryCount
                                 + " times, continuing to retry silently");
                  } else if (retryCount > 0 && retryCount < 8) {
                     dlogi(
                           SUB_TYPE,
                           "Couldn't find '" + SOCKET_NAME_DPM
                                 + "' socket; retrying after timeout");
                  }
                  try {
                     // An interrupt only cuts the wait short; retrying continues.
                     Thread.sleep(SOCKET_OPEN_RETRY_MILLIS);
                  } catch (InterruptedException er) {
                     dlogi(SUB_TYPE, "dpmd socket open retry timer was interrupted");
                  }
                  retryCount++;
                  continue;
               }
               // The socket is published before any request is queued, because the sender drops
               // requests while mSocket is null.
               retryCount = 0;
               mSocket = s;
               rlog(SUB_TYPE, "Connected to '" + SOCKET_NAME_DPM + "' socket");
               isDpmdUp = true;
               // Setup order on connect: queue the init notice, fill the APN map, schedule
               // EVENT_POSTDPMDINIT for 1000 ms later, then queue the NSRM settings query. The two
               // immediate requests reach the sender queue in that order.
               sendInitReq();
               apnToInt.constructApnMap();
               mSender.sendEmptyMessageDelayed(EVENT_POSTDPMDINIT, 1000);
                requestFeaturesSettings();
                int length = 0;
                try {
                   InputStream is = mSocket.getInputStream();
                   for (;;) {
                      Parcel p;
                      // Each complete message is copied into a fresh Parcel, rewound to position 0
                      // and handled synchronously, so all response handlers run on this receiver
                      // thread.
                      length = readDPMMessage(is, buffer);
                      if (length < 0) {
                         break;
                      }
                      p = Parcel.obtain();
                      p.unmarshall(buffer, 0, length);
                      p.setDataPosition(0);
                      processResponse(p);
                      p.recycle();
                   }
                } catch (IOException ex) {
                     // An IOException means the socket closed, and other throwables are logged;
                     // both fall through to the cleanup below.
                     rlog(
                           SUB_TYPE,
                           "'" + SOCKET_NAME_DPM + "' socket closed" + ex);
                  } catch (Throwable tr) {
                  logw(SUB_TYPE, "Uncaught exception read length=" + length
                        + "Exception:" + tr.toString());
               }
               rlog(SUB_TYPE, "Disconnected from '" + SOCKET_NAME_DPM
                     + "' socket");
               // Disconnect cleanup: the status flags change, the socket is closed and cleared,
               // serial numbering restarts, and every still-pending request is released without a
               // reply.
               isDpmdUp = false;
               isDpmdDisconnected = true;
               isDispatched = false;
               try {
                  mSocket.close();
               } catch (IOException ex) {
               }
               mSocket = null;
               DpmRequest.resetSerial();
               // Clear request list on close
               synchronized (mRequestsList) {
                  int sz = mRequestsList.size();
                  for (int i = 0; i < sz; i++) {
                     DpmRequest rr = mRequestsList.get(i);
                     rr.release();
                  }
                  mRequestsList.clear();
               }
            }
         } catch (Throwable tr) {
            // A throwable that escapes the loop body ends the thread, and no further reconnection
            // is attempted.
            logw(SUB_TYPE, "Uncaught exception " + tr);
         }
      }
   }

   // Push the current state to dpmd once it is up
    private void postDpmdUpInit()
   {
      // Runs on the sender thread one second after each connection. It gives dpmd the cached Wi-Fi
      // and mobile snapshots and the live screen state even if no broadcast arrives. The full
      // package list is resent here only after a previous disconnection, because the first list
      // comes from PackageListener.initialize at boot.
      logd(SUB_TYPE, "starting initialization of components that require dpmd to have started");
      DpmWifiInfo dpmWifiInfo =getWlanInfo();
      if (dpmWifiInfo != null) {
         sendWifiStatus(dpmWifiInfo);
      }
      DpmWwanInfo dpmWwanInfo = getWwanInfo();
      if (dpmWwanInfo != null) {
         sendWwanStatus(dpmWwanInfo);
      }
      PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
      if (pm != null) {
         // PowerManager is queried directly because mScreenOn may be stale after a disconnection.
         mScreenOn = pm.isScreenOn();
         sendScreenState(mScreenOn);
      }
      if (isDpmdDisconnected) {
         if (mPackageListener != null) {
            mPackageListener.sendInstalledPackageInfo();
         }
      }
      nsrmPostInit();
    }

    /**
     * dpmd asks for the app list; the parcel is not read further, and nothing is sent when NSRM is
     * off.
     */
    private void handleGetAppInfoMsg(Parcel p) {
       if (mPackageListener != null) {
          mPackageListener.sendInstalledPackageInfo();
        }
    }

    /**
     * The payload is a uid followed by a flag, where only 1 means blocked. The power service is
     * told first, so a failure there skips the alarm service.
     */
    private void handleNsrmBlockedUid(Parcel p) {
       dlogv(SUB_TYPE, "handleNsrmBlockedUid called");
       int uid = p.readInt();
       int isBlockedInt = p.readInt();
       boolean isBlocked = (isBlockedInt == 1);
       try {
          powerMgr.updateBlockedUids(uid, isBlocked);
          alarmMgr.updateBlockedUids(uid, isBlocked);
       } catch (RemoteException e) {
           dlogw(SUB_TYPE, "RemoteException" + e);
      } catch (NullPointerException e) {
           dlogw(SUB_TYPE, "alarm/power obj NULL" + e);
      }
   }

    /**
     * Only the NSRM feature's settings are requested.
     */
    private void requestFeaturesSettings() {
       requestFeatureSettings(NSRM_FEATURE);
    }

    // request feature settings from dpmd
    private boolean requestFeatureSettings(int featureId) {
       // Payload is a count of 1, then featureId. The answer arrives later as unsolicited
       // DPM_S_RSP_GET_FEATURE_STATUS. Returns false only when no request could be obtained.
       DpmRequest rr = DpmRequest.obtain(DPM_S_REQ_GET_FEATURE_STATUS);
            if (rr == null) {
               logw(SUB_TYPE, "requestFeatureSettings: rr=NULL");
               return false;
            }

            rr.mp.writeInt(1); //payload size
            rr.mp.writeInt(featureId);

            dlogi(SUB_TYPE, "requestFeatureSettings: featureId: " + featureId);
            send(rr);
            return true;
    }

    //Service Constructor
   public DpmService(Context context) {
      // Construction order: the sender thread starts first, so mSender exists before the receiver
      // thread can queue anything. Then the broadcast receiver is registered, the snapshots are
      // created, the connection thread starts, and NSRM is set up.
      mRequestMessagesPending = 0;
      mContext = context;

      powerMgr = (IPowerManager) ServiceManager.getService("power");
      alarmMgr = (IAlarmManager) ServiceManager.getService("alarm");

      mSenderThread = new HandlerThread("DPMSender");
      mSenderThread.start();
        //enable debug messages based on system property
      int val = SystemProperties.getInt("persist.dpm.loglevel", 0);
      if (val == DPM_DEBUG_LOGLEVEL || val == DPM_VERBOSE_LOGLEVEL) {
         DpmMsg.ADDTL_MSG = true;
      }

      // getLooper waits until the started thread has a looper and returns null only if that thread
      // has died. In that case construction stops here, with no broadcast receiver, no snapshots
      // and no connection thread.
      Looper looper = mSenderThread.getLooper();
      if (looper == null) {
         loge(SUB_TYPE, "Looper obj is NULL.");
         return;
      }
      mSender = new DpmSender(looper);

      IntentFilter filter = new IntentFilter();
      filter.addAction(Intent.ACTION_BOOT_COMPLETED);
      filter.addAction(Intent.ACTION_SCREEN_ON);
      filter.addAction(Intent.ACTION_SCREEN_OFF);
      filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
      filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
      filter.addAction("android.intent.action.ANY_DATA_STATE");
      filter.addAction(ConnectivityManager.ACTION_TETHER_STATE_CHANGED);
      context.registerReceiver(mIntentReceiver, filter);

      // Either manager may be null; sendWifiStatus and sendWwanStatus then log and send nothing.
      mWifiManager = (WifiManager) mContext.getSystemService (Context.WIFI_SERVICE);
      mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
      _dpmWifiInfo = new DpmWifiInfo();
      _dpmWwanInfo = new DpmWwanInfo();
      mReceiver = new DpmReceiver();
      mReceiverThread = new Thread(mReceiver, "DPMReceiver");
      mReceiverThread.start();
      initNsrm();
    }

   // Queue a request for the sender thread
    public synchronized void send(DpmRequest rr) {
      // The only path to the socket. The request becomes an EVENT_SEND message handled in FIFO
      // order on the sender thread, so callers never block on I/O. Ownership passes to the sender,
      // which either files the request in mRequestsList or releases it.
      Message msg = mSender.obtainMessage(EVENT_SEND, rr);
      msg.sendToTarget();
    }

    private void initNsrm()  {
      // For example, persist.dpm.feature 6 has bit 0x04 set and enables NSRM, while 3 does not.
      // Only when the bit is set are PackageListener and DpmNsrm created. Otherwise the NSRM entry
      // points return DPM_RET_FEATURE_UNSUPPORTED and no app list is ever sent.
      int dpmFeature = SystemProperties.getInt("persist.dpm.feature", 0);
      boolean nsrmFeature = false;
      if(((dpmFeature & DPM_CONFIG_FEATURE_MASK_NSRM) ==
         DPM_CONFIG_FEATURE_MASK_NSRM)) {
          nsrmFeature = true;
      }

      dlogw(SUB_TYPE,"initNsrm nsrmFeature: "+nsrmFeature);
      if(nsrmFeature == true) {
         //Creating object for nsrm helper and package listeners
         mPackageListener = new PackageListener();
         mNsrm = new DpmNsrm(mContext, DpmService.this);
     }
    }

       /**
        * The first int selects the path: 1 for unsolicited, 0 for solicited; any other value drops
        * the message. The parcel stays positioned after that int for the handler.
        */
       private void processResponse(Parcel p) {
          int type;

          type = p.readInt();

          if (type == RESPONSE_UNSOLICITED) {
             processUnsolicited(p);
          } else if (type == RESPONSE_SOLICITED) {
             processSolicited(p);
          } else {
             dlogw(SUB_TYPE, "malformed message, expected RESPONSE_UNSOLICITED or RESPONSE_SOLICITED, rejecting");
          }
       }

   /**
    * Linear search for the first request with this serial, which is removed and returned; null
    * when none matches. Both threads call it, hence the lock.
    */
   private DpmRequest findAndRemoveRequestFromList(int serial) {
      synchronized (mRequestsList) {
         int s = mRequestsList.size();
         for (int i = 0; i < s; i++) {
            DpmRequest rr = mRequestsList.get(i);

             if (rr.mSerial == serial) {
                mRequestsList.remove(i);
                return rr;
             }
         }

       return null;
      }
    }

    /**
     * A solicited reply carries the serial, then an error code where 0 means success. An unknown
     * serial is logged and ignored. Otherwise the request leaves the list and is released, after
     * onError when the code is nonzero.
     */
    private void processSolicited(Parcel p) {
      int serial, error;
      serial = p.readInt();
      error = p.readInt();

      DpmRequest rr = findAndRemoveRequestFromList(serial);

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
   }

   /**
    * After the type comes an event id; the rest of the parcel goes to the matching handler.
    * Feature status and refresh replies are passed to DpmNsrm and dropped when NSRM is off.
    */
   private void processUnsolicited (Parcel p) {
      dlogi(SUB_TYPE,"processUnsolicited called");
      int response = p.readInt();

      switch(response) {
      case DPM_D_REQ_REQUEST_GET_APP_INFO_LIST:  {
         rlog(SUB_TYPE, "DPM_D_REQ_REQUEST_GET_APP_INFO_LIST");
         handleGetAppInfoMsg(p);
            break;
      }
      case DPM_S_RSP_GET_FEATURE_STATUS: {
         rlog(SUB_TYPE, "DPM_S_RSP_GET_FEATURE_STATUS");
         handleFeatureStatusNotification(p);
         break;
      }
      case DPM_S_RSP_SET_FEATURE_STATUS: {
         rlog(SUB_TYPE, "DPM_S_RESP_SET_FEATURE_STATUS received");
         handleFeatureStatusSetResponse(p);
         break;
      }
       case DPM_S_RSP_REFRESH_NSRM_CONFIG: {
         rlog(SUB_TYPE,"DPM_S_RSP_REFRESH_NSRM_CONFIG");
         handleNsrmRefreshResponse(p);
         break;
      }
      case DPM_D_NOTIFY_NSRM_BLOCKED_UID: {
         rlog(SUB_TYPE, "DPM_D_NOTIFY_NSRM_BLOCKED_UID received");
         handleNsrmBlockedUid(p);
         break;
      }
      default:
         logw(SUB_TYPE, "UNKOWN Unsolicited Event " +response);
         break;
      }
   }

   /**
    * Same numbering as NetworkStateToInt, matched case-sensitively. For example, "CONNECTED" gives
    * 1 and "BLOCKED" gives 5.
    */
   private int NetworkStateStringToInt(String state) {
      switch (state) {
       case "CONNECTING":
         return 0;
       case "CONNECTED":
         return 1;
       case "SUSPENDED":
             return 2;
       case "DISCONNECTING":
         return 3;
       case "DISCONNECTED":
         return 4;
       default:
          return 5;
      }
   }

    /**
     * Wire encoding of NetworkInfo.State: CONNECTING 0, CONNECTED 1, SUSPENDED 2, DISCONNECTING 3,
     * DISCONNECTED 4, UNKNOWN 5, and any other constant -1.
     */
    private int NetworkStateToInt(NetworkInfo.State state) {
      switch (state) {
       case CONNECTING:
         return 0;
       case CONNECTED:
         return 1;
       case SUSPENDED:
             return 2;
       case DISCONNECTING:
         return 3;
       case DISCONNECTED:
         return 4;
       case UNKNOWN: // ? - Failed or not attempted
            return 5;
       default:
          return -1;
      }
   }

   //Returns up to MAX_DNS_ADDRS WLAN dns entries, "0.0.0.0" for missing ones
   private String[] getWlanDns() {
    String[] dnsInfo = new String[MAX_DNS_ADDRS];
        int i;
    for (i = 0; i < MAX_DNS_ADDRS; i++) {
       dnsInfo[i] = "0.0.0.0";
    }

       try {
       ConnectivityManager cm =
              (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {

                Collection<InetAddress> dnsAddress = null;
                // DNS servers come from the current Wi-Fi link properties, not from the broadcast.
                // With three servers, the first two fill the array and the third triggers the
                // early return.
                dnsAddress = cm.getLinkProperties(
                        ConnectivityManager.TYPE_WIFI).getDnsServers();
                i = 0;
                for (InetAddress addr: dnsAddress) {
                   if (i >= MAX_DNS_ADDRS) {
                     dlogi(SUB_TYPE, "getWlanDns: Max dns addrs reached");
                     return dnsInfo;
                   }
                   dnsInfo[i] = addr.getHostAddress();
                   i++;
                }
            }
       } catch (ArrayIndexOutOfBoundsException ex) {
           logw(SUB_TYPE, " getWlanDns caught out of bound exception: " + ex);
       } catch(NullPointerException ex) {
           logw(SUB_TYPE, " getWlanDns caught null ptr exception: " + ex);
        } catch (Exception ex) {
           logw(SUB_TYPE, " getWlanDns caught unexpected exception: " + ex);
          ex.printStackTrace();
       }
       return dnsInfo;
   }

   /**
    * Wire order: subType, networkState, softApState and rssi as ints, then ssid, bssid, ipAddrV4,
    * ifNameV4, ipAddrV6, ifNameV6 and two DNS strings. dpmd must read the same order. Unlike the
    * screen and tethering messages, no count comes before the payload.
    */
   private void sendWifiStatus(DpmWifiInfo dpmWifiInfo) {
      if (mWifiManager != null && dpmWifiInfo != null) {
         try {
            int i = 0;
            String[] dnsInfo = getWlanDns();
            // The joined DNS text is used only in the log line.
            String dnsAddrs = " ";

            for (String dnsStr : dnsInfo) {
               dnsAddrs += dnsStr + ", ";
            }
            logi(SUB_TYPE, "sendWifiStatus - subType: " + dpmWifiInfo.subType + " networkState: " +
                               dpmWifiInfo.networkState + " softApState: " + dpmWifiInfo.softApState + " rssi=" + dpmWifiInfo.rssi +
                               " ssid=" + dpmWifiInfo.ssid + " bssid=" + dpmWifiInfo.bssid +
                               " ipV4Addr=" + dpmWifiInfo.ipAddrV4 + " ifNameV4=" + dpmWifiInfo.ifNameV4 +
                               " ipAddrV6=" + dpmWifiInfo.ipAddrV6 + " ifNameV6=" + dpmWifiInfo.ifNameV6 +
                               " DNS addrs=" +dnsAddrs);

            DpmRequest rr = DpmRequest.obtain(DPM_S_NOTIFY_WLAN_STATE_CHG);
            if (rr != null) {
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
               for (i = 0; i < MAX_DNS_ADDRS; i++) {
                  rr.mp.writeString(dnsInfo[i]);
               }

               send(rr);
         } else {
               logw(SUB_TYPE, "updateWlanStatus: rr=NULL - no updated");
         }
         } catch (NullPointerException npe) {
            logw(SUB_TYPE, "sendWifiStatus: null pointer" + npe);
         }
      } else {
          dlogw(SUB_TYPE, "sendWlanStatus: null mWifiManager or dpmWifiInfo");
       }
   }

   /**
    * Wire order: networkType, networkState, subType, roaming and apn as ints, then ipAddrV4,
    * ifNameV4, ipAddrV6, ifNameV6 and mccMnc. Unlike Wi-Fi, no DNS entries are sent.
    */
   private void sendWwanStatus(DpmWwanInfo dpmWwanInfo) {
      if (mTelephonyManager != null && dpmWwanInfo != null) {
         try {
            DpmRequest rr = DpmRequest.obtain(DPM_S_NOTIFY_WWAN_STATE_CHG);
            if (rr == null) logw(SUB_TYPE, "sendWwanStatus: rr=NULL - no updated");
            dlogi(SUB_TYPE,
                "sendWwanStatus type=" + dpmWwanInfo.networkType + " state=" +
                     dpmWwanInfo.networkState + " subType=" + dpmWwanInfo.subType +
                     " roaming=" + dpmWwanInfo.roaming + " apn=" + dpmWwanInfo.apn +
                     " ipV4Addr=" + dpmWwanInfo.ipAddrV4 + " ifNameV4=" + dpmWwanInfo.ifNameV4 +
                     " ipV6Addr=" + dpmWwanInfo.ipAddrV6 + " ifNameV6=" + dpmWwanInfo.ifNameV6 +
                     " mccMnc=" + dpmWwanInfo.mccMnc);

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
      } else {
          dlogw(SUB_TYPE, "sendWwanStatus: null TelephonyManager or dpmWwanInfo");
       }
   }

   /**
    * Payload is a count of 1, then 1 for screen on or 0 for off.
    */
   private void sendScreenState(boolean state) {
      DpmRequest rr = DpmRequest.obtain(DPM_S_NOTIFY_SCREEN_STATE_CHG);
            if (rr == null) {
               logw(SUB_TYPE, "sendScreenState: rr = NULL");
               return;
            }

            rr.mp.writeInt(1); //payload size
            rr.mp.writeInt(state ? 1 : 0);

            dlogi(SUB_TYPE, "sendScreenState: state: " + state);
            send(rr);
   }

   /**
    * Payload is a count of 1, then 1 when any interface is tethered or 0 when none is.
    */
   private void sendTetheringState(boolean state) {
      DpmRequest rr = DpmRequest.obtain(DPM_S_NOTIFY_TETHERING_STATE_CHG);
            if (rr == null) {
               logw(SUB_TYPE, "sendTetheringState: rr = NULL");
               return;
            }

            rr.mp.writeInt(1); //payload size
            rr.mp.writeInt(state ? 1 : 0);

            dlogi(SUB_TYPE, "sendTetheringState: state: " + state);
            send(rr);
   }

   /**
    * No payload is written. Returns false only when no request could be obtained, and the receiver
    * thread ignores the result.
    */
   private boolean sendInitReq() {
      DpmRequest rr = DpmRequest.obtain(DPM_S_NOTIFY_INIT_DONE);
        if (rr == null) {
         logw(SUB_TYPE, "sendinitReq: rr=NULL");
         return false;
           }

         send(rr);
         return true;
   }

    /**
     * The request must already hold a finished app-list message; this only logs and queues it.
     */
    private void sendAppInfoList (DpmRequest rr) {
       dlogi(SUB_TYPE,"sendAppInfoList");
         send(rr);
    }

   /**
    * Tells dpmd the enabled packages and their uids. Every app-list message is laid out as action
    * (0 add, 1 remove), app count, then name/uid pairs. dataPosNumOfApps records where the count
    * sits so it can be patched after the entries are written.
    */
   private class PackageListener {
      private IntentFilter mFilter;
      private boolean isInitialized = false;
      private int dataPosNumOfApps;
      static final int DPM_PKG_ACTION_ADD = 0;
      static final int DPM_PKG_ACTION_REMOVE = 1;

      PackageListener() {
         DpmMsg.logi(SUB_TYPE,"PackageListener constructor");
      }

      /**
       * initialize registers this for package add and remove broadcasts with the package scheme;
       * each broadcast becomes a single-entry message.
       */
      BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            DpmMsg.logi(SUB_TYPE,"PackageListener receive intent: " + action);

            if (action.equals(Intent.ACTION_PACKAGE_ADDED) ||
                   action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
               sendUpdatedPackageInfo(intent);
            }
         }
      };

      //Append one package name and uid to the request
      private boolean addPackageInfo (DpmRequest rr, String pkgName, int uid) {
         // An entry is the package name string followed by its uid. A null request writes nothing
         // and returns false.
         if (rr == null) {
            DpmMsg.logw(SUB_TYPE,"addPackageInfo: rr is Null" + "not adding package info" );
            return false;
         }

            //Adding application name
            rr.mp.writeString(pkgName);
            //Adding appication uid
            rr.mp.writeInt(uid);

         return true;
      }

      /**
       * Writes the header and records dataPosNumOfApps. Because that field is shared, only one
       * message can be under construction at a time. In sendInstalledPackageInfo the count written
       * here is a placeholder that is overwritten before sending.
       */
      private boolean initRequest(DpmRequest rr, int action, int numOfApps) {
         if (rr == null) {
            return false;
         }

         //Specify action either add/remove
         rr.mp.writeInt(action);

         //Adding number of applications
         dataPosNumOfApps = rr.mp.dataPosition();
         rr.mp.writeInt(numOfApps);
         dlogi(SUB_TYPE , "initRequest: numApps:" + numOfApps);
         return true;
      }

       /**
        * Splits the installed packages into messages of about 80% of DPM_MAX_COMMAND_BYTES.
        * Packages without applicationInfo or not enabled are skipped, so each header count is
        * patched to the number actually copied. Returns false only when a request could not be
        * obtained.
        */
       protected boolean sendInstalledPackageInfo() {
          List<PackageInfo> pkgList =
                mContext.getPackageManager().getInstalledPackages(PackageManager.GET_SIGNATURES);
          int i = 0;
          String pkgName = null;
          int uid = 0;
          int numPkgsCopied = 0;
          // 8192 * 0.80 = 6553.6 bytes. It is compared with dataSize after each entry, so a
          // message can go past it by at most one entry and still stay under the sender's
          // 8192-byte limit.
          double maxDataPerMessage = DPM_MAX_COMMAND_BYTES * 0.80;

          DpmRequest rr = DpmRequest.obtain(DPM_S_NOTIFY_APP_INFO_LIST_CHG);

          /* initialize the first request */
           if (!initRequest(rr, DPM_PKG_ACTION_ADD, pkgList.size())) {
              return false;
           }

          try {
            for (i = 0; i < pkgList.size(); i ++) {
               if (pkgList.get(i).applicationInfo != null &&
                      pkgList.get(i).applicationInfo.enabled) {

                  pkgName = pkgList.get(i).packageName;
                  uid = pkgList.get(i).applicationInfo.uid;
                    if (!addPackageInfo(rr, pkgName, uid)) {
                       DpmMsg.logi(SUB_TYPE, "initPackageInfo: appname:" + pkgName + " uid:" + uid + " failed");
                       continue;
                    }
                    numPkgsCopied++;
                    // max command size is 8K, send message when it reaches 80% of it
                    if (rr.mp.dataSize() >= maxDataPerMessage) {
                       //update number of apps sent to dpm
                       rr.mp.setDataPosition(dataPosNumOfApps);
                       rr.mp.writeInt(numPkgsCopied);
                       dlogi(SUB_TYPE, "numPkgsCopied =" + numPkgsCopied);
                  sendAppInfoList(rr);
                  numPkgsCopied = 0;

                    /* Need to create a new request and add the packages */
                    rr = DpmRequest.obtain(DPM_S_NOTIFY_APP_INFO_LIST_CHG);

                  /* initialize the request */
                    if (!initRequest(rr, DPM_PKG_ACTION_ADD, (pkgList.size() - (i + 1)))) {
                       return false;
                    }
                }
             }
          }
       // Final chunk: patch the count and send. It can carry zero entries when the last package
       // triggered a flush.
       rr.mp.setDataPosition(dataPosNumOfApps);
       rr.mp.writeInt(numPkgsCopied);
       sendAppInfoList(rr);
          } catch (NullPointerException ex) {
            DpmMsg.logw(SUB_TYPE, "initPackageInfo got exception: " + ex.getMessage());
          }

      return true;
    }

       /**
        * Runs once, at boot completion. It registers for package changes, sends the full list, and
        * marks itself initialized whether or not the send succeeded, so a failed send is not
        * retried from here.
        */
       private void initialize() {
          DpmMsg.logi(SUB_TYPE,"PackageListener initialize");

          mFilter = new IntentFilter();
          mFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
          mFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
          mFilter.addDataScheme("package");
          mContext.registerReceiver(mIntentReceiver, mFilter);

          if (sendInstalledPackageInfo()) {
             DpmMsg.logi(SUB_TYPE, "PackageListener: send installed package info to dpmd");

          } else {
            DpmMsg.loge(SUB_TYPE, "PackageListener: Failed to send installed package info to dpmd");
         }
          isInitialized = true;
       }

       /**
        * Builds one single-entry message: action 1 for removal or 0 for addition, count 1, then
        * the package name and uid. The name is the scheme-specific part of the package URI, so
        * package:com.example.app gives com.example.app; the uid comes from EXTRA_UID. An intent
        * without extras sends nothing.
        */
       private void sendUpdatedPackageInfo(Intent intent) {
          DpmMsg.logi(SUB_TYPE,"PackageListener sendUpdatedPackageInfo");
          DpmRequest rr = null;
          String action;
          int uid = 0;

          action = intent.getAction();
          Bundle extras = null;
          try {
             extras = intent.getExtras();
             if (extras == null) {
                return;
             }

             uid = extras.getInt(Intent.EXTRA_UID);
             Uri appNameUri = intent.getData();
             String appName = appNameUri.getSchemeSpecificPart();

             rr = DpmRequest.obtain(DPM_S_NOTIFY_APP_INFO_LIST_CHG);

             if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
               if (!initRequest(rr, DPM_PKG_ACTION_REMOVE, 1)) return;
             } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
               if (!initRequest(rr, DPM_PKG_ACTION_ADD, 1)) return;
             }

             if (!addPackageInfo(rr, appName, uid)) {
                DpmMsg.logi(SUB_TYPE, "sendUpdatedPackageInfo: appname:" + appName + " uid:" + uid + " failed");
                return;
             }
             sendAppInfoList(rr);
         }catch (NullPointerException ex) {
                DpmMsg.logw(SUB_TYPE, "Can't update package Exception: " + ex.getMessage());
         }
       }

      /**
       * Only logs before handing over to the inherited finalize.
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
    * Payload is a count of 2, featureId, then the new value. The answer arrives later as
    * unsolicited DPM_S_RSP_SET_FEATURE_STATUS. true means queued, not accepted.
    */
   public boolean requestFeatureSettingsChange(int featureId, int newValue) {
      DpmRequest rr = DpmRequest.obtain(DPM_S_REQ_SET_FEATURE_STATUS);
      if (rr == null) {
         logw(SUB_TYPE, "requestFeatureSettingsChange: rr=NULL");
         return false;
       }

      rr.mp.writeInt(2); //payload size
      rr.mp.writeInt(featureId);
      rr.mp.writeInt(newValue);

      dlogi(SUB_TYPE,
         "requestFeatureSettingsChange: feature id: " + featureId + " new value: " + newValue);
      send(rr);
      return true;
   }

   /**
    * Reads persist.dpm.feature on every call, so the answer follows the current property, whereas
    * initNsrm decided once at construction whether DpmNsrm exists.
    */
   public boolean checkFeatureEnabled(FeatureType feature) {
      boolean enabled = false;
      int value = SystemProperties.getInt("persist.dpm.feature", 0);
      switch (feature) {
          case NSRM: {
          if((value & DPM_CONFIG_FEATURE_MASK_NSRM) == DPM_CONFIG_FEATURE_MASK_NSRM) {
             enabled = true;
          }
          break;
         }
          default:
             enabled = false;
          break;
         }

      if (!enabled) {
         DpmMsg.loge(SUB_TYPE, "Feature " + feature + " is not enabled");
         return false;
       }
      return true;
   }

   /**
    * No payload is written. The reply arrives as DPM_S_RSP_REFRESH_NSRM_CONFIG and goes to
    * handleNsrmRefreshResponse; true means only that the request was queued.
    */
   public boolean nsrmConfigRefresh() {
      DpmRequest rr = DpmRequest.obtain(DPM_S_REQ_REFRESH_NSRM_CONFIG);
      if (rr == null) {
         DpmMsg.logw(SUB_TYPE, "nsrmConfigRefresh: rr=NULL");
         return false;
      }
      send(rr);
      return true;
}

   /**
    * This and the three binder calls below delegate to DpmNsrm. They return
    * DPM_RET_FEATURE_UNSUPPORTED (-4) when NSRM was off at construction.
    */
   @Override
    public int getPolicyVersion(int policyType) {
      if(mNsrm != null) {
         return mNsrm.getPolicyVersion(policyType);
      } else {
         return(DpmService.DPM_RET_FEATURE_UNSUPPORTED);
      }
 }

   @Override
   public int updatePolicy(int policyType, String filePath) {
   if(mNsrm != null) {
      return mNsrm.updatePolicy(policyType,filePath);
   } else {
         return(DpmService.DPM_RET_FEATURE_UNSUPPORTED);
   }
 }

    @Override
    public int getNSRMEnabled() {
    if(mNsrm != null) {
         return mNsrm.getNSRMEnabled();
   }else {
         return(DpmService.DPM_RET_FEATURE_UNSUPPORTED);
   }
 }

    @Override
    public int setNSRMEnabled(int nsrmSetType) {
    if(mNsrm != null) {
         return mNsrm.setNSRMEnabled(nsrmSetType);
      }else {
         return (DpmService.DPM_RET_FEATURE_UNSUPPORTED);
      }
 }

    /**
     * These reply handlers run on the receiver thread with the parcel positioned after the event
     * id, and do nothing when NSRM is off.
     */
    public void handleFeatureStatusNotification(Parcel p) {
   if(mNsrm != null) {
         mNsrm.handleFeatureStatusNotification(p);
      }
 }

    public void handleFeatureStatusSetResponse(Parcel p) {
   if(mNsrm != null) {
         mNsrm.handleFeatureStatusSetResponse(p);
      }
 }

    public void handleNsrmRefreshResponse(Parcel p) {
      if(mNsrm != null) {
         mNsrm.handleNsrmRefreshResponse(p);
      }
 }

    /**
     * Called from postDpmdUpInit on the sender thread after every connection.
     */
    public void nsrmPostInit() {
      if(mNsrm != null) {
         mNsrm.nsrmPostInit();
      }
 }

    /************* Broadcast intents ****************/
       // send feature preference changed broadcast
    public synchronized void sendPrefChangedBroadcast(int featureId, int featureParameter, int value) {
      // The caller, or this process itself, must hold BROADCAST_STICKY. Otherwise the
      // SecurityException is logged and nothing is broadcast. The sticky intent carries feature
      // id, parameter and value.
      Intent intent = new Intent(DPM_PREFERENCE_CHANGED_ACTION);
      intent.putExtra(EXTRA_FEATURE_ID, featureId);
      intent.putExtra(EXTRA_FEATURE_PARAMETER, featureParameter);
      intent.putExtra(EXTRA_PARAMETER_VALUE, value);

      try {
      mContext.enforceCallingOrSelfPermission(
            android.Manifest.permission.BROADCAST_STICKY,
            "DPM sendPrefChangedBroadcast()");
      mContext.sendStickyBroadcast(intent);
      }catch (SecurityException se) {
         loge(SUB_TYPE, "sendPrefChangedBroadcast() SecurityException: " + se);
      }
    }

  /********* DPM Debugging Mechanism ************/
   private static void logd(String sType, String s) {
      // The helpers without the d prefix always forward to DpmMsg.
      DpmMsg.logd(sType, s);
   }

   /**
    * The d-prefixed helpers log only when DBG is true; since DBG is a false constant, their
    * messages never appear.
    */
   private static void dlogd(String sType, String s) {
      if (DBG)
            DpmMsg.logd(sType, s);
   }

   private static void logv(String sType, String s) {
      DpmMsg.logv(sType, s);
   }

   private static void dlogv(String sType, String s) {
      if (DBG)
            DpmMsg.logv(sType, s);
   }

   private static void logi(String sType, String s) {
      DpmMsg.logi(sType, s);
   }

   private static void dlogi(String sType, String s) {
      if (DBG)
            DpmMsg.logi(sType, s);
   }

   private static void logw(String sType, String s) {
      DpmMsg.logw(sType, s);
   }

   private static void dlogw(String sType, String s) {
      if (DBG)
            DpmMsg.logw(sType, s);
   }

   private static void loge(String sType, String s) {
      DpmMsg.loge(sType, s);
   }

   private static void dloge(String sType, String s) {
      if (DBG)
            DpmMsg.loge(sType, s);
   }

   /**
    * Used for connection lifecycle and unsolicited event names; forwards to DpmMsg.rlog.
    */
   private static void rlog(String sType, String s) {
      DpmMsg.rlog(sType, s);
   }
}
