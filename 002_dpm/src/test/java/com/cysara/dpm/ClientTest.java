/*
 * Calls the registered service directly through Host.service() and through DpmApi. Each test
 * checks the return codes and the messages a Dpmd object receives afterwards. 1000 is the success
 * result throughout, and the negative codes are checked one by one. Some tests also read the
 * SQLite file the service writes and the sticky broadcast it sends.
 */
package com.cysara.dpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.RemoteException;

import com.cysara.dpmapi.DpmApi;
import com.cysara.dpmapi.DpmApiException;
import com.cysara.stubs.dpmd.Dpmd;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowSystemProperties;

/** Jobs 2 to 7: callers of the registered service and of DpmApi. */
@RunWith(RobolectricTestRunner.class)
public class ClientTest {
    /**
     * Feature id for the policy and trigger calls. An id of 2 gets -3 from the policy calls and -4
     * from the trigger calls.
     */
    private static final int NSRM = 1;

    /**
     * Reads one column of every row in a table of the NSRM config database. A SQL expression can
     * stand in for the column. The name is joined into the query text, so only constants from the
     * test belong there.
     */
    private static List<String> column(String table, String column) {
        List<String> values = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase("/data/dpm/nsrm/nsrmConfig.db", null,
                SQLiteDatabase.OPEN_READONLY);
                Cursor c = db.rawQuery("SELECT " + column + " FROM " + table, null)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    /**
     * registerReceiver with a null receiver returns the last sticky broadcast that matches the
     * filter, or null if there is none. A non-null result therefore means the preference-changed
     * broadcast has been sent.
     */
    private static Intent preferenceChanged() {
        return RuntimeEnvironment.getApplication().registerReceiver(null,
                new IntentFilter(DpmService.DPM_PREFERENCE_CHANGED_ACTION));
    }

    /**
     * With NSRM on, the version comes from the parser (200). Overriding persist.dpm.feature to 8
     * makes the same call return -4.
     */
    @Test
    public void policyVersionIsTheParsersForNsrmOnly() throws Exception {
        Host.started();
        IDpmService service = Host.service();
        assertEquals(200, service.getPolicyVersion(NSRM));
        assertEquals(-3, service.getPolicyVersion(2));
        ShadowSystemProperties.override("persist.dpm.feature", "8");
        assertEquals(-4, service.getPolicyVersion(NSRM));
    }

    @Test
    public void updatePolicyStoresTheFileAndRefreshesDpmd() throws Exception {
        Dpmd dpmd = Host.started();
        // Host.policy takes search and replacement pairs. Here the gate open time 30 becomes 45,
        // and an empty exclusion list becomes an inclusion list with one app and one MCC/MNC port
        // entry.
        String file = Host.policy("<GateOpenTime>30<", "<GateOpenTime>45<",
                "<AppList Type=\"EXCLUSION\"></AppList>",
                "<AppList Type=\"INCLUSION\"><AppName>com.example.mail</AppName></AppList>"
                        + "<MCC_MNC value=\"310260\"><port value=\"5228\" NTO=\"600\"/></MCC_MNC>");

        assertEquals(1000, Host.service().updatePolicy(NSRM, file));

        Host.expect(dpmd, Dpmd.REFRESH_NSRM_CONFIG);
        // The values reach dpmd asynchronously, so the test polls. A topen of 45 shows that the
        // edited file arrived, while opMode stays 0.
        Host.until(() -> dpmd.policy() != null && "45".equals(dpmd.policy().get("topen")));
        assertEquals("0", dpmd.policy().get("opMode"));
        // The file is stored as one row per app name and one row per port, for example 310260 5228
        // 600 for mccmnc, port and NTO.
        assertEquals(List.of("com.example.mail"), column("nsrmAppsList", "appName"));
        assertEquals(List.of("310260 5228 600"),
                column("nsrmNTOs", "mccmnc || ' ' || port || ' ' || nto"));
    }

    /**
     * While the refresh stays unanswered, a second update returns -2. Once dpmd answers, a retry
     * returns 1000.
     */
    @Test
    public void updatePolicyIsBusyUntilDpmdAnswersTheRefresh() throws Exception {
        Dpmd dpmd = Host.started();
        IDpmService service = Host.service();
        String file = Host.policy();
        // dpmd's answer to the start's REFRESH is handled before its next request is.
        dpmd.send(18);
        Host.expect(dpmd, Dpmd.RUNNING_APP_LIST);
        // hold(true) stops dpmd from answering, so the refresh sent by the first update stays
        // pending.
        dpmd.hold(true);
        assertEquals(1000, service.updatePolicy(NSRM, file));
        Host.expect(dpmd, Dpmd.REFRESH_NSRM_CONFIG);
        assertEquals(-2, service.updatePolicy(NSRM, file));

        dpmd.hold(false);
        // until keeps polling, so the retry may see -2 several times before dpmd's answer is
        // handled.
        Host.until(() -> {
            try {
                return service.updatePolicy(NSRM, file) == 1000;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void updatePolicyRefusesBadRequestsAndFiles() throws Exception {
        Dpmd dpmd = Host.started();
        IDpmService service = Host.service();
        String valid = Host.policy();

        // A path of 1025 characters (5 + 1020) gets -7, even for the system uid.
        assertEquals(-7, service.updatePolicy(NSRM, "/tmp/" + "p".repeat(1020)));
        // For uid 10001, a path in the service's own directory gets -6. So does a path that climbs
        // with .. into /system.
        ShadowBinder.setCallingUid(10001);
        assertEquals(-6, service.updatePolicy(NSRM, "/data/dpm/nsrm/NsrmConfiguration.xml"));
        assertEquals(-6, service.updatePolicy(NSRM, "/tmp/../system/etc/dpm/nsrm/x.xml"));
        ShadowBinder.setCallingUid(1000);
        // One byte over 50 KiB, which is 51201 bytes, gets -5.
        Path large = Files.createTempFile("large", ".xml");
        Files.write(large, new byte[50 * 1024 + 1]);
        assertEquals(-5, service.updatePolicy(NSRM, large.toString()));
        assertEquals(-3, service.updatePolicy(2, valid));
        // The remaining cases: a missing file gets -1, and version 3.0 in place of 2.0 gets -8. A
        // file without its closing tag, without MinThr, or with the mode word changed gets -3.
        assertEquals(-1, service.updatePolicy(NSRM, "/tmp/missing-policy.xml"));
        assertEquals(-8, service.updatePolicy(NSRM, Host.policy("2.0", "3.0")));
        assertEquals(-3, service.updatePolicy(NSRM, Host.policy("</NsrmPolicy>", "")));
        assertEquals(-3, service.updatePolicy(NSRM, Host.policy("<MinThr>5</MinThr>", "")));
        assertEquals(-3, service.updatePolicy(NSRM, Host.policy("Conservative", "Careful")));
        ShadowSystemProperties.override("persist.dpm.feature", "8");
        assertEquals(-4, service.updatePolicy(NSRM, valid));
        // None of the refused calls may send a refresh to dpmd.
        Host.expectNone(dpmd, Dpmd.REFRESH_NSRM_CONFIG);
    }

    @Test
    public void updatePolicyStoresDefaultsForOutOfRangeLearningValues() throws Exception {
        Dpmd dpmd = Host.started();
        // GoodThr 11, TConnect 0 and DNsrmEnable 2 are out of range and come back as 1, 14400 and
        // 0. MinThr 7 is kept as given.
        String file = Host.policy("<GoodThr>1.0<", "<GoodThr>11<", "<TConnect>14400<",
                "<TConnect>0<", "<MinThr>5<", "<MinThr>7<", "<DNsrmEnable>0<", "<DNsrmEnable>2<");

        assertEquals(1000, Host.service().updatePolicy(NSRM, file));

        Host.expect(dpmd, Dpmd.REFRESH_NSRM_CONFIG);
        // Waiting for minThr 7 proves the new file has arrived before the replaced values are
        // checked.
        Host.until(() -> "7".equals(dpmd.policy().get("minThr")));
        assertEquals("1", dpmd.policy().get("goodThr"));
        assertEquals("14400", dpmd.policy().get("tConnect"));
        assertEquals("0", dpmd.policy().get("dNsrmEnable"));
    }

    /**
     * Lets one helper drive get and set methods of different shapes; the get lambdas ignore their
     * argument.
     */
    private interface Call {
        int apply(int value) throws RemoteException;
    }

    /** Set goes to dpmd, dpmd's answer is what get returns and what the broadcast carries. */
    private static void featureStateGoesThroughDpmd(int feature, int extraFeature, Call get,
            Call set, String otherFeatureOnly) throws Exception {
        Dpmd dpmd = Host.started();
        // Before any set, get returns the state dpmd reported for this feature at start.
        assertEquals(dpmd.featureState(feature), get.apply(0));

        assertEquals(1000, set.apply(1));

        // The set is sent as SET_FEATURE_STATUS with the fields 2, the feature id and the new
        // value.
        assertEquals(List.of(2, feature, 1), Host.expect(dpmd, Dpmd.SET_FEATURE_STATUS).fields);
        Host.until(() -> preferenceChanged() != null);
        assertEquals(1, get.apply(0));
        Intent changed = preferenceChanged();
        assertEquals(extraFeature, changed.getIntExtra(DpmService.EXTRA_FEATURE_ID, 0));
        assertEquals(1, changed.getIntExtra(DpmService.EXTRA_PARAMETER_VALUE, 0));
        // Setting the value already held still returns 1000 but sends nothing to dpmd.
        assertEquals(1000, set.apply(1));
        Host.expectNone(dpmd, Dpmd.SET_FEATURE_STATUS);
        // After persist.dpm.feature is overridden to otherFeatureOnly, both set and get return -4.
        ShadowSystemProperties.override("persist.dpm.feature", otherFeatureOnly);
        assertEquals(-4, set.apply(2));
        assertEquals(-4, get.apply(0));
    }

    @Test
    public void nsrmStateGoesThroughDpmdAndIsBroadcast() throws Exception {
        IDpmService service = Host.service();
        // NSRM is feature 3 in dpmd messages and EXTRA_NSRM_FEATURE in the broadcast. The value 8
        // makes its calls return -4.
        featureStateGoesThroughDpmd(3, DpmService.EXTRA_NSRM_FEATURE, v -> service.getNSRMEnabled(),
                service::setNSRMEnabled, "8");
    }

    @Test
    public void tcmStateGoesThroughDpmdAndIsBroadcast() throws Exception {
        IDpmService service = Host.service();
        // TCM is feature 4 in dpmd messages and EXTRA_TCM_FEATURE in the broadcast. The value 4
        // makes its calls return -4.
        featureStateGoesThroughDpmd(4, DpmService.EXTRA_TCM_FEATURE,
                v -> service.getTCMFeatureEnabled(), service::setTCMFeature, "4");
    }

    /**
     * dpmd gets only the combined state of all enabled triggers. Enabling the first sends 1.
     * Enabling the second and disabling the first send nothing, since the combined state stays 1.
     * Disabling the second sends 0.
     */
    @Test
    public void vendorTriggersSendTheCombinedStateWhenItChanges() throws Exception {
        Dpmd dpmd = Host.started();
        IDpmService service = Host.service();
        int first = service.createTrigger("first", 1, new Binder());
        int second = service.createTrigger("second", 1, new Binder());
        // Ids are positive and handed out in order.
        assertTrue(first > 0 && second == first + 1);

        assertEquals(1000, service.enable(1, first));
        assertEquals(List.of(1, 1), Host.expect(dpmd, Dpmd.VENDOR_TRIGGER_STATE_CHG).fields);
        assertEquals(1, service.getStatus(1));
        assertEquals(1000, service.enable(1, second));
        assertEquals(1000, service.disable(1, first));
        Host.expectNone(dpmd, Dpmd.VENDOR_TRIGGER_STATE_CHG);
        assertEquals(1000, service.disable(1, second));
        assertEquals(List.of(1, 0), Host.expect(dpmd, Dpmd.VENDOR_TRIGGER_STATE_CHG).fields);
        assertEquals(0, service.getStatus(1));

        // Deleting a disabled trigger sends nothing, while deleting the last enabled trigger sends
        // 0. A deleted id then gets -1 from enable and from a second delete.
        assertEquals(1000, service.deleteTrigger(1, first));
        Host.expectNone(dpmd, Dpmd.VENDOR_TRIGGER_STATE_CHG);
        assertEquals(-1, service.enable(1, first));
        assertEquals(1000, service.enable(1, second));
        assertEquals(List.of(1, 1), Host.expect(dpmd, Dpmd.VENDOR_TRIGGER_STATE_CHG).fields);
        assertEquals(1000, service.deleteTrigger(1, second));
        assertEquals(List.of(1, 0), Host.expect(dpmd, Dpmd.VENDOR_TRIGGER_STATE_CHG).fields);
        assertEquals(-1, service.deleteTrigger(1, second));

        // Type 2 gets -4 from every trigger call.
        assertEquals(-4, service.createTrigger("other", 2, new Binder()));
        assertEquals(-4, service.enable(2, second));
        assertEquals(-4, service.disable(2, second));
        assertEquals(-4, service.getStatus(2));
        assertEquals(-4, service.deleteTrigger(2, second));
    }

    /** A creator in another process: the token reports that process's death. */
    private static final class RemoteToken extends Binder {
        /**
         * linkToDeath only records the recipient, so the test can call binderDied itself.
         */
        DeathRecipient mRecipient;

        @Override
        public void linkToDeath(DeathRecipient recipient, int flags) {
            mRecipient = recipient;
        }
    }

    @Test
    public void triggerIsDeletedWhenItsCreatorDies() throws Exception {
        Dpmd dpmd = Host.started();
        IDpmService service = Host.service();
        RemoteToken token = new RemoteToken();
        int id = service.createTrigger("remote", 1, token);
        service.enable(1, id);
        Host.expect(dpmd, Dpmd.VENDOR_TRIGGER_STATE_CHG);

        // Firing the recipient deletes the enabled trigger, so 0 goes to dpmd and its id is
        // unknown afterwards.
        token.mRecipient.binderDied();

        assertEquals(List.of(1, 0), Host.expect(dpmd, Dpmd.VENDOR_TRIGGER_STATE_CHG).fields);
        assertEquals(-1, service.enable(1, id));
    }

    @Test
    public void dpmApiTriggerEnablesAndDisablesThroughTheService() throws Exception {
        Dpmd dpmd = Host.started();
        DpmApi api = new DpmApi(RuntimeEnvironment.getApplication());
        // The probe trigger shows the next id, which the client's trigger receives. This lets the
        // test delete that trigger from the service side.
        int next = Host.service().createTrigger("probe", 1, new Binder()) + 1;
        DpmApi.DpmNsrmTrigger trigger = api.getNsrmTrigger("client",
                DpmApi.DpmNsrmTriggerType.DPM_VENDOR_TRIGGER);

        trigger.enable();
        assertEquals(List.of(1, 1), Host.expect(dpmd, Dpmd.VENDOR_TRIGGER_STATE_CHG).fields);
        trigger.disable();
        assertEquals(List.of(1, 0), Host.expect(dpmd, Dpmd.VENDOR_TRIGGER_STATE_CHG).fields);

        Host.service().deleteTrigger(1, next);
        // After the deletion, the service refuses enable with a negative code, so the client
        // throws.
        assertThrows(DpmApiException.class, trigger::enable);
    }

    @Test
    public void dpmApiRefusesATriggerPastTheMaximum() throws Exception {
        Host.started();
        IDpmService service = Host.service();
        DpmApi api = new DpmApi(RuntimeEnvironment.getApplication());
        List<Integer> created = new ArrayList<>();
        int id;
        // Creates triggers until the service refuses; at the limit it returns -12.
        while ((id = service.createTrigger("filler", 1, new Binder())) > 0) {
            created.add(id);
        }
        assertEquals(-12, id);

        // At the limit, getNsrmTrigger turns the negative id into an exception.
        assertThrows(DpmApiException.class,
                () -> api.getNsrmTrigger("client", DpmApi.DpmNsrmTriggerType.DPM_VENDOR_TRIGGER));
        // Deletes every filler trigger the loop created.
        for (int created1 : created) {
            service.deleteTrigger(1, created1);
        }
    }
}
