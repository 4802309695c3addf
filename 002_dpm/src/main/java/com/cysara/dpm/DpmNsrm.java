package com.cysara.dpm;

import android.content.Context;
import android.os.Binder;
import android.os.Parcel;

import java.io.File;
import java.io.IOException;

final public class DpmNsrm
{
    private static final String SUB_TYPE="DPM:NSRM";

    private Context  mContext;
    private DpmService mDpm = null;
    private DpmNsrmConfigParser nsrmConfigParser = null;

    DpmNsrmBackgroundEventHdlr mNsrmEventHdlr = null;

    public static final int POLICY_TYPE_NSRM=1;
    public static final int NSRM_FEATURE_OFF = 1;
    public static final int NSRM_FEATURE_SYNC_CONNECT_DNS = 2;
    public static final int NSRM_FEATURE_SYNC_CONNECT_DNS_WRITE = 3;

    public static final int    ADD_OPTION      = 0;
    public static final int    REMOVE_OPTION   = 1;
    public static final int    REPLACE_OPTION  = 2;

    /**
     * Both states start at SYNC_CONNECT_DNS_WRITE until the first status notification or set
     * response replaces them.
     */
    private int mNSRMFeatureRequestedState = NSRM_FEATURE_SYNC_CONNECT_DNS_WRITE;
    private int mNSRMFeatureEnabled = NSRM_FEATURE_SYNC_CONNECT_DNS_WRITE;
    /** Max length of a policy file path */
    private static final int MAX_FILE_PATH_LENGTH=1024;
    /** Max size of an NSRM policy file */
    private static final long MAX_NSRM_FILE_SIZE=50*1024;
    private boolean nsrmConfigHasBeenInit = false;

    /** Indicates the ongoing NsrmConfig update progress*/
    private static boolean isNsrmConfigUpdateBusy=false;


    public DpmNsrm(final Context context,final DpmService dpm)
    {
        mContext = context;
        mDpm=dpm;
        DpmMsg.logi(SUB_TYPE, "DpmNsrm constructor");
        // create a new background-service handler for NSRM events
        mNsrmEventHdlr = new DpmNsrmBackgroundEventHdlr(mContext,mDpm);
        nsrmConfigParser = new DpmNsrmConfigParser(mContext);
    }

    public void nsrmPostInit(){
        DpmMsg.logi(SUB_TYPE, "nsrmPostInit");
        // Clearing the flag first keeps a flag left over from an unfinished refresh from blocking
        // every later update with -2.
        setPolicyConfigUpdateBusy(POLICY_TYPE_NSRM,false);
        if (nsrmConfigParser != null) {
            if (!nsrmConfigHasBeenInit) {
                // Initialization is retried on each post-init until it succeeds once. The refresh
                // is sent only after a successful initialization.
                nsrmConfigHasBeenInit = nsrmConfigParser.initialize();
            }
            if (nsrmConfigHasBeenInit) {
                mDpm.nsrmConfigRefresh();
                DpmMsg.logd(SUB_TYPE, "nsrmConfigRefresh");
            }
        }
        if(mNsrmEventHdlr != null) {
            mNsrmEventHdlr.recoverNSRMEventStates();
        }
    }

    /*-----------------------------------------------------------------
     * getPolicyVersion
     *-----------------------------------------------------------------*/
    /**
     * This method will return the Config version for the requested policy
     * @param policyType indicates the type of the DPM policy(eg:NSRM)
     * @return
     * <ul>
     *   <li>current version number</li>
     *   <li>-4 if the NSRM feature is not enabled</li>
     *   <li>-3 for an invalid policy type</li>
     * </ul>
     */
    public int getPolicyVersion(int policyType)
    {
        switch(policyType)
        {
            case POLICY_TYPE_NSRM:
                // The feature check comes first, so a disabled NSRM feature returns -4 even when a
                // config version exists.
                if (!mDpm.checkFeatureEnabled(DpmService.FeatureType.NSRM)) {
                    return DpmService.DPM_RET_FEATURE_UNSUPPORTED;
                }
                return DpmNsrmConfigParser.Version.getInt();

            default:
                DpmMsg.logw(SUB_TYPE, "Invalid PolicyType: " + policyType + " passed");
                return DpmService.DPM_RET_INVALID_ARGS;
        }
    }

