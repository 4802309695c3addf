/*
 * Watches device conditions (headset, HDMI, USB, Bluetooth, Wi-Fi P2P, GPS, audio streams,
 * emergency cell broadcasts and doze idle state) and reports changes to DpmService as NSRM
 * background events, each carrying an event type and an on/off flag. State arrives three ways: one
 * broadcast receiver, two location callbacks that both feed sendGpsTrigger, and a Timer that
 * samples audio state in pollBackgroundEvents. Several flags keep a shadow copy of the last value
 * sent, so those events go out only when the value changes. Doze state instead enables or disables
 * a vendor trigger obtained through DpmApi. recoverNSRMEventStates resends current values without
 * checking shadows.
 */
package com.cysara.dpm;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.IDeviceIdleController;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.cysara.dpmapi.DpmApi;
import com.cysara.dpmapi.DpmApiException;
import com.cysara.location.sdk.IZatManager;
import com.cysara.location.sdk.IZatTestService;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Constructing an instance runs initialize at once, so receivers, listeners and the poll timer are
 * live as soon as the constructor returns.
 */
public class DpmNsrmBackgroundEventHdlr {
    private Context mContext;
    private DpmService mDpm;
    private IntentFilter mFilter1;
    private IntentFilter mFilter2;
    private IntentFilter mFilter3;
    private IZatManager iZatMgr;
    private IZatTestService iZatTestSrvc;
    private MaxPowerAllocatedCallback maxPowerCb;
    private LocationManager mLocManager;

    private static final String SUB_TYPE = "DPM:NSRM";
    private static final boolean DBG = false;

    /**
     * Passed as the state argument and encoded by sendNsrmState as 1 for on and 0 for off.
     */
    public static final boolean Nsrm_EVENT_STATE_ON = true;
    public static final boolean Nsrm_EVENT_STATE_OFF = false;

    // NSRM Event Receiver States
    public static final int DPM_NSRM_WWAN_DATA_CONN_STATE_EVT = 0;
    /**
     * These values are written unchanged as argument 0 of each request, so renumbering them
     * changes what DpmService receives.
     */
    public static final int DPM_NSRM_SCREEN_STATE_EVT = 1;
    public static final int DPM_NSRM_GPS_STATE_EVT = 2;
    public static final int DPM_NSRM_USB_STATE_EVT = 3;
    public static final int DPM_NSRM_HEADSET_STATE_EVT = 4;
    public static final int DPM_NSRM_BLUETOOTH_STATE_EVT = 5;
    public static final int DPM_NSRM_MUSIC_ACTIVE_STATE_EVT = 6;
    public static final int DPM_NSRM_MICROPHONE_MUTE_STATE_EVT = 7;
    public static final int DPM_NSRM_HDMI_STATE_EVT = 8;
    public static final int DPM_NSRM_WLAN_STATE_EVT = 9;
    public static final int DPM_NSRM_SPEAKER_STATE_EVT = 10;
    public static final int DPM_NSRM_EMERGENCY_ALERT_STATE_EVT = 11;
    public static final int DPM_NSRM_VENDOR_TRIGGER_STATE_EVT = 12;
    public static final int DPM_NSRM_WLAN_P2P_STATE_EVT = 13;

    /**
     * Initial delay in milliseconds before the first poll.
     */
    public static final int TIMERTIME = 500;
    /**
     * Repeat period in milliseconds between polls.
     */
    public static final int TIMERPERIOD = 5000;

    /**
     * Latest observed values, also used by recoverNSRMEventStates.
     */
    private boolean microphoneMuted;
    private boolean bluetoothConnected;
    private boolean usbConnected;
    private boolean wiredHeadsetOn;
    private boolean musicActive;
    private boolean speakerOn;
    private boolean gpsOn;
    private boolean gps_hal_On;
    private boolean gps_flp_On;
    private boolean hdmiConnected;
    private boolean wifip2pOn;

    /**
     * Last values reported; a send happens when the live value differs, after which the shadow is
     * updated.
     */
    private boolean microphoneMuted_shadow;
    private boolean bluetoothConnected_shadow;
    private boolean usbConnected_shadow;
    private boolean wiredHeadsetOn_shadow;
    private boolean musicActive_shadow;
    private boolean speakerOn_shadow;
    private boolean gpsOn_shadow;

