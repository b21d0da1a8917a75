/*
 * Static key-value configuration read from a properties stream. load must run before any
 * getString, since the table is null until then.
 */
package com.huawei.gd.smartapp;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

public class PropertiesConfig
{

    private static String TAG = PropertiesConfig.class.getSimpleName();
    private static Properties properties;

    public static void load(InputStream inStream)
    {
        // A new table replaces any earlier one, so a second load drops all previous keys.
        properties = new Properties();
        try {
            properties.load(inStream);
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            throw new RuntimeException(e);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            throw new RuntimeException(e);
        } finally {
            // The stream is closed whether loading succeeds or fails; close errors are only
            // logged.
            closeQuietly(inStream);
        }
    }

    public static String getString(String key)
    {
        return getString(key, true);
    }

    public static String getString(String key, boolean required)
    {
        return getString(key, "", required);
    }

    public static String getString(String key, String defaultValue, boolean required)
    {
        // Keys are lowercased before lookup, so getString("ServerUrl") reads the entry
        // "serverurl", and entries stored with capitals are never found.
        key = key.toLowerCase(Locale.getDefault());
        checkKeyExists(key, required);
        // A missing optional key yields the default, which is "" through the shorter overloads,
        // and every value is trimmed.
        return properties.getProperty(key, defaultValue).trim();
    }

    private static void checkKeyExists(String key, boolean required)
    {
        if (required && !properties.containsKey(key)) {
            throw new IllegalArgumentException("请在config.properties配置文件中设置属性：" + key);
        }
    }

    private static void closeQuietly(Closeable closeable)
    {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.i(TAG, e.toString());
            }
        }

    }
}
