/*
 * Watches device events and reports each change to DpmService as an NSRM background event, written
 * as type plus on/off. Broadcasts reach mIntentReceiver, which the constructor registers. Boot
 * completion adds a GPS status listener, starts a timer that polls audio state every 5 seconds and
 * reads the current USB state. For most states a value/shadow pair is kept: an event is sent only
 * when the new value differs from its shadow, and then the shadow is updated. Headset-plug, HDMI
 * and emergency broadcasts are forwarded each time they arrive. recoverNSRMEventStates resends
 * eight cached values without comparing them.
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

import java.util.Timer;
import java.util.TimerTask;

public class DpmNsrmBackgroundEventHdlr
{
    private static final String SUB_TYPE = "DPM:NSRM";
    private static final boolean DBG     = false;

    /**
     * Boolean aliases for the state argument of sendNsrmState, which writes them as 1 and 0.
     */
    public static final boolean Nsrm_EVENT_STATE_ON  = true;
    public static final boolean Nsrm_EVENT_STATE_OFF = false;

    /**
     * Event type ids from 0 to 13, written as the second int of each message.
     */
    public static final int DPM_NSRM_WWAN_DATA_CONN_STATE_EVT       = 0;
    public static final int DPM_NSRM_SCREEN_STATE_EVT               = 1;
    public static final int DPM_NSRM_GPS_STATE_EVT                  = 2;
    public static final int DPM_NSRM_USB_STATE_EVT                  = 3;
    public static final int DPM_NSRM_HEADSET_STATE_EVT              = 4;
    public static final int DPM_NSRM_BLUETOOTH_STATE_EVT            = 5;
    public static final int DPM_NSRM_MUSIC_ACTIVE_STATE_EVT         = 6;
    public static final int DPM_NSRM_MICROPHONE_MUTE_STATE_EVT      = 7;
    public static final int DPM_NSRM_HDMI_STATE_EVT                 = 8;
    public static final int DPM_NSRM_WLAN_STATE_EVT                 = 9;
    public static final int DPM_NSRM_SPEAKER_STATE_EVT              = 10;
    public static final int DPM_NSRM_EMERGENCY_ALERT_STATE_EVT      = 11;
    public static final int DPM_NSRM_VENDOR_TRIGGER_STATE_EVT       = 12;
    public static final int DPM_NSRM_WLAN_P2P_STATE_EVT             = 13;

    /**
     * Timer values in milliseconds: first poll after 500 ms, then one every 5000 ms.
     */
    public static final int TIMERTIME                               = 500;
    public static final int TIMERPERIOD                             = 5000;

    /**
     * Applied only to the filter for the emergency broadcast.
     */
    private static final int INTENT_FILTER_PRIORITY_HIGH = 999;

    private IntentFilter mFilter1;
    private IntentFilter mFilter2;
    private IntentFilter mFilter3;
    private Context mContext;
    private LocationManager mLocManager;
    private DpmService mDpm;

    /**
     * No shadow field; its own value is the last P2P state sent.
     */
    private boolean wifip2pOn;
    private boolean bluetoothConnected;
    /**
     * Each _shadow field holds the last value reported for its state, so the next check can tell
     * whether it changed.
     */
    private boolean bluetoothConnected_shadow;
    private boolean microphoneMuted;
    private boolean microphoneMuted_shadow;
    private boolean musicActive;
    private boolean musicActive_shadow;
    private boolean wiredHeadsetOn;
    private boolean wiredHeadsetOn_shadow;
    private boolean speakerOn;
    private boolean speakerOn_shadow;
    private boolean gpsOn;
    private boolean gpsOn_shadow;
    private boolean usbConnected;
    private boolean usbConnected_shadow;

    /**
     * Set from the HDMI broadcast; it is only resent, never compared, so no shadow is kept.
     */
    private boolean hdmiConnected;

    /**
     * Replaced rather than rescheduled after cancel, because a cancelled java.util.Timer throws
     * IllegalStateException on schedule.
     */
    private Timer NsrmPollTimer = new Timer();

    BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // A time or date change cancels the running timer and starts a new poll cycle; this
            // also starts polling if boot completion has not yet arrived.
            if ((action.equals(Intent.ACTION_TIME_CHANGED)) ||
                (action.equals(Intent.ACTION_DATE_CHANGED))) {
                NsrmPollTimer.cancel();
                NsrmPollTimer = new Timer();
                NsrmPollTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        pollBackgroundEvents();
                    }
                }, TIMERTIME, TIMERPERIOD);
            }
            else if (action.equals("android.provider.Telephony.SMS_EMERGENCY_CB_RECEIVED")) {
                // Only ON is ever sent for emergency alerts; no OFF is sent here.
                sendNsrmState(DPM_NSRM_EMERGENCY_ALERT_STATE_EVT, Nsrm_EVENT_STATE_ON);
            }
            else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                // The GPS listener is added only here, so GPS changes are not seen before boot
                // completion.
                mLocManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                mLocManager.addGpsStatusListener(mGpsListener);
                NsrmPollTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        pollBackgroundEvents();
                    }
                }, TIMERTIME, TIMERPERIOD);

                /*Initialize the USB connection status*/
                Intent intentUSB = mContext.registerReceiver(null,
                                        new IntentFilter("android.hardware.usb.action.USB_STATE"));

                // registerReceiver with a null receiver returns the last sticky USB_STATE intent,
                // or null if there is none.
                if (intentUSB != null) {
                    Bundle extras = intentUSB.getExtras();
                    // Returning here ends onReceive; the polling has already been scheduled above.
                    if (extras == null) return;

                    usbConnected = extras.getBoolean("connected");

                    if(usbConnected != usbConnected_shadow) {
                         sendNsrmState(DPM_NSRM_USB_STATE_EVT, usbConnected);
                         usbConnected_shadow = usbConnected;
                    }
                }
            }
            else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                Bundle extras = intent.getExtras();
                if (extras == null) return;
                int headphonesConnected = extras.getInt("state");
                // Any nonzero "state" counts as connected. It is sent on every broadcast, and
                // wiredHeadsetOn is not updated here, so the next poll may report the headset
                // again.
                sendNsrmState(DPM_NSRM_HEADSET_STATE_EVT, headphonesConnected != 0);
            }
            else if (action.equals(Intent.ACTION_HDMI_PLUGGED)) {
               // A missing extra reads as false, which reports HDMI as disconnected.
               hdmiConnected = intent.getBooleanExtra("state", false);
                sendNsrmState(DPM_NSRM_HDMI_STATE_EVT, hdmiConnected);
            }
            else if (action.equals(UsbManager.ACTION_USB_STATE)) {
                Bundle extras = intent.getExtras();
                if (extras == null) return;

                usbConnected = extras.getBoolean("connected");

                if(usbConnected != usbConnected_shadow) {
                     sendNsrmState(DPM_NSRM_USB_STATE_EVT, usbConnected);
                     usbConnected_shadow = usbConnected;
                }
            }
            else if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
                Bundle extras = intent.getExtras();
                if (extras == null) return;

                int connectionState = extras.getInt(BluetoothAdapter.EXTRA_CONNECTION_STATE);
                // Only STATE_CONNECTED counts as connected; connecting or disconnecting both
                // become false.
                bluetoothConnected = (connectionState == BluetoothAdapter.STATE_CONNECTED);

                if(bluetoothConnected != bluetoothConnected_shadow) {
                     sendNsrmState(DPM_NSRM_BLUETOOTH_STATE_EVT, (connectionState == BluetoothAdapter.STATE_CONNECTED));
                     bluetoothConnected_shadow = bluetoothConnected;
                }
            }
            else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                Bundle extras = intent.getExtras();
                if (extras == null) return;

                int adapterState = extras.getInt(BluetoothAdapter.EXTRA_STATE);

                // Adapter off always sends false, even if false was already reported, and syncs
                // the shadow so a later connect is seen as a change.
                if(adapterState == BluetoothAdapter.STATE_OFF) {
                    sendNsrmState(DPM_NSRM_BLUETOOTH_STATE_EVT, false);
                    bluetoothConnected = false;
                    bluetoothConnected_shadow = bluetoothConnected;
                }
            }else if (action.equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)){
                // Events are sent only on transitions: connected while off sends true,
                // disconnected while on sends false.
                NetworkInfo networkInfo = intent
                     .getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                if(networkInfo == null) { return; }
                  if (networkInfo.isConnected()) {
                    if (!wifip2pOn) {
                       wifip2pOn = true;
                        sendNsrmState(DPM_NSRM_WLAN_P2P_STATE_EVT, true);
                   }
                 } else if (wifip2pOn) {
                        wifip2pOn = false;
                        sendNsrmState(DPM_NSRM_WLAN_P2P_STATE_EVT, false);
                 }
          }
         }
      };


    //GPS listener, tracks whether GPS is running
    GpsStatus.Listener mGpsListener = new GpsStatus.Listener() {
         @Override
         public void onGpsStatusChanged(int event) {
             // Started, first-fix and satellite-status events mean on, and stopped means off; any
             // other event leaves gpsOn as it was, so the check below sends nothing.
             switch (event) {
                 case GpsStatus.GPS_EVENT_STARTED:
                 case GpsStatus.GPS_EVENT_FIRST_FIX:
                 case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                     gpsOn = true;
                     break;
                 case GpsStatus.GPS_EVENT_STOPPED:
                     gpsOn = false;
                     break;
             }

             if(gpsOn != gpsOn_shadow) {
                  sendNsrmState(DPM_NSRM_GPS_STATE_EVT, gpsOn);
                  gpsOn_shadow = gpsOn;
             }
         }
    };

    public DpmNsrmBackgroundEventHdlr(Context context, DpmService dpm) {
        mContext = context;
        mDpm     = dpm;

        // Receivers are registered during construction, so broadcasts can arrive as soon as the
        // constructor returns.
        initialize();
    }

    private void initialize() {
        // Setup onto the external intent received
        mFilter1 = new IntentFilter();

        mFilter1.addAction(Intent.ACTION_BOOT_COMPLETED);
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


        // Registered at default priority; the emergency action uses a separate high-priority
        // filter.
        mContext.registerReceiver(mIntentReceiver, mFilter1);

        // Setup to listen on emergency alerts
        mFilter3  = new IntentFilter();
        mFilter3.setPriority(INTENT_FILTER_PRIORITY_HIGH);
        mFilter3.addAction("android.provider.Telephony.SMS_EMERGENCY_CB_RECEIVED");

        mContext.registerReceiver(mIntentReceiver, mFilter3);

        // Starting values with matching shadows, so the first poll reports only what differs from
        // them, e.g. music already playing gives true against false and sends event 6.
        microphoneMuted = true;
        microphoneMuted_shadow = microphoneMuted;

        musicActive = false;
        musicActive_shadow = musicActive;

        wiredHeadsetOn = false;
        wiredHeadsetOn_shadow = wiredHeadsetOn;

        speakerOn = false;
        speakerOn_shadow = speakerOn;

        gpsOn = false;
        gpsOn_shadow = gpsOn;

        bluetoothConnected = false;
        bluetoothConnected_shadow = bluetoothConnected;
        wifip2pOn = false;
    }

    /**
     * Message layout is a count of 2, then the type, then 0 or 1; a USB connect becomes 2, 3, 1.
     */
    private void sendNsrmState(int type, boolean state){
        DpmRequest rr = DpmRequest.obtain(DpmService.DPM_S_NOTIFY_NSRM_BKG_EVT_STATE_CHG);
        // When no request can be obtained, the event is dropped with a warning, but callers still
        // update their shadows, so it is not resent until the state changes again.
        if (rr == null) {
            DpmMsg.logw(SUB_TYPE, "sendNsrmState: rr=NULL");
            return;
        }
        rr.mp.writeInt(2);
        rr.mp.writeInt(type);
        rr.mp.writeInt(state ? 1 : 0);
        DpmMsg.logi(SUB_TYPE, "sendNsrmState: type:" + type + " state:" + state);
        mDpm.send(rr);
    }

    /**
     * Runs on the Timer thread every 5000 ms after boot completion or a time or date change.
     */
    private void pollBackgroundEvents() {
        /* Speaker counts as on while any audio stream is active
        */
        AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        // The speaker counts as on if any of these ten streams is active; the second argument, 0,
        // is the look-back time in milliseconds.
        if(AudioSystem.isStreamActive(AudioSystem.STREAM_VOICE_CALL, 0) ||
           AudioSystem.isStreamActive(AudioSystem.STREAM_SYSTEM, 0)     ||
           AudioSystem.isStreamActive(AudioSystem.STREAM_RING, 0)       ||
           AudioSystem.isStreamActive(AudioSystem.STREAM_MUSIC, 0)      ||
           AudioSystem.isStreamActive(AudioSystem.STREAM_ALARM, 0)      ||
           AudioSystem.isStreamActive(AudioSystem.STREAM_NOTIFICATION, 0)      ||
           AudioSystem.isStreamActive(AudioSystem.STREAM_BLUETOOTH_SCO, 0) ||
           AudioSystem.isStreamActive(AudioSystem.STREAM_SYSTEM_ENFORCED, 0) ||
           AudioSystem.isStreamActive(AudioSystem.STREAM_DTMF, 0) ||
           AudioSystem.isStreamActive(AudioSystem.STREAM_TTS, 0)) {
            speakerOn = true;
        }
        else speakerOn = false;

        musicActive = audioManager.isMusicActive();
        wiredHeadsetOn = audioManager.isWiredHeadsetOn();

        // Each state is compared against its shadow from the previous poll; unchanged states send
        // nothing.
        if(musicActive_shadow != musicActive) {
            sendNsrmState(DPM_NSRM_MUSIC_ACTIVE_STATE_EVT, musicActive);
        }

        if(wiredHeadsetOn != wiredHeadsetOn_shadow) {
            sendNsrmState(DPM_NSRM_HEADSET_STATE_EVT, wiredHeadsetOn);
        }

        if(speakerOn != speakerOn_shadow) {
            sendNsrmState(DPM_NSRM_SPEAKER_STATE_EVT, speakerOn);
        }

        // Shadows are updated only after all comparisons, so each change found in this poll is
        // sent once and the next poll compares against these values.
        microphoneMuted_shadow = microphoneMuted;
        musicActive_shadow = musicActive;
        wiredHeadsetOn_shadow = wiredHeadsetOn;
        speakerOn_shadow = speakerOn;
    }

    /**
     * Sends all eight states whatever their shadows hold; usbConnected stays false until boot
     * completion or a USB broadcast sets it.
     */
    protected void recoverNSRMEventStates(){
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