    private static final int INTENT_FILTER_PRIORITY_HIGH = 999;
    /**
     * Values returned by getIdleStateDetailed; only IDLE (5) and IDLE_MAINTENANCE (6) enable the
     * doze trigger.
     */
    private static final int DOZE_SM_STATE_ACTIVE          = 0; // active, not idling
    private static final int DOZE_SM_STATE_INACTIVE        = 1; // on, not dozed yet
    private static final int DOZE_SM_STATE_IDLE_PENDING    = 2; // idle period scheduled
    private static final int DOZE_SM_STATE_SENSING         = 3; // setting up sensing
    private static final int DOZE_SM_STATE_LOCATING        = 4; // setting up location
    private static final int DOZE_SM_STATE_IDLE            = 5; // idle
    private static final int DOZE_SM_STATE_IDLE_MAINTENANCE= 6; // idle maintenance

    private IDeviceIdleController dic = null;
    private DpmApi dpmApi = null;
    private DpmApi.DpmNsrmTrigger dozeTrigger = null;

    /**
     * A cancelled java.util.Timer cannot schedule again, which is why the receiver replaces this
     * instance rather than rescheduling it.
     */
    private Timer NsrmPollTimer = new Timer();

    /**
     * Does nothing unless both the idle controller binder and the vendor trigger exist. For
     * example, a detailed state of 5 enables the trigger, while 2 (idle pending) disables it. On
     * either exception the failure is logged and the trigger keeps its previous setting.
     */
    private void updateDozeTriggerStatus() {
        if (dic != null && dozeTrigger != null) {
            try  {
                DpmMsg.logi(SUB_TYPE, "updateDozeTriggerStatus");
                int dicState = dic.getIdleStateDetailed();
                DpmMsg.logi(SUB_TYPE, "doze detailed state: " + dicState);

                switch (dicState) {
                    case DOZE_SM_STATE_IDLE_MAINTENANCE:
                    case DOZE_SM_STATE_IDLE:
                        dozeTrigger.enable();
                        break;
                    default:
                        dozeTrigger.disable();
                        break;
                }
           } catch (DpmApiException ex) {
               DpmMsg.logw(SUB_TYPE, "could not enable/disable dozeVendor trigger" + ex);
           } catch (RemoteException rex) {
               DpmMsg.logw(SUB_TYPE, "could not getIdleStateDetailed " + rex);
           }
        }
    }

