/*
 * Feeds device events into the service and checks the message each one makes it send to dpmd. The
 * events are broadcasts, audio manager state, GPS status and FLP power reports, and the device
 * idle state. The int constants are event types that appear as the second field of
 * NSRM_BKG_EVT_STATE_CHG messages, whose fields are 2, the type and the state.
 */
package com.cysara.dpm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.location.GpsStatus;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.cysara.location.sdk.IZatManager;
import com.cysara.location.sdk.IZatTestService;
import com.cysara.stubs.dpmd.Dpmd;
import com.cysara.stubs.host.StandInAudioSystem;
import com.cysara.stubs.host.StandInLocationManager;
import com.cysara.stubs.host.StandInServiceManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs 9 and 13 to 20: what the device tells the service. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * GPS is reported as 2, headset as 4 and so on; these are the values the service puts in
     * background event messages.
     */
    private static final int GPS = 2;
    private static final int USB = 3;
    private static final int HEADSET = 4;
    private static final int BLUETOOTH = 5;
    private static final int MUSIC = 6;
    private static final int HDMI = 8;
    private static final int SPEAKER = 10;
    private static final int EMERGENCY_ALERT = 11;
    private static final int WLAN_P2P = 13;

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Each broadcast is followed by Host.idle with no added time before the next one is sent.
     */
    private static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        Host.idle(Duration.ZERO);
    }

    /**
     * For example, a plugged-in headset is expected as 2, 4, 1.
     */
    private static void expectState(Dpmd dpmd, int type, int state) throws Exception {
        assertEquals(List.of(2, type, state), Host.expect(dpmd, Dpmd.NSRM_BKG_EVT_STATE_CHG).fields);
    }

    /**
     * The package name travels in a package: URI and the uid as EXTRA_UID.
     */
    private static Intent packageIntent(String action, String name, int uid) {
        return new Intent(action, Uri.parse("package:" + name)).putExtra(Intent.EXTRA_UID, uid);
    }

    @Test
    public void packageChangesAreSentWithTheirAction() throws Exception {
        Dpmd dpmd = Host.started();

        broadcast(packageIntent(Intent.ACTION_PACKAGE_ADDED, "com.example.new", 10200));
        broadcast(packageIntent(Intent.ACTION_PACKAGE_REMOVED, "com.example.old", 10201));
        broadcast(packageIntent(Intent.ACTION_PACKAGE_REPLACED, "com.example.app", 10202));

        // The first field is the change: 0 for added, 1 for removed, 2 for replaced. Then come an
        // entry count of 1 and the name and uid.
        assertEquals(List.of(0, 1, "com.example.new", 10200),
                Host.expect(dpmd, Dpmd.APP_INFO_LIST_CHG).fields);
        assertEquals(List.of(1, 1, "com.example.old", 10201),
                Host.expect(dpmd, Dpmd.APP_INFO_LIST_CHG).fields);
        assertEquals(List.of(2, 1, "com.example.app", 10202),
                Host.expect(dpmd, Dpmd.APP_INFO_LIST_CHG).fields);
    }

    @Test
    public void screenOnAndOffAreSent() throws Exception {
        Dpmd dpmd = Host.started();

        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));

        // Screen off arrives as 1, 0 and screen on as 1, 1, in the order the broadcasts were sent.
        assertEquals(List.of(1, 0), Host.expect(dpmd, Dpmd.SCREEN_STATE_CHG).fields);
        assertEquals(List.of(1, 1), Host.expect(dpmd, Dpmd.SCREEN_STATE_CHG).fields);
    }

    @Test
    public void wifiStateIsSentWithTheLinkAndAccessPoint() throws Exception {
        Dpmd dpmd = Host.started();
        // The link has a link-local IPv6, an IPv4 and a global IPv6 address. Only the IPv4 and the
        // global IPv6 are expected, each followed by the interface name.
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("wlan0");
        link.addLinkAddress(new LinkAddress("fe80::1/64"));
        link.addLinkAddress(new LinkAddress("192.168.1.20/24"));
        link.addLinkAddress(new LinkAddress("2001:db8::20/64"));
        WifiInfo wifi = new WifiInfo.Builder().setRssi(-61).setSsid("HomeNet".getBytes())
                .setBssid("00:11:22:33:44:55").build();

        broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra("networkInfo", ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED))
                .putExtra("linkProperties", link)
                .putExtra("wifiInfo", wifi));

        // The soft AP state is read from the same WifiManager, so the expected value matches
        // whatever the host reports.
        int softAp = ((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).getWifiApState();
        // The host's InetAddress writes IPv6 addresses in full.
        assertEquals(List.of(21, NetworkInfo.State.CONNECTED.ordinal(), softAp, -61, "HomeNet",
                "00:11:22:33:44:55", "192.168.1.20", "wlan0", "2001:db8:0:0:0:0:0:20", "wlan0"),
                Host.expect(dpmd, Dpmd.WLAN_STATE_CHG).fields);
    }

    /**
     * Builds a connected mobile data broadcast. Its link has an IPv6 address on rmnet0 and a
     * stacked clat4 link with an IPv4 address.
     */
    private static Intent dataState(String apnType) {
        LinkProperties clat = new LinkProperties();
        clat.setInterfaceName("clat4");
        clat.addLinkAddress(new LinkAddress("192.0.0.4/32"));
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("rmnet0");
        link.addLinkAddress(new LinkAddress("2001:db8:1::5/64"));
        link.addStackedLink(clat);
        return new Intent("android.intent.action.ANY_DATA_STATE").putExtra("state", "CONNECTED")
                .putExtra("apnType", apnType).putExtra("linkProperties", link);
    }

    @Test
    public void mobileDataStateIsSentForTheDefaultApnOnly() throws Exception {
        Dpmd dpmd = Host.started();
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperator("310260");
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);

        // The mms broadcast must send nothing; only the default APN gives a WWAN message.
        broadcast(dataState("mms"));
        broadcast(dataState("default"));

        // The fields are the mobile type, the connected state, LTE, two zeros, the stacked link's
        // IPv4 address and name, the IPv6 address and base interface, and then the operator's
        // MCC/MNC.
        assertEquals(List.of(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED.ordinal(),
                TelephonyManager.NETWORK_TYPE_LTE, 0, 0, "192.0.0.4", "clat4", "2001:db8:1:0:0:0:0:5",
                "rmnet0", "310260"), Host.expect(dpmd, Dpmd.WWAN_STATE_CHG).fields);
        Host.expectNone(dpmd, Dpmd.WWAN_STATE_CHG);
    }

    /**
     * availableArray lists the interfaces that can tether, and activeArray the ones in use.
     */
    private static Intent tethering(String... active) {
        return new Intent("android.net.conn.TETHER_STATE_CHANGED")
                .putStringArrayListExtra("availableArray", new ArrayList<>(List.of("wlan0", "rndis0")))
                .putStringArrayListExtra("activeArray", new ArrayList<>(List.of(active)))
                .putStringArrayListExtra("erroredArray", new ArrayList<>());
    }

    @Test
    public void tetheringIsOnWhileATetherableInterfaceIsActive() throws Exception {
        Dpmd dpmd = Host.started();

        // eth7 is active but not among the available interfaces, so it reports 0. rndis0 then
        // reports 1, and an empty active list reports 0.
        broadcast(tethering("eth7"));
        broadcast(tethering("rndis0"));
        broadcast(tethering());

        assertEquals(List.of(1, 0), Host.expect(dpmd, Dpmd.TETHERING_STATE_CHG).fields);
        assertEquals(List.of(1, 1), Host.expect(dpmd, Dpmd.TETHERING_STATE_CHG).fields);
        assertEquals(List.of(1, 0), Host.expect(dpmd, Dpmd.TETHERING_STATE_CHG).fields);
    }

    private static NetworkInfo p2p(boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, 13, 0, true, connected
                ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /**
     * Headset sends every plug event, even a repeat. USB, Bluetooth connection and P2P send only
     * on a change. The adapter turning off reports Bluetooth 0, and the emergency broadcast
     * reports 1.
     */
    @Test
    public void backgroundBroadcastsAreSentOnAChange() throws Exception {
        Dpmd dpmd = Host.started();

        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        broadcast(new Intent(Intent.ACTION_HDMI_PLUGGED).putExtra("state", true));
        broadcast(new Intent(UsbManager.ACTION_USB_STATE).putExtra("connected", true));
        broadcast(new Intent(UsbManager.ACTION_USB_STATE).putExtra("connected", true));
        broadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED));
        broadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED));
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, p2p(true)));
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, p2p(true)));
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, p2p(false)));
        broadcast(new Intent("android.provider.Telephony.SMS_EMERGENCY_CB_RECEIVED"));

        expectState(dpmd, HEADSET, 1);
        expectState(dpmd, HEADSET, 1);
        expectState(dpmd, HDMI, 1);
        expectState(dpmd, USB, 1);
        expectState(dpmd, BLUETOOTH, 1);
        expectState(dpmd, BLUETOOTH, 0);
        expectState(dpmd, WLAN_P2P, 1);
        expectState(dpmd, WLAN_P2P, 0);
        expectState(dpmd, EMERGENCY_ALERT, 1);
        // No further event is queued, so the repeated USB, Bluetooth and P2P broadcasts were
        // dropped.
        Host.expectNone(dpmd, Dpmd.NSRM_BKG_EVT_STATE_CHG);
    }

    @Test
    public void audioPollReportsChangesAndRestartsOnATimeChange() throws Exception {
        Dpmd dpmd = Host.started();
        AudioManager am = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // The poll reports active music, the wired headset and the active ring stream as MUSIC,
        // HEADSET and SPEAKER events.
        shadowOf(am).setIsMusicActive(true);
        am.setWiredHeadsetOn(true);
        StandInAudioSystem.setStreamActive(AudioSystem.STREAM_RING, true);

        expectState(dpmd, MUSIC, 1);
        expectState(dpmd, HEADSET, 1);
        expectState(dpmd, SPEAKER, 1);

        shadowOf(am).setIsMusicActive(false);
        // The time change restarts the polling timer, so the music stopping must show up within
        // the 1500 ms wait.
        broadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        // The restarted poll runs half a second later, well before the old period would end.
        assertEquals(List.of(2, MUSIC, 0), dpmd.await(m -> m.id == Dpmd.NSRM_BKG_EVT_STATE_CHG,
                1500).fields);
    }

    @Test
    public void gpsIsOnWhileTheEngineOrFlpIsOn() throws Exception {
        Dpmd dpmd = Host.started();
        StandInLocationManager gps = Shadow.extract(app().getSystemService(Context.LOCATION_SERVICE));
        IZatTestService flp = IZatManager.getInstance(app()).connectTestService();

        // GPS counts as on from GPS_EVENT_STARTED and stays on after GPS_EVENT_STOPPED while FLP
        // reports a nonzero maximum power. Satellite status sends nothing. FLP at 0 then sends GPS
        // 0.
        gps.sendGpsStatus(GpsStatus.GPS_EVENT_STARTED);
        gps.sendGpsStatus(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        flp.reportMaxPowerAllocated(12.5);
        gps.sendGpsStatus(GpsStatus.GPS_EVENT_STOPPED);
        expectState(dpmd, GPS, 1);
        Host.expectNone(dpmd, Dpmd.NSRM_BKG_EVT_STATE_CHG);

        flp.reportMaxPowerAllocated(0);
        expectState(dpmd, GPS, 0);
    }

    @Test
    public void dozeSwitchesTheDozeTrigger() throws Exception {
        Dpmd dpmd = Host.started();
        Intent idleChanged = new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);

        // Idle state 5 sets the doze trigger and sends the combined vendor state 1. State 6 sends
        // nothing because the combined state does not change. State 2 clears the trigger and sends
        // 0.
        StandInServiceManager.setIdleState(5);
        broadcast(idleChanged);
        assertEquals(List.of(1, 1), Host.expect(dpmd, Dpmd.VENDOR_TRIGGER_STATE_CHG).fields);
        StandInServiceManager.setIdleState(6);
        broadcast(idleChanged);
        Host.expectNone(dpmd, Dpmd.VENDOR_TRIGGER_STATE_CHG);
        StandInServiceManager.setIdleState(2);
        broadcast(idleChanged);
        assertEquals(List.of(1, 0), Host.expect(dpmd, Dpmd.VENDOR_TRIGGER_STATE_CHG).fields);
    }
}
