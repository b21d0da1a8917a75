/*
 * Checks the crash path end to end: an uncaught exception on a worker thread should make the app
 * start CrashUploadService. That service posts the saved crash log to the configured error-record
 * endpoint and then removes it. A local HttpServer plays the back end and records each request
 * body; PropertiesConfig is pointed at it before the crash happens.
 */
package com.huawei.gd.smartapp.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.huawei.gd.smartapp.AppHarness;
import com.huawei.gd.smartapp.PropertiesConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

import xcrash.TombstoneManager;

public class CrashReportTest extends AppHarness {

    @Test
    public void aCrashStartsTheUploadWhichSendsItsLogToTheBackEnd() throws Exception {
        // Written on the server's handler thread and read by the test thread, hence a concurrent
        // list.
        List<String> records = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back when the config is built.
        HttpServer backEnd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backEnd.createContext("/api/addErrorRecord", exchange -> {
            records.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        backEnd.start();
        try {
            PropertiesConfig.load(new ByteArrayInputStream(("api_base_url=http://127.0.0.1:" + backEnd.getAddress().getPort()
                + "/\napi_add_error_record=api/addErrorRecord").getBytes()));
            // Throwing from run leaves the exception uncaught, so it reaches the app's crash
            // handling instead of the test.
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom in the field");
            });
            crashing.start();
            crashing.join();

            Intent upload = shadowOf(app).getNextStartedService();
            assertEquals(CrashUploadService.class.getName(), upload.getComponent().getClassName());
            Robolectric.buildService(CrashUploadService.class, upload).create().startCommand(0, 1);
            // Polls every 50 ms for up to 20000 ms, which is 400 checks, until the uploaded
            // tombstones are gone.
            for (int waited = 0; TombstoneManager.getAllTombstones().length > 0 && waited < 20000; waited += 50) {
                sleep(50);
            }
        } finally {
            backEnd.stop(0);
        }
        // No tombstone may be left once the upload has gone through.
        assertEquals(0, TombstoneManager.getAllTombstones().length);
        assertTrue(records.toString(), records.stream().anyMatch(record -> record.contains("boom in the field")));
    }
}
