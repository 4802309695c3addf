/*
 * Loads an XML network policy into a SQLite database owned by this process and keeps per-app
 * learned records in the same database. The constructor opens the database and creates four
 * tables. initialize then tries the active policy under /data and, if that file is missing or
 * fails, the copy under /system. Parsing runs parseNsrmFile, then validatePolicyTree, then
 * parseNsrmConfig, which fills a fresh NsrmConfigData and hands it to updateNsrmDb to replace the
 * config, app-list and port tables. The parsed Nsrm element is kept in nsrmNode so that, after a
 * successful parse of any other file, updateDefaultConfigFile can rebuild the active file from it;
 * methods report 1000 on success and negative codes on failure.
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

/**
 * Parses the NSRM XML policy file and stores the parsed
 * configuration in a database local to the DPM process.
 *
 * The parser reads <GateOpenTime>, <GateSyncSocketSetupTime>,
 * <GateSyncSocketWriteTime>, <EAQSRDT>, <SharedUIDMode>, <AppList>,
 * <MCC_MNC> and the app learning parameters from the policy file.
 *
 * Valid values of <SharedUIDMode> are
 *	Conservative, Aggressive
 */
public class DpmNsrmConfigParser {
    // LOG TAG
    static final String SUB_TYPE = "DPM:NSRM:PLCY";

    // Nsrm node of the last parsed policy file
    Element nsrmNode;

    /**
     * Software policy version 2.0; an Nsrm block in a policy file is parsed only when its Version
     * text names exactly this major and minor.
     */
    public static class Version {
        private static final int MAJOR = 2;
        private static final int MINOR = 0;

        /**
         * Builds "2.0" from MAJOR and MINOR; parseNsrmConfig stores this string, not the file's
         * own text, in the version column.
         */
        public static String getString() {
            return Integer.toString(MAJOR) + "." + Integer.toString(MINOR);
        }

        /**
         * Packs the version into one int: 2*100 + 0 = 200, which stays unambiguous only while
         * MINOR is below 100.
         */
        public static int getInt() {
            // MAJOR*100+MINOR
            return MAJOR*100 + MINOR;
        }

