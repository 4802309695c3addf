/*
 * Turns device state changes into NSRM events and reports each one to the DpmService as an event
 * code with an on or off state. Broadcasts reach mIntentReceiver, GPS changes reach mGpsListener,
 * and audio state is sampled by NsrmPollTimer through pollBackgroundEvents. Most sources keep a
 * current value and a _shadow copy of the last value handled, and a message goes out only when the
 * two differ. The constructor registers the receivers, starts polling, reads the sticky USB state
 * and creates the doze vendor trigger. recoverNSRMEventStates resends the stored values without
 * looking at the shadows.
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
import android.provider.Telephony;

import com.cysara.dpmapi.DpmApi;
import com.cysara.dpmapi.DpmApiException;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Background event handler class for NSRM events
 */
public class DpmNsrmBackgroundEventHdlr {
    /**
     * Tag passed to every DpmMsg log call in this class.
     */
    private static final String SUB_TYPE = "DPM:NSRM";  //Log Sub Type
    private static final boolean DBG = false;
    /**
     * Aliases for true and false, used as the state argument of sendNsrmState and as initial field
     * values.
     */
    public static final boolean Nsrm_EVENT_STATE_ON = true;
    public static final boolean Nsrm_EVENT_STATE_OFF = false;

    /* NSRM event codes */
    public static final int DPM_NSRM_WWAN_DATA_CONN_STATE_EVT   = 0;
    /**
     * Each code is written as the type word of a request by sendNsrmState, for example USB is 3
     * and speaker is 10.
     */
    public static final int DPM_NSRM_SCREEN_STATE_EVT           = 1;
    public static final int DPM_NSRM_GPS_STATE_EVT              = 2;
    public static final int DPM_NSRM_USB_STATE_EVT              = 3;
    public static final int DPM_NSRM_HEADSET_STATE_EVT          = 4;
    public static final int DPM_NSRM_BLUETOOTH_STATE_EVT        = 5;
    public static final int DPM_NSRM_MUSIC_ACTIVE_STATE_EVT     = 6;
    public static final int DPM_NSRM_MICROPHONE_MUTE_STATE_EVT  = 7;
    public static final int DPM_NSRM_HDMI_STATE_EVT             = 8;
    public static final int DPM_NSRM_WLAN_STATE_EVT             = 9;
    public static final int DPM_NSRM_SPEAKER_STATE_EVT          = 10;
    public static final int DPM_NSRM_EMERGENCY_ALERT_STATE_EVT  = 11;
    public static final int DPM_NSRM_VENDOR_TRIGGER_STATE_EVT   = 12;
    public static final int DPM_NSRM_WLAN_P2P_STATE_EVT         = 13;

    // NsrmPollTimer interval timers
    public static final int TIMERTIME = 500;
    /**
     * Timer.schedule(task, delay, period) runs the first poll TIMERTIME (500) ms after scheduling
     * and then with a fixed delay of TIMERPERIOD (5000) ms between runs.
     */
    public static final int TIMERPERIOD = 5000;

    /**
     * Applied only to mFilter3, the emergency cell broadcast filter.
     */
    private static final int INTENT_FILTER_PRIORITY_HIGH = 999;

    /**
     * Values compared with IDeviceIdleController.getIdleStateDetailed(); only IDLE (4) and
     * IDLE_MAINTENANCE (5) enable the doze trigger.
     */
    private static final int DOZE_SM_STATE_ACTIVE = 0;
    private static final int DOZE_SM_STATE_INACTIVE = 1;
    private static final int DOZE_SM_STATE_IDLE_PENDING = 2;
    private static final int DOZE_SM_STATE_SENSING = 3;
    private static final int DOZE_SM_STATE_IDLE = 4;
    private static final int DOZE_SM_STATE_IDLE_MAINTENANCE = 5;

