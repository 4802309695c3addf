/*
 * Loads the NSRM policy from an XML file, checks it, and stores the resulting settings in a
 * private SQLite database that also keeps per-app learned records. The constructor opens the
 * database and creates its tables, and initialize then loads the policy. updateConfig calls
 * parseNsrmFile, which checks the tree and picks the first Nsrm element whose Version matches 2.0.
 * parseNsrmConfig then fills an NsrmConfigData, and updateNsrmDb replaces the contents of three
 * tables with it. parseNsrmFile leaves the chosen element in nsrmNode, and when the source file
 * was not the data path, updateDefaultConfigFile writes that element back to the data path.
 */
package com.cysara.dpm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DpmNsrmConfigParser {
    /**
     * Package-visible, and also serves as the log tag for every message this class emits.
     */
    static final String SUB_TYPE = "DPM:NSRM:PLCY";
    private static final String TAG = SUB_TYPE;
    /**
     * Primary policy path: initialize tries it first, and updateDefaultConfigFile writes its
     * output here.
     */
    private static final String nsrmConfigFileLoc = "/data/dpm/nsrm/NsrmConfiguration.xml";
    /**
     * Fallback policy path: initialize uses it when the primary file is absent or fails, and
     * updateDefaultConfigFile also uses it as the template whose root element wraps the copied
     * Nsrm node.
     */
    private static final String nsrmConfigFbFileLoc = "/system/etc/dpm/nsrm/NsrmConfiguration.xml";
    /**
     * The fields down to EAQSRDT reject the whole configuration when out of range, while the
     * threshold and timing fields from GoodThr on fall back to their defaults instead.
     */
    private static final int NSRM_DEFAULT_TOPEN_TIME = 30;
    private static final int NSRM_DEFAULT_TSYNC_TIME = 1200;
    private static final int NSRM_UPPER_LIMIT_TOPEN_TIME = 86400;
    private static final int NSRM_UPPER_LIMIT_TSYNC_TIME = 86400;
    private static final int NSRM_UPPER_LIMIT_NTO_TIME = 86400;
    /**
     * Upper bound for port attributes (largest 16-bit unsigned value), checked inclusively with a
     * lower bound of 0.
     */
    private static final int NSRM_MAX_UNSIGNED_SHORT_NUM = 65535;
    /**
     * Default only; the parsed EAQSRDT is range-checked against NSRM_UPPER_LIMIT_TOPEN_TIME, so
     * its ceiling is also 86400.
     */
    private static final int NSRM_DEFAULT_EAQSRDT_TIME = 60;
    /**
     * Values stored in suidMode, chosen case-insensitively from the SharedUIDMode text
     * "Conservative" or "Aggressive".
     */
    private static final int NSRM_UID_MODE_CONSERVATIVE = 0;
    private static final int NSRM_UID_MODE_AGGRESSIVE = 1;
    private static final int NSRM_DEFAULT_UID_MODE = 0;
    /**
     * Values stored in opMode, chosen case-insensitively from the AppList Type attribute
     * "INCLUSION" or "EXCLUSION".
     */
    private static final int NSRM_OP_MODE_INCLUSION = 0;
    private static final int NSRM_OP_MODE_EXCLUSION = 1;
    private static final int NSRM_DEFAULT_OP_MODE = 0;
    /**
     * Cap on AppName elements examined; any beyond the first 1024 are ignored rather than
     * rejected.
     */
    private static final int NSRM_MAX_NUM_APPS = 1024;
    /**
     * More than 10 MCC_MNC elements rejects the configuration; zero is allowed.
     */
    private static final int NSRM_MAX_MCC_MNC_ENTRIES = 10;
    /**
     * Per MCC_MNC element, more than 50 port children rejects the configuration.
     */
    private static final int NSRM_MAX_PORT_NTO_ENTRIES = 50;
    /**
     * GoodThr has no named lower limit; parseNsrmConfig passes 0 directly, giving an inclusive
     * range of 0 to 10.
     */
    private static final double NSRM_DEFAULT_GOOD_THR = 1.0;
    private static final double NSRM_UPPER_LIMIT_GOOD_THR =   10.0;
    private static final double NSRM_DEFAULT_BAD_THR = 3.0;
    private static final double NSRM_LOWER_LIMIT_BAD_THR =   1.0;
    private static final double NSRM_UPPER_LIMIT_BAD_THR =   10.0;
    private static final int NSRM_DEFAULT_CONNECT_COUNT_TIME = 14400; //4 hours
    private static final int NSRM_LOWER_LIMIT_CONNECT_COUNT_TIME = 1;
    private static final int NSRM_UPPER_LIMIT_CONNECT_COUNT_TIME = 86400;//24 hours
    private static final int NSRM_DEFAULT_DECISION_MADE_TIME = 2592000; //30 days(1month)
    private static final int NSRM_LOWER_LIMIT_DECISION_MADE_TIME = 86400;//24 hours
    private static final int NSRM_UPPER_LIMIT_DECISION_MADE_TIME = 31536000; //365 days(1year)
    private static final int NSRM_DEFAULT_MIN_THR = 5;
    private static final int NSRM_LOWER_LIMIT_MIN_THR = 0;
    private static final int NSRM_UPPER_LIMIT_MIN_THR = 100;
    private static final int NSRM_DEFAULT_MARGIN_TIME = 60; //1 mins
    private static final int NSRM_LOWER_LIMIT_MARGIN_TIME = 1;//1 sec
    private static final int NSRM_UPPER_LIMIT_MARGIN_TIME = 1800;//30 mins
    private static final int NSRM_DEFAULT_MIN_IDLE_TIME = 600; //10 mins
    private static final int NSRM_LOWER_LIMIT_MIN_IDLE_TIME = 1;//1 sec
    private static final int NSRM_UPPER_LIMIT_MIN_IDLE_TIME = 3600;//60 mins
    private static final int NSRM_DEFAULT_APP_LIST_QUERY_TIME = 300; //5 mins
    private static final int NSRM_LOWER_LIMIT_APP_LIST_QUERY_TIME = 60;//1 mins
    private static final int NSRM_UPPER_LIMIT_APP_LIST_QUERY_TIME = 3600;//60 mins
    private static final int NSRM_DEFAULT_DECISION_MADE_THRESHOLD_TIME = 432000; //5 days
    private static final int NSRM_LOWER_LIMIT_DECISION_MADE_THRESHOLD_TIME = 86400;//24 hours
    private static final int NSRM_UPPER_LIMIT_DECISION_MADE_THRESHOLD_TIME = 31536000;//365 days
    private static final double NSRM_DEFAULT_RECHECK_THR = 1.1;
    private static final double NSRM_LOWER_LIMIT_RECHECK_THR =   1.0;
    private static final double NSRM_UPPER_LIMIT_RECHECK_THR =   10.0;
    /**
     * DNsrmEnable is accepted only as 0 or 1; anything else stores this default.
     */
    private static final int NSRM_DEFAULT_APP_LEARNING_ENABLED = 0;

    /**
     * validatePolicyTree requires the document root to carry this tag name.
     */
    private static final String TAG_ROOT = "NsrmPolicy";
    private static final String TAG_NSRM = "Nsrm";
    /**
     * The Nsrm element must contain exactly one element with this tag, whose text is compared with
     * the software Version.
     */
    private static final String TAG_VERSION = "Version";
    /**
     * Absolute path, opened through Context.openOrCreateDatabase, beside the primary XML file.
     */
    static final String NSRM_CONFIG_DB_FILE = "/data/dpm/nsrm/nsrmConfig.db";
    static final String NSRM_CONFIG_PARAMS_TABLE_NAME = "nsrmConfigParams";
    static final String NSRM_APPS_LIST_TABLE_NAME = "nsrmAppsList";
    static final String NSRM_NTO_PORTS_TABLE_NAME = "nsrmNTOs";
    /**
     * createNsrmConfigDb prefixes each of these definitions with "id INTEGER PRIMARY KEY", so rows
     * get an automatically assigned id.
     */
    static final String NSRM_CONFIG_PARAMS_TABLE_COLUMNS_DEF =
            " version text, topen integer, tsyncSocketSetup integer, tsyncWrite integer,"+
            " suidMode integer, opMode integer, eaqsrdt integer, goodThr double, badThr double,"+
            " tConnect integer, tDecisionMade integer, minThr integer, tMargin integer,"+
            " tMinIdle integer, tQuery integer, tDmThreshold integer, recheckThr double,"+
            " dNsrmEnable integer";
    static final String NSRM_APPS_LIST_TABLE_COLUMNS_DEF =
            " appName text";
    static final String NSRM_NTO_PORTS_TABLE_COLUMNS_DEF =
            " mccmnc text, port integer, nto integer";
    /**
     * Order must stay in step with the VALUES list built in updateNsrmDb, since values are matched
     * to columns by position.
     */
    static final String NSRM_CONFIG_PARAMS_TABLE_COLUMNS =
            "version, topen, tsyncSocketSetup, tsyncWrite,"+
            " suidMode, opMode, eaqsrdt, goodThr, badThr,"+
            " tConnect, tDecisionMade, minThr, tMargin,"+
            " tMinIdle, tQuery, tDmThreshold, recheckThr,"+
            " dNsrmEnable";
    static final String NSRM_APPS_LIST_TABLE_COLUMNS =
            " appName";
    static final String NSRM_NTO_PORTS_TABLE_COLUMNS =
            "mccmnc, port, nto";
    /**
     * The npcc2 column is filled from the pcc2 field of NsrmAppLearnedInfoData.
     */
    static final String NSRM_APP_LEARNED_INFO_TABLE_COLUMNS_DEF =
            "appName text, uid integer, currMode integer, cc1 integer, cc2 integer, npcc2 integer,"+
            " goodCnt integer, badCnt integer, decisionMade integer, reCountCC2 integer,"+
            " dmTimestamp integer, appLearningTime1 integer, appLearningTime2 integer";
    static final String NSRM_APP_LEARNED_INFO_TABLE_NAME = "nsrmAppLearnedInfo";
    /**
     * Order must match the INSERT in updateNsrmAppLearnedInfoDb, where appName is bound as the
     * first placeholder and the rest are concatenated in this sequence.
     */
    static final String NSRM_APP_LEARNED_INFO_TABLE_COLUMNS =
            "appName, uid, currMode, cc1, cc2, npcc2,"+
                " goodCnt, badCnt, decisionMade, reCountCC2,"+
                " dmTimestamp, appLearningTime1, appLearningTime2";
    /**
     * Opened in the constructor; ismDbOpen becomes true only after all four CREATE TABLE
     * statements succeed, and the writers check it before touching the tables.
     */
    private SQLiteDatabase mDb;
    boolean ismDbOpen = false;
    /**
     * Written by parseNsrmFile for each Nsrm element it examines; after a successful parse it
     * holds the version-matched element, which updateDefaultConfigFile copies out.
     */
    Element nsrmNode;
    /**
     * One MCC_MNC entry: valueStr is either the literal "Default" or a 5 or 6 digit string kept as
     * text, and portNtoMap maps each port to its NTO value.
     */
    class MccMnc {
        private String valueStr;
        private HashMap<Integer, Integer> portNtoMap;
    }

    Context mContext;
    /**
     * Software policy version 2.0, used to select which Nsrm element of a file is parsed.
     */
    public static class Version {
        private static final int MAJOR = 2;
        private static final int MINOR = 0;
        /**
         * Yields "2.0" for MAJOR 2 and MINOR 0; this is also the version stored in the config
         * table.
         */
        public static String getString() {
            return Integer.toString(MAJOR) + "." + Integer.toString(MINOR);
        }
        /**
         * Packs the version as MAJOR*100+MINOR, so 2.0 gives 200.
         */
        public static int getInt() {
            return MAJOR * 100 + MINOR;
        }
        // Check the full version (Major, and Minor).
        public static boolean matchVersion(String inVer) {
            String [] verStrArray;
            boolean matchVerFlag = false;
            try {
                // Only the first two dot-separated parts are compared, so "2.0.1" and "2.00" both
                // match 2.0. A string with no dot does not match.
                verStrArray = inVer.split("\\.");
                // A part that is not a plain integer, such as "2.x", throws NumberFormatException;
                // the catch below logs it, and the method returns false.
                int majorIn = Integer.parseInt(verStrArray[0]);
                int minorIn = Integer.parseInt(verStrArray[1]);
                if ( majorIn == Version.MAJOR && minorIn == Version.MINOR) {
                    matchVerFlag = true;
                }
            } catch(NumberFormatException | ArrayIndexOutOfBoundsException e) {
                   DpmMsg.loge(TAG,"NumberFormatException");
                   e.printStackTrace();
            }
            return matchVerFlag;
        }
    }
    /**
     * One parse result; a fresh instance per parseNsrmFile call keeps the apps and mccMnc lists
     * from carrying entries over between loads.
     */
    private class NsrmConfigData {
        NsrmConfigData() {
           // The constructor seeds every field with its default, so updateNsrmDb always has a
           // complete row to write.
           version = Version.getString();
           tOpenTime = NSRM_DEFAULT_TOPEN_TIME;
           tSyncSocketSetupTime = NSRM_DEFAULT_TSYNC_TIME;
           tSyncSocketWriteTime = NSRM_DEFAULT_TSYNC_TIME;
           suidMode = NSRM_DEFAULT_UID_MODE;
           opMode = NSRM_DEFAULT_OP_MODE;
           eaqsrdt = NSRM_DEFAULT_EAQSRDT_TIME;
           goodThr = NSRM_DEFAULT_GOOD_THR;
           badThr = NSRM_DEFAULT_BAD_THR;
           tConnect = NSRM_DEFAULT_CONNECT_COUNT_TIME;
           tDecisionMade = NSRM_DEFAULT_DECISION_MADE_TIME;
           minThr = NSRM_DEFAULT_MIN_THR;
           tMargin = NSRM_DEFAULT_MARGIN_TIME;
           tMinIdle = NSRM_DEFAULT_MIN_IDLE_TIME;
           tQuery = NSRM_DEFAULT_APP_LIST_QUERY_TIME;
           tDmThreshold = NSRM_DEFAULT_DECISION_MADE_THRESHOLD_TIME;
           recheckThr = NSRM_DEFAULT_RECHECK_THR;
           dNsrmEnable = NSRM_DEFAULT_APP_LEARNING_ENABLED;
        }
        String version;
        int tOpenTime;
        int tSyncSocketSetupTime;
        int tSyncSocketWriteTime;
        int suidMode;
        int opMode;
        int eaqsrdt;
        double goodThr;
        double badThr;
        int tConnect;
        int tDecisionMade;
        int minThr;
        int tMargin;
        int tMinIdle;
        int tQuery;
        int tDmThreshold;
        double recheckThr;
        int dNsrmEnable;
        /**
         * Kept in document order; duplicate names are stored as separate rows.
         */
        ArrayList<String> apps = new ArrayList<String>();
        ArrayList<MccMnc> mccMnc = new ArrayList<MccMnc>();
    }

    /**
     * One row of the learned-info table, keyed by appName; as a non-static inner class it needs a
     * parser instance to construct.
     */
    public class NsrmAppLearnedInfoData {
        String appName;
        int uid;
        int currMode;
        int cc1;
        int cc2;
        /**
         * Written to the npcc2 column by both the update and insert paths.
         */
        double pcc2;
        int goodCnt;
        int badCnt;
        int decisionMade;
        int reCountCC2;
        int dmTimestamp;
        int appLearningTime1;
        int appLearningTime2;
    }

    /**
     * Counts learned-info rows with this appName. It returns false when mDb is null without
     * querying. count starts at -1, so a cursor with no row also gives false.
     */
    private boolean appExists(String app) {
        int count = -1;
        Cursor c = null;
        try {
            String query = "SELECT COUNT(*) FROM " + NSRM_APP_LEARNED_INFO_TABLE_NAME +
                    " WHERE " + "appName" + " = ?";
            if (mDb == null) {
                return false;
            }
            c = mDb.rawQuery(query, new String[] {app});
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
            return count > 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    /**
     * Replaces the whole stored configuration by deleting and re-inserting all rows of the params,
     * apps and NTO tables. It returns DPM_RET_SUCCESS, or DPM_RET_ERROR if the database is not
     * open or SQLite throws. Each execSQL runs separately, so an exception partway leaves the
     * earlier statements' changes in place.
     */
    private int updateNsrmDb(NsrmConfigData data) {

        try {
            String sql;
            if (ismDbOpen) {
                // Clearing the table first keeps it at a single params row after the insert below.
                sql = "DELETE FROM " + NSRM_CONFIG_PARAMS_TABLE_NAME;
                mDb.execSQL(sql);
                // Numbers and doubles are appended with Java string conversion, e.g. goodThr 1.0
                // becomes "1.0" and tOpenTime 30 becomes "30".
                sql = "INSERT INTO " + NSRM_CONFIG_PARAMS_TABLE_NAME +
                        "(" + NSRM_CONFIG_PARAMS_TABLE_COLUMNS + ") VALUES " +
                        "('" + data.version + "'," + data.tOpenTime + "," +
                        data.tSyncSocketSetupTime + "," + data.tSyncSocketWriteTime + "," +
                        data.suidMode + "," + data.opMode + "," +
                        data.eaqsrdt + "," + data.goodThr + "," +
                        data.badThr + "," + data.tConnect + "," +
                        data.tDecisionMade + "," + data.minThr + "," +
                        data.tMargin + "," + data.tMinIdle + "," +
                        data.tQuery + "," + data.tDmThreshold + "," +
                        data.recheckThr + "," + data.dNsrmEnable + ");";
                mDb.execSQL(sql);

                sql = "DELETE FROM " + NSRM_APPS_LIST_TABLE_NAME;
                mDb.execSQL(sql);
                // Each app name is bound as a parameter, giving one row per list entry.
                Iterator<String> appsItr = data.apps.iterator();
                while(appsItr.hasNext()) {
                    sql = "INSERT INTO " + NSRM_APPS_LIST_TABLE_NAME +
                          "(" + NSRM_APPS_LIST_TABLE_COLUMNS + ") VALUES (?);";
                    mDb.execSQL(sql, new Object[] {appsItr.next()});
                }

                sql = "DELETE FROM " + NSRM_NTO_PORTS_TABLE_NAME;
                mDb.execSQL(sql);
                // Writes one row per (MCC_MNC, port) pair. For example, "31026" with ports 80→30
                // and 443→60 gives two rows, and an entry with no ports gives none.
                for ( int i = 0; i < data.mccMnc.size(); i++) {
                     HashMap<Integer, Integer> map = data.mccMnc.get(i).portNtoMap;
                     for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
                        sql = "INSERT INTO " + NSRM_NTO_PORTS_TABLE_NAME +
                                "(" + NSRM_NTO_PORTS_TABLE_COLUMNS + ") VALUES " +
                                "('" + data.mccMnc.get(i).valueStr + "'," +
                                entry.getKey() + "," +
                                entry.getValue() + ");";
                        DpmMsg.logi(TAG,"insert"+sql);
                        mDb.execSQL(sql);
                    }
                }
                return DpmService.DPM_RET_SUCCESS;
            } else {
                DpmMsg.logw(TAG,"db is not open");
            }
        } catch(SQLiteException ex) {
            DpmMsg.logw(TAG, "Can't commit config to database. ex: " + ex.getMessage());
        }
        // Reached when the database is not open or an SQLiteException was caught above.
        return DpmService.DPM_RET_ERROR;
    }

    /**
     * Upserts one learned-info record by appName: appExists decides between updating the existing
     * rows and inserting a new one. It returns DPM_RET_ERROR when the database is closed or SQLite
     * throws.
     */
    public int updateNsrmAppLearnedInfoDb(NsrmAppLearnedInfoData data) {
        try {
            if (ismDbOpen) {
                if (appExists(data.appName)) {
                    DpmMsg.logd(TAG,"updateNsrmAppLearnedInfoDb for existing app = " + data.appName);
                    ContentValues cv = new ContentValues();
                    cv.put("uid", data.uid);
                    cv.put("currMode", data.currMode);
                    cv.put("cc1", data.cc1);
                    cv.put("cc2", data.cc2);
                    cv.put("npcc2",data.pcc2);
                    cv.put("goodCnt",data.goodCnt);
                    cv.put("badCnt",data.badCnt);
                    cv.put("decisionMade", data.decisionMade);
                    cv.put("reCountCC2", data.reCountCC2);
                    cv.put("dmTimestamp", data.dmTimestamp);
                    cv.put("appLearningTime1",data.appLearningTime1);
                    cv.put("appLearningTime2", data.appLearningTime2);
                    // Updates every row whose appName matches; appName itself is not changed.
                    mDb.update(NSRM_APP_LEARNED_INFO_TABLE_NAME, cv, "appName = ?",
                                new String[]{data.appName});
                } else {
                    DpmMsg.logd(TAG,"updateNsrmAppLearnedInfoDb for new app = " + data.appName);
                    // Only appName is bound as a parameter; the numeric fields are concatenated in
                    // NSRM_APP_LEARNED_INFO_TABLE_COLUMNS order.
                    String sql = "INSERT INTO " + NSRM_APP_LEARNED_INFO_TABLE_NAME +
                            "(" + NSRM_APP_LEARNED_INFO_TABLE_COLUMNS + ") VALUES " +
                            "(?," +
                            data.uid + "," + data.currMode + "," +
                            data.cc1 + "," + data.cc2 + "," +
                            data.pcc2 + "," + data.goodCnt + "," +
                            data.badCnt + "," + data.decisionMade + "," +
                            data.reCountCC2 + "," + data.dmTimestamp + "," +
                            data.appLearningTime1 + "," + data.appLearningTime2 + ");";
                    mDb.execSQL(sql, new Object[] {data.appName});
                }
                return DpmService.DPM_RET_SUCCESS;
            } else {
                DpmMsg.logw(TAG,"db is not open");
            }
        } catch(SQLiteException ex) {
            DpmMsg.logw(TAG, "Can't commit config to database. ex: " + ex.getMessage());
        }
        return DpmService.DPM_RET_ERROR;
    }

    /**
     * Returns true when at least one row for the app was removed, and false when none matched.
     */
    public boolean deleteNsrmAppLearnedInfo(String app) {
        DpmMsg.logd(TAG,"deleteNsrmAppLearnedInfo app = " + app);
        return mDb.delete(NSRM_APP_LEARNED_INFO_TABLE_NAME, "appName = ?", new String[]{app}) > 0;
    }

    /**
     * Opens and creates the database immediately; no policy is loaded until initialize or
     * updateConfig is called.
     */
    public DpmNsrmConfigParser(Context ctx) {
        mContext = ctx;
        ismDbOpen = false;
        createNsrmConfigDb( );
    }
    /**
     * Tries the primary file, then the fallback, and returns true once either has been parsed and
     * stored. Any exception from an attempt is printed and counted as a failure. A successful
     * fallback load also rewrites the primary file through updateConfig.
     */
    protected boolean initialize() {
        File f = new File(nsrmConfigFileLoc);
        boolean success = false;
        DpmMsg.logi(TAG,"initialize");
        // A missing primary file skips straight to the fallback without logging a failure.
        if ( f.exists() ) {
            try {
                DpmMsg.logi(TAG,"initialize config file exists");
                if (updateConfig(nsrmConfigFileLoc) == DpmService.DPM_RET_SUCCESS) {
                    DpmMsg.logi(TAG,"updateConfig success");
                    success = true;
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        if (!success) {
            // fall back to the default file
            DpmMsg.logi(TAG,"Using Fallback NsrmConfiguration.xml");
            try {
                if (updateConfig(nsrmConfigFbFileLoc) == DpmService.DPM_RET_SUCCESS) {
                    success = true;
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        return success;
    }
    /**
     * IF NOT EXISTS keeps existing tables and their rows across restarts. On an SQLiteException,
     * ismDbOpen stays false, and the writers then refuse to run.
     */
    private void createNsrmConfigDb () {
        try {
            // MODE_PRIVATE restricts the database file to this app's user; the path is absolute
            // rather than under the app's own databases directory.
            mDb = mContext.openOrCreateDatabase(NSRM_CONFIG_DB_FILE, Context.MODE_PRIVATE, null);
            String sql = "CREATE TABLE IF NOT EXISTS "+ NSRM_CONFIG_PARAMS_TABLE_NAME +
                      " (id INTEGER PRIMARY KEY, "+ NSRM_CONFIG_PARAMS_TABLE_COLUMNS_DEF + " );" ;
            mDb.execSQL(sql);
            sql = "CREATE TABLE IF NOT EXISTS "+ NSRM_APPS_LIST_TABLE_NAME +
                    " (id INTEGER PRIMARY KEY, "+ NSRM_APPS_LIST_TABLE_COLUMNS_DEF + " );" ;
            mDb.execSQL(sql);
            sql = "CREATE TABLE IF NOT EXISTS "+ NSRM_NTO_PORTS_TABLE_NAME +
                    " (id INTEGER PRIMARY KEY, "+ NSRM_NTO_PORTS_TABLE_COLUMNS_DEF + " );" ;
            mDb.execSQL(sql);
            sql = "CREATE TABLE IF NOT EXISTS "+ NSRM_APP_LEARNED_INFO_TABLE_NAME +
                    " (id INTEGER PRIMARY KEY, "+ NSRM_APP_LEARNED_INFO_TABLE_COLUMNS_DEF + " );" ;
            mDb.execSQL(sql);
            // Set only here, after every table exists, so a failure at any CREATE leaves the flag
            // false.
            ismDbOpen = true;
        } catch(SQLiteException ex) {
            DpmMsg.logw(TAG, "Can't create nsrmConfigDb ex: " + ex.getMessage());
            ismDbOpen = false;
        }
    }

    /**
     * Public entry point that returns the code from parseNsrmFile. On success from any path other
     * than the primary one, the primary file is rewritten from the matched node. The check is
     * exact string equality, so a differently spelled path to the same file also triggers the
     * rewrite.
     */
    public int updateConfig(String filenm) {
        DpmMsg.logd(TAG,"Starting NSRM parser, version: "+Version.getString());
        int retVal = DpmService.DPM_RET_ERROR;
        if ((retVal = parseNsrmFile(filenm)) == DpmService.DPM_RET_SUCCESS) {
            DpmMsg.logd(TAG,"Finished parsing NSRM Config file");
            if (!nsrmConfigFileLoc.equals(filenm)) {
                updateDefaultConfigFile(filenm);
            }
        }
        return retVal;
    }

    /**
     * Parses the fallback file as a template and empties its root element. It then places a deep
     * copy of nsrmNode inside and writes the result to the primary path. The output keeps the
     * fallback root and its attributes but holds only the chosen Nsrm element. filename is used
     * only in the log. Every exception is logged and swallowed, so updateConfig's return value is
     * unaffected.
     */
    private void updateDefaultConfigFile(String filename) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setValidating(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new File(nsrmConfigFbFileLoc));
            Element root = doc.getDocumentElement();

            if (null != nsrmNode) {
                // Removes every child, including whitespace text and comments, so only the
                // imported node remains under the root.
                while (root.getFirstChild() != null) {
                    root.removeChild(root.getFirstChild());
                }
                // nsrmNode belongs to the Document built by parseNsrmFile, so it must be imported
                // into this Document before it can be appended.
                Node copied = doc.importNode(nsrmNode, true);
                root.appendChild(copied);

                // A Transformer with no stylesheet copies the DOM unchanged to the output stream.
                Transformer tf = TransformerFactory.newInstance().newTransformer();
                DOMSource ds = new DOMSource(doc);
                StreamResult sr = new StreamResult(nsrmConfigFileLoc);
                tf.transform(ds, sr);
                DpmMsg.logd(TAG, "Restore " + filename + " to " + nsrmConfigFileLoc);
            } else {
                DpmMsg.loge(TAG, "nsrmNode is null. Not restoring default file");
            }
        } catch (ParserConfigurationException e) {
            DpmMsg.loge(TAG, "ParserConfigurationException...");
            e.printStackTrace();
        } catch (SAXException e) {
            DpmMsg.loge(TAG, "SAXException...");
            e.printStackTrace();
        } catch (TransformerConfigurationException e) {
            DpmMsg.loge(TAG, "TransformerConfigurationException...");
            e.printStackTrace();
        } catch (TransformerException e) {
            DpmMsg.loge(TAG, "TransformerException...");
            e.printStackTrace();
        } catch (Exception e) {
            DpmMsg.loge(TAG, "updateDefaultConfigFile failed");
            e.printStackTrace();
        }
    }

    /**
     * Reads each setting from descendants of elem in a fixed order and returns at the first
     * failure. Every tag must appear exactly once, except MCC_MNC, which is optional. The database
     * is written only at the final DNsrmEnable step, so any earlier return leaves the stored
     * configuration unchanged.
     */
    private int parseNsrmConfig(Element elem, NsrmConfigData configData) {
        String value;
        int ret;
        NamedNodeMap nAttr;
        NodeList list;
        Node result;

        DpmMsg.logd(TAG,"parseNsrmConfig");

        // Set the Software Version
        configData.version = Version.getString();
        DpmMsg.logd(TAG,"version = "+configData.version);

        NodeList tOpenTime = elem.getElementsByTagName("GateOpenTime");
        //no default so will throw error if it is not present
        if ( tOpenTime.getLength() == 1 ) {
            // The text of the first child is used as-is: "<GateOpenTime>30</GateOpenTime>" gives
            // "30", while " 30 " fails Integer.parseInt and is rejected.
            value = tOpenTime.item(0).getFirstChild().getNodeValue();
            if ( value != null ) {
                // Inclusive 0 to 86400, e.g. "90000" fails and its INVALID_ARGS code is returned
                // directly.
                ret = validateIntegerByRange(value, 0, NSRM_UPPER_LIMIT_TOPEN_TIME);
                if ( ret != DpmService.DPM_RET_SUCCESS) {
                    DpmMsg.logd(TAG,"Invalid GateOpenTime = "+value);
                    return ret;
                }
                // Cannot throw here, since validateIntegerByRange already parsed the same string.
                configData.tOpenTime = Integer.parseInt(value);
                DpmMsg.logd(TAG,"tOpenTime = "+ configData.tOpenTime);
            } else {
                DpmMsg.logd(TAG,"No GateOpenTime value");
                return DpmService.DPM_RET_INVALID_ARGS;
            }
        } else {
            DpmMsg.logd(TAG,"No/Many GateOpenTime tag");
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        NodeList tsyncSocketSetupTime = elem.getElementsByTagName("GateSyncSocketSetupTime");
        if ( tsyncSocketSetupTime.getLength() == 1 ) {
            value = tsyncSocketSetupTime.item(0).getFirstChild().getNodeValue();
            if ( value != null ) {
                // Setup and write times share the 0 to 86400 range held in
                // NSRM_UPPER_LIMIT_TSYNC_TIME.
                ret = validateIntegerByRange(value, 0, NSRM_UPPER_LIMIT_TSYNC_TIME);
                if ( ret != DpmService.DPM_RET_SUCCESS) {
                    DpmMsg.logd(TAG,"Invalid GateSyncSocketSetupTime = "+value);
                    return ret;
                }
                configData.tSyncSocketSetupTime = Integer.parseInt(value);
                DpmMsg.logd(TAG,"GateSyncSocketSetupTime = "+ configData.tSyncSocketSetupTime);
            } else {
                DpmMsg.logd(TAG,"No GateSyncSocketSetupTime value");
                return DpmService.DPM_RET_INVALID_ARGS;
            }
        } else {
            DpmMsg.logd(TAG,"No/Many GateSyncSocketSetupTime tag");
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        NodeList tsyncSocketWriteTime = elem.getElementsByTagName("GateSyncSocketWriteTime");
        if ( tsyncSocketWriteTime.getLength() == 1 ) {
            value = tsyncSocketWriteTime.item(0).getFirstChild().getNodeValue();
            if ( value != null ) {
                ret = validateIntegerByRange(value, 0, NSRM_UPPER_LIMIT_TSYNC_TIME);
                if ( ret != DpmService.DPM_RET_SUCCESS) {
                    DpmMsg.logd(TAG,"Invalid GateSyncSocketWriteTime = "+value);
                    return ret;
                }
                configData.tSyncSocketWriteTime = Integer.parseInt(value);
                DpmMsg.logd(TAG,"GateSyncSocketWriteTime = "+ configData.tSyncSocketWriteTime);
            } else {
                DpmMsg.logd(TAG,"No GateSyncSocketWriteTime value");
                return DpmService.DPM_RET_INVALID_ARGS;
            }
        } else {
            DpmMsg.logd(TAG,"No/Many GateSyncSocketWriteTime tag");
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        NodeList eaqsrdt = elem.getElementsByTagName("EAQSRDT");
        if ( eaqsrdt.getLength() == 1 ) {
            value = eaqsrdt.item(0).getFirstChild().getNodeValue();
            if ( value != null ) {
                // Validated against the gate-open ceiling, 0 to 86400.
                ret = validateIntegerByRange(value, 0, NSRM_UPPER_LIMIT_TOPEN_TIME);
                if ( ret != DpmService.DPM_RET_SUCCESS) {
                    DpmMsg.logd(TAG,"Invalid EAQSRDT = "+value);
                    return ret;
                }
                configData.eaqsrdt = Integer.parseInt(value);
                DpmMsg.logd(TAG,"eaqsrdt = "+ configData.eaqsrdt);
            } else {
                DpmMsg.logd(TAG,"No EAQSRDT value");
                return DpmService.DPM_RET_INVALID_ARGS;
            }
        } else {
            DpmMsg.logd(TAG,"No/Many EAQSRDT tag");
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        NodeList sharedUidMode = elem.getElementsByTagName("SharedUIDMode");
        //no default so will throw error if it is not present
        if ( sharedUidMode.getLength() == 1 ) {
            value = sharedUidMode.item(0).getFirstChild().getNodeValue();
            if ( value != null ) {
                // Matching ignores case, so "aggressive" is accepted; any other text rejects the
                // configuration.
                if ( value.equalsIgnoreCase("Conservative") ) {
                    configData.suidMode = NSRM_UID_MODE_CONSERVATIVE;
                } else if (value.equalsIgnoreCase("Aggressive")) {
                    configData.suidMode = NSRM_UID_MODE_AGGRESSIVE;
                } else {
                    DpmMsg.logd(TAG,"Invalid UID Mode = "+value);
                    DpmMsg.logw(TAG, "Invalid SharedUIDMode value");
                    return DpmService.DPM_RET_INVALID_ARGS;
                }
                DpmMsg.logd(TAG,"suidMode = "+ configData.suidMode);
            } else {
                DpmMsg.logd(TAG,"No SharedUIDMode value");
                return DpmService.DPM_RET_INVALID_ARGS;
            }
        } else {
            DpmMsg.logd(TAG,"No/Many SharedUIDMode tag");
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        NodeList appList = elem.getElementsByTagName("AppList");
        //no default so will throw error if it is not present
        if ( appList.getLength() == 1 ) {
            // AppList must carry exactly one attribute, read by the name Type. If that single
            // attribute has another name, getNamedItem yields null, and the exception surfaces
            // from parseNsrmFile as DPM_RET_ERROR.
            nAttr = ((Element)appList.item(0)).getAttributes();
            if(nAttr.getLength() == 1) {
                Node typeNode = nAttr.getNamedItem("Type");
                value = typeNode.getNodeValue();
                if ( value != null ) {
                     if ( value.equalsIgnoreCase("EXCLUSION") ) {
                          configData.opMode = NSRM_OP_MODE_EXCLUSION;
                     } else if (value.equalsIgnoreCase("INCLUSION")) {
                          configData.opMode = NSRM_OP_MODE_INCLUSION;
                     } else {
                          DpmMsg.logd(TAG,"Invalid OP Mode = "+value);
                          return DpmService.DPM_RET_INVALID_ARGS;
                     }
                     DpmMsg.logd(TAG,"opMode = "+ configData.opMode);
                } else {
                     DpmMsg.logd(TAG,"No AppList Type Attribute value");
                     return DpmService.DPM_RET_INVALID_ARGS;
                }
            } else {
                DpmMsg.logd(TAG,"No/Many AppList Type Attribute tag");
                return DpmService.DPM_RET_INVALID_ARGS;
            }
            // Considers the first 1024 AppName elements under AppList. Null or empty values are
            // skipped but still use up the cap: with 1030 elements of which 5 early ones are
            // empty, 1019 names are kept.
            list = ((Element)appList.item(0)).getElementsByTagName("AppName");
            for( int j = 0; j < min(list.getLength(), NSRM_MAX_NUM_APPS); j++ ) {
                 value = list.item(j).getChildNodes().item(0).getNodeValue();
                 if (value == null || value.length() == 0) {
                     DpmMsg.logd(TAG, "ignoring this node appName is null or empty");
                     continue;
                 }
                 configData.apps.add(value);
                 DpmMsg.logd(TAG,"appName = "+value);
            }
        } else {
            DpmMsg.logd(TAG,"No/Many AppList tag");
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        // Optional section: zero MCC_MNC elements leaves the list empty, more than 10 rejects the
        // whole configuration.
        NodeList mccMncList = elem.getElementsByTagName("MCC_MNC");
        if ( mccMncList.getLength() > NSRM_MAX_MCC_MNC_ENTRIES ) {
            DpmMsg.logd(TAG,"Too many MCC_MNC entries "+mccMncList.getLength());
            return DpmService.DPM_RET_INVALID_ARGS;
        } else if( mccMncList.getLength() >= 1 ) {
            for ( int i=0; i < mccMncList.getLength(); i++ ) {
                MccMnc newNode = new MccMnc();
                nAttr = ((Element)mccMncList.item(i)).getAttributes();
                result = nAttr.getNamedItem("value");
                newNode.valueStr = result.getNodeValue();
                // The exact, case-sensitive text "Default" bypasses the numeric and length checks.
                if ( !result.getNodeValue().equals("Default") ) {
                    // The text must parse as an int and be 5 or 6 characters long; "31026" and
                    // "310260" pass, while "3102" fails. It is stored as a string, so leading
                    // zeros are kept.
                    ret = validateInteger(result.getNodeValue());
                    if ( ret != DpmService.DPM_RET_SUCCESS) {
                          DpmMsg.logd(TAG,"Invalid MCCMNC value "+newNode.valueStr);
                          return DpmService.DPM_RET_INVALID_ARGS;
                    }

                    if ( (result.getNodeValue().length() != 6)
                          && (result.getNodeValue().length() != 5) ) {
                        DpmMsg.logd(TAG,"MCCMNC value exceeds max limit "+newNode.valueStr);
                        return DpmService.DPM_RET_INVALID_ARGS;
                     }
                }

                NodeList portList = ((Element)mccMncList.item(i)).getElementsByTagName("port");
                if ( portList.getLength() > NSRM_MAX_PORT_NTO_ENTRIES ) {
                     DpmMsg.logd(TAG,"Too many port nto entries "+portList.getLength());
                     return DpmService.DPM_RET_INVALID_ARGS;
                }
                HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
                for ( int j=0; j < portList.getLength(); j++ ) {
                    nAttr = ((Element)portList.item(j)).getAttributes();
                    result = nAttr.getNamedItem("value");
                    Node nto = nAttr.getNamedItem("NTO");
                    // Port must be 0 to 65535 inclusive and NTO 0 to 86400; a failure returns the
                    // validator's code.
                    ret = validateIntegerByRange(result.getNodeValue(), 0,
                                                  NSRM_MAX_UNSIGNED_SHORT_NUM);
                    if ( ret != DpmService.DPM_RET_SUCCESS) {
                          DpmMsg.logd(TAG,"Invalid PORT number = "+result.getNodeValue());
                          return ret;
                    }

                    ret = validateIntegerByRange(nto.getNodeValue(), 0,
                                                 NSRM_UPPER_LIMIT_NTO_TIME);
                    if ( ret != DpmService.DPM_RET_SUCCESS) {
                         DpmMsg.logd(TAG,"Invalid NTO value = "+nto.getNodeValue());
                         return ret;
                    }
                    // A repeated port overwrites the earlier entry, so two port 80 elements leave
                    // only the last NTO value.
                    map.put(Integer.parseInt(result.getNodeValue()),
                                             Integer.parseInt(nto.getNodeValue()));
                }
                newNode.portNtoMap = map;
                configData.mccMnc.add(newNode);
                // Index i is the element just appended, since each pass adds exactly one MccMnc
                // before logging.
                DpmMsg.logd(TAG,"MCCMNC = "+configData.mccMnc.get(i).valueStr);
                DpmMsg.logd(TAG,"PORT NTO map = "+configData.mccMnc.get(i).portNtoMap);
            }
        }

        // From here on, a missing or duplicate tag still rejects, but an unparsable or
        // out-of-range value stores the field's default instead.
        NodeList goodThr = elem.getElementsByTagName("GoodThr");
        //no default so will throw error if it is not present
        if ( goodThr.getLength() == 1 ) {
            value = goodThr.item(0).getFirstChild().getNodeValue();
            if ( value != null ) {
                // Inclusive 0 to 10, e.g. "12.5" or "abc" both store the default 1.0.
                ret = validateDoubleByRange(value, 0, NSRM_UPPER_LIMIT_GOOD_THR);
                if ( ret != DpmService.DPM_RET_SUCCESS) {
                    configData.goodThr = NSRM_DEFAULT_GOOD_THR;
                    DpmMsg.logd(TAG,"not in valid range: goodThr = "+value);
                } else {
                    configData.goodThr = Double.parseDouble(value);
                }
                DpmMsg.logd(TAG,"goodThr = "+ configData.goodThr);
            } else {
                DpmMsg.logd(TAG,"No goodThr found");
                return DpmService.DPM_RET_INVALID_ARGS;
            }
        } else {
            DpmMsg.logd(TAG,"No/Too many goodThr");
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        NodeList badThr = elem.getElementsByTagName("BadThr");
        //no default so will throw error if it is not present
        if ( badThr.getLength() == 1 ) {
            value = badThr.item(0).getFirstChild().getNodeValue();
            if ( value != null ) {
                // Inclusive 1 to 10, e.g. "0.5" stores the default 3.0.
                ret = validateDoubleByRange(value, NSRM_LOWER_LIMIT_BAD_THR,
                                         NSRM_UPPER_LIMIT_BAD_THR);
                if ( ret != DpmService.DPM_RET_SUCCESS) {
                    configData.badThr = NSRM_DEFAULT_BAD_THR;
                    DpmMsg.logd(TAG,"not in valid range: badThr = "+value);
                } else {
                    configData.badThr = Double.parseDouble(value);
                }
                DpmMsg.logd(TAG,"badThr = "+ configData.badThr);
            } else {
                DpmMsg.logd(TAG,"No badThr found");
                return DpmService.DPM_RET_INVALID_ARGS;
            }
        } else {
            DpmMsg.logd(TAG,"No/Too many badThr");
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        NodeList tConnect = elem.getElementsByTagName("TConnect");
        //no default so will throw error if it is not present
        if ( tConnect.getLength() == 1 ) {
            value = tConnect.item(0).getFirstChild().getNodeValue();
            if ( value != null ) {
                // Inclusive 1 to 86400; otherwise the default 14400 is stored.
                ret = validateIntegerByRange(value, NSRM_LOWER_LIMIT_CONNECT_COUNT_TIME,
                                           NSRM_UPPER_LIMIT_CONNECT_COUNT_TIME);
                if ( ret != DpmService.DPM_RET_SUCCESS) {
                    configData.tConnect = NSRM_DEFAULT_CONNECT_COUNT_TIME;
                    DpmMsg.logd(TAG,"not in valid range: tConnect = "+value);
                } else {
                    configData.tConnect = Integer.parseInt(value);
                }
                DpmMsg.logd(TAG,"tConnect = "+ configData.tConnect);
            } else {
                DpmMsg.logd(TAG,"No tConnect found");
                return DpmService.DPM_RET_INVALID_ARGS;
            }
        } else {
            DpmMsg.logd(TAG,"No/Too many tConnect");
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        NodeList tDecisionMade = elem.getElementsByTagName("TDecisionMade");
        //no default so will throw error if it is not present
        if ( tDecisionMade.getLength() == 1) {
            value = tDecisionMade.item(0).getFirstChild().getNodeValue();
            if ( value != null ) {
                // Inclusive 86400 to 31536000, e.g. "3600" stores the default 2592000.
                ret = validateIntegerByRange(value, NSRM_LOWER_LIMIT_DECISION_MADE_TIME,
                                                NSRM_UPPER_LIMIT_DECISION_MADE_TIME);
                if ( ret != DpmService.DPM_RET_SUCCESS) {
                    configData.tDecisionMade = NSRM_DEFAULT_DECISION_MADE_TIME;
                    DpmMsg.logv(TAG,"not in valid range: tDecisionMade = "+value);
                } else {
                    configData.tDecisionMade = Integer.parseInt(value);
                }
                DpmMsg.logd(TAG,"tDecisionMade = "+ configData.tDecisionMade);
            } else {
                DpmMsg.logd(TAG,"No tDecisionMade found");
                return DpmService.DPM_RET_INVALID_ARGS;
            }
        } else {
            DpmMsg.logd(TAG,"No/Too many tDecisionMade");
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        NodeList minThr = elem.getElementsByTagName("MinThr");
        //no default so will throw error if it is not present
        if ( minThr.getLength() == 1 ) {
            value = minThr.item(0).getFirstChild().getNodeValue();
            if ( value != null ) {
                // Inclusive 0 to 100; otherwise the default 5 is stored.
                ret = validateIntegerByRange(value, NSRM_LOWER_LIMIT_MIN_THR, NSRM_UPPER_LIMIT_MIN_THR);
                if ( ret != DpmService.DPM_RET_SUCCESS) {
                    configData.minThr = NSRM_DEFAULT_MIN_THR;
                } else {
                    configData.minThr = Integer.parseInt(value);
                }
                DpmMsg.logd(TAG,"minThr nodeValue= "+value);
                DpmMsg.logd(TAG,"minThr= "+ configData.minThr);
            } else {
                DpmMsg.logd(TAG,"No minThr found");
                return DpmService.DPM_RET_INVALID_ARGS;
            }
        } else {
            DpmMsg.logd(TAG,"No/Too many minThr");
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        NodeList tMargin = elem.getElementsByTagName("TMargin");
        //no default so will throw error if it is not present
        if ( tMargin.getLength() == 1 ) {
            value = tMargin.item(0).getFirstChild().getNodeValue();
            if ( value != null ) {
                // Inclusive 1 to 1800. The log below prints the raw text, which may differ from
                // the stored default.
                ret = validateIntegerByRange(value, NSRM_LOWER_LIMIT_MARGIN_TIME, NSRM_UPPER_LIMIT_MARGIN_TIME);
                if ( ret != DpmService.DPM_RET_SUCCESS) {
                    configData.tMargin = NSRM_DEFAULT_MARGIN_TIME;
                } else {
                    configData.tMargin = Integer.parseInt(value);
                }
                DpmMsg.logd(TAG,"tMargin = "+ value);
            } else {
                DpmMsg.logd(TAG,"No tMargin found");
                return DpmService.DPM_RET_INVALID_ARGS;
            }
        } else {
            DpmMsg.logd(TAG,"No/Too many tMargin");
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        NodeList tMinIdle = elem.getElementsByTagName("TMinIdle");
        //no default so will throw error if it is not present
        if ( tMinIdle.getLength() == 1 ) {
            value = tMinIdle.item(0).getFirstChild().getNodeValue();
            if ( value != null ) {
                // Inclusive 1 to 3600; otherwise the default 600 is stored.
                ret = validateIntegerByRange(value, NSRM_LOWER_LIMIT_MIN_IDLE_TIME,
                                         NSRM_UPPER_LIMIT_MIN_IDLE_TIME);
                if ( ret != DpmService.DPM_RET_SUCCESS) {
                    configData.tMinIdle = NSRM_DEFAULT_MIN_IDLE_TIME;
                } else {
                    configData.tMinIdle = Integer.parseInt(value);
                }
                DpmMsg.logd(TAG,"tMinIdle = "+ value);
            } else {
                DpmMsg.logd(TAG,"No tMinIdle found");
                return DpmService.DPM_RET_INVALID_ARGS;
            }
        } else {
            DpmMsg.logd(TAG,"No/Too many tMinIdle");
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        NodeList tQuery = elem.getElementsByTagName("TQuery");
        //no default so will throw error if it is not present
        if ( tQuery.getLength() == 1 ) {
            value = tQuery.item(0).getFirstChild().getNodeValue();
            if ( value != null ) {
                // Inclusive 60 to 3600, e.g. "30" stores the default 300.
                ret = validateIntegerByRange(value, NSRM_LOWER_LIMIT_APP_LIST_QUERY_TIME,
                                                NSRM_UPPER_LIMIT_APP_LIST_QUERY_TIME);
                if ( ret != DpmService.DPM_RET_SUCCESS) {
                    configData.tQuery = NSRM_DEFAULT_APP_LIST_QUERY_TIME;
                } else {
                    configData.tQuery = Integer.parseInt(value);
                }
                DpmMsg.logd(TAG,"tQuery = "+ value);
            } else {
                DpmMsg.logd(TAG,"No tQuery found");
                return DpmService.DPM_RET_INVALID_ARGS;
            }
        } else {
            DpmMsg.logd(TAG,"No/Too many tQuery");
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        NodeList tDmThreshold = elem.getElementsByTagName("TDmThreshold");
        //no default so will throw error if it is not present
        if ( tDmThreshold.getLength() == 1 ) {
            value = tDmThreshold.item(0).getFirstChild().getNodeValue();
            if ( value != null ) {
                // Inclusive 86400 to 31536000; otherwise the default 432000 is stored.
                ret = validateIntegerByRange(value,
                                             NSRM_LOWER_LIMIT_DECISION_MADE_THRESHOLD_TIME,
                                             NSRM_UPPER_LIMIT_DECISION_MADE_THRESHOLD_TIME);
                if ( ret != DpmService.DPM_RET_SUCCESS) {
                    configData.tDmThreshold = NSRM_DEFAULT_DECISION_MADE_THRESHOLD_TIME;
                    DpmMsg.logv(TAG,"not in valid range: tDmThreshold = "+value);
                } else {
                    configData.tDmThreshold = Integer.parseInt(value);
                }
                DpmMsg.logd(TAG,"tDmThreshold = "+ configData.tDmThreshold);
            } else {
                DpmMsg.logd(TAG,"No tDmThreshold found");
                return DpmService.DPM_RET_INVALID_ARGS;
            }
        } else {
            DpmMsg.logd(TAG,"No/Too many tDmThreshold");
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        NodeList recheckThr = elem.getElementsByTagName("RecheckThr");
        //no default so will throw error if it is not present
        if ( recheckThr.getLength() == 1 ) {
            value = recheckThr.item(0).getFirstChild().getNodeValue();
            if ( value != null ) {
                // Inclusive 1.0 to 10.0; otherwise the default 1.1 is stored.
                ret = validateDoubleByRange(value, NSRM_LOWER_LIMIT_RECHECK_THR,
                                                NSRM_UPPER_LIMIT_RECHECK_THR);
                if ( ret != DpmService.DPM_RET_SUCCESS) {
                    configData.recheckThr = NSRM_DEFAULT_RECHECK_THR;
                } else {
                    configData.recheckThr = Double.parseDouble(value);
                }
                DpmMsg.logd(TAG,"recheckThr = "+ value);
            } else {
                DpmMsg.logd(TAG,"No recheckThr found");
                return DpmService.DPM_RET_INVALID_ARGS;
            }
        } else {
            DpmMsg.logd(TAG,"No/Too many recheckThr");
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        NodeList dNsrmEnable = elem.getElementsByTagName("DNsrmEnable");
        // Same exactly-one requirement as the other tags: a missing or duplicate DNsrmEnable
        // rejects the configuration.
        if ( dNsrmEnable.getLength() == 1 ) {
            value = dNsrmEnable.item(0).getFirstChild().getNodeValue();
            if ( value != null ) {
                // Only 0 or 1 is kept, e.g. "2" stores the default 0.
                ret = validateIntegerByRange(value, 0, 1);
                if ( ret != DpmService.DPM_RET_SUCCESS) {
                    configData.dNsrmEnable = NSRM_DEFAULT_APP_LEARNING_ENABLED;
                } else {
                    configData.dNsrmEnable = Integer.parseInt(value);
                }
                DpmMsg.logd(TAG,"dNsrmEnable = "+ value);
                // The single place the parse writes the database; updateNsrmDb's result becomes
                // the parse result.
                return updateNsrmDb(configData);
            } else {
                DpmMsg.logd(TAG,"No dNsrmEnable found");
                return DpmService.DPM_RET_INVALID_ARGS;
            }
        } else {
            DpmMsg.logd(TAG,"No/Too many dNsrmEnable");
            return DpmService.DPM_RET_INVALID_ARGS;
        }
    }

    /**
     * Returns DPM_RET_SUCCESS when value parses as an int within minVal..maxVal inclusive.
     * ("86400", 0, 86400) succeeds, while ("86401", 0, 86400) and ("12a", 0, 86400) return
     * DPM_RET_INVALID_ARGS.
     */
    private int validateIntegerByRange(String value, int minVal, int maxVal) {
        int num = 0;

        try {
            num = Integer.parseInt(value);
        } catch(NumberFormatException e) {
            DpmMsg.loge(TAG,"NumberFormatException");
            e.printStackTrace();
            return DpmService.DPM_RET_INVALID_ARGS;
        }
        if ( num >= minVal && num <= maxVal ) {
            return DpmService.DPM_RET_SUCCESS;
        } else {
            DpmMsg.loge(TAG,"Value " + value + " is out of range,"+
                                           " min " + minVal + " max " + maxVal);
            return DpmService.DPM_RET_INVALID_ARGS;
        }
     }

     /**
      * Checks only that the text parses as an int, with no range; "9999999999" exceeds the int
      * range and fails.
      */
     private int validateInteger(String value) {
         try {
               Integer.parseInt(value);
         } catch(NumberFormatException e) {
               DpmMsg.loge(TAG,"NumberFormatException");
               e.printStackTrace();
               return DpmService.DPM_RET_INVALID_ARGS;
         }
         return DpmService.DPM_RET_SUCCESS;
     }

    /**
     * Inclusive range check on a parsed double; Double.parseDouble trims surrounding whitespace
     * and accepts forms such as "1e0", which Integer.parseInt would not.
     */
    private int validateDoubleByRange(String value, double minVal, double maxVal) {
        double num = 0;

        try {
            num = Double.parseDouble(value);
        } catch(NumberFormatException e) {
            DpmMsg.loge(TAG,"NumberFormatException");
            e.printStackTrace();
            return DpmService.DPM_RET_INVALID_ARGS;
        }
        if ( num < minVal || num > maxVal ) {
            DpmMsg.loge(TAG,"Value " + value + " is out of range,"+
                                           " min " + minVal + " max " + maxVal);
            return DpmService.DPM_RET_INVALID_ARGS;
        } else {
            return DpmService.DPM_RET_SUCCESS;
        }
    }

    /**
     * Checks the required shape: root element NsrmPolicy, an Nsrm element under it, and exactly
     * one Version under the first Nsrm found. Later Nsrm elements are not checked here;
     * parseNsrmFile handles them individually.
     */
    private int validatePolicyTree(Document doc) {
     // Find the desired node where, policy should apply
        Element rootElement = doc.getDocumentElement();
        if (rootElement == null || !TAG_ROOT.equals(rootElement.getTagName())) {
            DpmMsg.loge(TAG, "root node must be <" + TAG_ROOT + ">");
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        // The descendant search means an Nsrm element at any depth satisfies this, and item(0) is
        // null when there is none.
        Element nsrmElement = (Element) rootElement.getElementsByTagName(TAG_NSRM).item(0);
        if (nsrmElement == null) {
            DpmMsg.loge(TAG, "NSRM node must be <" + TAG_NSRM + "> as a child of <" + TAG_ROOT + ">");
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        NodeList versionNodes = nsrmElement.getElementsByTagName(TAG_VERSION);
        if (1 != versionNodes.getLength()) {
            DpmMsg.loge(TAG, "There must be only one version node <" + TAG_VERSION +
                                     "> as a child of NSRM node");
            return DpmService.DPM_RET_INVALID_ARGS;
        }
        return DpmService.DPM_RET_SUCCESS;
    }

    /**
     * Builds a DOM for filename, checks it, then walks the Nsrm elements in document order. The
     * first one whose single Version matches 2.0 is parsed, and no match gives
     * DPM_RET_INVALID_VERSION. SAXParseException and NumberFormatException map to
     * DPM_RET_INVALID_ARGS; anything else, such as an unreadable file, maps to DPM_RET_ERROR.
     */
    private int parseNsrmFile(String filename)
    {
        DpmMsg.logi(TAG,"parseNsrmFile");
        int ret;

        try {
            int i;
            NsrmConfigData configData = new NsrmConfigData();

            //Get the DOM Builder Factory
             DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            //Get the DOM Builder
             DocumentBuilder db = dbf.newDocumentBuilder();
            //Load and Parse the XML document
            Document doc = db.parse(new File(filename));
            if (doc == null ) {
                DpmMsg.logw(TAG,"Malformed NSRM xml file");
                return DpmService.DPM_RET_INVALID_ARGS;
            }

            // validating the NSRM policy tree here.
            ret = validatePolicyTree(doc);
            if (DpmService.DPM_RET_SUCCESS != ret) {
               return ret;
            }
            // Searches the whole document, so it finds the same Nsrm elements validatePolicyTree
            // looked at, plus any others.
            NodeList nodes = doc.getElementsByTagName(TAG_NSRM);
            if (nodes.getLength() >= 1) {
                for (i = 0; i < nodes.getLength(); i++) {
                    // Assigned before the version check, so this shared field is left pointing at
                    // the last element examined.
                    nsrmNode = (Element) nodes.item(i);

                    NodeList versionNode = nsrmNode.getElementsByTagName(TAG_VERSION);
                    // An Nsrm element without exactly one Version is skipped rather than failing
                    // the whole file.
                    if (versionNode.getLength() != 1) {
                        DpmMsg.logd(TAG,"No/Many version tag from Nsrm node " + i);
                        continue;
                    }
                    String value = versionNode.item(0).getFirstChild().getNodeValue();
                    // For example, with one node at Version "1.0" and a second at "2.0", the
                    // second is parsed.
                    if (Version.matchVersion(value)) {
                        DpmMsg.logd(TAG,"parsing Nsrm node " + i + ", version " + Version.getString());
                        // Returns on the first match, so later Nsrm elements are never examined
                        // even if this one fails parsing.
                        return parseNsrmConfig(nsrmNode, configData);
                    } else {
                        DpmMsg.logd(TAG,"Version " + value + " from Nsrm node " + i +
                                    " does not match software version " + Version.getString());
                    }
                }
                DpmMsg.loge(TAG,"No version match from any Nsrm Node. Configuration file is not parsed.");
                return DpmService.DPM_RET_INVALID_VERSION;
            } else {
                DpmMsg.logd(TAG,"No Nsrm tag");
                return DpmService.DPM_RET_INVALID_ARGS;
            }
        } catch(SAXParseException e) {
            DpmMsg.loge(TAG,"SAXParseException...");
            e.printStackTrace();
            return DpmService.DPM_RET_INVALID_ARGS;

        } catch(java.lang.NumberFormatException e) {
            DpmMsg.loge(TAG,"NumberFormatException...");
            e.printStackTrace();
            return DpmService.DPM_RET_INVALID_ARGS;
        } catch (Exception e) {
            DpmMsg.loge(TAG,"NSRM Parser failed");
            e.printStackTrace();
            return DpmService.DPM_RET_ERROR;
        }
    }
    /**
     * Returns the smaller int, and val1 on a tie; used to cap the AppName loop at
     * NSRM_MAX_NUM_APPS.
     */
    private int min(int val1 ,int val2) {
        return val1<=val2 ? val1 : val2;
    }
}
