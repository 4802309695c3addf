package com.cysara.dpm;

import android.app.Application;
import android.os.ServiceManager;

import com.cysara.dpmapi.DpmApi;

/** Starts the DPM service when the persistent system app starts. */
public class DpmServiceApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        DpmService service = new DpmService(this);
        // Registered before Initialize(), which reaches the service through DpmApi.
        ServiceManager.addService(DpmApi.SERVICE_NAME, service);
        service.Initialize();
    }
}