    /**
     * Context used for receivers, system services and DpmApi; mDpm receives every request built in
     * sendNsrmState.
     */
    private Context mContext;
    private DpmService mDpm;
    private IntentFilter mFilter1;
    private IntentFilter mFilter2;
    private IntentFilter mFilter3;

    private LocationManager mLocManager;
    /**
     * In each pair the plain field is the latest reading and the _shadow field is the last value
     * handled; a change is reported only while they differ.
     */
    private boolean microphoneMuted, microphoneMuted_shadow;
    private boolean musicActive, musicActive_shadow;
    private boolean wiredHeadsetOn, wiredHeadsetOn_shadow;
    private boolean speakerOn, speakerOn_shadow;
    private boolean gpsOn, gpsOn_shadow;
    private boolean usbConnected, usbConnected_shadow;
    /**
     * HDMI keeps no shadow, so every HDMI broadcast is reported even when the state did not
     * change.
     */
    private boolean hdmiConnected;
    private boolean bluetoothConnected, bluetoothConnected_shadow;
    /**
     * Serves as its own shadow: the P2P branch reports only on a change of connection.
     */
    private boolean wifip2pOn;

    /**
     * asInterface yields null when the "deviceidle" service is not found, and the doze branch then
     * returns early.
     */
    private IDeviceIdleController dic = null;
    private DpmApi dpmApi = null;
    /**
     * Left null when createDozeTrigger fails, which also turns doze broadcasts into no-ops.
     */
    private DpmApi.DpmNsrmTrigger dozeTrigger = null;

    /**
     * A cancelled java.util.Timer cannot take new tasks, so a time or date change replaces it with
     * a new instance instead of rescheduling it. The timer task runs pollBackgroundEvents on the
     * Timer's own thread.
     */
    private Timer NsrmPollTimer = new Timer();

