/*
 * Plays dpmd's side of the socket. A Dpmd object sends requests such as 1, 8, 18 and 19,
 * acknowledges a serial, or drops its connection. Each test then checks the service's answer
 * messages, its blocked-uid calls to the power and alarm managers, or the rows it writes to the
 * NSRM database. The split-list tests read messages until every expected entry has arrived, and
 * they require more than one message.
 */
package com.cysara.dpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import com.cysara.stubs.dpmd.Dpmd;
import com.cysara.stubs.host.StandInServiceManager;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/** Jobs 8, 10, 11, 12 and 21: what dpmd asks of the service. */
@RunWith(RobolectricTestRunner.class)
public class DpmdJobsTest {
    /**
     * Action codes sent as the first field of learned info messages.
     */
    private static final int ADD = 0;
    private static final int REMOVE = 1;
    private static final int REPLACE = 2;

    /**
     * enabled false lets a test check that disabled packages are left out.
     */
    private static PackageInfo install(String name, int uid, boolean enabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.uid = uid;
        info.applicationInfo.enabled = enabled;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return info;
    }

    @Test
    public void appListRequestSendsTheEnabledPackagesInSeveralMessages() throws Exception {
        Dpmd dpmd = Host.started();
        Map<String, Integer> expected = new TreeMap<>();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (PackageInfo p : pm.getInstalledPackages(0)) {
            expected.put(p.packageName, p.applicationInfo.uid);
        }
        // 120 packages with long names make the list too big for one message.
        for (int i = 0; i < 120; i++) {
            String name = "com.example.installed.application.number" + i;
            install(name, 10100 + i, true);
            expected.put(name, 10100 + i);
        }
        install("com.example.disabled", 10099, false);

        dpmd.send(1);

        Map<String, Integer> sent = new TreeMap<>();
        int messages = 0;
        // Each message holds action 0, a count n and then n name and uid pairs, so its size is 2 +
        // 2n.
        while (sent.size() < expected.size()) {
            List<Object> f = Host.expect(dpmd, Dpmd.APP_INFO_LIST_CHG).fields;
            messages++;
            assertEquals(0, f.get(0));
            assertEquals(f.size(), 2 + 2 * (Integer) f.get(1));
            for (int i = 2; i < f.size(); i += 2) {
                sent.put((String) f.get(i), (Integer) f.get(i + 1));
            }
        }
        assertTrue(messages > 1);
        assertEquals(expected, sent);
        // The disabled package produced no extra message, and the map comparison shows it was left
        // out.
        Host.expectNone(dpmd, Dpmd.APP_INFO_LIST_CHG);
    }

    @Test
    public void blockedUidReachesThePowerAndAlarmManagers() throws Exception {
        Dpmd dpmd = Host.started();

        // Request 8 carries a uid and a flag, where 1 blocks and 0 unblocks. Each goes to the
        // power manager and then to the alarm manager.
        dpmd.send(8, 10077, 1);
        dpmd.send(8, 10078, 0);

        Host.until(() -> StandInServiceManager.blockedUidCalls().size() == 4);
        assertEquals(List.of("power 10077 true", "alarm 10077 true", "power 10078 false",
                "alarm 10078 false"), StandInServiceManager.blockedUidCalls());
        // A running-app request sent afterwards is still answered.
        dpmd.send(18);
        Host.expect(dpmd, Dpmd.RUNNING_APP_LIST);
    }

    private static ActivityManager.RunningAppProcessInfo process(String name, int pid, int uid) {
        ActivityManager.RunningAppProcessInfo info =
                new ActivityManager.RunningAppProcessInfo(name, pid, null);
        info.uid = uid;
        return info;
    }

    @Test
    public void runningAppsRequestSendsAppProcessesWithTheirAge() throws Exception {
        Dpmd dpmd = Host.started();
        // Sets SystemClock.elapsedRealtime to the host's /proc/uptime, so the age of this JVM's
        // own pid comes out near the JVM's uptime.
        long uptimeMillis = (long) (Double.parseDouble(
                Files.readString(Path.of("/proc/uptime")).split(" ")[0]) * 1000);
        ShadowSystemClock.advanceBy(
                Duration.ofMillis(uptimeMillis - SystemClock.elapsedRealtime()));
        int pid = (int) ProcessHandle.current().pid();
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Only the app process with a live pid is expected. The uid 0 and uid 1000 entries and the
        // one with pid Integer.MAX_VALUE must not appear.
        shadowOf(am).setProcesses(List.of(process("com.example.live", pid, 10050),
                process("root", pid, 0), process("system", pid, 1000),
                process("com.example.gone", Integer.MAX_VALUE, 10051)));

        dpmd.send(18);

        List<Object> f = Host.expect(dpmd, Dpmd.RUNNING_APP_LIST).fields;
        // The fields are a count of 1, then the name, uid, pid and age in seconds; the age must be
        // within 2 s of the JVM's uptime.
        assertEquals(List.of(1, "com.example.live", 10050, pid), f.subList(0, 4));
        int age = (Integer) f.get(4);
        long jvmSeconds = ManagementFactory.getRuntimeMXBean().getUptime() / 1000;
        assertTrue("age " + age + " of a JVM up " + jvmSeconds + " s",
                age >= jvmSeconds - 2 && age <= jvmSeconds + 2);
        assertEquals(5, f.size());

        // A long list is split; each message counts the entries it holds.
        List<ActivityManager.RunningAppProcessInfo> many = new ArrayList<>();
        for (int i = 0; i < 150; i++) {
            many.add(process("com.example.running.application.number" + i, pid, 10200 + i));
        }
        shadowOf(am).setProcesses(many);
        dpmd.send(18);
        Map<String, Integer> sent = new TreeMap<>();
        int messages = 0;
        while (sent.size() < many.size()) {
            f = Host.expect(dpmd, Dpmd.RUNNING_APP_LIST).fields;
            messages++;
            // Each message starts with its entry count n and holds n groups of four fields, so its
            // size is 1 + 4n.
            assertEquals(f.size(), 1 + 4 * (Integer) f.get(0));
            for (int i = 1; i < f.size(); i += 4) {
                sent.put((String) f.get(i), (Integer) f.get(i + 1));
            }
        }
        assertTrue(messages > 1);
        assertEquals(many.size(), sent.size());
        assertEquals(10200, (int) sent.get("com.example.running.application.number0"));
    }

