package com.cysara.dpm;

interface IDpmService {
    int getPolicyVersion(int policyType);
    int updatePolicy(int policyType, String filePath);
    int getNSRMEnabled();
    int setNSRMEnabled(int nsrmSetType);
    int setTCMFeature(int value);
    int getTCMFeatureEnabled();
    int createTrigger(String tag, int triggerType, IBinder binder);
    int enable(int triggerType, int id);
    int disable(int triggerType, int id);
    int getStatus(int triggerType);
    int deleteTrigger(int triggerType, int id);
}