    /*
     * Broadcast receiver for handling NSRM event
     */
    BroadcastReceiver mIntentReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Cancels the running poll and restarts it with the same timings, so the next poll
            // comes 500 ms after the time or date change.
            if (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_DATE_CHANGED)) {
                NsrmPollTimer.cancel();
                NsrmPollTimer = new Timer();
                NsrmPollTimer.schedule(new TimerTask() {
                    public void run() {
                        pollBackgroundEvents();
                    }
                }, TIMERTIME, TIMERPERIOD);
            } else if (action.equals(Telephony.Sms.Intents.SMS_EMERGENCY_CB_RECEIVED_ACTION)) {
                // Only the on state is ever reported for an emergency alert; the class sends no
                // matching off.
                sendNsrmState(DPM_NSRM_EMERGENCY_ALERT_STATE_EVT, Nsrm_EVENT_STATE_ON);
            } else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                Bundle extras = intent.getExtras();
                if (extras == null) return;
                // A missing "state" extra reads as 0 and is reported as unplugged. This path skips
                // the shadow check and leaves wiredHeadsetOn alone, so the poll reports its own
                // AudioManager reading separately.
                int headsetplug = extras.getInt("state");
                sendNsrmState(DPM_NSRM_HEADSET_STATE_EVT, (headsetplug != 0));
            } else if (action.equals("android.intent.action.HDMI_PLUGGED")) {
                // A missing extra defaults to false and is reported as disconnected.
                hdmiConnected = intent.getBooleanExtra("state", false);
                sendNsrmState(DPM_NSRM_HDMI_STATE_EVT, hdmiConnected);
            } else if(action.equals(UsbManager.ACTION_USB_STATE)){
                Bundle extras = intent.getExtras();
                if (extras == null) return;
                // Bundle.getBoolean returns false when the key is absent. The event is sent only
                // when the value differs from usbConnected_shadow.
                usbConnected = extras.getBoolean(UsbManager.USB_CONNECTED);
                if(usbConnected != usbConnected_shadow){
                    sendNsrmState(DPM_NSRM_USB_STATE_EVT, usbConnected);
                    usbConnected_shadow = usbConnected;
                }
            } else if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
                Bundle extras = intent.getExtras();
                if (extras == null) return;
                // A missing extra reads as 0. Any value other than STATE_CONNECTED, including
                // connecting and disconnecting, counts as disconnected.
                int connectionState = extras.getInt(BluetoothAdapter.EXTRA_CONNECTION_STATE);
                if (connectionState == BluetoothAdapter.STATE_CONNECTED)
                    bluetoothConnected = true;
                else
                    bluetoothConnected = false;
                if (bluetoothConnected != bluetoothConnected_shadow) {
                    // The sent state is the same boolean just stored in bluetoothConnected.
                    sendNsrmState(DPM_NSRM_BLUETOOTH_STATE_EVT, connectionState == BluetoothAdapter.STATE_CONNECTED);
                    bluetoothConnected_shadow = bluetoothConnected;
                }
            } else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
                Bundle extras = intent.getExtras();
                if (extras == null) return;
                // Only STATE_OFF is handled: it reports disconnected with no shadow check, even if
                // false was already sent, and resets both fields. Other adapter states are
                // ignored.
                int adapterState = extras.getInt(BluetoothAdapter.EXTRA_STATE);
                if(adapterState == BluetoothAdapter.STATE_OFF){
                    sendNsrmState(DPM_NSRM_BLUETOOTH_STATE_EVT, false);
                    bluetoothConnected = false;
                    bluetoothConnected_shadow = bluetoothConnected;
                }
            } else if (action.equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)) {
                // Only connected and not-connected edges are reported; a broadcast without network
                // info is dropped.
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                if (networkInfo == null) return;
                if (networkInfo.isConnected()) {
                    if (!wifip2pOn) {
                        wifip2pOn = true;
                        sendNsrmState(DPM_NSRM_WLAN_P2P_STATE_EVT, true);
                    }
                } else {
                    if (wifip2pOn) {
                        wifip2pOn = false;
                        sendNsrmState(DPM_NSRM_WLAN_P2P_STATE_EVT, false);
                    }
                }
            } else if (action.equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)) {
                // the doze trigger is missing if it could not be created
                if (dic == null || dozeTrigger == null) {
                    return;
                }
                try {
                    // The detailed idle state is read over binder and can throw RemoteException.
                    // For example, 4 enables the trigger, while 2 or any unlisted value reaches
                    // the default and disables it.
                    int dicState = dic.getIdleStateDetailed();
                    DpmMsg.logi(SUB_TYPE, "doze detailed state: " + dicState);

                    switch (dicState) {
                        case DOZE_SM_STATE_IDLE:
                        case DOZE_SM_STATE_IDLE_MAINTENANCE:
                            dozeTrigger.enable();
                            break;
                        case DOZE_SM_STATE_ACTIVE:
                        case DOZE_SM_STATE_INACTIVE:
                        case DOZE_SM_STATE_IDLE_PENDING:
                        case DOZE_SM_STATE_SENSING:
                        default:
                            dozeTrigger.disable();
                            break;
                    }
                } catch (DpmApiException ex) {
                    // On either failure the trigger keeps its previous enable state.
                    DpmMsg.logw(SUB_TYPE, "could not enable/disable dozeVendor trigger" + ex);
                } catch (RemoteException rex) {
                    DpmMsg.logw(SUB_TYPE, "could not getIdleStateDetailed " + rex);
                }
            }
        }
    };

    /*
     * GPS event listener
     */
    GpsStatus.Listener mGpsListener = new GpsStatus.Listener(){
        @Override
        public void onGpsStatusChanged(int event) {
            DpmMsg.logi(SUB_TYPE, "onGpsStatusChanged: " + event);
            switch (event) {
                case GpsStatus.GPS_EVENT_STARTED:
                // A satellite status update also counts as on, so GPS already running when the
                // listener was added reads as on at the first update. Other events, such as a
                // first fix, leave gpsOn unchanged.
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    gpsOn = true;
                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    gpsOn = false;
                    break;
                default:
                    DpmMsg.logi(SUB_TYPE, "onGpsStatusChanged unhandled event: " + event);
                    break;
            }
            // Repeated satellite updates keep gpsOn true and send nothing after the first report.
            if (gpsOn != gpsOn_shadow) {
                sendNsrmState(DPM_NSRM_GPS_STATE_EVT, gpsOn);
                gpsOn_shadow = gpsOn;
            }
        }
    };

    /*
     * Create NsrmEventHandler
     * @param aContext context for registering.
     * @param dpm the instance of service
     */
    public DpmNsrmBackgroundEventHdlr(Context aContext, DpmService dpm) {
        // Fields must be set before initialize, which registers receivers that use mContext and
        // mDpm.
        mContext = aContext;
        mDpm = dpm;
        initialize();
    }

    /*
     * Initialize
     */
    private void initialize(){
        // Looked up before the receivers are registered, so a doze broadcast arriving early still
        // finds dic set.
        dic = IDeviceIdleController.Stub.asInterface(ServiceManager.getService("deviceidle"));

        mFilter1 = new IntentFilter();
        mFilter1.addAction(Intent.ACTION_SCREEN_ON);
        mFilter1.addAction(Intent.ACTION_SCREEN_OFF);
        mFilter1.addAction(Intent.ACTION_HEADSET_PLUG);
        mFilter1.addAction(UsbManager.ACTION_USB_STATE);
        mFilter1.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        mFilter1.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mFilter1.addAction(Intent.ACTION_TIME_CHANGED);
        mFilter1.addAction(Intent.ACTION_DATE_CHANGED);
        mFilter1.addAction("android.intent.action.HDMI_PLUGGED");
        mFilter1.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        mFilter1.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);

        // Without a Handler argument, onReceive runs on the main thread, while polling runs on the
        // Timer thread.
        mContext.registerReceiver(mIntentReceiver, mFilter1);

        mFilter3 = new IntentFilter();
        mFilter3.setPriority(INTENT_FILTER_PRIORITY_HIGH);
        mFilter3.addAction(Telephony.Sms.Intents.SMS_EMERGENCY_CB_RECEIVED_ACTION);
        // The same receiver is registered a second time with its own filter so that only the
        // emergency action gets the high priority.
        mContext.registerReceiver(mIntentReceiver, mFilter3);

        // Microphone starts as muted; the other readings start off, so the first real reading that
        // is on produces a report.
        microphoneMuted = Nsrm_EVENT_STATE_ON;
        microphoneMuted_shadow = Nsrm_EVENT_STATE_ON;
        musicActive = Nsrm_EVENT_STATE_OFF;
        musicActive_shadow = Nsrm_EVENT_STATE_OFF;
        wiredHeadsetOn = Nsrm_EVENT_STATE_OFF;
        wiredHeadsetOn_shadow = Nsrm_EVENT_STATE_OFF;
        speakerOn = Nsrm_EVENT_STATE_OFF;
        speakerOn_shadow = Nsrm_EVENT_STATE_OFF;
        gpsOn = Nsrm_EVENT_STATE_OFF;
        gpsOn_shadow = Nsrm_EVENT_STATE_OFF;
        bluetoothConnected = Nsrm_EVENT_STATE_OFF;
        bluetoothConnected_shadow = Nsrm_EVENT_STATE_OFF;
        wifip2pOn = Nsrm_EVENT_STATE_OFF;

        mLocManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // GPS changes reach mGpsListener from here on; gpsOn stays false until an event arrives.
        mLocManager.addGpsStatusListener(mGpsListener);

        // First poll 500 ms from now, then every 5000 ms.
        NsrmPollTimer.schedule(new TimerTask() {
            public void run() {
                pollBackgroundEvents();
            }
        }, TIMERTIME, TIMERPERIOD);

        // handle state for sticky intents of usb
        Intent usbIntent = mContext.registerReceiver(null, new IntentFilter(UsbManager.ACTION_USB_STATE));
        if (usbIntent != null) {
            Bundle extras = usbIntent.getExtras();
            if (extras == null) return;
            usbConnected = extras.getBoolean(UsbManager.USB_CONNECTED);
            // The shadow starts false, so a cable already connected gives one USB on report and a
            // disconnected one gives none.
            if (usbConnected != usbConnected_shadow) {
                sendNsrmState(DPM_NSRM_USB_STATE_EVT, usbConnected);
                usbConnected_shadow = usbConnected;
            }
        }

        createDozeTrigger();
    }

    /*
     * Create vendor trigger for doze VendorTrigger
     */
    private void createDozeTrigger() {
        try {
            // Any exception from building DpmApi or the trigger is caught, leaving dozeTrigger
            // null.
            dpmApi = new DpmApi(mContext);
            dozeTrigger = dpmApi.getNsrmTrigger("DOZE_NSRM_COEX", DpmApi.DpmNsrmTriggerType.DPM_VENDOR_TRIGGER);
        } catch (Exception ex) {
            DpmMsg.logw(SUB_TYPE, "could not create doze Vendor trigger" + ex);
        }
    }

    /*
     * Send the state to DPM server
     * @param type the event type
     * @param state the state of event
     */
    private void sendNsrmState(int type, boolean state) {
        // request code for reporting an NSRM state
        DpmRequest rr = DpmRequest.obtain(DpmService.DPM_S_NOTIFY_NSRM_BKG_EVT_STATE_CHG);

        // When no request can be obtained the event is only logged. Callers still update their
        // shadows, so the change is not sent again unless recoverNSRMEventStates runs.
        if (rr == null) {
            DpmMsg.logw(SUB_TYPE, "sendNsrmState: rr=NULL");
            return;
        }
        // The payload is three ints: a leading 2, the event type and the state as 1 or 0. For
        // example, USB connected writes 2, 3, 1.
        rr.mp.writeInt(2);
        rr.mp.writeInt(type);
        rr.mp.writeInt(state ? 1 : 0);
        DpmMsg.logi(SUB_TYPE, "sendNsrmState: type:" + type + " state:" + state);
        mDpm.send(rr);
    }

    /*
     * Polling for background events, using audio manager for BG checking
     */
    private void pollBackgroundEvents() {
        // Looked up on every poll and used only for the music and wired headset readings.
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        // Counts as speaker on when any of these ten streams is active at this moment (0 ms
        // look-back). For example, a ringing call alone sets speakerOn true.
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
            speakerOn = Nsrm_EVENT_STATE_ON;
        } else
            speakerOn = Nsrm_EVENT_STATE_OFF;

        musicActive = audioManager.isMusicActive();
        wiredHeadsetOn = audioManager.isWiredHeadsetOn();

        // All three readings are compared with their shadows before any shadow is updated, so each
        // can send at most one event per poll.
        if (musicActive_shadow != musicActive) {
            sendNsrmState(DPM_NSRM_MUSIC_ACTIVE_STATE_EVT, musicActive);
        }

        if (wiredHeadsetOn != wiredHeadsetOn_shadow) {
            sendNsrmState(DPM_NSRM_HEADSET_STATE_EVT, wiredHeadsetOn);
        }

        if (speakerOn != speakerOn_shadow) {
            sendNsrmState(DPM_NSRM_SPEAKER_STATE_EVT, speakerOn);
        }

        // Shadows are updated whether or not the send succeeded, so one poll reports a given
        // change once.
        microphoneMuted_shadow = microphoneMuted;
        musicActive_shadow = musicActive;
        wiredHeadsetOn_shadow = wiredHeadsetOn;
        speakerOn_shadow = speakerOn;
    }

    /*
     * Resend the current event states
     */
    protected void recoverNSRMEventStates() {
        // Sends eight events from the stored fields regardless of shadows, for example gpsOn true
        // sends 2, 2, 1. Emergency alerts and the doze trigger are not included.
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
