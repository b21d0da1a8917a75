/*
 * Opens WebActivity with toCallback as its "url" extra, for a result under
 * OPEN_SIGNATURE_REQ_CODE; webCallback must be an Activity because of the cast.
 */
package com.huawei.gd.smartapp.web;

import android.app.Activity;
import android.content.Intent;

import com.huawei.gd.smartapp.model.Constants;

public abstract class WebUtil {
    public static void dispatch(WebCallback webCallback, String toCallback){
        Activity activity = (Activity) webCallback;
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra("url", toCallback);
        activity.startActivityForResult(intent, Constants.OPEN_SIGNATURE_REQ_CODE);
    }
}