    /*-----------------------------------------------------------------
     * updatePolicy
     *-----------------------------------------------------------------*/
    /**
     * This function provides a mechanism to update the policy.
     * @param policyType indicates the type of the DPM policy(eg:NSRM)
     * @param filePath Indicates path to the configuration file to be used
     * @return
     * <ul>
     *   <li>1000 on success, a negative error code otherwise</li>
     *   <li>-2 if a previous update is still in progress</li>
     *   <li>On success policy update refresh will happen</li>
     * </ul>
     */
    public int updatePolicy(int policyType, String filePath)
    {
        File nsrmConfigFile;
        int uid = Binder.getCallingUid();
        // The length limit is checked before canonicalizing, so an overlong path is rejected with
        // -7 without touching the file system.
        if (filePath.length() > MAX_FILE_PATH_LENGTH) {
            DpmMsg.loge(SUB_TYPE, "Path length too long");
            return DpmService.DPM_RET_PATH_NAME_TOO_LONG;
        }
        String canonicalPath;
        try {
            // The prefix checks below run on the canonical form, so ".." segments and symbolic
            // links are resolved before the path is compared.
            canonicalPath = new File(filePath).getCanonicalPath();
        } catch (IOException e) {
            DpmMsg.loge(SUB_TYPE, "Unable to resolve path");
            return DpmService.DPM_RET_PATH_ACCESS_DENIED;
        }
        // only system callers may use the built-in policy locations
        if ((canonicalPath.startsWith("/system/etc/dpm/")) ||
                (canonicalPath.startsWith("/data/dpm/"))) {
            // Callers whose uid is 1000 or lower may use these two locations; any higher uid gets
            // -6. Paths outside them are not checked by uid here.
            if (uid > android.os.Process.SYSTEM_UID) {
                DpmMsg.loge(SUB_TYPE, "This path is not allowed to access");
                return DpmService.DPM_RET_PATH_ACCESS_DENIED;
            }
        }
        nsrmConfigFile=new File(canonicalPath);
        switch(policyType) {
            case POLICY_TYPE_NSRM:
                if (!mDpm.checkFeatureEnabled(DpmService.FeatureType.NSRM)) {
                    return DpmService.DPM_RET_FEATURE_UNSUPPORTED;
                }
                // The limit is inclusive: a 51200-byte file (50*1024) is accepted. File.length()
                // reports 0 for a missing file, so a missing file also passes this check.
                if (nsrmConfigFile.length()<=MAX_NSRM_FILE_SIZE) {
                    return updateNsrmConfig(canonicalPath);
                } else {
                    DpmMsg.loge(SUB_TYPE, "File size not supported");
                    return DpmService.DPM_RET_FILE_SIZE_TOO_LARGE;
                }

            default:
                DpmMsg.logw(SUB_TYPE, "Invalid PolicyType: " + policyType + " passed");
                return DpmService.DPM_RET_INVALID_ARGS;
        }
    }

    /*-----------------------------------------------------------------
     * getNSRMEnabled
     *-----------------------------------------------------------------*/
    /**
     * This function provides a mechanism to get NSRM enable status
     * @return
     * <ul>
     *   <li>{@link NSRM_FEATURE_OFF}</li>
     *   <li>{@link NSRM_FEATURE_SYNC_CONNECT_DNS}</li>
     *   <li>{@link NSRM_FEATURE_SYNC_CONNECT_DNS_WRITE}</li>
     * </ul>
     */
    public int getNSRMEnabled() {

        DpmMsg.logd(SUB_TYPE, "getNSRMEnabled()");

        synchronized (this) {
            // -4 is returned here in addition to the three feature values listed above.
            if (!mDpm.checkFeatureEnabled(DpmService.FeatureType.NSRM)) {
                return DpmService.DPM_RET_FEATURE_UNSUPPORTED;
            }
            return mNSRMFeatureEnabled;
        }
    }


