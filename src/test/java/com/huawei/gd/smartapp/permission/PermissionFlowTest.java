/*
 * Checks PermissionHelper and PermissionActivity together. requestPermissions starts the activity,
 * and the activity's result reaches the registered callback. The listener stored for the request
 * is removed once the activity is destroyed. The anonymous callback appends to heard, so the order
 * of outcomes across three requests can be checked at the end.
 */
package com.huawei.gd.smartapp.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.huawei.gd.smartapp.AppHarness;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PermissionFlowTest extends AppHarness {
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final List<String> heard = new ArrayList<>();
    private final PermissionCallback callback = new PermissionCallback() {
        @Override
        public void onGranted() {
            heard.add("granted");
        }

        @Override
        public void onDenied() {
            heard.add("denied");
        }
    };

    @Test
    public void theActivityAsksAndTheAnswerReachesTheCallbackWhoseListenerIsThenRemoved() {
        ActivityController<PermissionActivity> asking = ask();
        // The activity itself requests exactly the storage permission it was started with.
        assertArrayEquals(STORAGE, shadowOf(asking.get()).getLastRequestedPermission().requestedPermissions);
        asking.get().onRequestPermissionsResult(10004, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(asking.get().isFinishing());
        String key = asking.get().getIntent().getStringExtra("listener_key");
        asking.destroy();
        // The key from the intent no longer finds a listener after destroy.
        assertNull(PermissionHelper.getListener(key));

        asking = ask();
        // Granted before the result arrives, so the app also sees the permission as held.
        shadowOf(app).grantPermissions(STORAGE);
        asking.get().onRequestPermissionsResult(10004, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
        asking.destroy();

        // With storage already granted, setting up and destroying the activity alone still reports
        // granted.
        ask().destroy();
        assertEquals(List.of("denied", "granted", "granted"), heard);
    }

    private ActivityController<PermissionActivity> ask() {
        PermissionHelper.requestPermissions(app, STORAGE, callback);
        Intent intent = nextStarted();
        // Started from the application context, so the intent has to carry the new-task flag.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return Robolectric.buildActivity(PermissionActivity.class, intent).setup();
    }
}
