/*
 * Starts a crash-record upload when an intent arrives. The endpoint is built once from two
 * configuration values, and the sending is handed to the crash reporter. The uploading flag is set
 * by the first intent and is never cleared, so each service instance starts only one upload.
 */
package com.huawei.gd.smartapp.crash;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import com.huawei.gd.smartapp.PropertiesConfig;

/**
 * 上传异常记录，每个服务实例只开启一次上传
 * <p>
 * CrashUploadService
 */
public class CrashUploadService extends IntentService {
    /**
     * Resolved once at class load, by concatenating the base URL with the error-record path read
     * from the properties configuration.
     */
    private static final String uploadUrl = PropertiesConfig.getString("api_base_url")
        + PropertiesConfig.getString("api_add_error_record");

    private boolean uploading;

    public CrashUploadService() {
        super("CrashUploadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        uploading = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService handles intents one at a time, so later intents queued on this instance
        // see the flag already set and do nothing.
        if (intent != null && !uploading) {
            uploading = true;
            CrashReporter.getInstance().upload(uploadUrl);
        }
    }
}
