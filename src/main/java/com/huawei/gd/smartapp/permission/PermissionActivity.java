/*
 * Runs a permission request for a listener registered in PermissionHelper. The listener key and
 * the permission list arrive as intent extras. Each onResume either reports that access is already
 * granted or shows the system dialog, and the dialog's answer comes back through
 * onRequestPermissionsResult. The outcome is passed to the listener, the activity finishes, and
 * onDestroy removes the listener from the helper's map.
 */
package com.huawei.gd.smartapp.permission;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

/**
 * 请求权限时， 开启此Activity用于回调结果
 * PermissionActivity
 */
public class PermissionActivity extends AppCompatActivity {
    /**
     * Lets onRequestPermissionsResult tell its own dialog answer apart from other request codes.
     */
    private static final int REQ_CODE_PERMISSIONS = 10004;

    /**
     * 每次Activity显示时，均会触发 onResume 回调，此处检查权限，已获取权限则执行{onGranted}，反之则请求权限
     * 请求权限返回时也会触发此回调，为避免与{onRequestPermissionsResult}重复回调，此处添加变量控制，若已被检查过了，则下一次不再检查
     */
    private boolean canCheck;

    private String listenerKey;
    private String[] permissions;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        canCheck = true;

        Intent intent = getIntent();
        if (intent == null || !intent.hasExtra("listener_key")
            || !intent.hasExtra("apply_permissions")) {
            finish();
        }
        listenerKey = intent.getStringExtra("listener_key");
        permissions = intent.getStringArrayExtra("apply_permissions");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Trace: onCreate sets true, the first onResume asks and sets false, then closing the
        // dialog triggers onResume again, which only resets it to true. The result is therefore
        // reported once, by onRequestPermissionsResult.
        if (canCheck) {
            if (PermissionHelper.checkPermissions(this, permissions)) {
                notifyGranted();
            } else {
                requestPermissions(permissions);
                canCheck = false;
            }
        } else {
            canCheck = true;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters even when no callback fired, so the helper's static map does not keep the
        // listener after the activity is gone.
        PermissionHelper.unregister(listenerKey);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // A cancelled dialog gives an empty grantResults, which allGranted treats as denied.
        // Permissions are also re-checked against the context before granting.
        if (requestCode == REQ_CODE_PERMISSIONS
            && PermissionHelper.allGranted(grantResults)
            && PermissionHelper.hasPermissions(this, permissions)) {
            notifyGranted();
        } else {
            notifyDenied();
        }
    }

    private void requestPermissions(String[] permissions) {
        ActivityCompat.requestPermissions(this, permissions, REQ_CODE_PERMISSIONS);
    }

    private void notifyGranted() {
        PermissionCallback listener = PermissionHelper.getListener(listenerKey);
        // The activity finishes only when a listener is found, so a missing or already removed key
        // leaves it open.
        if (listener != null) {
            listener.onGranted();
            finish();
        }
    }

    private void notifyDenied() {
        PermissionCallback listener = PermissionHelper.getListener(listenerKey);
        if (listener != null) {
            listener.onDenied();
            finish();
        }
    }
}