    @Test
    public void dpmdAnswerReachesThePendingRequest() throws Exception {
        Dpmd dpmd = Host.started();

        dpmd.send(18);
        // An acknowledgement with error 5 for the request's serial must reach that request's
        // onError, which logs failed: 5. It must not be logged as an unexpected response.
        dpmd.acknowledge(Host.expect(dpmd, Dpmd.RUNNING_APP_LIST).serial, 5);

        Host.until(() -> ShadowLog.getLogsForTag("DPM").stream()
                .anyMatch(l -> l.msg.endsWith(" failed: 5")));
        assertTrue(ShadowLog.getLogsForTag("DPM").stream()
                .noneMatch(l -> l.msg.contains("Unexpected solicited response")));
    }

    /**
     * Returns each learned row, sorted by app name, as the columns from the second on joined with
     * spaces.
     */
    private static List<String> learned() {
        List<String> rows = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase("/data/dpm/nsrm/nsrmConfig.db", null,
                SQLiteDatabase.OPEN_READONLY);
                Cursor c = db.rawQuery("SELECT * FROM nsrmAppLearnedInfo ORDER BY appName", null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i < c.getColumnCount(); i++) {
                    row.append(i > 1 ? " " : "").append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /**
     * Builds a request 19 body: the action, the app name, and twelve numbers counting up from
     * base, with base + 0.5 as a double in fifth place.
     */
    private static Object[] info(int action, String app, int base) {
        return new Object[] {action, app, base, base + 1, base + 2, base + 3, base + 0.5,
                base + 4, base + 5, base + 6, base + 7, base + 8, base + 9, base + 10};
    }

    @Test
    public void learnedInfoIsAddedReplacedAndRemoved() throws Exception {
        Dpmd dpmd = Host.started();

        dpmd.send(19, info(ADD, "com.example.mail", 10));
        dpmd.send(19, info(ADD, "com.example.news", 20));
        Host.until(() -> learned().size() == 2);
        assertEquals(List.of("com.example.mail 10 11 12 13 10.5 14 15 16 17 18 19 20",
                "com.example.news 20 21 22 23 20.5 24 25 26 27 28 29 30"), learned());

        dpmd.send(19, info(REPLACE, "com.example.mail", 40));
        // Action 7 changes nothing, and REMOVE carries only the app name, so only the replaced
        // mail row is left.
        dpmd.send(19, info(7, "com.example.news", 60));
        dpmd.send(19, REMOVE, "com.example.news");
        Host.until(() -> learned().size() == 1);
        assertEquals(List.of("com.example.mail 40 41 42 43 40.5 44 45 46 47 48 49 50"), learned());
    }

    @Test
    public void afterDpmdRestartsTheServiceReconnectsAndSendsItsStateAgain() throws Exception {
        Dpmd dpmd = Host.started();

        List<Dpmd.Message> before = dpmd.received();
        // The last serial on the old connection is kept to show that serials start again.
        int lastSerial = before.get(before.size() - 1).serial;

        // The new dpmd takes over the socket's name, then the old one's connection closes.
        Dpmd restarted = new Dpmd(Path.of(System.getProperty("dpm.socket.dir")));
        dpmd.dropConnection();

        // Serials start again: the requests pending on the old connection are gone.
        assertTrue(Host.expect(restarted, Dpmd.INIT_DONE).serial < lastSerial);
        // Two GET_FEATURE_STATUS requests follow INIT_DONE.
        Host.expect(restarted, Dpmd.GET_FEATURE_STATUS);
        Host.expect(restarted, Dpmd.GET_FEATURE_STATUS);
        // After a second of idle time, the service must resend its WLAN, WWAN, screen, app list,
        // NSRM config, background event and vendor trigger state.
        Host.idle(Duration.ofSeconds(1));
        for (int id : new int[] {Dpmd.WLAN_STATE_CHG, Dpmd.WWAN_STATE_CHG, Dpmd.SCREEN_STATE_CHG,
                Dpmd.APP_INFO_LIST_CHG, Dpmd.REFRESH_NSRM_CONFIG, Dpmd.NSRM_BKG_EVT_STATE_CHG,
                Dpmd.VENDOR_TRIGGER_STATE_CHG}) {
            Host.expect(restarted, id);
        }
    }
}