    /**
     * A single receiver serves both registered filters and dispatches on the action string. The
     * branches return early when a required extra is missing, which drops that event.
     */
    BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_TIME_CHANGED) ||
                action.equals(Intent.ACTION_DATE_CHANGED)) {
                // java.util.Timer schedules by wall-clock time, so after a clock or date change
                // the poll timer is torn down and restarted with the same 500 ms delay and 5000 ms
                // period.
                NsrmPollTimer.cancel();
                NsrmPollTimer = new Timer();
                NsrmPollTimer.schedule(new TimerTask(){
                   public void run(){
                       pollBackgroundEvents();
                   }
                 }, TIMERTIME, TIMERPERIOD);
            }
            // Emergency broadcast trigger
            else if(action.equals("android.provider.Telephony.SMS_EMERGENCY_CB_RECEIVED")) {
                // Reported as on each time the broadcast arrives; this receiver never sends the
                // matching off state.
                sendNsrmState(DPM_NSRM_EMERGENCY_ALERT_STATE_EVT, Nsrm_EVENT_STATE_ON);
            }
            // Headset on/off receiver
            else if(action.equals(Intent.ACTION_HEADSET_PLUG)) {
                Bundle extras = intent.getExtras();
                if (extras == null) {
                    return;
                }
                // A nonzero "state" extra means plugged in. The value is sent on every broadcast
                // without a shadow check. The poller may later send the same event again if its
                // own headset reading differs from its shadow.
                int headphonesConnected = extras.getInt("state");

                sendNsrmState(DPM_NSRM_HEADSET_STATE_EVT, (headphonesConnected != 0));
            }
            // HDMI on/off receiver
            else if(action.equals(Intent.ACTION_HDMI_PLUGGED)) {
                // A missing extra reads as false. The value is stored for recovery and sent on
                // every broadcast.
                hdmiConnected = intent.getBooleanExtra("state", false);
                sendNsrmState(DPM_NSRM_HDMI_STATE_EVT, hdmiConnected);
            }
            // USB on/off receiver
            else if(action.equals(UsbManager.ACTION_USB_STATE)) {
                Bundle extras = intent.getExtras();
                if (extras == null) {
                    return;
                }
                // getBoolean returns false when "connected" is absent, so a bundle without it is
                // treated as disconnected.
                usbConnected = extras.getBoolean("connected");
                if (usbConnected != usbConnected_shadow) {
                    sendNsrmState(DPM_NSRM_USB_STATE_EVT, usbConnected);
                    usbConnected_shadow = usbConnected;
                }
            }
            // Bluetooth connection receiver
            else if ( action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
                Bundle extras = intent.getExtras();
                if (extras == null) {
                    return;
                }
                int connectionState = extras.getInt("android.bluetooth.adapter.extra.CONNECTION_STATE");
                // Only STATE_CONNECTED counts as connected. Connecting and disconnecting states,
                // and a missing extra (read as 0), all count as not connected.
                bluetoothConnected = connectionState == BluetoothAdapter.STATE_CONNECTED;

                if (bluetoothConnected != bluetoothConnected_shadow) {
                    sendNsrmState(DPM_NSRM_BLUETOOTH_STATE_EVT,
                                  connectionState == BluetoothAdapter.STATE_CONNECTED);
                    bluetoothConnected_shadow = bluetoothConnected;
                }
            }
            else if ( action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                Bundle extras = intent.getExtras();
                if (extras == null) {
                    return;
                }
                int adapterState = extras.getInt("android.bluetooth.adapter.extra.STATE");
                // When the adapter turns off, the off state is sent and both live and shadow flags
                // are reset, so the next connection is seen as a change. Other adapter states are
                // ignored.
                if (adapterState == BluetoothAdapter.STATE_OFF) {
                   sendNsrmState(DPM_NSRM_BLUETOOTH_STATE_EVT, Nsrm_EVENT_STATE_OFF);
                   bluetoothConnected = false;
                   bluetoothConnected_shadow = bluetoothConnected;
                }
            }
            else if ( action.equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(
                                  WifiP2pManager.EXTRA_NETWORK_INFO);
                if (networkInfo == null) {
                    return;
                }

                // wifip2pOn serves as its own shadow: an event is sent only on a transition
                // between connected and not connected.
                if (networkInfo.isConnected()) {
                    if (!wifip2pOn) {
                        wifip2pOn = true;
                        sendNsrmState(DPM_NSRM_WLAN_P2P_STATE_EVT, Nsrm_EVENT_STATE_ON);
                    }

                } else {
                    if (wifip2pOn) {
                        wifip2pOn = false;
                        sendNsrmState(DPM_NSRM_WLAN_P2P_STATE_EVT, Nsrm_EVENT_STATE_OFF);
                    }
                }
            } else if (action.equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)) {
                updateDozeTriggerStatus();
            }
        }
    };

    /**
     * Any positive allocated power marks the fused-location path as on, and zero or a negative
     * value marks it as off. For example, 12.5 mW sets gps_flp_On to true, and sendGpsTrigger then
     * decides whether anything is sent.
     */
    class MaxPowerAllocatedCallback implements IZatTestService.IFlpMaxPowerAllocatedCallback {
      @Override
      public void onMaxPowerAllocatedChanged(double power_mW) {
          DpmMsg.logv(SUB_TYPE, "onMaxPowerAllocatedChanged: " + power_mW);
          if (power_mW > 0.0) {
              gps_flp_On = true;
          } else {
              gps_flp_On = false;
          }
          sendGpsTrigger();
      }
    }

    GpsStatus.Listener mGpsListener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            DpmMsg.logi(SUB_TYPE, "onGpsStatusChanged: " + event);

            // STARTED and SATELLITE_STATUS mean the GPS engine is running, and STOPPED means it is
            // not. Other events, such as first fix, leave gps_hal_On unchanged. sendGpsTrigger
            // still runs for them but sends nothing, because the combined value has not changed.
            switch(event) {

                case GpsStatus.GPS_EVENT_STARTED:
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    gps_hal_On = true;
                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    gps_hal_On = false;
                    break;
                default:
                    DpmMsg.logi(SUB_TYPE, "onGpsStatusChanged unhandled event: " + event);
            }
            sendGpsTrigger();
        }
    };

    public DpmNsrmBackgroundEventHdlr(Context context, DpmService dpm) {
        mContext = context;
        mDpm = dpm;
        initialize();
    }

    private void initialize() {

        // asInterface yields null when no binder is returned, and updateDozeTriggerStatus checks
        // for that null.
        dic = IDeviceIdleController.Stub.asInterface(ServiceManager.getService(Context.DEVICE_IDLE_CONTROLLER));

        mFilter1 = new IntentFilter();
        mFilter1.addAction(Intent.ACTION_SCREEN_ON);
        mFilter1.addAction(Intent.ACTION_SCREEN_OFF);
        mFilter1.addAction(Intent.ACTION_HEADSET_PLUG);
        mFilter1.addAction(UsbManager.ACTION_USB_STATE);
        mFilter1.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        mFilter1.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mFilter1.addAction(Intent.ACTION_TIME_CHANGED);
        mFilter1.addAction(Intent.ACTION_DATE_CHANGED);
        mFilter1.addAction(Intent.ACTION_HDMI_PLUGGED);
        mFilter1.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        mFilter1.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);

        // The same receiver is registered twice. The second filter carries priority 999 only for
        // the emergency broadcast, which affects its position among ordered-broadcast receivers.
        mContext.registerReceiver(mIntentReceiver, mFilter1);
        mFilter3 = new IntentFilter();
        mFilter3.setPriority(INTENT_FILTER_PRIORITY_HIGH);
        mFilter3.addAction("android.provider.Telephony.SMS_EMERGENCY_CB_RECEIVED");
        mContext.registerReceiver(mIntentReceiver, mFilter3);

        // Live and shadow values start equal, so nothing is sent at startup until a poll or
        // callback observes a difference.
        microphoneMuted = true;
        microphoneMuted_shadow = true;
        musicActive = false;
        musicActive_shadow = false;
        wiredHeadsetOn = false;
        wiredHeadsetOn_shadow = false;
        speakerOn = false;
        speakerOn_shadow = false;
        gpsOn = false;
        gps_hal_On = false;
        gps_flp_On = false;
        gpsOn_shadow = false;
        bluetoothConnected = false;
        bluetoothConnected_shadow = false;
        wifip2pOn = false;

        iZatMgr = IZatManager.getInstance(mContext);
        iZatTestSrvc = iZatMgr.connectTestService();
        maxPowerCb = new MaxPowerAllocatedCallback();
        // The callback runs outside the receiver path and shares gps_flp_On with sendGpsTrigger.
        iZatTestSrvc.registerForMaxPowerAllocatedChange(maxPowerCb);

        mLocManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Registers mGpsListener, which supplies gps_hal_On, the second input to the combined GPS
        // state.
        mLocManager.addGpsStatusListener(mGpsListener);

        NsrmPollTimer.schedule(new TimerTask(){
           public void run(){
              pollBackgroundEvents();
           }
         }, TIMERTIME, TIMERPERIOD);

        // check current USB state
        Intent usbIntent = mContext.registerReceiver(null, new IntentFilter(UsbManager.ACTION_USB_STATE));
        // registerReceiver with a null receiver returns the current sticky USB_STATE intent
        // without registering anything. That gives the USB state at startup, which is sent only if
        // it differs from the false shadow.
        if (null != usbIntent) {
            Bundle extras = usbIntent.getExtras();
            if (extras == null) {
                return;
            }
            usbConnected = extras.getBoolean("connected");
            if (usbConnected != usbConnected_shadow) {
                sendNsrmState(DPM_NSRM_USB_STATE_EVT, usbConnected);
                usbConnected_shadow = usbConnected;
            }
        }

        // The trigger must exist before updateDozeTriggerStatus runs, or that call does nothing
        // until the next idle-mode broadcast.
        createDozeTrigger();
        updateDozeTriggerStatus();

    }

    private void createDozeTrigger() {
        try  {
            dpmApi = new DpmApi(mContext);
            // Any exception here leaves dozeTrigger null, which turns later doze updates into
            // no-ops.
            dozeTrigger = dpmApi.getNsrmTrigger("DOZE_NSRM_COEX", DpmApi.DpmNsrmTriggerType.DPM_VENDOR_TRIGGER);
        } catch (Exception ex) {
            DpmMsg.logw(SUB_TYPE, "could not create doze Vendor trigger" + ex);
        }
    }

    private void sendGpsTrigger() {
        // Both GPS sources can call this method, so the lock keeps the combine, compare and
        // shadow-update steps together. For example, with hal on and flp off, gpsOn becomes true;
        // if the shadow was false, the on state is sent and the shadow becomes true.
        synchronized (this) {
            gpsOn = gps_hal_On || gps_flp_On;
            if (gpsOn != gpsOn_shadow) {
                sendNsrmState(DPM_NSRM_GPS_STATE_EVT, gpsOn);
                gpsOn_shadow = gpsOn;
            }
        }
    }

    private void sendNsrmState(int type, boolean state) {
        // A request that cannot be obtained drops the event after a warning. The payload is an
        // argument count of 2, the type, and 1 or 0; for example, USB connected is written as 2,
        // 3, 1.
        DpmRequest rr = DpmRequest.obtain(DpmService.DPM_S_NOTIFY_NSRM_BKG_EVT_STATE_CHG);
        if (null == rr) {
            DpmMsg.logw(SUB_TYPE, "sendNsrmState: rr=NULL");
            return;
        }
        rr.mp.writeInt(2);  //arg count
        rr.mp.writeInt(type); //arg 0
        rr.mp.writeInt(state ? 1 : 0); //arg 1
        DpmMsg.logi(SUB_TYPE, "sendNsrmState: type:" + type + " state:" + state);
        mDpm.send(rr);
    }

    private void pollBackgroundEvents() {
        // Runs on the Timer thread every 5000 ms and samples audio state, which arrives through no
        // broadcast handled here.
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        // If any stream active then the speakers must be active.
        if (AudioSystem.isStreamActive(AudioSystem.STREAM_VOICE_CALL, 0) ||
            AudioSystem.isStreamActive(AudioSystem.STREAM_SYSTEM, 0) ||
            AudioSystem.isStreamActive(AudioSystem.STREAM_RING, 0) ||
            AudioSystem.isStreamActive(AudioSystem.STREAM_MUSIC, 0) ||
            AudioSystem.isStreamActive(AudioSystem.STREAM_ALARM, 0) ||
            AudioSystem.isStreamActive(AudioSystem.STREAM_NOTIFICATION, 0) ||
            AudioSystem.isStreamActive(AudioSystem.STREAM_BLUETOOTH_SCO, 0) ||
            AudioSystem.isStreamActive(AudioSystem.STREAM_SYSTEM_ENFORCED, 0) ||
            AudioSystem.isStreamActive(AudioSystem.STREAM_DTMF, 0) ||
            AudioSystem.isStreamActive(AudioSystem.STREAM_TTS, 0)) {
          // Speaker is considered on when any of the ten listed streams is active right now (a
          // window of 0 ms).
          speakerOn = true;
        } else {
          speakerOn = false;
        }

        musicActive = audioManager.isMusicActive();
        wiredHeadsetOn = audioManager.isWiredHeadsetOn();

        // Send state if change from shadow
        if (musicActive_shadow != musicActive) {
            sendNsrmState(DPM_NSRM_MUSIC_ACTIVE_STATE_EVT, musicActive);
        }
        if (wiredHeadsetOn != wiredHeadsetOn_shadow) {
            sendNsrmState(DPM_NSRM_HEADSET_STATE_EVT, wiredHeadsetOn);
        }
        if (speakerOn != speakerOn_shadow) {
            sendNsrmState(DPM_NSRM_SPEAKER_STATE_EVT, speakerOn);
        }

        // Shadows are copied only after all comparisons, so each change is reported once per poll.
        microphoneMuted_shadow = microphoneMuted;
        musicActive_shadow = musicActive;
        wiredHeadsetOn_shadow = wiredHeadsetOn;
        speakerOn_shadow = speakerOn;
    }


    // Used by caller to manually resend the current state of all NSRM states
    protected void recoverNSRMEventStates() {
        // Sends all eight tracked states unconditionally and leaves the shadows untouched. The
        // emergency alert and microphone states are not included.
        DpmMsg.rlog(SUB_TYPE, "Recover NSRM Event States");
        sendNsrmState(DPM_NSRM_GPS_STATE_EVT, gpsOn);
        sendNsrmState(DPM_NSRM_USB_STATE_EVT, usbConnected);
        sendNsrmState(DPM_NSRM_HEADSET_STATE_EVT, wiredHeadsetOn);
        sendNsrmState(DPM_NSRM_BLUETOOTH_STATE_EVT, bluetoothConnected);
        sendNsrmState(DPM_NSRM_MUSIC_ACTIVE_STATE_EVT, musicActive);
        sendNsrmState(DPM_NSRM_HDMI_STATE_EVT, hdmiConnected);
        sendNsrmState(DPM_NSRM_SPEAKER_STATE_EVT, speakerOn);
        sendNsrmState(DPM_NSRM_WLAN_P2P_STATE_EVT, wifip2pOn);
    }

}