    /*-----------------------------------------------------------------
     * setNSRMEnabled
     *-----------------------------------------------------------------*/
    /**
     * This function provides a mechanism to enable NSRM
     * @param nsrmSetType option to set setting
     * Possible values supported
     * <ul>
     *   <li>{@link NSRM_FEATURE_OFF}</li>
     *   <li>{@link NSRM_FEATURE_SYNC_CONNECT_DNS}</li>
     *   <li>{@link NSRM_FEATURE_SYNC_CONNECT_DNS_WRITE}</li>
     * </ul>
     * @return
     * <ul>
     *   <li>1000 once the request has been handled</li>
     *   <li>-4 if the NSRM feature is not enabled</li>
     * </ul>
     */
    public int setNSRMEnabled(int nsrmSetType) {

        // print the parameters for debug purpose
        DpmMsg.logd(SUB_TYPE, "setNSRMEnabled() nsrmSetType " + nsrmSetType);

        synchronized (this) {
            if (!mDpm.checkFeatureEnabled(DpmService.FeatureType.NSRM)) {
                return DpmService.DPM_RET_FEATURE_UNSUPPORTED;
            }
            /* mNSRMFeatureRequestedState and nsrmSetType is same, then it
             * is no need to enable or disable NSRM.
             */
            if (mNSRMFeatureRequestedState == nsrmSetType) {
                return DpmService.DPM_RET_SUCCESS;
            } else {
                mNSRMFeatureRequestedState = nsrmSetType;
                mDpm.requestFeatureSettingsChange(DpmService.NSRM_FEATURE,
                        mNSRMFeatureRequestedState);
                return DpmService.DPM_RET_SUCCESS;
            }
        }
    }


    /**
     * @param filePath path to configuration file to be used for Update
     * @return 1000 on success, a negative error code otherwise
     */
    private synchronized int updateNsrmConfig(String filePath)
    {
        int retVal;

        DpmMsg.logi(SUB_TYPE, "updateNsrmConfig");
        if(!isNsrmConfigUpdateBusy) {
            DpmMsg.logi(SUB_TYPE, "Updating NSRM Config");
            if (nsrmConfigParser == null) {
                DpmMsg.loge(SUB_TYPE, "nsrmConfigParser object is null");
                return DpmService.DPM_RET_ERROR;
            }
            // The busy flag is raised before parsing. On success it stays set until
            // handleNsrmRefreshResponse reports the NSRM refresh. On a parse or refresh failure it
            // is cleared here, so the next request is not refused with -2.
            setPolicyConfigUpdateBusy(POLICY_TYPE_NSRM,true);
            retVal = nsrmConfigParser.updateConfig(filePath);
            if(retVal == DpmService.DPM_RET_SUCCESS) {
                if (!mDpm.nsrmConfigRefresh()) {
                    retVal = DpmService.DPM_RET_ERROR;
                    DpmMsg.logi(SUB_TYPE, "nsrmConfigRefresh failed");
                    setPolicyConfigUpdateBusy(POLICY_TYPE_NSRM,false);
                }
            } else {
                DpmMsg.logi(SUB_TYPE, "nsrmConfigRefresh success");
                setPolicyConfigUpdateBusy(POLICY_TYPE_NSRM,false);
            }
        } else {
            DpmMsg.logi(SUB_TYPE, "Previous request in process try later...");
            retVal = DpmService.DPM_RET_BUSY;
        }
        return retVal;
    }

    /**
     * The flag is static, so one busy state is shared by every DpmNsrm instance. Unknown policy
     * types leave it unchanged.
     */
    private void setPolicyConfigUpdateBusy(int policyType, boolean val)
    {
        switch(policyType) {
            case POLICY_TYPE_NSRM:
                synchronized (this) {
                    isNsrmConfigUpdateBusy=val;
                }
                DpmMsg.logv(SUB_TYPE, "isNsrmConfigUpdateBusy: " + isNsrmConfigUpdateBusy);
                break;
        }
    }

