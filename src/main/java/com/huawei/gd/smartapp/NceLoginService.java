package com.huawei.gd.smartapp;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.huawei.gd.smartapp.util.ConfigPreferences;

public class NceLoginService extends IntentService
{

    public NceLoginService()
    {
        super("NceLoginService");
    }

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public NceLoginService(String name)
    {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent.hasExtra("nceLogin")) {
            String login = intent.getStringExtra("nceLogin");
            if (!TextUtils.isEmpty(login)) {
                ConfigPreferences.getInstance().putString("histories", login);
            }
        }

    }
}
