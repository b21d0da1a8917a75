/*
 * Registers a permission listener and drives the permission activity. requestPermissions stores
 * the listener in a static map under a timestamp key and starts PermissionActivity with that key
 * and the permission list. The activity later looks the listener up, reports to it and unregisters
 * it. The map is reached only through synchronized methods. Static checks also test a set of
 * permissions against the current grant state, and a helper opens the system settings page for
 * this app.
 */
package com.huawei.gd.smartapp.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.PermissionChecker;
import android.support.v4.util.ArrayMap;

import java.util.ArrayList;
import java.util.List;

/**
 * 请求权限
 * PermissionHelper
 */
public class PermissionHelper {
    /**
     * Maps each request key to its pending listener until PermissionActivity unregisters it on
     * destroy.
     */
    private static ArrayMap<String, PermissionCallback> listeners = new ArrayMap<>();

    static boolean allGranted(int... grantResults) {
        // An empty result array counts as not granted, because the system returns one when the
        // request is interrupted.
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 检查是否拥有权限
     * hasPermissions
     * @param context context
     * @param permissions permissions
     * @return boolean
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // Empty input returns false. A null array is not handled here, unlike in checkPermissions.
        if (permissions.length == 0) {
            return false;
        }
        for (String perm : permissions) {
            int selfPermission = PermissionChecker.checkSelfPermission(context, perm);
            if (selfPermission != PermissionChecker.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 检查是否拥有权限
     * @param context context
     * @param permissions permissions
     * @return boolean
     */
    public static boolean checkPermissions(Context context, String... permissions) {
        if (permissions == null || permissions.length == 0) {
            return false;
        }
        List<String> deniedList = new ArrayList<>(permissions.length);
        for (String perm : permissions) {
            int selfPermission = PermissionChecker.checkSelfPermission(context, perm);
            if (selfPermission != PermissionChecker.PERMISSION_GRANTED) {
                deniedList.add(perm);
            }
        }
        // Only the size of the collected list is used, so the result is true exactly when no
        // permission was denied.
        return deniedList.size() <= 0;
    }

    public static void requestPermissions(Context context, String[] permissions,
                                          PermissionCallback listener) {
        if (permissions != null && listener != null) {
            // The key is the current time in milliseconds. If two requests fall in the same
            // millisecond, register keeps the first listener and both activities resolve to it.
            String key = String.valueOf(System.currentTimeMillis());
            register(key, listener);
            Intent intent = new Intent(context, PermissionActivity.class);
            intent.putExtra("listener_key", key);
            intent.putExtra("apply_permissions", permissions);
            // Needed because the context may not be an Activity, such as an application or service
            // context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private static synchronized void register(String key, PermissionCallback listener) {
        // A null listener or an existing key leaves the map unchanged.
        if (listener != null && !listeners.containsKey(key)) {
            listeners.put(key, listener);
        }
    }

    static synchronized PermissionCallback getListener(String key) {
        if (listeners.containsKey(key)) {
            return listeners.get(key);
        }
        return null;
    }

    static synchronized void unregister(String key) {
        if (listeners.containsKey(key)) {
            listeners.remove(key);
        }
    }

    /**
     * 打开应用详情配置页面
     * @param context context
     */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI scheme points the settings screen at this app's own details page.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }
}
