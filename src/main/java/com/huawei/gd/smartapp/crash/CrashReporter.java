/*
 * Sends each crash log that xCrash keeps to a server as JSON, one blocking POST per file on the
 * calling thread. A log is deleted only after the server answers with a success status. The class
 * is a lazily created singleton reached through getInstance.
 */
package com.huawei.gd.smartapp.crash;

import android.util.Log;

import com.google.gson.JsonObject;
import com.huawei.gd.smartapp.util.HttpClientManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import xcrash.TombstoneManager;

/**
 * 上传xCrash记录的崩溃日志，服务端接收后删除本地日志
 */
public class CrashReporter {
    private static final String TAG = CrashReporter.class.getSimpleName();

    private CrashReporter() {
    }

    public static CrashReporter getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * 在调用线程上逐个同步上传
     */
    public void upload(String url) {
        for (File log : TombstoneManager.getAllTombstones()) {
            try {
                JsonObject record = new JsonObject();
                record.addProperty("fileName", log.getName());
                // The whole file is read into memory and sent as a UTF-8 string in the content
                // field.
                record.addProperty("content", new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
                Request request = new Request.Builder().url(url)
                    .post(RequestBody.create(HttpClientManager.JSON_MEDIA_TYPE, record.toString())).build();
                try (Response response = HttpClientManager.getInstance().getTrustAllClient().newCall(request).execute()) {
                    if (response.isSuccessful()) {
                        // A non-success status keeps the file, so the next upload call sends it
                        // again.
                        TombstoneManager.deleteTombstone(log);
                    }
                }
            } catch (IOException e) {
                // An I/O failure on one file is logged and the loop moves on to the next file,
                // which stays on disk for a later attempt.
                Log.e(TAG, "upload " + log.getName() + " failed: " + e);
            }
        }
    }

    /**
     * Holder is initialised only on the first getInstance call, and the JVM runs that
     * initialisation once even with concurrent callers.
     */
    private static final class Holder {
        private static final CrashReporter INSTANCE = new CrashReporter();
    }
}
