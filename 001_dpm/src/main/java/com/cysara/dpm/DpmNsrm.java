/*
 * Handles NSRM policy file updates and the NSRM feature on/off state for DpmService. updatePolicy
 * checks the path length, resolves the canonical path and checks caller rights and file size. It
 * then hands off to updateNsrmConfig, which parses the file with DpmNsrmConfigParser and asks
 * DpmService to refresh. That sets a static busy flag, which stays set until
 * handleNsrmRefreshResponse or a failure clears it, so other updates in the meantime get
 * DPM_RET_BUSY. setNSRMEnabled records a requested state and forwards it to DpmService; the two
 * handle… reply methods then overwrite both the requested and the confirmed state from the reply
 * parcel. nsrmPostInit clears the busy flag, initializes the parser once and resends the cached
 * background event states.
 */
package com.cysara.dpm;

import android.content.Context;
import android.os.Binder;
import android.os.Parcel;

import java.io.File;
import java.io.IOException;

public final class DpmNsrm
{

    private static final String SUB_TYPE = "DPM:NSRM";

    private Context mContext;
    private DpmService mDpm;
    private DpmNsrmConfigParser nsrmConfigParser = null;

    DpmNsrmBackgroundEventHdlr mNsrmEventHdlr    = null;
    //Policy Type
    public static final int POLICY_TYPE_NSRM = 1;

    /**
     * Passed as the second argument of sendPrefChangedBroadcast when a feature-status reply
     * arrives.
     */
    public static final int NSRM_FEATURE_ENABLED = 1;

    public static final int NSRM_FEATURE_OFF = 1;

    public static final int NSRM_FEATURE_SYNC_CONNECT_DNS = 2;

    public static final int NSRM_FEATURE_SYNC_CONNECT_DNS_WRITE = 3;

    /**
     * Last state asked for; setNSRMEnabled compares against it to drop repeated requests, and
     * replies from the service reset it.
     */
    private int mNSRMFeatureRequestedState = NSRM_FEATURE_SYNC_CONNECT_DNS_WRITE;

    /**
     * Last state confirmed by the service replies; getNSRMEnabled returns this, not the requested
     * state.
     */
    private int mNSRMFeatureEnabled = NSRM_FEATURE_SYNC_CONNECT_DNS_WRITE;


    private static final int  MAX_FILE_PATH_LENGTH = 1024;
    /**
     * 50*1024 = 51200 bytes; a file of exactly 51200 bytes still passes, because the check uses
     * <=.
     */
    private static final long MAX_NSRM_FILE_SIZE = 50*1024; // 50 KB

    /**
     * Becomes true only when parser initialization succeeds, so each later post-init retries until
     * it does.
     */
    private boolean nsrmConfigHasBeenInit = false;

    /**
     * Static, so one flag is shared by every instance, while the synchronized blocks lock only the
     * current instance.
     */
    private static boolean isNsrmConfigUpdateBusy  = false;


    public DpmNsrm(Context context,DpmService dpm)
    {
        mContext = context;
        mDpm     = dpm;
        mNsrmEventHdlr    = new DpmNsrmBackgroundEventHdlr(mContext, mDpm);

        nsrmConfigParser = new DpmNsrmConfigParser(mContext);
    }

    /*--------------------------------------------------------------
        Handle the post-init.

        @param  None
        @return None
    --------------------------------------------------------------*/
    public void nsrmPostInit()
    {
        // Resets the flag so that an update still marked busy before post-init does not make every
        // later update return DPM_RET_BUSY.
        setPolicyConfigUpdateBusy(POLICY_TYPE_NSRM, false);

        if(nsrmConfigParser != null && nsrmConfigHasBeenInit == false)
        {
            nsrmConfigHasBeenInit = nsrmConfigParser.initialize();
            if(nsrmConfigHasBeenInit == true)
            {
                // Pushes the config only when initialization succeeded in this call; a failed init
                // sends nothing.
                mDpm.nsrmConfigRefresh(); /* update config xml to NSRM  */
            }
        }

        if(mNsrmEventHdlr != null)
        {
            // Resends every cached background event state so the receiver starts in step with the
            // device.
            mNsrmEventHdlr.recoverNSRMEventStates();
        }
    }