    /*-----------------------------------------------------------------
     * handleFeatureStatusNotification
     *-----------------------------------------------------------------*/
    public void handleFeatureStatusNotification(final Parcel parcel) {
        int nsrmStatus;
        nsrmStatus = parcel.readInt();
        synchronized (this) {
            mNSRMFeatureEnabled= nsrmStatus;
            mNSRMFeatureRequestedState = mNSRMFeatureEnabled;
        }
    }

    /*-----------------------------------------------------------------
     * handleFeatureStatusSetResponse
     *-----------------------------------------------------------------*/
    public void handleFeatureStatusSetResponse(final Parcel parcel) {
        int nsrmStatus;
        // The parcel holds the status first and then an error code. The error code is read only to
        // keep the parcel position in order.
        nsrmStatus = parcel.readInt();
        // skip the error code
        parcel.readInt();
        DpmMsg.logi(SUB_TYPE, "handleFeatureStatusSetResponse(): feature status: " + nsrmStatus);
        // Both fields take the reported status, so the next setNSRMEnabled call compares against
        // the confirmed state and not a pending request.
        synchronized (this) {
            mNSRMFeatureEnabled = nsrmStatus;
            mNSRMFeatureRequestedState = mNSRMFeatureEnabled;
        }
        nsrmStatus = mNSRMFeatureEnabled;
        // The broadcast is sent outside the lock, using the status just stored.
        mDpm.sendPrefChangedBroadcast(DpmService.EXTRA_NSRM_FEATURE,
                DpmService.EXTRA_NSRM_FEATURE_ENABLED, nsrmStatus);
    }

    /*-----------------------------------------------------------------
     * handleNsrmRefreshResponse
     *-----------------------------------------------------------------*/
    public void handleNsrmRefreshResponse(final Parcel parcel){
        DpmMsg.logv(SUB_TYPE,"handleNsrmrefreshResponse called");
        // The busy flag is cleared whatever the error code says, so a failed refresh still allows
        // a new update.
        int  policyType = parcel.readInt();
        // skip the error code
        parcel.readInt();
        if(policyType==POLICY_TYPE_NSRM) {
            setPolicyConfigUpdateBusy(POLICY_TYPE_NSRM,false);
        } 
    }


    public void handleUpdateNsrmAppLearnedInfo(final Parcel parcel){
        DpmNsrmConfigParser.NsrmAppLearnedInfoData appLearningInfoInstance = nsrmConfigParser.new NsrmAppLearnedInfoData();
        int    action = parcel.readInt();

        // ADD and REPLACE share one layout. The reads must follow the writer's field order
        // exactly. Action values other than the three options read nothing more and change
        // nothing.
        if((action == ADD_OPTION) || (action == REPLACE_OPTION))
        {
            appLearningInfoInstance.appName          = parcel.readString();
            appLearningInfoInstance.uid              = parcel.readInt();
            appLearningInfoInstance.currMode         = parcel.readInt();
            appLearningInfoInstance.cc1              = parcel.readInt();
            appLearningInfoInstance.cc2              = parcel.readInt();
            appLearningInfoInstance.pcc2             = parcel.readDouble();
            appLearningInfoInstance.goodCnt          = parcel.readInt();
            appLearningInfoInstance.badCnt           = parcel.readInt();
            appLearningInfoInstance.decisionMade     = parcel.readInt();
            appLearningInfoInstance.reCountCC2       = parcel.readInt();
            appLearningInfoInstance.dmTimestamp      = parcel.readInt();
            appLearningInfoInstance.appLearningTime1 = parcel.readInt();
            appLearningInfoInstance.appLearningTime2 = parcel.readInt();

            nsrmConfigParser.updateNsrmAppLearnedInfoDb(appLearningInfoInstance);
        }
        else if(action == REMOVE_OPTION)
        {
            String appName = parcel.readString();

            nsrmConfigParser.deleteNsrmAppLearnedInfo(appName);
        }
    }

}
