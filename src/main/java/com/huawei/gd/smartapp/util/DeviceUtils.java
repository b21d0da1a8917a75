/*
 * Answers device checks from Build fields, the file system and the default locale: a root guess,
 * whether the language is Chinese, and whether the platform level reaches the release a feature
 * needs.
 */
package com.huawei.gd.smartapp.util;

import android.os.Build;

import java.io.File;
import java.util.Locale;

/**
 * Device and system version checks.
 */
public class DeviceUtils {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/system/sbin/su",
        "/system/su", "/system/bin/.ext/su", "/system/app/Superuser.apk", "/data/local/xbin/su",
        "/data/local/bin/su"};

    /**
     * 设备是否已Root
     */
    public static boolean isRooted() {
        // Build.TAGS may be null, hence the guard; a tag list such as "release-keys,test-keys"
        // also counts, because contains matches a substring.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        // Any one of these paths existing is enough, and the first hit returns at once.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isChineseLocale() {
        // Only the language is compared, so zh-CN and zh-TW both count as Chinese.
        return "zh".equals(Locale.getDefault().getLanguage());
    }

    /**
     * file:// Uri不能再传出应用（Android 7.0起）
     */
    public static boolean needsFileProvider() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * inPurgeable从Android 5.0起被忽略
     */
    public static boolean isPurgeableUnsupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * 状态栏高度从Android 6.0起为24dp
     */
    public static boolean hasSmallStatusBar() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isOpenDocumentSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isStatusBarColorSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
