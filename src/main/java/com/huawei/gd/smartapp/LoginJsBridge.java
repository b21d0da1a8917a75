/*
 * JavaScript bridge for login history. The page saves a history string, which is written to
 * preferences and also handed to NceLoginService. The page reads it back through the host's
 * WebCallback.
 */
package com.huawei.gd.smartapp;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.huawei.gd.smartapp.util.ConfigPreferences;
import com.huawei.gd.smartapp.web.JsBridge;
import com.huawei.gd.smartapp.web.WebCallback;

public class LoginJsBridge extends JsBridge
{

    private Context context;

    private WebCallback callback;

    public LoginJsBridge(Context context)
    {
        super(context);
        this.context = context;
        // Replies need a context that implements WebCallback; otherwise callback stays null and
        // readLoginHistory never answers.
        if(context instanceof WebCallback) {
            this.callback = (WebCallback) context;
        }
    }

    @JavascriptInterface
    public void writeLoginHistory(String histories)
    {
        ConfigPreferences.getInstance().putString("histories", histories);

        Intent intent = new Intent(context, NceLoginService.class);
        intent.putExtra("nceLogin", histories);
        if (context != null) {
            context.startService(intent);
        }

    }
    @JavascriptInterface
    public void readLoginHistory(String callback)
    {
        String histories = ConfigPreferences.getInstance().getString("histories");
        if(!TextUtils.isEmpty(histories) && this.callback != null) {
            // The argument is the name the page gave for its reply function. An empty stored
            // history also gets no reply.
            this.callback.sendToJs(callback, histories);
        }

    }

}