        /**
         * Compares the first two dot-separated fields numerically, so "2.0" and "02.0" match while
         * "2.1" does not; a third field, as in "2.0.5", is never looked at. A non-numeric or
         * missing field is logged and gives false.
         */
        public static boolean matchVersion(String versionStr) {
            try {
                // The dot is escaped because split takes a regular expression, and an unescaped
                // "." would match every character.
                String[] strArr = versionStr.split("\\.");
                int major = Integer.parseInt(strArr[0]);
                int minor = Integer.parseInt(strArr[1]);
                return (major == MAJOR) && (minor == MINOR);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException exp) {
                DpmMsg.loge(SUB_TYPE, "NumberFormatException");
                exp.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Element names the tree checks require: a NsrmPolicy root, Nsrm blocks below it, and exactly
     * one Version inside each block that is parsed.
     */
    private static final String TAG_ROOT = "NsrmPolicy";
    private static final String TAG_NSRM = "Nsrm";
    private static final String TAG_VERSION = "Version";

    /**
     * Active policy path: read first by initialize, and rewritten by updateDefaultConfigFile
     * whenever a different file parses successfully.
     */
    private static final String nsrmConfigFileLoc = "/data/dpm/nsrm/NsrmConfiguration.xml";
    /**
     * Copy used when the active file is missing or fails; updateDefaultConfigFile also reuses its
     * root element as the template for the rewritten active file.
     */
    private static final String nsrmConfigFbFileLoc = "/system/etc/dpm/nsrm/NsrmConfiguration.xml";

    /**
     * Limits and defaults for the gate timings: 24*60*60 = 86400 is the inclusive ceiling for
     * open, sync and NTO values, and 20*60 = 1200 is the default for both sync timings.
     */
    private static final int NSRM_DEFAULT_TOPEN_TIME = 30;
    private static final int NSRM_DEFAULT_TSYNC_TIME = 20*60;
    private static final int NSRM_UPPER_LIMIT_TOPEN_TIME = 24*60*60;
    private static final int NSRM_UPPER_LIMIT_TSYNC_TIME = 24*60*60;
    private static final int NSRM_UPPER_LIMIT_NTO_TIME = 24*60*60;
    /**
     * Port numbers must fit 0..65535 inclusive.
     */
    private static final int NSRM_MAX_UNSIGNED_SHORT_NUM = 65535;

    /**
     * Default EAQSRDT is 60; parseNsrmConfig checks EAQSRDT against the GateOpenTime ceiling of
     * 86400.
     */
    private static final int NSRM_DEFAULT_EAQSRDT_TIME = 1*60;

    /**
     * Integer codes stored in the suidMode column for the Conservative and Aggressive values of
     * SharedUIDMode.
     */
    private static final int NSRM_UID_MODE_CONSERVATIVE = 0;
    private static final int NSRM_UID_MODE_AGGRESSIVE = 1;
    private static final int NSRM_DEFAULT_UID_MODE = NSRM_UID_MODE_CONSERVATIVE;

    /**
     * Codes stored in the opMode column for the INCLUSION and EXCLUSION values of the AppList Type
     * attribute.
     */
    private static final int NSRM_OP_MODE_INCLUSION = 0;
    private static final int NSRM_OP_MODE_EXCLUSION = 1;
    private static final int NSRM_DEFAULT_OP_MODE = NSRM_OP_MODE_INCLUSION;

    /**
     * AppName entries beyond 1024 are dropped without error, while more than 10 MCC_MNC blocks, or
     * more than 50 port elements in one block, fail the parse with -3.
     */
    private static final int NSRM_MAX_NUM_APPS = 1024;
    private static final int NSRM_MAX_MCC_MNC_ENTRIES = 10;
    private static final int NSRM_MAX_PORT_NTO_ENTRIES = 50;

    /**
     * Learning parameters behave differently from the gate timings: a value outside its inclusive
     * range, or one that does not parse, is replaced by its default instead of failing the parse.
     * For example, a BadThr of 0.5 is below the 1.0 floor and is stored as 3.0.
     */
    private static final double NSRM_DEFAULT_GOOD_THR = 1.0;
    private static final double NSRM_UPPER_LIMIT_GOOD_THR = 10;
    private static final double NSRM_DEFAULT_BAD_THR = 3.0;
    private static final double NSRM_LOWER_LIMIT_BAD_THR = 1.0;
    private static final double NSRM_UPPER_LIMIT_BAD_THR = 10;
    /**
     * 240*60 = 14400. parseNsrmConfig also uses TConnect to cap TDecisionMade and TDmThreshold at
     * 10*TConnect.
     */
    private static final int NSRM_DEFAULT_CONNECT_COUNT_TIME = 240*60;
    private static final int NSRM_LOWER_LIMIT_CONNECT_COUNT_TIME = 1;
    private static final int NSRM_UPPER_LIMIT_CONNECT_COUNT_TIME = 24*60*60;
    /**
     * 30*24*60*60 = 2592000 before the cap; with the default TConnect of 14400, the cap of 144000
     * is the smaller value and wins.
     */
    private static final int NSRM_DEFAULT_DECISION_MADE_TIME = 30*24*60*60;
    private static final int NSRM_LOWER_LIMIT_DECISION_MADE_TIME = 1;
    private static final int NSRM_UPPER_LIMIT_DECISION_MADE_TIME = 365*24*60*60;
    private static final int NSRM_DEFAULT_MIN_THR = 5;
    private static final int NSRM_LOWER_LIMIT_MIN_THR = 0;
    private static final int NSRM_UPPER_LIMIT_MIN_THR = 100;
    private static final int NSRM_DEFAULT_MARGIN_TIME = 1*60;
    private static final int NSRM_LOWER_LIMIT_MARGIN_TIME = 1;
    private static final int NSRM_UPPER_LIMIT_MARGIN_TIME = 30*60;
    private static final int NSRM_DEFAULT_MIN_IDLE_TIME = 10*60;
    private static final int NSRM_LOWER_LIMIT_MIN_IDLE_TIME = 1;
    private static final int NSRM_UPPER_LIMIT_MIN_IDLE_TIME = 60*60;
    private static final int NSRM_DEFAULT_APP_LIST_QUERY_TIME = 5*60;
    private static final int NSRM_LOWER_LIMIT_APP_LIST_QUERY_TIME = 1*60;
    private static final int NSRM_UPPER_LIMIT_APP_LIST_QUERY_TIME = 60*60;
    /**
     * 5*24*60*60 = 432000, also capped at 10*TConnect.
     */
    private static final int NSRM_DEFAULT_DECISION_MADE_THRESHOLD_TIME = 5*24*60*60;
    private static final int NSRM_LOWER_LIMIT_DECISION_MADE_THRESHOLD_TIME = 1;
    private static final int NSRM_UPPER_LIMIT_DECISION_MADE_THRESHOLD_TIME = 365*24*60*60;
    /**
     * DNsrmEnable keeps only 0 or 1; any other value falls back to 0.
     */
    private static final int NSRM_DEFAULT_APP_LEARNING_ENABLED = 0;

    /**
     * Holds one parsed policy. parseNsrmFile builds a new instance for every parse, so apps and
     * mccMnc always start empty, and parseNsrmConfig sets each field before updateNsrmDb writes
     * them as a single row.
     */
    private class NsrmConfigData {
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
        int dNsrmEnable;

        NsrmConfigData(){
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
            minThr =  NSRM_DEFAULT_MIN_THR;
            tMargin = NSRM_DEFAULT_MARGIN_TIME;
            tMinIdle = NSRM_DEFAULT_MIN_IDLE_TIME;
            tQuery = NSRM_DEFAULT_APP_LIST_QUERY_TIME;
            tDmThreshold = NSRM_DEFAULT_DECISION_MADE_THRESHOLD_TIME;
            dNsrmEnable = NSRM_DEFAULT_APP_LEARNING_ENABLED;
        }

        /**
         * Package names from AppName elements in document order, with empty names excluded;
         * updateNsrmDb writes one nsrmAppsList row per name.
         */
        ArrayList<String> apps = new ArrayList<String>();
        /**
         * One entry per MCC_MNC element, in document order.
         */
        ArrayList<MccMnc> mccMnc = new ArrayList<MccMnc>();
    }

    /**
     * valueStr holds the MCC_MNC value attribute, either the literal "Default" or a numeric string
     * of 5 or 6 characters. portNtoMap maps each port to its NTO, and a port that repeats keeps
     * the last NTO seen.
     */
    class MccMnc {
        private String valueStr;
        private HashMap<Integer, Integer> portNtoMap;
    }

    /**
     * One row of nsrmAppLearnedInfo. The fields follow the column order of
     * NSRM_APP_LEARNED_INFO_TABLE_COLUMNS, and appName is the key that updateNsrmAppLearnedInfoDb
     * and deleteNsrmAppLearnedInfo match on.
     */
    public class NsrmAppLearnedInfoData {
        String appName;
        int uid;
        int currMode;
        int cc1;
        int cc2;
        int pcc2;
        int goodCnt;
        int badCnt;
        int decisionMade;
        int dmTimestamp;
    };

    /**
     * Single database file shared by the three policy tables and the learned-info table.
     */
    static final String NSRM_CONFIG_DB_FILE = "/data/dpm/nsrm/nsrmConfig.db";
    static final String NSRM_CONFIG_PARAMS_TABLE_NAME = "nsrmConfigParams";
    static final String NSRM_APPS_LIST_TABLE_NAME = "nsrmAppsList";
    static final String NSRM_NTO_PORTS_TABLE_NAME = "nsrmNTOs";
    /**
     * Column definitions; createNsrmConfigDb also gives every table an id INTEGER PRIMARY KEY
     * column ahead of these.
     */
    static final String NSRM_CONFIG_PARAMS_TABLE_COLUMNS_DEF = " version text, topen integer, tsyncSocketSetup integer, " +
            "tsyncWrite integer, suidMode integer, opMode integer, eaqsrdt integer, goodThr double, badThr double, " +
            "tConnect integer, tDecisionMade integer, minThr integer, tMargin integer, tMinIdle integer, tQuery integer," +
            " tDmThreshold integer, dNsrmEnable integer";
    static final String NSRM_APPS_LIST_TABLE_COLUMNS_DEF = " appName text";
    static final String NSRM_NTO_PORTS_TABLE_COLUMNS_DEF = " mccmnc text, port integer, nto integer";
    /**
     * Column order for the INSERT in updateNsrmDb. The VALUES list there is written in this same
     * order, so the two must change together.
     */
    static final String NSRM_CONFIG_PARAMS_TABLE_COLUMNS = "version, topen, tsyncSocketSetup, " +
            "tsyncWrite, suidMode, opMode, eaqsrdt, goodThr, badThr, tConnect, tDecisionMade, " +
            "minThr, tMargin, tMinIdle, tQuery, tDmThreshold, dNsrmEnable";
    /**
     * Column lists for the app-list and port INSERTs, matching the order of their VALUES.
     */
    static final String NSRM_APPS_LIST_TABLE_COLUMNS = " appName";
    static final String NSRM_NTO_PORTS_TABLE_COLUMNS = "mccmnc, port, nto";

    /************************** NSRM APP LEARNING SCHEMA ****************************/
    static final String NSRM_APP_LEARNED_INFO_TABLE_COLUMNS_DEF = "appName text, uid integer, " +
            "currMode integer, cc1 integer, cc2 integer, pcc2 integer, goodCnt integer, " +
            "badCnt integer, decisionMade integer, dmTimestamp integer";
    /**
     * Learned-info table. updateNsrmDb never clears it, so its rows survive every policy reload
     * and change only through the per-app update and delete methods.
     */
    static final String NSRM_APP_LEARNED_INFO_TABLE_NAME = "nsrmAppLearnedInfo";
    /**
     * Order matches the positional VALUES in the insert branch of updateNsrmAppLearnedInfoDb.
     */
    static final String NSRM_APP_LEARNED_INFO_TABLE_COLUMNS = "appName, uid, currMode, cc1, "+
            "cc2, pcc2, goodCnt, badCnt, decisionMade, dmTimestamp";
    /********************************************************************************/

    boolean ismDbOpen = false;
    /**
     * Used only to open the database.
     */
    Context mContext;
    /**
     * Opened once in the constructor and reused by every query. appExists tests it for null, while
     * the other database methods check ismDbOpen or use it directly.
     */
    private SQLiteDatabase mDb;

    /**
     *
     * @param - application context
     *
     * Creates the NSRM db local to the DPM process, which also
     * holds the learned app info.
     */
    public DpmNsrmConfigParser(Context context) {
        // The tables exist before initialize runs, so learned-info calls do not depend on a policy
        // having been parsed.
        mContext = context;
        ismDbOpen = false;
        createNsrmConfigDb();
    }

    private void createNsrmConfigDb()
    {
        try {
            // Each CREATE TABLE IF NOT EXISTS leaves an existing table and its rows untouched, so
            // a restart keeps earlier data.
            mDb = mContext.openOrCreateDatabase(NSRM_CONFIG_DB_FILE, Context.MODE_PRIVATE, null);
            String sql = "CREATE TABLE IF NOT EXISTS " + NSRM_CONFIG_PARAMS_TABLE_NAME + " (" + "id INTEGER" + " PRIMARY KEY, "
                    + NSRM_CONFIG_PARAMS_TABLE_COLUMNS_DEF + " );";
            mDb.execSQL(sql);

            sql = "CREATE TABLE IF NOT EXISTS " + NSRM_APPS_LIST_TABLE_NAME + " (" + "id INTEGER"
                    + " PRIMARY KEY, " + NSRM_APPS_LIST_TABLE_COLUMNS_DEF + " );";
            mDb.execSQL(sql);

            sql = "CREATE TABLE IF NOT EXISTS " + NSRM_NTO_PORTS_TABLE_NAME + " (" + "id INTEGER"
                    + " PRIMARY KEY, " + NSRM_NTO_PORTS_TABLE_COLUMNS_DEF + " );";
            mDb.execSQL(sql);

            sql = "CREATE TABLE IF NOT EXISTS " + NSRM_APP_LEARNED_INFO_TABLE_NAME + " (" + "id INTEGER"
                    + " PRIMARY KEY, " + NSRM_APP_LEARNED_INFO_TABLE_COLUMNS_DEF + " );";
            mDb.execSQL(sql);
            ismDbOpen = true;
        } catch (SQLiteException ex) {
            DpmMsg.logw(SUB_TYPE, "Can't create nsrmConfigDb ex: " + ex.getMessage());
            ismDbOpen = false;
        }
    }

    /**
     *
     * @param - void
     * @return - true if a config file was parsed successfully
     *
     * Initialize function of NsrmConfigParser
     * Parse the active config file if it exists, otherwise or on
     * failure fall back to the system default file.
     */
    protected boolean initialize()
    {
        // Returns true only when one of the two files parses to 1000. Any exception is printed and
        // treated as a failure, so the fallback is still tried.
        boolean success = false;
        File f = new File(nsrmConfigFileLoc);
        DpmMsg.logi(SUB_TYPE, "initialize");
        // Check if the file already exists
        if (f.exists()) {
            try {
                DpmMsg.logi(SUB_TYPE, "initialize config file exists");
                // updateConfig leaves the file in place here, because the path it parsed is the
                // active one.
                if (updateConfig(nsrmConfigFileLoc) == DpmService.DPM_RET_SUCCESS)  {
                    DpmMsg.logi(SUB_TYPE, "updateConfig success");
                    success = true;
                }
            } catch(Exception exp) {
                exp.printStackTrace();
            }
        }
        // Reached when the active file is absent, returned a negative code, or threw. A successful
        // fallback parse also rewrites the active file from the matched Nsrm block, so the next
        // initialize reads that file.
        if (!success) {
            DpmMsg.logi(SUB_TYPE, "Using Fallback NsrmConfiguration.xml");
            try {
                if (updateConfig(nsrmConfigFbFileLoc) == DpmService.DPM_RET_SUCCESS)  {
                    success = true;
                }
            } catch(Exception exp) {
                exp.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Counts learned-info rows whose appName equals app, bound as a query parameter. Returns false
     * when the database is not open or no row matches; count starts at -1, so an empty cursor also
     * gives false.
     */
    private boolean appExists(String app)
    {
        String query = "SELECT COUNT(*) FROM "+NSRM_APP_LEARNED_INFO_TABLE_NAME+" WHERE " +
                       "appName = ?";

        Cursor c = null;
        int count = -1;
        try {
            if (mDb == null) {
                return false;
            }
            c = mDb.rawQuery(query, new String[]{app});
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }

        } finally {
            // Closed in finally, so the cursor is released even when the query throws.
            if (c != null)
                c.close();
        }
        return (count > 0);
    }

    /**
     * Replaces the whole stored policy: each of the three policy tables is emptied and refilled.
     * After success the config table holds exactly one row, and the app and port tables mirror
     * configData, while learned-info rows are left alone. Returns 1000, or -1 when ismDbOpen is
     * false or a statement throws SQLiteException.
     */
    private int updateNsrmDb(NsrmConfigData configData){
        try {
            if(ismDbOpen) {
                String sql = "DELETE FROM " + NSRM_CONFIG_PARAMS_TABLE_NAME;
                mDb.execSQL(sql);

                 // Values are joined in column order; doubles are written through Java string
                 // conversion, so 1.0 becomes 1.0 in the SQL text.
                 sql = "INSERT INTO " + NSRM_CONFIG_PARAMS_TABLE_NAME + "("+ NSRM_CONFIG_PARAMS_TABLE_COLUMNS+") " +
                         "VALUES ('"+configData.version+"',"+configData.tOpenTime+","+configData.tSyncSocketSetupTime+","+
                         configData.tSyncSocketWriteTime+","+configData.suidMode+","+configData.opMode+","+configData.eaqsrdt+","+
                         configData.goodThr+","+configData.badThr+","+ configData.tConnect+","+configData.tDecisionMade+","+
                         configData.minThr+","+configData.tMargin+","+ configData.tMinIdle+","+configData.tQuery+","+
                         configData.tDmThreshold+","+configData.dNsrmEnable+");";
                mDb.execSQL(sql);

                sql = "DELETE FROM " + NSRM_APPS_LIST_TABLE_NAME;
                mDb.execSQL(sql);

                // App names are bound as parameters; an empty list leaves the table empty.
                for (String app : configData.apps) {
                    sql = "INSERT INTO " + NSRM_APPS_LIST_TABLE_NAME + "("+ NSRM_APPS_LIST_TABLE_COLUMNS+") " +
                            "VALUES (?);";
                    mDb.execSQL(sql, new Object[] { app });
                }

                sql = "DELETE FROM " + NSRM_NTO_PORTS_TABLE_NAME;
                mDb.execSQL(sql);

                // Writes one row per port of each MCC_MNC entry and repeats valueStr on every row;
                // an entry with no port elements adds nothing. For example, value 123456 with
                // ports 80 and 443 gives the two rows (123456, 80, nto) and (123456, 443, nto).
                for(int i=0; i<configData.mccMnc.size(); i++) {
                    HashMap<Integer, Integer> map = configData.mccMnc.get(i).portNtoMap;

                    for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
                        sql = "INSERT INTO " + NSRM_NTO_PORTS_TABLE_NAME + "("+ NSRM_NTO_PORTS_TABLE_COLUMNS+") " +
                                "VALUES ('"+configData.mccMnc.get(i).valueStr+"',"+entry.getKey()+","+ entry.getValue()+");";
                        DpmMsg.logi(SUB_TYPE,"insert" + sql);
                        mDb.execSQL(sql);
                    }
                }

            } else {
                DpmMsg.logw(SUB_TYPE, "db is not open");
                return DpmService.DPM_RET_ERROR;
            }
        } catch(SQLiteException ex) {
            DpmMsg.logw(SUB_TYPE,"Can't commit config to database. ex: " + ex.getMessage());
            return DpmService.DPM_RET_ERROR;
        }
        return DpmService.DPM_RET_SUCCESS;
    }

    /**
     * Upserts one learned-info row keyed by appName: an existing app has every other column
     * overwritten, and a new app is inserted. Returns 1000 on success, or -1 when ismDbOpen is
     * false or SQLite throws.
     */
    public int updateNsrmAppLearnedInfoDb(NsrmAppLearnedInfoData data){
        try {
            if(ismDbOpen) {
                if (appExists(data.appName)) {
                    DpmMsg.logd(SUB_TYPE, "updateNsrmAppLearnedInfoDb for existing " +
                            "app = " + data.appName);
                    // appName is left out of the values, so the update never renames a row; if
                    // several rows share the name, all of them are updated.
                    ContentValues cv = new ContentValues();
                    cv.put("uid", data.uid);
                    cv.put("currMode", data.currMode);
                    cv.put("cc1", data.cc1);
                    cv.put("cc2", data.cc2);
                    cv.put("pcc2", data.pcc2);
                    cv.put("goodCnt", data.goodCnt);
                    cv.put("badCnt", data.badCnt);
                    cv.put("decisionMade", data.decisionMade);
                    cv.put("dmTimestamp", data.dmTimestamp);
                    mDb.update(NSRM_APP_LEARNED_INFO_TABLE_NAME,
                            cv, "appName = ?",
                            new String[] { data.appName });
                } else {
                    DpmMsg.logd(SUB_TYPE, "updateNsrmAppLearnedInfoDb for new app = " + data.appName);
                    // Only appName is bound; the int fields are joined in the column order of
                    // NSRM_APP_LEARNED_INFO_TABLE_COLUMNS.
                    String sql = "INSERT INTO " + NSRM_APP_LEARNED_INFO_TABLE_NAME + "(" +
                            NSRM_APP_LEARNED_INFO_TABLE_COLUMNS + ") " +
                            "VALUES (?," + data.uid + "," +
                            data.currMode + "," + data.cc1 + "," + data.cc2 + "," +
                            data.pcc2 + "," + data.goodCnt + "," + data.badCnt + "," +
                            data.decisionMade + "," + data.dmTimestamp + ");";
                            mDb.execSQL(sql, new Object[] { data.appName });
                }
            } else {
                DpmMsg.logw(SUB_TYPE, "db is not open");
                return DpmService.DPM_RET_ERROR;
            }
        } catch(SQLiteException ex) {
            DpmMsg.logw(SUB_TYPE,"Can't commit config to database. ex: " + ex.getMessage());
            return DpmService.DPM_RET_ERROR;
        }

        return DpmService.DPM_RET_SUCCESS;
    }

    /**
     * Removes every learned-info row for the app and reports whether at least one row was deleted.
     */
    public boolean deleteNsrmAppLearnedInfo(String app)
    {
        DpmMsg.logd(SUB_TYPE, "deleteNsrmAppLearnedInfo app = " + app);

        return (mDb.delete(NSRM_APP_LEARNED_INFO_TABLE_NAME, "appName = ?",
                new String[] { app }) > 0);
    }

    /**
     *
     * @param - file path of the XML policy
     * @return - int parse result
     *
     * Parses the policy file and loads its values into the NSRM db.
     * If the parsed file is not the active policy file, the active
     * policy file is rebuilt from the parsed Nsrm node.
     */
    public int updateConfig(String filePath) {
        // Returns parseNsrmFile's code unchanged: 1000, -1, -3 or -8. The active file is rebuilt
        // only after a successful parse of some other path; a failure during that rebuild is
        // logged inside updateDefaultConfigFile and does not change the result.
        int retVal = DpmService.DPM_RET_ERROR;
        DpmMsg.logd(SUB_TYPE, "Starting NSRM parser, version: " + DpmNsrmConfigParser.Version.getString());
        if((retVal = parseNsrmFile(filePath)) == DpmService.DPM_RET_SUCCESS){
            DpmMsg.logd(SUB_TYPE, "Finished parsing NSRM Config file");
            // The comparison is on the exact string, so any other spelling of the active path
            // still triggers a rewrite.
            if (!nsrmConfigFileLoc.equals(filePath)){
                updateDefaultConfigFile(filePath);
            }
        }
        return retVal;
    }

    /**
     *
     * @param - String filePath of config xml file
     * @return - void
     *
     * Writes the active xml policy file using the root of the
     * system default file with the last parsed Nsrm node as
     * its only child.
     */
    private void updateDefaultConfigFile(String filePath) {
        // The template is always the system file, whatever filePath is; filePath appears only in
        // the log line.
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setValidating(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new File(DpmNsrmConfigParser.nsrmConfigFbFileLoc));
            Element root = doc.getDocumentElement();
            // nsrmNode is the last block parseNsrmFile examined, which after a 1000 result is the
            // block whose version matched.
            if(nsrmNode != null) {
                // Removes every child of the root, including whitespace and comment nodes, so the
                // output holds only the single Nsrm block.
                while(root.getFirstChild() != null) {
                    root.removeChild(root.getFirstChild());
                }
                // A deep import is needed because nsrmNode belongs to the document parsed from
                // filePath, and appending a node from another document throws a DOMException.
                Node copied = doc.importNode(nsrmNode, true);
                root.appendChild(copied);
                // A transformer created without a stylesheet copies the tree as is to the active
                // path, replacing any earlier file there.
                TransformerFactory tfactory = TransformerFactory.newInstance();
                Transformer tf = tfactory.newTransformer();
                // The owner document of root is doc, so the whole document, root included, is
                // written.
                DOMSource ds = new DOMSource(root.getOwnerDocument());
                StreamResult sr = new StreamResult(nsrmConfigFileLoc);
                tf.transform(ds, sr);
                DpmMsg.logd(SUB_TYPE, "Restore " + filePath + " to " + DpmNsrmConfigParser.nsrmConfigFileLoc);
            } else {
                DpmMsg.loge(SUB_TYPE, "nsrmNode is null. Not restoring default file");
            }
        } catch (ParserConfigurationException exp) {
            DpmMsg.loge(SUB_TYPE, "ParserConfigurationException...");
            exp.printStackTrace();
        } catch (SAXException exp) {
            DpmMsg.loge(SUB_TYPE, "SAXException...");
            exp.printStackTrace();
        } catch (TransformerConfigurationException exp) {
            DpmMsg.loge(SUB_TYPE, "TransformerConfigurationException...");
            exp.printStackTrace();
        } catch (TransformerException exp) {
            DpmMsg.loge(SUB_TYPE, "TransformerException...");
            exp.printStackTrace();
        } catch(Exception exp){
            DpmMsg.loge(SUB_TYPE, "updateDefaultConfigFile failed");
            exp.printStackTrace();
        }
    }

    /**
     *
     * @param - XmlDocument Element
     * @return - int validation result
     *
     * function called to validate formatting of xml, and any
     * tag value errors or missing tags are handled during
     * policy parsing, and reported to error log
     */
    private int parseNsrmConfig(Element elem, NsrmConfigData configData) {
        // Reads the required elements in a fixed order and stops at the first problem, returning
        // its code with the database untouched. updateNsrmDb runs only after every check has
        // passed.
        DpmMsg.logd(SUB_TYPE, "parseNsrmConfig");

        // The stored version is the software version string; parseNsrmFile has already checked
        // that the file's Version matches it numerically.
        configData.version = Version.getString();
        DpmMsg.logd(SUB_TYPE, "version = " + configData.version);

        // getElementsByTagName searches all descendants of the Nsrm element, so a nested element
        // with the same name also counts against the exactly-one rule.
        NodeList nodes = elem.getElementsByTagName("GateOpenTime");
        String nodeValue;
        if (nodes.getLength() == 1) {
            // Takes the text of the first child. If that child is an element, getNodeValue is null
            // and -3 follows; an empty element has no child at all and throws, which parseNsrmFile
            // reports as -1.
            nodeValue = nodes.item(0).getFirstChild().getNodeValue();
            if (nodeValue != null) {
                // Inclusive range 0..86400. For example, "30" passes, while "-1", "86401" or "30s"
                // return -3 and fail the whole parse.
                int retVal = validateIntegerByRange(nodeValue, 0, NSRM_UPPER_LIMIT_TOPEN_TIME);
                if (retVal != DpmService.DPM_RET_SUCCESS) {
                    DpmMsg.logd(SUB_TYPE, "Invalid GateOpenTime = " + nodeValue);
                    return retVal;
                }
                // Cannot throw here, because validation has already parsed the same string.
                configData.tOpenTime = Integer.parseInt(nodeValue);
                DpmMsg.logd(SUB_TYPE, "tOpenTime = " + configData.tOpenTime);
            } else {
                DpmMsg.logd(SUB_TYPE, "No GateOpenTime value");
                return DpmService.DPM_RET_INVALID_ARGS;
            }
        } else {
            DpmMsg.logd(SUB_TYPE, "No/Many GateOpenTime tag");
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        nodes = elem.getElementsByTagName("GateSyncSocketSetupTime");
        if (nodes.getLength() == 1) {
            nodeValue = nodes.item(0).getFirstChild().getNodeValue();
            if (nodeValue != null) {
                // Both sync timings share the 0..86400 bound.
                int retVal = validateIntegerByRange(nodeValue, 0, NSRM_UPPER_LIMIT_TSYNC_TIME);
                if (retVal != DpmService.DPM_RET_SUCCESS) {
                    DpmMsg.logd(SUB_TYPE, "Invalid GateSyncSocketSetupTime = " + nodeValue);
                    return retVal;
                }
                //No other validation required
                configData.tSyncSocketSetupTime = Integer.parseInt(nodeValue);
                DpmMsg.logd(SUB_TYPE, "GateSyncSocketSetupTime = " + configData.tSyncSocketSetupTime);
            } else {
                DpmMsg.logd(SUB_TYPE, "No GateSyncSocketSetupTime value");
                return DpmService.DPM_RET_INVALID_ARGS;
            }
        } else {
            DpmMsg.logd(SUB_TYPE, "No/Many GateSyncSocketSetupTime tag");
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        nodes = elem.getElementsByTagName("GateSyncSocketWriteTime");
        if (nodes.getLength() == 1) {
            nodeValue = nodes.item(0).getFirstChild().getNodeValue();
            if (nodeValue != null) {
                int retVal = validateIntegerByRange(nodeValue, 0, NSRM_UPPER_LIMIT_TSYNC_TIME);
                if (retVal != DpmService.DPM_RET_SUCCESS) {
                    DpmMsg.logd(SUB_TYPE, "Invalid GateSyncSocketWriteTime = " + nodeValue);
                    return retVal;
                }
                //No other validation required
                configData.tSyncSocketWriteTime = Integer.parseInt(nodeValue);
                DpmMsg.logd(SUB_TYPE, "GateSyncSocketWriteTime = " + configData.tSyncSocketWriteTime);
            } else {
                DpmMsg.logd(SUB_TYPE, "No GateSyncSocketWriteTime value");
                return DpmService.DPM_RET_INVALID_ARGS;
            }
        } else {
            DpmMsg.logd(SUB_TYPE, "No/Many GateSyncSocketWriteTime tag");
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        nodes = elem.getElementsByTagName("EAQSRDT");
        if (nodes.getLength() == 1) {
            nodeValue = nodes.item(0).getFirstChild().getNodeValue();
            if (nodeValue != null) {
                // EAQSRDT reuses the GateOpenTime ceiling of 86400.
                int retVal = validateIntegerByRange(nodeValue, 0, NSRM_UPPER_LIMIT_TOPEN_TIME);
                if (retVal != DpmService.DPM_RET_SUCCESS) {
                    DpmMsg.logd(SUB_TYPE, "Invalid EAQSRDT = " + nodeValue);
                    return retVal;
                }
                //No other validation required
                configData.eaqsrdt = Integer.parseInt(nodeValue);
                DpmMsg.logd(SUB_TYPE, "eaqsrdt = " + configData.eaqsrdt);
            } else {
                DpmMsg.logd(SUB_TYPE, "No EAQSRDT value");
                return DpmService.DPM_RET_INVALID_ARGS;
            }
        } else {
            DpmMsg.logd(SUB_TYPE, "No/Many EAQSRDT tag");
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        nodes = elem.getElementsByTagName("SharedUIDMode");
        if (nodes.getLength() == 1) {
            nodeValue = nodes.item(0).getFirstChild().getNodeValue();
            int uidMode;

            if (nodeValue != null) {
                // Matching ignores case, so "aggressive" is accepted, but surrounding whitespace
                // is not trimmed, so " Aggressive" fails with -3.
                if (nodeValue.equalsIgnoreCase("Conservative"))
                    uidMode = NSRM_UID_MODE_CONSERVATIVE;
                else if (nodeValue.equalsIgnoreCase("Aggressive"))
                    uidMode = NSRM_UID_MODE_AGGRESSIVE;
                else {
                    DpmMsg.logd(SUB_TYPE, "Invalid UID Mode = " + nodeValue);
                    DpmMsg.logw(SUB_TYPE, "Invalid SharedUIDMode value");
                    return DpmService.DPM_RET_INVALID_ARGS;
                }
                configData.suidMode = uidMode;
                DpmMsg.logd(SUB_TYPE, "suidMode = " + configData.suidMode);
            } else {
                DpmMsg.logd(SUB_TYPE, "No SharedUIDMode value");
                return DpmService.DPM_RET_INVALID_ARGS;
            }
        } else {
            DpmMsg.logd(SUB_TYPE, "No/Many SharedUIDMode tag");
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        nodes = elem.getElementsByTagName("AppList");
        if (nodes.getLength() == 1) {
            // The AppList element must carry exactly one attribute, named Type, whose value is
            // INCLUSION or EXCLUSION in any case.
            NamedNodeMap attributes = ((Element) nodes.item(0)).getAttributes();

            if (attributes.getLength() == 1) {
                Node dataNode = attributes.getNamedItem("Type");
                int appOpMode;

                nodeValue = dataNode.getNodeValue();

                if (nodeValue != null) {
                    if (nodeValue.equalsIgnoreCase("EXCLUSION"))
                        appOpMode = NSRM_OP_MODE_EXCLUSION;
                    else if (nodeValue.equalsIgnoreCase("INCLUSION"))
                        appOpMode = NSRM_OP_MODE_INCLUSION;
                    else {
                        DpmMsg.logd(SUB_TYPE, "Invalid OP Mode = " + nodeValue);
                        return DpmService.DPM_RET_INVALID_ARGS;
                    }
                    configData.opMode = appOpMode;
                    DpmMsg.logd(SUB_TYPE, "opMode = " + configData.opMode);
                } else {
                    DpmMsg.logd(SUB_TYPE, "No AppList Type Attribute value");
                    return DpmService.DPM_RET_INVALID_ARGS;
                }
            } else {
                DpmMsg.logd(SUB_TYPE, "No/Many AppList Type Attribute tag");
                return DpmService.DPM_RET_INVALID_ARGS;
            }
        } else {
            DpmMsg.logd(SUB_TYPE, "No/Many AppList tag");
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        // nodes still holds the single AppList element checked above, because every other path has
        // returned; AppName is searched at any depth below it.
        nodes = ((Element) nodes.item(0)).getElementsByTagName("AppName");
        nodeValue = null;
        // Reads at most the first 1024 AppName elements and ignores the rest. An AppName with no
        // child gives a null item and ends the parse with -1.
        for (int i = 0; i < min(nodes.getLength(), NSRM_MAX_NUM_APPS); i++) {
            nodeValue = nodes.item(i).getChildNodes().item(0).getNodeValue();
            // Empty or non-text names are skipped rather than failing the parse, but they still
            // use up a slot of the 1024 limit.
            if(nodeValue == null || nodeValue.length() == 0) {
                DpmMsg.logd(SUB_TYPE, "ignoring this node appName is null or empty");
                continue;
            }
            configData.apps.add(nodeValue);
            DpmMsg.logd(SUB_TYPE, "appName = " + nodeValue);
        }

        // MCC_MNC is optional: zero elements leave mccMnc empty, and parsing continues.
        nodes = elem.getElementsByTagName("MCC_MNC");
        MccMnc newNode;

        if (nodes.getLength() > NSRM_MAX_MCC_MNC_ENTRIES) {
            DpmMsg.logd(SUB_TYPE, "Too many MCC_MNC entries " + nodes.getLength());
            return DpmService.DPM_RET_INVALID_ARGS;
        } else if (nodes.getLength() >= 1) {
            //Missing MCC_MNC entries are non-fatal. Each entry gets
            //its own port to NTO HashMap, keyed by the MCC_MNC value
            for (int i = 0; i < nodes.getLength(); i++) {
                newNode = new MccMnc();
                NamedNodeMap attributes = ((Element) nodes.item(i)).getAttributes();
                Node validateNode = attributes.getNamedItem("value");
                newNode.valueStr = validateNode.getNodeValue();

                // The exact, case-sensitive value "Default" skips the numeric checks.
                if (!validateNode.getNodeValue().equals("Default")) {
                    // Any other value must parse as an int and be 5 or 6 characters long; for
                    // example "12345" and "123456" pass, while "1234" and "12a45" fail with -3.
                    int retVal = validateInteger(validateNode.getNodeValue());
                    if (retVal != DpmService.DPM_RET_SUCCESS) {
                        DpmMsg.logd(SUB_TYPE, "Invalid MCCMNC value " + newNode.valueStr);
                        return DpmService.DPM_RET_INVALID_ARGS;
                    }

                    if (!((validateNode.getNodeValue().length() == 6) ||
                        (validateNode.getNodeValue().length() == 5))) {
                        DpmMsg.logd(SUB_TYPE, "MCCMNC value exceeds max limit " + newNode.valueStr);
                        return DpmService.DPM_RET_INVALID_ARGS;
                    }
                }

                // port elements are searched at any depth within this MCC_MNC; more than 50 of
                // them fails the parse with -3.
                NodeList entries = ((Element) nodes.item(i)).getElementsByTagName("port");

                if (entries.getLength() > NSRM_MAX_PORT_NTO_ENTRIES) {
                    DpmMsg.logd(SUB_TYPE, "Too many port nto entries " + entries.getLength());
                    return DpmService.DPM_RET_INVALID_ARGS;
                }

                HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();

                for (int j = 0; j < entries.getLength(); j++) {
                    // Each port element needs a value and an NTO attribute. When either is missing
                    // its node is null, and the exception that follows ends the parse with -1 in
                    // parseNsrmFile.
                    NamedNodeMap portNto = ((Element) entries.item(j)).getAttributes();

                    Node port = portNto.getNamedItem("value");

                    Node nto = portNto.getNamedItem("NTO");

                    //Validation for port and NTO
                    int retVal = validateIntegerByRange(port.getNodeValue(), 0, NSRM_MAX_UNSIGNED_SHORT_NUM);
                    // Port must lie in 0..65535 inclusive, and any failure here fails the whole
                    // parse.
                    if (retVal != DpmService.DPM_RET_SUCCESS) {
                        DpmMsg.logd(SUB_TYPE, "Invalid PORT number = " + port.getNodeValue());
                        return retVal;
                    }

                    // NTO shares the 0..86400 ceiling used for the gate timings.
                    retVal = validateIntegerByRange(nto.getNodeValue(), 0, NSRM_UPPER_LIMIT_NTO_TIME);
                    if (retVal != DpmService.DPM_RET_SUCCESS) {
                        DpmMsg.logd(SUB_TYPE, "Invalid NTO value = " + nto.getNodeValue());
                        return retVal;
                    }

                    //No additional validation
                    map.put(Integer.parseInt(port.getNodeValue()),
                        Integer.parseInt(nto.getNodeValue()));

                }

                // A port that repeats inside one entry overwrites the earlier NTO in the map, so
                // only the last one is stored.
                newNode.portNtoMap = map;
                configData.mccMnc.add(newNode);
                // Index i matches the entry just added, because each pass of the loop appends
                // exactly one entry.
                DpmMsg.logd(SUB_TYPE, "MCCMNC = " + configData.mccMnc.get(i).valueStr);
                DpmMsg.logd(SUB_TYPE, "PORT NTO map = " + configData.mccMnc.get(i).portNtoMap);

            }
        }

        // From here on, a value that is present but invalid falls back to its default; only a
        // missing or repeated tag, or a non-text first child, fails with -3.
        nodes = elem.getElementsByTagName("GoodThr");
        if (nodes.getLength() == 1) {
            nodeValue = nodes.item(0).getFirstChild().getNodeValue();
            if (nodeValue != null) {
                // Range 0.0..10.0 inclusive; for example "12.5" is stored as 1.0. The log prints
                // the raw text, not the stored value.
                int retVal = validateDoubleByRange(nodeValue, 0, NSRM_UPPER_LIMIT_GOOD_THR);
                if (retVal != DpmService.DPM_RET_SUCCESS) {
                    configData.goodThr = NSRM_DEFAULT_GOOD_THR;
                } else {
                    configData.goodThr = Double.parseDouble(nodeValue);
                }

                DpmMsg.logd(SUB_TYPE, "goodThr = " + nodeValue);
            } else {
                DpmMsg.logd(SUB_TYPE, "No goodThr found");
                return DpmService.DPM_RET_INVALID_ARGS;
            }
        } else {
            DpmMsg.logd(SUB_TYPE, "No/Too many goodThr");
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        nodes = elem.getElementsByTagName("BadThr");
        if (nodes.getLength() == 1) {
            nodeValue = nodes.item(0).getFirstChild().getNodeValue();
            if (nodeValue != null) {
                // Range 1.0..10.0 inclusive, default 3.0.
                int retVal = validateDoubleByRange(nodeValue, NSRM_LOWER_LIMIT_BAD_THR, NSRM_UPPER_LIMIT_BAD_THR);
                if (retVal != DpmService.DPM_RET_SUCCESS) {
                    configData.badThr = NSRM_DEFAULT_BAD_THR;
                } else {
                    configData.badThr = Double.parseDouble(nodeValue);
                }

                DpmMsg.logd(SUB_TYPE, "badThr = " + nodeValue);
            } else {
                DpmMsg.logd(SUB_TYPE, "No badThr found");
                return DpmService.DPM_RET_INVALID_ARGS;
            }
        } else {
            DpmMsg.logd(SUB_TYPE, "No/Too many badThr");
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        // Must be parsed before TDecisionMade and TDmThreshold, which read configData.tConnect to
        // compute their cap.
        nodes = elem.getElementsByTagName("TConnect");
        if (nodes.getLength() == 1) {
            nodeValue = nodes.item(0).getFirstChild().getNodeValue();
            if (nodeValue != null) {
                // Range 1..86400, default 14400. The ceiling keeps 10*tConnect at no more than
                // 864000, well inside the int range.
                int retVal = validateIntegerByRange(nodeValue,
                        NSRM_LOWER_LIMIT_CONNECT_COUNT_TIME, NSRM_UPPER_LIMIT_CONNECT_COUNT_TIME);
                if (retVal != DpmService.DPM_RET_SUCCESS) {
                    configData.tConnect = NSRM_DEFAULT_CONNECT_COUNT_TIME;
                } else {
                    configData.tConnect = Integer.parseInt(nodeValue);
                }
                DpmMsg.logd(SUB_TYPE, "tConnect = " + nodeValue);
            } else {
                DpmMsg.logd(SUB_TYPE, "No tConnect found");
                return DpmService.DPM_RET_INVALID_ARGS;
            }
        } else {
            DpmMsg.logd(SUB_TYPE, "No/Too many tConnect");
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        nodes = elem.getElementsByTagName("TDecisionMade");
        if (nodes.getLength() == 1) {
            nodeValue = nodes.item(0).getFirstChild().getNodeValue();
            if (nodeValue != null) {
                int retVal = validateIntegerByRange(nodeValue, NSRM_LOWER_LIMIT_DECISION_MADE_TIME, NSRM_UPPER_LIMIT_DECISION_MADE_TIME);
                if (retVal != DpmService.DPM_RET_SUCCESS) {
                    // The cap of 2*tConnect*5 applies in both branches. For example, TConnect 600
                    // gives a cap of 6000, so a TDecisionMade of 86400 is stored as 6000 while
                    // 3000 is kept; an invalid value gives min(2592000, 6000) = 6000.
                    configData.tDecisionMade = min(NSRM_DEFAULT_DECISION_MADE_TIME,
                                            2 * configData.tConnect * 5);
                } else {
                    configData.tDecisionMade = min(Integer.parseInt(nodeValue),
                                            2 * configData.tConnect * 5);
                }
                DpmMsg.logd(SUB_TYPE, "tDecisionMade = " + nodeValue);
            } else {
                DpmMsg.logd(SUB_TYPE, "No tDecisionMade found");
                return DpmService.DPM_RET_INVALID_ARGS;
            }
        } else {
            DpmMsg.logd(SUB_TYPE, "No/Too many tDecisionMade");
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        nodes = elem.getElementsByTagName("MinThr");
        if (nodes.getLength() == 1) {
            nodeValue = nodes.item(0).getFirstChild().getNodeValue();
            if (nodeValue != null) {
                // Range 0..100 inclusive, default 5.
                int retVal = validateIntegerByRange(nodeValue, NSRM_LOWER_LIMIT_MIN_THR, NSRM_UPPER_LIMIT_MIN_THR);
                if (retVal != DpmService.DPM_RET_SUCCESS) {
                    configData.minThr = NSRM_DEFAULT_MIN_THR;
                } else {
                    configData.minThr = Integer.parseInt(nodeValue);
                }
                DpmMsg.logd(SUB_TYPE, "minThr = " + nodeValue);
            } else {
                DpmMsg.logd(SUB_TYPE, "No minThr found");
                return DpmService.DPM_RET_INVALID_ARGS;
            }
        } else {
            DpmMsg.logd(SUB_TYPE, "No/Too many minThr");
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        nodes = elem.getElementsByTagName("TMargin");
        if (nodes.getLength() == 1) {
            nodeValue = nodes.item(0).getFirstChild().getNodeValue();
            if (nodeValue != null) {
                // Range 1..1800, default 60.
                int retVal = validateIntegerByRange(nodeValue, NSRM_LOWER_LIMIT_MARGIN_TIME, NSRM_UPPER_LIMIT_MARGIN_TIME);
                if (retVal != DpmService.DPM_RET_SUCCESS) {
                    configData.tMargin = NSRM_DEFAULT_MARGIN_TIME;
                } else {
                    configData.tMargin = Integer.parseInt(nodeValue);
                }
                DpmMsg.logd(SUB_TYPE, "tMargin = " + nodeValue);
            } else {
                DpmMsg.logd(SUB_TYPE, "No tMargin found");
                return DpmService.DPM_RET_INVALID_ARGS;
            }
        } else {
            DpmMsg.logd(SUB_TYPE, "No/Too many tMargin");
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        nodes = elem.getElementsByTagName("TMinIdle");
        if (nodes.getLength() == 1) {
            nodeValue = nodes.item(0).getFirstChild().getNodeValue();
            if (nodeValue != null) {
                // Range 1..3600, default 600.
                int retVal = validateIntegerByRange(nodeValue, NSRM_LOWER_LIMIT_MIN_IDLE_TIME,
                        NSRM_UPPER_LIMIT_MIN_IDLE_TIME);
                if (retVal != DpmService.DPM_RET_SUCCESS) {
                    configData.tMinIdle = NSRM_DEFAULT_MIN_IDLE_TIME;
                } else {
                    configData.tMinIdle = Integer.parseInt(nodeValue);
                }
                DpmMsg.logd(SUB_TYPE, "tMinIdle = " + nodeValue);
            } else {
                DpmMsg.logd(SUB_TYPE, "No tMinIdle found");
                return DpmService.DPM_RET_INVALID_ARGS;
            }
        } else {
            DpmMsg.logd(SUB_TYPE, "No/Too many tMinIdle");
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        nodes = elem.getElementsByTagName("TQuery");
        if (nodes.getLength() == 1) {
            nodeValue = nodes.item(0).getFirstChild().getNodeValue();
            if (nodeValue != null) {
                // Range 60..3600, default 300; for example "30" is below the floor and is stored
                // as 300.
                int retVal = validateIntegerByRange(nodeValue, NSRM_LOWER_LIMIT_APP_LIST_QUERY_TIME,
                        NSRM_UPPER_LIMIT_APP_LIST_QUERY_TIME);
                if (retVal != DpmService.DPM_RET_SUCCESS) {
                    configData.tQuery = NSRM_DEFAULT_APP_LIST_QUERY_TIME;
                } else {
                    configData.tQuery = Integer.parseInt(nodeValue);
                }
                DpmMsg.logd(SUB_TYPE, "tQuery = " + nodeValue);
            } else {
                DpmMsg.logd(SUB_TYPE, "No tQuery found");
                return DpmService.DPM_RET_INVALID_ARGS;
            }
        } else {
            DpmMsg.logd(SUB_TYPE, "No/Too many tQuery");
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        nodes = elem.getElementsByTagName("TDmThreshold");
        if (nodes.getLength() == 1) {
            nodeValue = nodes.item(0).getFirstChild().getNodeValue();
            if (nodeValue != null) {
                int retVal = validateIntegerByRange(nodeValue,
                        NSRM_LOWER_LIMIT_DECISION_MADE_THRESHOLD_TIME, NSRM_UPPER_LIMIT_DECISION_MADE_THRESHOLD_TIME);
                if (retVal != DpmService.DPM_RET_SUCCESS) {
                    // Same cap as TDecisionMade: with the default TConnect of 14400, the default
                    // of 432000 is reduced to 144000.
                    configData.tDmThreshold = min(NSRM_DEFAULT_DECISION_MADE_THRESHOLD_TIME,
                                            2 * configData.tConnect * 5);
                } else {
                    configData.tDmThreshold = min(Integer.parseInt(nodeValue),
                                            2 * configData.tConnect * 5);
                }
                DpmMsg.logd(SUB_TYPE, "tDmThreshold = " + nodeValue);
            } else {
                DpmMsg.logd(SUB_TYPE, "No tDmThreshold found");
                return DpmService.DPM_RET_INVALID_ARGS;
            }
        } else {
            DpmMsg.logd(SUB_TYPE, "No/Too many tDmThreshold");
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        nodes = elem.getElementsByTagName("DNsrmEnable");
        if (nodes.getLength() == 1) {
            nodeValue = nodes.item(0).getFirstChild().getNodeValue();
            if (nodeValue != null) {
                // Only 0 or 1 is kept; for example "2" is stored as 0.
                int retVal = validateIntegerByRange(nodeValue, 0, 1);
                if (retVal != DpmService.DPM_RET_SUCCESS) {
                    configData.dNsrmEnable = NSRM_DEFAULT_APP_LEARNING_ENABLED;
                } else {
                    configData.dNsrmEnable = Integer.parseInt(nodeValue);
                }
                DpmMsg.logd(SUB_TYPE, "dNsrmEnable = " + nodeValue);
            } else {
                DpmMsg.logd(SUB_TYPE, "No dNsrmEnable found");
                return DpmService.DPM_RET_INVALID_ARGS;
            }
        } else {
            DpmMsg.logd(SUB_TYPE, "No/Too many dNsrmEnable");
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        // Returns updateNsrmDb's result, so a database failure shows up as -1 even after a fully
        // valid parse.
        return updateNsrmDb(configData);
    }

    /**
     * Parses value as a base-10 int and checks minVal <= value <= maxVal, returning 1000 or -3.
     * Text with spaces or decimals, or beyond the int range, fails to parse and gives -3.
     */
    private int validateIntegerByRange(String value, int minVal, int maxVal) {
        int intValue;
        try {
            intValue = Integer.parseInt(value);
        } catch (NumberFormatException exp) {
            DpmMsg.loge(SUB_TYPE, "NumberFormatException");
            exp.printStackTrace();
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        if (intValue < minVal || intValue > maxVal) {
            DpmMsg.loge(SUB_TYPE, "Value " + value + " is out of range,"
                    + " min " + minVal
                    + " max " + maxVal);
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        return DpmService.DPM_RET_SUCCESS;
    }

    /**
     * Checks only that value parses as an int; any int, negative ones included, returns 1000.
     */
    private int validateInteger(String value) {
        try {
             Integer.parseInt(value);
        } catch (NumberFormatException exp) {
            DpmMsg.loge(SUB_TYPE, "NumberFormatException");
            exp.printStackTrace();
            return DpmService.DPM_RET_INVALID_ARGS;
        }
        return DpmService.DPM_RET_SUCCESS;
    }

    /**
     * Same contract as validateIntegerByRange but for doubles; both bounds are inclusive, so 10
     * passes a 0..10 check.
     */
    private int validateDoubleByRange(String value, double minVal, double maxVal) {
        double doubleValue;
        try {
            doubleValue = Double.parseDouble(value);
        } catch (NumberFormatException exp) {
            DpmMsg.loge(SUB_TYPE, "NumberFormatException");
            exp.printStackTrace();
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        if (doubleValue < minVal || doubleValue > maxVal) {
            DpmMsg.loge(SUB_TYPE, "Value " + value + " is out of range,"
                    + " min " + minVal
                    + " max " + maxVal);
            return DpmService.DPM_RET_INVALID_ARGS;
        }

        return DpmService.DPM_RET_SUCCESS;
    }

    /**
     * Checks the structure before any value is read: the root must be NsrmPolicy, at least one
     * Nsrm must exist below it, and the first Nsrm found must hold exactly one Version. Later Nsrm
     * blocks are not checked here; parseNsrmFile skips any whose Version count is not one.
     */
    private int validatePolicyTree(Document doc) {
        Element root = doc.getDocumentElement();
        if ((root == null) || !(TAG_ROOT.equals(root.getTagName()))) {
            DpmMsg.loge(SUB_TYPE, "root node must be <" + TAG_ROOT + ">");
            return DpmService.DPM_RET_INVALID_ARGS;
        } else {
            // item(0) is null when no Nsrm exists, and casting null succeeds, so the null test
            // below catches that case.
            Element nsrm = (Element)root.getElementsByTagName(TAG_NSRM).item(0);
            if (nsrm == null) {
                DpmMsg.loge(SUB_TYPE, "NSRM node must be <" + TAG_NSRM + "> as a child of <" + TAG_ROOT + ">");
                return DpmService.DPM_RET_INVALID_ARGS;
            } else {
                NodeList version = nsrm.getElementsByTagName(TAG_VERSION);
                if (version.getLength() != 1) {
                    DpmMsg.loge(SUB_TYPE, "There must be only one version node <" + TAG_VERSION +
                            "> as a child of NSRM node");
                    return DpmService.DPM_RET_INVALID_ARGS;
                }

                return DpmService.DPM_RET_SUCCESS;
            }
        }
    }

    /**
     *
     * @param - string filename is the complete file location
     * @return - int parse result
     *
     * parseNsrmFile parses the dom tree from xml file
     * and updates the policy table using the
     * parseNsrmConfig function for the first Nsrm node
     * whose version matches the software version.
     */
    private int parseNsrmFile(String filename) {
        // Returns -3 for malformed XML, a bad tree or no Nsrm, -8 when no Nsrm block has a
        // matching version, and -1 for any other exception; otherwise it returns parseNsrmConfig's
        // result.
        DpmMsg.logi(SUB_TYPE,"parseNsrmFile");
        try {
            // managed config data structure
            NsrmConfigData configData = new NsrmConfigData();
            // The default factory does not validate, so no DTD or schema is enforced; every check
            // is done by the code below.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new File(filename));
            if (doc != null) {
                int ret = validatePolicyTree(doc);
                if (DpmService.DPM_RET_SUCCESS != ret) {
                    return ret;

                } else {
                    // The search covers the whole document, so Nsrm elements at any depth are
                    // candidates, tried in document order.
                    NodeList nsrmNodes = doc.getElementsByTagName(TAG_NSRM);
                    if (nsrmNodes.getLength() >= 1) {
                        for (int i = 0; i < nsrmNodes.getLength(); i++) {
                            // nsrmNode is overwritten on every pass, so when no version matches it
                            // holds the last block examined; updateConfig uses it only after a
                            // 1000 result.
                            nsrmNode = (Element) nsrmNodes.item(i);
                            NodeList versionNode = nsrmNode.getElementsByTagName(TAG_VERSION);
                            if (versionNode.getLength() == 1) {
                                // An empty Version element has no child and throws, which ends the
                                // parse with -1.
                                String versionString = versionNode.item(0).getFirstChild().getNodeValue();
                                // The first matching block wins; later blocks are ignored, even
                                // those with the same version.
                                if (Version.matchVersion(versionString)) {
                                    DpmMsg.logd(SUB_TYPE, "parsing Nsrm node " + i +
                                            ", version " + Version.getString());
                                    // parse the document node
                                    return parseNsrmConfig(nsrmNode, configData);
                                } else {
                                    DpmMsg.logd(SUB_TYPE, "Version " + versionString +
                                            " from Nsrm node " + i +
                                            " does not match software version " + Version.getString());
                                }
                            } else {
                                DpmMsg.logd(SUB_TYPE, "No/Many version tag from Nsrm node " + i);
                            }
                        }
                        // Reached when every block was skipped, either for a version mismatch or
                        // for a Version count other than one.
                        DpmMsg.loge(SUB_TYPE, "No version match from any Nsrm Node." +
                                " Configuration file is not parsed.");
                        return DpmService.DPM_RET_INVALID_VERSION;

                    } else {
                        DpmMsg.logd(SUB_TYPE, "No Nsrm tag");
                        return DpmService.DPM_RET_INVALID_ARGS;
                    }
                }

            } else {
                DpmMsg.logw(SUB_TYPE,"Malformed NSRM xml file");
                return DpmService.DPM_RET_INVALID_ARGS;
            }

        } catch (SAXParseException spe) {
            // Malformed XML maps to -3, the same code as structural errors.
            DpmMsg.loge(SUB_TYPE, "SAXParseException...");
            spe.printStackTrace();
            return DpmService.DPM_RET_INVALID_ARGS;
        } catch (NumberFormatException nre) {
            DpmMsg.loge(SUB_TYPE, "NumberFormatException...");
            nre.printStackTrace();
            return DpmService.DPM_RET_INVALID_ARGS;
        } catch (Exception exp) {
            // Catches everything else, including null dereferences from empty elements or missing
            // attributes and I/O errors on an unreadable file, and maps it to -1.
            DpmMsg.loge(SUB_TYPE, "NSRM Parser failed");
            exp.printStackTrace();
            return DpmService.DPM_RET_ERROR;
        }
    }

    /**
     * Returns the smaller int, or a on a tie; used for the 10*tConnect caps.
     */
    private int min(int a, int b){
        if(a <= b){
            return a;
        }
        return b;
    }
}
