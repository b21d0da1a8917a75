/*
 * Stores small string settings in one private SharedPreferences file, shared through a lazily
 * created singleton. The preferences handle is opened in the constructor, so each read and write
 * goes through getInstance first.
 */
package com.huawei.gd.smartapp.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.gd.smartapp.base.BaseApplication;
import com.huawei.gd.smartapp.model.Constants;

/**
 * Simple Preferences,for saving variables too deterministic and small.
 *
 */
public class ConfigPreferences {
    private static SharedPreferences prefs;

    private ConfigPreferences() {
        // The handle is static but is assigned only here, when the Holder class first loads.
        prefs = BaseApplication.getAppContext()
            .getSharedPreferences(Constants.SP_FILE_NAME, Context.MODE_PRIVATE);
    }

    public static ConfigPreferences getInstance() {
        return Holder.INSTANCE;
    }

    public void putString(String key, String value) {
        // apply writes to disk asynchronously, while the in-memory value is visible to getString
        // right away.
        prefs.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        // A missing key gives an empty string, never null.
        return prefs.getString(key, "");
    }

    private static final class Holder {
        private static final ConfigPreferences INSTANCE = new ConfigPreferences();
    }

}