    public int getPolicyVersion(int policyType)
    {
        switch (policyType)
        {

            case POLICY_TYPE_NSRM:
                 // An unsupported feature returns DPM_RET_FEATURE_UNSUPPORTED before the parser's
                 // version is read.
                 if(!mDpm.checkFeatureEnabled(DpmService.FeatureType.NSRM))
                 {
                     return DpmService.DPM_RET_FEATURE_UNSUPPORTED;
                 }

                 return DpmNsrmConfigParser.Version.getInt();

            default:
                 DpmMsg.logw(SUB_TYPE,
                 "Invalid PolicyType: " + policyType + " passed");
        }

        return DpmService.DPM_RET_INVALID_ARGS;
    }

    public int updatePolicy(int policyType, String filePath)
    {
        // Checks the raw length before canonicalizing; a path of 1025 characters is rejected even
        // if it would resolve to something shorter.
        if(filePath.length() > MAX_FILE_PATH_LENGTH)
        {
            DpmMsg.loge(SUB_TYPE, "Path length too long");
            return DpmService.DPM_RET_PATH_NAME_TOO_LONG;
        }
        // Uid of the process making the current Binder call, used for the directory check below.
        int uid = Binder.getCallingUid();

        try
        {
            // Resolves "..", "." and symlinks so the prefix check sees the real location, e.g.
            // "/data/x/../dpm/a.xml" becomes "/data/dpm/a.xml".
            filePath = new File(filePath).getCanonicalPath();
        }
        catch (IOException e)
        {
            DpmMsg.loge(SUB_TYPE, "This path is not allowed to access");
            return DpmService.DPM_RET_PATH_ACCESS_DENIED;
        }

        /* Only system callers may use the protected config directories */
        if ((filePath.startsWith("/system/etc/dpm/")) ||
            (filePath.startsWith("/data/dpm/")))
        {
            // Only uids up to SYSTEM_UID (1000), such as root 0 and system 1000, may use these two
            // directories; paths elsewhere skip this check.
            if(uid > android.os.Process.SYSTEM_UID)
            {
                DpmMsg.loge(SUB_TYPE, "This path is not allowed to access");
                return DpmService.DPM_RET_PATH_ACCESS_DENIED;
            }
        }

        File file = new File(filePath);

        switch (policyType)
        {
            case POLICY_TYPE_NSRM:

            if(!mDpm.checkFeatureEnabled(DpmService.FeatureType.NSRM))
            {
               return DpmService.DPM_RET_FEATURE_UNSUPPORTED;
            }
            // File.length() returns 0 for a missing file, so a path that does not exist passes
            // this check and reaches the parser.
            if(file.length() <= MAX_NSRM_FILE_SIZE)
            {
                return updateNsrmConfig(filePath);
            }
            else
            {
                DpmMsg.loge(SUB_TYPE, "File size not supported");
                return DpmService.DPM_RET_FILE_SIZE_TOO_LARGE;
            }

            default:
            DpmMsg.logw(SUB_TYPE, "Invalid PolicyType: " + policyType + " passed");
        }

        // Reached only through the default branch, for an unknown policy type.
        return DpmService.DPM_RET_INVALID_ARGS;
    }

    /* NSRM Feature Prerequisites */
    public int getNSRMEnabled()
    {
        DpmMsg.logd(SUB_TYPE, "getNSRMEnabled()");
        synchronized (this)
        {
            if(!mDpm.checkFeatureEnabled(DpmService.FeatureType.NSRM))
            {
                return DpmService.DPM_RET_FEATURE_UNSUPPORTED;
            }
            return mNSRMFeatureEnabled;
        }
    }

    public int setNSRMEnabled(int nsrmSetType)
    {
        DpmMsg.logd(SUB_TYPE, "setNSRMEnabled() nsrmSetType " + nsrmSetType);
        synchronized (this)
        {
            if(!mDpm.checkFeatureEnabled(DpmService.FeatureType.NSRM))
            {
                return DpmService.DPM_RET_FEATURE_UNSUPPORTED;
            }
            // A repeat of the pending request returns success without contacting the service
            // again.
            if (mNSRMFeatureRequestedState == nsrmSetType)
            {
                return DpmService.DPM_RET_SUCCESS;
            }
            else
            {
                mNSRMFeatureRequestedState = nsrmSetType;
            }
            // Only requests the change; mNSRMFeatureEnabled changes later, in
            // handleFeatureStatusSetResponse.
            mDpm.requestFeatureSettingsChange(DpmService.NSRM_FEATURE,
                    mNSRMFeatureRequestedState);
        }
        return DpmService.DPM_RET_SUCCESS;
    }

    private synchronized int updateNsrmConfig(String filePath)
    {
        int retVal = DpmService.DPM_RET_ERROR;

        // While a previous update awaits its refresh response, the parser is not touched and
        // DPM_RET_BUSY is returned.
        if(isNsrmConfigUpdateBusy == false)
        {
            DpmMsg.logi(SUB_TYPE, "Updating NSRM Config");

            if(nsrmConfigParser == null)
            {
                DpmMsg.loge(SUB_TYPE, "nsrmConfigParser object is null");
                return DpmService.DPM_RET_ERROR;
            }
            // Marked busy before parsing; on success it stays set after return until
            // handleNsrmRefreshResponse clears it.
            setPolicyConfigUpdateBusy(POLICY_TYPE_NSRM, true);

            retVal = nsrmConfigParser.updateConfig(filePath);
            if(retVal == DpmService.DPM_RET_SUCCESS)
            {
                // A failed refresh request produces no refresh response, so the flag must be
                // cleared here or later updates would stay busy.
                if(mDpm.nsrmConfigRefresh() == false)
                {
                    retVal = DpmService.DPM_RET_ERROR;
                    setPolicyConfigUpdateBusy(POLICY_TYPE_NSRM, false);
                }
            }
            else
            {
                setPolicyConfigUpdateBusy(POLICY_TYPE_NSRM, false);
            }
        }
        else
        {
            DpmMsg.logi(SUB_TYPE, "Previous request in process try later...");
            retVal = DpmService.DPM_RET_BUSY;
        }
        return retVal;
    }

    /**
     * The tryLater value becomes the busy flag for NSRM; other policy types are ignored.
     */
    private void setPolicyConfigUpdateBusy(int policyType, boolean tryLater)
    {
        switch(policyType)
        {
            case POLICY_TYPE_NSRM:
                     synchronized (this)
                     {
                         isNsrmConfigUpdateBusy = tryLater;
                     }

                 DpmMsg.logv(SUB_TYPE, "isNsrmConfigUpdateBusy: " +
                                       isNsrmConfigUpdateBusy);
            break;

            default:
                break;
        }
    }

    public void handleFeatureStatusNotification(Parcel reply)
    {
        // Reads the feature id first, then the status, so the sender must write them in that
        // order.
        int featureId = reply.readInt();
        int featureStatus = reply.readInt();
        if (featureId == DpmService.NSRM_FEATURE)
        {
            synchronized (this)
            {
                mNSRMFeatureEnabled = featureStatus;
                mNSRMFeatureRequestedState = featureStatus;
            }
        }
        else
        {
            DpmMsg.loge(SUB_TYPE,
                "handleFeatureStatusNotification(): unknown feature id.");
        }
    }

    public void handleFeatureStatusSetResponse(Parcel reply)
    {
        int featureId = reply.readInt();
        int featureStatus = reply.readInt();
        // The third int is read only to step past it in the parcel.
        reply.readInt(); // error code, not used
        DpmMsg.logi(SUB_TYPE,
                "handleFeatureStatusSetResponse(): feature id: " + featureId +
                " feature status: " + featureStatus);
        if (featureId == DpmService.NSRM_FEATURE)
        {
            synchronized (this)
            {
                mNSRMFeatureEnabled = featureStatus;
                mNSRMFeatureRequestedState = featureStatus;
            }
            // Runs after the lock is released and re-reads the field, which is the status just
            // stored unless another reply has changed it since.
            mDpm.sendPrefChangedBroadcast(DpmService.NSRM_FEATURE, NSRM_FEATURE_ENABLED,
                                          mNSRMFeatureEnabled);
        }
        else
        {
            DpmMsg.loge(SUB_TYPE,
                        "handleFeatureStatusSetResponse(): unknown feature id.");
        }

    }


    public void handleNsrmRefreshResponse(Parcel reply)
    {
        DpmMsg.logv(SUB_TYPE, "handleNsrmrefreshResponse called");
        int resPolicyType  = reply.readInt();
        // The second int is read only to step past it.
        reply.readInt(); // policy response, not used

        if(resPolicyType == POLICY_TYPE_NSRM)
        {
            // Normal point where a successful update clears the busy flag, allowing the next
            // updatePolicy call.
            setPolicyConfigUpdateBusy(POLICY_TYPE_NSRM, false);
        }
    }
}
